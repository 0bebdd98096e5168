package com.quarevik.client.vfx;

import com.quarevik.vfx.VfxParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

/**
 * A feather tuft that sways and rocks as it slowly falls. On touchdown it stops moving, holds
 * for 18 ticks, then fades out over 12 ticks and is removed.
 */
final class VfxFeatherParticle extends TextureSheetParticle {

    private final float phase;
    private final float rock;
    private int grounded = -1;

    VfxFeatherParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                       VfxParticleOptions options, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.lifetime = 50 + this.random.nextInt(35);
        this.gravity = 0.035F;    // light: falls slowly
        this.friction = 0.90F;
        this.hasPhysics = true;   // collides with blocks and can land
        this.quadSize = 0.075F * Math.max(0.2F, options.scale()) * (0.80F + this.random.nextFloat() * 0.45F);
        this.setColor(options.red(), options.green(), options.blue());
        this.phase = this.random.nextFloat() * 6.2831855F;
        this.rock = 0.35F + this.random.nextFloat() * 0.35F;    // rocking amplitude
        this.roll = this.oRoll = this.random.nextFloat() * 6.2831855F;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        this.oRoll = this.roll;
        super.tick();
        if (this.removed) return;
        if (this.onGround) {
            if (this.grounded < 0) this.grounded = this.age; // the touchdown tick
            this.zd = 0.0;
            this.xd = 0.0;
            // Settle: hold, then fade out.
            if (this.age - this.grounded > 18) this.alpha = Math.max(0.0F, 1.0F - (this.age - this.grounded - 18) / 12.0F);
            if (this.alpha <= 0.0F) this.remove();
            return;
        }
        this.yd = Math.max(this.yd, -0.045);                    // terminal fall speed
        this.xd += Math.cos(this.age * 0.20F + this.phase) * 0.005;
        this.zd += Math.sin(this.age * 0.20F + this.phase) * 0.005;
        this.roll = this.oRoll + (float) Math.cos(this.age * 0.20F + this.phase) * this.rock * 0.12F;
        float t = (float) this.age / this.lifetime;
        this.alpha = t < 0.8F ? 1.0F : 1.0F - (t - 0.8F) / 0.2F;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }
}
