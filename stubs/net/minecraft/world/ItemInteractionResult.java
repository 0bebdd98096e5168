// Stand-in for Minecraft's ItemInteractionResult: only the values this mod names.
package net.minecraft.world;

public enum ItemInteractionResult {
    SUCCESS,
    CONSUME,
    PASS_TO_DEFAULT_BLOCK_INTERACTION
}
