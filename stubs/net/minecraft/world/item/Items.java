// Stand-in for Minecraft's Items: one plain item for each constant this mod names.
package net.minecraft.world.item;

public final class Items {
    public static final Item AMETHYST_SHARD = item();
    public static final Item BEEF = item();
    public static final Item BLUE_ICE = item();
    public static final Item BOW = new BowItem(new Item.Properties().durability(384));
    public static final Item CHICKEN = item();
    public static final Item FILLED_MAP = new MapItem(new Item.Properties());
    public static final Item MUTTON = item();
    public static final Item PORKCHOP = item();
    public static final Item PUFFERFISH = item();
    public static final Item RABBIT = item();
    public static final Item ROTTEN_FLESH = item();
    public static final Item SHIELD = new ShieldItem(new Item.Properties().durability(336));

    private Items() {
    }

    private static Item item() {
        return new Item(new Item.Properties());
    }
}
