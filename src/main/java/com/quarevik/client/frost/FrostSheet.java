/*
 * Describes every animated frost effect texture as a fixed flipbook and turns a frame index into
 * texture coordinates. Each constant records its frame size, frame count and whether it loops, and
 * derives the row count and up to two texture paths. Renderers pick a sheet, bind its body and/or
 * glow texture, and call uv with any running frame counter.
 */
package com.quarevik.client.frost;

import com.quarevik.QuareVik;

import net.minecraft.resources.ResourceLocation;

/** A flipbook sheet: square frames laid out four per row, read left to right, then down. */
public enum FrostSheet {
	SLAM_WAVE("slam_wave", 128, 12, true, true, false),
	SLAM_BURST("slam_burst", 128, 12, true, false, false),
	FROST_CRACK("frost_crack", 128, 12, true, true, false),
	QUAKE_WAVE("quake_wave", 128, 14, true, true, false),
	FOOT_PUFF("foot_puff", 64, 8, true, false, false),
	CLAW_PRINT("claw_print", 64, 8, true, true, false),
	BITE_SNAP("bite_snap", 128, 8, true, true, false),
	ICE_BURST("ice_burst", 128, 10, true, true, false),
	ROAR_WAVE("roar_wave", 128, 10, true, true, false),
	ROAR_GUST("roar_gust", 128, 12, true, true, false),
	GUST_VORTEX("gust_vortex", 128, 8, true, true, true),
	KICK_BURST("kick_burst", 128, 10, true, false, false),
	TAIL_ARC("tail_arc", 128, 8, true, true, false),
	VAPOR_CHURN("vapor_churn", 64, 8, true, false, true),
	ICE_RISE("ice_rise", 128, 10, true, true, false),
	SNOW_CLUMP("snow_clump", 32, 8, true, false, false),
	GLINT("glint", 32, 8, false, true, false),
	AIR_SHOCK("air_shock", 128, 8, true, true, false),
	REAP_ARC("reap_arc", 128, 8, true, true, false),
	RAMPART_BASH("rampart_bash", 128, 10, true, true, false),
	VEIL_BLOOM("veil_bloom", 128, 12, true, true, false);

	public static final int COLS = 4;

	public final String name;
	public final ResourceLocation body;
	public final ResourceLocation glow;
	public final int size;
	public final int frames;
	public final int rows;
	public final boolean loop;

	FrostSheet(String name, int size, int frames, boolean body, boolean glow, boolean loop) {
		this.name = name;
		this.size = size;
		this.frames = frames;
		// Ceiling division gives the number of rows. For example, QUAKE_WAVE's 14 frames need (14
		// + 3) / 4 = 4 rows, and the last row is half empty.
		this.rows = (frames + COLS - 1) / COLS;
		this.loop = loop;
		// A sheet whose flag is false has a null texture. GLINT has no body and FOOT_PUFF has no
		// glow, so callers must check for null before binding.
		this.body = body ? QuareVik.id("textures/effect/frost/anim/" + name + ".png") : null;
		this.glow = glow ? QuareVik.id("textures/effect/frost/anim/" + name + "_glow.png") : null;
	}

	/** {u0, v0, u1, v1} for a frame, inset half a texel so linear filtering cannot bleed a neighbouring frame. */
	public float[] uv(int frame) {
		// floorMod wraps any counter, including negative ones, into range: for a 12-frame sheet,
		// frame 13 becomes 1 and frame -1 becomes 11.
		int f = Math.floorMod(frame, frames);
		float w = COLS * size;
		float h = rows * size;
		float u0 = (f % COLS) * size;
		float v0 = (f / COLS) * size;
		// Worked example for SLAM_WAVE frame 1: the sheet is 512 by 384, u0 = 128 and v0 = 0. The
		// result is {128.5/512, 0.5/384, 255.5/512, 127.5/384}.
		return new float[] {(u0 + 0.5f) / w, (v0 + 0.5f) / h, (u0 + size - 0.5f) / w, (v0 + size - 0.5f) / h};
	}
}
