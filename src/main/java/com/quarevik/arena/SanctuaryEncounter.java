/*
 * Runs the Sanctuary boss encounter on the server: a temple record is armed once, then each server
 * tick plays a 48-tick prelude, spawns the boss when the hall is clear, and then breaks the
 * crystal formation a few cells per tick. All progress (prelude counter, claim, boss UUID, crystal
 * cursor) lives on the saved temple record, so the sequence survives reloads and resumes from
 * where it stopped. `arm` must succeed before `onServerTick` does anything for a record, and every
 * stage waits until the area around the hall is fully loaded.
 */
package com.quarevik.arena;

import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.registry.ModEntities;
import com.quarevik.worldgen.TempleLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;

/** Server-authoritative two-stage Sanctuary encounter: prelude, rupture, one boss spawn. */
public final class SanctuaryEncounter {
    /**
     * Number of prelude ticks played before a spawn is attempted; the prelude covers counter
     * values 0 to 47.
     */
    public static final int PRELUDE_TICKS = 48;

    private SanctuaryEncounter() {
    }

    /**
     * Returns true only when the record accepted arming and was marked dirty; unknown,
     * non-Sanctuary, already claimed or Peaceful-difficulty temples are refused.
     */
    public static boolean arm(ServerLevel level, RuinedTempleSavedData data, RuinedTempleSavedData.TempleRecord record) {
        if (record == null || !TempleLayout.isSanctuary(record.layoutVersion())
                || level.getDifficulty() == Difficulty.PEACEFUL || record.claimed()) {
            return false;
        }
        // `armPrelude` reports false when it changes nothing, so nothing is saved and the caller
        // sees a refusal.
        if (!record.armPrelude()) return false;
        data.markDirty();
        return true;
    }

