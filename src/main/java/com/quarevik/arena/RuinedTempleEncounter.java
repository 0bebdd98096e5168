/*
 * Each call to tickPlayer checks an eligible player against the ruined-temple boss encounter. It
 * first finds any temple structure covering the player from already-loaded chunks and registers it
 * in RuinedTempleSavedData. Then, for every stored temple in the dimension whose hall threshold
 * contains the player, it tries a trigger. tryTrigger either hands sanctuary layouts to
 * SanctuaryEncounter or, once the hall is loaded and no live scorpion is bound or present, checks
 * the floor and occupancy and spawns and claims a Crystal Scorpion. Record changes are persisted
 * by calling markDirty on the shared saved data.
 */
package com.quarevik.arena;

import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.registry.ModEntities;
import com.quarevik.worldgen.ModTempleStructures;
import com.quarevik.worldgen.TempleLayout;
import com.quarevik.worldgen.TemplePiece;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Spawns the Crystal Scorpion boss when an eligible player enters a temple hall. */
public final class RuinedTempleEncounter {
    private RuinedTempleEncounter() {
    }

    public record TempleLocation(BlockPos entry, Rotation rotation, int layoutVersion) {
        // Without an explicit version the original layout (version 1) is assumed.
        public TempleLocation(BlockPos entry, Rotation rotation) {
            this(entry, rotation, 1);
        }

        /**
         * Both constructors pass through here, so a null entry becomes BlockPos.ZERO, a null
         * rotation becomes NONE and every version is normalised by TempleLayout.
         */
        public TempleLocation {
            entry = entry == null ? BlockPos.ZERO : entry.immutable();
            rotation = rotation == null ? Rotation.NONE : rotation;
            layoutVersion = TempleLayout.normalizeVersion(layoutVersion);
        }
    }

    public static boolean isEligibleTriggerPlayer(Player player) {
        return player != null && RuinedTempleEncounterRules.isEligible(player.isAlive(),
                player.isSpectator(), player.isCreative());
    }

    /**
     * The player's world position is converted into temple-local coordinates from the record's
     * entry and rotation, so one threshold definition serves every rotation.
     */
    public static boolean isInsideThreshold(RuinedTempleSavedData.TempleRecord record,
            BlockPos playerPosition) {
        if (record == null || playerPosition == null) return false;
        BlockPos local = TempleLayout.localPos(record.entry(), record.rotation(), playerPosition);
        return TempleLayout.isHallThreshold(local, record.layoutVersion());
    }

    public static Optional<TempleLocation> discover(ServerLevel level, BlockPos playerPosition) {
        // Keyed lookup; never iterates the whole structure registry.
        if (level == null || playerPosition == null) return Optional.empty();
        Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        Structure temple = structures.get(ModTempleStructures.STRUCTURE_KEY);
        if (temple == null) return Optional.empty();
        ServerChunkCache chunkSource = level.getChunkSource();
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds toward
        // negative infinity, so x=-1 lands in chunk -1. getChunkNow returns null for a chunk that
        // is not loaded, so discovery never forces chunk loading.
        LevelChunk current = chunkSource.getChunkNow(playerPosition.getX() >> 4, playerPosition.getZ() >> 4);
        if (current == null) return Optional.empty();

        // The structure start usually lives in a single chunk; the current chunk's references
        // point to the chunks holding starts whose pieces reach into it.
        Optional<TempleLocation> local = locationInStart(current.getStartForStructure(temple), playerPosition);
        if (local.isPresent()) return local;
        for (Long reference : current.getReferencesForStructure(temple)) {
            ChunkPos chunkPos = new ChunkPos(reference);
            LevelChunk referenceChunk = chunkSource.getChunkNow(chunkPos.x, chunkPos.z);
            if (referenceChunk == null) continue;
            Optional<TempleLocation> source = locationInStart(
                    referenceChunk.getStartForStructure(temple), playerPosition);
            if (source.isPresent()) return source;
        }
        return Optional.empty();
    }

