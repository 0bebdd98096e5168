/*
 * Tracks, per level and across saves, temporary ice blocks that owners identified by UUID place
 * either as loose cells or as shaped formations, and restores the original air or snow layers when
 * they go. Placement checks each cell with hold; a formation queues its cells as pending and
 * placePending lays them down over several ticks, while begin starts a removal that drain carries
 * out. Every block change counts against one per-owner, per-tick tally read through remaining. The
 * level-tick handler binds the field through get and runs tick, which places pending cells, plays
 * warning sounds and cleans up each owner. Each cell is checked against its block entity before it
 * is changed.
 */
package com.quarevik.entity;

import com.quarevik.block.DrakeIceBlock;
import com.quarevik.block.DrakeIceBlockEntity;
import com.quarevik.network.DrakeIcePayload;
import com.quarevik.registry.ModBlocks;
import com.quarevik.registry.SnowDrakeSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed to the event bus so afterLevelTick runs after each level tick; get must run before
 * any instance method, since level stays null on a freshly loaded field.
 */
@Mod.EventBusSubscriber(modid = "bestiary_unbound")
public final class DrakeIceField extends SavedData {
    /**
     * Cap on one owner's cells, counting placed cells plus cells still pending in formations;
     * place and canPlaceCells both check it. Example: 180 live cells and 10 pending leave room for
     * 2, so a 15-cell wall is refused.
     */
    public static final int MAX_BLOCKS = 192;
    /**
     * Per-tick budget for loose placement, loose removal and the default remove path. It is read
     * against the same per-owner tally as FORMATION_MUTATIONS_PER_TICK, so once formation work has
     * made four or more changes in a tick, loose work gets nothing more that tick.
     */
    public static final int MAX_MUTATIONS_PER_TICK = 4;
    /**
     * Per-tick budget for placing and draining formation cells, so a 24-cell prison needs at least
     * two ticks to finish.
     */
    public static final int FORMATION_MUTATIONS_PER_TICK = 16;
    /**
     * Hard lifetime cap: every new deadline is clamped to the placing tick plus this value minus
     * CLEANUP_TICKS, that is 552 ticks.
     */
    public static final int MAX_LIFETIME_TICKS = 600;
    /**
     * Greatest distance in blocks from a cell to the origin it was placed from and to the live
     * owner; also the largest radius shatter searches.
     */
    public static final int MAX_DISTANCE = 24;
    /**
     * Lifetime of a wall, and the base of the rampart's lifetime of 400 ticks.
     */
    public static final int WALL_LIFETIME = 500;
    /**
     * Half extents of a wall's collision box: 2.6 reaches slightly past the five-block span, 0.65
     * slightly past the one-block thickness.
     */
    public static final double WALL_HALF_LENGTH = 2.6;
    public static final double WALL_HALF_THICK = 0.65;
    public static final double WALL_HEIGHT = 3.4;
    /**
     * Pillar box half width and height, a little over one block wide and three tall.
     */
    public static final double PILLAR_HALF = 0.56;
    public static final double PILLAR_HEIGHT = 3.05;
    /**
     * Prison outer box: a half of 2.5 covers the ring's five-block span around the centre two
     * blocks past the anchor.
     */
    public static final double PRISON_HALF = 2.5;
    public static final double PRISON_HEIGHT = 2.8;
    /**
     * Prison interior: a half width of 1.5 spans the three open cells inside the ring.
     */
    public static final double PRISON_INNER = 1.5;
    public static final double PRISON_INNER_HEIGHT = 2.0;
    /**
     * Rampart box dimensions; box multiplies the half length by rampartStretch, so at yaw 45 it
     * becomes about 3.68.
     */
    public static final double RAMPART_HALF_LENGTH = 2.6;
    public static final double RAMPART_HALF_THICK = 0.65;
    public static final double RAMPART_HEIGHT = 3.4;

    /**
     * Why a formation is being removed; NONE marks one still standing or still being placed, and
     * the value is saved by ordinal.
     */
    public enum Cause {
        NONE,
        LIFETIME,
        SMASH,
        TAIL,
        CHARGE,
        STRIKE,
        RESET,
        DEATH,
        BROKEN,
        FAILED,
        UNLOAD,
        PLAYER,
        SLIDE,
        CRASH,
        LIFT,
        SLAM,
        CHILL;

        /**
         * Picks the causes for which begin plays the collapse sound and sends the collapse
         * payload; the remaining causes, such as LIFT or SMASH, remove cells quietly.
         */
        public boolean crumbles() {
            return this == LIFETIME
                    || this == RESET
                    || this == DEATH
                    || this == BROKEN
                    || this == FAILED;
        }
    }

    /**
     * Formation shapes with their lifetime and the number of strikes that break them; strike
     * compares hits against hitsToBreak. The ordinal is saved and handed to block entities, so
     * reordering constants changes the meaning of saved data.
     */
    public enum Kind {
        /** Five wide and three tall, along an axis. */
        WALL(WALL_LIFETIME, 4),
        /** Three blocks stacked on the anchor. */
        PILLAR(500, 3),
        /** A two-high ring around a centre two blocks past the anchor. */
        PRISON(140, 2),
        /** Five wide and three tall, turned to a yaw. */
        RAMPART(WALL_LIFETIME * 80 / 100, 5);

        public final int lifetime;
        public final int hitsToBreak;

        Kind(int lifetime, int hitsToBreak) {
            this.lifetime = lifetime;
            this.hitsToBreak = hitsToBreak;
        }
    }

    /**
     * Subtracted from MAX_LIFETIME_TICKS when computing placement deadlines and extend's limit.
     */
    private static final int CLEANUP_TICKS = 48;

    /**
     * Per owner, each tracked cell keyed by position in insertion order; an Entry with formation 0
     * is a loose cell. prune and forget remove an owner's map once it is empty.
     */
    private final Map<UUID, LinkedHashMap<BlockPos, Entry>> owned = new LinkedHashMap<>();
    /**
     * Formations by id, kept through removal until drain has cleared every cell; iteration follows
     * creation order, which tick and firstOnSegment rely on.
     */
    private final Map<Long, Formation> formations = new LinkedHashMap<>();
    /**
     * Block changes made per owner during the tick in budgetTick; remaining clears it lazily when
     * the game time moves on.
     */
    private final Map<UUID, Integer> mutations = new HashMap<>();
    private long budgetTick = Long.MIN_VALUE;
    /**
     * Next formation id; it starts at 1 because 0 marks a loose cell in Entry.formation.
     */
    private long nextFormation = 1L;
    /**
     * Bound by get on every call; load leaves it null, so methods either check it or rely on get
     * having run.
     */
    private ServerLevel level;

    private DrakeIceField() {
    }

    /**
     * Fetches or creates the level's saved field and binds it to that level; the binding is what
     * makes level non-null for the instance methods.
     */
    public static DrakeIceField get(ServerLevel level) {
        DrakeIceField field = level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
        field.level = level;
        return field;
    }

    /**
     * Prunes first, so stale entries are dropped and any formation that lost a cell starts
     * breaking before the count is taken.
     */
    public int count(UUID owner) {
        prune(owner);
        LinkedHashMap<BlockPos, Entry> entries = owned.get(owner);
        return entries == null ? 0 : entries.size();
    }

    /**
     * Unloaded cells stay tracked but are left out of the result, since their blocks cannot be
     * read.
     */
    public List<BlockPos> positions(UUID owner) {
        prune(owner);
        LinkedHashMap<BlockPos, Entry> entries = owned.get(owner);
        if (entries == null || level == null) {
            return List.of();
        }
        return entries.values().stream()
                .filter(entry -> loaded(entry.pos))
                .map(entry -> entry.pos)
                .toList();
    }

    /**
     * Unlike count, does not prune; a tracked cell counts only while its chunk is loaded and the
     * block still carries the matching owner, token and snow count.
     */
    public boolean ownsCell(UUID owner, BlockPos pos) {
        LinkedHashMap<BlockPos, Entry> entries = owned.get(owner);
        Entry entry = entries == null ? null : entries.get(pos);
        return entry != null && loaded(pos) && matches(owner, entry);
    }

