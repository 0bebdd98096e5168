/*
 * Tracks per-source camera shake and a snapshot of the last presented effect on the client.
 * trigger adds or merges a Shake, keyed by source entity id, into a bounded map. onCameraAngles
 * runs for each viewport angle event: it advances every shake by the game ticks elapsed, drops
 * expired ones, and adds summed, clamped sine offsets to yaw, pitch and roll. Map access is
 * synchronized on the class, and both disabling effects and a change of level wipe the state. The
 * distance helpers scale amplitude linearly down to zero at the falloff range.
 */
package com.quarevik.client.combat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.client.event.ViewportEvent;

/** Small client-only presentation state (camera shake and last-effect stats). Safe when effects are disabled. */
public final class CrystalVfxClientEffects {

    /**
     * Cap on concurrently tracked shake sources; trigger evicts an entry to stay within it.
     */
    private static final int MAX_SOURCES = 8;
    private static final int MAX_DURATION_TICKS = 96;
    private static final float MAX_AMPLITUDE_DEGREES = 4.5f;
    static final double MAX_SHAKE_DISTANCE_BLOCKS = 32.0;
    /**
     * Keyed by source entity id and guarded by the class monitor, like every other access to it.
     */
    private static final Map<Integer, Shake> SHAKES = new HashMap<>();
    /**
     * Last level seen by onCameraAngles, compared by reference to detect a world change.
     */
    private static ClientLevel cameraWorld;
    private static volatile boolean effectsEnabled = true;
    private static volatile int lastSourceEntityId = -1;
    private static volatile int lastParticleCount;
    private static volatile int lastSoundCount;
    private static volatile float lastShakeAmplitude;
    private static volatile int lastShakeDuration;

    private CrystalVfxClientEffects() {
    }

    /**
     * Disabling wipes active shakes and the recorded stats, so debugStatus then reports zeros.
     */
    public static synchronized void setEffectsEnabled(boolean enabled) {
        effectsEnabled = enabled;
        if (!enabled) {
            SHAKES.clear();
            lastSourceEntityId = -1;
            lastParticleCount = 0;
            lastSoundCount = 0;
            lastShakeAmplitude = 0.0f;
            lastShakeDuration = 0;
        }
    }

    public static boolean isEffectsEnabled() {
        return effectsEnabled;
    }

    /**
     * Stats are stored clamped: a durationTicks of 200 is stored as 96, and -5 as 0.
     */
    static synchronized void recordPresentation(int sourceEntityId, int particleCount, int soundCount,
                                                float amplitudeDegrees, int durationTicks) {
        if (!effectsEnabled) return;
        lastSourceEntityId = sourceEntityId;
        lastParticleCount = Math.max(0, particleCount);
        lastSoundCount = Math.max(0, soundCount);
        lastShakeAmplitude = clamp(amplitudeDegrees, 0.0f, MAX_AMPLITUDE_DEGREES);
        lastShakeDuration = Math.max(0, Math.min(durationTicks, MAX_DURATION_TICKS));
    }

    /**
     * Built by string concatenation as a JSON-shaped object; shake0 is true only when the last
     * amplitude is exactly zero.
     */
    public static synchronized String debugStatus() {
        return "{\"effectsEnabled\":" + effectsEnabled
                + ",\"activeSources\":" + SHAKES.size()
                + ",\"lastSourceEntityId\":" + lastSourceEntityId
                + ",\"lastParticleCount\":" + lastParticleCount
                + ",\"lastSoundCount\":" + lastSoundCount
                + ",\"lastShakeAmplitude\":" + lastShakeAmplitude
                + ",\"lastShakeDuration\":" + lastShakeDuration
                + ",\"shake0\":" + (lastShakeAmplitude == 0.0f) + "}";
    }

    static synchronized void trigger(int sourceEntityId, float amplitudeDegrees, int durationTicks) {
        // Long.MIN_VALUE marks "no game time yet", so onCameraAngles starts counting from the
        // first frame it sees.
        trigger(sourceEntityId, amplitudeDegrees, durationTicks, Long.MIN_VALUE);
    }

