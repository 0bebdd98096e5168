/*
 * Takes crystal VFX payloads from the network and moves them onto the game thread, then plays
 * effects for each event at the payload's position. Each event sets its own particle count, shake
 * strength and shake length. The shake is scaled by the camera's distance, then triggered and
 * recorded under the payload's source entity.
 */
package com.quarevik.client.combat;

import com.quarevik.client.vfx.VfxBursts;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.network.CrystalVfxPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Presents each crystal VFX event from the server: particles, block fragments, ring waves, haze and camera shake. */
public final class CrystalVfxClientHandler {
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final int CYAN = 0x7FF3FF;
    private static final int BLUE = 0x3FC8FF;
    private static final int WHITE = 0xE8FFFF;

    private CrystalVfxClientHandler() {
    }

    public static void handle(CrystalVfxPayload payload, PayloadContext context) {
        // Defers present through the payload context so it runs where the client level and camera
        // are read.
        context.enqueueWork(() -> present(payload));
    }

    private static void present(CrystalVfxPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a loaded level, or with effects switched off, nothing is shown, triggered or
        // recorded.
        if (level == null || !CrystalVfxClientEffects.isEffectsEnabled()) return;
        Vec3 at = new Vec3(payload.x(), payload.y(), payload.z());
        // The distance is measured from the camera, not the player, and drives the shake falloff
        // below.
        double distance = mc.gameRenderer.getMainCamera().getPosition().distanceTo(at);
        int stacks = payload.stacks();
        int particles;
        float shake;
        int shakeTicks;
        boolean quarry = false;
        switch (payload.event()) {
            case TAIL_EROSION, SHIELD_EROSION -> {
                // For example, 3 stacks give 10 glints.
                particles = 4 + stacks * 2;
                VfxBursts.glints(level, at.add(0.0, 1.0, 0.0), particles, 1.2, CYAN, 0.9F);
                shake = 0.6F;
                shakeTicks = 6;
            }
            case CLAW_SHATTER, SHIELD_SHATTER -> {
                // With 2 stacks this spawns 14 shards plus 4 glints, recorded as 18 particles,
                // with a shake of 1.8.
                particles = 6 + stacks * 4;
                // From 3 stacks the shards take the white colour instead of blue.
                VfxBursts.shards(level, at.add(0.0, 1.0, 0.0), particles, 0.3, stacks >= 3 ? WHITE : BLUE, 1.0F);
                VfxBursts.glints(level, at.add(0.0, 1.0, 0.0), 4, 1.4, WHITE, 1.1F);
                particles += 4;
                shake = 1.2F + stacks * 0.3F;
                shakeTicks = 10;
            }
            case SHELL_BURST -> {
                ScorpionWorldEffects.burst(level, at, 4.0, true);
                ScorpionWorldEffects.wave(level, at.add(0.0, 0.1, 0.0), UP, 24, 8.0);
                ScorpionAtmosphere.pulse(at.add(0.0, 2.0, 0.0), 30, 0.03F);
                particles = 60;
                shake = 3.0F;
                shakeTicks = 24;
            }
            case GROUND_IMPACT -> {
                ScorpionWorldEffects.burst(level, at, 3.0, false, false);
                ScorpionWorldEffects.wave(level, at.add(0.0, 0.1, 0.0), UP, 16, 5.0);
                particles = 32;
                shake = 1.8F;
                shakeTicks = 12;
            }
            case ROAR_WAVE -> {
                // Matches the roar's 14-block knockback reach.
                ScorpionWorldEffects.wave(level, at.add(0.0, 1.5, 0.0), UP, 28, 14.0);
                ScorpionAtmosphere.pulse(at.add(0.0, 2.0, 0.0), 28, 0.025F);
                particles = 0;
                shake = 2.2F;
                shakeTicks = 28;
            }
            case ULTIMATE_PULSE, ULTIMATE_SECOND_PULSE -> {
                // The second pulse is larger in every term: a burst of 12 instead of 9, a wave of
                // 36 over 16 instead of 30 over 12, and a shake of 4.5 for 40 ticks instead of 3.5
                // for 32.
                boolean second = payload.event() == CrystalVfxPayload.VfxEvent.ULTIMATE_SECOND_PULSE;
                ScorpionWorldEffects.burst(level, at, second ? 12.0 : 9.0, false, false);
                ScorpionWorldEffects.wave(level, at.add(0.0, 0.1, 0.0), UP, second ? 36 : 30, second ? 16.0 : 12.0);
                ScorpionAtmosphere.pulse(at.add(0.0, 1.5, 0.0), 40, 0.04F, 48.0);
                VfxBursts.glints(level, at.add(0.0, 1.5, 0.0), 12, 6.0, WHITE, 1.3F);
                particles = 76;
                shake = second ? 4.5F : 3.5F;
                shakeTicks = second ? 40 : 32;
            }
            case MORTAR_IMPACT -> {
                ScorpionWorldEffects.burst(level, at, 2.0, false);
                particles = 12;
                shake = 1.0F;
                shakeTicks = 8;
            }
            case EMERGENCE_IMPACT, QUARRY_EMERGENCE_IMPACT -> {
                // Variant 1 gives a radius of 4.0, or 6.4 for the quarry, with a wave over 12.8
                // and 32 particles; variants other than 1, 2 and 4 fall back to 2.5.
                quarry = payload.event() == CrystalVfxPayload.VfxEvent.QUARRY_EMERGENCE_IMPACT;
                // Variants: 1 rupture, 2 tail, 3 claw, 4 the peak of the rise.
                double radius = switch (stacks) {
                    case 1 -> 4.0;
                    case 2 -> 3.0;
                    case 4 -> 5.0;
                    default -> 2.5;
                } * (quarry ? 1.6 : 1.0);
                ScorpionWorldEffects.burst(level, at, radius, false, false);
                ScorpionWorldEffects.emergenceWave(level, at.add(0.0, 0.1, 0.0), UP,
                        quarry ? 48 : 30, radius * 2.0);
                particles = radius > 8.0 ? 64 : 32;
                // Only variant 4, the peak of the rise, shakes harder: 4.0 for 40 ticks instead of
                // 2.5 for 20.
                shake = stacks == 4 ? 4.0F : 2.5F;
                shakeTicks = stacks == 4 ? 40 : 20;
            }
            case EMERGENCE_ROAR, QUARRY_EMERGENCE_ROAR -> {
                quarry = payload.event() == CrystalVfxPayload.VfxEvent.QUARRY_EMERGENCE_ROAR;
                ScorpionWorldEffects.emergenceWave(level, at, UP, 76, quarry ? 16.0 : 14.0);
                ScorpionAtmosphere.pulse(at, 60, 0.04F, quarry ? 112.0 : 36.0);
                particles = 0;
                shake = 3.0F;
                shakeTicks = 48;
            }
            case QUARRY_RUPTURE -> {
                // If the source entity is not loaded on this client, the rupture is oriented with
                // a fixed yaw of 180.
                Entity boss = level.getEntity(payload.sourceEntityId());
                ScorpionWorldEffects.quarryRupture(level, at, boss == null ? 180.0F : boss.getYRot());
                ScorpionAtmosphere.pulse(at.add(0.0, 8.0, 0.0), 48, 0.04F, 112.0);
                particles = 192;
                shake = 4.5F;
                shakeTicks = 48;
                quarry = true;
            }
            case EROSION_FRACTURE -> {
                // The fracture visuals get the whole payload, and a zero shake leaves the camera
                // still while the event is still recorded.
                ErosionVisuals.fracture(payload);
                particles = 12 + stacks * 8;
                shake = 0.0F;
                shakeTicks = 0;
            }
            // Any other event returns here, before any shake or recording.
            default -> {
                return;
            }
        }
        // Quarry events are felt across the large sanctuary, the rest within the shared falloff.
        float amplitude = CrystalVfxClientEffects.emergenceAmplitudeAtDistance(distance, shake, quarry);
        // The shake is keyed by source entity and stamped with the level's game time.
        CrystalVfxClientEffects.trigger(payload.sourceEntityId(), amplitude, shakeTicks, level.getGameTime());
        // Records the distance-scaled amplitude, not the raw shake value chosen above.
        CrystalVfxClientEffects.recordPresentation(payload.sourceEntityId(), particles, 0, amplitude, shakeTicks);
    }
}
