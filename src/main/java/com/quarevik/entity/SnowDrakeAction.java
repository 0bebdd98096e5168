package com.quarevik.entity;

/**
 * The boss's committed actions. Holding one reserves the main animation channel until it finishes (when its clip
 * has a length). The network id is the enum ordinal.
 */
public enum SnowDrakeAction {
    LOCOMOTION(null),
    ROAR("roar"),
    TURN_L("turn_L"), TURN_R("turn_R"),
    /** 45-degree turns. */
    TURN45_L("turn45_L"), TURN45_R("turn45_R"),
    /** Looping turns in place. */
    TURN_LOOP_L("turn_loop_L"), TURN_LOOP_R("turn_loop_R"),
    BITE("bite"),
    DOUBLE_BITE("double_bite"),
    SLAM_L("slam_L"), SLAM_R("slam_R"),
    TAIL_SWEEP_L("tail_whip_L", "tail_sweep_L"), TAIL_SWEEP_R("tail_whip_R", "tail_sweep_R"),
    CHARGE_START("charge_start"), CHARGE("charge"), CHARGE_END("charge_end"),
    /** Hit reactions. */
    FLINCH_FRONT("flinch_front"), FLINCH_L("flinch_L"), FLINCH_R("flinch_R"),
    STAGGER("stagger"),
    TOPPLE_L("topple_L"), TOPPLE_R("topple_R"),
    /** Plays the "death" animation; its clip is held at {@link #DEATH_HOLD_TICK}. */
    DEATH("topple_L"),
    ICE_RAISE_L("slam_L"), ICE_RAISE_R("slam_R"),
    ICE_SMASH_L("ice_smash_L"),
    ICE_RAISE("ice_raise", "slam_L"),
    ICE_STAMP_L("ice_stamp_L", "slam_L"),
    /** Frost breath. */
    FROST_BREATH("frost_gust", "frost_breath"),

    SHOVE_L("shove_L", "slam_L"),
    CHARGE_CRASH("charge_crash", "charge_end"),
    TOPPLE_CRASH("topple_from_crash", "topple_L"),
    CHARGE_BLOCKED("charge_blocked", "charge_end"),
    BODY_SLAM_L("body_dash_L", "body_slam_L"), BODY_SLAM_R("body_dash_R", "body_slam_R"),
    ICE_RING("ice_ring_tail", "tail_sweep_L"),
    PLOUGH_START("plough_burst", "plough_start"),
    PLOUGH("plough"),
    PLOUGH_END("plough_end"),
    PLOUGH_SLAM_L("plough_slam_L"), PLOUGH_SLAM_R("plough_slam_R"),
    /** Turn-in-place pivot attacks. */
    PIVOT_BITE_L("pivot_bite_L"), PIVOT_BITE_R("pivot_bite_R"),
    PIVOT_CLAW_L("pivot_claw_L"), PIVOT_CLAW_R("pivot_claw_R"),
    HIP_CHECK_L("hip_slam_L", "hip_check_L"), HIP_CHECK_R("hip_slam_R", "hip_check_R"),
    POUNCE("pounce"),
    PLOUGH_DRIFT_L("plough_drift_L", "plough_end"), PLOUGH_DRIFT_R("plough_drift_R", "plough_end"),
    TAIL_SLAM_L("tail_slam_L"), TAIL_SLAM_R("tail_slam_R"),
    MAUL("maul"),
    FROST_GUST_END("frost_gust_end"),
    /** Ultimate sequence. */
    ULT_RAMPART("ult_rampart"), ULT_ROAR("ult_roar"),
    ULT_VAULT_L("ult_vault_L"), ULT_VAULT_R("ult_vault_R"),
    ULT_RAKE_L("ult_rake_L"), ULT_RAKE_R("ult_rake_R"),
    ULT_FLIP("ult_somersault"), ULT_SNATCH("ult_snatch"),
    ULT_LAND_L("ult_land_L"), ULT_LAND_R("ult_land_R"), ULT_SETTLE("ult_flip_settle");

    /** The frame to hold in the death clip; the clip plays to here and stops. */
    public static final int DEATH_HOLD_TICK = 44;

    private final String clip;
    private final String standIn;

    SnowDrakeAction(String clip) {
        this(clip, null);
    }

    SnowDrakeAction(String clip, String standIn) {
        this.clip = clip;
        this.standIn = standIn;
    }

    /** The clip actually played. The stand-in plays only while the action's own clip is missing. */
    public String clipName() {
        return clip != null && standIn != null && !SnowDrakeMotion.has(clip) ? standIn : clip;
    }

    /** True when this action's own clip is playing, not a stand-in. */
    public boolean authored() {
        return clip != null && clip.equals(clipName());
    }

    /** The clip backing this action, or null for locomotion. */
    public SnowDrakeMotion.Clip clip() {
        return clip == null ? null : SnowDrakeMotion.clip(clipName());
    }

    /** The GeckoLib animation name driven into the main controller. */
    public String animationName() {
        return this == DEATH ? "death" : clipName();
    }

    /** The GeckoLib animation id driven into the main controller. */
    public String animation() {
        return clip == null ? null : "animation.snow_drake." + animationName();
    }

    /** One-shots played as triggered animations on the main controller. */
    public boolean triggered() {
        return this != LOCOMOTION && this != CHARGE && this != PLOUGH && this != DEATH && !turnLoop();
    }

    public boolean looping() {
        return this == CHARGE || this == PLOUGH || turnLoop();
    }

