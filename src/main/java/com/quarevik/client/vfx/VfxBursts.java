package com.quarevik.client.vfx;

import com.quarevik.registry.ModParticles;
import com.quarevik.vfx.VfxParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Helpers that spawn groups of the VFX particle types as ready-made effects: dust rings, single
 * dust puffs, directional grain sprays, rising embers, scattering shards and glints.
 *
 * <p>These run on the client only (they add to the {@link ClientLevel}).
 */
public final class VfxBursts {

    private static final double GOLDEN = 2.399963229728653; // golden angle in radians, a phyllotaxis step

    private VfxBursts() {
    }

    // -- Recipes ---------------------------------------------------------------------------------

    /** A dust ring around {@code centre}. {@code radius} in blocks, {@code count} particles,
     *  {@code speed} outward. */
    public static void dustRing(ClientLevel level, Vec3 centre, double radius, int count,
                                int rgb, float scale, double speed) {
        VfxParticleOptions opt = new VfxParticleOptions(ModParticles.VFX_DUST.get(), rgb, scale);
        RandomSource r = level.random;
        double phase = r.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < count; i++) {
            double a = phase + i * GOLDEN;
            double rad = radius * (0.30 + 0.35 * r.nextDouble());
            double nx = Math.cos(a), nz = Math.sin(a);
            double out = speed * (0.65 + 0.7 * r.nextDouble());
            level.addParticle(opt,
                    centre.x + nx * rad, centre.y + 0.08 + r.nextDouble() * 0.15, centre.z + nz * rad,
                    nx * out, 0.012 + r.nextDouble() * 0.03, nz * out);
        }
    }

    /** A single puff of soft dust. */
    public static void dust(ClientLevel level, Vec3 at, Vec3 velocity, int rgb, float scale) {
        level.addParticle(new VfxParticleOptions(ModParticles.VFX_DUST.get(), rgb, scale),
                at.x, at.y, at.z, velocity.x, velocity.y, velocity.z);
    }

    /** A directional spray/cone of grains from {@code origin} toward {@code direction};
     *  {@code coneDegrees} is the half-angle of the cone. */
    public static void spray(ClientLevel level, Vec3 origin, Vec3 direction, double coneDegrees,
                             int count, double speed, int rgb, float scale) {
        VfxParticleOptions opt = new VfxParticleOptions(ModParticles.VFX_GRAIN.get(), rgb, scale);
        RandomSource r = level.random;
        Vec3 f = direction.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : direction.normalize();
        Vec3 right = Math.abs(f.y) > 0.95 ? new Vec3(1, 0, 0) : f.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = right.cross(f).normalize();
        double halfCone = Math.toRadians(coneDegrees);
        for (int i = 0; i < count; i++) {
            double a = halfCone * Math.sqrt(r.nextDouble());
            double spin = r.nextDouble() * Math.PI * 2.0;
            Vec3 d = f.scale(Math.cos(a))
                    .add(right.scale(Math.sin(a) * Math.cos(spin)))
                    .add(up.scale(Math.sin(a) * Math.sin(spin)));
            double v = speed * (0.6 + 0.8 * r.nextDouble());
            level.addParticle(opt, origin.x, origin.y, origin.z, d.x * v, d.y * v, d.z * v);
        }
    }

    /** Fire embers scattered around {@code origin}, moving with {@code drift}. */
    public static void embers(ClientLevel level, Vec3 origin, int count, double spread,
                              Vec3 drift, int rgb, float scale) {
        VfxParticleOptions opt = new VfxParticleOptions(ModParticles.VFX_EMBER.get(), rgb, scale);
        RandomSource r = level.random;
        for (int i = 0; i < count; i++) {
            double ox = (r.nextDouble() - 0.5) * spread, oy = (r.nextDouble() - 0.5) * spread,
                    oz = (r.nextDouble() - 0.5) * spread;
            double vx = drift.x + (r.nextDouble() - 0.5) * 0.04,
                    vy = drift.y + r.nextDouble() * 0.03,
                    vz = drift.z + (r.nextDouble() - 0.5) * 0.04;
            level.addParticle(opt, origin.x + ox, origin.y + oy, origin.z + oz, vx, vy, vz);
        }
    }

    /** Shards/debris thrown upward and outward from {@code origin}. */
    public static void shards(ClientLevel level, Vec3 origin, int count, double speed, int rgb, float scale) {
        VfxParticleOptions opt = new VfxParticleOptions(ModParticles.VFX_SHARD.get(), rgb, scale);
        RandomSource r = level.random;
        for (int i = 0; i < count; i++) {
            double a = r.nextDouble() * Math.PI * 2.0;
            double up = 0.35 + r.nextDouble() * 0.65;
            double v = speed * (0.6 + 0.8 * r.nextDouble());
            level.addParticle(opt, origin.x, origin.y, origin.z,
                    Math.cos(a) * v, up * v + 0.04, Math.sin(a) * v);
        }
    }

    /** Short twinkles scattered around {@code origin}. */
    public static void glints(ClientLevel level, Vec3 origin, int count, double spread, int rgb, float scale) {
        VfxParticleOptions opt = new VfxParticleOptions(ModParticles.VFX_GLINT.get(), rgb, scale);
        RandomSource r = level.random;
        for (int i = 0; i < count; i++) {
            double ox = (r.nextDouble() - 0.5) * spread, oy = (r.nextDouble() - 0.5) * spread,
                    oz = (r.nextDouble() - 0.5) * spread;
            level.addParticle(opt, origin.x + ox, origin.y + oy, origin.z + oz, 0.0, 0.005, 0.0);
        }
    }
}
