package com.quarevik.client.vfx;

import com.quarevik.vfx.VfxParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

/**
 * A soft dust puff. The sprite follows age, the quad grows from a small start size to a larger
 * end size with an ease-out curve, it spins slowly, fades in over a few ticks and fades out over
 * the last part of its life.
 */
final class VfxDustParticle extends TextureSheetParticle {

    private final SpriteSet sprites;
    private final float startSize;
    private final float endSize;
    private final float spin;
    private final float peakAlpha;

    VfxDustParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                    VfxParticleOptions options, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        float scale = Math.max(0.2F, options.scale());
        this.lifetime = (int) (16.0F + 12.0F * scale) + this.random.nextInt(9);
        this.friction = 0.87F;
        this.gravity = -0.02F;
        this.hasPhysics = true;
        this.startSize = 0.22F * scale;
        this.endSize = 0.80F * scale * (0.85F + this.random.nextFloat() * 0.30F);
        this.quadSize = this.startSize;
        float shade = 0.90F + this.random.nextFloat() * 0.14F;
        this.setColor(Math.min(1F, options.red() * shade), Math.min(1F, options.green() * shade),
                Math.min(1F, options.blue() * shade));
        this.peakAlpha = 0.78F + this.random.nextFloat() * 0.12F;
        this.alpha = 0.0F;
        this.roll = this.oRoll = this.random.nextFloat() * 6.2831855F;
        this.spin = (this.random.nextFloat() - 0.5F) * 0.07F;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        this.oRoll = this.roll;
        super.tick();
        if (this.removed) return;
        this.setSpriteFromAge(this.sprites);
        float t = (float) this.age / this.lifetime;
        this.roll += this.spin * (1.0F - t); // the cloud settles as it expands
        float fadeIn = Math.min(1.0F, this.age / 3.0F);
        float fadeOut = t < 0.55F ? 1.0F : Math.max(0.0F, 1.0F - (t - 0.55F) / 0.45F);
        this.alpha = this.peakAlpha * fadeIn * fadeOut;
    }

    @Override
    public float getQuadSize(float partialTicks) {
        float t = Mth.clamp((this.age + partialTicks) / this.lifetime, 0.0F, 1.0F);
        float ease = 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t); // fast puff, slow bloom
        return Mth.lerp(ease, this.startSize, this.endSize);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }
}
