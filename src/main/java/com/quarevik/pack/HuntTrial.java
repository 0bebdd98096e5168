/*
 * Runs the pack's hunt trial. start checks the night rite, the player's distance and the pack
 * size, reserves the pack for the player, spends that night's rite and halts every loaded member.
 * After that, tick is called each tick with the challenger's progress and fails the trial on
 * death, lost recognition, an empty pack, too long outside the hunt radius, or running out of
 * time. While the challenger stays inside, the alpha picks a target every ten ticks and shares it
 * with members, and search moves each mob toward that prey or into formation. mark lets the
 * challenger point the pack at chosen prey, and credit and playerKills tally kills on the progress
 * record.
 */
package com.quarevik.pack;

import com.quarevik.entity.DunereaverEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

public final class HuntTrial {
    /**
     * Counts as huntable any hostile mob except a Dunereaver, the ender dragon, the wither,
     * anything tagged as a boss, or a spectator; the targeting checks in this class all go through
     * it.
     */
    public static boolean enemy(LivingEntity candidate) {
        return candidate instanceof Enemy && !(candidate instanceof DunereaverEntity)
                && !(candidate instanceof EnderDragon) && !(candidate instanceof WitherBoss)
                && !candidate.getType().is(Tags.EntityTypes.BOSSES) && !candidate.isSpectator();
    }

    /**
     * Checks run in order and each refusal tells the player why; nothing is changed until reserve
     * succeeds, so a refused start leaves the night's rite unspent.
     */
    public static boolean start(DunereaverEntity alpha, ServerPlayer player, DunereaverPactData data,
                                DunereaverPactData.PackRecord pack) {
        if (!NightRites.available(player.serverLevel(), player)) {
            DunereaverPacts.tell(player, "next_night"); return false;
        }
        // 12 * 12 is compared with squared distance, so the player must be within 12 blocks of the
        // alpha.
        if (player.distanceToSqr(alpha) > 12 * 12) {
            DunereaverPacts.tell(player, "hunt.near"); return false;
        }
        // A count below 1 means the alpha has no living follower, and the hunt needs at least one.
        if (DunereaverPacts.liveMembers(alpha) < 1) {
            DunereaverPacts.tell(player, "hunt.members"); return false;
        }
        if (!data.reserve(pack, player.getUUID())) {
            DunereaverPacts.tell(player, "busy"); return false;
        }
        // The rite is consumed only after the reservation holds, so a busy pack costs the player
        // nothing.
        NightRites.consume(player.serverLevel(), player);
        data.progress(pack, player.getUUID()).beginHunt();
        pack.state = PackState.TRIAL;
        pack.currentTarget = null;
        // Dimension and anchor record where the trial began, taken from the alpha's current block.
        pack.dimension = alpha.level().dimension().location().toString();
        pack.anchor = alpha.blockPosition();
        data.setDirty();
        // Stopping the alpha and every loaded member clears whatever pact action they were running
        // before the start roar.
        alpha.pactStop();
        for (DunereaverEntity member : DunereaverPacts.loadedMembers(alpha)) member.pactStop();
        alpha.pactRoar(true);
        DunereaverTrialRecords.event(player, "hunt_start");
        DunereaverPacts.tell(player, "hunt.started");
        return true;
    }

    /**
     * A true return means this tick's behaviour was handled here. search may return false while
     * the alpha chases valid prey, which leaves the mob's own combat to act.
     */
    public static boolean tick(DunereaverEntity alpha, ServerPlayer player, DunereaverPactData data,
                               DunereaverPactData.PackRecord pack, DunereaverPactData.Progress progress) {
        // An absent challenger does not fail the hunt: the pack idles, and elapsedTicks stays
        // frozen because the counters below are never reached.
        if (player == null) {
            PackLife.waitAround(alpha, pack, null, true);
            return true;
        }
        if (!player.isAlive()) {
            DunereaverTrials.fail(alpha, pack, "failed.death");
            return true;
        }
        if (!DunereaverRecognition.recognized(alpha, player)) {
            DunereaverTrials.fail(alpha, pack, "failed.recognition");
            return true;
        }
        if (DunereaverPacts.liveMembers(alpha) < 1) {
            DunereaverTrials.fail(alpha, pack, "failed.pack");
            return true;
        }
        progress.elapsedTicks++;
        // Being in another dimension counts as outside, the same as leaving HUNT_RADIUS. Coming
        // back inside resets the streak to zero instead of counting it down.
        if (player.level() != alpha.level() || player.distanceToSqr(alpha) > radiusSquared()) {
            progress.outsideTicks++;
        } else {
            progress.outsideTicks = 0;
        }
        data.setDirty();
        // This uses strictly greater-than, so with a grace of 100 the 101st consecutive outside
        // tick fails.
        if (progress.outsideTicks > DunereaverTrialConfig.OUTSIDE_GRACE_TICKS.get()) {
            DunereaverTrials.fail(alpha, pack, "failed.distance");
            return true;
        }
        // This uses greater-or-equal, so with HUNT_TICKS at 6000 the tick that brings elapsedTicks
        // to 6000 fails, even if the player is inside.
        if (progress.elapsedTicks >= DunereaverTrialConfig.HUNT_TICKS.get()) {
            DunereaverTrials.fail(alpha, pack, "failed.time");
            return true;
        }
        // Any outside time that is still within grace makes the pack wait instead of hunt.
        if (progress.outsideTicks > 0) {
            PackLife.waitAround(alpha, pack, null, false);
            return true;
        }
        PackLife.wake(alpha);
        // Retargeting only on every tenth tick of the alpha's own tickCount keeps the entity scan
        // in chooseTarget off most ticks.
        if (alpha.tickCount % 10 == 0) chooseTarget(alpha, player, data, pack);
        return search(alpha, player, pack);
    }