    /**
     * A start counts only when the position lies inside the bounding box of at least one of its
     * pieces. The location then comes from the first TemplePiece, and other piece types are
     * skipped.
     */
    private static Optional<TempleLocation> locationInStart(StructureStart start, BlockPos position) {
        if (start == null || !start.isValid() || start.getPieces().stream()
                .noneMatch(piece -> piece.getBoundingBox().isInside(position))) {
            return Optional.empty();
        }
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof TemplePiece templePiece) {
                return Optional.of(new TempleLocation(templePiece.entry(), templePiece.rotation(),
                        templePiece.layoutVersion()));
            }
        }
        return Optional.empty();
    }

    public static void tickPlayer(ServerLevel level, Player player) {
        if (level == null || !isEligibleTriggerPlayer(player)) return;
        RuinedTempleSavedData data = RuinedTempleSavedData.get(level);
        // Discovery runs before the threshold scan, so a temple entered for the first time can
        // trigger on this same call.
        discover(level, player.blockPosition()).ifPresent(location ->
                data.register(level.dimension(), location.entry(), location.rotation(),
                        location.layoutVersion()));
        BlockPos position = player.blockPosition();
        // Every stored temple in the dimension is tested, not only the one just discovered.
        for (RuinedTempleSavedData.TempleRecord record : data.inDimension(level.dimension())) {
            if (isInsideThreshold(record, position)) tryTrigger(level, data, record);
        }
    }

    public static boolean tryTrigger(ServerLevel level, RuinedTempleSavedData data,
            RuinedTempleSavedData.TempleRecord record) {
        // Claimed records and peaceful difficulty stop the attempt before any world access.
        if (level == null || data == null || record == null
                || record.claimed() || level.getDifficulty() == Difficulty.PEACEFUL) return false;
        if (TempleLayout.isSanctuary(record.layoutVersion())) {
            return SanctuaryEncounter.arm(level, data, record);
        }
        BlockPos center = hallCenter(record);
        BlockPos floor = hallFloor(record);
        AABB exactBoss = bossFootprint(center);
        AABB search = hallSearchBox(center);

        // An unloaded hall is never permission to spawn or to forget a previous boss.
        if (!hasLoadedHall(level, center)) return false;
        // getEntity finds only loaded entities; a live scorpion under the bound UUID is reconciled
        // with the record and blocks a second spawn.
        Entity bound = record.bossUuid() == null ? null : level.getEntity(record.bossUuid());
        if (bound instanceof CrystalScorpionEntity existing && existing.isAlive()) {
            if (record.reconcileExistingBoss(existing.getUUID())) data.markDirty();
            return false;
        }
        // The bound UUID did not resolve to a live scorpion, so the record is asked to clear it,
        // and the data is marked dirty when that reports a change.
        if (record.bossUuid() != null && record.clearUnclaimedBoss()) data.markDirty();
        // Any live scorpion in the wider hall box is adopted, taking the first in the list,
        // instead of spawning another.
        List<CrystalScorpionEntity> scorpions = level.getEntitiesOfClass(CrystalScorpionEntity.class,
                search, Entity::isAlive);
        if (!scorpions.isEmpty()) {
            if (record.reconcileExistingBoss(scorpions.get(0).getUUID())) data.markDirty();
            return false;
        }

        // Creative players still block the spawn here, although they cannot trigger it; only dead
        // and spectating players are ignored.
        boolean occupied = !level.getEntitiesOfClass(Player.class, exactBoss,
                RuinedTempleEncounter::isSpawnBlockingPlayer).isEmpty();
        // Peaceful and chunk loading were already checked above, which is why constant false and
        // true are passed.
        if (!RuinedTempleEncounterRules.canAttempt(false, true, hasClearFloor(level, floor), occupied)) return false;

        // Integer block coordinates put the scorpion on the block corner that the footprint and
        // search boxes are also centred on.
        Vec3 spawn = new Vec3(center.getX(), center.getY(), center.getZ());
        CrystalScorpionEntity scorpion = ModEntities.CRYSTAL_SCORPION.get().create(level);
        if (scorpion == null) return false;
        scorpion.setPos(spawn);
        // The model's north is turned by the temple rotation; NONE keeps NORTH, yaw 180, and
        // CLOCKWISE_90 gives EAST, yaw 270.
        float yaw = record.rotation().rotate(Direction.NORTH).toYRot();
        scorpion.setYRot(yaw);
        scorpion.setYBodyRot(yaw);
        scorpion.setYHeadRot(yaw);
        // If beginEmergence fails, addFreshEntity is never called; either failure discards the
        // entity so no unclaimed scorpion is left.
        if (!scorpion.beginEmergence() || !level.addFreshEntity(scorpion)) {
            scorpion.discard();
            return false;
        }
        // The claim is made only after the scorpion is in the world; a rejected claim removes it
        // so the world and the record agree.
        if (!record.claim(scorpion.getUUID())) {
            scorpion.discard();
            return false;
        }
        data.markDirty();
        return true;
    }

    public static BlockPos hallCenter(RuinedTempleSavedData.TempleRecord record) {
        return TempleLayout.worldPos(record.entry(), record.rotation(), TempleLayout.hallCenter(record.layoutVersion()));
    }

    /**
     * Unlike the record overload, this always uses the fixed HALL_CENTER whatever the layout
     * version.
     */
    public static BlockPos hallCenter(BlockPos entry, Rotation rotation) {
        return TempleLayout.worldPos(entry, rotation, TempleLayout.HALL_CENTER);
    }

    public static BlockPos hallFloor(RuinedTempleSavedData.TempleRecord record) {
        return hallCenter(record).below();
    }

    /**
     * With radius 8 a centre of (100, 64, 200) gives x 92..108, y 63..77 and z 192..208.
     */
    public static AABB bossFootprint(BlockPos hallCenter) {
        int radius = RuinedTempleEncounterRules.BOSS_FOOTPRINT_RADIUS;
        return new AABB(
                hallCenter.getX() - radius, hallCenter.getY() - 1, hallCenter.getZ() - radius,
                hallCenter.getX() + radius, hallCenter.getY() + 13, hallCenter.getZ() + radius);
    }

    /**
     * Same vertical span as the footprint, but 28 blocks each way horizontally, 56 across.
     */
    public static AABB hallSearchBox(BlockPos hallCenter) {
        return new AABB(
                hallCenter.getX() - 28, hallCenter.getY() - 1, hallCenter.getZ() - 28,
                hallCenter.getX() + 28, hallCenter.getY() + 13, hallCenter.getZ() + 28);
    }

    private static boolean isSpawnBlockingPlayer(Player player) {
        return player != null && player.isAlive() && !player.isSpectator();
    }

    /**
     * Both block chunks and entity sections must be loaded, because the entity searches in
     * tryTrigger would otherwise find nothing and a boss could be spawned twice. For a centre x of
     * 100 the span 72..127 covers chunk columns 4 to 7.
     */
    private static boolean hasLoadedHall(ServerLevel level, BlockPos hallCenter) {
        BlockPos min = new BlockPos(hallCenter.getX() - 28, hallCenter.getY() - 1, hallCenter.getZ() - 28);
        BlockPos max = new BlockPos(hallCenter.getX() + 27, hallCenter.getY() + 13, hallCenter.getZ() + 27);
        if (!level.hasChunksAt(min, max)) return false;
        int minChunkX = min.getX() >> 4;
        int maxChunkX = max.getX() >> 4;
        int minChunkZ = min.getZ() >> 4;
        int maxChunkZ = max.getZ() >> 4;
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                if (!level.areEntitiesLoaded(new ChunkPos(x, z).toLong())) return false;
            }
        }
        return true;
    }

    private static boolean hasClearFloor(ServerLevel level, BlockPos hallFloor) {
        int radius = RuinedTempleEncounterRules.BOSS_FOOTPRINT_RADIUS;
        int checked = 0;
        int solid = 0;
        // Upper bounds are exclusive, so radius 8 samples a 16 by 16 grid of 256 cells, at least
        // 192 of which must be real floor.
        for (int x = hallFloor.getX() - radius; x < hallFloor.getX() + radius; x++) {
            for (int z = hallFloor.getZ() - radius; z < hallFloor.getZ() + radius; z++) {
                BlockPos position = new BlockPos(x, hallFloor.getY(), z);
                checked++;
                if (isRealFloor(level, position)) solid++;
            }
        }
        // The block directly under the centre must be floor as well, whatever the ratio.
        if (!RuinedTempleEncounterRules.hasAdequateFloor(solid, checked) || !isRealFloor(level, hallFloor)) return false;
        Vec3 spawn = new Vec3(hallFloor.getX(), hallFloor.getY() + 1.0D, hallFloor.getZ());
        // The scorpion's own bounding box, placed one block above the floor, must not collide with
        // any blocks.
        AABB collision = ModEntities.CRYSTAL_SCORPION.get().getDimensions().makeBoundingBox(spawn);
        return level.noCollision(collision);
    }

    private static boolean isRealFloor(ServerLevel level, BlockPos position) {
        // Air, fluid-filled or waterlogged blocks, and blocks without a sturdy top face all fail.
        return !level.getBlockState(position).is(Blocks.AIR)
                && level.getFluidState(position).isEmpty()
                && level.getBlockState(position).isFaceSturdy(level, position, Direction.UP);
    }
}