    public boolean turnLoop() {
        return this == TURN_LOOP_L || this == TURN_LOOP_R;
    }

    /** Any attack action. */
    public boolean attack() {
        return switch (this) {
            case BITE, DOUBLE_BITE, SLAM_L, SLAM_R, TAIL_SWEEP_L, TAIL_SWEEP_R, CHARGE_START, CHARGE, CHARGE_END, ICE_RAISE_L, ICE_RAISE_R,
                    ICE_SMASH_L, ICE_RAISE, ICE_STAMP_L, FROST_BREATH, SHOVE_L, CHARGE_CRASH, CHARGE_BLOCKED, BODY_SLAM_L,
                    BODY_SLAM_R, ICE_RING, PLOUGH_START, PLOUGH, PLOUGH_END, PLOUGH_SLAM_L, PLOUGH_SLAM_R,
                    PIVOT_BITE_L, PIVOT_BITE_R, PIVOT_CLAW_L, PIVOT_CLAW_R, HIP_CHECK_L, HIP_CHECK_R,
                    POUNCE, PLOUGH_DRIFT_L, PLOUGH_DRIFT_R, TAIL_SLAM_L, TAIL_SLAM_R, MAUL, FROST_GUST_END -> true;
            default -> false;
        };
    }

    /** Turn-in-place pivot attacks. */
    public boolean pivot() {
        return switch (this) {
            case PIVOT_BITE_L, PIVOT_BITE_R, PIVOT_CLAW_L, PIVOT_CLAW_R, HIP_CHECK_L, HIP_CHECK_R -> true;
            default -> false;
        };
    }

    /** Attacks delivered with the body itself: every pivot plus the listed melee gestures. */
    public boolean bodyAttack() {
        if (pivot()) return true;
        return switch (this) {
            case BITE, DOUBLE_BITE, SLAM_L, SLAM_R, TAIL_SWEEP_L, TAIL_SWEEP_R,
                    CHARGE_START, BODY_SLAM_L, BODY_SLAM_R, PLOUGH_SLAM_L, PLOUGH_SLAM_R, POUNCE,
                    TAIL_SLAM_L, TAIL_SLAM_R, MAUL -> true;
            default -> false;
        };
    }

    /** Attacks delivered with the tail or hindquarters. */
    public boolean tailAttack() {
        return switch (this) {
            case TAIL_SWEEP_L, TAIL_SWEEP_R, HIP_CHECK_L, HIP_CHECK_R, TAIL_SLAM_L, TAIL_SLAM_R -> true;
            default -> false;
        };
    }

    /** One-shots entered from the stride. */
    public boolean strideEntry() {
        return switch (this) {
            case ICE_RAISE, ICE_STAMP_L, BODY_SLAM_L, BODY_SLAM_R, ICE_RING, PLOUGH_START -> true;
            default -> false;
        };
    }

    /** One-shots entered from the plough. */
    public boolean ploughEntry() {
        return switch (this) {
            case PLOUGH_END, PLOUGH_SLAM_L, PLOUGH_SLAM_R, PLOUGH_DRIFT_L, PLOUGH_DRIFT_R -> true;
            default -> false;
        };
    }

    public boolean zeroEntry() {
        return strideEntry() || ploughEntry() || this == FROST_GUST_END
                || (ultimate() && this != ULT_RAMPART);
    }

    public boolean ultimate() {
        return switch (this) {
            case ULT_RAMPART, ULT_ROAR, ULT_VAULT_L, ULT_VAULT_R, ULT_RAKE_L, ULT_RAKE_R, ULT_FLIP, ULT_SNATCH,
                    ULT_LAND_L, ULT_LAND_R, ULT_SETTLE -> true;
            default -> false;
        };
    }

    public boolean plough() {
        return this == PLOUGH_START || this == PLOUGH || ploughEntry();
    }

    public boolean ploughSlam() {
        return this == PLOUGH_SLAM_L || this == PLOUGH_SLAM_R;
    }

    public boolean bodySlam() {
        return this == BODY_SLAM_L || this == BODY_SLAM_R;
    }

    public boolean turn() {
        return this == TURN_L || this == TURN_R || this == TURN45_L || this == TURN45_R || turnLoop();
    }

    public boolean charge() {
        return this == CHARGE_START || this == CHARGE || this == CHARGE_END || this == CHARGE_CRASH || this == CHARGE_BLOCKED;
    }

    public boolean iceRaise() {
        return this == ICE_RAISE_L || this == ICE_RAISE_R || this == ICE_RAISE;
    }

    public boolean topple() {
        return this == TOPPLE_L || this == TOPPLE_R || this == TOPPLE_CRASH;
    }

    /** Maps the action age onto the clip: the death clip holds at {@link #DEATH_HOLD_TICK}. */
    public double clipTick(double age) {
        return this == DEATH ? Math.min(age, DEATH_HOLD_TICK) : age;
    }

    /** How long this action commits the boss, in ticks — Integer.MAX_VALUE for open-ended actions (locomotion, loops, death). */
    public int duration() {
        return clip == null || looping() || this == DEATH ? Integer.MAX_VALUE : clip().length();
    }

    /** Decodes the network id; an out-of-range id falls back to locomotion. */
    public static SnowDrakeAction byId(int id) {
        SnowDrakeAction[] v = values();
        return id < 0 || id >= v.length ? LOCOMOTION : v[id];
    }
}
