/*
 * Defines a client particle that starts with the velocity it was spawned with, then falls under
 * gravity 0.6 with 0.90 friction and collides with blocks. It stays opaque for the first half of
 * its life and fades linearly over the second half. It is drawn fullbright on the translucent
 * sheet, and Provider builds one from the registered sprite set for each spawn.
 */
package com.quarevik.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/** A crystal fragment flung from a burst: it flies with the given velocity, falls and fades. */
public final class CrystalBurstParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    private CrystalBurstParticle(ClientLevel level, double x, double y, double z,
                                 double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        xd = dx;
        yd = dy;
        zd = dz;
        gravity = 0.6f;
        friction = 0.90f;
        hasPhysics = true;
        // Lives 12 to 19 ticks.
        lifetime = 12 + random.nextInt(8);
        // Size ranges from 0.10 up to just under 0.18.
        quadSize = 0.10f + random.nextFloat() * 0.08f;
        // A random starting roll over a full turn of 2π; setting oRoll to the same value stops the
        // first frame from interpolating from zero.
        roll = oRoll = random.nextFloat() * 6.2831855f;
        setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick removes the particle once its age reaches lifetime, so a removed particle is
        // not updated again.
        if (removed) return;
        setSpriteFromAge(sprites);
        float t = (float) age / lifetime;
        // Example: with lifetime 16 and age 12, t is 0.75, so alpha is 1 − 0.25/0.5 = 0.5. Alpha
        // reaches 0 as t reaches 1.
        alpha = t < 0.5f ? 1.0f : 1.0f - (t - 0.5f) / 0.5f;
    }

    @Override
    public int getLightColor(float partial) {
        // The packed full-brightness light value, with block and sky light both at maximum, so
        // world lighting never darkens the particle.
        return 15_728_880;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double dx, double dy, double dz) {
            return new CrystalBurstParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
