// Stand-in for Minecraft's Fluid: named only through fluid tags.
package net.minecraft.world.level.material;

public abstract class Fluid {
}
