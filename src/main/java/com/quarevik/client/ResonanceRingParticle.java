/*
 * Draws an oriented glowing ring whose look depends on one of eleven mode constants. The spawn
 * velocity sets the ring's facing normal for every mode. It also sets the motion for PULSE, the
 * drift direction for DEFLECT and the size for the hunt modes. Render recomputes color and alpha
 * each frame. It then draws extra quads by changing the shared colour, alpha and quadMultiplier
 * fields, calling renderRotatedQuad, and restoring the fields afterward.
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

public final class ResonanceRingParticle extends TextureSheetParticle {
    public static final int PULSE = 0, IMPACT = 1, CHARGE = 2, FLASH = 3, GROUND = 4,
            MARK = 5, MARK_CHARGE = 6, ECHO = 7, DEFLECT = 8, HUNT_SEAL = 9,
            HUNT_BURST = 10;
    private final int mode;
    private final float huntRadius;
    /**
     * Scales getQuadSize so that render can draw larger or smaller copies. Every block that
     * changes it resets it to 1 afterward.
     */
    private float quadMultiplier = 1.0f;
    private final Vec3 normal;
    private final Quaternionf rotation;
    private final Quaternionf reverseRotation;
    private final float initialRoll;
    private ResonanceRingParticle(ClientLevel level, double x, double y, double z,
                                  double dx, double dy, double dz, SpriteSet sprites, int mode) {
        super(level, x, y, z);
        this.mode = mode;
        Vec3 direction = new Vec3(dx, dy, dz);
        // Example: a velocity of (3, 0, 4) gives a radius of 5, so a hunt ring gets a quadSize of
        // 12.5 and a 25-block box. Tiny vectors are floored at 0.1.
        this.huntRadius = (float) Math.max(0.1, direction.length());
        // A near-zero vector has no usable direction, so the ring faces straight up.
        this.normal = direction.lengthSqr() < 1.0e-4
                ? new Vec3(0.0, 1.0, 0.0) : direction.normalize();
        // Turns the quad's +Z face onto the normal.
        this.rotation = new Quaternionf().rotationTo(
                0.0f, 0.0f, 1.0f, (float) normal.x, (float) normal.y, (float) normal.z);
        // The same orientation turned half a turn about Y shows the opposite face. Render picks it
        // when the normal points away from the camera.
        this.reverseRotation = new Quaternionf(rotation).rotateY((float) Math.PI);
        // Only these three modes start at a random roll angle.
        this.initialRoll = mode == IMPACT || mode == FLASH || mode == DEFLECT
                ? random.nextFloat() * Mth.TWO_PI : 0.0f;
        // Only PULSE moves with the given vector. The other modes use it only for orientation or
        // size.
        xd = mode == PULSE ? dx : 0.0;
        yd = mode == PULSE ? dy : 0.0;
        zd = mode == PULSE ? dz : 0.0;
        gravity = 0.0f;
        // A friction of 1 keeps PULSE speed constant each tick.
        friction = 1.0f;
        hasPhysics = mode == PULSE;
        // Lifetimes are in ticks. PULSE falls to the default of 2.
        lifetime = switch (mode) {
            case IMPACT -> 12;
            case GROUND -> 12;
            case MARK -> 12;
            case MARK_CHARGE -> 8;
            case ECHO -> 14;
            case DEFLECT -> 10;
            case HUNT_SEAL -> 6;
            case HUNT_BURST -> 18;
            case CHARGE -> 9;
            case FLASH -> 5;
            default -> 2;
        };
        setSize(0.1f, 0.1f);
        quadSize = 0.7f;
        pickSprite(sprites);
        if (mode == HUNT_SEAL || mode == HUNT_BURST) {
            quadSize = huntRadius * 2.5f;
            setSize(quadSize * 2.0f, quadSize * 2.0f);
        }
        // Set after the PULSE-only assignments, so DEFLECT drifts at 0.05 per tick along its
        // normal.
        if (mode == DEFLECT) {
            xd = normal.x * 0.05;
            yd = normal.y * 0.05;
            zd = normal.z * 0.05;
        }
        // Sets the colours before the first render.
        updateAppearance(0.0f);
    }

    private void updateAppearance(float time) {
        // Example: CHARGE, with a lifetime of 9, at time 4.5 has a progress of 0.5 and an energy
        // of 0.22 + 0.34 = 0.56.
        float progress = Mth.clamp(time / lifetime, 0.0f, 1.0f);
        float life = 1.0f - progress;
        float energy = switch (mode) {
                    case FLASH -> 0.98f - 0.65f * progress;
                    case CHARGE -> 0.22f + 0.68f * progress;
                    case MARK -> 0.14f + 0.035f * (float) Math.sin(time * 0.5f);
                    case MARK_CHARGE -> 0.42f + 0.58f * progress;
                    case ECHO -> 1.0f - 0.80f * progress;
                    case IMPACT, DEFLECT, HUNT_BURST -> 0.94f - 0.75f * progress;
                    case HUNT_SEAL -> 0.14f + 0.035f * (float) Math.sin(time * 0.5f);
                    // Only PULSE and GROUND reach this case. PULSE keeps a fixed 0.86 and GROUND
                    // fades from 0.25.
                    default -> mode == PULSE ? 0.86f : 0.25f * life;
                };
        rCol = mode == GROUND ? 0.84f : 1.0f;
        // Higher energy moves green and blue toward 0.94 and 0.77, a paler, hotter tint. GROUND
        // starts from a warmer base.
        gCol = Mth.lerp(energy, mode == GROUND ? 0.60f : 0.57f, 0.94f);
        bCol = Mth.lerp(energy, mode == GROUND ? 0.35f : 0.16f, 0.77f);
        alpha = switch (mode) {
                case PULSE -> 0.92f;
                case FLASH -> life * life;
                // Rises, then falls to zero at the end of life. Example: CHARGE at time 3.5 gives
                // 4.5/9 = 0.5, sin(π/2) = 1, and an alpha of 0.92.
                case CHARGE, MARK_CHARGE -> 0.92f * (float) Math.sin(Math.PI * Math.min(1.0f, (time + 1.0f) / lifetime));
                case IMPACT, ECHO -> 0.95f * (float) Math.sqrt(life);
                case DEFLECT -> life * (float) Math.sqrt(life);
                case MARK -> 0.90f * Math.min(1.0f, life * 3.0f);
                case HUNT_SEAL -> 0.48f * Math.min(1.0f, life * 3.0f);
                case HUNT_BURST -> 0.98f * (float) Math.sqrt(life);
                default -> life;
            };
    }

    @Override
    public float getQuadSize(float partial) {
        float time = age + partial;
        float scale = switch (mode) {
            case FLASH -> 0.3f + (float) Math.sqrt(Math.min(1.0f, time / 3.0f)) * 1.12f;
            case CHARGE -> Math.max(0.08f, 1.08f * (1.0f - time / lifetime));
            // Grows to 3.4/0.8 = 4.25 over 8 ticks, then holds.
            case GROUND -> (float) (Math.min(1.0, time / 8.0) * 3.4 / 0.8);
            case MARK -> 1.02f + 0.045f * (float) Math.sin(time * 0.5);
            // Shrinks by 0.09 per tick, from 1.18 to 0.46 over its 8 ticks.
            case MARK_CHARGE -> 1.18f - time * 0.09f;
            case ECHO -> (float) (Math.min(1.0, (time + 1.0f) / 12.0) * 3.0 / 0.8);
            case DEFLECT -> 0.22f + (float) Math.sqrt(Math.min(1.0f, time / 7.0f)) * 0.98f;
            case HUNT_SEAL -> huntRadius / 0.76f;
            // Example: a radius of 2 starts at 2.5 × 0.55 = 1.375 and reaches 2.5 × 1.9 = 4.75 by
            // tick 14.
            case HUNT_BURST -> huntRadius / 0.80f * (0.55f + 1.35f * (float) Math.sqrt(Math.min(1.0f, time / 14.0f)));
            case IMPACT -> (float) (Math.min(1.0, time / 10.0) * 2.5 / 0.8);
            default -> 0.88f;
        };
        return quadMultiplier * scale;
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partial) {
        updateAppearance(age + partial);
        Vec3 c = camera.getPosition();
        float x = (float) (Mth.lerp(partial, xo, this.x) - c.x);
        float y = (float) (Mth.lerp(partial, yo, this.y) - c.y);
        float z = (float) (Mth.lerp(partial, zo, this.z) - c.z);
        // The dot product of the camera-to-particle offset and the normal picks the orientation
        // whose face points toward the camera.
        Quaternionf facing = x * normal.x + y * normal.y + z * normal.z > 0.0
                ? reverseRotation : rotation;
        float spin = switch (mode) {
            case CHARGE -> -0.16f;
            case MARK_CHARGE -> 0.20f;
            case ECHO -> 0.018f;
            case DEFLECT -> 0.045f;
            default -> 0.0f;
        };
        // A copy is needed because the stored rotations are shared across frames. Spin adds a
        // steady roll per tick on top of the initial roll.
        facing = new Quaternionf(facing).rotateZ(initialRoll + (age + partial) * spin);
        // For these modes a dark, 9%-larger underlay at 55% alpha is drawn first. The fields are
        // then restored so the main ring keeps its real values.
        if (mode == PULSE || mode == IMPACT || mode == ECHO
                || mode == GROUND || mode == FLASH || mode == CHARGE) {
            float originalR = rCol;
            float originalG = gCol;
            float originalB = bCol;
            float originalAlpha = alpha;
            rCol = 0.35f;
            gCol = 0.20f;
            bCol = 0.075f;
            alpha = originalAlpha * 0.55f;
            quadMultiplier = 1.09f;
            renderRotatedQuad(buffer, facing, x, y, z, partial);
            rCol = originalR;
            gCol = originalG;
            bCol = originalB;
            alpha = originalAlpha;
            quadMultiplier = 1.0f;
        }
        renderRotatedQuad(buffer, facing, x, y, z, partial);
        // During its first 5 ticks DEFLECT adds a small core that faces the camera and fades out
        // quadratically.
        if (mode == DEFLECT && age + partial < 5.0f) {
            float originalAlpha = alpha;
            float originalGreen = gCol;
            float originalBlue = bCol;
            float coreLife = 1.0f - (age + partial) / 5.0f;
            // Dividing by the current scale cancels it, so the core's final size goes from 0.26
            // down to 0.08 whatever size the ring has.
            quadMultiplier = (0.08f + 0.18f * coreLife) / getQuadSize(partial);
            alpha = coreLife * coreLife;
            gCol = 0.98f;
            bCol = 0.88f;
            renderRotatedQuad(buffer, camera.rotation(), x, y, z, partial);
            quadMultiplier = 1.0f;
            alpha = originalAlpha;
            gCol = originalGreen;
            bCol = originalBlue;
        }
        // Two trailing copies sit 0.35 and 0.7 behind along the normal at 75% and 50% of the
        // alpha.
        if (mode == PULSE) {
            float original = alpha;
            for (int i = 1; i <= 2; i++) {
                alpha = original * (1.0f - i * 0.25f);
                renderRotatedQuad(buffer, facing,
                        x - (float) normal.x * i * 0.35f,
                        y - (float) normal.y * i * 0.35f,
                        z - (float) normal.z * i * 0.35f, partial);
            }
            alpha = original;
        }
        // Two smaller stacked copies are drawn at 0.76 and 0.52 size and at 35% and 25% of the
        // alpha. ECHO pushes them farther forward as it ages, and the other modes offset them
        // slightly so they are not in the main quad's plane.
        if (mode == GROUND || mode == ECHO || mode == MARK_CHARGE || mode == HUNT_BURST) {
            float original = alpha;
            for (int i = 1; i <= 2; i++) {
                quadMultiplier = 1.0f - i * 0.24f;
                alpha = original * (0.45f - i * 0.1f);
                float depth = mode == ECHO ? (age + partial) * 0.14f * i : 0.008f * i;
                renderRotatedQuad(buffer, facing,
                        x + (float) normal.x * depth,
                        y + (float) normal.y * depth,
                        z + (float) normal.z * depth, partial);
            }
            quadMultiplier = 1.0f;
            alpha = original;
        }
    }

    /**
     * A full-bright packed light value, so the ring ignores the surrounding light level.
     */
    @Override public int getLightColor(float partial) { return 15_728_880; }
    @Override public ParticleRenderType getRenderType() { return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT; }
    /**
     * Each registration fixes one mode, so every particle type maps to one ring style.
     */
    public record Provider(SpriteSet sprites, int mode) implements ParticleProvider<SimpleParticleType> {
        @Override public Particle createParticle(SimpleParticleType type, ClientLevel level, double x,
                double y, double z, double dx, double dy, double dz) {
            return new ResonanceRingParticle(level, x, y, z, dx, dy, dz, sprites, mode);
        }
    }
}
