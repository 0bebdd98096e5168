/*
 * Describes the crystal mine arena as a lazy sequence of block placements relative to an origin.
 * The room is a ROOM_WIDTH by ROOM_DEPTH grid with chamfered corners; its interior is cleared to
 * air and it gets a floor, walls, a ceiling and roof layers. An entry route rises outside the
 * room's z = 0 side, and fixed amethyst columns and rubble slabs are added last. PlacementIterator
 * runs these parts as stages over one shared x/y/z cursor, and each stage resets the cursor for
 * the stage after it. The public cell predicates use the same room-relative coordinates as the
 * placements.
 */
package com.quarevik.arena;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;

public final class ArenaLayout {
    public static final int ROOM_WIDTH = 72;
    public static final int ROOM_DEPTH = 64;
    public static final int ROOM_HEIGHT = 26;
    public static final int ROOF_COVER = 12;
    public static final int ROUTE_LENGTH = 72;
    public static final int ROUTE_WIDTH = 8;
    public static final int ROUTE_HEIGHT = 6;
    public static final int ROUTE_ASCENT = 24;
    /**
     * These give 56 by 48, the inner area that isClearCombatFloor keeps 8 cells away from every
     * edge.
     */
    public static final int COMBAT_FLOOR_WIDTH = ROOM_WIDTH - 16;
    public static final int COMBAT_FLOOR_DEPTH = ROOM_DEPTH - 16;
    /**
     * ArenaBuildTask checks this band against origin Y + ROUTE_ASCENT, the height of the route's
     * far end.
     */
    public static final int ENTRY_HEIGHT_MIN = 72;
    public static final int ENTRY_HEIGHT_MAX = 144;

    /**
     * Parallel arrays: index i gives one column's room x, z and stack height, built upward from y
     * = 1.
     */
    private static final int[] CYAN_X = {3, 13, 66, 67, 8, 62};
    private static final int[] CYAN_Z = {5, 4, 11, 7, 58, 55};
    private static final int[] CYAN_HEIGHT = {3, 4, 2, 3, 3, 4};
    private static final int[] PURPLE_X = {5, 23, 48, 64, 5, 57};
    private static final int[] PURPLE_Z = {61, 3, 5, 57, 23, 60};
    private static final int[] PURPLE_HEIGHT = {2, 3, 4, 2, 3, 3};
    /**
     * Each row is one slab as {x, y, z} relative to the origin.
     */
    private static final int[][] RUBBLE = {
            {6, 1, 3}, {6, 1, 6}, {15, 1, 3}, {22, 1, 58},
            {48, 1, 4}, {55, 1, 59}, {64, 1, 9}, {68, 1, 53}
    };

    /** Upper bound on consecutive cursor advances that produce no placement. */
    private static final int MAX_EMPTY_ADVANCES = 10496;

    private ArenaLayout() {}

    public static boolean isClearCombatFloor(int x, int z) {
        // Covers x 8..63 and z 8..55, which are the room cells minus an 8-cell margin.
        return x >= 8 && x < ROOM_WIDTH - 8 && z >= 8 && z < ROOM_DEPTH - 8;
    }

    public static boolean isFloorLightPoint(int x, int z) {
        // Every sixth cell from (8,8) on: x takes 10 values (8..62) and z takes 8 values (8..50),
        // giving 80 light points.
        return isClearCombatFloor(x, z) && (x - 8) % 6 == 0 && (z - 8) % 6 == 0;
    }

    /** Absolute positions of the floor light points at floor level. */
    public static List<BlockPos> floorLightPoints(BlockPos origin) {
        var points = new ArrayList<BlockPos>();
        for (int x = 8; x < ROOM_WIDTH - 8; x++) {
            for (int z = 8; z < ROOM_DEPTH - 8; z++) {
                if (isFloorLightPoint(x, z)) {
                    points.add(origin.offset(x, 0, z));
                }
            }
        }
        // Points are ordered by x, then by z, and the returned list cannot be modified.
        return List.copyOf(points);
    }

