/*
 * Stages a fight in which four freshly spawned rival Dunereavers march on a pack's food offering
 * and battle the pack's defenders and its active player. prepare counts meal ticks while the pack
 * alpha eats at the platter, then calls start, which spawns and tags the rivals, resets the run
 * fields of Progress and moves the stage to DEFENSE_STARTED. Every pack mob and rival then runs
 * tick each server tick: only the pack's own alpha advances the shared timers, the prelude phases
 * (ALERT, APPROACH, STANDOFF, then ASSAULT) and the end checks, while the other mobs read that
 * state to pick movement and targets. The damage and death hooks cancel hits, count player hits
 * and record dead rivals, and end and cleanup discard the rivals and reset the run. State is
 * shared through the saved Progress and PackRecord, marked dirty after each change, plus the
 * in-memory MARKED_RIVAL map keyed by run id.
 */
package com.quarevik.pack;

import com.quarevik.block.StrawFeedingPlatterBlockEntity;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.entity.DunereaverPackData;
import com.quarevik.forge.event.LivingDamageEvent;
import com.quarevik.forge.event.LivingIncomingDamageEvent;
import com.quarevik.pack.legacy.DunereaverDefenseTrial;
import com.quarevik.registry.DunereaverSounds;
import com.quarevik.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** End-to-end management for the authored Dunereaver food contest. */
public final class DunereaverFoodContest {
    /**
     * Entity tag for contest rivals; isTemporary also requires the three persistent UUIDs below,
     * so the tag alone is not enough.
     */
    public static final String TEST_TAG = "bestiary_unbound:food_contest_test";
    public static final String PACK_TAG = "DunereaverFoodContestPack";
    public static final String PLAYER_TAG = "DunereaverFoodContestPlayer";
    public static final String RUN_TAG = "DunereaverFoodContestRun";
    /**
     * Slot 0 is the rival alpha and slots 1 to 3 are followers; rearOffset and sideOffset only
     * give distinct positions for slots 0 to 3.
     */
    public static final int RIVAL_COUNT = 4;
    /**
     * foodPressureTicks limit: the count rises by 1 on each tick a rival eats and falls by 2
     * otherwise, so 160 ticks of unbroken eating end the run as a retry.
     */
    public static final int FOOD_TAKE_TICKS = 160;
    /**
     * Meal ticks the alpha must spend eating before start is tried; end also writes this value
     * into pendingWaveTicks after a failed run, so the next attempt waits that long.
     */
    public static final int PREPARATION_TICKS = 80;
    /**
     * Phase values are ordered, and tick relies on that order when it compares contestPhase <
     * STANDOFF.
     */
    public static final int ALERT = 0;
    public static final int APPROACH = 1;
    public static final int STANDOFF = 2;
    public static final int ASSAULT = 3;
    /**
     * Phase lengths counted in contestPhaseTicks inside advancePrelude.
     */
    public static final int ALERT_TICKS = 104;
    public static final int STANDOFF_TICKS = 128;
    /**
     * Delay before prepare retries start after a failed spawn attempt.
     */
    public static final int TERRAIN_RETRY_TICKS = 60;
    /**
     * Limit on pendingWaveTicks, which tick reuses as an approach counter; once it is passed the
     * prelude jumps straight to STANDOFF.
     */
    private static final int APPROACH_TIMEOUT_TICKS = 1200;
    /**
     * Half-size of the box around a mob in which target candidates are accepted.
     */
    private static final double AREA = 40.0D;
    /**
     * The rival leader stops this far from the food horizontally; with ARRIVAL_TOLERANCE it counts
     * as arrived within 17 blocks.
     */
    private static final double STANDOFF_DISTANCE = 14.0D;
    private static final double ARRIVAL_TOLERANCE = 3.0D;
    /**
     * Per run id, the rival last marked through mark; it lives only in memory and is removed in
     * cleanup.
     */
    private static final Map<UUID, UUID> MARKED_RIVAL = new HashMap<>();

    /**
     * Accepts only a live rival of the current, already started wave; marking the same rival twice
     * returns false. The nearest defender is sent after it, and the call still returns true when
     * no defender is loaded.
     */
    public static boolean mark(ServerLevel level, DunereaverPactData.PackRecord pack, LivingEntity prey) {
        var p = pack.activePlayer == null ? null : pack.progress.get(pack.activePlayer);
        if (p == null || p.stage != PackQuestState.DEFENSE_STARTED || p.contestRun == null
                || !p.waveStarted || !(prey instanceof DunereaverEntity rival) || !isTemporary(rival)
                || !p.waveEnemies.contains(rival.getUUID()) || rival.getUUID().equals(MARKED_RIVAL.get(p.contestRun))) return false;
        MARKED_RIVAL.put(p.contestRun, rival.getUUID());
        // defenders lists the pack alpha first when it is loaded, so the alpha competes with the
        // members for the nearest slot.
        DunereaverEntity caller = DunereaverEntity.nearestTo(rival, null, defenders(level, pack));
        if (caller != null) caller.callQuarry(rival);
        return true;
    }

    public static boolean waitingForRivals(DunereaverPactData.Progress p) { return p != null && p.stage == PackQuestState.OFFERING_COMPLETE; }
    /**
     * True for the whole prelude, meaning the ALERT, APPROACH and STANDOFF phases, before
     * beginAssault sets waveStarted.
     */
    public static boolean isApproaching(DunereaverPactData.Progress p) { return p != null && p.stage == PackQuestState.DEFENSE_STARTED && p.contestRun != null && !p.waveStarted; }
    public static boolean isStandoff(DunereaverPactData.Progress p) { return isApproaching(p) && p.contestPhase == STANDOFF; }

