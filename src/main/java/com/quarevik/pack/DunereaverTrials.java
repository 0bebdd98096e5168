/*
 * Runs the staged trial in which a player wins an alpha Dunereaver's pack: it registers the Forge
 * listeners, sends the player's clicks on the alpha to the action for their current quest stage,
 * steers pack members each tick while a trial runs, and counts hunt hits and kills. The shared
 * state is DunereaverPactData. Each pack record keeps a Progress per player UUID, and activePlayer
 * names the current challenger. The handlers read and change that progress, then mark the data
 * dirty. When a hunt completes, a Celebration entry lets the alpha walk to the challenger before
 * tick hands over to the offering stage.
 */
package com.quarevik.pack;

import com.quarevik.entity.DunereaverEntity;
import com.quarevik.forge.event.LivingDamageEvent;
import com.quarevik.pack.legacy.DunereaverDefenseTrial;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;

public final class DunereaverTrials {
    // Alphas that just finished a hunt, walking up to their challenger before the offering begins.
    private static final Map<UUID, Celebration> CELEBRATIONS = new HashMap<>();
    /**
     * The key is the alpha's UUID and until is an absolute game time. Entries live only in this
     * static map, so nothing persists them. Entries that no longer match the pack's progress are
     * dropped the next time celebrate reads them.
     */
    private record Celebration(UUID player, long until) {}

