// Stand-in for Minecraft's UseAnim: only the members this mod calls.
package net.minecraft.world.item;

public enum UseAnim {
    NONE,
    BLOCK,
    BOW,
    SPEAR
}
