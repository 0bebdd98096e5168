/*
 * Adds camera effects near alpha Dunereavers. The first is a widening of the field of view during
 * the enrage blast. The second is pitch and roll shake on pounce landing, during the enrage blast
 * and during the spin sweep. Both handlers scan alpha entities around the local player and time
 * each effect from entity timing plus the frame's partial tick. They skip dead entities, sources
 * out of reach and sources whose line of sight a block collider blocks. They scale the result by
 * linear distance falloff and the screen-effect scale option, and they keep no state between
 * calls.
 */
package com.quarevik.client;

import com.quarevik.entity.DunereaverAction;
import com.quarevik.entity.DunereaverEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;

public final class DunereaverVisuals {
    private DunereaverVisuals() {
    }

    /**
     * Uses only the strongest single source rather than a sum, so several enraged alphas in range
     * widen the view no more than the closest one.
     */
    public static void fov(ViewportEvent.ComputeFov event) {
        Minecraft mc = Minecraft.getInstance();
        // Leaves the field of view alone when the event reports that it did not use the configured
        // value.
        if (mc.level == null || mc.player == null || mc.isPaused() || !event.usedConfiguredFov()) {
            return;
        }
        double quality = mc.options.screenEffectScale().get();
        if (quality <= 0.0) {
            return;
        }
        Vec3 eye = event.getCamera().getPosition();
        double pulse = 0.0;
        for (DunereaverEntity dune : mc.level.getEntitiesOfClass(
                DunereaverEntity.class,
                mc.player.getBoundingBox().inflate(12.0),
                DunereaverEntity::isAlpha)) {
            if (!dune.isAlive() || dune.getAction() != DunereaverAction.ENRAGE) {
                continue;
            }
            double tick = dune.actionTick() + event.getPartialTick();
            double since = tick - DunereaverVfxTimeline.ENRAGE_BLAST;
            // The widening lasts 13 ticks after the blast, which is action ticks 31 to 44.
            if (since < 0.0 || since > 13.0) {
                continue;
            }
            Vec3 source = dune.position().add(0.0, 1.1, 0.0);
            double distance = eye.distanceTo(source);
            if (distance >= 12.0) {
                continue;
            }
            // Any block collider between the eye and a point 1.1 above the entity cancels the
            // effect, and fluids are ignored.
            if (mc.level.clip(new ClipContext(eye, source, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, mc.player)).getType() != HitResult.Type.MISS) {
                continue;
            }
            // The envelope rises as a quarter sine over the first 2 ticks and then decays
            // quadratically to zero over the next 11; since 1 gives sin(pi/4) of about 0.71, and
            // since 7.5 gives (1 - 5.5/11)^2 = 0.25.
            double attack = Math.min(1.0, since / 2.0);
            double envelope = Math.sin(Math.PI / 2.0 * attack)
                    * Math.pow(Math.max(0.0, 1.0 - Math.max(0.0, since - 2.0) / 11.0), 2.0);
            // At full envelope, quality 1 and distance 6, this adds 3.8 * 0.5 = 1.9 degrees.
            pulse = Math.max(pulse, 3.8 * envelope * (1.0 - distance / 12.0) * quality);
        }
        event.setFOV(event.getFOV() + pulse);
    }

    /**
     * Sums shake from every qualifying alpha within reach, then clamps the totals to plus or minus
     * 3.2 for pitch and plus or minus 1.5 for roll, so crowds cannot exceed those limits.
     */
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        double quality = mc.options.screenEffectScale().get();
        if (quality <= 0.0) {
            return;
        }
        Vec3 eye = event.getCamera().getPosition();
        double pitch = 0.0;
        double roll = 0.0;
        for (DunereaverEntity dune : mc.level.getEntitiesOfClass(
                DunereaverEntity.class,
                mc.player.getBoundingBox().inflate(14.0),
                DunereaverEntity::isAlpha)) {
            if (!dune.isAlive()) {
                continue;
            }
            double tick = dune.actionTick() + event.getPartialTick();
            // For actions with no shake, since stays -1 and strength stays 0, and the strength
            // check below then skips the entity.
            double since = -1.0;
            double strength = 0.0;
            double max = 14.0;
            // Pounce shake is timed from the landing game time rather than the action tick, and
            // only once landingTime is non-negative; it fades quadratically over 12 ticks, so
            // since 6 gives 3.2 * 0.25 = 0.8.
            if (dune.getAction() == DunereaverAction.POUNCE && dune.landingTime() >= 0L) {
                since = mc.level.getGameTime() - dune.landingTime() + event.getPartialTick();
                if (since >= 0.0 && since < 12.0) {
                    strength = 3.2 * Math.pow(1.0 - since / 12.0, 2.0);
                }
            } else if (dune.getAction() == DunereaverAction.ENRAGE
                    && tick >= DunereaverVfxTimeline.ENRAGE_BLAST && tick < 57.0) {
                since = tick - DunereaverVfxTimeline.ENRAGE_BLAST;
                max = 12.0;
                strength = 2.2 * Math.pow(1.0 - since / 26.0, 1.4);
            } else if (dune.getAction() == DunereaverAction.SPIN
                    && tick >= DunereaverVfxTimeline.SPIN_SWEEP_FROM && tick < 35.0) {
                since = tick - DunereaverVfxTimeline.SPIN_SWEEP_FROM;
                max = 9.0;
                strength = 1.6 * Math.sin(Math.PI * Math.min(1.0, since / 17.0));
            }
            if (strength <= 0.0) {
                continue;
            }
            Vec3 source = dune.position().add(0.0, 0.7, 0.0);
            double distance = eye.distanceTo(source);
            if (distance >= max) {
                continue;
            }
            if (mc.level.clip(new ClipContext(eye, source, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, mc.player)).getType() != HitResult.Type.MISS) {
                continue;
            }
            // Falloff is linear to zero at each action's reach. Since then drives two
            // oscillations, with pitch at frequency 2.1 and roll at 1.7 with weight 0.45, so the
            // view wobbles rather than holding a fixed offset.
            strength *= (1.0 - distance / max) * quality;
            pitch += Math.sin(since * 2.1) * strength;
            roll += Math.cos(since * 1.7) * strength * 0.45;
        }
        event.setPitch(event.getPitch() + (float) Math.clamp(pitch, -3.2, 3.2));
        event.setRoll(event.getRoll() + (float) Math.clamp(roll, -1.5, 1.5));
    }
}
