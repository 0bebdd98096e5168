/*
 * Adds a brief camera shake when nearby resonance birds are in certain actions. On each
 * camera-angle event, every living bird within 12 blocks of the camera counts for 8 ticks. For
 * SONIC that window starts after the action's first hit tick, and for HOP or TREMOR_STOMP after
 * tick 51. Each bird adds a pitch and roll wobble that fades with distance and elapsed time and is
 * scaled by the screen-effect setting. Any block between the camera and the bird cancels that
 * bird's part.
 */
package com.quarevik.client;

import com.quarevik.entity.ResonanceBirdAction;
import com.quarevik.entity.ResonanceBirdEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;

public final class ResonanceBirdVisuals {
    private ResonanceBirdVisuals() {}

    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        double setting = mc.options.screenEffectScale().get();
        if (setting <= 0.0) return;

        Vec3 eye = event.getCamera().getPosition();
        double pitch = 0.0;
        double roll = 0.0;
        for (ResonanceBirdEntity bird : mc.level.getEntitiesOfClass(
                ResonanceBirdEntity.class, mc.player.getBoundingBox().inflate(12.0))) {
            double t = bird.animationTick((float) event.getPartialTick());
            double since = bird.getAction() == ResonanceBirdAction.SONIC
                    ? t - ResonanceBirdAction.SONIC.firstHitTick()
                    : bird.getAction() == ResonanceBirdAction.HOP
                            || bird.getAction() == ResonanceBirdAction.TREMOR_STOMP
                            ? t - 51.0 : -1.0;
            // Other actions set since to -1, so they are skipped here along with birds outside the
            // 0–8 tick window.
            if (since < 0 || since > 8 || !bird.isAlive()) continue;

            Vec3 source = bird.getAction() == ResonanceBirdAction.SONIC
                    ? bird.mouthPosition(0.0f) : bird.position().add(0.0, 0.2, 0.0);
            double distance = eye.distanceTo(source);
            // The query box is a cube around the player, so its corners reach past 12 blocks from
            // the eye, and this check trims them to a true sphere.
            if (distance >= 12.0 || mc.level.clip(new ClipContext(
                    eye, source, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    mc.player)).getType() != HitResult.Type.MISS) continue;
            // Example: a bird 6 blocks away at since 4 with the setting at 1 gives 0.65 × 0.5 ×
            // 0.25 = 0.08125.
            double strength = 0.65 * (1.0 - distance / 12.0)
                    * Math.pow(1.0 - since / 8.0, 2) * setting;
            pitch += Math.sin(since * 2.2) * strength;
            roll += Math.cos(since * 1.9) * strength * 0.35;
        }
        // The summed offsets are clamped, so several birds together never push pitch past ±0.75 or
        // roll past ±0.3.
        event.setPitch(event.getPitch() + (float) Math.clamp(pitch, -0.75, 0.75));
        event.setRoll(event.getRoll() + (float) Math.clamp(roll, -0.3, 0.3));
    }
}
