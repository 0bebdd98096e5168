package com.quarevik.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * Ambient behaviour: forced needs first, otherwise weighted sampling that
 * avoids repeating the previous act, with weights read off the bird's context.
 */
public final class ResonanceBirdLife {
	/** The ambient acts the bird can pick. */
	public enum Act {
		NONE, LOOK, FOOT_LISTEN, FORAGE, PREEN, SHAKE, SIT, STAND, TEND, BOOM, WANDER
	}

	/** Everything the choice reads. */
	public record Context(
		boolean onNest,
		boolean hasEggs,
		boolean sitting,
		boolean wet,
		boolean dusk,
		boolean boomed,
		boolean companion,
		boolean chick
	) {
	}

	private record Weighted(Act act, double weight) {
	}

	private long nextAt = Long.MIN_VALUE;
	private Act previous = Act.NONE;

	/**
	 * Picks exactly one act as a pure function of the inputs. Forced needs are
	 * checked in priority order before any weight is consulted.
	 */
	public static Act choose(Context c, Act previous, double roll) {
		if (c.wet() && !c.sitting()) {
			return Act.SHAKE;
		}
		if (c.dusk() && c.onNest() && !c.boomed() && !c.chick()) {
			return Act.BOOM;
		}
		if (c.onNest() && c.hasEggs() && !c.sitting()) {
			return Act.SIT;
		}

		List<Weighted> options = new ArrayList<>();
		if (c.sitting()) {
			if (c.onNest() && c.hasEggs()) {
				options.add(new Weighted(Act.TEND, 3.0));
			} else {
				options.add(new Weighted(Act.STAND, c.companion() ? 1.5 : 1.0));
			}
			options.add(new Weighted(Act.NONE, 4.0));
		} else if (c.onNest()) {
			options.add(new Weighted(Act.SIT, 5.0));
			options.add(new Weighted(Act.PREEN, 2.0));
			options.add(new Weighted(Act.LOOK, 2.0));
			options.add(new Weighted(Act.FOOT_LISTEN, 1.0));
		} else if (c.chick()) {
			options.add(new Weighted(Act.FOOT_LISTEN, 3.0));
			options.add(new Weighted(Act.FORAGE, 3.0));
			options.add(new Weighted(Act.SIT, 2.0));
			options.add(new Weighted(Act.LOOK, 1.0));
			options.add(new Weighted(Act.PREEN, 1.0));
			options.add(new Weighted(Act.WANDER, 1.0));
		} else {
			options.add(new Weighted(Act.FORAGE, 3.0));
			options.add(new Weighted(Act.FOOT_LISTEN, 3.0));
			options.add(new Weighted(Act.PREEN, 2.0));
			options.add(new Weighted(Act.LOOK, 2.0));
			// With a companion the bird wanders less and sits more.
			options.add(new Weighted(Act.WANDER, c.companion() ? 1.0 : 3.0));
			options.add(new Weighted(Act.SIT, c.companion() ? 3.0 : 1.0));
			options.add(new Weighted(Act.SHAKE, 0.4));
		}

		// Avoid picking the previous act again while there is another option.
		if (previous != Act.NONE && options.size() > 1) {
			options.removeIf(o -> o.act() == previous);
		}
		double total = options.stream().mapToDouble(Weighted::weight).sum();
		double at = Math.clamp(roll, 0.0, 0.999999) * total;
		for (Weighted option : options) {
			if (at < option.weight()) {
				return option.act();
			}
			at -= option.weight();
		}
		return options.getLast().act();
	}

	/** {@link Act#NONE} means there is nothing new to do yet. */
	public Act next(Context context, long now, RandomSource random) {
		if (nextAt == Long.MIN_VALUE) {
			nextAt = now + 20L + random.nextInt(40);
			return Act.NONE;
		}
		if (now < nextAt) {
			return Act.NONE;
		}
		Act act = choose(context, previous, random.nextDouble());
		previous = act;
		// The pause depends on the act and carries random jitter.
		nextAt = now + pause(act, context) + random.nextInt(80);
		return act;
	}

	public void interrupt(long now, RandomSource random) {
		nextAt = now + 60L + random.nextInt(60);
	}

	private static int pause(Act act, Context context) {
		return switch (act) {
			case SIT -> 240;
			case BOOM -> 200;
			case NONE -> context.sitting() ? 160 : 80;
			case WANDER -> 140;
			default -> 120;
		};
	}
}
