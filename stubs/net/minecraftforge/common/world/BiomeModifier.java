// Stand-in for Forge's BiomeModifier: a data-pack change to biomes; the stand-in's kinds are in ForgeBiomeModifiers.
package net.minecraftforge.common.world;

public interface BiomeModifier {
}
