// Stand-in for Minecraft's Path: the nodes a mob walks along, and how far it has come.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public void setNextNodeIndex(int index) {
        this.nextNodeIndex = index;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public boolean canReach() {
        return reached;
    }

    /** Horizontal-and-vertical distance from the last node to the target. */
    public float getDistToTarget() {
        if (nodes.isEmpty()) {
            return Float.MAX_VALUE;
        }
        Node last = nodes.getLast();
        double dx = target.getX() - last.x;
        double dy = target.getY() - last.y;
        double dz = target.getZ() - last.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Where the entity stands on the node: the block's corner plus half its width in whole blocks (narrow: centre). */
    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        Node node = nodes.get(index);
        double offset = (int) (entity.getBbWidth() + 1.0F) * 0.5;
        return new Vec3(node.x + offset, node.y, node.z + offset);
    }

    public Vec3 getNextEntityPos(Entity entity) {
        return getEntityPosAtNode(entity, nextNodeIndex);
    }
}
