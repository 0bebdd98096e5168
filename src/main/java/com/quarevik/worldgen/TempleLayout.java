/*
 * Holds the fixed geometry of the temple in local coordinates measured from an entry point, and
 * maps positions between that local space and the world under a Rotation. worldPos turns a local
 * offset about the local origin and adds the entry; localPos subtracts the entry and applies the
 * inverse turn, so the two undo each other. Layout versions 2 and 3 pick the sanctuary boxes and
 * any other value is treated as version 1. A null Rotation counts as NONE in every method.
 */
package com.quarevik.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

public final class TempleLayout {
    public static final int LEGACY_VERSION = 1;
    public static final int SANCTUARY_VERSION = 2;
    public static final int QUARRY_VERSION = 3;

    public static final BlockPos QUARRY_BOUNDS_MIN = new BlockPos(-72, -64, -10);
    public static final int QUARRY_SURFACE_OFFSET = 12;
    public static final BlockPos QUARRY_BOUNDS_MAX_EXCLUSIVE = new BlockPos(72, 25, 244);

    /**
     * Only 2 and 3 give true, so 0, negative and unknown versions all fall into the legacy case.
     */
    public static boolean isSanctuary(int version) {
        return version == SANCTUARY_VERSION || version == QUARRY_VERSION;
    }

    public static final BlockPos ENTRY = BlockPos.ZERO;
    public static final BlockPos SANCTUARY_CENTER = new BlockPos(0, -60, 184);
    public static final BlockPos SANCTUARY_BOUNDS_MIN = new BlockPos(-72, -64, -16);
    public static final BlockPos SANCTUARY_BOUNDS_MAX_EXCLUSIVE = new BlockPos(72, 15, 244);
    public static final BlockPos SANCTUARY_THRESHOLD_MIN = new BlockPos(-9, -60, 132);
    public static final BlockPos SANCTUARY_THRESHOLD_MAX = new BlockPos(10, -52, 141);
    public static final BlockPos HALL_CENTER = new BlockPos(0, -60, 200);
    public static final BlockPos START_ANCHOR = new BlockPos(0, 0, 112);
    public static final BlockPos BOUNDS_MIN = new BlockPos(-52, -73, -16);
    public static final BlockPos BOUNDS_MAX_EXCLUSIVE = new BlockPos(52, 15, 244);
    public static final int HALL_ROOF_Y = -16;
    public static final BlockPos HALL_THRESHOLD_MIN = new BlockPos(-10, -60, 161);
    public static final BlockPos HALL_THRESHOLD_MAX = new BlockPos(10, -52, 170);
    /**
     * Each coordinate is one more than HALL_THRESHOLD_MAX, so this is the same hall box written
     * with an exclusive upper corner.
     */
    public static final BlockPos HALL_THRESHOLD_MAX_EXCLUSIVE = new BlockPos(11, -51, 171);

    /**
     * These aliases point at the same BlockPos instances as the constants they copy.
     */
    public static final BlockPos TEMPLE_BOUNDS_MIN = BOUNDS_MIN;
    public static final BlockPos TEMPLE_BOUNDS_MAX_EXCLUSIVE = BOUNDS_MAX_EXCLUSIVE;
    public static final BlockPos HALL_TRIGGER_MIN = HALL_THRESHOLD_MIN;
    public static final BlockPos HALL_TRIGGER_MAX = HALL_THRESHOLD_MAX;
    public static final BlockPos HALL_TRIGGER_MAX_EXCLUSIVE = HALL_THRESHOLD_MAX_EXCLUSIVE;

    private TempleLayout() {
    }

    /**
     * Example: 3 stays 3, while 0 or 7 become 1.
     */
    public static int normalizeVersion(int version) {
        return isSanctuary(version) ? version : LEGACY_VERSION;
    }

    public static BlockPos hallCenter(int version) {
        return isSanctuary(version) ? SANCTUARY_CENTER : HALL_CENTER;
    }

    /**
     * Both corners are inclusive. The sanctuary box spans x -9..10, y -60..-52 and z 132..141;
     * non-sanctuary versions use the legacy hall box instead.
     */
    public static boolean isHallThreshold(BlockPos local, int version) {
        if (!isSanctuary(version)) {
            return isHallThreshold(local);
        }

        return local.getX() >= SANCTUARY_THRESHOLD_MIN.getX()
                && local.getX() <= SANCTUARY_THRESHOLD_MAX.getX()
                && local.getY() >= SANCTUARY_THRESHOLD_MIN.getY()
                && local.getY() <= SANCTUARY_THRESHOLD_MAX.getY()
                && local.getZ() >= SANCTUARY_THRESHOLD_MIN.getZ()
                && local.getZ() <= SANCTUARY_THRESHOLD_MAX.getZ();
    }

