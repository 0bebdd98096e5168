package com.quarevik.client.vfx;

import com.quarevik.vfx.VfxParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

/**
 * Astilla que gira sobre su propio eje en el aire, frena el giro al posarse y
 * emite un destello blanco breve en un instante aleatorio de su vida; se
 * desvanece durante el último 30% de su vida.
 */
final class VfxShardParticle extends TextureSheetParticle {

    private final float tintR;
    private final float tintG;
    private final float tintB;
    private final int flashAt;
    private float spin; // velocidad angular (radianes/tick)

    VfxShardParticle(ClientLevel level, double x, double y, double z,
                     double xd, double yd, double zd, VfxParticleOptions data,
                     SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.lifetime = 16 + this.random.nextInt(13);
        this.gravity = 0.55F;
        this.friction = 0.95F;
        this.hasPhysics = true;
        this.quadSize = 0.09F * Math.max(0.2F, data.scale()) * (0.7F + this.random.nextFloat() * 0.6F);
        this.tintR = data.red();
        this.tintG = data.green();
        this.tintB = data.blue();
        this.setColor(this.tintR, this.tintG, this.tintB);
        this.roll = this.oRoll = this.random.nextFloat() * (float) (Math.PI * 2);
        this.spin = (this.random.nextFloat() - 0.5F) * 0.55F;
        this.flashAt = 2 + this.random.nextInt(Math.max(1, this.lifetime - 6));
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        this.oRoll = this.roll;
        super.tick(); // age++, mueve, age >= lifetime -> remove
        if (!this.isAlive()) return;
        this.roll += this.spin;
        if (this.onGround) this.spin *= 0.6F; // frena al posarse
        // flash blanco breve (2 ticks) en un instante aleatorio
        boolean flash = age == this.flashAt || age == this.flashAt + 1;
        this.setColor(flash ? 1f : this.tintR, flash ? 1f : this.tintG, flash ? 1f : this.tintB);
        float t = (float) this.age / this.lifetime;
        this.alpha = t < 0.7F ? 1F : 1F - (t - 0.7F) / 0.3F;
    }

    @Override
    public int getLightColor(float partialTicks) {
        return 0xF000F0; // full-bright, no toma oscuridad ambiente
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }
}
