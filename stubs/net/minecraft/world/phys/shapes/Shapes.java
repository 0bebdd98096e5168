// Stand-in for Minecraft's Shapes: box shapes, plain.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * Shapes here are plain lists of boxes, and joining two shapes concatenates their lists.
 */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /** Only OR is used by the mod: the union keeps the boxes of both shapes. */
    public static VoxelShape joinUnoptimized(VoxelShape first, VoxelShape second, BooleanOp op) {
        // The op argument is ignored: the boxes of both shapes are always kept, so every op acts
        // as OR here, unlike the game.
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        boxes.addAll(second.toAabbs());
        return new VoxelShape(boxes);
    }

    /**
     * How far {@code box} can move along {@code axis}, up to {@code distance}, before it touches one of
     * {@code shapes}.
     */
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double distance) {
        for (VoxelShape shape : shapes) {
            for (AABB other : shape.toAabbs()) {
                distance = clamp(axis, box, other, distance);
            }
        }
        return distance;
    }

    private static double clamp(Direction.Axis axis, AABB box, AABB other, double distance) {
        boolean overlapX = box.maxX > other.minX && box.minX < other.maxX;
        boolean overlapY = box.maxY > other.minY && box.minY < other.maxY;
        boolean overlapZ = box.maxZ > other.minZ && box.minZ < other.maxZ;
        double low;
        double high;
        double otherLow;
        double otherHigh;
        switch (axis) {
            case X -> {
                if (!overlapY || !overlapZ) return distance;
                low = box.minX; high = box.maxX; otherLow = other.minX; otherHigh = other.maxX;
            }
            case Y -> {
                if (!overlapX || !overlapZ) return distance;
                low = box.minY; high = box.maxY; otherLow = other.minY; otherHigh = other.maxY;
            }
            default -> {
                if (!overlapX || !overlapY) return distance;
                low = box.minZ; high = box.maxZ; otherLow = other.minZ; otherHigh = other.maxZ;
            }
        }
        // There is no 1.0E-7 tolerance here, unlike the game, which turns any move smaller than
        // that into 0.
        if (distance > 0 && otherLow >= high) {
            return Math.min(distance, otherLow - high);
        }
        if (distance < 0 && otherHigh <= low) {
            return Math.max(distance, otherHigh - low);
        }
        return distance;
    }
}
