package com.quarevik.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/**
 * Pure geometry and the priority tables the snow drake's move choice is made of. No Minecraft
 * state in here apart from vectors, which keeps the whole choice testable.
 *
 * <p>Every selector scores each candidate against the current situation and only the winner is
 * used, or nothing at all while no candidate scores above zero. A small seeded jitter keeps equal
 * situations from always resolving the same way, and a repeat penalty rotates the moves.
 */
public final class SnowDrakeTactics {
	private SnowDrakeTactics() {
	}

	/**
	 * Target in the drake's horizontal frame: offset along its facing, offset to its right,
	 * horizontal distance, and bearing in degrees (positive to the right).
	 */
	public record Local(double forward, double right, double distance, double angle) {
	}

	public static Local local(double dx, double dz, float yaw) {
		double rad = Math.toRadians(yaw);
		// forward = dot(dir, fwd), right = dot(dir, right)
		double forward = -Math.sin(rad) * dx + Math.cos(rad) * dz;
		double right = -Math.cos(rad) * dx - Math.sin(rad) * dz;
		return new Local(forward, right, Math.hypot(dx, dz), Math.toDegrees(Math.atan2(right, forward)));
	}

	/** World offset of a local (forward, right) offset for a body at {@code yaw}; the inverse of {@link #local}. */
	public static Vec3 offset(float yaw, double forward, double right) {
		double rad = Math.toRadians(yaw);
		double fx = -Math.sin(rad);
		double fz = Math.cos(rad);
		return new Vec3(fx * forward - fz * right, 0.0, fz * forward + fx * right);
	}

	/** The world yaw that faces along the horizontal vector (dx, dz). */
	public static float yawToward(double dx, double dz) {
		return (float) Math.toDegrees(Math.atan2(-dx, dz));
	}

	public static float wrap(float degrees) {
		float wrapped = degrees % 360f;
		if (wrapped >= 180f) {
			wrapped -= 360f;
		}
		if (wrapped < -180f) {
			wrapped += 360f;
		}
		return wrapped;
	}

	public static float approachYaw(float current, float goal, float maxRate) {
		float diff = wrap(goal - current);
		float step = Math.clamp(diff * 0.5f, -maxRate, maxRate);
		if (Math.abs(diff) < 0.05f) {
			step = diff;
		}
		return current + step;
	}

	/** Body yaw an action aims along: the slams aim off the target line by {@link #SLAM_AIM}. */
	public static float aimYaw(SnowDrakeAction action, float yawToTarget) {
		return switch (action) {
			case SLAM_L -> yawToTarget - (float) SLAM_AIM;
			case SLAM_R -> yawToTarget + (float) SLAM_AIM;
			default -> yawToTarget;
		};
	}

	// -------- movement intent --------

	public static final double TURN_START = 22.0;
	public static final double TURN_STOP = 3.0;
	public static final double APPROACH_START = 7.5;
	public static final double APPROACH_STOP = 5.2;
	public static final double RUN_START = 10.0;
	public static final double RUN_STOP = 7.0;
	public static final float WALK_TURN_RATE = 3.0f;
	public static final float RUN_TURN_RATE = 2.0f;
	public static final float CHARGE_TURN_RATE = 0.9f;
	public static final float TELL_TRACK_RATE = 3.0f;
	/** Yaw offset, in degrees, the slams aim off the target line. */
	public static final double SLAM_AIM = Math.toDegrees(Math.atan2(1.34, 4.92));

	public static final double MELEE_REACH = 7.5;
	public static final double TURN_FAST_NEAR = 8.0;
	public static final double TURN_STOP_READY = 15.0;
	public static final float TURN_FAST_RATE = 1.6f;

	/** Turn direction toward the target (1 or -1), or 0 inside the dead zone, which is narrower while turning. */
	public static int turn(Local t, boolean turning) {
		double angle = t.angle();
		return Math.abs(angle) <= (turning ? TURN_STOP : TURN_START) ? 0 : (angle > 0 ? 1 : -1);
	}

