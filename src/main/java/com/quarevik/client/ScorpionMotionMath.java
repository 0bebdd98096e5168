/*
 * Turns gameplay motion into bounded numbers for the scorpion's procedural pose: a blend alpha for
 * pose transitions, a body offset toward the supporting feet, a decaying impulse from feet
 * landing, and a target body pitch, roll, tail lag and compression. A caller carries a
 * FootfallImpulse from tick to tick, advancing it with each tick's landing mask. It feeds that
 * impulse into targetBodyEffect and eases the current BodyEffect toward the result with approach.
 * The plant-IK and lift predicates decide per foot whether grounding applies. The records'
 * constructors reject non-finite fields, so the functions that build them first zero, clamp or
 * neutralize invalid inputs.
 */
package com.quarevik.client;

/** Gameplay motion inputs only.  It contains no rig or model paths. */
public final class ScorpionMotionMath {
    /** Ticks a pose transition takes to fully blend in. */
    public static final int BLEND_TICKS = 4;

    /** Minimum baked foot height delta that counts as an authored lift. */
    public static final double AUTHORED_LIFT_HEIGHT_BLOCKS = 0.12;

    /** Acceptable foot-plane error for grounded strides. */
    public static final double GROUNDED_ERROR_BLOCKS = 0.08;

    /** Limits for the body response. */
    public static final double MAX_BODY_COMPRESSION_RADIANS = 0.12;
    public static final double MAX_BODY_ROLL_RADIANS = 0.10;
    public static final double MAX_TAIL_LAG_RADIANS = 0.24;

    private static final double FOOTFALL_DECAY = 0.72;
    private static final double FOOTFALL_COMPRESSION = 0.028;
    private static final double FOOTFALL_PITCH = 0.006;
    private static final double FOOTFALL_ROLL = 0.008;
    private static final double FOOTFALL_TAIL = 0.018;
    private static final double MAX_FOOTFALL_COMPRESSION = 0.085;
    private static final double MAX_FOOTFALL_PITCH = 0.045;
    private static final double MAX_FOOTFALL_ROLL = 0.055;
    private static final double MAX_FOOTFALL_TAIL = 0.12;

    private ScorpionMotionMath() {
    }

    /** Linear ramp from 0 to 1 over {@link #BLEND_TICKS}; immediate transitions
     *  return 1 at once. */
    public static double poseTransitionAlpha(int elapsedTicks, double partialTick,
                                             boolean immediate) {
        if (immediate) {
            return 1.0D;
        }
        // A non-finite partial tick counts as 0, and negative elapsed ticks count as 0; for
        // example, 2 elapsed ticks with partial 0.5 give (2 + 0.5) / 4 = 0.625, and from 4 ticks
        // on the result holds at 1.
        double partial = Double.isFinite(partialTick) ? clamp(partialTick, 0.0D, 1.0D) : 0.0D;
        return clamp((Math.max(0, elapsedTicks) + partial) / BLEND_TICKS, 0.0D, 1.0D);
    }

