// Stand-in for Minecraft's Climate: only the sampler type this mod passes on.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    public static final class Sampler {
    }
}
