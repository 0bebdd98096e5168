// Stand-in for Minecraft's Items: each item the mod names in code or data, under its vanilla id.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;

public final class Items {
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item BEEF = food("beef");
    /**
     * Vanilla's blue ice is a block item that places the block; here it is a plain Item, whose
     * useOn passes.
     */
    public static final Item BLUE_ICE = register("blue_ice", new Item(new Item.Properties()));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CHICKEN = food("chicken");
    public static final Item COD = food("cod");
    public static final Item FILLED_MAP = register("filled_map", new MapItem(new Item.Properties()));
    public static final Item MUTTON = food("mutton");
    public static final Item PORKCHOP = food("porkchop");
    public static final Item PUFFERFISH = food("pufferfish");
    public static final Item RABBIT = food("rabbit");
    public static final Item ROTTEN_FLESH = food("rotten_flesh");
    public static final Item SALMON = food("salmon");
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties().durability(336)));

    private Items() {
    }

    private static Item food(String id) {
        return register(id, new Item(new Item.Properties().food(new FoodProperties())));
    }

    private static <I extends Item> I register(String id, I item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
