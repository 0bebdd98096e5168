// Stand-in for Minecraft's ParticleTypes: only the particle types this mod and the stand-in name.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>(false);
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false);
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType(true);
    public static final SimpleParticleType HEART = new SimpleParticleType(false);
    public static final SimpleParticleType POOF = new SimpleParticleType(false);
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>(false);
    public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType(false);

    private ParticleTypes() {
    }
}