	/**
	 * Whether to keep closing in: hysteretic between {@link #APPROACH_START} and
	 * {@link #APPROACH_STOP}, and always while the target is more than 6.4 blocks ahead.
	 */
	public static boolean approach(Local t, boolean approaching) {
		return t.forward() > 6.4 || t.distance() > (approaching ? APPROACH_STOP : APPROACH_START);
	}

	/** Target in the bite box while moving: 3.3–5.3 ahead, slightly biased to the right. */
	public static boolean moveBite(Local t) {
		return t.forward() >= 3.3 && t.forward() <= 5.3 && t.right() >= -0.6 && t.right() <= 1.6;
	}

	/** Target close under the drake's chest. */
	public static boolean underChest(Local t) {
		return t.forward() > -1.5 && t.forward() < 3.1 && Math.abs(t.right()) < 2.8;
	}

	// -------- the priority score --------

	/** The heavy plays, each mapped to the action that plays it. */
	public enum Plan {
		NONE, BITE, DOUBLE_BITE, SLAM_L, SLAM_R, TAIL_SWEEP_L, TAIL_SWEEP_R, ROAR,
		TAIL_SLAM_L, TAIL_SLAM_R,
		MAUL;

		public SnowDrakeAction action() {
			return switch (this) {
				case NONE -> SnowDrakeAction.LOCOMOTION;
				case BITE -> SnowDrakeAction.BITE;
				case DOUBLE_BITE -> SnowDrakeAction.DOUBLE_BITE;
				case SLAM_L -> SnowDrakeAction.SLAM_L;
				case SLAM_R -> SnowDrakeAction.SLAM_R;
				case TAIL_SWEEP_L -> SnowDrakeAction.TAIL_SWEEP_L;
				case TAIL_SWEEP_R -> SnowDrakeAction.TAIL_SWEEP_R;
				case ROAR -> SnowDrakeAction.ROAR;
				case TAIL_SLAM_L -> SnowDrakeAction.TAIL_SLAM_L;
				case TAIL_SLAM_R -> SnowDrakeAction.TAIL_SLAM_R;
				case MAUL -> SnowDrakeAction.MAUL;
			};
		}
	}

	/** Situation facts the heavy selector can't derive from the target alone. */
	public record Situation(boolean roarReady, double retreat, int kiting, double roll,
							SnowDrakeAction last,
							boolean cornered,
							boolean jinking
	) {
		// cornered and jinking default to false
		public Situation(boolean roarReady, double retreat, int kiting, double roll,
						 SnowDrakeAction last) {
			this(roarReady, retreat, kiting, roll, last, false, false);
		}
	}

	/** Highest-scoring heavy play, or {@link Plan#NONE} when none scores above zero. */
	public static Plan heavy(Local t, Situation s) {
		double fwd = t.forward();
		double side = Math.abs(t.right());
		double angle = Math.abs(t.angle());
		Plan best = Plan.NONE;
		double bestScore = 0.0;
		for (Plan p : Plan.values()) {
			double score = switch (p) {
				case NONE -> 0.0;
				case BITE -> fwd >= 3.6 && fwd <= 6.5 && angle <= 25.0
						? (angle <= 15.0 ? 72 : 58) + 200 * Math.max(0, s.retreat()) : 0.0;
				// a bite just before, or a retreating target, favours the double bite
				case DOUBLE_BITE -> fwd >= 3.5 && fwd <= 6.0 && angle <= 25.0
						? (s.last() == SnowDrakeAction.BITE || s.retreat() > 0.03 ? 66 : 40)
						  + 400 * Math.max(0, s.retreat()) : 0.0;
				case SLAM_L, SLAM_R -> inSlamWindow(t, p == Plan.SLAM_L) ? 60 : 0;
				case TAIL_SWEEP_L, TAIL_SWEEP_R ->
						inTailBand(t) && (t.right() >= 0) == (p == Plan.TAIL_SWEEP_L) ? 90 : 0;
				case ROAR -> s.roarReady() && s.kiting() > 120 && t.distance() < 30 ? 50 : 0;
				case TAIL_SLAM_L, TAIL_SLAM_R ->
						inTailSlamBand(t) && (t.right() >= 0) == (p == Plan.TAIL_SLAM_L)
						? (s.retreat() > 0.03 || s.jinking() ? 70 : 95) : 0;
				case MAUL -> fwd >= 2.8 && t.distance() <= 5.5 && angle <= 35 ? (s.cornered() ? 120 : fwd < 3.6 ? 70 : 50) : 0;
			};
			if (score <= 0) {
				continue;
			}
			// seeded jitter per plan
			score += s.roll() * (p.ordinal() * 7.31 + 1.0) % 1.0 * 15;
			if (p.action() == s.last()) {
				score -= 30; // repeat penalty
			}
			if (score > bestScore) {
				bestScore = score;
				best = p;
			}
		}
		return best;
	}

