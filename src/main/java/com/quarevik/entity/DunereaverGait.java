/*
 * Turns the horizontal distance moved each tick into a smoothed speed, an idle/walk/run mode and a
 * stride phase for interpolation; tick runs once per tick before phase is read.
 */
package com.quarevik.entity;

public final class DunereaverGait {
    public enum Mode {IDLE, WALK, RUN}

    public static final double WALK_STRIDE = 3.625;
    public static final double RUN_STRIDE = 7.0;

    private Mode mode = Mode.IDLE;
    private double speed;
    private double phase;
    private double previousPhase;
    private int stillTicks;

    public void tick(double distance, boolean sprinting, boolean exclusive, double scale) {
        previousPhase = phase;
        double measured = distance >= 0.0 && distance < 1.5 ? distance : 0.0;
        speed += (measured - speed) * 0.3;
        stillTicks = measured < 0.006 ? stillTicks + 1 : 0;
        // Four still ticks force idle, and leaving idle needs a smoothed speed of 0.012, so jitter
        // doesn't flicker the mode; idle leaves the phase frozen.
        if (exclusive || stillTicks >= 4 || (mode == Mode.IDLE && speed < 0.012)) {
            mode = Mode.IDLE;
            return;
        }
        double safeScale = Double.isFinite(scale) && scale > 0.01 ? scale : 1.0;
        mode = sprinting ? Mode.RUN : Mode.WALK;
        double stride = (mode == Mode.RUN ? RUN_STRIDE : WALK_STRIDE) * safeScale;
        phase += measured / stride;
    }

    public Mode mode() {
        return mode;
    }

    public double speed() {
        return speed;
    }

    public double phase(float partialTick) {
        return previousPhase + (phase - previousPhase) * Math.clamp(partialTick, 0.0F, 1.0F);
    }
}