    /**
     * Works for the alpha or a member; the alpha is fetched again by pack.alphaId. If the alpha's
     * prey is still valid, the mob is aimed at it and false is returned. Otherwise the mob
     * finishes a finite action or walks to a formation point, and true is returned.
     */
    static boolean search(DunereaverEntity mob, ServerPlayer player, DunereaverPactData.PackRecord pack) {
        if (!(mob.level() instanceof ServerLevel level) || player == null || player.level() != level) return false;
        if (!(level.getEntity(pack.alphaId) instanceof DunereaverEntity alpha) || !alpha.isAlive()) return false;
        LivingEntity prey = alpha.getTarget();
        if (prey != null && prey.isAlive() && enemy(prey) && inArea(alpha, player, prey)) {
            mob.setTarget(prey);
            return false;
        }
        mob.setTarget(null);
        if (mob.getAction().finite()) { mob.pactTickAction(); return true; }

        // Slot 0 is the alpha and members are numbered from 1 in the order of pack.members. A mob
        // missing from the list gets indexOf -1 plus 1, which is 0.
        int slot = mob.isAlpha() ? 0 : new ArrayList<>(pack.members).indexOf(mob.getUUID()) + 1;
        // The pack id's hash picks a fixed base bearing in whole degrees, so each pack's formation
        // is turned differently but stays stable. floorMod keeps negative hashes in 0..359.
        double bearing = Math.floorMod(pack.packId.hashCode(), 360) * Math.PI / 180.0;
        Vec3 desired;
        if (mob.isAlpha()) {
            // More than 8 blocks away (64 is 8 squared), the alpha heads for a point 4.5 blocks
            // from the player on the alpha's own side, closing in without crossing over.
            if (mob.distanceToSqr(player) > 64) {
                Vec3 nearSide = mob.position().subtract(player.position()).multiply(1, 0, 1).normalize();
                desired = player.position().add(nearSide.scale(4.5));
            } else {
                // Within 8 blocks the alpha circles the player at 6 blocks, moving 60 degrees
                // every 180 game ticks. Game times 0 to 1079 pass through six positions and then
                // repeat.
                double angle = bearing + Math.floorDiv(level.getGameTime(), 180) * Math.PI / 3.0;
                desired = player.position().add(Math.cos(angle) * 6.0, 0, Math.sin(angle) * 6.0);
            }
        } else {
            // Members ring the alpha at 4 blocks, and the divisor is at least 3. With 2 members
            // they sit 120 degrees apart rather than 180; with 5, slot 2 sits at bearing plus 144
            // degrees.
            double angle = bearing + slot * Math.PI * 2.0 / Math.max(3, pack.members.size());
            desired = alpha.position().add(Math.cos(angle) * 4.0, 0, Math.sin(angle) * 4.0);
        }
        // The mob sprints only when it is more than 12 blocks from its desired point.
        mob.setSprinting(mob.distanceToSqr(desired) > 144);
        TrialMovement.toward(mob, desired, mob.isAlpha() ? 0.8 : 0.95, 1.8);
        mob.getLookControl().setLookAt(desired.x, desired.y + 1.0, desired.z, 12.0f, 10.0f);
        return true;
    }