	/** Slam window: 4–5.6 blocks off and 12–50° off the nose, on the side matching {@code left}. */
	public static boolean inSlamWindow(Local t, boolean left) {
		double angle = Math.abs(t.angle());
		double dist = t.distance();
		return dist >= 4 && dist <= 5.6 && angle >= 12 && angle <= 50 && (t.right() > 0) == left;
	}

	/** Behind the drake, 3.5–6.3 blocks off. */
	public static boolean inTailBand(Local t) {
		return t.forward() < -1.5 && t.distance() >= 3.5 && t.distance() <= 6.3;
	}

	/** Behind the drake, 4–7 blocks off. */
	public static boolean inTailSlamBand(Local t) {
		return t.forward() < -1.5 && t.distance() >= 4 && t.distance() <= 7;
	}

	// -------- pivots --------

	/** Turning attacks, each with a left and a right action. */
	public enum Pivot {
		NONE, BITE, CLAW, HIP;

		public SnowDrakeAction action(boolean right) {
			return switch (this) {
				case NONE -> SnowDrakeAction.LOCOMOTION;
				case BITE -> right ? SnowDrakeAction.PIVOT_BITE_L : SnowDrakeAction.PIVOT_BITE_R;
				case CLAW -> right ? SnowDrakeAction.PIVOT_CLAW_L : SnowDrakeAction.PIVOT_CLAW_R;
				case HIP -> right ? SnowDrakeAction.HIP_CHECK_L : SnowDrakeAction.HIP_CHECK_R;
			};
		}

		public boolean matches(SnowDrakeAction a) {
			return this != NONE && (a == action(true) || a == action(false));
		}
	}

	/** Highest-scoring pivot whose window holds the target, or {@link Pivot#NONE}. */
	public static Pivot pivot(Local t, boolean widened, SnowDrakeAction last, double roll) {
		double dist = t.distance();
		Pivot best = Pivot.NONE;
		double bestScore = 0.0;
		for (Pivot p : Pivot.values()) {
			if (!inPivotWindow(p, t, widened)) {
				continue;
			}
			double score = switch (p) {
				case NONE -> 0.0;
				case BITE -> 30.0 + 8.0 * dist;
				case CLAW -> 95.0 - 8.0 * dist;
				case HIP -> 70.0 - 2.0 * dist;
			};
			if (score <= 0) {
				continue;
			}
			score += roll * (p.ordinal() * 5.17 + 1.0) % 1.0 * 10;
			if (p.matches(last)) {
				score -= 25;
			}
			if (score > bestScore) {
				bestScore = score;
				best = p;
			}
		}
		return best;
	}

	/** Angle and distance bands for each pivot; {@code widened} opens the angle bands by 5°. */
	public static boolean inPivotWindow(Pivot p, Local t, boolean widened) {
		double angle = Math.abs(t.angle());
		double dist = t.distance();
		double w = widened ? 5.0 : 0.0;
		return switch (p) {
			case NONE -> false;
			case BITE -> angle >= 65.0 - w && angle <= 140.0 + w && dist >= 4.0 && dist <= 6.3;
			case CLAW -> angle >= 55.0 - w && angle <= 110.0 + w && dist >= 2.6 && dist <= 3.9
					|| angle >= 40.0 - w && angle <= 110.0 + w && dist >= 1.4 && dist < 2.6;
			case HIP -> angle >= 90.0 - w && angle <= 160.0 + w && dist >= 3.0 && dist <= 5.0
					|| angle >= 90.0 - w && dist >= 1.4 && dist < 3.0;
		};
	}

