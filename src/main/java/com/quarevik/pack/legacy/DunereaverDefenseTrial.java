/*
 * Runs a night-time village defense trial for a pack. start checks the alpha, player and stage,
 * requires a village point of interest nearby, reserves the pack, anchors it at the alpha's
 * position and spawns the first of four monster waves around that anchor. tick is then called
 * repeatedly to count elapsed and outside time, advance waves after a short gap, retarget enemies
 * and pack, and end in fail or finish. After finishing, pendingWaveTicks drives a brief
 * celebration. Wave enemies are tracked by UUID in the progress record and tagged with pack and
 * player ids, which loaded and died use to reconcile enemies outside tick.
 */
package com.quarevik.pack.legacy;

import com.quarevik.entity.DunereaverEntity;
import com.quarevik.pack.DunereaverPactData;
import com.quarevik.pack.DunereaverPacts;
import com.quarevik.pack.DunereaverRecognition;
import com.quarevik.pack.DunereaverTrialConfig;
import com.quarevik.pack.OfferingEscort;
import com.quarevik.pack.PackQuestState;
import com.quarevik.pack.PackState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.PoiTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class DunereaverDefenseTrial {
    /**
     * BETWEEN_WAVES_TICKS sets the pause before each later wave; 40 ticks is two seconds at 20
     * ticks per second.
     */
    public static final int DEFENSE_RADIUS = 48, OUTSIDE_GRACE_TICKS = 200, TIMEOUT_TICKS = 12000, BETWEEN_WAVES_TICKS = 40;
    /**
     * Upper bound on random placement tries for one enemy; if every try fails, the whole wave is
     * rolled back.
     */
    private static final int ATTEMPTS_PER_ENEMY = 32;
    /**
     * Persistent-data keys written on spawned enemies: the pack and player ids mark ownership, and
     * the paused flag plus the two Old keys hold state that pauseEnemy restores.
     */
    private static final String PACK_TAG = "DunereaverDefensePack", PLAYER_TAG = "DunereaverDefensePlayer",
        PAUSED_TAG = "DunereaverDefensePaused", OLD_AI_TAG = "DunereaverDefenseOldNoAI",
        OLD_INVULNERABLE_TAG = "DunereaverDefenseOldInvulnerable";

    /**
     * Returns true only when the first wave was spawned; only the night, village and no-space
     * failures message the player. The player must be alive in the alpha's level within 8 blocks
     * (64 squared), and the progress must be at OFFERING_COMPLETE.
     */
    public static boolean start(DunereaverEntity alpha, ServerPlayer player, DunereaverPactData.PackRecord pack, DunereaverPactData.Progress progress) {
        if (!(alpha.level() instanceof ServerLevel level) || !alpha.isAlpha() || !alpha.isAlive() || !alpha.getUUID().equals(pack.alphaId) || player == null || !player.isAlive() || player.level() != level || player.distanceToSqr(alpha) > 64.0 || progress.stage != PackQuestState.OFFERING_COMPLETE) {
            return false;
        }
        if (!level.isNight() || level.getDifficulty() == Difficulty.PEACEFUL) {
            DunereaverPacts.tell(player, "defense_night");
            return false;
        }
        // Looks in loaded chunks for the closest village POI within the configured radius,
        // occupied or not; only its existence matters, since the anchor stays at the alpha.
        Optional<BlockPos> hall = level.getPoiManager().findClosest(type -> type.is(PoiTypeTags.VILLAGE),
            level::hasChunkAt, alpha.blockPosition(), DunereaverTrialConfig.DEFENSE_RADIUS.get(), PoiManager.Occupancy.ANY);
        if (hall.isEmpty()) {
            DunereaverPacts.tell(player, "defense_village");
            return false;
        }
        var data = DunereaverPactData.get(level);
        // Both records must be the live ones held by the saved data, and reserve must succeed for
        // this player before any trial state is changed.
        if (data.find(pack.packId) != pack || pack.progress.get(player.getUUID()) != progress || !data.reserve(pack, player.getUUID())) return false;
        // Counters are zeroed before wave is set to 1, so a repeated attempt starts from a clean
        // state.
        progress.elapsedTicks = progress.outsideTicks = progress.wave = progress.pendingWaveTicks = 0;
        progress.waveStarted = false;
        progress.waveEnemies.clear();
        progress.deadWaveEnemies.clear();
        progress.wave = 1;
        // The anchor is the centre for enemy placement and for the outside-radius check in tick;
        // the dimension string lets tick and died find the trial's level.
        pack.anchor = alpha.blockPosition().immutable();
        pack.dimension = level.dimension().location().toString();
        pack.currentTarget = null;
        pack.state = PackState.TRIAL;
        progress.stage = PackQuestState.DEFENSE_STARTED;
        // spawnWave has already discarded any partial wave; the stage is rolled back and the
        // offering escort resumes, so the player can try again.
        if (!spawnWave(level, alpha, player, pack, progress)) {
            cleanup(level, pack, progress);
            progress.stage = PackQuestState.OFFERING_COMPLETE;
            OfferingEscort.begin(alpha, player, pack, progress);
            data.setDirty();
            DunereaverPacts.tell(player, "defense_no_space");
            return false;
        }
        focus(level, alpha, player, pack, progress);
        alpha.pactRoar(true);
        DunereaverPacts.tell(player, "defense_started");
        data.setDirty();
        return true;
    }

    /**
     * Returns true when this tick ended, paused or celebrated the trial, and false after a normal
     * running step. The player argument is replaced by a lookup of pack.activePlayer, so the
     * passed player is only used by the celebration.
     */
    public static boolean tick(DunereaverEntity alpha, ServerPlayer player, DunereaverPactData.PackRecord pack, DunereaverPactData.Progress progress) {
        if (!(alpha.level() instanceof ServerLevel level)) return false;
        // After completion pendingWaveTicks counts down the celebration instead of the next wave
        if (progress.stage == PackQuestState.DEFENSE_COMPLETE && progress.pendingWaveTicks > 0) {
            celebrate(alpha, player, pack, progress);
            return true;
        }
        if (progress.stage != PackQuestState.DEFENSE_STARTED) return false;
        var data = DunereaverPactData.get(level);
        // A wrong dimension or an out-of-range wave fails the trial in the recorded trial level
        // when that resolves, otherwise in this level.
        if (!level.dimension().location().toString().equals(pack.dimension) || progress.wave < 1 || progress.wave > 4) {
            fail(trialLevel(level, pack) == null ? level : trialLevel(level, pack), pack, progress, "defense_failed");
            return true;
        }
        if (!alpha.isAlive()) { fail(level, pack, progress, "defense_failed"); return true; }
        // An offline active player freezes the enemies and stops the pack without failing or
        // counting time.
        player = pack.activePlayer == null ? null : level.getServer().getPlayerList().getPlayer(pack.activePlayer);
        if (player == null) { pauseEnemies(level, progress, true); stopPack(level, pack); return true; }
        if (!player.isAlive()) { fail(level, pack, progress, "defense_failed"); return true; }
        if (!DunereaverRecognition.recognized(alpha, player)) {
            fail(level, pack, progress, "failed.recognition");
            return true;
        }
        // Resumes any enemies frozen on an earlier tick before this tick is counted.
        pauseEnemies(level, progress, false);
        progress.elapsedTicks++;
        // Outside means another level or farther than the configured radius from the anchor's
        // block centre, compared squared; a radius of 48 gives 2304.
        boolean outside = player.level() != level || player.position().distanceToSqr(Vec3.atCenterOf(pack.anchor))
            > Math.pow(DunereaverTrialConfig.DEFENSE_RADIUS.get(), 2);
        progress.outsideTicks = outside ? progress.outsideTicks + 1 : 0;
        // The outside counter resets whenever the player is back in range, so only a continuous
        // absence longer than the grace fails the trial.
        if (progress.outsideTicks > DunereaverTrialConfig.OUTSIDE_GRACE_TICKS.get()
            || progress.elapsedTicks > DunereaverTrialConfig.DEFENSE_TICKS.get()) {
            fail(level, pack, progress, "defense_failed");
            return true;
        }
        // Outside but still within grace: enemies freeze and the pack stops until the player
        // returns.
        if (outside) { pauseEnemies(level, progress, true); stopPack(level, pack); data.setDirty(); return true; }
        if (DunereaverDefenseRules.complete(progress.wave, progress.waveEnemies, progress.deadWaveEnemies)) {
            finish(level, alpha, player, pack, progress);
            return true;
        }
        // When the rules allow, the wave number rises and a 40-tick countdown begins; the spawn
        // below waits for it to reach zero.
        if (progress.waveStarted && DunereaverDefenseRules.mayAdvance(progress.wave, progress.waveEnemies, progress.deadWaveEnemies)) {
            progress.wave++;
            progress.waveStarted = false;
            progress.pendingWaveTicks = BETWEEN_WAVES_TICKS;
        }
        if (!progress.waveStarted) {
            // With a countdown of 40, the spawn happens on the 40th decrement. A failed spawn here
            // fails the whole trial instead of rolling back to the offering.
            if (progress.pendingWaveTicks > 0) progress.pendingWaveTicks--;
            if (progress.pendingWaveTicks == 0 && !spawnWave(level, alpha, player, pack, progress)) {
                fail(level, pack, progress, "defense_no_space");
                return true;
            }
        }
        focus(level, alpha, player, pack, progress);
        data.setDirty();
        return false;
    }

    /**
     * Runs for a dying entity and scans each pack whose active player is in DEFENSE_STARTED. The
     * alpha's or active player's death fails that trial in its recorded level. A tracked enemy is
     * added to the dead set once, because add returns false for a duplicate, and only then is the
     * data marked dirty.
     */
    public static void died(ServerLevel level, LivingEntity victim) {
        var data = DunereaverPactData.get(level);
        for (var pack : data.records()) {
            if (pack.activePlayer == null) continue;
            var progress = pack.progress.get(pack.activePlayer);
            if (progress == null || progress.stage != PackQuestState.DEFENSE_STARTED) continue;
            if (victim.getUUID().equals(pack.alphaId) || victim.getUUID().equals(pack.activePlayer)) {
                var trial = trialLevel(level, pack);
                if (trial != null) fail(trial, pack, progress, "defense_failed");
            } else if (progress.waveEnemies.contains(victim.getUUID()) && progress.deadWaveEnemies.add(victim.getUUID())) {
                data.setDirty();
            }
        }
    }

    /**
     * Discards only tracked enemies loaded in this level that carry this pack's tag, stops the
     * pack and clears wave timing. waveEnemies and the dead set are left as they are, and start
     * clears both on the next attempt.
     */
    public static void cleanup(ServerLevel level, DunereaverPactData.PackRecord pack, DunereaverPactData.Progress progress) {
        for (UUID id : progress.waveEnemies) if (level.getEntity(id) instanceof Monster enemy && owned(enemy, pack.packId)) enemy.discard();
        stopPack(level, pack);
        progress.waveStarted = false;
        progress.pendingWaveTicks = 0;
        pack.currentTarget = null;
        DunereaverPactData.get(level).setDirty();
    }

    /**
     * Checks each monster as it loads. A tagged enemy still tracked by a running trial is frozen
     * if its player is offline and resumed otherwise. Any other monster carrying both tags is
     * discarded.
     */
    public static void loaded(ServerLevel level, LivingEntity entity) {
        if (!(entity instanceof Monster mob)) return;
        var tag = entity.getPersistentData();
        if (!tag.hasUUID(PACK_TAG) || !tag.hasUUID(PLAYER_TAG)) return;
        var data = DunereaverPactData.get(level);
        var pack = data.find(tag.getUUID(PACK_TAG));
        var progress = pack == null ? null : pack.progress.get(tag.getUUID(PLAYER_TAG));
        if (pack != null && progress != null && progress.stage == PackQuestState.DEFENSE_STARTED && progress.waveEnemies.contains(entity.getUUID())) {
            // logged is true when the player is not online, and it is passed directly as the pause
            // flag.
            var logged = level.getServer().getPlayerList().getPlayer(tag.getUUID(PLAYER_TAG)) == null;
            pauseEnemy(mob, logged);
        } else entity.discard();
    }

    /**
     * Creates, places, equips and adds each enemy of the current wave in order. Any failure to
     * create, place or add discards the enemies made so far and drops their ids, so a wave is
     * either fully present or absent. On success the wave is marked started and the countdown
     * zeroed.
     */
    private static boolean spawnWave(ServerLevel level, DunereaverEntity alpha, ServerPlayer player,
        DunereaverPactData.PackRecord pack, DunereaverPactData.Progress progress) {
        List<Monster> created = new ArrayList<>();
        var invaders = wave(progress.wave);
        for (int i = 0; i < invaders.size(); i++) {
            var enemy = invaders.get(i).create(level);
            if (enemy == null || !position(level, enemy, pack.anchor, i, invaders.size())) {
                for (var made : created) { progress.waveEnemies.remove(made.getUUID()); made.discard(); }
                return false;
            }
            if (enemy instanceof Zombie zombie) zombie.setBaby(false);
            if (enemy.getType() == EntityType.SKELETON) enemy.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            enemy.setPersistenceRequired();
            enemy.setCanPickUpLoot(false);
            enemy.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
            // A 64-block follow range keeps enemies chasing across the spawn ring, which lies 16
            // to 22 blocks out.
            enemy.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(64.0);
            // Wave 3 sets max health to 40 and multiplies attack damage by 1.35, so a base of 3.0
            // becomes 4.05. Wave 4 sets health 100, damage 9, armor 4 and knockback resistance
            // 0.35, and names the enemy.
            if (progress.wave >= 3) {
                enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(progress.wave == 4 ? 100.0 : 40.0);
                enemy.setHealth(enemy.getMaxHealth());
                var damage = enemy.getAttribute(Attributes.ATTACK_DAMAGE);
                if (damage != null) damage.setBaseValue(progress.wave == 4 ? 9.0 : damage.getBaseValue() * 1.35);
            }
            if (progress.wave == 4) {
                enemy.getAttribute(Attributes.ARMOR).setBaseValue(4.0);
                enemy.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.35);
                enemy.setCustomName(Component.translatable("entity.bestiary_unbound.defense_champion"));
            }
            enemy.getPersistentData().putUUID(PACK_TAG, pack.packId);
            enemy.getPersistentData().putUUID(PLAYER_TAG, player.getUUID());
            // The id is tracked before addFreshEntity and is removed again if the level refuses
            // the entity.
            enemy.setTarget(player.level() == level && !player.isCreative() && !player.isSpectator() ? player : alpha);
            progress.waveEnemies.add(enemy.getUUID());
            if (!level.addFreshEntity(enemy)) {
                progress.waveEnemies.remove(enemy.getUUID());
                for (var made : created) { progress.waveEnemies.remove(made.getUUID()); made.discard(); }
                return false;
            }
            created.add(enemy);
        }
        progress.waveStarted = true;
        progress.pendingWaveTicks = 0;
        DunereaverPactData.get(level).setDirty();
        return true;
    }

    /**
     * Enemy lists per wave hold five, six, five and one entries; the list size sets how many
     * angular slots position divides the ring into. Any other wave number throws.
     */
    private static List<EntityType<? extends Monster>> wave(int current) {
        return switch (current) {
            case 1 -> List.of(EntityType.ZOMBIE, EntityType.HUSK, EntityType.ZOMBIE, EntityType.HUSK, EntityType.ZOMBIE);
            case 2 -> List.of(EntityType.SKELETON, EntityType.SPIDER, EntityType.HUSK, EntityType.SKELETON, EntityType.SPIDER, EntityType.HUSK);
            case 3 -> List.of(EntityType.HUSK, EntityType.SKELETON, EntityType.HUSK, EntityType.SKELETON, EntityType.HUSK);
            case 4 -> List.of(EntityType.HUSK);
            default -> throw new IllegalArgumentException("Invalid defense wave " + current);
        };
    }

    /**
     * Tries up to 32 random spots on a ring 16 to 22 blocks from the anchor's block centre, each
     * enemy in its own sector. A spot needs a loaded, entity-ticking position, a surface within 6
     * blocks of the anchor's height and inside build limits and the world border, and a sturdy
     * block below. The mob's box must also be free of blocks, liquid and living entities. On
     * failure the mob is left at the last spot tried.
     */
    private static boolean position(ServerLevel level, Monster mob, BlockPos center, int index, int total) {
        for (int attempt = 0; attempt < ATTEMPTS_PER_ENEMY; attempt++) {
            // Each retry is rotated by the golden angle so attempts spread around the ring
            double angle = ((index + level.random.nextDouble() * 0.8) * Math.PI * 2.0 / total)
                + attempt * 2.399963229728653;
            double distance = 16.0 + level.random.nextDouble() * 6.0;
            int x = Mth.floor(center.getX() + 0.5 + Math.cos(angle) * distance);
            int z = Mth.floor(center.getZ() + 0.5 + Math.sin(angle) * distance);
            if (!level.hasChunkAt(new BlockPos(x, center.getY(), z))) continue;
            // Height is taken from the top motion-blocking block, ignoring leaves, so enemies land
            // on the surface.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - center.getY()) > 6 || y <= level.getMinBuildHeight() || y + 3 >= level.getMaxBuildHeight()) continue;
            var pos = new BlockPos(x, y, z);
            if (!level.isPositionEntityTicking(pos) || !level.getWorldBorder().isWithinBounds(pos)
                || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) continue;
            mob.moveTo(x + 0.5, y, z + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
            if (level.noCollision(mob) && !level.containsAnyLiquid(mob.getBoundingBox()) && level.isUnobstructed(mob)
                && level.getEntities(mob, mob.getBoundingBox().inflate(0.35), Entity::isAlive).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Points each living tracked enemy at whichever of the player and the alpha is nearer to it.
     * The player is left out in another level or in creative or spectator mode. The shared pack
     * target stays on currentTarget while it lives, otherwise it is the enemy nearest the alpha.
     * The alpha and loaded members all take it, or have their targets cleared when none is left.
     */
    private static void focus(ServerLevel level, DunereaverEntity alpha, ServerPlayer player,
        DunereaverPactData.PackRecord pack, DunereaverPactData.Progress progress) {
        Monster focus = null;
        double best = Double.MAX_VALUE;
        for (UUID id : progress.waveEnemies) {
            if (progress.deadWaveEnemies.contains(id) || !(level.getEntity(id) instanceof Monster enemy) || !enemy.isAlive()) continue;
            LivingEntity target = player.level() == level && !player.isCreative() && !player.isSpectator()
                && player.distanceToSqr(enemy) < alpha.distanceToSqr(enemy) ? player : alpha;
            enemy.setTarget(target);
            double distance = alpha.distanceToSqr(enemy);
            // A best of -1 is below every squared distance, so the current target cannot be
            // replaced later in the loop.
            if (id.equals(pack.currentTarget)) { focus = enemy; best = -1.0; }
            else if (distance < best) { focus = enemy; best = distance; }
        }
        pack.currentTarget = focus == null ? null : focus.getUUID();
        alpha.setTarget(focus);
        for (var member : DunereaverPacts.loadedMembers(alpha)) member.setTarget(focus);
    }

    private static void pauseEnemies(ServerLevel level, DunereaverPactData.Progress progress, boolean pause) {
        for (UUID id : progress.waveEnemies) if (level.getEntity(id) instanceof Monster mob && mob.isAlive()) pauseEnemy(mob, pause);
    }

    /**
     * Works the same when called twice in a row. Pausing saves the mob's own no-AI and
     * invulnerable flags only once, so a repeat pause cannot overwrite them with the paused
     * values. Resuming restores the saved flags and removes all three keys.
     */
    private static void pauseEnemy(Mob mob, boolean pause) {
        var tag = mob.getPersistentData();
        if (pause && !tag.getBoolean(PAUSED_TAG)) {
            tag.putBoolean(PAUSED_TAG, true);
            tag.putBoolean(OLD_AI_TAG, mob.isNoAi());
            tag.putBoolean(OLD_INVULNERABLE_TAG, mob.isInvulnerable());
            mob.setNoAi(true);
            mob.setInvulnerable(true);
            mob.setTarget(null);
            mob.getNavigation().stop();
            mob.setDeltaMovement(Vec3.ZERO);
        } else if (!pause && tag.getBoolean(PAUSED_TAG)) {
            mob.setNoAi(tag.getBoolean(OLD_AI_TAG));
            mob.setInvulnerable(tag.getBoolean(OLD_INVULNERABLE_TAG));
            tag.remove(PAUSED_TAG);
            tag.remove(OLD_AI_TAG);
            tag.remove(OLD_INVULNERABLE_TAG);
        }
    }

    /**
     * The active player id is captured first and used for both the release and the message, which
     * is sent only if that player is online; the pack returns to WILD.
     */
    private static void fail(ServerLevel level, DunereaverPactData.PackRecord pack,
        DunereaverPactData.Progress progress, String message) {
        UUID player = pack.activePlayer;
        cleanup(level, pack, progress);
        progress.stage = PackQuestState.FAILED;
        pack.state = PackState.WILD;
        var data = DunereaverPactData.get(level);
        data.release(pack, player);
        data.setDirty();
        var online = player == null ? null : level.getServer().getPlayerList().getPlayer(player);
        if (online != null) DunereaverPacts.tell(online, message);
    }

    /**
     * Clears the trial like fail, but sets DEFENSE_COMPLETE and a 60-tick celebration budget in
     * pendingWaveTicks, which tick checks before any other stage logic. The alpha starts walking
     * to the player.
     */
    private static void finish(ServerLevel level, DunereaverEntity alpha, ServerPlayer player,
        DunereaverPactData.PackRecord pack, DunereaverPactData.Progress progress) {
        cleanup(level, pack, progress);
        progress.stage = PackQuestState.DEFENSE_COMPLETE;
        progress.pendingWaveTicks = 60;
        pack.state = PackState.WILD;
        var data = DunereaverPactData.get(level);
        data.release(pack, player.getUUID());
        data.setDirty();
        alpha.getNavigation().moveTo(player, 1.0);
        DunereaverPacts.tell(player, "defense_complete");
    }

    /**
     * Finds the player by matching this progress within the pack when none is passed. An absent
     * player or a dead alpha leaves the budget unchanged, so the celebration resumes later. Each
     * step spends one tick: while farther than 3 blocks and with more than 20 ticks left, the
     * alpha re-paths every 10 ticks; otherwise it roars and the budget is zeroed.
     */
    private static void celebrate(DunereaverEntity alpha, ServerPlayer player,
        DunereaverPactData.PackRecord pack, DunereaverPactData.Progress progress) {
        var level = (ServerLevel) alpha.level();
        if (player == null) for (var entry : pack.progress.entrySet()) if (entry.getValue() == progress)
            player = level.getServer().getPlayerList().getPlayer(entry.getKey());
        if (player == null || player.level() != level || !alpha.isAlive()) return;
        if (!DunereaverRecognition.recognized(alpha, player)) {
            // Failed recognition ends the celebration at once, without a roar.
            progress.pendingWaveTicks = 0;
            DunereaverPactData.get(level).setDirty();
            return;
        }
        progress.pendingWaveTicks--;
        alpha.setTarget(null);
        if (alpha.distanceToSqr(player) > 9.0 && progress.pendingWaveTicks > 20) {
            if (progress.pendingWaveTicks % 10 == 0) alpha.getNavigation().moveTo(player, 1.0);
        } else { alpha.pactRoar(false); progress.pendingWaveTicks = 0; }
        DunereaverPactData.get(level).setDirty();
    }

    /**
     * Calls pactStop on the alpha and on each listed member loaded in this level; entities not
     * loaded are skipped.
     */
    private static void stopPack(ServerLevel level, DunereaverPactData.PackRecord pack) {
        if (level.getEntity(pack.alphaId) instanceof DunereaverEntity alpha) alpha.pactStop();
        for (UUID id : pack.members) if (level.getEntity(id) instanceof DunereaverEntity member) member.pactStop();
    }

    /**
     * True only when the entity carries this pack's id under the pack key.
     */
    private static boolean owned(Entity entity, UUID pack) {
        var tag = entity.getPersistentData();
        return tag.hasUUID(PACK_TAG) && tag.getUUID(PACK_TAG).equals(pack);
    }

    /**
     * Resolves the recorded dimension string to a server level, or returns null if it does not
     * parse or no such level exists.
     */
    private static ServerLevel trialLevel(ServerLevel source, DunereaverPactData.PackRecord pack) {
        var id = ResourceLocation.tryParse(pack.dimension);
        return id == null ? null : source.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    private DunereaverDefenseTrial() {}
}
