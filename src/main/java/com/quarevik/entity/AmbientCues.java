/*
 * Pure functions of tick count, entity UUID and state flags choose idle gaze and sway values, with
 * no side-specific code. dune picks a focus phase, and DuneScanHeading holds the yaw that the left
 * and right scans turn around. bird and scorpion give small pose offsets that fall to ZERO
 * whenever the creature is busy. DuneScanHeading expects observe during a tick, targetYaw only
 * while a heading is planted, and endTick once per tick to drop a heading that went unobserved.
 */
package com.quarevik.entity;

import java.util.UUID;

/** Side-neutral pure policy for idle ambient cues. */
public final class AmbientCues {
    private AmbientCues() {}

    public enum DuneFocus {
        NONE,
        COMPANION,
        LEFT,
        RIGHT
    }

    public static DuneFocus dune(long tick, UUID id, boolean waiting,
            boolean companionAvailable, boolean attacking, boolean ridden,
            boolean feeding, boolean submitting) {
        if (!waiting || attacking || ridden || feeding || submitting) return DuneFocus.NONE;
        // The UUID's low bits offset the 176-tick cycle per entity, and floorMod keeps the phase
        // in [0, 176) even for a negative sum. Phases 0 to 43 give COMPANION, or LEFT if none is
        // available; 44 to 87 give LEFT; 88 to 131 give RIGHT; 132 to 175 give NONE.
        int phase = Math.floorMod(tick + id.getLeastSignificantBits(), 176);
        if (phase < 44 && companionAvailable) return DuneFocus.COMPANION;
        if (phase < 88) return DuneFocus.LEFT;
        if (phase < 132) return DuneFocus.RIGHT;
        return DuneFocus.NONE;
    }

    /** Keeps a planted scan heading until the position moves beyond a small distance. */
    public static final class DuneScanHeading {
        /**
         * Kept squared so it compares directly with dx*dx + dz*dz without a square root; the
         * threshold is a horizontal distance of 0.05.
         */
        private static final double REPLANT_DISTANCE_SQR = 0.05 * 0.05;
        private float yaw;
        private double x;
        private double z;
        private boolean active;
        private boolean observed;

        public void observe(float currentYaw, double currentX, double currentZ) {
            double dx = currentX - x;
            double dz = currentZ - z;
            // The first observation, or movement past the threshold, replants the heading at the
            // current yaw; otherwise the stored yaw is kept even if currentYaw has changed.
            if (!active || dx * dx + dz * dz > REPLANT_DISTANCE_SQR) {
                yaw = currentYaw;
                x = currentX;
                z = currentZ;
                active = true;
            }
            observed = true;
        }

        public float targetYaw(DuneFocus focus) {
            if (!active || (focus != DuneFocus.LEFT && focus != DuneFocus.RIGHT)) {
                throw new IllegalStateException("Dune scan requires a planted heading and scan phase");
            }
            // Scan targets sit 48 degrees either side of the planted yaw, with LEFT on the
            // negative side.
            return yaw + (focus == DuneFocus.LEFT ? -48.0F : 48.0F);
        }

        /** Clears the heading if it was not observed during this tick. */
        public void endTick() {
            // observed is reset after the check, so each tick needs a fresh observe call to keep
            // the heading.
            if (!observed) clear();
            observed = false;
        }

        public void clear() {
            active = false;
            observed = false;
        }
    }

    public record BirdPose(float neckYaw, float headYaw, float bodyYaw) {
        public static final BirdPose ZERO = new BirdPose(0F, 0F, 0F);
    }

    public record ScorpionPose(float rightPincerPitch, float leftPincerPitch, float tailPitch) {
        public static final ScorpionPose ZERO = new ScorpionPose(0F, 0F, 0F);
    }

    public static BirdPose bird(double tick, UUID id, ResonanceBirdAction action,
            boolean moving, boolean target, boolean warning, boolean dead) {
        if (action != ResonanceBirdAction.IDLE || moving || target || warning
                || dead) return BirdPose.ZERO;
        // floorMod gives a per-UUID tick offset in [0, 127), and dividing by 80 makes one full
        // sine period 160 ticks.
        double phase = (tick + Math.floorMod(id.getLeastSignificantBits(), 127))
                * Math.PI / 80.0D;
        float gaze = (float) Math.sin(phase) * 0.17F;
        // The neck turns 45% as far as the head, whose peak is 0.17, and the body stays fixed.
        return new BirdPose(gaze * 0.45F, gaze, 0.0F);
    }

    public static ScorpionPose scorpion(double tick, UUID id, ScorpionAnim action,
            boolean moving, boolean combat, boolean emerging,
            boolean dead, boolean beam) {
        if (action != ScorpionAnim.IDLE || moving || combat
                || emerging || dead || beam) return ScorpionPose.ZERO;
        // The offset lies in [0, 137), and one full sine period is 208 ticks.
        double phase = (tick + Math.floorMod(id.getLeastSignificantBits(), 137))
                * Math.PI / 104.0D;
        float sway = (float) Math.sin(phase);
        // The pincers sway in opposite directions, and the tail shares the left pincer's sign,
        // with amplitudes 0.065, 0.035 and 0.045.
        return new ScorpionPose(sway * 0.065F, -sway * 0.035F, -sway * 0.045F);
    }
}