    static synchronized void trigger(int sourceEntityId, float amplitudeDegrees, int durationTicks,
                                     long gameTime) {
        if (sourceEntityId < 0 || !effectsEnabled) return;
        float amplitude = clamp(amplitudeDegrees, 0.0f, MAX_AMPLITUDE_DEGREES);
        if (amplitude <= 0.0f) return;
        int duration = Math.max(1, Math.min(durationTicks, MAX_DURATION_TICKS));
        // When full and the source is new, this evicts whichever key the HashMap iterator yields
        // first, which is not necessarily the oldest.
        if (SHAKES.size() >= MAX_SOURCES && !SHAKES.containsKey(sourceEntityId)) {
            var iterator = SHAKES.keySet().iterator();
            if (iterator.hasNext()) {
                SHAKES.remove(iterator.next());
            }
        }
        Shake prior = SHAKES.get(sourceEntityId);
        if (prior == null) {
            SHAKES.put(sourceEntityId, new Shake(amplitude, duration, duration, gameTime));
        } else {
            // Merging keeps the larger amplitude and the larger remaining time, and resets total
            // to that remaining time so decay restarts from full. For example, a prior 1.0° shake
            // with 10 ticks left plus a new 2.0° shake for 30 ticks gives 2.0° with 30/30 ticks. A
            // sentinel game time keeps the prior timestamp.
            SHAKES.put(sourceEntityId, new Shake(
                    Math.max(prior.amplitudeDegrees(), amplitude),
                    Math.max(prior.remainingTicks(), duration),
                    Math.max(prior.remainingTicks(), duration),
                    gameTime == Long.MIN_VALUE ? prior.lastGameTime() : gameTime));
        }
    }

    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.getInstance();
        // A new or unloaded level drops shakes that belong to the previous world.
        if (cameraWorld != minecraft.level) {
            clear();
            cameraWorld = minecraft.level;
        }
        if (minecraft.level == null) {
            clear();
            return;
        }
        long gameTime = minecraft.level.getGameTime();
        double partial = event.getPartialTick();
        double yaw = 0.0;
        double pitch = 0.0;
        double roll = 0.0;
        synchronized (CrystalVfxClientEffects.class) {
            var iterator = SHAKES.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                Shake shake = entry.getValue();
                if (shake.remainingTicks() <= 0) {
                    iterator.remove();
                    continue;
                }
                int elapsedTicks = 0;
                long lastGameTime = shake.lastGameTime();
                // On the first frame for an unstamped shake, the current time is stamped and no
                // ticks are consumed.
                if (lastGameTime == Long.MIN_VALUE) {
                    lastGameTime = gameTime;
                } else if (gameTime > lastGameTime) {
                    long elapsed = gameTime - lastGameTime;
                    // Elapsed time is capped at the remaining ticks, so lastGameTime advances only
                    // by the ticks consumed. With 5 ticks remaining and 8 passed, elapsedTicks is
                    // 5 and the shake is removed. Backward time consumes nothing.
                    elapsedTicks = (int) Math.min(shake.remainingTicks(), Math.max(0L, elapsed));
                    lastGameTime += elapsedTicks;
                }
                int remainingTicks = shake.remainingTicks() - elapsedTicks;
                if (remainingTicks <= 0) {
                    iterator.remove();
                    continue;
                }
                double age = shake.totalTicks() - remainingTicks + partial;
                // With total 20, remaining 10 and partial 0.5, decay is (10 - 0.5) / 20 = 0.475.
                double decay = decayAt(remainingTicks, shake.totalTicks(), partial);
                // Adding key * 0.37 offsets the phase per source, so stacked shakes do not
                // oscillate in lockstep.
                double phase = age * 1.71 + entry.getKey() * 0.37;
                double sample = Math.sin(phase) * decay * shake.amplitudeDegrees();
                // Each axis uses a different frequency, with weights of 0.65 on yaw, 1.0 on pitch
                // and 0.35 on roll.
                yaw += sample * 0.65;
                pitch += Math.cos(phase * 1.19) * decay * shake.amplitudeDegrees();
                roll += Math.sin(phase * 0.83) * decay * shake.amplitudeDegrees() * 0.35;
                // setValue replaces the entry in place without disturbing the ongoing iteration.
                entry.setValue(shake.withRemainingTicks(remainingTicks, lastGameTime));
            }
        }
        // Clamping the summed offsets keeps stacked sources within the maximum amplitude.
        event.setYaw(event.getYaw() + clampCameraOffset(yaw));
        event.setPitch(event.getPitch() + clampCameraOffset(pitch));
        event.setRoll(event.getRoll() + clampCameraOffset(roll));
    }

    static synchronized int activeSourceCount() {
        return SHAKES.size();
    }

    /**
     * Resets shakes and stats but leaves effectsEnabled unchanged.
     */
    static synchronized void clear() {
        SHAKES.clear();
        lastSourceEntityId = -1;
        lastParticleCount = 0;
        lastSoundCount = 0;
        lastShakeAmplitude = 0.0f;
        lastShakeDuration = 0;
    }

    private static float clamp(float value, float minimum, float maximum) {
        // NaN and infinities collapse to the minimum rather than propagating.
        if (!Float.isFinite(value)) return minimum;
        return Math.max(minimum, Math.min(value, maximum));
    }

    static float amplitudeAtDistance(double distanceBlocks, float amplitudeDegrees) {
        // Negative distances count as zero. For example, at 8 blocks a 4.0° amplitude becomes 4.0
        // × 0.75 = 3.0°.
        if (!Double.isFinite(distanceBlocks) || distanceBlocks >= MAX_SHAKE_DISTANCE_BLOCKS) return 0.0f;
        double falloff = Math.max(0.0, 1.0 - Math.max(0.0, distanceBlocks) / MAX_SHAKE_DISTANCE_BLOCKS);
        return (float) (clamp(amplitudeDegrees, 0.0f, MAX_AMPLITUDE_DEGREES) * falloff);
    }

    static float clampCameraOffset(double offsetDegrees) {
        if (!Double.isFinite(offsetDegrees)) return 0.0f;
        return (float) Math.max(-MAX_AMPLITUDE_DEGREES, Math.min(MAX_AMPLITUDE_DEGREES, offsetDegrees));
    }

    /**
     * Distances are rescaled by 32/112, so a large quarry 56 blocks away behaves like 16 blocks
     * and gets half the amplitude.
     */
    static float emergenceAmplitudeAtDistance(double distanceBlocks, float amplitudeDegrees,
                                              boolean largeQuarry) {
        // Large quarries reach 112 blocks instead of the shared 32-block falloff.
        return amplitudeAtDistance(largeQuarry ? distanceBlocks * MAX_SHAKE_DISTANCE_BLOCKS / 112.0 : distanceBlocks,
                amplitudeDegrees);
    }

    /**
     * Returns 0 for a non-positive total or a non-finite partial; otherwise the ratio is clamped
     * to the range 0..1.
     */
    static double decayAt(int remaining, int total, double partial) {
        if (total <= 0 || !Double.isFinite(partial)) return 0.0;
        return Math.max(0.0, Math.min(1.0, (remaining - partial) / total));
    }

    /**
     * totalTicks is the decay denominator, and lastGameTime is the game time up to which
     * remainingTicks has been counted, or Long.MIN_VALUE before the first frame.
     */
    private record Shake(float amplitudeDegrees, int remainingTicks, int totalTicks, long lastGameTime) {
        private Shake withRemainingTicks(int value, long gameTime) {
            return new Shake(amplitudeDegrees, value, totalTicks, gameTime);
        }
    }
}
