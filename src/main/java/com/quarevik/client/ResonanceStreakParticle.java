/*
 * Draws a short glowing streak that stays still for 9 ticks. The spawn velocity gives only its
 * direction, and in scaled mode also its size. Each frame it turns that direction into camera
 * space and finds the on-screen angle. It then draws two camera-facing quads rolled to that angle:
 * a wide warm glow and a narrow core that both fade with age.
 */
package com.quarevik.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A short streak drawn along its direction as seen on screen. */
public final class ResonanceStreakParticle extends TextureSheetParticle {
    /**
     * A unit vector, or straight up when the supplied vector is near zero.
     */
    private final Vec3 direction;
    private final float glyphScale;

    private ResonanceStreakParticle(ClientLevel level, double x, double y, double z,
                                    double dx, double dy, double dz, SpriteSet sprites,
                                    boolean scaled) {
        super(level, x, y, z);
        Vec3 suppliedDirection = new Vec3(dx, dy, dz);
        // Example: a vector of length 2 gives a scale of 1.3, while a length of 1 gives 0.65,
        // which is floored to 0.75. Unscaled streaks always use 1.
        this.glyphScale = scaled ? (float) Math.max(0.75, suppliedDirection.length() * 0.65) : 1.0f;
        this.direction = suppliedDirection.lengthSqr() < 1.0e-8
                ? new Vec3(0.0, 1.0, 0.0) : suppliedDirection.normalize();

        xd = 0.0;
        yd = 0.0;
        zd = 0.0;
        hasPhysics = false;
        gravity = 0.0f;
        lifetime = 9;
        quadSize = 0.40f * glyphScale;
        setSize(quadSize * 2.0f, quadSize * 2.0f);
        pickSprite(sprites);
    }

    /**
     * Only ages the particle and never moves it. Setting the previous position keeps any
     * interpolation still.
     */
    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (++age >= lifetime) remove();
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partial) {
        float progress = Mth.clamp((age + partial) / lifetime, 0.0f, 1.0f);
        float life = 1.0f - progress;
        Vec3 eye = camera.getPosition();
        float px = (float) (x - eye.x);
        float py = (float) (y - eye.y);
        float pz = (float) (z - eye.z);
        // Rotating by the inverse camera rotation puts the direction in view space, where x and y
        // are its on-screen parts.
        Vector3f projected = new Vector3f(
                (float) direction.x, (float) direction.y, (float) direction.z)
                .rotate(new Quaternionf(camera.rotation()).conjugate());
        float visibleLength = (float) Math.sqrt(projected.x * projected.x
                + projected.y * projected.y);
        // When the streak points almost straight at or away from the viewer, its screen angle is
        // undefined, so it falls back to 0.
        float angle = visibleLength < 0.001f ? 0.0f
                : (float) Math.atan2(projected.y, projected.x);
        // Rolling the camera-facing quad by that angle lines its long local X axis up with the
        // on-screen direction.
        Quaternionf facing = new Quaternionf(camera.rotation()).rotateZ(angle);

        // Keep a useful visual for nearly aimed shots while preserving its real direction.
        float halfLength = Mth.lerp(Math.min(1.0f, visibleLength), 0.055f, 0.38f)
                * glyphScale;
        // The width narrows to 65% of its start as life runs out.
        float halfWidth = 0.045f * (0.65f + 0.35f * life) * glyphScale;

        // Outer warm glow first.
        rCol = 1.0f;
        gCol = 0.67f;
        bCol = 0.25f;
        alpha = 0.48f * life * life;
        renderStreak(buffer, facing, px, py, pz, halfLength, halfWidth * 1.65f);

        // Narrow hot core.
        gCol = Mth.lerp(life, 0.71f, 0.97f);
        bCol = Mth.lerp(life, 0.31f, 0.84f);
        alpha = 0.95f * life;
        renderStreak(buffer, facing, px, py, pz, halfLength * 0.95f, halfWidth * 0.60f);
    }

    /**
     * Builds one quad with its length along local X and its width along local Y, with texture U
     * running along the length.
     */
    private void renderStreak(VertexConsumer buffer, Quaternionf facing, float x, float y,
                              float z, float halfLength, float halfWidth) {
        vertex(buffer, facing, x, y, z, halfLength, -halfWidth, getU1(), getV1());
        vertex(buffer, facing, x, y, z, halfLength, halfWidth, getU1(), getV0());
        vertex(buffer, facing, x, y, z, -halfLength, halfWidth, getU0(), getV0());
        vertex(buffer, facing, x, y, z, -halfLength, -halfWidth, getU0(), getV1());
    }

    private void vertex(VertexConsumer buffer, Quaternionf facing, float x, float y, float z,
                        float along, float across, float u, float v) {
        // The local corner is rotated into world orientation and then moved to the camera-relative
        // centre.
        Vector3f point = new Vector3f(along, across, 0.0f).rotate(facing).add(x, y, z);
        buffer.addVertex(point.x, point.y, point.z)
                .setUv(u, v)
                .setColor(rCol, gCol, bCol, alpha)
                .setLight(15_728_880);
    }

    @Override public int getLightColor(float partial) { return 15_728_880; }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /**
     * The one-argument constructor gives unscaled streaks.
     */
    public record Provider(SpriteSet sprites, boolean scaled)
            implements ParticleProvider<SimpleParticleType> {
        public Provider(SpriteSet sprites) { this(sprites, false); }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double dx, double dy, double dz) {
            return new ResonanceStreakParticle(level, x, y, z, dx, dy, dz, sprites, scaled);
        }
    }
}
