/*
 * Builds an arena over several server ticks instead of all at once. start checks the bounds and
 * queues one task per level in the shared static ACTIVE map. tick must be called by the server
 * loop; on each call, every queued task pulls up to BLOCKS_PER_TICK placements from ArenaLayout's
 * lazy iterator and sets those blocks. A task that runs out of placements records its origin in
 * CrystalMineArenaSavedData and is removed. A task that throws is logged and also removed.
 */
package com.quarevik.arena;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArenaBuildTask {
    /**
     * Upper limit on block sets per task per tick.
     */
    public static final int BLOCKS_PER_TICK = 1024;
    private static final Logger LOGGER = LoggerFactory.getLogger("quarevik/arena");
    /**
     * Keyed by level, so each level has at most one build in progress; tasks are filtered by
     * server in tick and clear.
     */
    private static final Map<ServerLevel, ArenaBuildTask> ACTIVE = new HashMap<>();

    private final ServerLevel level;
    private final BlockPos origin;
    private final Iterator<ArenaLayout.Placement> placements;
    private int placed;

    private ArenaBuildTask(ServerLevel level, BlockPos origin) {
        this.level = level;
        // Stored as an immutable copy so that a mutable position passed by the caller cannot move
        // the arena later.
        this.origin = origin.immutable();
        // Creating the iterator already computes its first placement, so layout errors at the
        // start surface here, inside start.
        this.placements = ArenaLayout.placements(origin);
    }

    public static boolean start(ServerLevel level, BlockPos origin) {
        // Both a bad position and a build already running in this level return the same false.
        if (!isPlacementBoundsValid(level, origin) || ACTIVE.containsKey(level)) {
            return false;
        }
        ACTIVE.put(level, new ArenaBuildTask(level, origin));
        return true;
    }

    public static boolean isActive(ServerLevel level) {
        return ACTIVE.containsKey(level);
    }

    public static void tick(MinecraftServer server) {
        // Tasks owned by a different server are removed without placing anything, because the
        // first condition short-circuits; otherwise placeBatch runs and its true result (finished
        // or aborted) removes the task.
        ACTIVE.values().removeIf(task -> task.level.getServer() != server || task.placeBatch());
    }

    /** Drops pending builds belonging to the given server. */
    public static void clear(MinecraftServer server) {
        ACTIVE.entrySet().removeIf(entry -> entry.getValue().level.getServer() == server);
    }

    public static int activeCount() {
        return ACTIVE.size();
    }

    public BlockPos origin() {
        return origin;
    }

    public int placed() {
        return placed;
    }

    /**
     * The route entry at the top of the ascent must lie in the allowed entry height band, and the
     * room, roof cover and route must fit inside the build height and world border.
     */
    public static boolean isPlacementBoundsValid(ServerLevel level, BlockPos origin) {
        // The route's top end sits ROUTE_ASCENT above the origin: origin Y 60 gives 84, which is
        // inside 72..144, while origin Y 130 gives 154 and is rejected.
        if (!ArenaLayout.isEntryHeightAllowed(origin.getY() + ArenaLayout.ROUTE_ASCENT)) {
            return false;
        }
        // The highest block is at origin Y + 26 + 12 = origin Y + 38, and this must not pass the
        // level's maximum build height.
        if (origin.getY() < level.getMinBuildHeight()
                || origin.getY() + ArenaLayout.ROOM_HEIGHT + ArenaLayout.ROOF_COVER > level.getMaxBuildHeight()) {
            return false;
        }
        // The box runs to ROUTE_LENGTH below origin Z because the route is placed at z = -1 -
        // offset, down to -72; the route's rise stays under the room height.
        AABB footprint = new AABB(
                origin.getX(), origin.getY(), origin.getZ() - ArenaLayout.ROUTE_LENGTH,
                origin.getX() + ArenaLayout.ROOM_WIDTH, origin.getY() + ArenaLayout.ROOM_HEIGHT + ArenaLayout.ROOF_COVER,
                origin.getZ() + ArenaLayout.ROOM_DEPTH
        );
        return level.getWorldBorder().isWithinBounds(footprint);
    }

    private boolean placeBatch() {
        try {
            int budget = BLOCKS_PER_TICK;
            // The post-decrement check allows exactly BLOCKS_PER_TICK placements per call.
            while (budget-- > 0 && placements.hasNext()) {
                ArenaLayout.Placement placement = placements.next();
                // No UPDATE_NEIGHBORS flag is passed, so neighbouring blocks are not notified as
                // each block is set.
                level.setBlock(placement.position(), placement.state(), Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
                placed++;
            }
            if (placements.hasNext()) {
                return false;
            }
            // The arena is registered only after the last placement, so a build that aborts is
            // never recorded.
            CrystalMineArenaSavedData.get(level).register(level.dimension(), origin);
            return true;
        } catch (RuntimeException exception) {
            LOGGER.error("Arena build aborted at {} in {}", origin, level.dimension().location(), exception);
            return true;
        }
    }
}
