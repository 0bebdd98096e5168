// Stand-in for Minecraft's VoxelShape: a plain union of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /**
     * Returns the same boxes unmerged in this stub; Minecraft's optimize builds a new shape with
     * touching boxes joined.
     */
    public VoxelShape optimize() {
        return this;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(box -> box.move(dx, dy, dz)).toList());
    }

    /** The highest coordinate along {@code axis}; zero for an empty shape. */
    public double max(Direction.Axis axis) {
        double max = boxes.isEmpty() ? 0.0 : Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            max = Math.max(max, switch (axis) {
                case X -> box.maxX;
                case Y -> box.maxY;
                case Z -> box.maxZ;
            });
        }
        return max;
    }
}