	// -------- ranged plays --------

	public enum RangedPlan {
		DASH, PLOUGH, GUST, COMBO, TERRAIN, POUNCE
	}

	public record RangedSituation(boolean cover, boolean iceNearby, boolean sight, boolean arena, double height,
								  boolean evasive, boolean retreating, SnowDrakeAction last, List<RangedPlan> recent,
								  double roll) {
	}

	/** The ready ranged plays that score above zero, best first. */
	public static List<RangedPlan> rangedOrder(Local target, RangedSituation s, Set<RangedPlan> ready) {
		record Scored(RangedPlan plan, double score) {
		}
		List<Scored> scored = new ArrayList<>();
		double dist = target.distance();
		double angle = Math.abs(target.angle());
		double height = Math.abs(s.height());
		for (RangedPlan plan : ready) {
			boolean seen = s.sight() || s.cover();
			double score = switch (plan) {
				case DASH -> seen && dist >= 7.5 && dist <= 12.5 && angle <= 25.0 && height <= 1.5 ? 76 : 0.0;
				case PLOUGH -> !s.arena() && seen && dist >= 6.0 && dist <= 24.0 && height <= 1.8
						&& angle <= (s.iceNearby() ? 70 : 30) ? (s.cover() ? 72 : dist > 13.5 ? 80 : 58) : 0.0;
				case GUST -> seen && dist <= 16.0 && angle <= 60.0 && height <= 5.0
						? (s.cover() ? 108 : s.iceNearby() ? 84 : 40) : 0.0;
				case COMBO -> dist >= 3.0 && dist <= 18.0 && seen ? (s.evasive() ? 86 : s.cover() ? 82 : 48) : 0.0;
				case TERRAIN -> dist >= 5.0 && dist <= 20.0 && seen ? (s.cover() ? 78 : height > 1.5 ? 76 : 46) : 0.0;
				case POUNCE -> !s.arena() && seen && dist >= 7.0 && dist <= 13.5 && angle <= 40.0 && height <= 3.0
						? (s.cover() ? 90 : !s.retreating() && !s.evasive() ? 62 : 80) : 0.0;
			};
			if (score <= 0) {
				continue;
			}
			// after an ice play, favour a body play next
			if (!s.cover() && !s.recent().isEmpty()) {
				RangedPlan previous = s.recent().getFirst();
				boolean wasIce = previous == RangedPlan.GUST || previous == RangedPlan.COMBO
						|| previous == RangedPlan.TERRAIN;
				boolean body = plan == RangedPlan.DASH || plan == RangedPlan.PLOUGH || plan == RangedPlan.POUNCE;
				if (wasIce) {
					score += body ? 22 : -16;
				}
			}
			if (family(s.last()) == plan) {
				score -= 32;
			}
			// recent repeats cost less the longer ago they were
			for (int i = 0; i < s.recent().size(); i++) {
				if (s.recent().get(i) == plan) {
					score -= Math.max(6, 20 - i * 5);
				}
			}
			score += s.roll() * (plan.ordinal() * 3.71 + 1.0) % 1.0 * 16;
			scored.add(new Scored(plan, score));
		}
		scored.sort(Comparator.comparingDouble(Scored::score).reversed());
		return scored.stream().map(Scored::plan).toList();
	}

	/** The ranged plan an action belongs to, or null. */
	private static RangedPlan family(SnowDrakeAction action) {
		if (action.plough()) {
			return RangedPlan.PLOUGH;
		}
		if (action.bodySlam()) {
			return RangedPlan.DASH;
		}
		return switch (action) {
			case POUNCE -> RangedPlan.POUNCE;
			case FROST_BREATH, FROST_GUST_END -> RangedPlan.GUST;
			case ICE_STAMP_L -> RangedPlan.COMBO;
			case ICE_RAISE, ICE_RAISE_L, ICE_RAISE_R, ICE_RING, SHOVE_L -> RangedPlan.TERRAIN;
			default -> null;
		};
	}

	public static final double HUGGING = 2.6;
}
