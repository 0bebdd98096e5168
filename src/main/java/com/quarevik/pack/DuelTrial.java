/*
 * Runs a pack's duel trial on the server, taking a recognized player from DEFENSE_COMPLETE or
 * DUEL_READY through DUEL_ACTIVE and DUEL_WON to TAMED. start reserves the pack and moves it into
 * the duel. tick is called for each pack mob and steps the duel through arena setup, a 44-tick
 * announcement countdown and combat. The two damage hooks decide who may hurt whom: a big enough
 * hit on the alpha calls complete, and a hit that would end the player calls retry. Every failure
 * goes through retry, which returns progress to DUEL_READY. State lives in PackRecord and Progress
 * and is marked dirty after changes, while client-side queries read the mob's synced stage
 * instead.
 */
package com.quarevik.pack;

import com.quarevik.entity.DunereaverEntity;
import com.quarevik.forge.event.LivingDamageEvent;
import com.quarevik.forge.event.LivingIncomingDamageEvent;
import com.quarevik.item.DunereaverHunterGear;
import com.quarevik.pack.DunereaverPactData.PackRecord;
import com.quarevik.pack.DunereaverPactData.Progress;
import com.quarevik.registry.DunereaverSounds;
import com.quarevik.registry.ModParticles;
import com.quarevik.vfx.GroundTint;
import com.quarevik.vfx.VfxParticleOptions;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class DuelTrial {
    /**
     * Horizontal reach from the anchor that lungeDistance keeps the alpha's lunges inside.
     */
    public static final double DUEL_RADIUS = 9.0D;
    /**
     * Thirteen blocks, four beyond the duel radius.
     */
    public static final double SPECTATOR_RADIUS = DUEL_RADIUS + 4.0D;
    /**
     * 200 ticks, or ten seconds at 20 ticks per second, of consecutive time outside the arena
     * before tick calls retry.
     */
    public static final int OUTSIDE_GRACE_TICKS = 10 * 20;
    /**
     * Length of the submission window that complete opens after the player wins.
     */
    public static final int SUBMISSION_TICKS = 50;
    /**
     * While the pack is accepting, tick pushes the window 30 ticks ahead each time 15 or fewer
     * ticks remain.
     */
    private static final int SUBMISSION_HOLD_TICKS = 30;

    private DuelTrial() {
    }

    /**
     * Returns false and changes nothing unless the alpha, the player and this exact Progress entry
     * all pass the checks. A failed arena or reservation also returns false, and the night rite is
     * consumed only after both succeed.
     */
    public static boolean start(DunereaverEntity alpha, ServerPlayer player, PackRecord pack, Progress progress) {
        if (!(alpha.level() instanceof ServerLevel level)) return false;
        if (!alpha.isAlpha()
                || !alpha.isAlive()
                || player.level() != level
                || !player.isAlive()
                || player.isSpectator()
                || player.isCreative()
                || !DunereaverRecognition.recognized(alpha, player)
                || !alpha.getUUID().equals(pack.alphaId)
                || pack.ownerId != null
                || progress != pack.progress.get(player.getUUID())
                || (progress.stage != PackQuestState.DEFENSE_COMPLETE
                && progress.stage != PackQuestState.DUEL_READY)) {
            return false;
        }
        if (!NightRites.available(level, player)) return false;

        // Builds the arena around the alpha's current block, which also becomes pack.anchor below.
        DuelArena.Arena arena = DuelArena.prepare(alpha, player, pack, alpha.blockPosition());
        if (arena == null) {
            DunereaverPacts.tell(player, "duel_space");
            return false;
        }
        DunereaverPactData data = DunereaverPacts.data(alpha);
        if (!data.reserve(pack, player.getUUID())) return false;
        NightRites.consume(level, player);
        // The dimension and anchor saved here are what confirm and tick compare against later.
        pack.state = PackState.DUEL;
        pack.currentTarget = player.getUUID();
        pack.dimension = level.dimension().location().toString();
        pack.anchor = alpha.blockPosition();
        pack.surrenderUntil = 0L;
        progress.stage = PackQuestState.DUEL_ACTIVE;
        progress.elapsedTicks = 0;
        progress.outsideTicks = 0;

        alpha.pactStop();
        alpha.pactResetDuelCombat();
        alpha.pactSuppressRage();
        // A full heal with absorption cleared, so the damage threshold in damage is measured from
        // a known starting health.
        alpha.setHealth(alpha.getMaxHealth());
        alpha.setAbsorptionAmount(0.0F);
        // Stored under packId so that tick, fighting and retry can find it again.
        DuelArena.retain(level, pack.packId, arena);
        for (DunereaverEntity member : DunereaverPacts.loadedMembers(alpha)) {
            member.pactStop();
            member.pactSuppressRage();
            DunereaverPacts.track(member);
        }

        DunereaverPacts.track(alpha);
        data.setDirty();
        DunereaverTrialRecords.event(player, "duel_prepare");
        DunereaverPacts.tell(player, "duel_preparing");
        return true;
    }

    public static boolean active(DunereaverEntity mob) {
        // Client copies have no PackRecord, so they answer from the synced quest stage.
        if (mob.level().isClientSide) return mob.pactStage() == PackQuestState.DUEL_ACTIVE;
        return active(DunereaverPacts.record(mob));
    }

    public static boolean waiting(DunereaverEntity mob) {
        if (mob.level().isClientSide) return mob.pactStage() == PackQuestState.DUEL_READY;
        return waiting(DunereaverPacts.record(mob));
    }

    public static boolean accepting(DunereaverEntity mob) {
        if (mob.level().isClientSide) return mob.pactStage() == PackQuestState.DUEL_WON;
        return accepting(DunereaverPacts.record(mob));
    }

    /**
     * True after the duel is won but before confirm makes the player owner.
     */
    private static boolean accepting(PackRecord pack) {
        return pack != null
                && pack.ownerId == null
                && pack.activePlayer != null
                && pack.progress.get(pack.activePlayer) != null
                && pack.progress.get(pack.activePlayer).stage == PackQuestState.DUEL_WON;
    }

    public static boolean confirm(DunereaverEntity alpha, ServerPlayer player) {
        // Beyond start's checks, the player must be the live instance in the player list, be
        // within interaction reach of the alpha and have line of sight to it.
        if (!(alpha.level() instanceof ServerLevel level)
                || !alpha.isAlpha()
                || !alpha.isAlive()
                || player.level() != level
                || !player.isAlive()
                || player.isSpectator()
                || player.isCreative()
                || level.getServer().getPlayerList().getPlayer(player.getUUID()) != player
                || !player.canInteractWithEntity(alpha, 0.0D)
                || !player.hasLineOfSight(alpha)
                || !DunereaverRecognition.recognized(alpha, player)) return false;
        PackRecord pack = DunereaverPacts.record(alpha);
        // The record must name this alpha, this player and the dimension stored when the duel
        // began.
        if (!accepting(pack)
                || !pack.alphaId.equals(alpha.getUUID())
                || !pack.activePlayer.equals(player.getUUID())
                || !pack.dimension.equals(level.dimension().location().toString())) return false;
        // accepting already proved this entry exists and is DUEL_WON.
        Progress progress = pack.progress.get(player.getUUID());
        progress.stage = PackQuestState.TAMED;
        progress.outsideTicks = 0;
        pack.ownerId = player.getUUID();
        pack.state = PackState.TAMED;
        pack.currentTarget = null;
        pack.command = PackCommand.FOLLOW;
        pack.surrenderUntil = 0L;
        DunereaverPactData data = DunereaverPacts.data(alpha);
        // Frees the reservation taken in start.
        data.release(pack, player.getUUID());
        alpha.pactStop();
        alpha.pactSuppressRage();
        DunereaverPacts.track(alpha);
        alpha.setHealth(alpha.getMaxHealth());
        TrialProtection.restoreMembers(level, pack);
        for (DunereaverEntity member : DunereaverPacts.loadedMembers(alpha)) {
            member.pactStop();
            member.pactSuppressRage();
            DunereaverPacts.track(member);
        }
        data.setDirty();
        DuelAcceptanceCelebration.begin(alpha, pack);
        acceptanceMotes(level, alpha);
        DunereaverTrialRecords.event(player, "joined");
        DunereaverPacts.tell(player, "accepted");
        return true;
    }

    private static boolean waiting(PackRecord pack) {
        return pack != null
                && pack.ownerId == null
                && pack.activePlayer != null
                && pack.progress.get(pack.activePlayer) != null
                && pack.progress.get(pack.activePlayer).stage == PackQuestState.DUEL_READY;
    }

    private static boolean active(PackRecord pack) {
        return pack != null
                && pack.state == PackState.DUEL
                && pack.activePlayer != null
                && pack.progress.get(pack.activePlayer) != null
                && pack.progress.get(pack.activePlayer).stage == PackQuestState.DUEL_ACTIVE;
    }

    /**
     * Only the alpha may target anyone, and only the active challenger while that challenger is
     * alive, not spectating and in the same level.
     */
    public static boolean permits(DunereaverEntity mob, LivingEntity target) {
        PackRecord pack = DunereaverPacts.record(mob);
        return active(pack)
                && mob.isAlpha()
                && target != null
                && target.isAlive()
                && !target.isSpectator()
                && target.level() == mob.level()
                && pack.activePlayer.equals(target.getUUID());
    }

    public static boolean spectator(DunereaverEntity mob) {
        return !mob.isAlpha() && active(mob);
    }

    public static boolean preparing(DunereaverEntity alpha) {
        // The alpha is in an active duel, but combat is not yet allowed.
        return alpha.isAlpha() && active(alpha) && !fighting(alpha);
    }

    /**
     * Returns true when duel logic has taken over this mob's tick and false when the normal
     * behaviour should run. The branches are tried in order: accepting, owned, waiting, then the
     * active duel.
     */
    public static boolean tick(DunereaverEntity mob) {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        PackRecord pack = DunereaverPacts.record(mob);
        if (accepting(pack) && !mob.isAlpha()) {
            mob.pactSuppressRage();
            PackLife.waitAround(mob, pack, PackRoster.challenger(level, pack), false);
            return true;
        }
        if (accepting(pack)) {
            mob.pactStop();
            mob.pactSuppressRage();
            // Keeps the alpha's surrender lasting. For example, at game time 1000 with
            // surrenderUntil 1015, 15 ticks remain, which is at most 15, so the value becomes
            // 1030.
            if (mob.isAlpha()
                    && pack.surrenderUntil - level.getGameTime() <= SUBMISSION_HOLD_TICKS / 2) {
                pack.surrenderUntil = level.getGameTime() + SUBMISSION_HOLD_TICKS;
                DunereaverPacts.data(mob).setDirty();
            }
            mob.syncSubmission(pack.surrenderUntil);
            ServerPlayer winner = PackRoster.challenger(level, pack);
            if (winner != null && winner.level() == level && winner.isAlive()) {
                mob.getLookControl().setLookAt(winner, 8.0F, 8.0F);
            }
            return true;
        }
        // An owned pack hands its tick to the acceptance celebration.
        if (pack != null && pack.ownerId != null) return DuelAcceptanceCelebration.tick(mob, pack);
        if (waiting(pack)) {
            mob.pactSuppressRage();
            PackLife.waitAround(mob, pack, PackRoster.challenger(level, pack), true);
            return true;
        }
        if (!active(pack)) return false;
        mob.pactSuppressRage();
        ServerPlayer player = PackRoster.challenger(level, pack);
        // A missing challenger or an unloaded or dead alpha pauses the duel without failing it.
        // Readiness and the announcement are reset so that setup and the countdown replay when it
        // resumes.
        if (player == null
                || !(level.getEntity(pack.alphaId) instanceof DunereaverEntity alpha)
                || !alpha.isAlive()) {
            mob.pactStop();
            DuelArena.Arena arena = DuelArena.find(level, pack.packId);
            if (arena != null) {
                arena.ready = false;
                arena.announced = false;
                arena.combatAt = 0L;
            }
            return true;
        }
        // Non-alpha members only take up their arena slots, or stand still when there is no arena
        // or the player is in another level.
        if (!mob.isAlpha()) {
            DuelArena.Arena arena = DuelArena.find(level, pack.packId);
            if (arena != null && player.level() == level) DuelArena.position(mob, player, arena);
            else mob.pactStop();
            return true;
        }
        if (!player.isAlive()) {
            retry(level, pack, "duel_failed_death");
            return true;
        }
        if (!DunereaverHunterGear.isFullSet(player)) {
            retry(level, pack, "duel_failed_armor");
            return true;
        }

        Progress progress = pack.progress.get(pack.activePlayer);
        Vec3 center = Vec3.atBottomCenterOf(pack.anchor);
        // Uses pack.anchor as the centre rather than the alpha's position, which moves during the
        // fight.
        DuelBoundary.tick(level, player, center);
        boolean outside = player.level() != level
                || player.isSpectator()
                || !DuelArena.within(player.position(), center);
        // The counter goes back to zero on return, so the grace period counts consecutive ticks
        // outside.
        progress.outsideTicks = outside ? progress.outsideTicks + 1 : 0;
        DunereaverPacts.data(alpha).setDirty();
        if (progress.outsideTicks >= OUTSIDE_GRACE_TICKS) {
            retry(level, pack, "duel_failed_distance");
            return true;
        }
        if (outside) {
            DuelArena.Arena arena = DuelArena.find(level, pack.packId);
            if (arena != null) arena.ready = false;
            // Breaks off a finite action or a held target so the alpha does not chase the player
            // out of the arena.
            if (alpha.getAction().finite() || alpha.getTarget() != null) alpha.pactStop();
            // Re-paths only every tenth tick and only when the alpha is more than 2 blocks from
            // the centre.
            if (alpha.distanceToSqr(center) > 2.0D * 2.0D && alpha.tickCount % 10 == 0) {
                alpha.getNavigation().moveTo(center.x, center.y, center.z, 0.6D);
            }
            return true;
        }

        // Holds the fight while any live member is in an unloaded chunk.
        if (DunereaverPacts.loadedMembers(alpha).size() < DunereaverPacts.liveMembers(alpha)) {
            DuelArena.Arena arena = DuelArena.find(level, pack.packId);
            if (arena != null) arena.ready = false;
            alpha.pactStop();
            return true;
        }
        DuelArena.Arena arena = DuelArena.find(level, pack.packId);
        // Rebuilds a lost arena around the stored anchor, retrying with "duel_space" if that
        // fails.
        if (arena == null) {
            arena = DuelArena.prepare(alpha, player, pack, pack.anchor);
            if (arena == null) {
                retry(level, pack, "duel_space");
                return true;
            }
            DuelArena.retain(level, pack.packId, arena);
            alpha.pactStop();
        }
        // The arena is checked again every 40 ticks.
        if (alpha.tickCount % 40 == 0 && !DuelArena.validate(alpha, arena)) {
            retry(level, pack, "duel_space");
            return true;
        }
        // Settled means every slotted member is loaded, alive and reported in place by
        // DuelArena.position; one missing member stops the loop.
        boolean settled = true;
        for (UUID id : arena.slots.keySet()) {
            if (!(level.getEntity(id) instanceof DunereaverEntity member) || !member.isAlive()) {
                settled = false;
                break;
            }
            settled &= DuelArena.position(member, player, arena);
        }
        if (!settled) {
            arena.ready = false;
            DuelArena.attend(alpha, player, arena);
            arena.setupTicks++;
            // If members fall out of place for 40 ticks after the announcement, it is revoked so
            // that a fresh 44-tick countdown runs. After 600 ticks of setup the duel fails.
            if (arena.announced && arena.setupTicks >= 40) {
                arena.announced = false;
                arena.combatAt = 0L;
            }
            if (arena.setupTicks > 30 * 20) retry(level, pack, "duel_space");
            return true;
        }
        arena.setupTicks = 0;
        if (!arena.announced) {
            arena.announced = true;
            // Combat opens 44 ticks after the roar, and until then fighting returns false, so
            // incoming cancels the challenger's hits.
            arena.combatAt = level.getGameTime() + 44L;
            alpha.setTarget(player);
            alpha.pactRoar(false);
            DunereaverPacts.tell(player, "duel_started");
        }
        arena.ready = true;
        if (level.getGameTime() < arena.combatAt) {
            alpha.pactFight(player, true);
            return true;
        }
        // The duel_start record is written once for each arena, at the first combat tick.
        if (!arena.combatAnnounced) {
            arena.combatAnnounced = true;
            DunereaverTrialRecords.event(player, "duel_start");
        }
        // Reachability is sampled every ten ticks, skipped during full-body actions, and each
        // failed sample adds 10. Twenty failed samples in a row reach 200 and end the duel.
        if (alpha.tickCount % 10 == 0 && !alpha.getAction().fullBody()) {
            boolean reachable = DuelArena.reachable(alpha, player.blockPosition());
            arena.inaccessibleTicks = reachable ? 0 : arena.inaccessibleTicks + 10;
            if (arena.inaccessibleTicks >= 10 * 20) {
                retry(level, pack, "duel_space");
                return true;
            }
        }
        // Counts only ticks of real combat, not setup or the countdown.
        progress.elapsedTicks++;
        alpha.pactFight(player, true);
        return true;
    }

    /**
     * The server-side gate for real combat: the arena is ready and past combatAt, and the
     * challenger is alive, wearing the full set, inside the arena and with every live member
     * loaded.
     */
    public static boolean fighting(DunereaverEntity alpha) {
        if (!(alpha.level() instanceof ServerLevel level)) return false;
        PackRecord pack = DunereaverPacts.record(alpha);
        DuelArena.Arena arena = pack == null ? null : DuelArena.find(level, pack.packId);
        if (!active(pack)
                || arena == null
                || !arena.ready
                || level.getGameTime() < arena.combatAt) return false;
        ServerPlayer player = PackRoster.challenger(level, pack);
        return player != null
                && player.isAlive()
                && player.level() == level
                && !player.isSpectator()
                && DunereaverHunterGear.isFullSet(player)
                && DuelArena.within(player.position(), arena.center)
                && DunereaverPacts.loadedMembers(alpha).size() >= DunereaverPacts.liveMembers(alpha);
    }

    /**
     * Caps a lunge at 7.5 blocks and shortens it in steps of 0.25 until the landing point is
     * within DUEL_RADIUS of the anchor horizontally. For example, an alpha 6 blocks east of the
     * centre lunging east with a request of 5 shrinks to 3.0, where the landing point is exactly 9
     * away. Shortening stops once the distance reaches 0.5 or less.
     */
    public static double lungeDistance(DunereaverEntity alpha, float yaw, double requested) {
        PackRecord pack = DunereaverPacts.record(alpha);
        if (pack == null) return 0.0D;
        Vec3 center = Vec3.atBottomCenterOf(pack.anchor);
        Vec3 direction = DuelCombat.direction(yaw);
        double distance = Math.min(requested, 7.5D);
        while (distance > 0.5D && alpha.position().add(direction.scale(distance)).subtract(center).horizontalDistance() > DUEL_RADIUS) {
            distance -= 0.25D;
        }
        return Math.max(0.0D, distance);
    }

    public static void incoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        if (event.getEntity() instanceof DunereaverEntity victim) {
            PackRecord pack = DunereaverPacts.record(victim);
            Entity attacker = event.getSource().getEntity();
            // During acceptance no pack mob can be hurt.
            if (accepting(pack)) {
                event.setCanceled(true);
                return;
            }
            if (waiting(pack)) {
                // While waiting, only the challenger's hits are cancelled.
                if (attacker != null && pack.activePlayer.equals(attacker.getUUID())) event.setCanceled(true);
                return;
            }
            if (!active(pack)) return;
            // In an active duel only the alpha can be hurt, only by the challenger, and only while
            // fighting is true.
            if (!victim.isAlpha()
                    || attacker == null
                    || !pack.activePlayer.equals(attacker.getUUID())
                    || !fighting(victim)) event.setCanceled(true);
            return;
        }
        // A challenger in an active duel takes no entity-caused damage from anything but that
        // pack's alpha. Damage with no source entity passes through.
        if (event.getEntity() instanceof ServerPlayer player && event.getSource().getEntity() != null) {
            for (PackRecord pack : DunereaverPactData.get(level).records()) {
                if (active(pack)
                        && player.getUUID().equals(pack.activePlayer)
                        && !pack.alphaId.equals(event.getSource().getEntity().getUUID())) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
    }

    public static void damage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        // A direct hit from a permitted alpha that DuelCombat.reachesThreshold judges against the
        // player's absorption and health at 1.0 is zeroed and turned into a retry, so losing the
        // duel does not kill the player.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getSource().getEntity() instanceof DunereaverEntity alpha
                && event.getSource().getDirectEntity() == alpha
                && permits(alpha, player)) {
            if (DuelCombat.reachesThreshold(event.getNewDamage(), player.getAbsorptionAmount(), player.getHealth(), 1.0F)) {
                event.setNewDamage(0.0F);
                retry(level, DunereaverPacts.record(alpha), "duel_retry");
            }
            return;
        }
        if (!(event.getEntity() instanceof DunereaverEntity alpha) || !alpha.isAlpha()) return;
        PackRecord pack = DunereaverPacts.record(alpha);
        if (!active(pack)
                || !fighting(alpha)
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || !pack.activePlayer.equals(player.getUUID())
                || player.level() != level
                || !player.isAlive()) return;
        // Ten percent of the alpha's maximum health, with 5 as the minimum: 200 max health gives
        // 20, and 40 gives 4, which is raised to 5.
        float threshold = Math.max(5.0F, alpha.getMaxHealth() * 0.10F);
        if (!DuelCombat.reachesThreshold(event.getNewDamage(), alpha.getAbsorptionAmount(), alpha.getHealth(), threshold)) return;
        // The finishing hit is zeroed so the alpha survives to submit.
        event.setNewDamage(0.0F);
        complete(alpha, player, pack);
    }

    /**
     * Sends only visual particles around the alpha when the player is accepted.
     */
    private static void acceptanceMotes(ServerLevel level, DunereaverEntity alpha) {
        VfxParticleOptions gold = VfxParticleOptions.of(ModParticles.VFX_MOTE, 0xFFD978, 1.25F);
        VfxParticleOptions dust = VfxParticleOptions.of(ModParticles.VFX_DUST,
                GroundTint.below(level, alpha.position()), 1.30F);
        // Each gold mote is turned 2.399963 radians from the previous one, set at a radius that
        // cycles from 0.7 to 1.26 and 0.045 higher per index. A count of 0 sends each particle
        // with the given offsets as its velocity, here a tangent drift with some lift.
        for (int index = 0; index < 28; index++) {
            double angle = index * 2.399963D;
            double radius = 0.7D + (index % 5) * 0.14D;
            double height = 0.15D + index * 0.045D;
            double x = alpha.getX() + Math.cos(angle) * radius;
            double z = alpha.getZ() + Math.sin(angle) * radius;
            level.sendParticles(gold, x, alpha.getY() + height, z,
                    0, -Math.sin(angle) * 0.025D, 0.035D, Math.cos(angle) * 0.025D, 1.0D);
        }
        // A ring of 14 dust puffs at radius 0.8 is pushed outward, tinted by the ground below the
        // alpha.
        for (int index = 0; index < 14; index++) {
            double angle = Math.PI * 2.0D * index / 14.0D;
            level.sendParticles(dust,
                    alpha.getX() + Math.cos(angle) * 0.80D,
                    alpha.getY() + 0.12D,
                    alpha.getZ() + Math.sin(angle) * 0.80D,
                    0, Math.cos(angle) * 0.12D, 0.01D, Math.sin(angle) * 0.12D, 1.0D);
        }
    }

    /**
     * Ends the duel in the player's favour: it consumes the night rite, opens the 50-tick
     * submission window, forgets the arena and leaves the alpha at a quarter of its maximum
     * health.
     */
    private static void complete(DunereaverEntity alpha, ServerPlayer player, PackRecord pack) {
        Progress progress = pack.progress.get(player.getUUID());
        NightRites.consume(player.serverLevel(), player);
        progress.stage = PackQuestState.DUEL_WON;
        progress.outsideTicks = 0;
        pack.state = PackState.TRIAL;
        pack.currentTarget = null;
        pack.surrenderUntil = alpha.level().getGameTime() + SUBMISSION_TICKS;
        ServerLevel level = (ServerLevel) alpha.level();
        DuelBoundary.clear(level, pack);
        DuelArena.forget(level, pack.packId);
        alpha.pactStop();
        alpha.pactSuppressRage();
        alpha.setHealth(alpha.getMaxHealth() * 0.25F);
        DunereaverPacts.track(alpha);
        for (DunereaverEntity member : DunereaverPacts.loadedMembers(alpha)) {
            member.pactStop();
            member.pactSuppressRage();
            DunereaverPacts.track(member);
        }
        alpha.playSound(DunereaverSounds.WARNING.get(), 0.7F, 0.80F);
        DunereaverPacts.data(alpha).setDirty();
        DunereaverTrialRecords.event(player, "duel_won");
    }

    /**
     * Uses the alpha only for its level, and all reset work happens in retry.
     */
    public static void fail(DunereaverEntity alpha, ServerPlayer player, PackRecord pack, String message) {
        retry((ServerLevel) alpha.level(), pack, message);
    }

    /**
     * Returns false without changes unless the duel is still active, so a second failure in the
     * same tick does nothing. Otherwise it returns progress to DUEL_READY and uses up the rite
     * night, keyed on the overworld's day time.
     */
    public static boolean retry(ServerLevel context, PackRecord pack, String message) {
        if (!active(pack)) return false;
        DuelBoundary.clear(context, pack);
        Progress progress = pack.progress.get(pack.activePlayer);
        DunereaverPactData.get(context).consumeRiteNight(pack.activePlayer,
                context.getServer().overworld().getDayTime());
        progress.stage = PackQuestState.DUEL_READY;
        progress.outsideTicks = 0;
        pack.state = PackState.TRIAL;
        pack.currentTarget = null;
        pack.surrenderUntil = 0L;
        // Every level is cleared because the arena could be registered in any dimension.
        for (ServerLevel level : context.getServer().getAllLevels()) {
            DuelArena.forget(level, pack.packId);
        }
        PackRoster.forEachLoaded(context, pack, mob -> {
            mob.pactStop();
            mob.pactSuppressRage();
            DunereaverPacts.track(mob);
        });
        DunereaverPactData.get(context).setDirty();
        // The message is sent only if the challenger is online in this server.
        ServerPlayer player = PackRoster.challenger(context, pack);
        if (player != null) {
            DunereaverTrialRecords.event(player, "retry");
            DunereaverPacts.tell(player, message);
        }
        return true;
    }

}
