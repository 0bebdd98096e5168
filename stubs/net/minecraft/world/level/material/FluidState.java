// Stand-in for Minecraft's FluidState: the stand-in keeps no fluids, so every block's fluid is empty.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean isEmpty() {
        return true;
    }
}
