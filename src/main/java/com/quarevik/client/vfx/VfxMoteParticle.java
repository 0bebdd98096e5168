package com.quarevik.client.vfx;

import com.quarevik.vfx.VfxParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

/**
 * A lingering dust mote: a soft, barely-moving speck that hangs in the air and slowly fades. A
 * sine wander keeps a field of them from drifting in lockstep; they fade in briefly so they
 * appear gradually rather than pop.
 */
final class VfxMoteParticle extends TextureSheetParticle {

    private final float phase;

    VfxMoteParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                    VfxParticleOptions options, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.lifetime = 30 + this.random.nextInt(21);
        this.gravity = 0.0F;
        this.friction = 0.97F;
        this.hasPhysics = false;
        this.quadSize = 0.06F * Math.max(0.2F, options.scale()) * (0.8F + this.random.nextFloat() * 0.5F);
        this.setColor(options.red(), options.green(), options.blue());
        this.phase = this.random.nextFloat() * 6.2832F;
        this.alpha = 0.0F;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.removed) return;
        this.xd += Math.cos(this.age * 0.25 + this.phase) * 0.004; // lazy small wander
        this.zd += Math.sin(this.age * 0.25 + this.phase) * 0.004;
        float t = (float) this.age / this.lifetime;
        float fadeIn = Math.min(1.0F, this.age / 4.0F);
        float fadeOut = t < 0.75F ? 1.0F : 1.0F - (t - 0.75F) / 0.25F;
        // Soft twinkle so a sparse field breathes, not buzzes.
        float twinkle = 0.6F + 0.4F * (float) Math.sin(this.age * 0.6 + this.phase);
        this.alpha = twinkle * fadeIn * fadeOut;
    }

    // Pinned fullbright so the mote stays visible in any light.
    @Override
    public int getLightColor(float partialTicks) {
        return 0xF000F0;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }
}