    /**
     * Removes an expired ice cell that this field no longer tracks, or whose formation is gone,
     * after checking it against its block entity.
     */
    public boolean recoverExpiredLoadedCell(DrakeIceBlockEntity ice) {
        // Only a live block entity in this field's own level is considered.
        if (level == null || ice == null || ice.getLevel() != level || ice.isRemoved()) {
            return false;
        }
        BlockPos pos = ice.getBlockPos();
        UUID owner = ice.ownerId();
        UUID token = ice.ownershipToken();
        int snow = ice.originalSnowLayers();
        // The block entity must carry an owner and token, a restorable snow count of 0 to 8 and an
        // expiry already passed, and must still be the entity on a drake ice block at its loaded
        // position.
        if (owner == null
                || token == null
                || snow < 0
                || snow > 8
                || ice.expiresAt() > level.getGameTime()
                || !loaded(pos)
                || level.getBlockEntity(pos) != ice
                || !level.getBlockState(pos).is(ModBlocks.DRAKE_ICE.get())) {
            return false;
        }
        LinkedHashMap<BlockPos, Entry> entries = owned.get(owner);
        Entry entry = entries == null ? null : entries.get(pos);
        // A tracked entry whose token or snow count differs belongs to another placement, so the
        // cell is left alone.
        if (entry != null) {
            if (!ice.matches(owner, entry.token, entry.originalSnowLayers)) {
                return false;
            }
            // Tracked loose cells and cells of a live formation are left to the normal cleanup.
            if (entry.formation == 0L || formations.containsKey(entry.formation)) {
                return false;
            }
        }
        // Builds a loose entry from the block entity's own data so remove's match check passes,
        // then restores air or snow within the four-change budget; remove also forgets any entry
        // tracked at this position. False means the budget was spent or the block change failed.
        return remove(owner,
                new Entry(pos.immutable(), token, ice.expiresAt(), snow, 0L),
                false);
    }

    /** Counts live cells plus promised formation cells, so callers never plan past the owner budget. */
    public int reservedCount(UUID owner) {
        return count(owner) + pending(owner);
    }

    public boolean place(UUID owner, BlockPos pos, BlockPos origin, long expiry) {
        if (level == null || owner == null || pos == null || origin == null) {
            return false;
        }
        long now = level.getGameTime();
        // With an empty same-formation set the cell always needs a sturdy block below, and the
        // formation-only ban on standing on drake ice does not apply.
        if (!holds(owner, pos, origin, expiry, Set.of())) {
            return false;
        }
        // Never stack a block on top of two drake ice blocks.
        BlockState support = level.getBlockState(pos.below());
        // A loose cell on ice that itself rests on ice is refused; one on a single ice block over
        // other ground passes.
        if (support.is(ModBlocks.DRAKE_ICE.get()) && level.getBlockState(pos.below(2)).is(ModBlocks.DRAKE_ICE.get())) {
            return false;
        }
        // pending counts cells that queued formations will still place, so a loose cell cannot
        // take room they were promised.
        int spare = MAX_BLOCKS - count(owner) - pending(owner);
        // Placement is refused while any of the owner's loaded cells has expired or any formation
        // is being removed, so removals finish before new ice appears.
        if (spare <= 0 || remaining(owner) == 0 || cleanupDue(owner, now)) {
            return false;
        }
        // A persistent block obeys the same hard lifetime as every block in a formation.
        long deadline = Math.min(expiry, now + MAX_LIFETIME_TICKS - CLEANUP_TICKS);
        // With an expiry of now + 1000 the deadline is now + 552; set stores it on both the entry
        // and the block entity and returns false if the block change fails.
        return set(owner, pos, deadline, ModBlocks.DRAKE_ICE.get().defaultBlockState(), null);
    }

    /**
     * Twelve x/z offsets tracing the five-by-five perimeter around the prison centre minus its
     * corners; the first, {0, -2}, is the anchor itself, so the anchor is the first cell placed.
     */
    private static final int[][] PRISON_RING =
            {{0, -2}, {1, -2}, {2, -1}, {2, 0}, {2, 1}, {1, 2}, {0, 2}, {-1, 2},
                    {-2, 1}, {-2, 0}, {-2, -1}, {-1, -2}};

    /**
     * Axis-only form; the yaw derived from the axis matters only when the kind is a rampart.
     */
    public static List<BlockPos> layout(Kind kind, BlockPos anchor, Direction.Axis axis) {
        return layout(kind, anchor, axis, axisYaw(axis));
    }

    /**
     * The cells a formation occupies. {@code axis} turns a wall, {@code yaw} turns a rampart;
     * a pillar and a prison ignore both.
     */
    public static List<BlockPos> layout(Kind kind,
                                        BlockPos anchor,
                                        Direction.Axis axis,
                                        float yaw) {
        BlockPos a = anchor.immutable();
        return switch (kind) {
            // Pillar cells run upward from the anchor, so the anchor is first.
            case PILLAR -> List.of(a, a.above(), a.above(2));
            // Anchor first, then three rows from the bottom, five cells each toward east for the X
            // axis and toward south otherwise: 15 cells.
            case WALL -> {
                Direction along = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
                List<BlockPos> cells = new ArrayList<>(15);
                cells.add(a);
                for (int row = 0; row < 3; row++) {
                    for (int i = -2; i <= 2; i++) {
                        // Skips the bottom-centre slot already added as the anchor.
                        if (row > 0 || i != 0) {
                            cells.add(a.above(row).relative(along, i));
                        }
                    }
                }
                // This order is the order placePending follows, and save compares against it to
                // decide whether Cells must be stored.
                yield List.copyOf(cells);
            }
            // Same pattern as the wall, but the five offsets come from rampartLine, so the line
            // can run at any yaw, diagonals included.
            case RAMPART -> {
                int[][] line = rampartLine(yaw);
                List<BlockPos> cells = new ArrayList<>(line.length * 3);
                cells.add(a);
                for (int row = 0; row < 3; row++) {
                    for (int[] d : line) {
                        if (row > 0 || d[0] != 0 || d[1] != 0) {
                            cells.add(a.offset(d[0], row, d[1]));
                        }
                    }
                }
                yield List.copyOf(cells);
            }
            // Two rows of the twelve-cell ring, 24 cells, bottom row first.
            case PRISON -> {
                BlockPos c = prisonCentre(a);
                List<BlockPos> cells = new ArrayList<>(PRISON_RING.length * 2);
                for (int row = 0; row < 2; row++) {
                    for (int[] d : PRISON_RING) {
                        cells.add(c.offset(d[0], row, d[1]));
                    }
                }
                yield List.copyOf(cells);
            }
        };
    }

    /** The yaw matching an axis: 90 for Z, otherwise 0. */
    public static float axisYaw(Direction.Axis axis) {
        return axis == Direction.Axis.Z ? 90F : 0F;
    }

    /**
     * The rampart's five footprint offsets along the yaw, scaled so the longer component steps
     * one block per cell.
     */
    static int[][] rampartLine(float yaw) {
        // The unit direction is x = cos(yaw), z = -sin(yaw); dividing by the larger component
        // makes that component step exactly one per cell. Example: yaw 30 gives 0.866 and -0.5, so
        // i = 1 and 2 give (1, -1) and (2, -1). Yaw 90 gives (0, -i), the wall's Z cells in
        // reverse order.
        double a = Math.toRadians(yaw);
        double ux = Math.cos(a);
        double uz = -Math.sin(a);
        double m = Math.max(Math.abs(ux), Math.abs(uz));
        int[][] out = new int[5][];
        for (int i = -2; i <= 2; i++) {
            out[i + 2] = new int[]{roundAway(i * ux / m), roundAway(i * uz / m)};
        }
        return out;
    }

    /** Rounds to the nearest integer, with exact halves going toward zero. */
    private static int roundAway(double v) {
        // The small epsilon tips exact halves down: 0.5 gives 0 and -1.5 gives -1, while 1.6 gives
        // 2.
        return (int) Math.signum(v) * (int) Math.floor(Math.abs(v) + 0.5 - 1.0e-9);
    }

    /** Line length relative to the square line - 1.0 on the cardinals, about 1.41 on the diagonals. */
    public static double rampartStretch(float yaw) {
        double a = Math.toRadians(yaw);
        return 1.0 / Math.max(Math.abs(Math.cos(a)), Math.abs(Math.sin(a)));
    }

    /** The centre of a {@link Kind#PRISON} ring, two blocks south of the anchor. */
    public static BlockPos prisonCentre(BlockPos anchor) {
        return anchor.offset(0, 0, 2);
    }

    /**
     * Inverse of prisonCentre: two blocks back toward negative z.
     */
    public static BlockPos prisonAnchor(BlockPos centre) {
        return centre.offset(0, 0, -2);
    }

