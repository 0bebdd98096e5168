// Stand-in for Minecraft's MapItemSavedData: a filled map's data (where it lies, its scale and dimension, its colours
// and the marks on it), kept in the overworld's saved data under its map id.
package net.minecraft.world.level.saveddata.maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public final int centerX;
    public final int centerZ;
    public final ResourceKey<Level> dimension;
    public final byte scale;
    public final boolean trackingPosition;
    public final boolean unlimitedTracking;
    public final boolean locked;
    /** 128 x 128 pixels, row by row: each a colour's packed id, 0 where nothing is drawn. */
    public byte[] colors = new byte[128 * 128];
    private final Map<String, MapDecoration> decorations = new HashMap<>();

    private MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition, boolean unlimitedTracking,
            boolean locked, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.locked = locked;
        this.dimension = dimension;
    }

    /**
     * A new map's data about {@code x}, {@code z}: the map covers 128 pixels of 2^scale blocks each way, on the grid
     * of such squares whose lines fall 64 blocks off the world's origin; its centre is the middle of the square holding
     * the spot.
     */
    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean trackingPosition,
            boolean unlimitedTracking, ResourceKey<Level> dimension) {
        int size = 128 * (1 << scale);
        int centerX = Mth.floor((x + 64.0) / size) * size + size / 2 - 64;
        int centerZ = Mth.floor((z + 64.0) / size) * size + size / 2 - 64;
        return new MapItemSavedData(centerX, centerZ, scale, trackingPosition, unlimitedTracking, false, dimension);
    }

    public static SavedData.Factory<MapItemSavedData> factory() {
        return new SavedData.Factory<>(() -> {
            throw new IllegalStateException("Should never create an empty map saved data");
        }, MapItemSavedData::load, DataFixTypes.SAVED_DATA_MAP_DATA);
    }

    public static MapItemSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        MapItemSavedData data = new MapItemSavedData(tag.getInt("xCenter"), tag.getInt("zCenter"),
                tag.getByte("scale"), tag.getBoolean("trackingPosition"), tag.getBoolean("unlimitedTracking"),
                tag.getBoolean("locked"), ResourceKey.create(Registries.DIMENSION,
                        ResourceLocation.parse(tag.getString("dimension"))));
        byte[] colors = tag.getByteArray("colors");
        if (colors.length == data.colors.length) data.colors = colors;
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("dimension", dimension.location().toString());
        tag.putInt("xCenter", centerX);
        tag.putInt("zCenter", centerZ);
        tag.putByte("scale", scale);
        tag.putByteArray("colors", colors);
        tag.putBoolean("trackingPosition", trackingPosition);
        tag.putBoolean("unlimitedTracking", unlimitedTracking);
        tag.putBoolean("locked", locked);
        return tag;
    }

    /** Colours pixel {@code x}, {@code z}. */
    public void setColor(int x, int z, byte color) {
        if (colors[x + z * 128] == color) return;
        colors[x + z * 128] = color;
        setDirty();
    }

    /**
     * The marks the carried stack holds (a target's) are put on the data, each once, where the map shows them; the
     * stand-in marks no players.
     */
    public void tickCarriedBy(Player player, ItemStack stack) {
        stack.getOrDefault(DataComponents.MAP_DECORATIONS, MapDecorations.EMPTY).decorations().forEach((id, entry) -> {
            if (!decorations.containsKey(id)) addDecoration(entry.type(), id, entry.x(), entry.z(), entry.rotation());
        });
    }

    /** A mark at world {@code x}, {@code z}: on the map where that lies within it (its map coordinates halved). */
    private void addDecoration(Holder<MapDecorationType> type, String id, double x, double z, double rotation) {
        float mapX = (float) (x - centerX) / (1 << scale);
        float mapZ = (float) (z - centerZ) / (1 << scale);
        if (mapX < -63.0F || mapX > 63.0F || mapZ < -63.0F || mapZ > 63.0F) {
            decorations.remove(id);
            return;
        }
        byte rot = (byte) ((rotation + (rotation < 0.0 ? -8.0 : 8.0)) * 16.0 / 360.0);
        decorations.put(id, new MapDecoration(type, (byte) (mapX * 2.0F + 0.5F), (byte) (mapZ * 2.0F + 0.5F), rot,
                Optional.empty()));
        setDirty();
    }

    /**
     * Marks a target on a map stack, as the game's explorer maps do: the mark (turned 180 degrees) goes on the stack,
     * and onto the map's data while a player carries it.
     */
    public static void addTargetDecoration(ItemStack map, BlockPos target, String id, Holder<MapDecorationType> type) {
        map.update(DataComponents.MAP_DECORATIONS, MapDecorations.EMPTY, decorations -> decorations.withDecoration(id,
                new MapDecorations.Entry(type, target.getX(), target.getZ(), 180.0F)));
    }
}
