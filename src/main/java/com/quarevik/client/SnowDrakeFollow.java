package com.quarevik.client;

import java.util.Arrays;

/**
 * Follow-through yaw for the tail and neck.  Each tail segment eases toward the
 * heading of the segment ahead of it, so a heading change travels root-to-tip
 * as a wave.  The neck stages ease toward shares of the clamped look yaw.
 */
public final class SnowDrakeFollow {

    /** Tail chain depth. */
    public static final int TAIL = 6;

    private static final float[] TAIL_GAIN = {1.0f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f};
    private static final float TAIL_RATE = 0.20f;     // per-tick follow rate of each tail segment
    private static final float TAIL_LIMIT = 25f;      // per-segment clamp, degrees

    private static final float[] NECK_SHARE = {0.27f, 0.33f, 0.40f};   // share of the look yaw per neck stage
    private static final float[] NECK_RATE = {0.13f, 0.20f, 0.30f};    // per-tick follow rate per neck stage
    private static final float LOOK_LIMIT = 65f;

    private final float[] chain = new float[TAIL + 1];
    private final float[] neck = new float[3];
    private float rate;           // smoothed body turn rate, degrees/tick
    private float lookWeight;     // smoothed look multiplier
    private float tailWeight;
    private float lastYaw;
    private double last = Double.NaN;
    private double speed;         // latest movement speed

    public void reset() {
        last = Double.NaN;
    }

    /** Advances the chains to the given game time. */
    public void step(double gameTicks, float bodyYaw, float headYaw,
                     float lookMultiplier, float tailMultiplier, double movementSpeed) {
        if (Double.isNaN(last) || gameTicks - last > 5 || gameTicks < last) {
            // First sample or a jump in time: snap to the current pose.
            java.util.Arrays.fill(chain, bodyYaw);
            java.util.Arrays.fill(neck, 0f);
            rate = 0f;
            lookWeight = lookMultiplier;
            tailWeight = tailMultiplier;
            lastYaw = bodyYaw;
            last = gameTicks;
            speed = movementSpeed;
            return;
        }
        float dt = (float) (gameTicks - last);
        last = gameTicks;
        speed = movementSpeed;
        if (dt <= 0f) {
            return;
        }
        lookWeight += (lookMultiplier - lookWeight) * blend(0.25f, dt);
        tailWeight += (tailMultiplier - tailWeight) * blend(0.25f, dt);

        float turned = wrap(bodyYaw - lastYaw);
        lastYaw = bodyYaw;
        rate += (turned / dt - rate) * blend(0.25f, dt);

        chain[0] = bodyYaw;
        if (tailMultiplier <= 0f) {
            java.util.Arrays.fill(chain, bodyYaw);   // no tail motion: the whole chain holds body heading
        } else {
            for (int i = 1; i < chain.length; i++) {
                chain[i] += wrap(chain[i - 1] - chain[i]) * blend(TAIL_RATE, dt);
            }
        }

        float look = Math.clamp(wrap(headYaw - bodyYaw), -LOOK_LIMIT, LOOK_LIMIT) * lookWeight;
        for (int i = 0; i < neck.length; i++) {
            neck[i] += (look * NECK_SHARE[i] - neck[i]) * blend(NECK_RATE[i], dt);
        }
    }

    /** Yaw of a tail segment relative to the one ahead of it, clamped and weighted. */
    public float tail(int seg) {
        float delta = wrap(chain[seg] - chain[seg - 1]) * TAIL_GAIN[seg - 1];
        return Math.clamp(delta, -TAIL_LIMIT, TAIL_LIMIT) * tailWeight;
    }

    /** Smoothed look yaw for neck stage 0..2. */
    public float neck(int stage) {
        return neck[stage];
    }

    /** The chest leads into the turn; the hips lag behind it. */
    public float chestLead() {
        return Math.clamp(rate * 3f, -10f, 10f) * 0.6f * tailWeight;
    }

    public float hipLag() {
        return -Math.clamp(rate * 3f, -10f, 10f) * 0.3f * tailWeight;
    }

    /** Lean in from centripetal acceleration ~ yaw rate * speed, capped. */
    public float lean() {
        return Math.clamp(rate * (float) speed * 25f, -5f, 5f) * tailWeight;
    }

    public float turnRate() {
        return rate;
    }

    /** Frame-rate independent smoothing: {@code perTick} is the blend applied
     *  over one whole tick. */
    private static float blend(float perTick, float dt) {
        return 1f - (float) Math.pow(1f - perTick, dt);
    }

    /** Normalized into [-180, 180). */
    static float wrap(float degrees) {
        float d = degrees % 360f;
        if (d >= 180f) {
            d -= 360f;
        }
        if (d < -180f) {
            d += 360f;
        }
        return d;
    }
}
