/*
 * Once per second of normally running server time, finds drake nest structures around eligible
 * players and records them in DrakeNestSavedData. It then walks a rotating batch of known nests in
 * each level. For each nest it updates departure, confirms death of a tracked boss found dying,
 * and tries to spawn a new SnowDrakeEntity when an eligible player is close. A spawn must pass the
 * nest's DrakeNestState gate and several world checks, and the new boss carries the nest's tag so
 * a later scan can adopt it again. confirmDeath and cancelDiscarded let other code report a boss's
 * death or removal.
 */
package com.quarevik.arena;

import com.quarevik.entity.SnowDrakeEntity;
import com.quarevik.registry.ModEntities;
import com.quarevik.worldgen.DrakeNestPiece;
import com.quarevik.worldgen.ModDrakeStructures;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Discovers drake nests from loaded structure starts and spawns and tracks their bosses.
 */
public final class DrakeNestEncounters {
    /**
     * Horizontal radius in blocks used both for the chunk load check and for the box searched for
     * existing bosses.
     */
    private static final int CORE_RADIUS = 28;
    /**
     * Per-level batch cursor. Weak keys mean an unloaded level is not kept alive by this map.
     */
    private static final Map<ServerLevel, Integer> CURSORS = new WeakHashMap<>();

    private DrakeNestEncounters() {}

    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(DrakeNestEncounters::tick);
    }

    private static void tick(TickEvent.ServerTickEvent.Post event) {
        // Does nothing while the tick rate manager reports the server is not running normally, and
        // otherwise runs only on every 20th server tick.
        if (!event.getServer().tickRateManager().runsNormally()
                || event.getServer().getTickCount() % 20 != 0) return;

        for (ServerLevel level : event.getServer().getAllLevels()) {
            DrakeNestSavedData data = DrakeNestSavedData.get(level);
            for (Player player : level.players()) {
                // The loaded-chunk check keeps discovery from looking up chunks at unloaded
                // positions.
                if (eligible(player) && level.hasChunkAt(player.blockPosition())) {
                    discover(level, data, player.blockPosition());
                }
            }
            // Copied into a list so the batch can index nests by position.
            List<DrakeNestSavedData.Nest> nests = new ArrayList<>(data.nests());
            if (nests.isEmpty()) continue;

            // Processes at most 32 nests per pass, resuming where the previous pass stopped.
            int index = Math.floorMod(CURSORS.getOrDefault(level, 0), nests.size());
            int batch = Math.min(32, nests.size());
            for (int i = 0; i < batch; i++) {
                // Example: with 40 nests and a stored cursor of 30, indices 30..39 then 0..21 are
                // processed and the cursor becomes 22. floorMod keeps an old cursor in range after
                // the nest count changes.
                DrakeNestSavedData.Nest nest = nests.get((index + i) % nests.size());
                // Any non-spectator counts as present, creative players included, so a creative
                // visitor alone keeps a defeated nest from departing.
                boolean playerNear = level.players().stream().anyMatch(player ->
                        !player.isSpectator() && near(player, nest.center(), 64.0));
                // observePlayers returns true only when the nest switches to departed, which is
                // the only case that needs saving.
                if (nest.state().observePlayers(playerNear)) data.setDirty();
                if (!playerNear) continue;

                UUID bossId = nest.state().boss();
                // Death is only seen when the boss entity is loaded in this level. Confirming it
                // stamps the current game time, which starts the rematch delay.
                Entity bossEntity = bossId == null ? null : level.getEntity(bossId);
                if (bossEntity instanceof SnowDrakeEntity boss
                        && boss.isDeadOrDying()
                        && nest.state().confirmDeath(bossId, level.getGameTime())) {
                    data.setDirty();
                }

                // Unlike playerNear, this excludes dead, creative and spectator players, so those
                // players never cause a spawn.
                boolean groundReachable = level.players().stream().anyMatch(player ->
                        eligible(player) && near(player, nest.center(), 64.0));
                if (groundReachable) trySpawn(level, data, nest);
            }
            // Advances the cursor past this batch so the next pass continues from there.
            CURSORS.put(level, (index + batch) % nests.size());
        }
    }

    /**
     * Registers the nest whose structure piece contains the player, checking the structure start of
     * the player's chunk first and then the starts referenced by that chunk.
     */
    public static void discover(ServerLevel level, DrakeNestSavedData data, BlockPos playerPos) {
        ServerChunkCache chunkSource = level.getChunkSource();
        // The shift turns block coordinates into chunk coordinates. getChunkNow returns null for a
        // chunk that is not loaded instead of loading it.
        LevelChunk sourceChunk = chunkSource.getChunkNow(playerPos.getX() >> 4, playerPos.getZ() >> 4);
        if (sourceChunk == null) return;

        // If the nest structure is not in this level's registry, discovery is skipped entirely.
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ModDrakeStructures.KEY);
        if (structure == null) return;

        if (registerLoadedStart(data, sourceChunk.getStartForStructure(structure), playerPos)) return;
        // References list the chunks whose structure starts extend into this chunk. Only the ones
        // already loaded are examined, stopping at the first that registers a nest.
        LongIterator references = sourceChunk.getReferencesForStructure(structure).iterator();
        while (references.hasNext()) {
            ChunkPos primaryChunk = new ChunkPos(references.nextLong());
            LevelChunk candidate = chunkSource.getChunkNow(primaryChunk.x, primaryChunk.z);
            if (candidate != null
                    && registerLoadedStart(data, candidate.getStartForStructure(structure), playerPos)) {
                return;
            }
        }
    }

    private static boolean registerLoadedStart(
            DrakeNestSavedData data, StructureStart start, BlockPos playerPos) {
        if (start == null || !start.isValid()) return false;
        for (StructurePiece piece : start.getPieces()) {
            // The first nest piece whose bounding box contains the player registers its origin.
            // Registering a known origin returns the existing nest.
            if (piece instanceof DrakeNestPiece nest && nest.getBoundingBox().isInside(playerPos)) {
                data.register(nest.origin(), nest.rotation());
                return true;
            }
        }
        return false;
    }

    private static boolean eligible(Player player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    private static boolean near(Player player, BlockPos center, double radius) {
        // The distance is horizontal only, measured to the block's centre. Because the test is
        // strict, a player exactly 64 blocks away does not count.
        double dx = player.getX() - center.getX() - 0.5D;
        double dz = player.getZ() - center.getZ() - 0.5D;
        return dx * dx + dz * dz < radius * radius;
    }

    /**
     * True when the blocks and the entities within CORE_RADIUS of the center are loaded.
     */
    public static boolean coreLoaded(ServerLevel level, BlockPos center) {
        // Blocks from 1 below to 8 above the centre, within CORE_RADIUS horizontally, must be in
        // loaded chunks.
        if (!level.hasChunksAt(center.offset(-CORE_RADIUS, -1, -CORE_RADIUS),
                center.offset(CORE_RADIUS, 8, CORE_RADIUS))) return false;

        // Example: centre x=100 spans blocks 72..128, which is chunks 4..8. That gives 5 columns
        // per axis, and each of the 25 chunks must also have its entities loaded.
        for (int chunkX = (center.getX() - CORE_RADIUS) >> 4;
                chunkX <= (center.getX() + CORE_RADIUS) >> 4;
                chunkX++) {
            for (int chunkZ = (center.getZ() - CORE_RADIUS) >> 4;
                    chunkZ <= (center.getZ() + CORE_RADIUS) >> 4;
                    chunkZ++) {
                if (!level.areEntitiesLoaded(new ChunkPos(chunkX, chunkZ).toLong())) return false;
            }
        }
        return true;
    }

    public static boolean trySpawn(ServerLevel level, DrakeNestSavedData data, DrakeNestSavedData.Nest nest) {
        // The cheap gates come first: peaceful difficulty, then the nest's spawn state, then
        // loaded surroundings.
        if (level.getDifficulty() == Difficulty.PEACEFUL) return false;
        if (!nest.state().canSpawn(level.getGameTime())) return false;
        if (!coreLoaded(level, nest.center())) return false;

        Vec3 spawnPosition = Vec3.atBottomCenterOf(nest.center());
        // AABB of a block is a unit cube; inflating it gives a 57 by 17 by 57 block search volume.
        AABB search = new AABB(nest.center()).inflate(CORE_RADIUS, 8.0D, CORE_RADIUS);
        List<SnowDrakeEntity> existingBosses =
                level.getEntitiesOfClass(SnowDrakeEntity.class, search, Entity::isAlive);
        for (SnowDrakeEntity existing : existingBosses) {
            // A living drake carrying this nest's tag blocks any spawn. If the state tracks no
            // boss, that drake is claimed as the nest's boss.
            if (existing.getTags().contains(nest.bossTag())) {
                if (nest.state().boss() == null && nest.state().claim(existing.getUUID())) {
                    data.setDirty();
                }
                return false;
            }
        }
        // Any other living snow drake in the search box also prevents a spawn.
        if (!existingBosses.isEmpty()) return false;

        // A 14 by 6 by 14 box above the spawn point must be free of block collisions and of living
        // non-spectator players.
        AABB blockClearance = new AABB(
                spawnPosition.x - 7, spawnPosition.y, spawnPosition.z - 7,
                spawnPosition.x + 7, spawnPosition.y + 6, spawnPosition.z + 7);
        if (!level.noCollision(blockClearance)
                || !level.getEntitiesOfClass(Player.class, blockClearance,
                        player -> player.isAlive() && !player.isSpectator()).isEmpty()) {
            return false;
        }

        // Each of the 7 by 7 blocks under the centre must have a sturdy top face and contain no
        // fluid.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                BlockPos floor = nest.center().offset(dx, -1, dz);
                BlockState state = level.getBlockState(floor);
                if (!state.isFaceSturdy(level, floor, Direction.UP) || !state.getFluidState().isEmpty()) {
                    return false;
                }
            }
        }

        // create can return null, in which case nothing is spawned.
        SnowDrakeEntity drake = ModEntities.SNOW_DRAKE.get().create(level);
        if (drake == null) return false;
        drake.setPos(spawnPosition);
        drake.setEncounterHome(nest.center());
        // Persistence keeps the boss from despawning naturally.
        drake.setPersistenceRequired();
        // The nest tag lets a later scan re-claim this boss if the claim below does not persist.
        drake.addTag(nest.bossTag());
        // The nest's rotation turns NORTH (yaw 180). For example, CLOCKWISE_90 gives EAST, yaw
        // 270, and that yaw is applied to the whole, body and head.
        float facing = nest.rotation().rotate(Direction.NORTH).toYRot();
        drake.setYRot(facing);
        drake.setYBodyRot(facing);
        drake.setYHeadRot(facing);
        // An entity the level refuses is discarded so it is not left half-created.
        if (!level.addFreshEntity(drake)) {
            drake.discard();
            return false;
        }
        // The claim comes after a successful add. If the state refuses it, the drake is removed
        // again and nothing is marked dirty.
        if (!nest.state().claim(drake.getUUID())) {
            drake.discard();
            return false;
        }
        data.setDirty();
        return true;
    }

    /** Marks the nest owning the boss with this UUID as defeated. */
    public static void confirmDeath(ServerLevel level, UUID bossId) {
        // Stops at the first nest whose state accepts the death. Nests with a different boss, or
        // one already defeated, are passed over.
        DrakeNestSavedData data = DrakeNestSavedData.get(level);
        for (DrakeNestSavedData.Nest nest : data.nests()) {
            if (nest.state().confirmDeath(bossId, level.getGameTime())) {
                data.setDirty();
                return;
            }
        }
    }

    /**
     * Clears the first nest that tracks this boss while it is still undefeated, freeing that nest
     * to spawn again. Returns false when no such nest exists.
     */
    public static boolean cancelDiscarded(ServerLevel level, UUID bossId) {
        DrakeNestSavedData data = DrakeNestSavedData.get(level);
        for (DrakeNestSavedData.Nest nest : data.nests()) {
            if (nest.state().cancelDiscarded(bossId)) {
                data.setDirty();
                return true;
            }
        }
        return false;
    }

}
