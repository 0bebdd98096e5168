package com.quarevik.client.vfx;

import com.quarevik.vfx.VfxParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

/**
 * A short-lived glint: a small fullbright star whose sprite follows age, fading out over the
 * last part of its few-tick life.
 */
final class VfxGlintParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    VfxGlintParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                     VfxParticleOptions options, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.lifetime = 5 + this.random.nextInt(3);
        this.gravity = 0.0F;
        this.friction = 0.80F;     // near-stationary
        this.hasPhysics = false;
        this.quadSize = 0.22F * Math.max(0.2F, options.scale()) * (0.8F + this.random.nextFloat() * 0.4F);
        this.setColor(options.red(), options.green(), options.blue());
        this.roll = this.oRoll = (this.random.nextFloat() - 0.5F) * 0.5F;
        this.setSpriteFromAge(sprites); // twinkle: the sprite step follows age
    }

    @Override
    public void tick() {
        super.tick();
        if (this.removed) return;
        this.setSpriteFromAge(this.sprites);
        float t = (float) this.age / this.lifetime;
        this.alpha = t < 0.6F ? 1.0F : 1.0F - (t - 0.6F) / 0.4F;
    }

    // Pinned fullbright so the glint stays visible in any light.
    @Override
    public int getLightColor(float partialTicks) {
        return 0xF000F0;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }
}
