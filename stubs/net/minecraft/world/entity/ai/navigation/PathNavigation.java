// Stand-in for Minecraft's PathNavigation: only the members this mod calls. Plain paths: a straight line of nodes.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;
    protected int tick;
    private int lastStuckCheck;
    private Vec3 lastStuckCheckPos = Vec3.ZERO;
    private boolean stuck;
    private float maxVisitedNodesMultiplier = 1.0F;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    protected abstract boolean canUpdatePath();

    @Nullable
    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    /**
     * A straight line of nodes, one a block step, from the mob's node toward {@code target}: each next node is open
     * ground at the same height or a block up or down, and the line stops where there is none or at the follow range.
     * It reaches the target when its last node is within {@code accuracy} blocks of it.
     */
    @Nullable
    public Path createPath(BlockPos target, int accuracy) {
        if (!canUpdatePath()) return null;
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        Node start = nodeAt(mob.position());
        List<Node> nodes = new ArrayList<>(List.of(start));
        int dx = target.getX() - start.x;
        int dz = target.getZ() - start.z;
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        Node last = start;
        for (int i = 1; i <= steps; i++) {
            int x = start.x + (int) Math.round((double) dx * i / steps);
            int z = start.z + (int) Math.round((double) dz * i / steps);
            if (Math.hypot(x - start.x, z - start.z) > range) break;
            Node next = null;
            for (int rise : new int[] {0, 1, -1}) {
                Node candidate = new Node(x, last.y + rise, z);
                if (open(candidate)) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) break;
            nodes.add(next);
            last = next;
        }
        int off = Math.abs(target.getX() - last.x) + Math.abs(target.getY() - last.y) + Math.abs(target.getZ() - last.z);
        return new Path(nodes, target, off <= accuracy);
    }

    /** The node the mob's box stands on when at {@code pos}: the block under its corner, in whole-block widths. */
    private Node nodeAt(Vec3 pos) {
        double offset = (int) (mob.getBbWidth() + 1.0F) * 0.5;
        BlockPos block = BlockPos.containing(pos.x - offset + 0.5, pos.y, pos.z - offset + 0.5);
        return new Node(block.getX(), block.getY(), block.getZ());
    }

    /**
     * Whether the mob can stand on the node: its body, half a block up, meets no block (lower ones are stepped on)
     * and something solid lies within half a block of its feet.
     */
    private boolean open(Node node) {
        double offset = (int) (mob.getBbWidth() + 1.0F) * 0.5;
        double half = mob.getBbWidth() / 2.0;
        double x = node.x + offset;
        double z = node.z + offset;
        AABB body = new AABB(x - half, node.y + 0.5, z - half, x + half, node.y + mob.getBbHeight(), z + half);
        AABB feet = new AABB(body.minX, node.y - 0.5, body.minZ, body.maxX, node.y + 0.5, body.maxZ);
        return level.noCollision(mob, body) && !level.noCollision(mob, feet);
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        return moveTo(createPath(x, y, z, 1), speedModifier);
    }

    public boolean moveTo(Entity entity, double speedModifier) {
        return moveTo(createPath(entity.blockPosition(), 1), speedModifier);
    }

    /** Follows {@code path} from its next node; false when there is none to follow. */
    public boolean moveTo(@Nullable Path path, double speedModifier) {
        this.path = path;
        if (isDone()) return false;
        this.speedModifier = speedModifier;
        lastStuckCheck = tick;
        lastStuckCheckPos = getTempMobPos();
        stuck = false;
        return true;
    }

    public void setSpeedModifier(double speedModifier) {
        this.speedModifier = speedModifier;
    }

    public void setMaxVisitedNodesMultiplier(float multiplier) {
        this.maxVisitedNodesMultiplier = multiplier;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public boolean isStuck() {
        return stuck;
    }

    public void stop() {
        path = null;
    }

    /** Advances along the path and hands its next node to the move control. */
    public void tick() {
        tick++;
        if (isDone()) return;
        if (canUpdatePath()) followThePath();
        if (isDone()) return;
        Vec3 next = path.getNextEntityPos(mob);
        mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
    }

    /** Moves on to the next node once the mob is within half its width (at least a quarter block) of it. */
    protected void followThePath() {
        Vec3 at = getTempMobPos();
        float reach = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        Vec3 next = path.getNextEntityPos(mob);
        if (Math.abs(at.x - next.x) < reach && Math.abs(at.z - next.z) < reach && Math.abs(at.y - next.y) < 1.0) {
            path.setNextNodeIndex(path.getNextNodeIndex() + 1);
        }
        doStuckDetection(at);
    }

    protected Vec3 getTempMobPos() {
        return mob.position();
    }

    /** A mob that moved less than half a block in 100 ticks of following is stuck: the path is dropped. */
    protected void doStuckDetection(Vec3 pos) {
        if (tick - lastStuckCheck < 100) return;
        if (pos.distanceToSqr(lastStuckCheckPos) < 0.25) {
            stuck = true;
            stop();
        }
        lastStuckCheck = tick;
        lastStuckCheckPos = pos;
    }
}