    /**
     * Called repeatedly while the offering is complete. Once PREPARATION_TICKS meal ticks are
     * reached it stops eating, counts down pendingWaveTicks and then tries start, waiting
     * TERRAIN_RETRY_TICKS after a failed try. Before that, each call adds one meal tick only if
     * the alpha stands by the food, is not in a finite action and sees the meal. It returns true
     * only when the alpha ate this tick or the contest began.
     */
    public static boolean prepare(DunereaverEntity alpha, ServerPlayer player,
                                  DunereaverPactData.PackRecord pack, DunereaverPactData.Progress p) {
        if (!waitingForRivals(p) || !(alpha.level() instanceof ServerLevel level)
                || !eligibleAtSite(alpha, player, pack, p)) return false;
        Vec3 food = Vec3.atBottomCenterOf(p.offeringPos);
        if (p.mealTicks >= PREPARATION_TICKS) {
            alpha.pactEating(false);
            // end does not reset mealTicks, so after a failed run this branch is reached at once
            // and waits out the 80-tick delay before the next start.
            if (p.pendingWaveTicks > 0) { p.pendingWaveTicks--; DunereaverPactData.get(level).setDirty(); return false; }
            if (start(alpha, player, pack, p)) return true;
            p.pendingWaveTicks = TERRAIN_RETRY_TICKS;
            DunereaverPactData.get(level).setDirty();
            return false;
        }
        // Squared distance compared with 3.05 squared, so the alpha must be within 3.05 blocks of
        // the food's bottom center.
        if (alpha.distanceToSqr(food) > 3.05D * 3.05D || alpha.getAction().finite()
                || !OfferingEscort.seesMeal(level, alpha, alpha.getEyePosition(), food)) return false;
        alpha.getNavigation().stop();
        alpha.setSprinting(false);
        alpha.pactEating(true);
        alpha.getLookControl().setLookAt(food.x, food.y + 0.35D, food.z, 16.0F, 15.0F);
        OfferingEscort.face(alpha, food);
        p.mealTicks++;
        // The retry delay also runs down while the alpha eats, so eating time counts toward it.
        if (p.pendingWaveTicks > 0) p.pendingWaveTicks--;
        // Every 16 meal ticks shows one offered food in turn: at mealTicks 48 with two foods the
        // index is (48 / 16) % 2 = 1. When the list is empty it uses requiredItem.
        if (p.mealTicks % 16 == 0) {
            String item = p.offeringFoods.isEmpty() ? p.requiredItem
                    : p.offeringFoods.get((p.mealTicks / 16) % p.offeringFoods.size());
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(
                    (ItemLike) BuiltInRegistries.ITEM.get(ResourceLocation.parse(item)))),
                    food.x, food.y + 0.6D, food.z, 7, 0.18D, 0.12D, 0.18D, 0.025D);
            alpha.playSound(SoundEvents.GENERIC_EAT, 0.9F, 0.65F + level.random.nextFloat() * 0.15F);
        }
        DunereaverPactData.get(level).setDirty();
        return true;
    }

    /**
     * The pack must be unowned, the player must be the pack's active player, and p must be the
     * very Progress object stored for them. The deposit must be complete, and the platter must
     * belong to both pack and player and have support. The player must be within 24 blocks of the
     * platter center and the alpha within 16.
     */
    private static boolean eligibleAtSite(DunereaverEntity alpha, ServerPlayer player,
                                          DunereaverPactData.PackRecord pack, DunereaverPactData.Progress p) {
        if (!(alpha.level() instanceof ServerLevel level) || !alpha.isAlpha() || !alpha.isAlive()
                || player == null || !player.isAlive() || player.isCreative() || player.isSpectator()
                || player.level() != level || !DunereaverRecognition.recognized(alpha, player)
                || pack.ownerId != null || !player.getUUID().equals(pack.activePlayer)
                || !alpha.getUUID().equals(pack.alphaId) || p != pack.progress.get(player.getUUID())
                || !pack.dimension.equals(level.dimension().location().toString())
                || p.offeringSite == null || p.offeringDeposited < p.requiredCount) return false;
        StrawFeedingPlatterBlockEntity platter = OfferingTrial.site(level, p);
        return platter != null && pack.packId.equals(platter.packId())
                && player.getUUID().equals(platter.ownerId())
                && TrialGround.platterSupport(level, platter.getBlockPos())
                && player.distanceToSqr(platter.center()) <= 24.0D * 24.0D
                && alpha.distanceToSqr(platter.center()) <= 16.0D * 16.0D;
    }

    /**
     * All four markers are required; an entity that carries only TEST_TAG fails here, and loaded
     * discards it.
     */
    public static boolean isTemporary(Entity entity) {
        return entity.getTags().contains(TEST_TAG)
                && entity.getPersistentData().hasUUID(PACK_TAG)
                && entity.getPersistentData().hasUUID(PLAYER_TAG)
                && entity.getPersistentData().hasUUID(RUN_TAG);
    }

    /**
     * Run state resolved for one mob on one tick; player is the active player's UUID, not a live
     * entity.
     */
    private record Context(ServerLevel level, DunereaverPactData.PackRecord pack,
                           DunereaverPactData.Progress progress, UUID player) {
    }

    /**
     * Rivals find their pack through the stored PACK_TAG and pack mobs through recognition. It
     * returns null unless the pack is unowned, has an active player whose stage is DEFENSE_STARTED
     * with a run id, and sits in this dimension. Rivals must also match the stored player, the run
     * id and wave membership, so rivals left from an earlier run resolve to null.
     */
    private static Context context(DunereaverEntity mob) {
        if (!(mob.level() instanceof ServerLevel level)) return null;
        CompoundTag tag = mob.getPersistentData();
        UUID packId = isTemporary(mob) ? tag.getUUID(PACK_TAG) : DunereaverRecognition.packId(mob);
        DunereaverPactData.PackRecord pack = DunereaverPactData.get(level).find(packId);
        if (pack == null || pack.activePlayer == null || pack.ownerId != null) return null;
        DunereaverPactData.Progress p = pack.progress.get(pack.activePlayer);
        if (p == null || p.stage != PackQuestState.DEFENSE_STARTED || p.contestRun == null
                || !level.dimension().location().toString().equals(pack.dimension)) return null;
        if (isTemporary(mob) && (!pack.activePlayer.equals(tag.getUUID(PLAYER_TAG))
                || !p.contestRun.equals(tag.getUUID(RUN_TAG)) || !p.waveEnemies.contains(mob.getUUID()))) return null;
        return new Context(level, pack, p, pack.activePlayer);
    }

    public static boolean managesTargets(DunereaverEntity mob) {
        // Temporary rivals are always managed, even with stale data, so that tick gets the chance
        // to discard them.
        return isTemporary(mob) || context(mob) != null;
    }

    /**
     * Rivals may target only the active non-creative player or non-temporary Dunereavers of the
     * same pack. Pack mobs may target only rivals listed in the current wave whose stored run id
     * matches.
     */
    public static boolean allowedTarget(DunereaverEntity mob, LivingEntity target) {
        Context c = context(mob);
        if (c == null || target == null || target == mob || !target.isAlive()
                || target.isSpectator() || target.level() != c.level) return false;
        if (isTemporary(mob)) {
            if (target instanceof ServerPlayer player)
                return c.player.equals(player.getUUID()) && !player.isCreative();
            return target instanceof DunereaverEntity other && !isTemporary(other)
                    && c.pack.packId.equals(DunereaverRecognition.packId(other));
        }
        return target instanceof DunereaverEntity rival && isTemporary(rival)
                && c.progress.waveEnemies.contains(rival.getUUID())
                && c.progress.contestRun.equals(rival.getPersistentData().getUUID(RUN_TAG));
    }

    /**
     * Checks run in this order: waiting stage, not peaceful, site eligible, NightRites available,
     * then the reservation. It resets the run fields before tagging the rivals, then adds them to
     * the level. If any add fails, every created rival is discarded and end rolls the stage back
     * with "contest_space". NightRites.consume runs only once all four rivals are in the level.
     */
    public static boolean start(DunereaverEntity alpha, ServerPlayer player,
                                DunereaverPactData.PackRecord pack, DunereaverPactData.Progress p) {
        if (!(alpha.level() instanceof ServerLevel level) || !waitingForRivals(p)
                || level.getDifficulty() == Difficulty.PEACEFUL
                || !eligibleAtSite(alpha, player, pack, p)) return false;
        if (!NightRites.available(level, player)) return false;
        DunereaverPactData data = DunereaverPactData.get(level);
        if (!data.reserve(pack, player.getUUID())) {
            return false;
        }
        pack.anchor = p.offeringPos;
        pack.dimension = level.dimension().location().toString();
        List<DunereaverEntity> created = planFormation(level, pack.anchor, player);
        if (created == null) return false;

        // A fresh run id lets context and cleanup tell this run's rivals from any earlier ones.
        p.contestRun = UUID.randomUUID();
        // planFormation creates the rival alpha at index 0, so the first entry is the leader.
        p.rivalAlpha = created.getFirst().getUUID();
        p.waveEnemies.clear();
        p.deadWaveEnemies.clear();
        p.contestPlayerHits = 0;
        p.foodPressureTicks = 0;
        p.elapsedTicks = 0;
        p.outsideTicks = 0;
        p.pendingWaveTicks = 0;
        p.contestPhase = ALERT;
        p.contestPhaseTicks = 0;
        p.stage = PackQuestState.DEFENSE_STARTED;
        p.wave = 1;
        p.waveStarted = false;
        pack.state = PackState.TRIAL;
        pack.currentTarget = null;

        // Markers, stats and wave membership are set before addFreshEntity, so a rival is fully
        // tagged by the time it enters the level.
        for (DunereaverEntity rival : created) {
            rival.addTag(TEST_TAG);
            rival.getPersistentData().putUUID(PACK_TAG, pack.packId);
            rival.getPersistentData().putUUID(PLAYER_TAG, player.getUUID());
            rival.getPersistentData().putUUID(RUN_TAG, p.contestRun);
            rival.setPersistenceRequired();
            rival.setCanPickUpLoot(false);
            // Rival alpha gets 180 health, 9 attack and 8 armor; followers get 48, 6 and 4.
            rival.getAttribute(Attributes.MAX_HEALTH).setBaseValue(rival.isAlpha() ? 180.0D : 48.0D);
            rival.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(rival.isAlpha() ? 9.0D : 6.0D);
            rival.getAttribute(Attributes.ARMOR).setBaseValue(rival.isAlpha() ? 8.0D : 4.0D);
            // Rivals are side 2 and defenders side 1; tick and stopDefenders use the same values,
            // with 0 for no side.
            rival.syncContestSide(2);
            // Health is set after the max health change so each rival starts full.
            rival.setHealth(rival.getMaxHealth());
            p.waveEnemies.add(rival.getUUID());
        }
        // The leader forms a pack with slots 1 to 3.
        created.getFirst().formPack(created.subList(1, created.size()));

        for (DunereaverEntity rival : created) {
            if (!level.addFreshEntity(rival)) {
                // Discards every created rival, including any already added before the failure.
                for (DunereaverEntity candidate : created) candidate.discard();
                end(level, pack, p, false, "contest_space");
                return false;
            }
        }
        NightRites.consume(level, player);
        alpha.pactStop();
        alpha.pactEating(false);

        for (DunereaverEntity defender : defenders(level, pack)) {
            defender.pactStop();
            defender.syncContestSide(1);
        }
        DunereaverTrialRecords.event(player, "rivals_approach");
        data.setDirty();
        return true;
    }

    /**
     * Creates the four rivals without adding them, then tries 24 bearings 15 degrees apart from a
     * random start, covering the full circle. For each bearing every slot is placed through
     * TrialGround.place near its target spot, and the bearing fails if a rival lands within 20
     * blocks of the player, overlaps an earlier rival or has no reachable path to the center. A
     * bearing is accepted only if the leader can also see the player, and the method returns null
     * when creation fails or no bearing works.
     */
    private static List<DunereaverEntity> planFormation(ServerLevel level, BlockPos center, ServerPlayer player) {
        ArrayList<DunereaverEntity> created = new ArrayList<>();
        for (int i = 0; i < RIVAL_COUNT; i++) {
            DunereaverEntity rival = (i == 0 ? ModEntities.DUNEREAVER_ALPHA : ModEntities.DUNEREAVER).get().create(level);
            if (rival == null) return null;
            rival.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(48.0D);
            created.add(rival);
        }
        double initial = level.random.nextDouble() * Math.PI * 2.0D;
        Vec3 food = Vec3.atBottomCenterOf(center);
        for (int attempt = 0; attempt < 24; attempt++) {
            // Attempt 12 adds 12 * π / 12 = π, the side opposite the first try.
            double angle = initial + attempt * Math.PI / 12.0D;
            Vec3 outward = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            Vec3 side = new Vec3(-outward.z, 0.0D, outward.x);
            // Spawn distance cycles through 32, 33 and 34 blocks.
            double distance = 32.0D + (attempt % 3);
            boolean ok = true;
            for (int i = 0; i < created.size(); i++) {
                DunereaverEntity rival = created.get(i);
                // Slot 0 is at the front; slots 1 and 2 are 3 blocks behind and 3 blocks to either
                // side; slot 3 is 6 blocks behind. Slot 2 on the first attempt therefore sits 35
                // blocks out and 3 blocks to the side.
                Vec3 desired = food.add(outward.scale(distance + rearOffset(i)))
                        .add(side.scale(sideOffset(i)));
                BlockPos feet = TrialGround.place(level, rival, BlockPos.containing(desired), center, 6);
                if (feet == null) { ok = false; break; }
                rival.setPos(Vec3.atBottomCenterOf(feet));
                rival.setOnGround(true);
                // Yaw faces the rival back toward the food, along -outward, using the usual atan2
                // minus 90 degrees conversion to Minecraft yaw.
                rival.setYRot((float) (Math.toDegrees(Math.atan2(-outward.z, -outward.x)) - 90.0D));
                rival.yBodyRot = rival.getYRot();
                rival.yHeadRot = rival.getYRot();
                if (rival.distanceToSqr(player) < 20.0D * 20.0D) { ok = false; break; }
                // The break below only leaves this overlap loop; the ok check after the path
                // search ends the slot loop.
                for (int previous = 0; previous < i; previous++) {
                    if (created.get(previous).getBoundingBox().inflate(0.45D)
                            .intersects(rival.getBoundingBox())) { ok = false; break; }
                }
                Path path = rival.getNavigation().createPath(center, 2);
                if (!ok || path == null || !path.canReach()) { ok = false; break; }
            }
            if (ok && created.getFirst().hasLineOfSight(player)) return created;
        }
        return null;
    }

    private static double rearOffset(int slot) {
        return slot == 0 ? 0.0D : slot == 3 ? 6.0D : 3.0D;
    }

    private static double sideOffset(int slot) {
        return slot == 1 ? -3.0D : slot == 2 ? 3.0D : 0.0D;
    }

    /**
     * Per-tick driver for every contest mob. It returns false only when there is no server level,
     * or when a pack mob has no run context and nothing needs repair.
     */
    public static boolean tick(DunereaverEntity mob) {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        Context c = context(mob);
        if (c == null) {
            // No valid run: clear the side, and discard rivals that belong to no current run.
            mob.syncContestSide(0);
            if (isTemporary(mob)) {
                mob.discard();
                return true;
            }
            // A stale bond without a verified run must not silently wait forever.
            DunereaverPactData.PackRecord pack = DunereaverPactData.get(level).find(DunereaverRecognition.packId(mob));
            DunereaverPactData.Progress p = pack == null || pack.activePlayer == null
                    ? null : pack.progress.get(pack.activePlayer);
            // Repair for an alpha whose stage says DEFENSE_STARTED but has no run id: clean up the
            // defense trial in every level and roll back to OFFERING_COMPLETE with a full deposit,
            // so prepare can start again.
            if (mob.isAlpha() && p != null && p.stage == PackQuestState.DEFENSE_STARTED
                    && p.contestRun == null) {
                for (ServerLevel world : level.getServer().getAllLevels())
                    DunereaverDefenseTrial.cleanup(world, pack, p);
                p.stage = PackQuestState.OFFERING_COMPLETE;
                p.offeringDeposited = p.requiredCount;
                mob.pactStop();
                DunereaverPactData.get(level).setDirty();
                return true;
            }
            return false;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(c.player);
        Entity controller = level.getEntity(c.pack.alphaId);
        // Away means offline, in another level, or more than 40 blocks (1600 = 40 squared) from
        // the anchor.
        boolean away = player == null || player.level() != level
                || player.distanceToSqr(Vec3.atBottomCenterOf(c.pack.anchor)) > 1600.0D;
        // Every mob except the pack's own alpha freezes while the player is away or the pack alpha
        // is missing or dead; rivals also turn invulnerable during that pause.
        if (!(mob.isAlpha() && !isTemporary(mob)) && (away
                || !(controller instanceof DunereaverEntity alpha) || !alpha.isAlive())) {
            mob.pactStop();
            if (isTemporary(mob)) mob.setInvulnerable(true);
            return true;
        }
        // Only the pack alpha advances the shared counters, so they move once per tick however
        // many mobs tick.
        if (!isTemporary(mob) && mob.isAlpha()) {
            // An offline player pauses both sides without counting outside ticks.
            if (player == null) {
                stopSides(c, true);
                return true;
            }
            // The platter counts as gone only when its position is entity-ticking, so an unloaded
            // chunk does not end the run.
            if (c.progress.offeringSite == null || (level.isPositionEntityTicking(c.progress.offeringPos)
                    && OfferingTrial.site(level, c.progress) == null)) {
                end(level, c.pack, c.progress, false, "contest_retry");
                return true;
            }
            if (!player.isAlive() || !DunereaverRecognition.recognized(mob, player)) {
                end(level, c.pack, c.progress, false, "contest_retry");
                return true;
            }
            c.progress.elapsedTicks++;
            // Counts only consecutive away ticks and resets on return.
            c.progress.outsideTicks = away ? c.progress.outsideTicks + 1 : 0;
            if (c.progress.outsideTicks > DunereaverTrialConfig.OUTSIDE_GRACE_TICKS.get()
                    || c.progress.elapsedTicks > DunereaverTrialConfig.DEFENSE_TICKS.get()) {
                end(level, c.pack, c.progress, false, "contest_retry");
                return true;
            }
            if (away) {
                stopSides(c, true);
                DunereaverPactData.get(level).setDirty();
                return true;
            }
            if (finished(c)) return true;
            if (isApproaching(c.progress)) {
                // During the prelude pendingWaveTicks counts approach time; past 1200 ticks a
                // prelude still in ALERT or APPROACH is forced into STANDOFF.
                c.progress.pendingWaveTicks++;
                if (c.progress.pendingWaveTicks > APPROACH_TIMEOUT_TICKS
                        && c.progress.contestPhase < STANDOFF) {
                    c.progress.contestPhase = STANDOFF;
                    c.progress.contestPhaseTicks = 0;
                }
                advancePrelude(c, player);
            }
            // Food pressure only applies once the assault has begun.
            if (!isApproaching(c.progress)) foodPressure(c);
            if (c.progress.foodPressureTicks >= FOOD_TAKE_TICKS) {
                end(level, c.pack, c.progress, false, "contest_retry");
                return true;
            }
            DunereaverPactData.get(level).setDirty();
        }
        // Lifts the pause invulnerability once the run is active again.
        if (isTemporary(mob)) mob.setInvulnerable(false);
        if (isApproaching(c.progress)) mob.pactSuppressRage(true);
        mob.syncContestSide(isTemporary(mob) ? 2 : 1);
        if (isTemporary(mob) && !mob.isAlpha()) mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(6.0D);

        if (isApproaching(c.progress)) {
            approach(mob, c);
            return true;
        }
        AABB reach = mob.getBoundingBox().inflate(AREA);
        // A marked rival within 16 blocks takes priority for pack mobs; rivals always fall through
        // to the nearest allowed candidate.
        LivingEntity target = marked(c, mob);
        if (target == null) {
            target = candidates(c, mob, player).stream()
                    .filter(candidate -> reach.intersects(candidate.getBoundingBox()))
                    .filter(candidate -> allowedTarget(mob, candidate))
                    .min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        }
        Vec3 food = Vec3.atBottomCenterOf(c.progress.offeringPos);
        // Follower rivals with no target within 5 blocks go for the food. They sprint beyond 4
        // blocks, stop within 2.6, and repath every 10 ticks or when navigation finishes. Stopping
        // at 2.6 keeps them inside the 2.8-block eating radius used by foodPressure.
        if (isTemporary(mob) && !mob.isAlpha() && (target == null
                || mob.distanceToSqr(target) > 5.0D * 5.0D)) {
            // An action already running is finished through pactFight before the rival turns to
            // the food.
            if (mob.getAction().finite()) {
                mob.pactFight(target, false);
            } else {
                mob.setTarget(null);
                mob.setSprinting(mob.distanceToSqr(food) > 4.0D * 4.0D);
                if (mob.distanceToSqr(food) <= 2.6D * 2.6D) {
                    mob.getNavigation().stop();
                    mob.setSprinting(false);
                } else if (mob.tickCount % 10 == 0 || mob.getNavigation().isDone()) {
                    mob.getNavigation().moveTo(food.x, food.y, food.z, 0.95D);
                }
                mob.getLookControl().setLookAt(food.x, food.y + 0.2D, food.z, 18.0F, 12.0F);
            }
        } else if (target != null) mob.pactContestFight(target);
        else mob.pactStop();
        return true;
    }

    /**
     * Only pack mobs use the marked rival, and only while it is alive, within 16 blocks and still
     * an allowed target.
     */
    private static LivingEntity marked(Context c, DunereaverEntity mob) {
        if (isTemporary(mob) || c.progress.contestRun == null) return null;
        UUID id = MARKED_RIVAL.get(c.progress.contestRun);
        if (id == null || !(c.level.getEntity(id) instanceof DunereaverEntity rival)
                || !rival.isAlive() || mob.distanceToSqr(rival) > 16.0D * 16.0D
                || !allowedTarget(mob, rival)) return null;
        return rival;
    }

    /**
     * Scripted roar schedule keyed to the phase tick. In ALERT, friend 1 roars at tick 1, friends
     * 2 and up at 44, 50, 56 and so on, and the first friend at 52, with APPROACH starting at 104.
     * In STANDOFF, the rival leader threatens at 8, rivals are buffed at 34, followers roar at 52,
     * 59 and 66, the pack roars at 76 and rallies at 98, and the assault begins at 128.
     */
    private static void advancePrelude(Context c, ServerPlayer player) {
        var p = c.progress;
        // Pre-increment makes the first tick of each phase equal to 1, which the tick-1 roar
        // depends on.
        int time = ++p.contestPhaseTicks;
        List<DunereaverEntity> friends = defenders(c.level, c.pack);
        List<DunereaverEntity> rivals = rivals(c);
        if (p.contestPhase == ALERT) {
            if (time == 1 && friends.size() > 1) friends.get(1).pactPackRoar(2.1F, 1.45F);
            for (int i = 2; i < friends.size(); i++) {
                if (time == 44 + (i - 2) * 6)
                    friends.get(i).pactPackRoar(1.9F, 1.42F + i * 0.015F);
            }
            if (time == 52 && !friends.isEmpty()) friends.getFirst().pactPackRoar(2.3F, 0.94F);
            if (time >= ALERT_TICKS) { p.contestPhase = APPROACH; p.contestPhaseTicks = 0; }
        } else if (p.contestPhase == APPROACH) {
            if (formationReady(c)) { p.contestPhase = STANDOFF; p.contestPhaseTicks = 0; }
        } else if (p.contestPhase == STANDOFF) {
            if (time == 8 && !rivals.isEmpty()) rivals.getFirst().pactThreatRoar();
            for (int i = 1; i < rivals.size(); i++) {
                if (time == 52 + (i - 1) * 7)
                    rivals.get(i).pactPackRoar(2.2F, 1.28F + i * 0.025F);
            }
            if (time == 34) for (DunereaverEntity rival : rivals) rival.pactCommandBuff();
            if (time == 76 && !friends.isEmpty()) friends.getFirst().pactPackRoar(2.6F, 0.94F);
            if (time == 98 && !friends.isEmpty()) PackRoar.rally(friends.getFirst());
            if (time >= STANDOFF_TICKS) beginAssault(c, player);
        }
    }

    /**
     * Rivals consider the player and the pack's defenders; pack mobs consider only the rivals.
     */
    private static List<LivingEntity> candidates(Context c, DunereaverEntity mob, ServerPlayer player) {
        ArrayList<LivingEntity> result = new ArrayList<>();
        if (isTemporary(mob)) {
            if (player != null) result.add(player);
            result.addAll(defenders(c.level, c.pack));
        } else {
            result.addAll(rivals(c));
        }
        return result;
    }

    /**
     * Only loaded, living mobs; the pack alpha comes first when present, so getFirst and index 1
     * in advancePrelude depend on that order.
     */
    private static List<DunereaverEntity> defenders(ServerLevel level, DunereaverPactData.PackRecord pack) {
        ArrayList<DunereaverEntity> result = new ArrayList<>();
        if (level.getEntity(pack.alphaId) instanceof DunereaverEntity alpha && alpha.isAlive()) result.add(alpha);
        for (UUID id : pack.members) {
            if (level.getEntity(id) instanceof DunereaverEntity member && member.isAlive()) result.add(member);
        }
        return result;
    }

    /**
     * Loaded living rivals in the iteration order of waveEnemies.
     */
    private static List<DunereaverEntity> rivals(Context c) {
        ArrayList<DunereaverEntity> result = new ArrayList<>();
        for (UUID id : c.progress.waveEnemies) {
            if (c.level.getEntity(id) instanceof DunereaverEntity rival && rival.isAlive()) result.add(rival);
        }
        return result;
    }

    /**
     * The leader must be within 17 blocks horizontally and 6 vertically of the food. It is ready
     * when every rival is within 12 blocks of it, or regardless of spacing after 160 phase ticks.
     * After 240 ticks it is also ready within 26 blocks if it can see the pack alpha.
     */
    private static boolean formationReady(Context c) {
        if (!(c.level.getEntity(c.progress.rivalAlpha) instanceof DunereaverEntity leader)) return false;
        Vec3 food = Vec3.atBottomCenterOf(c.progress.offeringPos);
        double distance = leader.position().subtract(food).horizontalDistance();
        boolean near = distance <= STANDOFF_DISTANCE + ARRIVAL_TOLERANCE
                && Math.abs(leader.getY() - food.y) <= 6.0D;
        boolean gathered = rivals(c).stream().allMatch(member -> member == leader
                || member.distanceToSqr(leader) <= 12.0D * 12.0D);
        if (near && (gathered || c.progress.contestPhaseTicks >= 160)) return true;
        return c.progress.contestPhaseTicks >= 240 && distance <= STANDOFF_DISTANCE + 12.0D
                && c.level.getEntity(c.pack.alphaId) instanceof DunereaverEntity alpha
                && leader.hasLineOfSight(alpha);
    }

    /**
     * Reached either from the STANDOFF timer or from the first player hit; the isApproaching guard
     * makes any later call do nothing.
     */
    private static void beginAssault(Context c, ServerPlayer player) {
        if (!isApproaching(c.progress)) return;
        // Setting waveStarted ends isApproaching, which switches tick from prelude movement to
        // fighting and food pressure.
        c.progress.waveStarted = true;
        c.progress.contestPhase = ASSAULT;
        c.progress.contestPhaseTicks = 0;
        c.progress.pendingWaveTicks = 0;
        c.pack.currentTarget = c.progress.rivalAlpha;
        List<DunereaverEntity> defenders = defenders(c.level, c.pack);
        if (!defenders.isEmpty()) PackRoar.rally(defenders.getFirst());
        for (DunereaverEntity defender : defenders) defender.pactCommandBuff();
        for (DunereaverEntity rival : rivals(c)) rival.pactCommandBuff();
        if (c.level.getEntity(c.progress.rivalAlpha) instanceof DunereaverEntity leader)
            leader.playSound(DunereaverSounds.WARNING.get(), 1.5F, 0.85F);
        DunereaverTrialRecords.event(player, "contest_start");
        DunereaverPactData.get(c.level).setDirty();
    }

    /**
     * Prelude movement for one mob. During APPROACH the rival leader heads for a point 14 blocks
     * out along its current bearing from the food, and followers keep their formation slots
     * relative to the leader. The leader slows to 0.65 while any follower is more than 10 blocks
     * behind; followers use 1.35 beyond 9 blocks and 1.15 otherwise.
     */
    private static void approach(DunereaverEntity mob, Context c) {
        if (!(c.level.getEntity(c.progress.rivalAlpha) instanceof DunereaverEntity leader)
                || !leader.isAlive()) {
            mob.pactStop();
            return;
        }
        mob.setTarget(null);
        mob.syncPactTarget(-1);
        if (isTemporary(mob) && c.progress.contestPhase == APPROACH) {
            if (mob.getAction().finite()) mob.pactStop();
            Vec3 food = Vec3.atBottomCenterOf(c.progress.offeringPos);
            // Horizontal bearing from the food to the leader; a leader standing on the food gives
            // a near-zero vector, so due south is used instead.
            Vec3 outward = leader.position().subtract(food).multiply(1.0D, 0.0D, 1.0D).normalize();
            if (outward.lengthSqr() < 0.1D) outward = new Vec3(0.0D, 0.0D, 1.0D);
            Vec3 side = new Vec3(-outward.z, 0.0D, outward.x);
            // Slot is the rival's position in waveEnemies order, which matches spawn order only as
            // far as that collection keeps insertion order.
            int slot = new ArrayList<>(c.progress.waveEnemies).indexOf(mob.getUUID());
            if (slot < 0) { mob.pactStop(); return; }
            Vec3 desired = slot == 0 ? food.add(outward.scale(STANDOFF_DISTANCE))
                    : leader.position().add(outward.scale(rearOffset(slot)))
                    .add(side.scale(sideOffset(slot)));
            mob.getLookControl().setLookAt(food.x, food.y + 0.4D, food.z, 18.0F, 12.0F);
            mob.setSprinting(slot != 0 && mob.distanceToSqr(leader) > 12.0D * 12.0D);
            boolean lagging = rivals(c).stream().anyMatch(member -> member != leader
                    && member.distanceToSqr(leader) > 10.0D * 10.0D);
            double speed = slot == 0 ? (lagging ? 0.65D : 1.0D)
                    : mob.distanceToSqr(leader) > 9.0D * 9.0D ? 1.35D : 1.15D;
            TrialMovement.toward(mob, desired, speed, slot == 0 ? 1.6D : 1.0D);
            return;
        }
        // Outside the rival APPROACH case, finite actions run to completion first.
        if (mob.getAction().finite()) mob.pactTickAction();
        else if (!mob.isAlpha() && !isTemporary(mob)) {
            List<DunereaverEntity> friends = defenders(c.level, c.pack);
            // Guard spots sit 3 blocks from the meal toward the leader and spread to alternating
            // sides: index 1 gives -3, index 2 gives +4, index 3 gives -4, index 4 gives +5.
            // Math.max keeps a missing mob (-1) at index 1.
            int index = Math.max(1, friends.indexOf(mob));
            Vec3 meal = Vec3.atBottomCenterOf(c.progress.offeringPos);
            Vec3 outward = leader.position().subtract(meal).multiply(1, 0, 1).normalize();
            Vec3 side = new Vec3(-outward.z, 0, outward.x);
            Vec3 guard = meal.add(outward.scale(3.0D))
                    .add(side.scale((index % 2 == 0 ? 1 : -1) * (3 + index / 2)));
            mob.setSprinting(false);
            TrialMovement.toward(mob, guard, 0.6D, 1.8D);
        } else if (!mob.isAlpha() && isTemporary(mob) && c.progress.contestPhase == STANDOFF) {
            int slot = Math.max(1, new ArrayList<>(c.progress.waveEnemies).indexOf(mob.getUUID()));
            Vec3 away = leader.position().subtract(Vec3.atBottomCenterOf(c.progress.offeringPos))
                    .multiply(1, 0, 1).normalize();
            Vec3 side = new Vec3(-away.z, 0, away.x);
            Vec3 rank = leader.position().add(away.scale(slot == 3 ? 4.0D : 1.5D))
                    .add(side.scale(sideOffset(slot)));
            mob.setSprinting(false);
            TrialMovement.toward(mob, rank, 0.7D, 1.2D);
        } else {
            mob.getNavigation().stop();
            mob.setSprinting(false);
        }
        // Rivals face the pack alpha and pack mobs face the rival leader.
        Entity facing = isTemporary(mob) ? c.level.getEntity(c.pack.alphaId) : leader;
        if (facing != null) {
            mob.getLookControl().setLookAt(facing, 18.0F, 12.0F);
            if (mob.getNavigation().isDone()) OfferingEscort.face(mob, facing.position());
        }
    }

    /**
     * The contest ends only when the wave is non-empty and every rival is recorded dead; it
     * succeeds only if the player landed at least one hit, and otherwise retries with
     * "contest_participate".
     */
    private static boolean finished(Context c) {
        if (c.progress.waveEnemies.isEmpty()
                || !c.progress.deadWaveEnemies.containsAll(c.progress.waveEnemies)) return false;
        end(c.level, c.pack, c.progress, c.progress.contestPlayerHits > 0,
                c.progress.contestPlayerHits > 0 ? null : "contest_participate");
        return true;
    }

    /**
     * A rival counts as eating if it is a living follower within 2.8 blocks of the food and has no
     * target within 5 blocks. Ten eating ticks followed by three idle ones leave 10 - 6 = 4.
     */
    private static void foodPressure(Context c) {
        Vec3 food = Vec3.atBottomCenterOf(c.progress.offeringPos);
        boolean eating = false;
        for (UUID id : c.progress.waveEnemies) {
            if (!(c.level.getEntity(id) instanceof DunereaverEntity rival) || !rival.isAlive()
                    || rival.isAlpha() || rival.distanceToSqr(food) >= 2.8D * 2.8D
                    || (rival.getTarget() != null && rival.distanceToSqr(rival.getTarget()) <= 5.0D * 5.0D)) continue;
            eating = true;
            // Eating effects are shown every 20 elapsed ticks, not every tick.
            if (c.progress.elapsedTicks % 20 == 0) {
                ItemStack item = new ItemStack((ItemLike) BuiltInRegistries.ITEM.get(
                        ResourceLocation.parse(c.progress.requiredItem)));
                c.level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, item),
                        food.x, food.y + 0.35D, food.z, 5, 0.35D, 0.1D, 0.35D, 0.02D);
                rival.playSound(SoundEvents.GENERIC_EAT, 0.7F, 0.7F);
            }
        }
        c.progress.foodPressureTicks = eating ? c.progress.foodPressureTicks + 1
                : Math.max(0, c.progress.foodPressureTicks - 2);
    }

    /**
     * With pause true, rivals are stopped and made invulnerable until tick clears it.
     */
    private static void stopSides(Context c, boolean pause) {
        for (UUID id : c.progress.waveEnemies)
            if (c.level.getEntity(id) instanceof DunereaverEntity rival) {
                rival.pactStop();
                rival.setInvulnerable(pause);
            }
        stopDefenders(c.level, c.pack);
    }

    /**
     * During the prelude it cancels all damage to contest mobs except invulnerability-bypassing
     * damage. Afterward the active player cannot hurt their own pack, and rivals ignore hits from
     * living attackers they may not target, while damage with no entity source still lands.
     */
    public static void incoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof DunereaverEntity mob)) return;
        Context c = context(mob);
        if (c == null) return;
        if (isApproaching(c.progress) && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
            return;
        }
        Entity source = event.getSource().getEntity();
        if (!isTemporary(mob) && source != null && c.player.equals(source.getUUID())) event.setCanceled(true);
        if (isTemporary(mob) && source instanceof LivingEntity attacker && !allowedTarget(mob, attacker))
            event.setCanceled(true);
    }

    /**
     * Counts the active player's real hits on rivals within 40 blocks of the anchor, capped at
     * 1000; the first such hit starts the assault at once.
     */
    public static void damaged(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof DunereaverEntity rival) || !isTemporary(rival)
                || event.getNewDamage() <= 0.0F
                || !(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        Context c = context(rival);
        if (c != null && c.player.equals(player.getUUID()) && player.level() == c.level
                && player.distanceToSqr(Vec3.atBottomCenterOf(c.pack.anchor)) <= 40.0D * 40.0D) {
            c.progress.contestPlayerHits = Math.min(1_000, c.progress.contestPlayerHits + 1);
            beginAssault(c, player);
            DunereaverPactData.get(c.level).setDirty();
        }
    }

    public static void died(DunereaverEntity rival) {
        Context c = context(rival);
        if (c == null || !isTemporary(rival)) return;
        // A duplicate death adds nothing, so the data is only marked dirty for a new entry.
        if (c.progress.deadWaveEnemies.add(rival.getUUID())) DunereaverPactData.get(c.level).setDirty();
    }

    /**
     * Any entity with TEST_TAG that loads without full markers and a live run context is
     * discarded, so leftover rivals do not survive a reload.
     */
    public static void loaded(ServerLevel level, Entity entity) {
        if (!entity.getTags().contains(TEST_TAG)) return;
        if (!(entity instanceof DunereaverEntity mob) || !isTemporary(entity) || context(mob) == null)
            entity.discard();
    }

    /**
     * Discards, across every level, only wave entities whose stored pack and run both match. It
     * forgets the rival alpha in both stores and resets the run fields so isApproaching and
     * context fail from here on.
     */
    public static void cleanup(ServerLevel context, DunereaverPactData.PackRecord pack,
                               DunereaverPactData.Progress p) {
        UUID run = p.contestRun;
        if (run != null) MARKED_RIVAL.remove(run);
        for (ServerLevel level : context.getServer().getAllLevels())
            for (UUID id : p.waveEnemies) {
                Entity entity = level.getEntity(id);
                if (entity != null && isTemporary(entity)
                        && pack.packId.equals(entity.getPersistentData().getUUID(PACK_TAG))
                        && Objects.equals(run, entity.getPersistentData().getUUID(RUN_TAG)))
                    entity.discard();
            }
        if (p.rivalAlpha != null) {
            DunereaverPackData.get(context).forget(p.rivalAlpha);
            DunereaverPactData.get(context).forgetTemporary(p.rivalAlpha);
        }
        p.contestRun = null;
        p.waveStarted = false;
        p.pendingWaveTicks = 0;
        p.contestPhase = ALERT;
        p.contestPhaseTicks = 0;
        pack.currentTarget = null;
        stopDefenders(context, pack);
        DunereaverPactData.get(context).setDirty();
    }

    /**
     * Consumes the player's rite night, cleans up, then sets the stage. Success moves to
     * DEFENSE_COMPLETE and releases the site; failure returns to OFFERING_COMPLETE with the
     * 80-tick delay. "contest_retry" records the event but sends the player no message.
     */
    public static void end(ServerLevel level, DunereaverPactData.PackRecord pack,
                           DunereaverPactData.Progress p, boolean success, String message) {
        if (pack.activePlayer != null) DunereaverPactData.get(level)
                .consumeRiteNight(pack.activePlayer, level.getServer().overworld().getDayTime());
        cleanup(level, pack, p);
        p.outsideTicks = 0;
        p.foodPressureTicks = 0;
        p.stage = success ? PackQuestState.DEFENSE_COMPLETE : PackQuestState.OFFERING_COMPLETE;
        p.offeringDeposited = p.requiredCount;
        if (!success) p.pendingWaveTicks = PREPARATION_TICKS;
        pack.state = PackState.TRIAL;
        if (success) OfferingTrial.releaseSite(level, p);
        if (level.getEntity(pack.alphaId) instanceof DunereaverEntity alpha) alpha.pactRoar(false);
        ServerPlayer player = PackRoster.challenger(level, pack);
        if (player != null) {
            DunereaverTrialRecords.event(player, success ? "contest_complete" : "retry");
            if (message != null && !"contest_retry".equals(message))
                DunereaverPacts.tell(player, message);
        }
        DunereaverPactData.get(level).setDirty();
    }

    /**
     * Stops every loaded defender, clears its side and ends its eating state.
     */
    private static void stopDefenders(ServerLevel level, DunereaverPactData.PackRecord pack) {
        for (DunereaverEntity defender : defenders(level, pack)) {
            defender.pactStop();
            defender.syncContestSide(0);
            defender.pactEating(false);
        }
    }

    private DunereaverFoodContest() {
    }
}
