/*
 * Precomputes three voxel shapes per nest part by sampling square cells and raising each cell to a
 * height set by its distance from the heart's centre. The bird variant flattens the rim to cup
 * height, and the outline uses coarser cells and a taller rim.
 */
package com.quarevik.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Per-part voxel shapes of the nest: a low cup ringed by a higher rim. */
public final class ResonanceNestShape {
	static final double CUP = 3, RIM = 8, OUTLINE_RIM = 12;
	/**
	 * Distances and heights are in pixels, 16 to a block: inside 12 is cup, 12 to 21 inclusive is
	 * rim, beyond is empty.
	 */
	static final double CUP_RADIUS = 12, RIM_RADIUS = 21;
	private static final Map<NestPart, VoxelShape> COLLISION = new EnumMap<>(NestPart.class);
	private static final Map<NestPart, VoxelShape> BIRD = new EnumMap<>(NestPart.class);
	private static final Map<NestPart, VoxelShape> OUTLINE = new EnumMap<>(NestPart.class);

	static {
		for (NestPart part : NestPart.values()) {
			COLLISION.put(part, sample(part, 4, CUP, RIM));
			BIRD.put(part, sample(part, 4, CUP, CUP));
			OUTLINE.put(part, sample(part, 8, CUP, OUTLINE_RIM));
		}
	}

	private ResonanceNestShape() {}
	public static VoxelShape collision(NestPart part, boolean bird) {
		return bird ? BIRD.get(part) : COLLISION.get(part);
	}
	public static VoxelShape outline(NestPart part) { return OUTLINE.get(part); }

	static double height(double radiusPixels, double cup, double rim) {
		if (radiusPixels < CUP_RADIUS) return cup;
		return radiusPixels <= RIM_RADIUS ? rim : 0;
	}

	private static VoxelShape sample(NestPart part, int cell, double cup, double rim) {
		var shape = Shapes.empty();
		for (int x = 0; x < 16; x += cell) for (int z = 0; z < 16; z += cell) {
			// Cell centre in pixels relative to the centre of the heart block.
			double globalX = x + cell / 2.0 + part.dx * 16 - 8;
			double globalZ = z + cell / 2.0 + part.dz * 16 - 8;
			double height = height(Math.sqrt(globalX * globalX + globalZ * globalZ), cup, rim);
			if (height > 0) shape = Shapes.joinUnoptimized(shape,
				Block.box(x, 0, z, x + cell, height, z + cell), BooleanOp.OR);
		}
		return shape.optimize();
	}
}