    /** The bounding box of a formation. */
    public static AABB volume(Kind kind, BlockPos anchor, Direction.Axis axis) {
        return volume(kind, anchor, axis, axisYaw(axis));
    }

    /**
     * Axis-aligned bounds measured from the bottom centre of the anchor block. The prison box is
     * shifted 2.0 in z onto the ring centre, a wall treats any axis other than X as Z, and a
     * rampart takes the bounds of its turned box.
     */
    public static AABB volume(Kind kind, BlockPos anchor, Direction.Axis axis, float yaw) {
        double cx = anchor.getX() + 0.5;
        double cz = anchor.getZ() + 0.5;
        double y = anchor.getY();
        return switch (kind) {
            case PILLAR -> new AABB(cx - PILLAR_HALF, y, cz - PILLAR_HALF, cx + PILLAR_HALF, y + PILLAR_HEIGHT, cz + PILLAR_HALF);
            case PRISON -> new AABB(cx - PRISON_HALF,
                    y,
                    cz + 2.0 - PRISON_HALF,
                    cx + PRISON_HALF,
                    y + PRISON_HEIGHT,
                    cz + 2.0 + PRISON_HALF);
            case WALL -> {
                double hx = axis == Direction.Axis.X ? WALL_HALF_LENGTH : WALL_HALF_THICK;
                double hz = axis == Direction.Axis.X ? WALL_HALF_THICK : WALL_HALF_LENGTH;
                yield new AABB(cx - hx, y, cz - hz, cx + hx, y + WALL_HEIGHT, cz + hz);
            }
            case RAMPART -> box(kind, anchor, axis, yaw).bounds();
        };
    }

    /** The shape a formation occupies; only the rampart is turned off the block axes. */
    public static DrakeIceBox box(Kind kind, BlockPos anchor, Direction.Axis axis, float yaw) {
        // Other shapes are already axis-aligned, so their box is just the volume.
        if (kind != Kind.RAMPART) {
            return DrakeIceBox.of(volume(kind, anchor, axis, yaw));
        }
        // Centred on the anchor's bottom centre and turned to the yaw; the half length is
        // stretched so a diagonal line, whose end cells lie about 1.41 times farther out, is still
        // covered.
        return new DrakeIceBox(Vec3.atBottomCenterOf(anchor),
                RAMPART_HALF_LENGTH * rampartStretch(yaw),
                RAMPART_HALF_THICK,
                RAMPART_HEIGHT,
                yaw);
    }

    /** The space inside a prison ring: three wide and two tall. */
    public static AABB interior(BlockPos anchor) {
        // Centred 2.5 in z from the anchor's block corner, which is the middle of the ring's
        // centre block.
        double cx = anchor.getX() + 0.5;
        double cz = anchor.getZ() + 2.5;
        double y = anchor.getY();
        return new AABB(cx - PRISON_INNER, y, cz - PRISON_INNER, cx + PRISON_INNER, y + PRISON_INNER_HEIGHT, cz + PRISON_INNER);
    }

    /** Whether every cell of the formation can be placed now. */
    public boolean canPlace(UUID owner,
                            Kind kind,
                            BlockPos anchor,
                            Direction.Axis axis,
                            BlockPos origin,
                            long expiry) {
        return canPlace(owner, kind, anchor, axis, origin, expiry, false);
    }

    /**
     * @param ignoreBodies accept cells that a living body currently stands in
     */
    public boolean canPlace(UUID owner,
                            Kind kind,
                            BlockPos anchor,
                            Direction.Axis axis,
                            BlockPos origin,
                            long expiry,
                            boolean ignoreBodies) {
        // Derives the yaw from the axis; it only affects a rampart.
        return canPlace(owner, kind, anchor, axis, axisYaw(axis), origin, expiry, ignoreBodies);
    }

    public boolean canPlace(UUID owner,
                            Kind kind,
                            BlockPos anchor,
                            Direction.Axis axis,
                            float yaw,
                            BlockPos origin,
                            long expiry,
                            boolean ignoreBodies) {
        // Y is refused, since layout and volume would treat it as Z.
        if (level == null || owner == null || anchor == null || origin == null || axis == Direction.Axis.Y) {
            return false;
        }
        return canPlaceCells(owner, layout(kind, anchor, axis, yaw), origin, expiry, ignoreBodies);
    }

    private boolean canPlaceCells(UUID owner,
                                  List<BlockPos> cells,
                                  BlockPos origin,
                                  long expiry,
                                  boolean ignoreBodies) {
        // Refuses when live plus pending plus the new cells would pass MAX_BLOCKS, or while
        // cleanup is due for the owner.
        if (count(owner) + pending(owner) + cells.size() > MAX_BLOCKS || cleanupDue(owner, level.getGameTime())) {
            return false;
        }
        // The formation's own cell set lets an upper cell count the cell below it as support
        // before either exists.
        Set<BlockPos> own = new HashSet<>(cells);
        for (BlockPos pos : cells) {
            Hold hold = hold(owner, pos, origin, expiry, own);
            // BODY fails unless bodies are ignored; placeCells ignores them when a clear wait is
            // given, leaving placePending to wait for the body to move.
            if (hold == Hold.NO || (hold == Hold.BODY && !ignoreBodies)) {
                return false;
            }
        }
        return true;
    }

    public @Nullable Formation placeFormation(UUID owner,
                                              Kind kind,
                                              BlockPos anchor,
                                              Direction.Axis axis,
                                              BlockPos origin,
                                              long expiry,
                                              int seed) {
        // born -1 tells placeCells to use the current tick, and clearWait 0 means a living body in
        // any cell refuses the whole formation.
        return placeFormation(owner, kind, anchor, axis, origin, -1L, expiry, seed, 0);
    }

    public @Nullable Formation placeFormation(UUID owner,
                                              Kind kind,
                                              BlockPos anchor,
                                              Direction.Axis axis,
                                              BlockPos origin,
                                              long born,
                                              long expiry,
                                              int seed,
                                              int clearWait) {
        return placeFormation(owner, kind, anchor, axis, axisYaw(axis), origin, born, expiry, seed, clearWait);
    }

    public @Nullable Formation placeFormation(UUID owner,
                                              Kind kind,
                                              BlockPos anchor,
                                              Direction.Axis axis,
                                              float yaw,
                                              BlockPos origin,
                                              long born,
                                              long expiry,
                                              int seed,
                                              int clearWait) {
        // Only a rampart keeps a free yaw; every other kind takes the axis yaw, the same value
        // load recomputes, so saved layouts compare equal to rebuilt ones.
        if (kind != Kind.RAMPART) {
            yaw = axisYaw(axis);
        }
        if (level == null || owner == null || anchor == null || origin == null || axis == Direction.Axis.Y) {
            return null;
        }
        return placeCells(owner, kind, anchor, axis, yaw, origin, born, expiry, seed, clearWait,
                layout(kind, anchor, axis, yaw));
    }

    /**
     * Places a rampart, leaving out the cells the owner's other live formations already hold;
     * the anchor is always kept.
     */
    public @Nullable Formation placeJoined(UUID owner,
                                           BlockPos anchor,
                                           float yaw,
                                           BlockPos origin,
                                           long expiry,
                                           int seed,
                                           int clearWait) {
        if (level == null || owner == null || anchor == null || origin == null) {
            return null;
        }
        List<BlockPos> cells = new ArrayList<>(
                layout(Kind.RAMPART, anchor, Direction.Axis.X, yaw));
        // Cells of the owner's formations not being removed, including ones still queued, are
        // dropped from the new rampart, except its anchor; the trimmed list differs from layout,
        // so save stores Cells for it.
        Set<BlockPos> theirs = new HashSet<>();
        for (Formation other : formations.values()) {
            if (owner.equals(other.owner) && other.removal == Cause.NONE) {
                theirs.addAll(other.cells);
            }
        }
        cells.removeIf(pos -> !pos.equals(anchor) && theirs.contains(pos));
        return placeCells(owner,
                Kind.RAMPART,
                anchor,
                Direction.Axis.X,
                yaw,
                origin,
                -1L,
                expiry,
                seed,
                clearWait,
                cells);
    }

