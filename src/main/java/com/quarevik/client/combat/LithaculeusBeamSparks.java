/*
 * Each client tick, finds living crystal scorpions within 64 blocks of the camera whose beam stage
 * is neither IDLE nor RECOVER, and spawns particles for them on even game ticks. In the FIRE
 * stage, impact decorates the beam endpoint; in any other active stage, charge decorates the beam
 * origin. A weak map keyed by scorpion holds the last decorated tick, and clear() empties it.
 * Nothing runs without a level, while paused, or with effects disabled.
 */
package com.quarevik.client.combat;

import com.quarevik.client.vfx.VfxBursts;
import com.quarevik.combat.ScorpionBeamController;
import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.registry.ModParticles;
import com.quarevik.vfx.GroundTint;
import com.quarevik.vfx.VfxParticleOptions;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

// Client-side beam particle pass: glint sparks drawn in toward the charging maw
// during the beam telegraph and a compact burst where the beam lands while firing.
// Cheap and distance-culled.
public final class LithaculeusBeamSparks {
    /**
     * Kept squared so it compares directly with distanceToSqr without a square root.
     */
    private static final double RANGE_SQR = 64 * 64;

    // Per scorpion: the last game tick already decorated, so emission happens at most once per tick.
    private static final Map<CrystalScorpionEntity, long[]> LAST = new WeakHashMap<>();

    private LithaculeusBeamSparks() {
    }

    /**
     * After clearing, each scorpion emits again on its next even tick.
     */
    public static void clear() {
        LAST.clear();
    }

    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused() || !CrystalVfxClientEffects.isEffectsEnabled()) {
            return;
        }
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        long now = mc.level.getGameTime();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof CrystalScorpionEntity boss) || !boss.isAlive()
                    || boss.distanceToSqr(camera) > RANGE_SQR) {
                continue;
            }
            ScorpionBeamController.Stage stage = boss.getBeamStage();
            if (stage == ScorpionBeamController.Stage.IDLE
                    || stage == ScorpionBeamController.Stage.RECOVER) {
                continue;
            }
            // The one-element array is updated in place, and Long.MIN_VALUE cannot equal a real
            // game time, so a scorpion's first even tick always emits.
            long[] last = LAST.computeIfAbsent(boss, b -> new long[] {Long.MIN_VALUE});
            // Example: at tick 100 it emits and records 100, a repeat call at 100 skips, and tick
            // 101 skips as odd.
            if (now == last[0] || now % 2 != 0) {
                // Emit only on every other tick.
                continue;
            }
            // Recorded before the finite check, so a tick with unusable beam points still counts
            // as decorated.
            last[0] = now;
            Vec3 origin = boss.getBeamOrigin();
            Vec3 end = boss.getBeamEndpoint();
            if (!finite(origin) || !finite(end)) {
                continue;
            }
            if (stage == ScorpionBeamController.Stage.FIRE) {
                impact(mc.level, end, origin);
            } else {
                charge(mc.level, origin);
            }
        }
    }

    private static void charge(ClientLevel level, Vec3 origin) {
        VfxParticleOptions glint = new VfxParticleOptions(
                ModParticles.VFX_GLINT.get(), 0x7FF3FF, 0.7F);
        for (int i = 0; i < 3; i++) {
            double yaw = level.random.nextDouble() * Math.PI * 2;
            // Pitch spans about -1 to 1 radians, so sparks avoid the straight-up and straight-down
            // poles.
            double pitch = (level.random.nextDouble() - 0.5) * 2.0;
            // A unit direction from yaw and pitch, pushed out to a radius between 1.2 and 2.0.
            Vec3 offset = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch),
                    Math.sin(yaw) * Math.cos(pitch))
                    .scale(1.2 + level.random.nextDouble() * 0.8);
            Vec3 at = origin.add(offset);
            // Drift inward: the maw draws the spray toward itself as it winds up.
            Vec3 velocity = offset.scale(-0.2);
            level.addParticle(glint, at.x, at.y, at.z, velocity.x, velocity.y, velocity.z);
        }
    }

    private static void impact(ClientLevel level, Vec3 end, Vec3 origin) {
        VfxBursts.shards(level, end, 3, 0.2,
                level.random.nextBoolean() ? 0x7FF3FF : 0x3FC8FF, 0.9F);
        VfxBursts.glints(level, end, 2, 0.6, 0xE8FFFF, 1.1F);
        // Ground-tinted dust where the beam meets a block; none when the block below is air.
        BlockState below = level.getBlockState(
                BlockPos.containing(end.x, end.y - 0.3, end.z));
        if (!below.isAir()) {
            // Dust is kicked back toward the scorpion horizontally, with a fixed small upward
            // lift.
            Vec3 back = origin.subtract(end).normalize().scale(0.12);
            VfxBursts.dust(level, end.add(0, 0.05, 0), new Vec3(back.x, 0.03, back.z),
                    GroundTint.below(level, end.add(0, 0.2, 0)), 1.2F);
        }
    }

    private static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }
}
