// Stand-in for Minecraft's QuartPos: only the members this mod calls.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }
}