    private @Nullable Formation placeCells(UUID owner,
                                           Kind kind,
                                           BlockPos anchor,
                                           Direction.Axis axis,
                                           float yaw,
                                           BlockPos origin,
                                           long born,
                                           long expiry,
                                           int seed,
                                           int clearWait,
                                           List<BlockPos> cells) {
        // canPlaceCells sees the final cell list, so a trimmed rampart is checked only on the
        // cells it will place.
        if (!canPlaceCells(owner, cells, origin, expiry, clearWait > 0)) {
            return null;
        }
        long now = level.getGameTime();
        // The deadline counts from now, not from born, so a landed formation keeps its old born
        // tick but gets at most 552 ticks from landing and never more than the expiry it carried.
        long deadline = Math.min(expiry, now + MAX_LIFETIME_TICKS - CLEANUP_TICKS);
        Formation formation = new Formation(nextFormation++,
                owner,
                kind,
                anchor.immutable(),
                axis,
                yaw,
                born < 0 ? now : born,
                seed,
                origin.immutable(),
                cells,
                deadline);
        // Tick until which placePending waits for a body to leave a cell; 0 turns waiting off.
        formation.clearUntil = clearWait > 0 ? now + clearWait : 0L;
        // Registered and queued before any block is set, so set can tag block entities with the id
        // and pending(owner) counts the queued cells from now on.
        formations.put(formation.id, formation);
        formation.pending.addAll(formation.cells);
        setDirty();

        // Place what the budget allows now; the rest stays pending for later ticks.
        placePending(formation);
        // placePending may already have started a FAILED removal; the caller then gets null while
        // later drains finish the cleanup.
        return formation.removal == Cause.NONE ? formation : null;
    }

    /** What a lifted formation carries to where it lands. */
    public record Lifted(Kind kind,
                         Direction.Axis axis,
                         float yaw,
                         long born,
                         long expiresAt,
                         int seed,
                         int hits,
                         int hitSides,
                         BlockPos anchor) {}

    /** Removes a standing formation and returns what is needed to place it again. */
    public @Nullable Lifted lift(UUID owner, long id) {
        return lift(owner, id, FORMATION_MUTATIONS_PER_TICK);
    }

    /**
     * Same as lift, but bounded only by Integer.MAX_VALUE, so every loaded cell whose block change
     * succeeds goes this tick.
     */
    public @Nullable Lifted liftNow(UUID owner, long id) {
        return lift(owner, id, Integer.MAX_VALUE);
    }

    private @Nullable Lifted lift(UUID owner, long id, int budget) {
        Formation formation = formation(id);
        // Only the owner's standing formation can be lifted, so one still being placed or already
        // removing gives null.
        if (formation == null
                || owner == null
                || !formation.owner.equals(owner)
                || !formation.standing()) {
            return null;
        }
        // The snapshot keeps born, expiry, hits and hit sides so land can restore them, together
        // with the old anchor.
        Lifted lifted = new Lifted(formation.kind,
                formation.axis,
                formation.yaw,
                formation.born,
                formation.expiresAt,
                formation.seed,
                formation.hits,
                formation.hitSides,
                formation.anchor);
        // LIFT does not crumble, so no collapse sound or payload goes out; cells this budget
        // leaves are drained by later cleanup ticks.
        begin(formation, Cause.LIFT);
        drain(formation, budget);
        return lifted;
    }

    /** Set a lifted shape back down at a freshly chosen anchor and origin. */
    public @Nullable Formation land(UUID owner, Lifted lifted, BlockPos anchor, BlockPos origin) {
        // clearWait 0, so a body in any cell makes landing fail and null is returned.
        Formation formation = placeFormation(owner,
                lifted.kind(),
                anchor,
                lifted.axis(),
                lifted.yaw(),
                origin,
                lifted.born(),
                lifted.expiresAt(),
                lifted.seed(),
                0);
        // set gave the new blocks zero hits; copying the lifted hits and pushing them to the
        // anchor keeps the damage shown.
        if (formation != null) {
            formation.hits = lifted.hits();
            formation.hitSides = lifted.hitSides();
            showHits(formation);
        }
        return formation;
    }

    /** True if the cell belongs to a formation that is being removed or is gone. */
    public boolean leaving(BlockPos pos) {
        // Stops at the first owner whose map has a formation entry here; a loose entry is passed
        // over and the scan goes on.
        for (LinkedHashMap<BlockPos, Entry> entries : owned.values()) {
            Entry entry = entries.get(pos);
            if (entry != null && entry.formation != 0L) {
                Formation formation = formations.get(entry.formation);
                // A formation no longer in the map counts as leaving too.
                return formation == null || formation.removal != Cause.NONE;
            }
        }
        return false;
    }

    /** The live formation a cell belongs to, if any. */
    public @Nullable Formation formationAt(BlockPos pos) {
        for (LinkedHashMap<BlockPos, Entry> entries : owned.values()) {
            Entry entry = entries.get(pos);
            if (entry != null && entry.formation != 0L) {
                // Goes through formation(id), so a cell of a formation being removed gives null
                // rather than that formation.
                return formation(entry.formation);
            }
        }
        return null;
    }

    /** Counts a hit against a formation. Returns true once it has taken enough to break. */
    public boolean strike(long id, int side) {
        Formation formation = formation(id);
        if (formation == null || !formation.standing()) {
            return false;
        }
        // Hits keep counting past the threshold; hitSides gathers sides as bits 0 to 3, with
        // out-of-range sides clamped, so side 5 sets bit 8 like side 3.
        formation.hits++;
        formation.hitSides |= 1 << Math.clamp(side, 0, 3);
        showHits(formation);
        setDirty();
        // Breaking is left to the caller; strike only reports it. Example: a prison, with
        // hitsToBreak 2, returns true on its second hit.
        return formation.hits >= formation.kind.hitsToBreak;
    }