    public record BodyEffect(double pitchRadians, double rollRadians,
                             double tailLagRadians, double compression) {
        /**
         * The canonical constructor validates before assigning: negative compression is rejected,
         * while pitch, roll and tail lag may have either sign.
         */
        public BodyEffect(double pitchRadians, double rollRadians,
                          double tailLagRadians, double compression) {
            if (!Double.isFinite(pitchRadians) || !Double.isFinite(rollRadians)
                    || !Double.isFinite(tailLagRadians) || !Double.isFinite(compression)
                    || compression < 0.0D) {
                throw new IllegalArgumentException("body effect must be finite");
            }
            this.pitchRadians = pitchRadians;
            this.rollRadians = rollRadians;
            this.tailLagRadians = tailLagRadians;
            this.compression = compression;
        }

        public static BodyEffect neutral() {
            return new BodyEffect(0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /** Body-local offset supplied to the grounding root, with the load fraction
     *  that produced it. */
    public record SupportBias(double localXBlocks, double localZBlocks, double load) {
        public SupportBias(double localXBlocks, double localZBlocks, double load) {
            // The 1.0E-9 slack lets a vector of length exactly 0.10 pass despite rounding in
            // hypot; load must lie in [0, 1].
            if (!Double.isFinite(localXBlocks) || !Double.isFinite(localZBlocks)
                    || !Double.isFinite(load) || load < 0.0D || load > 1.0D
                    || Math.hypot(localXBlocks, localZBlocks) > 0.10D + 1.0E-9D) {
                throw new IllegalArgumentException("support bias must be finite and bounded");
            }
            this.localXBlocks = localXBlocks;
            this.localZBlocks = localZBlocks;
            this.load = load;
        }

        public static SupportBias neutral() {
            return new SupportBias(0.0D, 0.0D, 0.0D);
        }
    }

    /** Shifts the body toward the support centroid, bounded by distance and load.
     *  Invalid input, no load or fewer than four supported feet give no shift. */
    public static SupportBias supportBias(
            double bodyX, double bodyZ, double bodyYawRadians,
            double supportCentroidX, double supportCentroidZ,
            double unloadLoad, int supportedFeet
    ) {
        // Non-finite coordinates or a non-positive load return neutral instead of throwing, so
        // callers can pass raw values.
        if (!Double.isFinite(bodyX) || !Double.isFinite(bodyZ)
                || !Double.isFinite(bodyYawRadians)
                || !Double.isFinite(supportCentroidX)
                || !Double.isFinite(supportCentroidZ)
                || !Double.isFinite(unloadLoad) || unloadLoad <= 0.0D
                || supportedFeet < 4) {
            return SupportBias.neutral();
        }
        double dx = supportCentroidX - bodyX;
        double dz = supportCentroidZ - bodyZ;
        double distance = Math.hypot(dx, dz);
        // Guards the division by distance below, since a centroid within 1.0E-6 blocks of the body
        // gives no direction.
        if (distance <= 1.0E-6D) {
            return SupportBias.neutral();
        }

        // The offset never exceeds 0.1 blocks.
        double load = clamp(unloadLoad, 0.0D, 1.0D);
        // Amount is the smaller of 4.5% of the distance and a load term from 0.025 to 0.08 blocks;
        // distance 1.0 with load 0.5 gives min(0.045, 0.0525) = 0.045, while distance 2.0 gives
        // 0.0525.
        double amount = Math.min(0.10D, Math.min(distance * 0.045D,
                0.025D + 0.055D * load));
        double cos = Math.cos(bodyYawRadians);
        double sin = Math.sin(bodyYawRadians);
        // Dividing by distance gives a unit direction, which is rotated by minus the yaw into
        // body-local axes and scaled by amount; at yaw 0 the local axes equal world X and Z, and
        // at yaw pi/2 localX is dz / distance * amount and localZ is -dx / distance * amount.
        double localX = (dx * cos + dz * sin) / distance * amount;
        double localZ = (-dx * sin + dz * cos) / distance * amount;
        return new SupportBias(localX, localZ, load);
    }

    /** Decaying body response to feet landing. */
    public record FootfallImpulse(double compression, double pitchRadians,
                                  double rollRadians, double tailLagRadians) {
        /**
         * The compact constructor only validates; the record assigns the fields after it returns.
         */
        public FootfallImpulse {
            if (!Double.isFinite(compression) || !Double.isFinite(pitchRadians)
                    || !Double.isFinite(rollRadians) || !Double.isFinite(tailLagRadians)
                    || compression < 0.0D) {
                throw new IllegalArgumentException("footfall impulse must be finite");
            }
        }

        public static FootfallImpulse neutral() {
            return new FootfallImpulse(0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /** A landing is a swing that just ended on supported ground. */
    public static boolean isFootfallLanding(boolean wasSwinging, boolean nowSwinging,
                                            boolean currentContactSupported,
                                            boolean landingProbeSupported) {
        // Both the current contact and the landing probe must be supported, so a swing that ends
        // over unsupported ground is not a landing.
        return wasSwinging && !nowSwinging && currentContactSupported
                && landingProbeSupported;
    }

    /** Decays the previous impulse and adds one contribution for each leg set in
     *  the landing mask. */
    public static FootfallImpulse advanceFootfall(FootfallImpulse previous, int landingMask) {
        if (previous == null) {
            throw new NullPointerException("previous footfall impulse");
        }
        // Any bit above bit 7 is rejected, including the sign bit of a negative mask.
        if ((landingMask & ~0xff) != 0) {
            throw new IllegalArgumentException("landing mask must contain at most eight legs");
        }
        // Each call scales the carried impulse by 0.72, so a lone compression of 0.028 falls to
        // about 0.0202 after one call and about 0.0145 after two.
        double compression = previous.compression() * FOOTFALL_DECAY;
        double pitch = previous.pitchRadians() * FOOTFALL_DECAY;
        double roll = previous.rollRadians() * FOOTFALL_DECAY;
        double tail = previous.tailLagRadians() * FOOTFALL_DECAY;

        for (int ordinal = 0; ordinal < 8; ordinal++) {
            if ((landingMask & (1 << ordinal)) == 0) {
                continue;
            }
            // Bits 0 to 3 push roll and tail negative and bits 4 to 7 positive; ordinal & 3 is the
            // position within a side, mapped to foreAft 1, 1/3, -1/3 and -1 for positions 0 to 3.
            double side = ordinal < 4 ? -1.0D : 1.0D;
            int rank = 3 - (ordinal & 3);
            double foreAft = (rank - 1.5D) / 1.5D;
            // Starting from neutral with mask 0b0001_0001 (ordinals 0 and 4), this yields
            // compression 0.056 and pitch 0.012, while roll and tail cancel to 0; four
            // simultaneous landings add 0.112 compression, which is clamped to 0.085.
            compression += FOOTFALL_COMPRESSION;
            pitch += FOOTFALL_PITCH * foreAft;
            roll += FOOTFALL_ROLL * side;
            tail += FOOTFALL_TAIL * side;
        }

        return new FootfallImpulse(
                clamp(compression, 0.0D, MAX_FOOTFALL_COMPRESSION),
                clamp(pitch, -MAX_FOOTFALL_PITCH, MAX_FOOTFALL_PITCH),
                clamp(roll, -MAX_FOOTFALL_ROLL, MAX_FOOTFALL_ROLL),
                clamp(tail, -MAX_FOOTFALL_TAIL, MAX_FOOTFALL_TAIL));
    }

    /** Advances once when at least one tick has elapsed; otherwise returns the
     *  previous impulse unchanged. */
    public static FootfallImpulse advanceFootfall(FootfallImpulse previous,
                                                  int landingMask,
                                                  int elapsedTicks) {
        if (previous == null) {
            throw new NullPointerException("previous footfall impulse");
        }
        // With no elapsed tick the mask is not applied at all, and several elapsed ticks still
        // decay only once.
        return elapsedTicks <= 0 ? previous : advanceFootfall(previous, landingMask);
    }

    /** Body response without footfall impulse or delayed tail lag. */
    public static BodyEffect targetBodyEffect(double linearSpeedBlocksPerTick,
                                              double angularVelocityRadiansPerTick,
                                              int supportedFeet,
                                              boolean attackActive) {
        return targetBodyEffect(linearSpeedBlocksPerTick,
                angularVelocityRadiansPerTick, supportedFeet, attackActive,
                FootfallImpulse.neutral(), 0.0D);
    }

    public static BodyEffect targetBodyEffect(double linearSpeedBlocksPerTick,
                                              double angularVelocityRadiansPerTick,
                                              int supportedFeet,
                                              boolean attackActive,
                                              FootfallImpulse footfall,
                                              double delayedTailLagRadians) {
        if (footfall == null) {
            throw new NullPointerException("footfall");
        }
        // Negative or non-finite speed counts as 0, as does a non-finite angular velocity; only
        // the magnitude of the angular velocity feeds compression, while its sign drives roll and
        // tail lag.
        double linear = finiteNonNegative(linearSpeedBlocksPerTick);
        double angularVelocity =
                Double.isFinite(angularVelocityRadiansPerTick) ? angularVelocityRadiansPerTick : 0.0D;
        double angular = Math.abs(angularVelocity);
        // Example with speed 0.2, angular velocity 0.1, no attack and a neutral footfall:
        // compression 0.04 + 0.045 = 0.085, pitch -0.0595, roll 0.055, tail lag 0.09.
        double compression = clamp(
                linear * 0.20D
                        + angular * 0.45D
                        + footfall.compression()
                        + (attackActive ? 0.015D : 0.0D),
                0.0D, MAX_BODY_COMPRESSION_RADIANS);
        // Pitch dips in proportion to compression, more steeply during an attack, and is bounded
        // by the same limit as compression.
        double pitch = clamp(-compression * (attackActive ? 1.1D : 0.7D)
                        + footfall.pitchRadians(),
                -MAX_BODY_COMPRESSION_RADIANS, MAX_BODY_COMPRESSION_RADIANS);
        double roll = clamp(angularVelocity * 0.55D + footfall.rollRadians(),
                -MAX_BODY_ROLL_RADIANS, MAX_BODY_ROLL_RADIANS);
        // A non-finite delayed tail lag counts as 0 before the sum is clamped to 0.24 radians
        // either way.
        double tailLag = clamp(angularVelocity * 0.90D
                        + finite(delayedTailLagRadians),
                -MAX_TAIL_LAG_RADIANS, MAX_TAIL_LAG_RADIANS);
        return new BodyEffect(pitch, roll, tailLag, compression);
    }

    public static BodyEffect approach(BodyEffect current, BodyEffect target,
                                      int elapsedTicks, int durationTicks) {
        if (current == null || target == null) {
            throw new NullPointerException("body effect");
        }
        // A non-positive duration jumps straight to the target; otherwise the linear fraction is
        // eased by smoothstep, so elapsed 1 of 4 turns 0.25 into 0.15625, and elapsed 2 of 4 stays
        // 0.5.
        double t = clamp(durationTicks <= 0 ? 1.0D
                        : (double) Math.max(0, elapsedTicks) / (double) durationTicks,
                0.0D, 1.0D);
        t = t * t * (3.0D - 2.0D * t);
        // Tail lag moves along the shortest angular path, and compression is floored at 0 so the
        // new record's non-negative check holds.
        return new BodyEffect(lerp(current.pitchRadians(), target.pitchRadians(), t),
                lerp(current.rollRadians(), target.rollRadians(), t),
                lerpAngle(current.tailLagRadians(), target.tailLagRadians(), t),
                Math.max(0.0D, lerp(current.compression(), target.compression(), t)));
    }

    /** Normalized shortest signed angle in [-pi, pi]. */
    public static double shortestAngle(double angleRadians) {
        if (!Double.isFinite(angleRadians)) {
            return 0.0D;
        }
        // Java's % keeps the sign of the dividend, so wrapped lies strictly within (-2pi, 2pi) and
        // one correction brings it into range; 3pi/2 becomes -pi/2, and exactly pi or -pi is left
        // unchanged.
        double wrapped = angleRadians % (Math.PI * 2.0D);
        if (wrapped > Math.PI) {
            wrapped -= Math.PI * 2.0D;
        } else if (wrapped < -Math.PI) {
            wrapped += Math.PI * 2.0D;
        }
        return wrapped;
    }

    public static double lerpAngle(double from, double to, double amount) {
        // The sum is not rewrapped, so the result can leave [-pi, pi]: from 3.0 toward -3.0 the
        // difference -6.0 wraps to about 0.283, which moves past pi instead of back through 0.
        return from + shortestAngle(to - from) * clamp(amount, 0.0D, 1.0D);
    }

    /** Derives the authored lift intent from the baked foot height delta. */
    public static boolean shouldApplyPlantIk(boolean attackActive,
                                             boolean currentContactSupported,
                                             boolean plannerSwinging,
                                             double ignoredHorizontalFootErrorBlocks,
                                             double bakedFootHeightDeltaBlocks,
                                             int groundedContactsAlreadyKept,
                                             int minimumGroundedContacts) {
        // Forwards to the boolean-intent overload, passing 0.0 as the horizontal error to the lift
        // test and a literal false for the all-airborne clip.
        return shouldApplyPlantIk(attackActive, currentContactSupported,
                plannerSwinging,
                isAuthoredLiftIntent(0.0D, bakedFootHeightDeltaBlocks),
                groundedContactsAlreadyKept, minimumGroundedContacts, false);
    }

    /** Outside attacks IK applies to supported or swinging feet; during attacks
     *  only to supported, non-swinging feet without an authored lift. */
    public static boolean shouldApplyPlantIk(boolean attackActive,
                                             boolean currentContactSupported,
                                             boolean plannerSwinging,
                                             boolean authoredLiftIntent,
                                             int groundedContactsAlreadyKept,
                                             int minimumGroundedContacts,
                                             boolean allowAllAirborneClip) {
        if (!attackActive) {
            return currentContactSupported || plannerSwinging;
        }
        // During an attack, a swinging foot is excluded even when its contact is supported, and an
        // authored lift excludes a foot that is otherwise planted.
        if (plannerSwinging || !currentContactSupported) {
            return false;
        }
        return !authoredLiftIntent;
    }

    /** The horizontal error is ignored; only the baked foot height counts. */
    public static boolean isAuthoredLiftIntent(double ignoredHorizontalFootErrorBlocks,
                                               double bakedFootHeightDeltaBlocks) {
        // The threshold is inclusive and NaN fails it: a delta of 0.12 counts as a lift, while
        // 0.11 does not.
        return Double.isFinite(bakedFootHeightDeltaBlocks)
                && bakedFootHeightDeltaBlocks >= AUTHORED_LIFT_HEIGHT_BLOCKS;
    }

    /** A grounded brace is never an authored lift. */
    public static boolean isAuthoredLiftIntent(boolean groundedBrace,
                                               double bakedFootHeightDeltaBlocks) {
        return !groundedBrace
                && isAuthoredLiftIntent(0.0D, bakedFootHeightDeltaBlocks);
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    private static double lerp(double from, double to, double amount) {
        return from + (to - from) * amount;
    }

    /**
     * Math.min and Math.max pass NaN through, so non-finite values must be filtered before they
     * are clamped.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }
}
