/*
 * Turns the scorpion's authored animation root tracks into server-side root motion for its moving
 * attacks. Each attack owns certain axes, and ownedTranslation keeps only those axes.
 * serverTranslation then stretches the charge and rescales side ram and backstep so their peak
 * reaches a fixed length. plan samples that per tick, converts to blocks at 1/32 with Z negated,
 * and caches one plan per action. The static caches are shared: PLANS is touched only inside the
 * synchronized plan, while peak ticks live in a concurrent map.
 */
package com.quarevik.combat;

import com.quarevik.entity.ScorpionAnim;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ScorpionMotionTracks {
    public static final double CHARGE_SERVER_SCALE = 3.25;
    public static final double DIRECTIONAL_DISTANCE = 3.0;
    /**
     * EnumMap is not thread-safe; it is read and filled only under plan's lock.
     */
    private static final Map<ScorpionAnim, ScorpionRootMotion.Plan> PLANS = new EnumMap<>(ScorpionAnim.class);
    /**
     * Tick of greatest horizontal travel per directional attack, or -1 if the track never moves
     * horizontally.
     */
    private static final Map<ScorpionAnim, Integer> DIRECTIONAL_PEAKS = new ConcurrentHashMap<>();

    private ScorpionMotionTracks() {
    }

    public static boolean ownsX(ScorpionAnim action) {
        return action == ScorpionAnim.CRYSTAL_BROADSIDE_RAM;
    }

    public static boolean ownsY(ScorpionAnim action) {
        return action == ScorpionAnim.CRYSTAL_BODY_SLAM
                || action == ScorpionAnim.BACKSTEP_COUNTER_STING
                || action == ScorpionAnim.AERIAL_SCISSOR_CRASH
                || action == ScorpionAnim.ULTIMATE_CRYSTAL_CATACLYSM;
    }

    public static boolean ownsZ(ScorpionAnim action) {
        return action == ScorpionAnim.CLAW_CHARGE
                || action == ScorpionAnim.BACKSTEP_COUNTER_STING
                || action == ScorpionAnim.AERIAL_SCISSOR_CRASH
                || action == ScorpionAnim.PINCER_DRAG_RAKE
                || action == ScorpionAnim.ULTIMATE_CRYSTAL_CATACLYSM;
    }

    public static boolean owns(ScorpionAnim action) {
        return ownsX(action) || ownsY(action) || ownsZ(action);
    }

    /**
     * Non-owned actions get zero; for owned ones every axis the action does not own is zeroed.
     */
    public static ScorpionContactTracks.Vec3 ownedTranslation(ScorpionAnim action, double seconds) {
        if (!owns(action)) {
            return new ScorpionContactTracks.Vec3(0.0, 0.0, 0.0);
        }
        ScorpionContactTracks.Vec3 root = ScorpionContactTracks.track(action.id()).rootTranslation(seconds);
        return new ScorpionContactTracks.Vec3(
                ownsX(action) ? root.x() : 0.0,
                ownsY(action) ? root.y() : 0.0,
                ownsZ(action) ? root.z() : 0.0);
    }

    public static ScorpionContactTracks.Vec3 serverTranslation(ScorpionAnim action, double seconds) {
        ScorpionContactTracks.Vec3 authored = ownedTranslation(action, seconds);
        // Only the charge's Z is stretched: authored z 10 becomes 32.5.
        if (action == ScorpionAnim.CLAW_CHARGE) {
            return new ScorpionContactTracks.Vec3(
                    authored.x(), authored.y(), authored.z() * CHARGE_SERVER_SCALE);
        }
        if (action == ScorpionAnim.CRYSTAL_BROADSIDE_RAM || action == ScorpionAnim.BACKSTEP_COUNTER_STING) {
            int peakTick = directionalPeakTick(action);
            ScorpionContactTracks.Vec3 peak = ownedTranslation(action, peakTick / 20.0);
            // Sampling is clamped at the peak tick, so displacement holds at the peak afterwards.
            ScorpionContactTracks.Vec3 sample = ownedTranslation(action, Math.min(seconds, peakTick / 20.0));
            double peakAxis = action == ScorpionAnim.CRYSTAL_BROADSIDE_RAM ? peak.x() : peak.z();
            // 96 authored units become 3 blocks after the 1/32 plan scale
            double scale = 96.0 / Math.max(1.0e-9, Math.abs(peakAxis));
            return new ScorpionContactTracks.Vec3(
                    action == ScorpionAnim.CRYSTAL_BROADSIDE_RAM ? sample.x() * scale : authored.x(),
                    authored.y(),
                    action == ScorpionAnim.BACKSTEP_COUNTER_STING ? sample.z() * scale : authored.z());
        }
        return authored;
    }

    /**
     * Counts as airborne when owned Y rises above 1.0e-6 at tick-1, tick or tick+1 (negative ticks
     * clamp to 0), giving one tick of slack at takeoff and landing.
     */
    public static boolean airborne(ScorpionAnim action, int tick) {
        if (!ownsY(action)) {
            return false;
        }
        for (int offset = -1; offset <= 1; offset++) {
            if (ownedTranslation(action, Math.max(0, tick + offset) / 20.0).y() > 1.0e-6) {
                return true;
            }
        }
        return false;
    }

    public static synchronized ScorpionRootMotion.Plan plan(ScorpionAnim action) {
        if (!owns(action)) {
            return null;
        }
        return PLANS.computeIfAbsent(action, key -> {
            ArrayList<ScorpionRootMotion.Sample> samples = new ArrayList<>();
            double scale = 1.0d / 32.0d;
            // Ticks 0..lengthTicks inclusive give lengthTicks + 1 samples; authored z 64 becomes
            // -2.0 blocks.
            for (int tick = 0; tick <= key.lengthTicks(); tick++) {
                ScorpionContactTracks.Vec3 root = serverTranslation(key, tick / 20.0);
                samples.add(new ScorpionRootMotion.Sample(tick, new ScorpionRootMotion.Vec3(
                        root.x() * scale, root.y() * scale, -root.z() * scale)));
            }
            ScorpionRootMotion.Kind kind = switch (key) {
                case CLAW_CHARGE -> ScorpionRootMotion.Kind.CHARGE;
                case CRYSTAL_BODY_SLAM -> ScorpionRootMotion.Kind.BODY_SLAM;
                case CRYSTAL_BROADSIDE_RAM -> ScorpionRootMotion.Kind.SIDE_RAM;
                case BACKSTEP_COUNTER_STING -> ScorpionRootMotion.Kind.BACKSTEP;
                case AERIAL_SCISSOR_CRASH -> ScorpionRootMotion.Kind.AERIAL_SCISSOR;
                case PINCER_DRAG_RAKE -> ScorpionRootMotion.Kind.DRAG_RAKE;
                // Only ULTIMATE_CRYSTAL_CATACLYSM reaches default, since owns already filtered the
                // others.
                default -> ScorpionRootMotion.Kind.ULTIMATE;
            };
            double totalDistance = 0.0;
            // Horizontal endpoint distance is filled in only for charge, side ram and backstep;
            // other plans keep 0.
            if (key == ScorpionAnim.CLAW_CHARGE || key == ScorpionAnim.CRYSTAL_BROADSIDE_RAM
                    || key == ScorpionAnim.BACKSTEP_COUNTER_STING) {
                ScorpionRootMotion.Vec3 endpoint = samples.get(samples.size() - 1).localDisplacement();
                totalDistance = Math.sqrt(endpoint.x() * endpoint.x() + endpoint.z() * endpoint.z());
            }
            return new ScorpionRootMotion.Plan(kind, 0, key.lengthTicks(), totalDistance, 0, 0, key.lengthTicks(),
                    0.0, new ScorpionRootMotion.Trajectory(samples));
        });
    }

    private static int directionalPeakTick(ScorpionAnim action) {
        return action == ScorpionAnim.CRYSTAL_BROADSIDE_RAM || action == ScorpionAnim.BACKSTEP_COUNTER_STING
                ? DIRECTIONAL_PEAKS.computeIfAbsent(action, ScorpionMotionTracks::findDirectionalPeakTick)
                : -1;
    }

    private static int findDirectionalPeakTick(ScorpionAnim action) {
        int peakTick = 0;
        double peakDistance = 0.0;
        for (int tick = 0; tick <= action.lengthTicks(); tick++) {
            ScorpionContactTracks.Vec3 root = ownedTranslation(action, tick / 20.0);
            double horizontal = root.x() * root.x() + root.z() * root.z();
            // The epsilon means a later tick must strictly exceed the current peak, so the
            // earliest of equal peaks wins.
            if (horizontal > peakDistance + 1.0e-12) {
                peakDistance = horizontal;
                peakTick = tick;
            }
        }
        return peakDistance > 1.0e-12 ? peakTick : -1;
    }
}