    /**
     * Places a local tile coordinate in the generated temple's world coordinate space.
     */
    public static BlockPos worldPos(BlockPos entry, Rotation rotation, int x, int y, int z) {
        // Example: local (1, 0, 5) with CLOCKWISE_90 turns into (-5, 0, 1), and an entry of (100,
        // 64, 200) then gives the world position (95, 64, 201).
        BlockPos localFromEntry = rotate(new BlockPos(x, y, z), normalize(rotation));
        return entry.offset(localFromEntry.getX(), localFromEntry.getY(), localFromEntry.getZ());
    }

    public static BlockPos worldPos(BlockPos entry, Rotation rotation, BlockPos local) {
        return worldPos(entry, rotation, local.getX(), local.getY(), local.getZ());
    }

    /**
     * Converts a generated-world position back to stable local template coordinates.
     */
    public static BlockPos localPos(BlockPos entry, Rotation rotation, int x, int y, int z) {
        // Continuing the worldPos example: (95, 64, 201) minus the entry gives (-5, 0, 1), and the
        // inverse turn COUNTERCLOCKWISE_90 maps (x, z) to (z, -x), which gives back (1, 0, 5).
        BlockPos relativeWorld = new BlockPos(x - entry.getX(), y - entry.getY(), z - entry.getZ());
        return rotate(relativeWorld, inverse(normalize(rotation)));
    }

    public static BlockPos localPos(BlockPos entry, Rotation rotation, BlockPos world) {
        return localPos(entry, rotation, world.getX(), world.getY(), world.getZ());
    }

    /**
     * Converts the start anchor of the template into world coordinates.
     */
    public static BlockPos anchorPos(BlockPos entry, Rotation rotation) {
        return worldPos(entry, rotation, START_ANCHOR);
    }

    /**
     * Inverse of anchorPos. Example: with CLOCKWISE_180, START_ANCHOR (0, 0, 112) turns into (0,
     * 0, -112), so the entry is the anchor moved by +112 on z.
     */
    public static BlockPos entryPos(BlockPos anchor, Rotation rotation) {
        BlockPos rotatedOffset = rotate(START_ANCHOR, normalize(rotation));
        return anchor.offset(-rotatedOffset.getX(), -rotatedOffset.getY(), -rotatedOffset.getZ());
    }

    /**
     * The minimum corner is inclusive and the maximum corner exclusive on every axis.
     */
    public static boolean isInsideBounds(BlockPos local) {
        return local.getX() >= BOUNDS_MIN.getX()
                && local.getY() >= BOUNDS_MIN.getY()
                && local.getZ() >= BOUNDS_MIN.getZ()
                && local.getX() < BOUNDS_MAX_EXCLUSIVE.getX()
                && local.getY() < BOUNDS_MAX_EXCLUSIVE.getY()
                && local.getZ() < BOUNDS_MAX_EXCLUSIVE.getZ();
    }

    public static boolean isHallThreshold(BlockPos local) {
        return local.getX() >= HALL_THRESHOLD_MIN.getX()
                && local.getY() >= HALL_THRESHOLD_MIN.getY()
                && local.getZ() >= HALL_THRESHOLD_MIN.getZ()
                && local.getX() <= HALL_THRESHOLD_MAX.getX()
                && local.getY() <= HALL_THRESHOLD_MAX.getY()
                && local.getZ() <= HALL_THRESHOLD_MAX.getZ();
    }

    /**
     * Converts the world position to local space first, then always tests the legacy hall box,
     * whatever layout version the temple has.
     */
    public static boolean isHallThreshold(BlockPos entry, Rotation rotation, BlockPos world) {
        return isHallThreshold(localPos(entry, rotation, world));
    }

    /**
     * Turns the position about the Y axis through the local origin, leaving Y unchanged. NONE and
     * null return the same instance that was passed in.
     */
    public static BlockPos rotate(BlockPos local, Rotation rotation) {
        return switch (normalize(rotation)) {
            case CLOCKWISE_90 -> new BlockPos(-local.getZ(), local.getY(), local.getX());
            case CLOCKWISE_180 -> new BlockPos(-local.getX(), local.getY(), -local.getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(local.getZ(), local.getY(), -local.getX());
            default -> local;
        };
    }

    /**
     * CLOCKWISE_180 is its own inverse and NONE needs no turn, so both fall through to the default
     * case unchanged.
     */
    private static Rotation inverse(Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> rotation;
        };
    }

    private static Rotation normalize(Rotation rotation) {
        return rotation == null ? Rotation.NONE : rotation;
    }
}
