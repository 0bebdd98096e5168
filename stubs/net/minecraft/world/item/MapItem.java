// Stand-in for Minecraft's MapItem: a filled map made with its data, its biome preview and its carried marks; the
// world around the holder is not drawn on it.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    private static final TagKey<Biome> WATER_ON_MAP_OUTLINES = TagKey.create(Registries.BIOME,
            ResourceLocation.withDefaultNamespace("water_on_map_outlines"));

    public MapItem(Properties properties) {
        super(properties);
    }

    /** A filled map with new data (the next free map id) about {@code x}, {@code z} in the level's dimension. */
    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackingPosition,
            boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        // Maps are made on the server, whose overworld keeps their data.
        ServerLevel server = (ServerLevel) level;
        MapId id = server.getFreeMapId();
        server.setMapData(id, MapItemSavedData.createFresh(x, z, scale, trackingPosition, unlimitedTracking,
                level.dimension()));
        stack.set(DataComponents.MAP_ID, id);
        return stack;
    }

    /** The map's data; a client holds none (the stand-in sends no map data to clients). */
    @Nullable
    public static MapItemSavedData getSavedData(ItemStack stack, Level level) {
        MapId id = stack.get(DataComponents.MAP_ID);
        return id != null && level instanceof ServerLevel server ? server.getMapData(id) : null;
    }

    /**
     * Colours an explorer map from the biomes about its centre: each pixel by the biome at the middle of the blocks it
     * covers, land orange and water (the {@code #minecraft:water_on_map_outlines} biomes) left blank.
     */
    public static void renderBiomePreviewMap(ServerLevel level, ItemStack stack) {
        MapItemSavedData data = getSavedData(stack, level);
        if (data == null || level.dimension() != data.dimension) return;
        int size = 1 << data.scale;
        for (int px = 0; px < 128; px++) {
            for (int pz = 0; pz < 128; pz++) {
                Holder<Biome> biome = level.getBiome(new BlockPos(data.centerX + (px - 64) * size + size / 2, 0,
                        data.centerZ + (pz - 64) * size + size / 2));
                data.setColor(px, pz, biome.is(WATER_ON_MAP_OUTLINES) ? MapColor.NONE.getPackedId(
                        MapColor.Brightness.NORMAL) : MapColor.COLOR_ORANGE.getPackedId(MapColor.Brightness.NORMAL));
            }
        }
    }

    /** On the server, a player carrying the map puts its stack's marks on its data. */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        MapItemSavedData data = getSavedData(stack, level);
        if (data != null && entity instanceof Player player) data.tickCarriedBy(player, stack);
    }
}
