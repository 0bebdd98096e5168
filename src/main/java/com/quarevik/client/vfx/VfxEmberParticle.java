package com.quarevik.client.vfx;

import com.quarevik.vfx.VfxParticleOptions;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

/**
 * A rising ember spark. It is drawn fullbright, flickers by re-picking its sprite and
 * brightness, cools from the option colour toward a deep red over its life, and each frame
 * is rendered twice: a larger, dim copy as a halo, then the core at normal size.
 */
final class VfxEmberParticle extends TextureSheetParticle {

    // The cooled-ember end of the ramp (deep red), the colour the spark moves toward over its life.
    private static final float DEEP_R = 0.7607843F, DEEP_G = 0.19607843F, DEEP_B = 0.101960786F;

    private final SpriteSet sprites;
    private final float hotR, hotG, hotB;
    // Size multiplier applied by getQuadSize; raised during the halo pass of render.
    private float sizeFactor = 1.0F;

    VfxEmberParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                     VfxParticleOptions options, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.lifetime = 14 + this.random.nextInt(15);
        this.gravity = -0.035F;   // embers rise
        this.friction = 0.92F;
        this.hasPhysics = false;  // sparks drift through blocks
        this.quadSize = 0.055F * Math.max(0.2F, options.scale()) * (0.75F + this.random.nextFloat() * 0.60F);
        this.hotR = options.red();
        this.hotG = options.green();
        this.hotB = options.blue();
        this.setColor(this.hotR, this.hotG, this.hotB);
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.removed) return;
        this.xd += (this.random.nextFloat() - 0.5F) * 0.012F; // soft random wander
        this.zd += (this.random.nextFloat() - 0.5F) * 0.012F;
        // Flicker: occasionally switch to another sprite frame.
        if (this.random.nextInt(4) == 0) this.pickSprite(this.sprites);
        float t = (float) this.age / this.lifetime;
        float cool = (float) Math.pow(t, 0.8);
        // Re-set the colour every tick: lerp from the hot colour toward the deep red, scaled by a
        // random flicker; alpha fades out only after 70% of life.
        float flicker = 0.82F + this.random.nextFloat() * 0.18F;
        this.setColor(Mth.lerp(cool, this.hotR, DEEP_R) * flicker,
                Mth.lerp(cool, this.hotG, DEEP_G) * flicker,
                Mth.lerp(cool, this.hotB, DEEP_B) * flicker);
        this.alpha = t < 0.7F ? 1.0F : 1.0F - (t - 0.7F) / 0.3F;
    }

    // Pinned fullbright so the ember stays lit in any light.
    @Override
    public int getLightColor(float partialTicks) {
        return 0xF000F0;
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        // Halo first: a larger, dim copy of the spark.
        float core = this.alpha;
        this.sizeFactor = 2.3F;
        this.alpha = core * 0.22F;
        super.render(buffer, camera, partialTicks);
        // Then the core at normal size and full alpha.
        this.sizeFactor = 1.0F;
        this.alpha = core;
        super.render(buffer, camera, partialTicks);
    }

    @Override
    public float getQuadSize(float partialTicks) {
        return this.quadSize * this.sizeFactor;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }
}
