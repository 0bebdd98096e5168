// Stand-in for Minecraft's BuiltInRegistries: only the members this mod calls, as in-memory registries.
package net.minecraft.core.registries;

import java.lang.invoke.MethodHandles;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();
    /** The registries whose entries are data files, and how an entry is made from its id. */
    private static final Map<ResourceLocation, Function<ResourceLocation, ?>> FROM_DATA =
            Map.of(Registries.ENCHANTMENT.location(), id -> new Enchantment(),
                    Registries.DAMAGE_TYPE.location(), id -> new DamageType(id.getPath(), 0.1F),
                    Registries.STRUCTURE_SET.location(), RegistryDataLoader::structureSet,
                    Registries.STRUCTURE.location(), RegistryDataLoader::structure,
                    Registries.CONFIGURED_FEATURE.location(), RegistryDataLoader::configuredFeature,
                    Registries.PLACED_FEATURE.location(), RegistryDataLoader::placedFeature,
                    ForgeRegistries.Keys.BIOME_MODIFIERS.location(), RegistryDataLoader::biomeModifier);

    public static final Registry<Block> BLOCK = registry(Registries.BLOCK);
    public static final Registry<EntityType<?>> ENTITY_TYPE = registry(Registries.ENTITY_TYPE);
    public static final Registry<Item> ITEM = registry(Registries.ITEM);

    static {
        // Vanilla blocks, items, creative tabs, entity types and biomes register themselves as their classes load, as
        // the game's bootstrap does.
        try {
            MethodHandles.lookup().ensureInitialized(Blocks.class);
            MethodHandles.lookup().ensureInitialized(Items.class);
            MethodHandles.lookup().ensureInitialized(CreativeModeTabs.class);
            MethodHandles.lookup().ensureInitialized(EntityType.class);
            MethodHandles.lookup().ensureInitialized(Biomes.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private BuiltInRegistries() {
    }

    /** The one registry kept for a registry key; the host's registration fills it with Registry.register. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) REGISTRIES.computeIfAbsent(key.location(),
                id -> new Registry<>(key, (Function<ResourceLocation, T>) FROM_DATA.get(id)));
    }
}