    public static boolean isRoomCell(int x, int z) {
        if (x < 0 || x >= ROOM_WIDTH || z < 0 || z >= ROOM_DEPTH) {
            return false;
        }
        // In each 6x6 corner, a cell is dropped when its steps to the corner sum below 6: (0,0)
        // and (2,3) are out, (3,3) is in, so each corner is cut on a diagonal.
        int cut = 6;
        if (x < cut && z < cut) {
            return x + z >= cut;
        }
        if (x >= ROOM_WIDTH - cut && z < cut) {
            return (ROOM_WIDTH - 1 - x) + z >= cut;
        }
        if (x < cut && z >= ROOM_DEPTH - cut) {
            return x + (ROOM_DEPTH - 1 - z) >= cut;
        }
        if (x >= ROOM_WIDTH - cut && z >= ROOM_DEPTH - cut) {
            return (ROOM_WIDTH - 1 - x) + (ROOM_DEPTH - 1 - z) >= cut;
        }
        return true;
    }

    public static boolean isRoomBoundaryCell(int x, int z) {
        // A cell is on the boundary when it is a room cell with at least one of its four
        // neighbours outside the room, so the walls follow the chamfers.
        return isRoomCell(x, z)
                && (!isRoomCell(x - 1, z)
                || !isRoomCell(x + 1, z)
                || !isRoomCell(x, z - 1)
                || !isRoomCell(x, z + 1));
    }

    public static boolean isRoutePortal(int x, int y, int z) {
        // first = 36 - 4 = 32, so the opening covers x 32..39 and y 1..6 in the z = 0 wall row.
        int first = (ROOM_WIDTH / 2) - (ROUTE_WIDTH / 2);
        return z == 0 && x >= first && x < first + ROUTE_WIDTH && y >= 1 && y <= ROUTE_HEIGHT;
    }

    /** Whether the offset lies along the entry route. */
    public static boolean isRouteOffset(int offset) {
        return offset >= 0 && offset < ROUTE_LENGTH;
    }

    /** Absolute route floor Y, rising linearly with the route offset. */
    public static int routeFloorY(BlockPos origin, int offset) {
        if (!isRouteOffset(offset)) {
            throw new IllegalArgumentException("route offset out of range: " + offset);
        }
        // Integer division spreads the 24-block rise over 71 steps, e.g. offset 3 gives 72 / 71 =
        // 1 and offset 71 gives 24; since 24/71 < 1, the floor never climbs more than one block
        // between neighbouring offsets.
        return origin.getY() + (offset * ROUTE_ASCENT) / (ROUTE_LENGTH - 1);
    }

    public static boolean isEntryHeightAllowed(int y) {
        return y >= ENTRY_HEIGHT_MIN && y <= ENTRY_HEIGHT_MAX;
    }

    public static Iterator<Placement> placements(BlockPos origin) {
        // Each call gets a new iterator with its own cursor, so callers never share progress.
        return new PlacementIterator(origin, BlockPalette.runtime());
    }

    public record Placement(BlockPos position, BlockState state) {}

    private record BlockPalette(BlockState hostrock, BlockState veinedrock, BlockState mineStone, BlockState mineStoneStairs,
                                BlockState cyanCluster, BlockState purpleCluster, BlockState rubble, BlockState air) {
        private static BlockPalette runtime() {
            return new BlockPalette(
                    Blocks.DEEPSLATE.defaultBlockState(), Blocks.AMETHYST_BLOCK.defaultBlockState(),
                    Blocks.CUT_SANDSTONE.defaultBlockState(), Blocks.SANDSTONE_STAIRS.defaultBlockState(),
                    Blocks.AMETHYST_CLUSTER.defaultBlockState(), Blocks.AMETHYST_CLUSTER.defaultBlockState(),
                    Blocks.COBBLED_DEEPSLATE_SLAB.defaultBlockState(), Blocks.AIR.defaultBlockState()
            );
        }
    }

    private static final class PlacementIterator implements Iterator<Placement> {
        private final BlockPos origin;
        private final BlockPalette palette;
        /**
         * Stages 0..6 are floor, walls, ceiling, roof, route, clusters and rubble; stage 8 means
         * the sequence is done.
         */
        private int stage;
        private int x;
        private int y;
        private int z;
        private int decorationIndex;
        private int decorationHeight;
        /**
         * One placement is read ahead; null means the iterator is exhausted.
         */
        private Placement next;

        private PlacementIterator(BlockPos origin, BlockPalette palette) {
            this.origin = origin.immutable();
            this.palette = palette;
            // The first placement is computed at once so that hasNext is correct before any call
            // to next.
            advance();
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public Placement next() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            Placement result = next;
            // Advancing after reading the result keeps the read-ahead one step in front of the
            // caller.
            advance();
            return result;
        }

