package com.quarevik.client.vfx;

import com.quarevik.vfx.VfxParticleOptions;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A single grain/splinter/droplet. The quad is stretched along its on-screen motion (faster means
 * longer, up to a cap) and rotated to follow it; at rest it is a plain camera-facing quad. Once it
 * lands it fades out within a few ticks.
 */
final class VfxGrainParticle extends TextureSheetParticle {

    VfxGrainParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                     VfxParticleOptions options, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.lifetime = 9 + this.random.nextInt(8);
        this.gravity = 0.9F;      // heavy: thrown grains arc out and down
        this.friction = 0.965F;
        this.hasPhysics = true;   // grains collide with blocks
        this.quadSize = 0.042F * Math.max(0.2F, options.scale()) * (0.80F + this.random.nextFloat() * 0.50F);
        float shade = 0.82F + this.random.nextFloat() * 0.22F;
        this.setColor(Math.min(1F, options.red() * shade), Math.min(1F, options.green() * shade),
                Math.min(1F, options.blue() * shade));
        this.alpha = 0.95F;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.removed) return;
        if (this.onGround) this.lifetime = Math.min(this.lifetime, this.age + 3); // die shortly after landing
        float t = (float) this.age / this.lifetime;
        this.alpha = t < 0.7F ? 0.95F : 0.95F * (1.0F - (t - 0.7F) / 0.3F);
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        Vec3 cam = camera.getPosition();
        float px = (float) (Mth.lerp(partialTicks, this.xo, this.x) - cam.x);
        float py = (float) (Mth.lerp(partialTicks, this.yo, this.y) - cam.y);
        float pz = (float) (Mth.lerp(partialTicks, this.zo, this.z) - cam.z);

        // Velocity in view space: x/y is the direction of travel on screen. The quad is rotated to
        // that direction and stretched along it.
        Vec3 velWorld = new Vec3(this.x - this.xo, this.y - this.yo, this.z - this.zo);
        Vector3f vel = new Vector3f((float) velWorld.x, (float) velWorld.y, (float) velWorld.z);
        vel.rotate(new Quaternionf(camera.rotation()).conjugate());
        float speed = (float) Math.sqrt(vel.x * vel.x + vel.y * vel.y);
        Quaternionf spin = new Quaternionf(camera.rotation())
                .rotateZ(speed < 1.0e-4F ? 0.0F : (float) Math.atan2(vel.y, vel.x));
        float along = Mth.clamp(speed * 1.6F, this.quadSize, 0.42F); // stretch is capped
        float across = this.quadSize;

        this.quad(buffer, spin, px, py, pz, along, -across, this.getU1(), this.getV1());
        this.quad(buffer, spin, px, py, pz, along, across, this.getU1(), this.getV0());
        this.quad(buffer, spin, px, py, pz, -along, across, this.getU0(), this.getV0());
        this.quad(buffer, spin, px, py, pz, -along, -across, this.getU0(), this.getV1());
    }

    private void quad(VertexConsumer buffer, Quaternionf spin, float px, float py, float pz,
                      float a, float b, float u, float v) {
        Vector3f pos = new Vector3f(a, b, 0.0F).rotate(spin).add(px, py, pz);
        buffer.addVertex(pos.x, pos.y, pos.z)
                .setUv(u, v)
                .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                .setLight(this.getLightColor(0.0F));
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }
}