    /**
     * Only records whose prelude counter is zero or more are driven; the others have not been
     * armed.
     */
    public static void onServerTick(TickEvent.ServerTickEvent.Post event) {
        // Frozen or stepped tick rates pause the encounter, so the prelude and rupture do not
        // advance while the game is frozen.
        if (!event.getServer().tickRateManager().runsNormally()) return;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            RuinedTempleSavedData data = RuinedTempleSavedData.get(level);
            for (RuinedTempleSavedData.TempleRecord record : data.inDimension(level.dimension())) {
                if (TempleLayout.isSanctuary(record.layoutVersion()) && record.preludeTicks() >= 0) {
                    tick(level, data, record);
                }
            }
        }
    }

    /**
     * Advances one record by one step; the order is prelude, then one spawn attempt per tick until
     * claimed, then rupture until the cursor passes the last crystal cell.
     */
    static void tick(ServerLevel level, RuinedTempleSavedData data, RuinedTempleSavedData.TempleRecord record) {
        List<SanctuaryCrystalLedger.Cell> cells = SanctuaryCrystalLedger.cells();
        // A claimed temple whose cursor has reached the cell count is finished, so it returns
        // before any chunk checks.
        if (record.claimed() && record.crystalCursor() >= cells.size()) return;
        BlockPos center = RuinedTempleEncounter.hallCenter(record);
        // Boss lookups and entity scans need the area loaded; without this, an unloaded boss would
        // look missing and could start the rupture early or allow a duplicate spawn.
        if (!loaded(level, center)) return;

        if (!record.claimed()) {
            // Peaceful pauses an unclaimed temple without losing prelude progress.
            if (level.getDifficulty() == Difficulty.PEACEFUL) return;
            if (record.preludeTicks() < PRELUDE_TICKS) {
                prelude(level, record, center);
                record.advancePrelude();
                data.markDirty();
                return;
            }
            spawn(level, data, record, center);
        }
        // A failed spawn attempt leaves the record unclaimed, so the attempt repeats on the next
        // tick.
        if (!record.claimed()) return;
        Entity tracked = record.bossUuid() == null ? null : level.getEntity(record.bossUuid());
        // Rupture starts if the boss is not found, or once it has spent at least 16 ticks emerging
        // or has finished emerging; a non-scorpion entity with that UUID blocks it.
        boolean rupture = tracked == null || tracked instanceof CrystalScorpionEntity boss
                && (boss.getEmergenceElapsedTicks() >= 16 || boss.hasCompletedEmergence());
        if (!rupture) return;
        int before = record.crystalCursor();
        SanctuaryRuptureEffects.shatter(level, record, center);
        // The ledger breaks cells starting at the saved cursor and returns the new cursor; the
        // record is saved only when the cursor moved.
        int next = SanctuaryCrystalLedger.shatter(level, center, record.rotation(), before);
        record.advanceCrystalCursor(next);
        if (next != before) data.markDirty();
    }

    private static void prelude(ServerLevel level, RuinedTempleSavedData.TempleRecord record, BlockPos center) {
        SanctuaryRuptureEffects.prelude(level, record, center);
    }

    /**
     * For example, layout version 3 and a packed entry of 123 give "sanctuary_v3_123", which marks
     * the boss as belonging to this temple.
     */
    static String bossTag(RuinedTempleSavedData.TempleRecord r) {
        return "sanctuary_v" + r.layoutVersion() + "_" + r.entry().asLong();
    }

    /**
     * Spawns only when no other living Crystal Scorpion is within 52 blocks, no player stands in
     * the hall, and the 17 by 17 by 14 hall volume is empty apart from expected crystals and cave
     * plants.
     */
    private static void spawn(ServerLevel level, RuinedTempleSavedData data, RuinedTempleSavedData.TempleRecord record,
                              BlockPos center) {
        List<CrystalScorpionEntity> nearby = level.getEntitiesOfClass(CrystalScorpionEntity.class,
                new AABB(center).inflate(52), Entity::isAlive);
        for (CrystalScorpionEntity boss : nearby) {
            if (boss.getTags().contains(bossTag(record))) {
                if (record.reconcileExistingBoss(boss.getUUID())) data.markDirty();
                return;
            }
        }
        // Any other living scorpion nearby, even one without this tag, blocks the spawn.
        if (!nearby.isEmpty()) return;
        // Corners from -9 to +10 cover block columns -9 to +9 and heights 0 to 13 above the
        // centre; living non-spectator players inside stop the spawn.
        AABB volume = new AABB(center.getX() - 9, center.getY(), center.getZ() - 9,
                center.getX() + 10, center.getY() + 14, center.getZ() + 10);
        if (!level.getEntitiesOfClass(Player.class, volume,
                player -> player.isAlive() && !player.isSpectator()).isEmpty()) {
            return;
        }
        Map<BlockPos, BlockState> expected = SanctuaryCrystalLedger.expectedAt(center, record.rotation());
        ArrayList<BlockPos> caveDecorations = new ArrayList<>();
        // Every column from -8 to +8 needs a sturdy, dry floor, and every block above it must be
        // air, a light block, the expected crystal, or a dry lichen, roots or cave-vine block,
        // which is recorded for removal.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                BlockPos floor = center.offset(x, -1, z);
                if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
                        || !level.getFluidState(floor).isEmpty()) {
                    return;
                }
                for (int y = 0; y < 14; y++) {
                    BlockPos p = center.offset(x, y, z);
                    BlockState state = level.getBlockState(p);
                    if (state.isAir() || state.is(Blocks.LIGHT) || state.equals(expected.get(p))) continue;
                    if (state.getFluidState().isEmpty()
                            && (state.is(Blocks.GLOW_LICHEN) || state.is(Blocks.HANGING_ROOTS)
                            || state.is(Blocks.CAVE_VINES) || state.is(Blocks.CAVE_VINES_PLANT))) {
                        caveDecorations.add(p);
                        continue;
                    }
                    return;
                }
            }
        }
        CrystalScorpionEntity boss = ModEntities.CRYSTAL_SCORPION.get().create(level);
        if (boss == null) return;
        boss.setPos(center.getX() + 0.5, center.getY(), center.getZ() + 0.5);
        // Turning north by the temple rotation faces the boss the same way as the rotated layout.
        float yaw = record.rotation().rotate(Direction.NORTH).toYRot();
        boss.setYRot(yaw);
        boss.setYBodyRot(yaw);
        boss.setYHeadRot(yaw);
        boss.setPersistenceRequired();
        boss.addTag(bossTag(record));
        boss.restrictTo(center, 44);
        // Emergence must start before any blocks change, so a refused emergence leaves the hall
        // untouched.
        if (!boss.beginEmergence()) {
            boss.discard();
            return;
        }
        // Flag 3 sends the block change to clients and updates neighbours.
        for (BlockPos plant : caveDecorations) {
            level.setBlock(plant, Blocks.AIR.defaultBlockState(), 3);
        }
        if (!level.addFreshEntity(boss)) {
            boss.discard();
            return;
        }
        // The claim stores the boss UUID; if the record refuses it, the boss is discarded.
        if (!record.claim(boss.getUUID())) {
            boss.discard();
            return;
        }
        data.markDirty();
    }

    /**
     * Needs block chunks from -48 to +48 horizontally and -1 to +36 vertically, and entity data in
     * every chunk of that square.
     */
    static boolean loaded(ServerLevel level, BlockPos c) {
        if (!level.hasChunksAt(c.offset(-48, -1, -48), c.offset(48, 36, 48))) return false;
        // For example, a centre x of 100 gives chunk columns from 52 >> 4 = 3 to 148 >> 4 = 9,
        // seven columns on that axis.
        for (int x = (c.getX() - 48) >> 4; x <= (c.getX() + 48) >> 4; x++) {
            for (int z = (c.getZ() - 48) >> 4; z <= (c.getZ() + 48) >> 4; z++) {
                if (!level.areEntitiesLoaded(new ChunkPos(x, z).toLong())) return false;
            }
        }
        return true;
    }
}
