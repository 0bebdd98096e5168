// Stand-in for Minecraft's DimensionTransition: where an entity goes when it changes dimension.
package net.minecraft.world.level.portal;

public class DimensionTransition {
}
