// Stand-in for Minecraft's MapColor: only the colours this mod names, and the blank one blocks start with.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor WOOD = new MapColor(0x7A6240);
    public static final MapColor SAND = new MapColor(0xDCCF98);
    public static final MapColor ICE = new MapColor(0xA4B8F0);

    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
