package com.quarevik.block;

import java.util.Arrays;

/** Shared rules for resonance nests. */
public final class ResonanceNestPolicy {
	private ResonanceNestPolicy() {}

	/** A drop in the egg count counts as theft. */
	public static boolean theft(int before, int after) { return after < before; }

	/** A parent notices a swapped egg only while awake and within three blocks. */
	public static boolean hearsSwap(boolean asleep, double distance) {
		return !asleep && distance <= 3;
	}

	/** Dry 5x5 ground qualifies when its overall spread is at most four blocks and its central 3x3 is nearly flat. */
	public static boolean terrain(int[] surface25, boolean dry) {
		if (!dry || surface25.length != 25) return false;
		int spread = Arrays.stream(surface25).max().orElse(0) - Arrays.stream(surface25).min().orElse(0);
		if (spread > 4) return false;
		int cupMin = Integer.MAX_VALUE, cupMax = Integer.MIN_VALUE;
		for (int x = 1; x <= 3; x++) for (int z = 1; z <= 3; z++) {
			int surface = surface25[x * 5 + z];
			cupMin = Math.min(cupMin, surface);
			cupMax = Math.max(cupMax, surface);
		}
		return cupMax - cupMin <= 1;
	}

	public static int nestHeight(int[] surface25) {
		int top = Integer.MIN_VALUE;
		for (int x = 1; x <= 3; x++) for (int z = 1; z <= 3; z++) top = Math.max(top, surface25[x * 5 + z]);
		return top;
	}
}
