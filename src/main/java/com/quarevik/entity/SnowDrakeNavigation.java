package com.quarevik.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ground navigation that skips ahead to the farthest node on the current level that is within
 * reach and reachable by a collision-free hull sweep.
 */
public final class SnowDrakeNavigation extends GroundPathNavigation {

    /** Longest skip distance in blocks. */
    private static final double MAX_SHORTCUT = 10.0;
    /** Upper bound on the number of sweep samples. */
    private static final int MAX_SWEEP_STEPS = 12;

    public SnowDrakeNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected void followThePath() {
        Path path = this.path;
        if (path == null) return;

        Vec3 at = getTempMobPos();
        int sameLevel = path.getNodeCount();
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
            if (path.getNode(i).y != Math.floor(at.y)) { sameLevel = i; break; }
        }

        // Hull box at the current position; advance only when no shortcut was taken.
        float width = mob.getBbWidth();
        Vec3 base = at.add(-width * 0.5, 0, -width * 0.5);
        Vec3 max = base.add(width, mob.getBbHeight(), width);
        float tolerance = width > 0.75f ? width * 0.5f : 0.75f - width * 0.5f;
        if (shortcut(path, mob.position(), sameLevel, base, max)
                && (isAt(path, tolerance) || elevationChange(path) && isAt(path, Math.min(width * 0.5f, tolerance)))) {
            path.setNextNodeIndex(path.getNextNodeIndex() + 1);
        }

        doStuckDetection(at);
    }

    /** Whether the mob is horizontally within the threshold of the next node and at a reachable height. */
    private boolean isAt(Path path, float threshold) {
        Vec3 node = path.getNextEntityPos(mob);
        double vertical = mob.getY() - node.y;
        boolean climbed = vertical >= 0.0 || mob.onGround() && vertical >= -0.5;
        return Mth.abs((float) (mob.getX() - node.x)) < threshold
                && Mth.abs((float) (mob.getZ() - node.z)) < threshold
                && climbed
                && vertical <= 1.5;
    }

    /** Whether the path changes height within about half the mob's width past the next node. */
    private boolean elevationChange(Path path) {
        int current = path.getNextNodeIndex();
        int end = Math.min(path.getNodeCount(), current + Mth.ceil(mob.getBbWidth() * 0.5f) + 1);
        int y = path.getNode(current).y;
        for (int i = current + 1; i < end; i++) {
            if (path.getNode(i).y != y) return true;
        }
        return false;
    }

    /**
     * Jumps to the farthest node before {@code sameLevel} that lies within reach and can be
     * swept clear; returns true when no such node was found.
     */
    private boolean shortcut(Path path, Vec3 at, int sameLevel, Vec3 base, Vec3 max) {
        for (int i = sameLevel - 1; i > path.getNextNodeIndex(); i--) {
            Vec3 step = path.getEntityPosAtNode(mob, i).subtract(at);
            if (step.lengthSqr() <= MAX_SHORTCUT * MAX_SHORTCUT && sweep(step, base, max)) {
                path.setNextNodeIndex(i);
                return false;
            }
        }
        return true;
    }

    /** Whether the hull box can move along {@code vec} without collision, sampled in steps. */
    private boolean sweep(Vec3 vec, Vec3 base, Vec3 max) {
        double distance = vec.length();
        if (distance < 1.0e-6) return true; // no movement to check
        int steps = Mth.clamp((int) Math.ceil(distance), 2, MAX_SWEEP_STEPS);
        Vec3 step = vec.scale(1.0 / steps);
        for (int n = 1; n <= steps; n++) {
            double dx = step.x * n, dy = step.y * n, dz = step.z * n;
            AABB probe = new AABB(base.x + dx, base.y + dy, base.z + dz,
                    max.x + dx, max.y + dy, max.z + dz);
            if (!this.level.noCollision(this.mob, probe)) return false;
        }
        return true;
    }
}
