// Stand-in for Minecraft's Tiers: only the members this mod calls.
package net.minecraft.world.item;

public enum Tiers {
    NETHERITE
}