    /**
     * Keeps the alpha's current target while it stays alive, hostile and in the area. Otherwise it
     * takes the nearest visible enemy within HUNT_SCAN_RADIUS. A null result clears the target on
     * the alpha and on every living loaded member.
     */
    private static void chooseTarget(DunereaverEntity alpha, ServerPlayer player, DunereaverPactData data,
                                     DunereaverPactData.PackRecord pack) {
        LivingEntity target = alpha.getTarget();
        int scan = DunereaverTrialConfig.HUNT_SCAN_RADIUS.get();
        if (target == null || !target.isAlive() || !enemy(target) || !inArea(alpha, player, target)) {
            // The box query covers a cube, so the squared-distance test trims its corners to a
            // sphere.
            target = alpha.level().getEntitiesOfClass(LivingEntity.class, alpha.getBoundingBox().inflate(scan),
                    candidate -> candidate.isAlive() && enemy(candidate)
                            && candidate.distanceToSqr(alpha) <= scan * scan
                            && inArea(alpha, player, candidate) && alpha.hasLineOfSight(candidate)).stream()
                    .min(Comparator.comparingDouble(alpha::distanceToSqr)).orElse(null);
        }
        alpha.setTarget(target);
        for (DunereaverEntity member : DunereaverPacts.loadedMembers(alpha)) if (member.isAlive()) member.setTarget(target);
        UUID next = target == null ? null : target.getUUID();
        // The record is written and marked dirty only when the target actually changes, not on
        // every scan.
        if (!Objects.equals(pack.currentTarget, next)) {
            pack.currentTarget = next; data.setDirty();
        }
    }

    /**
     * Redirects the pack at prey the challenger picked, only while that player's hunt is running.
     * It returns false with no change if the prey already is pack.currentTarget. On success, the
     * member that nearestTo picks calls out the quarry.
     */
    public static boolean mark(ServerLevel level, DunereaverPactData.PackRecord pack,
                               ServerPlayer player, LivingEntity prey) {
        DunereaverPactData.Progress progress = pack.progress.get(player.getUUID());
        if (progress == null || progress.stage != PackQuestState.HUNT_STARTED || !enemy(prey)
                || prey.getUUID().equals(pack.currentTarget)
                || !(level.getEntity(pack.alphaId) instanceof DunereaverEntity alpha)
                || !alpha.isAlive() || !inArea(alpha, player, prey)
                || !DunereaverRecognition.recognized(alpha, player)) return false;
        List<DunereaverEntity> members = DunereaverPacts.loadedMembers(alpha);
        alpha.setTarget(prey);
        for (DunereaverEntity member : members) member.setTarget(prey);
        pack.currentTarget = prey.getUUID();
        DunereaverPactData.get(level).setDirty();
        DunereaverEntity caller = DunereaverEntity.nearestTo(prey, alpha, members);
        if (caller != null) caller.callQuarry(prey);
        return true;
    }

    /**
     * All three distances, player to alpha, victim to alpha and victim to player, must be within
     * HUNT_RADIUS, so a victim near the alpha but far from the player is rejected.
     */
    public static boolean inArea(DunereaverEntity alpha, ServerPlayer player, LivingEntity victim) {
        return player != null && player.isAlive() && !player.isSpectator()
                && player.level() == alpha.level() && victim.level() == alpha.level()
                && player.distanceToSqr(alpha) <= radiusSquared()
                && victim.distanceToSqr(alpha) <= radiusSquared()
                && victim.distanceToSqr(player) <= radiusSquared();
    }

    /**
     * The radius is squared so callers can compare against distanceToSqr without a square root.
     */
    private static double radiusSquared() {
        double radius = DunereaverTrialConfig.HUNT_RADIUS.get();
        return radius * radius;
    }

    /**
     * A dead alpha is not stopped, but every loaded member still is.
     */
    public static void stop(DunereaverEntity alpha) {
        if (alpha.isAlive()) alpha.pactStop();
        for (DunereaverEntity member : DunereaverPacts.loadedMembers(alpha)) member.pactStop();
    }

    /** An enemy in the area counts when killed by the challenger or by a member of the pack. */
    static boolean eligibleKill(boolean hostileEnemy, boolean challengerPresent, boolean inArea,
                                UUID challenger, UUID playerSource,
                                UUID packId, UUID packSource) {
        // Either source matching is enough. A null challenger or pack id rejects the kill
        // outright, while a null source simply fails its equals test.
        return hostileEnemy && challengerPresent && inArea
                && challenger != null && packId != null
                && (challenger.equals(playerSource) || packId.equals(packSource));
    }

    /** Counts each victim once, while the hunt is running for that player. */
    static boolean credit(DunereaverPactData.Progress progress, UUID victim, boolean playerFinalHit) {
        // countedKills.add returns false for a victim seen before, so each victim is credited
        // once. The stage check runs first, so a kill after the hunt ends is never added to
        // countedKills.
        if (progress.stage != PackQuestState.HUNT_STARTED || !progress.countedKills.add(victim)) return false;
        if (playerFinalHit) progress.playerHits.add(victim);
        progress.kills++;
        return true;
    }

    public static int playerKills(DunereaverPactData.Progress progress) {
        int count = 0;
        // Only victims that are in both countedKills and playerHits are counted.
        for (UUID victim : progress.countedKills) if (progress.playerHits.contains(victim)) count++;
        return count;
    }

    private HuntTrial() {}
}
