/*
 * Helpers over an array of egg slots that count occupied slots or find the last occupied, first
 * live or first empty index, each returning -1 when none matches.
 */
package com.quarevik.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** Egg slot occupancy logic for resonance nests. */
public final class ResonanceNestSlots {
	public enum Egg implements StringRepresentable {
		NONE, ALIVE, DECOY;
		/**
		 * Decoys count as occupied, so they add to a nest's weight just like live eggs.
		 */
		public boolean weighted() { return this != NONE; }
		@Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
	}

	private ResonanceNestSlots() {}
	public static int weight(Egg... slots) {
		int weight = 0;
		for (Egg egg : slots) if (egg.weighted()) weight++;
		return weight;
	}
	public static int takeSlot(Egg... slots) {
		for (int i = slots.length - 1; i >= 0; i--) if (slots[i].weighted()) return i;
		return -1;
	}
	public static int swapSlot(Egg... slots) {
		for (int i = 0; i < slots.length; i++) if (slots[i] == Egg.ALIVE) return i;
		return -1;
	}
	public static int emptySlot(Egg... slots) {
		for (int i = 0; i < slots.length; i++) if (slots[i] == Egg.NONE) return i;
		return -1;
	}
}
