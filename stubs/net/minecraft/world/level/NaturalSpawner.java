// Stand-in for Minecraft's NaturalSpawner: the groups of mobs a server level spawns about its players.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.Vec3;

public final class NaturalSpawner {
    /** No mob spawns nearer than this to a player or to the world's spawn. */
    private static final double MIN_DISTANCE = 24.0;
    /** Nor farther than this from every player: the distance at which mobs despawn. */
    private static final double MAX_DISTANCE = 128.0;

    private NaturalSpawner() {
    }

    /**
     * One group at {@code pos}: an entry of the biome's list for the category, drawn by weight, and its min to max
     * count of members, each a step of up to 5 blocks from the last. A spot in a loaded chunk 24 to 128 blocks from
     * the nearest player (and 24 from the world's spawn), where the type's placement and its spawn rule
     * ({@code NATURAL}) let it stand, the filter agrees and the type's box meets no block, gets a member:
     * {@code finalizeSpawn(NATURAL)} with the group's data that the member before gave back, then it is added and the
     * callback told. The group ends at the mob's {@code getMaxSpawnClusterSize}.
     */
    public static void spawnCategoryForPosition(MobCategory category, ServerLevel level, ChunkAccess chunk,
            BlockPos pos, SpawnPredicate filter, AfterSpawnCallback callback) {
        RandomSource random = level.getRandom();
        Optional<MobSpawnSettings.SpawnerData> drawn =
                level.getBiome(pos).value().getMobSettings().getMobs(category).getRandom(random);
        if (drawn.isEmpty()) return;
        MobSpawnSettings.SpawnerData data = drawn.get();
        int count = data.minCount + random.nextInt(1 + data.maxCount - data.minCount);
        SpawnGroupData group = null;
        int x = pos.getX();
        int z = pos.getZ();
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            x += random.nextInt(6) - random.nextInt(6);
            z += random.nextInt(6) - random.nextInt(6);
            BlockPos at = new BlockPos(x, pos.getY(), z);
            if (!isValidSpawnPosition(level, data.type, at) || !filter.test(data.type, at, chunk)) continue;
            if (!(data.type.create(level) instanceof Mob mob)) return;
            mob.moveTo(x + 0.5, at.getY(), z + 0.5, random.nextFloat() * 360.0F, 0.0F);
            group = mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.NATURAL, group);
            if (!level.addFreshEntity(mob)) continue;
            callback.run(mob, chunk);
            if (++spawned >= mob.getMaxSpawnClusterSize()) return;
        }
    }

    private static boolean isValidSpawnPosition(ServerLevel level, EntityType<?> type, BlockPos pos) {
        Vec3 at = new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        Player player = level.getNearestPlayer(at.x, at.y, at.z, -1.0, each -> true);
        if (player == null) return false;
        double distance = player.distanceToSqr(at);
        return distance > MIN_DISTANCE * MIN_DISTANCE && distance <= MAX_DISTANCE * MAX_DISTANCE
                && level.getSharedSpawnPos().distToCenterSqr(at) >= MIN_DISTANCE * MIN_DISTANCE
                && level.hasChunkAt(pos)
                && SpawnPlacements.isSpawnPositionOk(type, level, pos)
                && SpawnPlacements.checkSpawnRules(type, level, MobSpawnType.NATURAL, pos, level.getRandom())
                && level.noCollision(type.getDimensions().makeBoundingBox(at));
    }

    /** Whether a mob of the type may spawn at the spot (the game's spawn state asks its mob density). */
    @FunctionalInterface
    public interface SpawnPredicate {
        boolean test(EntityType<?> type, BlockPos pos, ChunkAccess chunk);
    }

    /** Told of each mob spawned (the game's spawn state counts it). */
    @FunctionalInterface
    public interface AfterSpawnCallback {
        void run(Mob mob, ChunkAccess chunk);
    }
}