    /**
     * The priority order matters. The HIGHEST listeners see attack and incoming events before
     * other mods' listeners. The LOWEST listeners for damage and death run after the others, so
     * died can skip deaths that another listener cancelled. Each call adds a fresh set of
     * listeners, so this must run once.
     */
    public static void register() {
        PackControlRequests.installCommandHandler(PackCommands::request);
        PackCare.register();
        PackLife.register();
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, TrialProtection::attack);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, TrialProtection::damage);
        MinecraftForge.EVENT_BUS.addListener(DunereaverTrials::damaged);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, DunereaverTrials::died);
        MinecraftForge.EVENT_BUS.addListener(DunereaverTrials::joined);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, PackCommands::incoming);
        MinecraftForge.EVENT_BUS.<LivingDamageEvent.Post>addListener(PackCommands::attacked);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, DuelTrial::incoming);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, DuelTrial::damage);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, DunereaverFoodContest::incoming);
        MinecraftForge.EVENT_BUS.addListener(DunereaverFoodContest::damaged);
        // Temporary food-contest entities leave no loot and no experience when they die.
        MinecraftForge.EVENT_BUS.addListener((LivingDropsEvent event) -> {
            if (DunereaverFoodContest.isTemporary(event.getEntity())) event.setCanceled(true);
        });
        MinecraftForge.EVENT_BUS.addListener((LivingExperienceDropEvent event) -> {
            if (DunereaverFoodContest.isTemporary(event.getEntity())) event.setDroppedExperience(0);
        });
    }

    /**
     * PASS lets normal interaction carry on and CONSUME swallows the click. Only this entry point
     * checks reach, line of sight and the spectator state. The trial record is opened before
     * execute and ticked right after it, so the record sees whatever state change execute made.
     */
    public static InteractionResult interact(DunereaverEntity alpha, ServerPlayer player) {
        if (!alpha.isAlpha() || !alpha.isAlive() || DunereaverFoodContest.isTemporary(alpha)
                || DuelTrial.active(alpha) || !player.isAlive() || player.isSpectator() || player.level() != alpha.level()
                || !player.canInteractWithEntity(alpha, 0.0D) || !player.hasLineOfSight(alpha)
                || !DunereaverRecognition.recognized(alpha, player)) return InteractionResult.PASS;
        DunereaverPactData data = DunereaverPacts.data(alpha);
        DunereaverPactData.PackRecord pack = DunereaverPacts.record(alpha);
        // Packs that already have an ownerId never start a trial, so the click falls through.
        if (pack == null || pack.ownerId != null) return InteractionResult.PASS;
        // A pack busy with another challenger still consumes the click, so the player gets the
        // "busy" message and nothing else happens.
        if (!data.canEngage(pack, player.getUUID())) { DunereaverPacts.tell(player, "busy"); return InteractionResult.CONSUME; }
        DunereaverTrialRecords.open(alpha, player);
        execute(alpha, player);
        DunereaverTrialRecords.tick(alpha);
        return InteractionResult.CONSUME;
    }

    public static InteractionResult execute(DunereaverEntity alpha, ServerPlayer player) {
        if (!alpha.isAlpha() || !alpha.isAlive() || DunereaverFoodContest.isTemporary(alpha)
                || !DunereaverRecognition.recognized(alpha, player)) return InteractionResult.PASS;
        DunereaverPactData data = DunereaverPacts.data(alpha);
        DunereaverPactData.PackRecord pack = DunereaverPacts.record(alpha);
        if (pack == null) return InteractionResult.PASS;
        if (pack.ownerId != null) return InteractionResult.PASS;
        if (!data.canEngage(pack, player.getUUID())) { DunereaverPacts.tell(player, "busy"); return InteractionResult.CONSUME; }
        // Only stages already in progress must hold a reservation. NONE, FAILED and TAMED go on
        // without one. For example, at HUNT_STARTED with a failed reserve, the click is consumed
        // and no message is sent.
        DunereaverPactData.Progress progress = data.progress(pack, player.getUUID());
        if (progress.stage != PackQuestState.NONE && progress.stage != PackQuestState.FAILED && progress.stage != PackQuestState.TAMED
                && !data.reserve(pack, player.getUUID())) return InteractionResult.CONSUME;
        // Stages that wait on a night rite stop here until NightRites reports one is available for
        // this player.
        if (NightRites.waitingStage(progress.stage) && !NightRites.available(player.serverLevel(), player)) {
            DunereaverPacts.tell(player, "next_night");
            return InteractionResult.CONSUME;
        }
        // HUNT_STARTED and DEFENSE_STARTED need no click, but they still consume it. The escort
        // after the offering begins only if ensureSite confirms a site. TAMED and any other stage
        // reach the default case and return PASS.
        switch (progress.stage) {
            case NONE, FAILED -> HuntTrial.start(alpha, player, data, pack);
            case HUNT_STARTED -> { }
            case HUNT_COMPLETE -> OfferingTrial.begin(alpha, player, pack, progress,
                    DunereaverTrialConfig.OFFERING_ITEM.get(), DunereaverTrialConfig.OFFERING_COUNT.get());
            case OFFERING_STARTED -> OfferingTrial.submit(alpha, player, pack, progress);
            case OFFERING_COMPLETE -> {
                if (OfferingTrial.ensureSite(alpha, player, pack, progress)) OfferingEscort.begin(alpha, player, pack, progress);
            }
            case DEFENSE_STARTED -> { }
            case DEFENSE_COMPLETE, DUEL_READY -> DuelTrial.start(alpha, player, pack, progress);
            case DUEL_WON -> DuelTrial.confirm(alpha, player);
            default -> { return InteractionResult.PASS; }
        }
        return InteractionResult.CONSUME;
    }

    /**
     * A food contest claims targeting first. Otherwise any active trial on the mob's pack takes
     * over target choice.
     */
    public static boolean managesTargets(DunereaverEntity mob) {
        if (!(mob.level() instanceof ServerLevel)) return false;
        if (DunereaverFoodContest.managesTargets(mob)) return true;
        DunereaverPactData.PackRecord pack = DunereaverPacts.record(mob);
        if (pack == null) return false;
        return TrialLifecycle.active(pack);
    }

    /**
     * This is true only while the active challenger's hunt is running and the target counts as a
     * hunt enemy.
     */
    public static boolean huntTarget(DunereaverEntity mob, LivingEntity target) {
        if (!(mob.level() instanceof ServerLevel)) return false;
        DunereaverPactData.PackRecord pack = DunereaverPacts.record(mob);
        if (pack == null) return false;
        DunereaverPactData.Progress progress = pack.activePlayer == null ? null : pack.progress.get(pack.activePlayer);
        return progress != null && progress.stage == PackQuestState.HUNT_STARTED && HuntTrial.enemy(target);
    }

    /**
     * Handlers run in priority order, and the first one that returns true ends this tick. Record
     * ticking for alphas never ends the tick. A return of false means no trial logic took the mob.
     */
    public static boolean tick(DunereaverEntity mob) {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        if (TrialProtection.tick(mob)) return true;
        if (mob.isAlpha()) DunereaverTrialRecords.tick(mob);
        if (DunereaverFoodContest.tick(mob)) return true;
        if (DuelTrial.tick(mob)) return true;
        if (PackCommands.tick(mob)) return true;
        if (OfferingEscort.tick(mob)) return true;
        if (mob.isAlpha() && celebrate(mob, level)) return true;

        DunereaverPactData.PackRecord pack = DunereaverPacts.record(mob);
        if (pack == null) return false;
        // With no active challenger, only the alpha works here: it drives the first pending
        // defense wave it finds, with no player.
        if (pack.activePlayer == null) {
            if (mob.isAlpha()) for (DunereaverPactData.Progress progress : pack.progress.values()) {
                if (progress.stage == PackQuestState.DEFENSE_COMPLETE && progress.pendingWaveTicks > 0)
                    return DunereaverDefenseTrial.tick(mob, null, pack, progress);
            }
            return false;
        }
        DunereaverPactData.Progress progress = pack.progress.get(pack.activePlayer);
        if (progress == null) return false;
        // After the hunt, a challenger who is missing, dead, in another level or not recognised
        // leaves the pack idling. The alpha otherwise walks toward the challenger and retries the
        // offering. This path also covers the case where celebrate has dropped its entry.
        if (progress.stage == PackQuestState.HUNT_COMPLETE) {
            ServerPlayer player = PackRoster.challenger(level, pack);
            if (player == null || !player.isAlive() || player.level() != level
                    || !DunereaverRecognition.recognized(mob, player)) {
                PackLife.waitAround(mob, pack, null, true);
                return true;
            }
            if (!mob.isAlpha()) PackLife.waitAround(mob, pack, player, false);
            else {
            mob.setTarget(null);
            mob.setSprinting(false);
            PackLife.wake(mob);
            mob.getLookControl().setLookAt(player, 18.0F, 12.0F);
            // 36 is 6 squared, so the alpha re-paths every 20 ticks while it is more than 6 blocks
            // away.
            if (mob.tickCount % 20 == 0 && mob.distanceToSqr(player) > 36.0D)
                mob.getNavigation().moveTo(player, 0.65D);
            // 144 is 12 squared. Every 80 ticks within 12 blocks, the alpha tries to begin the
            // offering again.
            if (mob.isAlpha() && mob.tickCount % 80 == 0 && mob.distanceToSqr(player) <= 144.0D
                    && DunereaverRecognition.recognized(mob, player)) {
                OfferingTrial.begin(mob, player, pack, progress,
                        DunereaverTrialConfig.OFFERING_ITEM.get(), DunereaverTrialConfig.OFFERING_COUNT.get());
            }
            }
            return true;
        }
        // Between defense and duel, the whole pack idles near the challenger.
        if (progress.stage == PackQuestState.DEFENSE_COMPLETE) {
            PackLife.waitAround(mob, pack, PackRoster.challenger(level, pack), true);
            return true;
        }
        if (!progress.stage.active()) return false;
        ServerPlayer player = PackRoster.challenger(level, pack);
        // Non-alpha members wait while there is no challenger or while outsideTicks counts down.
        // They search only during the hunt, and in other active stages they give the tick back.
        if (!mob.isAlpha()) {
            if (player == null || progress.outsideTicks > 0) {
                PackLife.waitAround(mob, pack, null, true);
                return true;
            }
            if (progress.stage == PackQuestState.HUNT_STARTED) {
                PackLife.wake(mob);
                return HuntTrial.search(mob, player, pack);
            }
            return false;
        }
        // During defense, the alpha stops in place and its normal AI is held off.
        if (progress.stage == PackQuestState.DEFENSE_STARTED) {
            mob.pactStop();
            return true;
        }
        return HuntTrial.tick(mob, player, DunereaverPacts.data(mob), pack, progress);
    }

    /**
     * This counts distinct enemies the active challenger has hurt within the hunt area.
     * playerHits.add returns false for an enemy already hit, so the data is marked dirty only on
     * the first hit. Zero-damage hits are ignored.
     */
    private static void damaged(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0.0F || !(event.getEntity().level() instanceof ServerLevel level)
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || !HuntTrial.enemy(event.getEntity())) return;
        DunereaverPactData data = DunereaverPactData.get(level);
        for (DunereaverPactData.PackRecord pack : data.records()) {
            if (!player.getUUID().equals(pack.activePlayer)) continue;
            DunereaverPactData.Progress progress = pack.progress.get(pack.activePlayer);
            if (progress != null && progress.stage == PackQuestState.HUNT_STARTED
                    && level.getEntity(pack.alphaId) instanceof DunereaverEntity alpha
                    && alpha.isAlive() && DunereaverRecognition.recognized(alpha, player)
                    && HuntTrial.inArea(alpha, player, event.getEntity())
                    && progress.playerHits.add(event.getEntity().getUUID()))
                data.setDirty();
        }
    }

    /**
     * Deaths that another listener cancelled are skipped. Dunereaver deaths return before any
     * trial code sees them. A player's death goes to the lifecycle, and every other death then
     * goes to the defense trial before the hunt packs are scanned.
     */
    private static void died(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity victim = event.getEntity();
        if (victim instanceof DunereaverEntity) return;
        if (victim instanceof ServerPlayer player) TrialLifecycle.challengerDied(player);
        DunereaverDefenseTrial.died(level, victim);
        DunereaverPactData data = DunereaverPactData.get(level);
        for (DunereaverPactData.PackRecord pack : data.records()) {
            if (pack.activePlayer == null) continue;
            DunereaverPactData.Progress progress = pack.progress.get(pack.activePlayer);
            if (progress == null || progress.stage != PackQuestState.HUNT_STARTED
                    || !(level.getEntity(pack.alphaId) instanceof DunereaverEntity alpha)) continue;
            ServerPlayer challenger = PackRoster.challenger(level, pack);
            Entity source = event.getSource().getEntity();
            // The killer is resolved to the player UUID or the pack ID of a Dunereaver member. Any
            // other source leaves both as null.
            UUID playerSource = source instanceof ServerPlayer killer ? killer.getUUID() : null;
            UUID packSource = source instanceof DunereaverEntity member ? DunereaverRecognition.packId(member) : null;
            boolean present = challenger != null && challenger.isAlive()
                    && DunereaverRecognition.recognized(alpha, challenger);
            if (!HuntTrial.eligibleKill(HuntTrial.enemy(victim), present,
                    HuntTrial.inArea(alpha, challenger, victim), pack.activePlayer, playerSource, pack.packId, packSource)
                    || !HuntTrial.credit(progress, victim.getUUID(), pack.activePlayer.equals(playerSource))) continue;
            data.setDirty();
            // Both quotas must be met. For example, with HUNT_KILLS at 5 and 2 player kills
            // required, 5 kills of which the player made only 1 do not complete the hunt.
            if (progress.kills >= DunereaverTrialConfig.HUNT_KILLS.get()
                    && HuntTrial.playerKills(progress) >= DunereaverTrialConfig.requiredPlayerKills())
                complete(alpha, challenger, pack, progress);
        }
    }

    private static void tellProgress(ServerPlayer player, DunereaverPactData.Progress progress) {
        DunereaverPacts.tell(player, "hunt.progress", progress.kills, DunereaverTrialConfig.HUNT_KILLS.get(),
                HuntTrial.playerKills(progress), DunereaverTrialConfig.requiredPlayerKills());
    }

    /**
     * This uses up the night rite, moves the challenger to HUNT_COMPLETE and clears the pack's
     * target before stopping the hunt AI. The celebration lasts 40 ticks, so a hunt ending at game
     * time 1000 lets the alpha walk until 1040.
     */
    private static void complete(DunereaverEntity alpha, ServerPlayer player, DunereaverPactData.PackRecord pack,
                                 DunereaverPactData.Progress progress) {
        NightRites.consume(player.serverLevel(), player);
        progress.stage = PackQuestState.HUNT_COMPLETE;
        pack.state = PackState.TRIAL;
        pack.currentTarget = null;
        DunereaverPactData data = DunereaverPacts.data(alpha);
        data.setDirty();
        HuntTrial.stop(alpha);
        DunereaverTrialRecords.event(player, "hunt_complete");
        CELEBRATIONS.put(alpha.getUUID(), new Celebration(player.getUUID(), alpha.level().getGameTime() + 40L));
    }

    /**
     * The celebration entry is removed, so after a failure the alpha never walks over to start an
     * offering.
     */
    public static void fail(DunereaverEntity alpha, DunereaverPactData.PackRecord pack, String reason) {
        TrialLifecycle.fail((ServerLevel) alpha.level(), pack, reason);
        CELEBRATIONS.remove(alpha.getUUID());
    }

    /**
     * A stale entry is removed and false is returned, so tick falls through to its HUNT_COMPLETE
     * handling. An entry is stale when the pack is gone, the challenger changed, the stage moved
     * on, or the player is offline, in another level or not recognised.
     */
    private static boolean celebrate(DunereaverEntity alpha, ServerLevel level) {
        Celebration celebration = CELEBRATIONS.get(alpha.getUUID());
        if (celebration == null) return false;
        DunereaverPactData.PackRecord pack = DunereaverPacts.record(alpha);
        DunereaverPactData.Progress progress = pack == null ? null : pack.progress.get(celebration.player());
        if (pack == null || !celebration.player().equals(pack.activePlayer) || progress == null
                || progress.stage != PackQuestState.HUNT_COMPLETE) {
            CELEBRATIONS.remove(alpha.getUUID());
            return false;
        }
        // getPlayer returns null for a player who is not online.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(celebration.player());
        if (player == null || player.level() != level || !DunereaverRecognition.recognized(alpha, player)) {
            CELEBRATIONS.remove(alpha.getUUID());
            return false;
        }
        alpha.setTarget(null);
        alpha.setSprinting(false);
        alpha.getLookControl().setLookAt(player, 18.0F, 12.0F);
        // 9 is 3 squared. The alpha re-paths every 10 ticks until it is within 3 blocks or time
        // runs out, and the offering begins either way. For example, at time 1040 with the alpha
        // still 5 blocks off, the offering starts from where it stands.
        if (alpha.distanceToSqr(player) > 9.0D && level.getGameTime() < celebration.until()) {
            if (alpha.tickCount % 10 == 0) alpha.getNavigation().moveTo(player, 0.7D);
            return true;
        }
        CELEBRATIONS.remove(alpha.getUUID());
        alpha.getNavigation().stop();
        OfferingTrial.begin(alpha, player, pack, progress,
                DunereaverTrialConfig.OFFERING_ITEM.get(), DunereaverTrialConfig.OFFERING_COUNT.get());
        return true;
    }
    /**
     * The food contest and defense trial get to claim entities as they load. If one of them
     * removed the entity, the join is cancelled so it never enters the level.
     */
    private static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            DunereaverFoodContest.loaded(level, event.getEntity());
            if (event.getEntity() instanceof LivingEntity living)
                DunereaverDefenseTrial.loaded(level, living);
            if (event.getEntity().isRemoved()) event.setCanceled(true);
        }
    }
    private DunereaverTrials() {}
}
