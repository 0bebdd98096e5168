package com.quarevik.entity;

/** Pure attack-selection rules of the Dunereaver. */
public final class DunereaverCombatPolicy {
    /** Nearer than this a new quarry is fought at once, without the sniffing alert. */
    private static final double NOTICE_MIN = 4.0;
    /** The alpha's melee reach plus its slack, as the entity checks it. */
    private static final double ALPHA_REACH = 3.15;
    private static final double POUNCE_MIN = 5.0;
    private static final double POUNCE_MAX = 16.0;
    /** Rage at which the alpha stops leading from behind and fights itself. */
    private static final float COMMIT_RAGE = 0.5F;
    /** A pack this small or smaller cannot fight for its alpha. */
    private static final int THIN_PACK = 1;

    private DunereaverCombatPolicy() {
    }

    /** Whether a new quarry is first sniffed at: not when provoked, too close, or just alerted. */
    public static boolean shouldNotice(double distance, int noticeCooldown, boolean provoked) {
        return !provoked && noticeCooldown <= 0 && distance >= NOTICE_MIN;
    }

    /** Whether the alpha joins the fight itself rather than commanding from the edge. */
    public static boolean committed(float rage, int packSize) {
        return rage >= COMMIT_RAGE || packSize <= THIN_PACK;
    }

    /** A pup's or a calm alpha's melee: a bite two times in five, else a claw from the coin's side. */
    public static DunereaverAction ordinary(float roll, boolean coin) {
        if (roll < 0.4F) return DunereaverAction.BITE;
        return coin ? DunereaverAction.CLAW_LEFT : DunereaverAction.CLAW_RIGHT;
    }

    /** The frenzied alpha's melee: the spin when ready, more often than not, else bites and claws. */
    public static DunereaverAction frenzyMelee(float roll, boolean spinReady, boolean coin) {
        if (spinReady && roll < 0.5F) return DunereaverAction.SPIN;
        return ordinary(spinReady ? (roll - 0.5F) * 2.0F : roll, coin);
    }

    /** The alpha's choice; IDLE means it keeps its place around the quarry. */
    public static DunereaverAction alpha(double distance, boolean committed, boolean roarReady,
            boolean pounceReady, boolean spinReady) {
        if (!committed) return roarReady ? DunereaverAction.ROAR : DunereaverAction.IDLE;
        if (distance <= ALPHA_REACH) return spinReady ? DunereaverAction.SPIN : DunereaverAction.BITE;
        if (pounceReady && distance >= POUNCE_MIN && distance <= POUNCE_MAX) return DunereaverAction.POUNCE;
        return roarReady ? DunereaverAction.ROAR : DunereaverAction.IDLE;
    }
}
