/*
 * Records render-path counters for inspection while observation is switched on. Render code calls
 * the recording methods on every pass, and each one does nothing unless observe(true) has been
 * called. snapshot copies the counters into an immutable record. The boss fog values are read only
 * through bossFogStatus. Nothing here resets the counters: switching observation off freezes them,
 * and switching it back on keeps counting from the same totals.
 */
package com.quarevik.client.frost;

/** Counters collected from the player, boss, eye, halo and ghost render paths while observation is enabled. */
public final class FrostVisualObservation {
	/**
	 * Counts are totals since the class loaded. originDistance, eyeBuffer and ghostBuffer hold
	 * only the most recent value seen.
	 */
	public record Snapshot(
			long playerLayers, long worldPlayerLayers, double originDistance, long epicEyeMeshes,
			long playerEyeSamples, long playerHalos, long ghostCaptures, long epicGhostCaptures,
			long ghostDraws, long nearEyeGhostCulls, long bossEyeSamples, long bossHalos,
			long sightPasses, String eyeBuffer, String ghostBuffer
	) {}

	private static boolean enabled;
	private static long playerLayers;
	private static long worldPlayerLayers;
	private static long epicEyeMeshes;
	private static long playerEyeSamples;
	private static long playerHalos;
	private static long ghostCaptures;
	private static long epicGhostCaptures;
	private static long ghostDraws;
	private static long nearEyeGhostCulls;
	private static long bossEyeSamples;
	private static long bossHalos;
	private static long sightPasses;
	private static double originDistance;
	/**
	 * The string "none" stays in the snapshot until a buffer is recorded while observation is on.
	 */
	private static String eyeBuffer = "none";
	private static String ghostBuffer = "none";
	/**
	 * These fog fields are not part of Snapshot.
	 */
	private static long bossFogPasses;
	private static double bossFogStrength;
	private static float bossFogNear;
	private static float bossFogFar;

	private FrostVisualObservation() {}

	public static void observe(boolean value) {
		enabled = value;
	}

	public static void playerLayer(boolean world, double distance) {
		if (!enabled) return;
		playerLayers++;
		if (world) worldPlayerLayers++;
		// Each call overwrites the distance, so the snapshot shows only the last player layer
		// observed.
		originDistance = distance;
	}

	public static void epicEyeMesh() {
		if (enabled) epicEyeMeshes++;
	}

	public static void eyeSample(boolean boss) {
		if (enabled) {
			if (boss) bossEyeSamples++;
			else playerEyeSamples++;
		}
	}

	public static void halo(boolean boss) {
		if (enabled) {
			if (boss) bossHalos++;
			else playerHalos++;
		}
	}

	public static void ghostCapture(boolean epic) {
		if (enabled) {
			ghostCaptures++;
			// Epic captures are a subset of ghostCaptures: every capture adds to the total, and
			// epic ones also add to their own count.
			if (epic) epicGhostCaptures++;
		}
	}

	public static void ghostDraw() {
		if (enabled) ghostDraws++;
	}

	public static void nearEyeGhostCull() {
		if (enabled) nearEyeGhostCulls++;
	}

	public static void sightPass() {
		if (enabled) sightPasses++;
	}

	public static void bossFog(double strength, float near, float far) {
		if (!enabled) return;
		bossFogPasses++;
		bossFogStrength = strength;
		bossFogNear = near;
		bossFogFar = far;
	}

	/**
	 * This reads the fields even while observation is off, so it reports the last values recorded.
	 */
	public static String bossFogStatus() {
		return "passes=" + bossFogPasses + ", strength=" + bossFogStrength + ", near=" + bossFogNear + ", far=" + bossFogFar;
	}

	public static void buffer(boolean ghost, Object buffer) {
		if (!enabled) return;
		// Only the buffer's runtime class name is kept, not the buffer itself.
		if (ghost) ghostBuffer = buffer.getClass().getName();
		else eyeBuffer = buffer.getClass().getName();
	}

	public static Snapshot snapshot() {
		return new Snapshot(playerLayers, worldPlayerLayers, originDistance, epicEyeMeshes,
				playerEyeSamples, playerHalos, ghostCaptures, epicGhostCaptures, ghostDraws,
				nearEyeGhostCulls, bossEyeSamples, bossHalos, sightPasses, eyeBuffer, ghostBuffer);
	}
}