        private void advance() {
            next = null;
            // The count starts again on every advance and counts stage calls that returned
            // nothing; skipped columns inside advanceWalls loop internally and do not count.
            int emptyAdvances = 0;
            while (next == null && stage <= 7) {
                switch (stage) {
                    case 0 -> advanceFloor();
                    case 1 -> advanceWalls();
                    case 2 -> advanceCeiling();
                    case 3 -> advanceRoofCover();
                    case 4 -> advanceRoute();
                    case 5 -> advanceClusters();
                    case 6 -> advanceRubble();
                    // Any stage above 6 moves to 8, which ends the loop.
                    default -> stage = 8;
                }
                if (next == null && ++emptyAdvances > MAX_EMPTY_ADVANCES) {
                    throw new IllegalStateException("arena layout cursor made no progress at stage "
                            + stage + " x=" + x + " y=" + y + " z=" + z);
                }
            }
        }

        private void advanceFloor() {
            if (z >= ROOM_DEPTH) {
                stage = 1;
                x = 0; y = 1; z = 0;
                return;
            }
            if (!isRoomCell(x, z)) {
                advanceXZ();
                return;
            }
            // Light points get veinedrock, the rest of the clear floor gets mineStone, and the
            // margin ring uses veinedrock where (x + z) % 5 == 0, e.g. (0,10); other margin cells
            // get hostrock.
            BlockState state = isFloorLightPoint(x, z)
                    ? palette.veinedrock()
                    : isClearCombatFloor(x, z)
                    ? palette.mineStone()
                    : ((x + z) % 5 == 0 ? palette.veinedrock() : palette.hostrock());
            next = place(x, 0, z, state);
            advanceXZ();
        }

        private void advanceWalls() {
            // For each room cell, this stage emits y 1..24. Interior cells get air so the room
            // volume is cleared, and boundary cells get wall stone.
            while (z < ROOM_DEPTH) {
                while (y < ROOM_HEIGHT - 1) {
                    if (!isRoomCell(x, z)) {
                        y++;
                        continue;
                    }
                    // The portal cells stay air, which opens the room to the route.
                    boolean boundary = isRoomBoundaryCell(x, z) && !isRoutePortal(x, y, z);
                    BlockState state = boundary
                            ? (((x + z + y) % 7 == 0) ? palette.veinedrock() : palette.hostrock())
                            : palette.air();
                    // y is raised before returning so the next call resumes one block higher; the
                    // placement therefore uses y - 1.
                    y++;
                    next = place(x, y - 1, z, state);
                    return;
                }
                y = 1;
                x++;
                if (x >= ROOM_WIDTH) {
                    x = 0;
                    z++;
                }
            }
            // Reached only after z passes ROOM_DEPTH, once every column has been walked.
            stage = 2;
            x = 0; z = 0;
        }

        private void advanceCeiling() {
            if (z >= ROOM_DEPTH) {
                stage = 3;
                // The roof starts at y = ROOM_HEIGHT, right above the ceiling row at ROOM_HEIGHT -
                // 1.
                x = 0; y = ROOM_HEIGHT; z = 0;
                return;
            }
            if (!isRoomCell(x, z)) {
                advanceXZ();
                return;
            }
            next = place(x, ROOM_HEIGHT - 1, z, palette.hostrock());
            advanceXZ();
        }

        private void advanceRoofCover() {
            // Covers y 26..37, twelve full layers over the room footprint.
            if (y >= ROOM_HEIGHT + ROOF_COVER) {
                stage = 4;
                // The route stage tracks absolute Y, unlike the room stages, because routeFloorY
                // returns world heights; so it starts at origin Y, which is the floor at offset 0.
                x = 0; y = origin.getY(); z = 0;
                return;
            }
            if (!isRoomCell(x, z)) {
                advanceRoofXZ();
                return;
            }
            next = place(x, y, z, ((x + z + y) % 11 == 0) ? palette.veinedrock() : palette.hostrock());
            advanceRoofXZ();
        }

