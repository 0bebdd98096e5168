/*
 * Works out how far a resting entity has sunk toward its lying pose, and blends a bone pose map
 * toward that lying goal. depth turns rest or rise tick counts into a 0–1 value, and ease bends it
 * into a smooth curve. apply takes a float weight and builds the goal pose in one of two ways.
 * With an authored loop it uses the loop, phase-shifted by the seed, and yawnTick decides when a
 * yawn clip's neck, head and jaw motion is layered on. Without one it bends a crouch clip frame
 * and adds breathing. Maps are keyed by bone name and hold float channels.
 */
package com.quarevik.client;

import java.util.Map;

import software.bernie.geckolib.animation.Animation;

/**
 * Render pose for resting: the authored rest loop with an occasional yawn
 * overlay, or a procedural crouch when no authored loop exists.
 */
final class DunereaverRestPose {
    static final String AUTHORED = "animation.dunereaver.rest";
    static final String YAWN = "animation.dunereaver.rest_yawn";
    /**
     * While asleep, depth climbs by 1/24 per rest tick; when rising it falls by 1/10 per rise
     * tick, so getting up is quicker than lying down.
     */
    static final double LIE_DOWN_TICKS = 24.0D;
    static final double RISE_TICKS = 10.0D;
    /**
     * This is the crouch clip frame used as the base when there is no authored rest loop.
     */
    static final double CROUCH_TICK = 27.0;
    /**
     * This is the period of the breathing sine in apply, in the units of its time argument.
     */
    private static final float BREATH_TICKS = 70.0F;

    /** Tick into the yawn clip, or -1 outside an 80-tick yawn window; start and interval vary with the seed. */
    static double yawnTick(double restAge, int seed) {
        // The seed sets the first yawn between 80 and 239 ticks. floorMod keeps negative seeds in
        // range, so seed -1 gives 80 + 159 = 239.
        double start = 80 + Math.floorMod(seed, 160);
        if (restAge < start)
            return -1.0;
        // Yawns then repeat every 360 to 599 ticks. With seed 10 the start is 90 and the cycle
        // 370, so restAge 100 returns 10, but restAge 200 is 110 into the cycle and returns -1.
        double cycle = 360 + Math.floorMod(seed, 240);
        double local = (restAge - start) % cycle;
        return local < 80.0
                ? local
                : -1.0;
    }

    private DunereaverRestPose() {}

    /** Rest depth from 0 (standing) to 1 (fully down); grows while resting, shrinks while rising. */
    static double depth(boolean asleep, double restTicks, double previousDepth,
            double riseTicks) {
        // Asleep depth ignores previousDepth: 12 rest ticks give 0.5, and 24 or more give 1.
        if (asleep)
            return Math.clamp(restTicks / LIE_DOWN_TICKS, 0.0D, 1.0D);
        // Negative rise ticks count as zero. Previous 1.0 with 5 rise ticks gives 0.5.
        return Math.clamp(previousDepth - Math.max(0.0, riseTicks) / RISE_TICKS,
                0.0D, 1.0D);
    }

    /**
     * This is smoothstep, 3t^2 - 2t^3, flat at both ends: 0.25 maps to 0.15625 and 0.5 stays 0.5.
     */
    static float ease(double depth) {
        double t = Math.clamp(depth, 0.0D, 1.0D);
        return (float) (t * t * (3.0D - 2.0D * t));
    }

    /** Same as the full overload, without a yawn clip. */
    static void apply(Map<String, float[]> pose, Map<String, float[]> rest, Animation crouch,
            Animation authored, double crouchTick, float depth, double time, int seed) {
        apply(pose, rest, crouch, authored, null, crouchTick, depth, time, seed);
    }

    /** Blends the pose toward the lying pose by the given depth. */
    static void apply(Map<String, float[]> pose, Map<String, float[]> rest, Animation crouch,
            Animation authored, Animation yawn, double crouchTick, float depth, double time,
            int seed) {
        // A zero or negative weight leaves the pose untouched and skips all sampling.
        if (depth <= 0.0F)
            return;
        Map<String, float[]> goal = DunereaverPoseSampler.fresh(rest);
        if (authored != null) {
            // The seed shifts the loop by 0 to 99 ticks, then the modulo wraps it into the clip.
            // For example, crouchTick 50, seed 130 and a 60-tick clip sample tick 20.
            DunereaverPoseSampler.apply(goal, rest, authored,
                    Math.max(0.0, crouchTick + Math.floorMod(seed, 100))
                    % authored.length());
            // crouchTick also serves as the rest age for the yawn schedule.
            double yawnTick = yawnTick(crouchTick, seed);
            if (yawn != null && yawnTick >= 0.0) {
                Map<String, float[]> mouth = DunereaverPoseSampler.fresh(rest);
                DunereaverPoseSampler.apply(mouth, rest, yawn, yawnTick);
                // Only the yawn's offset from rest is added, on the first three channels, so it
                // stacks on top of the rest loop.
                for (String bone : new String[] {"neck", "head", "jaw"}) {
                    for (int channel = 0; channel < 3; channel++)
                        goal.get(bone)[channel] += mouth.get(bone)[channel]
                                - rest.get(bone)[channel];
                }
            }
        } else {
        DunereaverPoseSampler.apply(goal, rest, crouch, CROUCH_TICK);
        adjust(goal, "neck", 0, -0.14F);
        adjust(goal, "head", 0, 0.12F);
        adjust(goal, "jaw", 0, 0.02F);
        // The sign of the seed picks the side the tail curls to. Channel 1 grows 0.07 per segment,
        // reaching 0.42 on tail_6.
        float side = seed >= 0 ? 1.0F : -1.0F;
        for (int segment = 1; segment <= 6; segment++)
            adjust(goal, "tail_" + segment, 1, side * 0.07F * segment);
        // Chest and body follow this sine directly, and the neck lags it by 0.6 radians.
        double breath = Math.sin(time * Math.PI * 2.0 / BREATH_TICKS);
        adjust(goal, "chest", 0, (float) (breath * 0.018));
        adjust(goal, "body", 4, (float) (breath * 0.22));
        adjust(goal, "neck", 0, (float) (Math.sin(
                time * Math.PI * 2.0 / BREATH_TICKS - 0.6) * 0.02));
        }

        // Bones absent from goal are skipped. Each channel moves depth of the way to the goal, so
        // 1 lands on it and 0.5 goes halfway.
        for (var entry : pose.entrySet()) {
            float[] values = entry.getValue();
            float[] sleep = goal.get(entry.getKey());
            if (sleep == null)
                continue;
            for (int i = 0; i < values.length; i++) {
                float delta = sleep[i] - values[i];
                if (i < 3) {
                    // The first three channels take the shortest signed angle. For a current value
                    // of 3.0 and a goal of -3.0 the delta is -6.0, which wraps to about 0.283.
                    delta = (float) Math.atan2(Math.sin(delta), Math.cos(delta));
                }
                values[i] += delta * depth;
            }
        }
    }

    /**
     * Adds to one channel of a bone, and does nothing if the bone is missing.
     */
    private static void adjust(Map<String, float[]> pose, String bone, int channel,
            float delta) {
        float[] values = pose.get(bone);
        if (values != null)
            values[channel] += delta;
    }
}
