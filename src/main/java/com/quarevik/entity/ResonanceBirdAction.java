package com.quarevik.entity;

/**
 * Every resonance bird action: its clip name, its length in ticks and the ticks
 * on which it strikes. Some actions borrow another action's clip and remap it
 * onto their own timeline.
 */
public enum ResonanceBirdAction {
	IDLE("idle", 96),
	WALK("walk", 38),
	LISTEN("listen_hold", 40),
	PECK("peck_double", 58, 21, 34),
	KICK_LEFT("side_kick_l", 48, 20),
	KICK_RIGHT("side_kick_r", 48, 20),
	HOP("hop_slam", 76, 51),
	SONIC("resonance_single", 82, 42),
	STAGGER("echo_stagger", 104),
	DEATH("death", 108),
	CALM("settle", 16),
	LOOK("look_around", 24),
	RECALL("resonance_single", 82, 42),
	RECOIL("echo_stagger", 36),
	FOOT_LISTEN("foot_listen", 40, 18),
	GROUND_STOMP_SENSE("stomp_sense", 50, 14, 24),
	// Borrows the sonic clip on a shorter timeline.
	ECHO_PING("resonance_single", 44, 30),
	// Borrows the hop clip on a shorter timeline.
	TREMOR_STOMP("hop_slam", 56, 30),

	// --- Daily life.
	SLEEP("sleep", 100),
	EAT("eat", 60, 20, 40),
	SIT_DOWN("sit_down", 20),
	SIT("sit", 80),
	STAND_UP("stand_up", 20),
	BROOD("brood", 80),
	TEND("tend_eggs", 50, 24),
	FORAGE("forage", 40, 12, 20, 28),
	PREEN("preen", 70),
	SHAKE("shake", 24),
	BOOM("boom_call", 80, 40),
	ALARM("alarm_point", 40, 12),
	GREET("greet", 30),

	// --- Status.
	DOWNED("downed", 60),
	GUARD_ALERT("guard_alert", 60),
	GUARD_WARN("guard_warn", 26, 8),

	// --- Calls.
	TRACK_CALL("track_call", 34, 12),
	ANSWER("answer_call", 24, 7);

	private final String clip;
	private final int duration;
	private final int[] hits;

	ResonanceBirdAction(String clip, int duration, int... hits) {
		this.clip = clip;
		this.duration = duration;
		this.hits = hits;
	}

	public String animation() {
		return "animation.resonance_bird." + clip;
	}

	public int duration() {
		return duration;
	}

	/** Length of the clip actually played, which for borrowed clips is the lender's. */
	public int animationDuration() {
		return this == RECOIL ? STAGGER.duration()
			: this == ECHO_PING ? SONIC.duration()
			: this == TREMOR_STOMP ? HOP.duration()
			: duration;
	}

	/**
	 * Clip time for the given action tick. Looping actions wrap; borrowed clips
	 * are remapped onto the lender's timeline.
	 */
	public double clipTime(double tick) {
		if (loops()) {
			return tick % duration;
		}
		return this == RECOIL ? tick * STAGGER.duration() / RECOIL.duration()
			: this == ECHO_PING ? (tick <= 30 ? tick * 42.0 / 30 : 42 + (tick - 30))
			: this == TREMOR_STOMP
			? (tick < 24 ? tick * 27.0 / 24 : tick < 30 ? 27 + (tick - 24) * 4.0 : 51 + (tick - 30))
			: tick;
	}

	public boolean finite() {
		return this != IDLE && this != WALK;
	}

	public boolean loops() {
		return this == SIT || this == SLEEP || this == BROOD
			|| this == DOWNED || this == GUARD_ALERT;
	}

	/** Actions during which the bird stays seated. */
	public boolean seated() {
		return this == SIT_DOWN || this == SIT || this == SLEEP
			|| this == BROOD || this == TEND || this == DOWNED;
	}

	public boolean interruptible() {
		return this == LOOK || this == FORAGE || this == PREEN || this == SHAKE
			|| this == BOOM || this == GREET || this == EAT
			|| this == ALARM || this == GUARD_ALERT || this == GUARD_WARN;
	}

	public boolean attack() {
		return this == PECK || this == KICK_LEFT || this == KICK_RIGHT
			|| this == HOP || this == SONIC || this == RECALL
			|| this == TREMOR_STOMP;
	}

	public boolean posture() {
		return finite() && !attack() && this != STAGGER && this != DEATH && this != RECOIL;
	}

	public int firstHitTick() {
		return hits.length == 0 ? -1 : hits[0];
	}

	/** Tick at which the strike's facing locks; 0 for actions that never turn. */
	public int lockTick() {
		return this == SONIC || this == HOP || this == TREMOR_STOMP ? 26 : this == PECK ? 14 : 0;
	}

	/** Minimum ticks after an action before the next offense. */
	public int cooldownMin() {
		return this == SONIC ? 12 : this == HOP || this == TREMOR_STOMP ? 10 : 8;
	}

	public boolean hitsAt(int tick) {
		for (int hit : hits) {
			if (hit == tick) {
				return true;
			}
		}
		return false;
	}

	public static ResonanceBirdAction fromClip(String clip) {
		for (ResonanceBirdAction action : values()) {
			if (action.clip.equals(clip)) {
				return action;
			}
		}
		throw new IllegalArgumentException(clip);
	}

	public static ResonanceBirdAction choose(double distance, double angle, boolean hopReady) {
		return choose(distance, angle, hopReady, false);
	}

	/** Picks a strike from the target's distance and relative angle. */
	public static ResonanceBirdAction choose(
		double distance, double angle, boolean hopReady, boolean stompReady
	) {
		double absolute = Math.abs(angle);
		if (distance <= 3.1) {
			if (absolute <= 55.0) {
				return PECK;
			}
			if (absolute <= 135.0) {
				// A positive angle kicks with the left leg.
				return angle > 0.0 ? KICK_LEFT : KICK_RIGHT;
			}
			return IDLE;
		}
		if (absolute > 45.0) {
			return IDLE;
		}
		if (distance <= 6.5 && hopReady) {
			return HOP;
		}
		if (distance <= 8.0 && stompReady) {
			return TREMOR_STOMP;
		}
		return distance <= 14.0 ? SONIC : IDLE;
	}
}
