package com.quarevik.entity;

/**
 * Every Dunereaver action: its clip name, its length in ticks and the tick on
 * which an attack stops tracking its target. The ordinal is synced. The pack
 * roar borrows the roar clip at a faster rate, and recovering plays the downed
 * clip backwards.
 */
public enum DunereaverAction {
    IDLE("idle", 0, 0),
    ALERT("alert", 30, 0),
    BITE("bite", 20, 6),
    CLAW_LEFT("claw_left", 18, 6),
    CLAW_RIGHT("claw_right", 18, 6),
    SPIN("spin", 40, 14),
    POUNCE("pounce", 50, 13),
    ROAR("roar", 92, 0),
    // Borrows the roar clip, played 92 clip ticks over its 44 ticks.
    PACK_ROAR("roar", 44, 0),
    THREAT_ROAR("roar", 92, 0),
    ENRAGE("enrage", 60, 0),
    HURT("hurt", 10, 0),
    // Borrows the downed clip backwards.
    RECOVER("downed", 30, 0),
    DEATH("death", 40, 0),
    DOWNED("downed", 30, 0);

    // Clip ticks over which the spin's tail sweeps its full turn.
    private static final int SPIN_FROM = 18;
    private static final int SPIN_TO = 33;

    private final String clip;
    private final int duration;
    private final int lockTick;

    DunereaverAction(String clip, int duration, int lockTick) {
        this.clip = clip;
        this.duration = duration;
        this.lockTick = lockTick;
    }

    public String animation() {
        return "animation.dunereaver." + clip;
    }

    public int duration() {
        return duration;
    }

    /** Tick at which an attack's heading locks; 0 for actions that never track. */
    public int lockTick() {
        return lockTick;
    }

    /** Every action but idle runs its clip to an end. */
    public boolean finite() {
        return this != IDLE;
    }

    /** Actions that take over the whole body and plant it; the others play over the gait. */
    public boolean fullBody() {
        return this != IDLE && this != ALERT && this != BITE && !claw() && this != HURT;
    }

    public boolean attack() {
        return this == BITE || claw() || this == SPIN || this == POUNCE;
    }

    public boolean claw() {
        return this == CLAW_LEFT || this == CLAW_RIGHT;
    }

    public boolean roar() {
        return this == ROAR || this == PACK_ROAR || this == THREAT_ROAR;
    }

    public boolean incapacitated() {
        return this == DEATH || this == DOWNED || this == RECOVER;
    }

    /** How far the spin has turned from its committed heading at the given tick. */
    public static double spinDegrees(int tick) {
        return Math.clamp((tick - SPIN_FROM) / (double) (SPIN_TO - SPIN_FROM), 0.0, 1.0) * 360.0;
    }
}