        private void advanceRoute() {
            if (z >= ROUTE_LENGTH) {
                stage = 5;
                decorationIndex = 0;
                decorationHeight = 0;
                return;
            }
            // The cursor is copied first, because the code below moves it before the placement is
            // built.
            int routeZ = z;
            int floor = routeFloor(z);
            int routeX = (ROOM_WIDTH / 2 - ROUTE_WIDTH / 2) + x;
            int localY = y;
            BlockState state;
            // Each route offset is a slice 8 wide from floor to floor + 6: stone or stairs at the
            // floor, hostrock at the top, wall stone at x 0 and 7, and air between.
            if (localY == floor) {
                state = routeFloorState(routeZ);
            } else if (localY == floor + ROUTE_HEIGHT) {
                state = palette.hostrock();
            } else if (x == 0 || x == ROUTE_WIDTH - 1) {
                if (localY < floor + ROUTE_HEIGHT) {
                    state = ((z + localY) % 6 == 0) ? palette.veinedrock() : palette.hostrock();
                } else {
                    state = palette.air();
                }
            } else {
                state = palette.air();
            }
            x++;
            if (x >= ROUTE_WIDTH) {
                x = 0;
                y++;
                // After the top row, the cursor moves to the next offset and y drops back to that
                // offset's own floor.
                if (y > floor + ROUTE_HEIGHT) {
                    z++;
                    if (z < ROUTE_LENGTH) {
                        y = routeFloor(z);
                    }
                }
            }
            // Absolute Y is turned back into relative Y. Offset 0 maps to z = -1, right outside
            // the portal wall, and offset 71 to z = -72, the highest end of the route.
            next = place(routeX, localY - origin.getY(), -1 - routeZ, state);
        }

        private void advanceClusters() {
            if (decorationIndex >= CYAN_X.length + PURPLE_X.length) {
                stage = 6;
                decorationIndex = 0;
                return;
            }
            boolean purple = decorationIndex >= CYAN_X.length;
            int i = purple ? decorationIndex - CYAN_X.length : decorationIndex;
            int[] xs = purple ? PURPLE_X : CYAN_X;
            int[] zs = purple ? PURPLE_Z : CYAN_Z;
            int[] heights = purple ? PURPLE_HEIGHT : CYAN_HEIGHT;
            // When a column is full, the cursor moves to the next index and recurses once; every
            // height is at least 2, so the recursive call either places a block or ends the stage.
            if (decorationHeight >= heights[i]) {
                decorationHeight = 0;
                decorationIndex++;
                advanceClusters();
                return;
            }
            next = place(xs[i], 1 + decorationHeight++, zs[i],
                    purple ? palette.purpleCluster() : palette.cyanCluster());
        }

        private void advanceRubble() {
            if (decorationIndex >= RUBBLE.length) {
                stage = 8;
                return;
            }
            // One slab per row, in array order, then the iterator finishes.
            int[] pile = RUBBLE[decorationIndex++];
            next = place(pile[0], pile[1], pile[2], palette.rubble());
        }

        private int routeFloor(int offset) {
            return ArenaLayout.routeFloorY(origin, offset);
        }

        private BlockState routeFloorState(int offset) {
            // Stairs go where the floor is higher than at the previous offset, e.g. offset 3
            // (floor 1) after offset 2 (floor 0). They face north, toward negative z, which is the
            // way the route climbs.
            if (offset > 0 && routeFloor(offset) > routeFloor(offset - 1)) {
                return palette.mineStoneStairs()
                        .setValue(StairBlock.FACING, Direction.NORTH)
                        .setValue(StairBlock.HALF, Half.BOTTOM)
                        .setValue(StairBlock.SHAPE, StairsShape.STRAIGHT);
            }
            return palette.mineStone();
        }

        private Placement place(int relativeX, int relativeY, int relativeZ, BlockState state) {
            return new Placement(origin.offset(relativeX, relativeY, relativeZ), state);
        }

        private void advanceXZ() {
            x++;
            if (x >= ROOM_WIDTH) {
                x = 0;
                z++;
            }
        }

        /**
         * Unlike advanceXZ, this steps y up after each full x/z layer, so the roof is filled one
         * layer at a time.
         */
        private void advanceRoofXZ() {
            x++;
            if (x >= ROOM_WIDTH) {
                x = 0;
                z++;
                if (z >= ROOM_DEPTH) {
                    z = 0;
                    y++;
                }
            }
        }
    }
}
