/*
 * Decides whether a crystal scorpion boss is spawned for an arena record, and spawns it at the
 * room centre. It refuses on peaceful difficulty, when the record is already claimed, or when a
 * living non-spectator player stands in the spawn area. A living scorpion already near the arena
 * is adopted as the record's claim instead of spawning a new one. Otherwise a new boss is created,
 * turned toward the route, started emerging, added to the level and claimed, and the saved data is
 * marked dirty.
 */
package com.quarevik.arena;

import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class CrystalMineArenaEncounter {
    private CrystalMineArenaEncounter() {
    }

    /**
     * Creative and spectator players cannot trigger the fight.
     */
    static boolean isEligibleTriggerPlayer(Player player) {
        return player != null && player.isAlive() && !player.isSpectator() && !player.isCreative();
    }

    /**
     * Unlike trigger eligibility, creative players here still stop the spawn.
     */
    private static boolean isSpawnBlockingPlayer(Player player) {
        return player != null && player.isAlive() && !player.isSpectator();
    }

    public static boolean tryTrigger(
            ServerLevel level,
            CrystalMineArenaSavedData data,
            CrystalMineArenaSavedData.ArenaRecord record
    ) {
        if (level == null || data == null || record == null || record.claimed()
                || level.getDifficulty() == Difficulty.PEACEFUL) {
            return false;
        }

        BlockPos origin = record.origin();
        // The clear floor is raised to ROOM_HEIGHT + 4 and then widened by 8 on all sides, so x
        // covers 0..72 and z covers 0..64 of the whole room.
        AABB search = new AABB(
                origin.getX() + 8.0d,
                origin.getY(),
                origin.getZ() + 8.0d,
                origin.getX() + ArenaLayout.ROOM_WIDTH - 8.0d,
                origin.getY() + ArenaLayout.ROOM_HEIGHT + 4.0d,
                origin.getZ() + ArenaLayout.ROOM_DEPTH - 8.0d
        ).inflate(8.0d);

        // A 16 x 13 x 16 box centred on (36, 32), the boss's spawn point.
        AABB spawnFootprint = new AABB(
                origin.getX() + 36.0d - 8.0d,
                origin.getY(),
                origin.getZ() + 32.0d - 8.0d,
                origin.getX() + 36.0d + 8.0d,
                origin.getY() + 13.0d,
                origin.getZ() + 32.0d + 8.0d
        );
        if (!level.getEntitiesOfClass(
                Player.class,
                spawnFootprint,
                CrystalMineArenaEncounter::isSpawnBlockingPlayer
        ).isEmpty()) {
            return false;
        }

        for (CrystalScorpionEntity existing : level.getEntitiesOfClass(
                CrystalScorpionEntity.class,
                search,
                Entity::isAlive
        )) {
            // Only the first living scorpion found is used; the data is marked dirty only when
            // claim reports success, and the method returns false either way.
            if (record.claim(existing.getUUID())) {
                data.markDirty();
            }
            return false;
        }

        CrystalScorpionEntity boss = ModEntities.CRYSTAL_SCORPION.get().create(level);
        if (boss == null) {
            return false;
        }

        // 72 / 2 gives x = 36; together with z = 32 this is the room centre, one block above the
        // floor.
        double x = origin.getX() + ArenaLayout.ROOM_WIDTH / 2.0d;
        double y = origin.getY() + 1.0d;
        double z = origin.getZ() + 32.0d;
        boss.setPos(x, y, z);
        // A yaw of 180 faces north (negative z), toward the portal and the route.
        boss.setYRot(180.0f);
        boss.setYBodyRot(180.0f);
        boss.setYHeadRot(180.0f);
        // Every failure path discards the entity. The claim comes last, so the record is claimed
        // only when the boss is already in the level.
        if (!boss.beginEmergence()) {
            boss.discard();
            return false;
        }
        if (!level.addFreshEntity(boss)) {
            boss.discard();
            return false;
        }
        if (!record.claim(boss.getUUID())) {
            boss.discard();
            return false;
        }
        data.markDirty();
        return true;
    }
}