    /**
     * Only the anchor's block entity carries the hit display; when the anchor chunk is unloaded or
     * no ice block entity stands there, nothing is shown.
     */
    private void showHits(Formation formation) {
        BlockPos pos = formation.anchor;
        if (level == null || !loaded(pos)
                || !(level.getBlockEntity(pos) instanceof DrakeIceBlockEntity ice)) {
            return;
        }
        ice.setHits(formation.hits, formation.hitSides);
        // Resends the same state so clients receive the block entity's new hit data.
        level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), Block.UPDATE_CLIENTS);
    }

    /**
     * Lookup for live use: formations being removed read as absent, though they stay in the map
     * until drained.
     */
    public @Nullable Formation formation(long id) {
        Formation formation = formations.get(id);
        return formation == null || formation.removal != Cause.NONE
                ? null
                : formation;
    }

    /** The owner's formations not yet being removed, including ones still being placed. */
    public List<Formation> occupying(UUID owner) {
        // Does not prune, unlike formations and formationsIncludingRemoval.
        List<Formation> out = new ArrayList<>();
        for (Formation formation : formations.values()) {
            if (formation.owner.equals(owner) && formation.removal == Cause.NONE) {
                out.add(formation);
            }
        }
        return out;
    }

    /**
     * Standing only: removal not started and nothing pending.
     */
    public List<Formation> formations(UUID owner) {
        prune(owner);
        List<Formation> out = new ArrayList<>();
        for (Formation formation : formations.values()) {
            if (formation.owner.equals(owner) && formation.standing()) {
                out.add(formation);
            }
        }
        return out;
    }

    /** All of the owner's formations, including those being removed. */
    public List<Formation> formationsIncludingRemoval(UUID owner) {
        prune(owner);
        return formations.values().stream()
                .filter(formation -> formation.owner.equals(owner))
                .toList();
    }

    /** The owner's nearest standing formation along the segment, skipping {@code ignore}. */
    public @Nullable Formation firstOnSegment(UUID owner, Vec3 from, Vec3 to, long ignore) {
        Formation best = null;
        double bestDistance = Double.MAX_VALUE;
        // Only standing formations are tested, after prune.
        for (Formation formation : formations(owner)) {
            if (formation.id == ignore) {
                continue;
            }
            DrakeIceBox box = formation.box();
            Optional<Vec3> hit = box.clip(from, to);
            // A segment starting inside the box counts as a hit at its start.
            if (box.contains(from)) {
                hit = Optional.of(from);
            }
            if (hit.isEmpty()) {
                continue;
            }
            // The squared distance from the start picks the nearest; a start inside a box gives 0,
            // and ties keep the earlier formation in creation order.
            double d = hit.get().distanceToSqr(from);
            if (d < bestDistance) {
                bestDistance = d;
                best = formation;
            }
        }
        return best;
    }

    /** Lengthens a formation's life, capped at its maximum lifetime. Never shortens it. */
    public void extend(UUID owner, long id, long until) {
        // Nothing happens when the id is not live, belongs to someone else, or already lasts until
        // the given tick or later.
        Formation formation = formation(id);
        if (formation == null || !formation.owner.equals(owner) || formation.expiresAt >= until) {
            return;
        }
        // The cap counts from born. Example: born at 1000 with until 2000 gives an expiry of 1552.
        long limit = formation.born + MAX_LIFETIME_TICKS - CLEANUP_TICKS;
        formation.expiresAt = Math.min(until, limit);
        LinkedHashMap<BlockPos, Entry> entries = owned.get(owner);
        if (entries != null) {
            // Each placed cell's entry, and its block entity where the block still matches, gets
            // the new expiry; cells still pending get it when placed, since placePending passes
            // formation.expiresAt to set.
            for (BlockPos pos : formation.cells) {
                Entry entry = entries.get(pos);
                if (entry == null) {
                    continue;
                }
                entry.expiresAt = formation.expiresAt;
                if (loaded(pos) && level.getBlockEntity(pos) instanceof DrakeIceBlockEntity ice
                        && ice.matches(owner, entry.token, entry.originalSnowLayers)) {
                    ice.extendExpiry(formation.expiresAt);
                    level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), Block.UPDATE_CLIENTS);
                }
            }
        }
        setDirty();
    }

    /** Starts removing a formation this owner still holds. */
    public @Nullable Formation shatterFormation(UUID owner, long id, Cause cause) {
        // A formation already being removed gives null here, unlike shatterFormationNow.
        Formation formation = formations.get(id);
        if (formation == null
                || owner == null
                || !formation.owner.equals(owner)
                || formation.removal != Cause.NONE) {
            return null;
        }
        begin(formation, cause);
        drain(formation); // Remove the first cells right away.
        return formation;
    }

    /** Removes the owner's formation at once, without a mutation budget. */
    public @Nullable Formation shatterFormationNow(UUID owner, long id, Cause cause) {
        Formation formation = formations.get(id);
        if (formation == null || owner == null || !formation.owner.equals(owner)) {
            return null;
        }
        // begin does nothing for a formation already removing, so this also finishes a removal in
        // progress; only unloaded cells or failed block changes remain for later ticks.
        begin(formation, cause);
        drain(formation, Integer.MAX_VALUE);
        return formation;
    }

    /** Removes the owner's loose cells inside the box at once, top cells first. */
    public void shatterLooseNow(UUID owner, AABB box) {
        LinkedHashMap<BlockPos, Entry> entries = owned.get(owner);
        if (entries == null) {
            return;
        }
        // Snapshot of loose cells whose block box touches the given box, highest first. No prune
        // runs; remove drops any entry whose block no longer matches.
        List<Entry> cells = entries.values().stream()
                .filter(e -> e.formation == 0L && new AABB(e.pos).intersects(box))
                .sorted(Comparator.comparingInt((Entry e) -> e.pos.getY()).reversed())
                .toList();
        // A cap removed here may come up again later in the list; remove then finds no match and
        // returns false.
        for (Entry entry : cells) {
            Entry cap = entries.get(entry.pos.above());
            if (cap != null && cap.formation == 0L) {
                // Take the loose cell above along with it.
                remove(owner, cap, false, Integer.MAX_VALUE);
            }
            remove(owner, entry, false, Integer.MAX_VALUE);
        }
    }

    /**
     * Removes up to {@code limit} of the owner's loose cells within the radius, nearest first,
     * and returns how many were removed.
     */
    public int shatter(UUID owner, Vec3 centre, double radius, int limit) {
        if (level == null
                || owner == null
                || centre == null
                || !Double.isFinite(radius)
                || radius <= 0D
                || limit <= 0) {
            return 0;
        }
        prune(owner);
        LinkedHashMap<BlockPos, Entry> entries = owned.get(owner);
        if (entries == null) {
            return 0;
        }
        // The radius is capped at MAX_DISTANCE; only loaded loose cells count, nearest to the
        // centre first.
        double boundedRadius = Math.min(radius, MAX_DISTANCE);
        List<Entry> candidates = entries.values().stream()
                .filter(entry -> entry.formation == 0L
                        && loaded(entry.pos)
                        && Vec3.atCenterOf(entry.pos).distanceToSqr(centre) <= boundedRadius * boundedRadius)
                .sorted(Comparator.comparingDouble(entry ->
                        Vec3.atCenterOf(entry.pos).distanceToSqr(centre)))
                .toList();
        int removed = 0;
        for (Entry entry : candidates) {
            // remaining uses the four-change loose budget, so a call removes at most four cells
            // per tick even with a larger limit, and fewer if the owner already made changes this
            // tick.
            if (removed >= limit || remaining(owner) == 0) {
                break;
            }
            // Remove the loose cell above first so it is not left floating.
            Entry cap = entries.get(entry.pos.above());
            // The cap may lie outside the radius; it is still removed and counted.
            if (cap != null && cap.formation == 0L && loaded(cap.pos) && matches(owner, cap)) {
                // If the cap cannot be removed, the cell under it is skipped too.
                if (!remove(owner, cap, true)) {
                    continue;
                }
                removed++;
                if (removed >= limit || remaining(owner) == 0) {
                    break;
                }
            }
            // feedback true shows block-break particles for each removed cell.
            if (remove(owner, entry, true)) {
                removed++;
            }
        }
        return removed;
    }

    public void clear(UUID owner) {
        clear(owner, Cause.RESET);
    }

    public void clear(UUID owner, Cause cause) {
        if (level == null || owner == null) {
            return;
        }
        for (Formation formation : new ArrayList<>(formations.values())) {
            if (formation.owner.equals(owner) && formation.removal == Cause.NONE) {
                begin(formation, cause);
            }
        }
        LinkedHashMap<BlockPos, Entry> entries = owned.get(owner);
        if (entries != null) {
            long now = level.getGameTime();
            // Loose and formation entries alike become due now, so cleanupDue blocks new
            // placements until they are gone.
            for (Entry entry : entries.values()) {
                entry.expiresAt = Math.min(entry.expiresAt, now);
            }
        }
        setDirty();
        // Removes what this tick's budget allows; tick's cleanup handles the rest on later ticks.
        cleanup(owner, level.getGameTime());
    }

    public void tick() {
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        // Works on a copy because placePending can drain and delete a formation during the loop.
        for (Formation formation : new ArrayList<>(formations.values())) {
            // Pending cells are placed first, so a formation that finishes here is already
            // standing when the sounds and cleanup run.
            if (formation.removal == Cause.NONE && !formation.pending.isEmpty()) {
                placePending(formation);
            }
            // Warning sounds play only while the anchor's chunk is loaded.
            if (formation.removal == Cause.NONE && loaded(formation.anchor)) {
                voice(formation, now);
            }
        }
        // Owners come from both tracked cells and formations, so a formation with no tracked cells
        // left still gets drained and deleted.
        Set<UUID> owners = new HashSet<>(owned.keySet());
        for (Formation formation : formations.values()) {
            owners.add(formation.owner);
        }
        owners.forEach(owner -> cleanup(owner, now));
    }

    @SubscribeEvent
    public static void afterLevelTick(TickEvent.LevelTickEvent.Post event) {
        // Runs on server levels only, and only when the level's tick rate manager reports normal
        // running.
        if (event.level instanceof ServerLevel server && server.tickRateManager().runsNormally()) {
            get(server).tick();
        }
    }

    private void cleanup(UUID owner, long now) {
        // Pruning first marks formations that lost a cell as BROKEN, so the loop below already
        // drains them.
        prune(owner);
        for (Formation formation : new ArrayList<>(formations.values())) {
            if (!formation.owner.equals(owner)) {
                continue;
            }
            // A formation reaching its expiry starts a LIFETIME removal, which is drained in the
            // same pass.
            if (formation.removal == Cause.NONE && formation.expiresAt <= now) {
                begin(formation, Cause.LIFETIME);
            }
            if (formation.removal != Cause.NONE) {
                // Formations drain before loose cells, and both read the owner's one per-tick
                // tally, so while formation work has made four or more changes this tick no loose
                // cell is removed.
                drain(formation);
            }
        }
        LinkedHashMap<BlockPos, Entry> entries = owned.get(owner);
        if (entries == null) {
            return;
        }
        // Loose cells only, since formation cells go through drain; unloaded cells wait for their
        // chunk, and the oldest expiry goes first.
        List<Entry> due = entries.values().stream()
                .filter(entry -> entry.formation == 0L && entry.expiresAt <= now && loaded(entry.pos))
                .sorted(Comparator.comparingLong(entry -> entry.expiresAt))
                .toList();
        for (Entry entry : due) {
            if (remaining(owner) == 0) {
                break;
            }
            remove(owner, entry, false);
        }
    }

    /**
     * True while any loaded cell of the owner, loose or in a formation, has expired, or any of the
     * owner's formations is being removed; place and canPlaceCells refuse new ice during that
     * time.
     */
    private boolean cleanupDue(UUID owner, long now) {
        LinkedHashMap<BlockPos, Entry> entries = owned.get(owner);
        if (entries != null && entries.values().stream().anyMatch(entry -> entry.expiresAt <= now && loaded(entry.pos))) {
            return true;
        }
        for (Formation formation : formations.values()) {
            if (formation.owner.equals(owner) && formation.removal != Cause.NONE) {
                return true;
            }
        }
        return false;
    }

    private boolean holds(UUID owner, BlockPos pos, BlockPos origin, long expiry, Set<BlockPos> sameFormation) {
        return hold(owner, pos, origin, expiry, sameFormation) == Hold.OK;
    }

    /**
     * Classifies one cell: NO when it cannot hold ice now, BODY when only a living body is in the
     * way, OK otherwise.
     */
    private Hold hold(UUID owner, BlockPos pos, BlockPos origin, long expiry, Set<BlockPos> sameFormation) {
        if (level == null || owner == null || pos == null || origin == null) {
            return Hold.NO;
        }
        long now = level.getGameTime();
        // The cell and the two blocks below it, which the support and stacking checks read, must
        // be loaded; the cell must lie within MAX_DISTANCE of the origin (a squared distance of
        // 576), inside build height and the world border, and the expiry must still be ahead.
        if (expiry <= now || pos.distSqr(origin) > (double) MAX_DISTANCE * MAX_DISTANCE
                || level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)
                || !loaded(pos) || !loaded(pos.below()) || !loaded(pos.below(2))) {
            return Hold.NO;
        }
        // When the owner is an entity found in this level, the cell must also be within
        // MAX_DISTANCE of it; an owner not found here skips this check.
        Entity liveOwner = level.getEntity(owner);
        if (liveOwner != null && liveOwner.position().distanceToSqr(Vec3.atCenterOf(pos)) > (double) MAX_DISTANCE * MAX_DISTANCE) {
            return Hold.NO;
        }
        BlockState original = level.getBlockState(pos);
        // Only air or a snow layer may be replaced, and not where there is fluid; remove puts the
        // snow back from the entry.
        if ((!original.isAir() && !original.is(Blocks.SNOW)) || !level.getFluidState(pos).isEmpty()) {
            return Hold.NO;
        }
        if (!sameFormation.contains(pos.below())) {
            BlockState support = level.getBlockState(pos.below());
            // A cell needs a sturdy block below unless it stands on its own formation.
            if (!support.isFaceSturdy(level, pos.below(), Direction.UP)) {
                return Hold.NO;
            }
            // Formation cells may not stand on drake ice from elsewhere, while loose cells may.
            if (!sameFormation.isEmpty() && support.is(ModBlocks.DRAKE_ICE.get())) {
                return Hold.NO;
            }
        }
        // The body check runs last, so BODY always means every other check passed.
        return intersectsLivingBody(pos) ? Hold.BODY : Hold.OK;
    }

    /**
     * BODY is kept apart from NO so callers can wait for or ignore a body instead of failing.
     */
    private enum Hold {
        OK,
        BODY,
        NO
    }

    /**
     * Snow layers are read before setBlock, since they are what remove puts back; the token is a
     * fresh random UUID tying this entry to this block entity.
     */
    private boolean set(UUID owner, BlockPos pos, long deadline, BlockState state, @Nullable Formation formation) {
        BlockState original = level.getBlockState(pos);
        int originalSnowLayers = original.is(Blocks.SNOW)
                ? original.getValue(SnowLayerBlock.LAYERS)
                : 0;
        UUID token = UUID.randomUUID();
        // A refused block change costs no budget.
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) {
            return false;
        }
        // Counted as soon as the block has changed.
        useMutation(owner);
        if (!(level.getBlockEntity(pos) instanceof DrakeIceBlockEntity ice)) {
            return false;
        }
        ice.assign(owner, token, deadline, originalSnowLayers);
        // Formation blocks also learn the formation id, whether they are the anchor, the kind
        // ordinal, axis, born tick, seed, yaw and current hits.
        if (formation != null) {
            ice.setFormation(formation.id,
                    pos.equals(formation.anchor),
                    formation.kind.ordinal(),
                    formation.axis,
                    formation.born,
                    formation.seed);
            ice.setYaw(formation.yaw);
            ice.setHits(formation.hits, formation.hitSides);
        }
        owned.computeIfAbsent(owner, ignored -> new LinkedHashMap<>())
                .put(pos.immutable(), new Entry(pos.immutable(),
                        token,
                        deadline,
                        originalSnowLayers,
                        formation == null ? 0L : formation.id));
        setDirty();
        return true;
    }

    private void placePending(Formation formation) {
        Set<BlockPos> own = new HashSet<>(formation.cells);
        // Runs until the queue is empty or the owner's tally reaches 16 this tick; the front cell
        // leaves the queue only once it has been placed.
        while (!formation.pending.isEmpty() && remaining(formation.owner, FORMATION_MUTATIONS_PER_TICK) > 0) {
            BlockPos pos = formation.pending.getFirst();
            // Each cell is checked again at placement time, since the world may have changed after
            // canPlace.
            Hold hold = hold(formation.owner, pos, formation.origin, formation.expiresAt, own);
            // While the clear wait lasts, a body in the way pauses the queue until a later tick.
            if (hold == Hold.BODY && level.getGameTime() < formation.clearUntil) {
                return;
            }
            boolean ok = hold == Hold.OK && set(formation.owner,
                    pos,
                    formation.expiresAt,
                    ModBlocks.DRAKE_ICE.get()
                            .defaultBlockState()
                            .setValue(DrakeIceBlock.FORMATION, true),
                    formation);
            // Any other failure, including a body still there after clearUntil, removes the whole
            // formation with FAILED, which plays the collapse sound and sends the payload.
            if (!ok) {
                begin(formation, Cause.FAILED);
                drain(formation);
                return;
            }
            formation.pending.removeFirst();
            setDirty();
        }
    }

    private void voice(Formation formation, long now) {
        // Example: born at 0 and expiring at 400, a formation creaks at tick 368 (92 percent of
        // its life) and rumbles at tick 388.
        long life = Math.max(1L, formation.expiresAt - formation.born);
        Vec3 at = formation.centre();
        if (!formation.creaked && now >= formation.born + life * 92L / 100L) {
            // creaked and rumbled are not saved, so after a reload a due sound can play again.
            formation.creaked = true;
            level.playSound(null, at.x, at.y, at.z, SnowDrakeSounds.SETTLE.get(),
                    SoundSource.HOSTILE, 1.3F, 0.85F);
        }
        if (!formation.rumbled && now >= formation.expiresAt - 12L) {
            formation.rumbled = true;
            level.playSound(null, at.x, at.y, at.z, SnowDrakeSounds.COLLAPSE.get(),
                    SoundSource.HOSTILE, 1.6F, 1.0F);
        }
    }

    private void begin(Formation formation, Cause cause) {
        // Only the first cause sticks; later calls do nothing.
        if (formation.removal != Cause.NONE) {
            return;
        }
        formation.removal = cause;
        // Clearing the queue lets drain finish, since it deletes the formation only when nothing
        // is pending.
        formation.pending.clear();
        setDirty();
        if (cause.crumbles() && level != null) {
            // A lifetime collapse that already rumbled ahead of time plays no second sound.
            Vec3 base = formation.base();
            if (cause != Cause.LIFETIME || !formation.rumbled) {
                level.playSound(null, base.x, base.y + 1.0, base.z, SnowDrakeSounds.COLLAPSE.get(),
                        SoundSource.HOSTILE, 1.6F, 1.0F);
            }
            // The collapse payload goes to DrakeIcePayload.sendNear with a 64-block radius around
            // the base, carrying the id, kind, anchor, axis, cause ordinal, seed and yaw.
            DrakeIcePayload.sendNear(level, new Vec3(base.x, base.y, base.z), 64.0,
                    DrakeIcePayload.collapse(
                            formation.id,
                            formation.kind,
                            formation.anchor,
                            formation.axis,
                            cause.ordinal(),
                            formation.seed)
                            .withYaw(formation.yaw));
        }
    }

    private void drain(Formation formation) {
        drain(formation, FORMATION_MUTATIONS_PER_TICK);
    }

    private void drain(Formation formation, int budget) {
        LinkedHashMap<BlockPos, Entry> entries = owned.get(formation.owner);
        // Order: the anchor first, then cells above the anchor's height from the top down, then
        // the rest in layout order. Example: a prison clears its anchor, then its upper ring, then
        // the rest of the lower ring.
        List<BlockPos> order = new ArrayList<>(formation.cells.size());
        order.add(formation.anchor);
        formation.cells.stream()
                .filter(cell -> !cell.equals(formation.anchor) && cell.getY() > formation.anchor.getY())
                .sorted(Comparator.comparingInt(BlockPos::getY).reversed())
                .forEach(order::add);
        for (BlockPos pos : formation.cells) {
            if (!order.contains(pos)) {
                order.add(pos);
            }
        }
        boolean left = false;
        for (BlockPos pos : order) {
            Entry entry = entries == null ? null : entries.get(pos);
            // Cells never placed or already removed are skipped and do not hold the formation
            // back.
            if (entry == null || entry.formation != formation.id) {
                continue;
            }
            // Unloaded cells keep the formation alive until their chunks load and a later drain
            // removes them.
            if (!loaded(pos)) {
                left = true;
                continue;
            }
            // A failed remove, including one that drops a mismatched entry, also marks work left
            // in this pass.
            if (remaining(formation.owner, budget) == 0 || !remove(formation.owner, entry, false, budget)) {
                left = true;
            }
        }
        // The record goes only when no tracked cell remains and nothing is pending; clearedAt
        // keeps the tick for callers still holding the object.
        if (!left && formation.pending.isEmpty()) {
            formation.clearedAt = level.getGameTime();
            formations.remove(formation.id);
        }
        setDirty();
    }

    /**
     * Default form, bounded by the four-change loose budget.
     */
    private boolean remove(UUID owner, Entry entry, boolean feedback) {
        return remove(owner, entry, feedback, MAX_MUTATIONS_PER_TICK);
    }

    private boolean remove(UUID owner, Entry entry, boolean feedback, int budget) {
        // Returns false without any change when the chunk is unloaded or the budget is spent, so
        // the entry stays for a later try.
        if (!loaded(entry.pos) || remaining(owner, budget) == 0) {
            return false;
        }
        // A block that no longer matches was replaced or broken elsewhere; the entry is dropped
        // and the world left alone.
        if (!matches(owner, entry)) {
            forget(owner, entry.pos);
            return false;
        }
        // The state id is read before the change, for the break particles.
        int stateId = Block.getId(level.getBlockState(entry.pos));
        // Puts back what set found: air for 0, otherwise snow with the stored layer count.
        BlockState restored = entry.originalSnowLayers == 0
                ? Blocks.AIR.defaultBlockState()
                : Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, entry.originalSnowLayers);
        if (!level.setBlock(entry.pos, restored, Block.UPDATE_ALL)) {
            return false;
        }
        useMutation(owner);
        forget(owner, entry.pos);
        if (feedback) {
            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, entry.pos, stateId);
        }
        return true;
    }

    /**
     * A cell is confirmed only when the block, its block entity and that entity's owner, token and
     * snow count all agree.
     */
    private boolean matches(UUID owner, Entry entry) {
        return level.getBlockState(entry.pos).is(ModBlocks.DRAKE_ICE.get())
                && level.getBlockEntity(entry.pos) instanceof DrakeIceBlockEntity ice
                && ice.matches(owner, entry.token, entry.originalSnowLayers);
    }

    private void prune(UUID owner) {
        LinkedHashMap<BlockPos, Entry> entries = owned.get(owner);
        if (entries == null || level == null) {
            return;
        }
        List<Long> broken = new ArrayList<>();
        // Entries in unloaded chunks are kept, since their blocks cannot be checked.
        boolean changed = entries.values().removeIf(entry -> {
            boolean gone = loaded(entry.pos) && !matches(owner, entry);
            if (gone && entry.formation != 0L) {
                broken.add(entry.formation);
            }
            return gone;
        });
        if (entries.isEmpty()) {
            owned.remove(owner);
        }
        // A formation that lost a cell starts a BROKEN removal, which crumbles; prune runs from
        // count, positions, formations, shatter and cleanup, so even reading can start removals.
        for (long id : broken) {
            Formation formation = formations.get(id);
            if (formation != null && formation.removal == Cause.NONE) {
                begin(formation, Cause.BROKEN);
            }
        }
        if (changed) {
            setDirty();
        }
    }

    private void forget(UUID owner, BlockPos pos) {
        LinkedHashMap<BlockPos, Entry> entries = owned.get(owner);
        if (entries == null) {
            return;
        }
        entries.remove(pos);
        if (entries.isEmpty()) {
            owned.remove(owner);
        }
        setDirty();
    }

    /**
     * Counts queued cells across the owner's formations; begin clears the queue, so removing
     * formations add nothing.
     */
    private int pending(UUID owner) {
        int n = 0;
        for (Formation formation : formations.values()) {
            if (formation.owner.equals(owner)) {
                n += formation.pending.size();
            }
        }
        return n;
    }

    private boolean loaded(BlockPos pos) {
        return level.hasChunkAt(pos);
    }

    private int remaining(UUID owner) {
        return remaining(owner, MAX_MUTATIONS_PER_TICK);
    }

    /**
     * Clears every owner's tally when the game time differs from budgetTick, then returns what is
     * left of the given budget. All budgets share one tally: after ten formation changes,
     * remaining(owner, 16) is 6 and remaining(owner) is 0.
     */
    private int remaining(UUID owner, int budget) {
        if (budgetTick != level.getGameTime()) {
            budgetTick = level.getGameTime();
            mutations.clear();
        }
        return Math.max(0, budget - mutations.getOrDefault(owner, 0));
    }

    private void useMutation(UUID owner) {
        mutations.merge(owner, 1, Integer::sum);
    }

    private boolean intersectsLivingBody(BlockPos pos) {
        AABB cell = new AABB(pos);
        // Search wide enough to find large bodies whose boxes reach into the cell.
        for (Entity entity : level.getEntities((Entity) null, cell.inflate(12.0), DrakeIceField::livingCollider)) {
            // Uses each entity's own box, so a part is matched by the part's box even though its
            // parent decides whether it counts.
            if (entity.getBoundingBox().intersects(cell)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parts of multipart entities are judged by their parent: they count when the parent is a
     * living entity that is neither removed nor a spectator.
     */
    private static boolean livingCollider(Entity entity) {
        Entity body = entity instanceof PartEntity<?> part ? part.getParent() : entity;
        return body instanceof LivingEntity
                && !body.isRemoved()
                && !body.isSpectator();
    }

    public static DrakeIceField load(CompoundTag tag, HolderLookup.Provider registries) {
        DrakeIceField field = new DrakeIceField();
        for (Tag raw : tag.getList("Ice", Tag.TAG_COMPOUND)) {
            CompoundTag node = (CompoundTag) raw;
            // Entries lacking owner, token, position or expiry are dropped; a missing Formation
            // reads as 0, making the cell loose.
            if (!node.hasUUID("Owner") || !node.hasUUID("Token") || !node.contains("Pos", Tag.TAG_LONG)
                    || !node.contains("ExpiresAt", Tag.TAG_LONG)) {
                continue;
            }
            UUID owner = node.getUUID("Owner");
            BlockPos pos = BlockPos.of(node.getLong("Pos"));
            field.owned.computeIfAbsent(owner, ignored -> new LinkedHashMap<>())
                    .put(pos, new Entry(pos,
                            node.getUUID("Token"),
                            node.getLong("ExpiresAt"),
                            DrakeIceBlockEntity.readOriginalSnowLayers(node),
                            node.getLong("Formation")));
        }
        for (Tag raw : tag.getList("Formations", Tag.TAG_COMPOUND)) {
            CompoundTag node = (CompoundTag) raw;
            if (!node.hasUUID("Owner") || !node.contains("Id", Tag.TAG_LONG)) {
                continue;
            }
            // Kind and Removal ordinals are clamped into range, so an out-of-range value becomes
            // the nearest end constant rather than failing.
            Kind kind = Kind.values()[Math.clamp(node.getInt("Kind"), 0, Kind.values().length - 1)];
            // Axis 2 means Z and anything else reads as X, matching what save writes.
            Direction.Axis axis = node.getInt("Axis") == 2 ? Direction.Axis.Z : Direction.Axis.X;
            BlockPos anchor = BlockPos.of(node.getLong("Anchor"));
            float yaw = kind == Kind.RAMPART ? node.getFloat("Yaw") : axisYaw(axis);
            // Cells are stored only when they differ from the layout, as with a trimmed rampart;
            // otherwise they are rebuilt.
            List<BlockPos> cells = node.contains("Cells", Tag.TAG_LONG_ARRAY)
                    ? Arrays.stream(node.getLongArray("Cells")).mapToObj(BlockPos::of).toList()
                    : layout(kind, anchor, axis, yaw);
            // Fields not read here, such as clearUntil, clearedAt and the sound flags, start at
            // their defaults.
            Formation formation = new Formation(node.getLong("Id"),
                    node.getUUID("Owner"),
                    kind,
                    anchor,
                    axis,
                    yaw,
                    node.getLong("Born"),
                    node.getInt("Seed"),
                    BlockPos.of(node.getLong("Origin")),
                    cells,
                    node.getLong("ExpiresAt"));
            formation.removal = Cause.values()[Math.clamp(node.getInt("Removal"), 0, Cause.values().length - 1)];
            formation.hits = node.getInt("Hits");
            formation.hitSides = node.getInt("HitSides");
            for (long p : node.getLongArray("Pending")) {
                formation.pending.add(BlockPos.of(p));
            }
            field.formations.put(formation.id, formation);
        }
        // The next id is at least 1 and above every loaded id, so new formations do not reuse one.
        field.nextFormation = Math.max(1L, tag.getLong("NextFormation"));
        for (long id : field.formations.keySet()) {
            field.nextFormation = Math.max(field.nextFormation, id + 1L);
        }
        return field;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // One flat list of entries, each tagged with its owner.
        owned.forEach((owner, entries) -> entries.values().forEach(entry -> {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putUUID("Owner", owner);
            entryTag.putUUID("Token", entry.token);
            entryTag.putLong("Pos", entry.pos.asLong());
            entryTag.putLong("ExpiresAt", entry.expiresAt);
            entryTag.putInt("OriginalSnowLayers", entry.originalSnowLayers);
            // Formation is written only for formation cells; load reads its absence as 0.
            if (entry.formation != 0L) {
                entryTag.putLong("Formation", entry.formation);
            }
            list.add(entryTag);
        }));
        tag.put("Ice", list);
        ListTag shapes = new ListTag();
        for (Formation formation : formations.values()) {
            CompoundTag node = new CompoundTag();
            node.putLong("Id", formation.id);
            node.putUUID("Owner", formation.owner);
            node.putInt("Kind", formation.kind.ordinal());
            node.putInt("Axis", formation.axis == Direction.Axis.Z ? 2 : 0);
            // Yaw is stored only for ramparts; load recomputes the others from the axis.
            if (formation.kind == Kind.RAMPART) {
                node.putFloat("Yaw", formation.yaw);
            }
            node.putLong("Anchor", formation.anchor.asLong());
            node.putLong("Origin", formation.origin.asLong());
            node.putLong("Born", formation.born);
            node.putLong("ExpiresAt", formation.expiresAt);
            node.putInt("Seed", formation.seed);
            node.putInt("Removal", formation.removal.ordinal());
            node.putInt("Hits", formation.hits);
            node.putInt("HitSides", formation.hitSides);
            node.put("Pending", new LongArrayTag(formation.pending.stream().mapToLong(BlockPos::asLong).toArray()));
            // Cells are written only when they differ from the recomputed layout.
            if (!formation.cells.equals(layout(formation.kind, formation.anchor, formation.axis, formation.yaw))) {
                node.put("Cells", new LongArrayTag(formation.cells.stream().mapToLong(BlockPos::asLong).toArray()));
            }
            shapes.add(node);
        }
        tag.put("Formations", shapes);
        tag.putLong("NextFormation", nextFormation);
        return tag;
    }

    private static final String DATA_NAME = "bestiary_unbound_drake_ice";
    /**
     * Builds an empty field or loads a saved one; the third argument, the data fixer type, is
     * null.
     */
    private static final SavedData.Factory<DrakeIceField> FACTORY =
            new SavedData.Factory<>(DrakeIceField::new, DrakeIceField::load, null);

    /** One serialized shape: what exists, for whom, and when it expires. */
    public static final class Formation {
        public final long id;
        public final UUID owner;
        public final Kind kind;
        public final BlockPos anchor;
        public final Direction.Axis axis;
        public final float yaw;
        public final long born;
        public final int seed;
        /**
         * The position placement distances are measured from; it stays fixed for the formation's
         * life.
         */
        final BlockPos origin;
        /**
         * All cells in placement order, as an unmodifiable copy.
         */
        final List<BlockPos> cells;
        /**
         * Cells not yet placed, front first; placePending removes each after placing it, and begin
         * clears the rest.
         */
        final List<BlockPos> pending = new ArrayList<>();
        /**
         * Deadline shared with every cell entry; extend may raise it.
         */
        long expiresAt;
        Cause removal = Cause.NONE;
        boolean creaked;
        boolean rumbled;
        int hits;
        /**
         * Bit mask of struck sides 0 to 3, set by strike.
         */
        int hitSides;
        /**
         * Tick until which placePending waits for bodies; 0 means no wait.
         */
        long clearUntil;
        /**
         * Game time when drain deleted the formation, -1 before that.
         */
        private long clearedAt = -1L;
        public float chill;
        public long chillTouched = -1L;
        public Vec3 chillPush = Vec3.ZERO;
        public int chillStage;
        public long primedAt = -1L;

        Formation(long id, UUID owner, Kind kind, BlockPos anchor, Direction.Axis axis, float yaw,
                  long born, int seed, BlockPos origin, List<BlockPos> cells, long expiresAt) {
            this.id = id;
            this.owner = owner;
            this.kind = kind;
            this.anchor = anchor;
            this.axis = axis;
            this.yaw = yaw;
            this.born = born;
            this.seed = seed;
            this.origin = origin;
            // The cells are copied into an unmodifiable list, so later changes to the caller's
            // list, such as placeJoined's, do not reach it.
            this.cells = List.copyOf(cells);
            this.expiresAt = expiresAt;
        }

        public AABB volume() {
            return DrakeIceField.volume(kind, anchor, axis, yaw);
        }

        public DrakeIceBox box() {
            return DrakeIceField.box(kind, anchor, axis, yaw);
        }

        /** The bottom centre of the shape; for a prison, the centre of its ring. */
        public Vec3 base() {
            return Vec3.atBottomCenterOf(kind == Kind.PRISON ? prisonCentre(anchor) : anchor);
        }

        /**
         * Halfway up the bounding volume: a pillar's centre is 1.525 above its base, a prison's
         * 1.4.
         */
        public Vec3 centre() {
            return base().add(0, volume().getYsize() * 0.5, 0);
        }

        /**
         * The open ground inside a prison. Everything the shape owns is a wall; this is the
         * floor it encloses. Other shapes have no interior.
         */
        public AABB interior() {
            return kind == Kind.PRISON
                    ? DrakeIceField.interior(anchor)
                    : new AABB(base(), base());
        }

        public int hits() {
            return hits;
        }

        public long expiresAt() {
            return expiresAt;
        }

        public long clearedAt() {
            return clearedAt;
        }

        public List<BlockPos> cells() {
            return cells;
        }

        /**
         * Removal not started and every cell placed; lift, strike and firstOnSegment accept only
         * such formations.
         */
        public boolean standing() {
            return removal == Cause.NONE && pending.isEmpty();
        }

        /**
         * Unit direction of the shape's length; a rampart asks its turned box, others follow the
         * axis.
         */
        public Vec3 along() {
            if (kind == Kind.RAMPART) {
                return box().along();
            }
            return axis == Direction.Axis.X ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 0.0, 1.0);
        }
    }

    /**
     * One tracked cell: the token and snow count must match its block entity, formation 0 means a
     * loose cell, and only the expiry changes after creation.
     */
    private static final class Entry {
        final BlockPos pos;
        final UUID token;
        final int originalSnowLayers;
        final long formation;
        long expiresAt;

        Entry(BlockPos pos, UUID token, long expiresAt, int originalSnowLayers, long formation) {
            this.pos = pos;
            this.token = token;
            this.expiresAt = expiresAt;
            this.originalSnowLayers = originalSnowLayers;
            this.formation = formation;
        }
    }
}
