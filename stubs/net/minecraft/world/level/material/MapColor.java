// Stand-in for Minecraft's MapColor: only the colours this mod names, the blank one blocks start with, and the land
// of an explorer map; each with its number in the game's palette.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor WOOD = new MapColor(13, 0x7A6240);
    public static final MapColor SAND = new MapColor(2, 0xDCCF98);
    public static final MapColor ICE = new MapColor(5, 0xA4B8F0);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 0xD87F33);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }

    /** A map pixel's byte: the colour's number times four plus the brightness's. */
    public byte getPackedId(Brightness brightness) {
        return (byte) (id << 2 | brightness.id);
    }

    /** The shades a map draws each colour in. */
    public enum Brightness {
        NORMAL(1);

        public final int id;

        Brightness(int id) {
            this.id = id;
        }
    }
}
