package com.quarevik.client;

/**
 * The bow's draw amount over time for one held stack: it follows the draw while an arrow is
 * nocked, and after a release the limbs spring back past rest and settle.
 */
final class PackHuntBowMotion {
    /** Spring pull toward rest and velocity kept per tick after a release. */
    private static final double STIFFNESS = 0.55;
    private static final double DAMPING = 0.55;
    /** Velocity toward rest a shot gives the limbs, per unit of draw. */
    private static final double SNAP = 0.8;
    /** Longest gap between samples that is integrated; a longer one restarts at the new state. */
    private static final double MAX_GAP = 5.0;

    private double amount;
    private double velocity;
    private double time = Double.NaN;

    /** The draw amount at {@code now}; {@code released} is true once, on the frame the arrow left. */
    double sample(double now, boolean loaded, double draw, boolean released) {
        double dt = Double.isNaN(time) || now < time || now - time > MAX_GAP ? 0.0 : now - time;
        time = now;
        if (loaded) {
            velocity = dt > 0.0 ? (draw - amount) / dt : 0.0;
            amount = draw;
            return amount;
        }
        if (released) {
            velocity = -amount * SNAP;
        }
        // Integrate the spring in steps of at most a quarter tick.
        for (double left = dt; left > 1.0e-6; left -= 0.25) {
            double step = Math.min(0.25, left);
            velocity += -STIFFNESS * amount * step;
            velocity *= Math.pow(DAMPING, step);
            amount += velocity * step;
        }
        if (Math.abs(amount) < 1.0e-4 && Math.abs(velocity) < 1.0e-4) {
            amount = 0.0;
            velocity = 0.0;
        }
        return amount;
    }

    /** Called each client tick with whether the stack is still held; a dropped stack rests. */
    void equipment(boolean held) {
        if (!held) {
            amount = 0.0;
            velocity = 0.0;
            time = Double.NaN;
        }
    }
}
