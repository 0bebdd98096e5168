// Stand-in for Minecraft's PushReaction: what a piston push does to a block or entity.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE
}
