/*
 * Runs the per-tick behaviour of mobs bonded to an owner, and turns owner requests, hunt marks and
 * damage events into orders on a shared pack record. That record holds the command, current
 * target, stay anchor, recall fields and surrender time. Every member reads it in tick. It is
 * written through command, setTarget and the recall code, and each write marks the saved data
 * dirty so it persists. In tick, each member resolves the stored target, then catches up, fights,
 * camps, stays or moves into formation. The death of an alpha, or a LEADER_LOST state, sends the
 * pack's members back to the wild through leaderDeath and loseController.
 */
package com.quarevik.pack;

import com.quarevik.entity.DunereaverEntity;
import com.quarevik.entity.DunereaverPackData;
import com.quarevik.forge.event.LivingDamageEvent;
import com.quarevik.forge.event.LivingIncomingDamageEvent;
import com.quarevik.registry.DunereaverSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PackCommands {
    /**
     * These are the only operation codes request acts on; any other value makes it return false.
     */
    public static final int CYCLE_OPERATION = 4;
    public static final int TARGET_OPERATION = 5;
    /**
     * Length in blocks of the owner's view ray in rayTarget, before it is cut short at the first
     * block hit.
     */
    public static final double TARGET_REACH = 32.0;
    /**
     * Used by settles as the largest alpha-to-owner distance that still allows camping; request
     * checks the same 12 blocks as the squared value 144.
     */
    public static final double COMMAND_REACH = 12.0;
    private static final double FOLLOW_DEFENSE_REACH = 24.0;
    /**
     * catchUp teleports the alpha once it is more than 32 blocks from the owner, and any other
     * member once it is more than 24 blocks from the alpha.
     */
    private static final double OWNER_CATCH_UP = 32.0;
    private static final double ALPHA_CATCH_UP = 24.0;
    /**
     * Holds, per mob, the game time before which catchUp will not search again after a failed
     * attempt; weak keys let unloaded mobs fall out without explicit removal.
     */
    private static final Map<DunereaverEntity, Long> CATCH_UP_RETRY = new WeakHashMap<>();
    /**
     * Idle radius of the alpha around the stay anchor; other members idle within 2.5 blocks of
     * their own stay spots.
     */
    private static final double STAY_ROAM = 3.0;
    /**
     * The owner must stand still longer than CAMP_TICKS before the pack camps, and longer than
     * CAMP_REST_TICKS before camping idles at rest.
     */
    public static final int CAMP_TICKS = 100;
    public static final int CAMP_REST_TICKS = 240;
    // Recall window in ticks (~30 seconds).
    public static final int RECALL_TICKS = 600;
    /**
     * A recall ends early once the alpha is within this many blocks of the owner.
     */
    public static final double GATHERED = 6.0;

    /**
     * True for a pack-tamed mob, and otherwise only when its pact record exists and names an
     * owner.
     */
    public static boolean managesTargets(DunereaverEntity mob) {
        if (mob.isPackTamed()) return true;
        DunereaverPactData.PackRecord pack = DunereaverPacts.record(mob);
        return pack != null && pack.ownerId != null;
    }

    // Central targeting check: the owner, their pets, allies, teammates and the owner's other packs
    // are excluded, and players only when PvP allows the owner to harm them.
    public static boolean allowedTarget(DunereaverEntity mob, LivingEntity target) {
        // The cheap checks run first, so a null, self, dead, spectating or other-level target is
        // refused before any pack lookup.
        if (!(mob.level() instanceof ServerLevel level) || target == null || target == mob
            || !target.isAlive() || target.isSpectator() || target.level() != level) return false;
        if (target instanceof Player player && player.isCreative()) return false;
        DunereaverPactData.PackRecord pack = DunereaverPacts.record(mob);
        // A pack with no owner, a lost leader or an active surrender window targets nothing;
        // surrenderUntil is a game time compared with now.
        if (pack == null || pack.ownerId == null || pack.state == PackState.LEADER_LOST
            || pack.surrenderUntil > level.getGameTime()) return false;
        ServerPlayer owner = owner(level, pack);
        DunereaverEntity alpha = alpha(level, pack);
        // Both the owner and the alpha must resolve in this level, so an offline owner or an
        // unloaded alpha turns targeting off for the whole pack.
        if (owner == null || alpha == null) return false;
        if (target instanceof Player player && (!level.getServer().isPvpAllowed() || !owner.canHarmPlayer(player)))
            return false;
        return !protectedTarget(mob, target, pack, owner);
    }

    /**
     * Returns true for the owner, the owner's pets, pets of players allied to the owner, mobs in
     * this pack or in another pack with the same owner, and anything allied by team to the owner,
     * to a pet's owner, or to the mob. The owner may be null when called from incoming; then only
     * the UUID, pack and mob-team checks can match.
     */
    private static boolean protectedTarget(DunereaverEntity mob, LivingEntity target,
                                           DunereaverPactData.PackRecord pack, ServerPlayer owner) {
        if (pack.ownerId.equals(target.getUUID()) || target instanceof OwnableEntity pet
            && pack.ownerId.equals(pet.getOwnerUUID())) return true;
        if (owner != null && target instanceof OwnableEntity pet && pet.getOwnerUUID() != null) {
            // Resolves the pet's owner as a player in the target's level; if that player is not
            // present there, this alliance check is skipped.
            Player petOwner = target.level().getPlayerByUUID(pet.getOwnerUUID());
            if (petOwner != null && owner.isAlliedTo(petOwner)) return true;
        }
        if (target instanceof DunereaverEntity other) {
            // A mob of the same pack is protected; otherwise its pack record is looked up, so two
            // packs of one owner never turn on each other.
            if (pack.packId.equals(DunereaverRecognition.packId(other))) return true;
            DunereaverPactData.PackRecord otherPack = DunereaverPactData.get((ServerLevel) mob.level())
                .find(DunereaverRecognition.packId(other));
            if (otherPack != null && pack.ownerId.equals(otherPack.ownerId)) return true;
        }
        // Team alliance is checked three ways: the owner with the target, the owner with the pet's
        // owner entity, and the mob's own team with the target's team.
        return owner != null && owner.isAlliedTo(target)
            || owner != null && target instanceof OwnableEntity pet && pet.getOwner() != null
            && owner.isAlliedTo(pet.getOwner())
            || mob.getTeam() != null && mob.getTeam().isAlliedTo(target.getTeam());
    }

    /**
     * Returns true when pact logic handled the mob this tick and false when it declines. Checks
     * run in a fixed order: ownerless tamed mobs, leader loss, surrender, a missing alpha or owner
     * or a stay in another dimension, then targeting, catch-up, riding, running actions, combat,
     * feeding, staying, camping and formation movement. Each early return skips every later step.
     */
    public static boolean tick(DunereaverEntity mob) {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        DunereaverPactData.PackRecord pack = DunereaverPacts.record(mob);
        if (pack == null || pack.ownerId == null) {
            // A tamed mob with no owned record goes wild if its leader is recorded dead; otherwise
            // it just idles where it stands.
            if (!mob.isPackTamed()) return false;
            if (mob.leaderId() != null && DunereaverPackData.get(level).leaderDead(mob.leaderId())) {
                mob.releaseToWild();
                return false;
            }
            liveUnattended(mob);
            return true;
        }
        // A bonded mob is kept from despawning, and rage, frenzy or revenge is suppressed on every
        // tick of the pact.
        mob.setPersistenceRequired();
        if (mob.rage() > 0.0F || mob.isFrenzied() || mob.revenge() > 0.0F) mob.pactSuppressRage();
        if (pack.state == PackState.LEADER_LOST || DunereaverPackData.get(level).leaderDead(pack.alphaId)) {
            // loseController releases every member listed in the record; this mob is then released
            // as well if it is still tamed.
            loseController(level, pack);
            if (mob.isPackTamed()) mob.releaseToWild();
            return false;
        }
        DunereaverEntity alpha = alpha(level, pack);
        ServerPlayer owner = owner(level, pack);
        if (pack.surrenderUntil > level.getGameTime()) {
            // While surrendered, the mob stops and clears its synced target, without looking up
            // the owner or the alpha at all.
            waitQuietly(mob);
            return true;
        }
        if (alpha == null || owner == null || pack.command == PackCommand.STAY
            && !pack.dimension.equals(level.dimension().location().toString())) {
            liveUnattended(mob);
            return true;
        }
        // Only the alpha advances a pending recall, so the shared record is checked from a single
        // mob each tick.
        if (mob.isAlpha()) settleRecall(level, pack, alpha, owner);
        LivingEntity target = currentTarget(level, pack);
        // Drop a stored target that is no longer allowed or has left command reach.
        if (target != null && (!allowedTarget(mob, target)
            || !withinCommandReach(alpha, owner, target, pack.command))) target = null;
        // Only the alpha writes the shared target here; in DEFEND it searches for a threat when
        // its tickCount is a multiple of 20.
        if (mob.isAlpha() && target == null && pack.currentTarget != null) clearTarget(level, pack);
        if (mob.isAlpha() && target == null && pack.command == PackCommand.DEFEND && mob.tickCount % 20 == 0) {
            target = findThreat(alpha, owner);
            if (target != null) setTarget(level, pack, target.getUUID());
        }
        // Passive commands never fight.
        if (pack.command == PackCommand.STAY || pack.command == PackCommand.REGROUP) target = null;
        // -1 tells the mob it has no pact target.
        mob.syncPactTarget(target == null ? -1 : target.getId());

        // Catch-up is tried only with no target and not under STAY; a successful teleport ends
        // this tick.
        if (target == null && pack.command != PackCommand.STAY && catchUp(level, mob, alpha, owner)) return true;
        if (mob.isAlpha() && mob.getControllingPassenger() == owner) {
            // The riding owner steers; the alpha does not pathfind or fight on its own.
            mob.getNavigation().stop();
            mob.setTarget(target);
            mob.pactFight(null, false);
            return true;
        }
        if (mob.getAction().finite()) {
            // Let a running finite action play out.
            mob.pactFight(target, false);
            return true;
        }

        if (target != null) {
            mob.pactFight(target, false);
            return true;
        }
        // Idle branch: with no pact target, the mob's own target is cleared before it feeds, stays
        // or camps.
        mob.setTarget(null);
        if (PackCare.seekMeal(mob, owner)) return true;
        if (pack.command == PackCommand.STAY) {
            PackLife.idle(mob, staySpot(mob, pack), mob.isAlpha() ? STAY_ROAM : 2.5, owner, true);
            return true;
        }
        // DEFEND never camps, so defenders keep circling even while the owner stands still.
        if (pack.command != PackCommand.DEFEND && camps(mob, alpha, owner)) return true;
        PackLife.wake(mob);
        switch (pack.command) {
            // When defending, the alpha moves between points around the owner; the others follow the alpha.
            case DEFEND -> {
                if (mob.isAlpha()) {
                    // Example: tickCount 0 to 79 gives angle 0, and 80 to 159 gives π/3, so the
                    // alpha moves to the next of six points on a 4-block circle every 80 ticks.
                    double angle = (Math.PI / 3) * Math.floorDiv(mob.tickCount, 80);
                    Vec3 spot = owner.position().add(Math.cos(angle) * 4, 0, Math.sin(angle) * 4);
                    moveTo(mob, spot, 1.25);
                } else {
                    followAlpha(mob, alpha, pack);
                }
            }
            // ATTACK only reaches this point without a valid target, so it then moves like FOLLOW.
            case FOLLOW, ATTACK, REGROUP -> {
                if (mob.isAlpha()) followOwner(alpha, owner);
                else followAlpha(mob, alpha, pack);
            }
            default -> {}
        }
        // 196 is 14 squared, so the mob watches the owner whenever it is within 14 blocks.
        if (mob.distanceToSqr(owner) < 196) mob.getLookControl().setLookAt(owner, 12, 10);
        return true;
    }

    // The pack settles once the owner has stood still long enough close to the alpha.
    static boolean settles(long ownerStillTicks, double ownerDistance) {
        // Both bounds are strict. Example: 101 still ticks at 11.9 blocks settles, while exactly
        // 100 ticks, or exactly 12 blocks, does not.
        return ownerStillTicks > CAMP_TICKS && ownerDistance < COMMAND_REACH;
    }

    // Camping: the alpha idles around the owner, the others around the alpha; a long wait means rest.
    private static boolean camps(DunereaverEntity mob, DunereaverEntity alpha, ServerPlayer owner) {
        long still = PackLife.ownerStillTicks(owner);
        // The distance used is the alpha's for every member, so the whole pack settles or moves on
        // together.
        if (!settles(still, alpha.distanceTo(owner))) return false;
        boolean rest = still > CAMP_REST_TICKS;
        if (mob.isAlpha()) PackLife.idle(mob, owner.position(), 4.5, owner, rest);
        else PackLife.idle(mob, alpha.position(), 5.0, owner, rest);
        return true;
    }

    /**
     * Clears the synced target and idles within 5 blocks of the current position, with no owner to
     * watch.
     */
    private static void liveUnattended(DunereaverEntity mob) {
        mob.syncPactTarget(-1);
        PackLife.idleHere(mob, 5, null, true);
    }

    /**
     * Returns the owner only when online, alive, not spectating and in this same level; callers
     * treat null as an absent owner.
     */
    private static ServerPlayer owner(ServerLevel level, DunereaverPactData.PackRecord pack) {
        ServerPlayer owner = pack.ownerId == null ? null : level.getServer().getPlayerList().getPlayer(pack.ownerId);
        return owner != null && owner.isAlive() && !owner.isSpectator() && owner.level() == level ? owner : null;
    }

    /**
     * The recorded alpha must be loaded in this level, still flagged as alpha and alive.
     */
    private static DunereaverEntity alpha(ServerLevel level, DunereaverPactData.PackRecord pack) {
        return level.getEntity(pack.alphaId) instanceof DunereaverEntity alpha
            && alpha.isAlpha() && alpha.isAlive() ? alpha : null;
    }

    /**
     * Resolves the stored UUID in this level only; a dead or unloaded target gives null but leaves
     * the record unchanged.
     */
    private static LivingEntity currentTarget(ServerLevel level, DunereaverPactData.PackRecord pack) {
        return pack.currentTarget != null && level.getEntity(pack.currentTarget) instanceof LivingEntity target
            && target.isAlive() ? target : null;
    }

    // The target must be near the owner and within 56 blocks of the alpha.
    private static boolean withinCommandReach(DunereaverEntity alpha, ServerPlayer owner,
                                              LivingEntity target, PackCommand command) {
        // Both tests compare squared distances: 48² is 2304 around the owner, and 3136 is 56²
        // around the alpha.
        double ownerReach = 48;
        return target.distanceToSqr(owner) <= ownerReach * ownerReach
            && alpha.distanceToSqr(target) <= 3136.0;
    }

    private static void waitQuietly(DunereaverEntity mob) {
        mob.pactStop();
        mob.syncPactTarget(-1);
        mob.observeAmbient(null);
    }

    /**
     * Stops within 4 blocks of the owner. Otherwise it heads for a point 3 blocks from the owner
     * on the alpha's own side, and moveTo stops within 1 block of that point.
     */
    private static void followOwner(DunereaverEntity alpha, ServerPlayer owner) {
        double distance = alpha.distanceTo(owner);
        if (distance <= 4) {
            alpha.getNavigation().stop();
            alpha.setSprinting(false);
            return;
        }
        Vec3 away = alpha.position().subtract(owner.position()).multiply(1, 0, 1).normalize();
        // When the alpha stands almost on the owner's column the horizontal direction collapses,
        // so a direction from the owner's yaw is used instead, placing the alpha behind the owner.
        if (away.horizontalDistanceSqr() < 0.1) {
            away = new Vec3(0, 0, -1).yRot(-owner.getYRot() * Mth.DEG_TO_RAD);
        }
        moveTo(alpha, owner.position().add(away.scale(3)), 1);
    }

    // Teleports a mob that fell too far behind its leader to a free spot near the leader,
    // retrying at most once a second when no spot is found.
    private static boolean catchUp(ServerLevel level, DunereaverEntity mob,
                                   DunereaverEntity alpha, ServerPlayer owner) {
        // A mob that is riding, being ridden or in a finite action is never teleported.
        if (mob.isPassenger() || mob.getControllingPassenger() != null
            || mob.getAction().finite()) return false;
        Entity leader = mob.isAlpha() ? owner : alpha;
        double reach = mob.isAlpha() ? OWNER_CATCH_UP : ALPHA_CATCH_UP;
        long now = level.getGameTime();
        // Nothing happens within reach, or while the retry time stored after a failed search has
        // not yet come.
        if (mob.distanceToSqr(leader) <= reach * reach
            || now < CATCH_UP_RETRY.getOrDefault(mob, 0L)) return false;
        // Angle from the leader toward the mob, so the first spots tried lie on the mob's side of
        // the leader.
        double start = Math.atan2(mob.getZ() - leader.getZ(), mob.getX() - leader.getX());
        for (int attempt = 0; attempt < 16; attempt++) {
            // Alternate left and right of the mob's side of the leader, widening the angle each pair.
            double angle = start + (attempt % 2 == 0 ? 1 : -1) * (attempt / 2) * Math.PI / 8;
            // The radius cycles through 3, 4 and 5 blocks with the attempt number.
            double radius = 3 + attempt % 3;
            BlockPos horizontal = BlockPos.containing(leader.getX() + Math.cos(angle) * radius,
                leader.getY(), leader.getZ() + Math.sin(angle) * radius);
            // A null result means no usable spot was found for this offset.
            BlockPos feet = TrialGround.place(level, mob, horizontal, leader.blockPosition(), 3);
            if (feet != null) {
                mob.pactStop();
                // The mob's current action is stopped, then it is centred on the found block with
                // its rotation kept.
                mob.moveTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, mob.getYRot(), mob.getXRot());
                CATCH_UP_RETRY.remove(mob);
                return true;
            }
        }
        // All 16 spots failed, so the next search waits 20 ticks.
        CATCH_UP_RETRY.put(mob, now + 20);
        return false;
    }

    private static void followAlpha(DunereaverEntity member, DunereaverEntity alpha,
                                    DunereaverPactData.PackRecord pack) {
        // The slot is the member's index in the members collection's iteration order; a mob
        // missing from it just waits.
        int slot = new ArrayList<>(pack.members).indexOf(member.getUUID());
        if (slot < 0) {
            waitQuietly(member);
            return;
        }
        int row = slot / 2;
        double side = slot % 2 == 0 ? -2.5 : 2.5;
        // Example: slot 0 goes 2.5 blocks to one side and 3.5 blocks behind, slot 1 to the other
        // side at the same depth, and slot 2 back on the first side 6 blocks behind. The offset
        // turns with the alpha's yaw, so the formation stays behind the alpha.
        Vec3 offset = new Vec3(side, 0, -3.5 - row * 2.5).yRot(-alpha.getYRot() * Mth.DEG_TO_RAD);
        moveTo(member, alpha.position().add(offset), 1.2);
    }

    private static Vec3 staySpot(DunereaverEntity mob, DunereaverPactData.PackRecord pack) {
        // The alpha stands on the anchor's bottom centre, while the others spread around it on a
        // 3.5-block circle.
        Vec3 center = Vec3.atBottomCenterOf(pack.anchor);
        if (mob.isAlpha()) return center;
        int slot = new ArrayList<>(pack.members).indexOf(mob.getUUID());
        if (slot < 0) return mob.position();
        // Example: with 4 members, slot 1 gets angle π/2, which puts it 3.5 blocks along +z from
        // the anchor; Math.max keeps an empty member set from dividing by zero.
        double angle = Math.PI * 2 * slot / Math.max(1, pack.members.size());
        return center.add(Math.cos(angle) * 3.5, 0, Math.sin(angle) * 3.5);
    }

    private static void moveTo(DunereaverEntity mob, Vec3 spot, double stopRadius) {
        double gap = mob.position().distanceTo(spot);
        // Inside the stop radius the mob halts and stops sprinting.
        if (gap <= stopRadius) {
            mob.getNavigation().stop();
            mob.setSprinting(false);
            return;
        }
        // Hysteresis: sprint when clearly behind, walk again once close.
        if (gap > 9.0) mob.setSprinting(true);
        else if (gap < 5.0) mob.setSprinting(false);
        // A path is requested again only every 10 ticks, so between requests the current path
        // keeps running.
        if (mob.tickCount % 10 == 0) {
            // Sprinting pace is 1.15 for the alpha and 1.3 for the others; walking pace is 0.65.
            double pace = mob.isSprinting() ? mob.isAlpha() ? 1.15 : 1.3 : 0.65;
            mob.getNavigation().moveTo(spot.x, spot.y, spot.z, pace);
        }
    }

    private static LivingEntity findThreat(DunereaverEntity alpha, ServerPlayer owner) {
        // Scans a box around the owner, 14 blocks across each side and 6 up and down. It keeps
        // allowed, visible candidates that are hostile or are targeting the owner, the alpha or a
        // pack mate, then picks the one nearest the owner.
        return alpha.level().getEntitiesOfClass(LivingEntity.class,
            owner.getBoundingBox().inflate(14, 6, 14),
            candidate -> allowedTarget(alpha, candidate) && alpha.hasLineOfSight(candidate)
                && (candidate instanceof Enemy || threatensPack(candidate, alpha, owner))).stream()
            .min(Comparator.comparingDouble(owner::distanceToSqr)).orElse(null);
    }

    private static boolean threatensPack(LivingEntity candidate, DunereaverEntity alpha,
                                         ServerPlayer owner) {
        // Only a Mob with a current target can count as a threat to the pack.
        if (!(candidate instanceof Mob mob) || mob.getTarget() == null) return false;
        LivingEntity target = mob.getTarget();
        return target == owner || target == alpha
            || target instanceof DunereaverEntity member
            && DunereaverRecognition.packId(alpha).equals(DunereaverRecognition.packId(member));
    }

    public static boolean request(DunereaverEntity alpha, ServerPlayer player, int operation) {
        // The alpha must be alive on the server, and the player must be its owner, alive, and in
        // the same level. The pack must be neither leaderless nor surrendered.
        if (!(alpha.level() instanceof ServerLevel level) || !alpha.isAlpha() || !alpha.isAlive()
            || player.level() != level || !player.isAlive() || player.isSpectator()) return false;
        DunereaverPactData.PackRecord pack = DunereaverPacts.record(alpha);
        if (pack == null || !player.getUUID().equals(pack.ownerId)
            || pack.state == PackState.LEADER_LOST || pack.surrenderUntil > level.getGameTime()) return false;
        boolean mounted = player.getVehicle() == alpha && alpha.getControllingPassenger() == player;
        // A mounted owner skips the 12-block distance check (144 squared) and the line-of-sight
        // check.
        if (!mounted && (player.distanceToSqr(alpha) > 144 || !player.hasLineOfSight(alpha))) return false;

        if (operation == CYCLE_OPERATION) {
            // The order wraps through the enum. For example, the last command moves to the first,
            // and the message key is "command." plus the lower-case name.
            PackCommand next = PackCommand.values()[
                (pack.command.ordinal() + 1) % PackCommand.values().length];
            command(alpha, pack, next, null, true);
            DunereaverPacts.tell(player, "command." + next.name().toLowerCase(Locale.ROOT));
            return true;
        }
        if (operation != TARGET_OPERATION) return false;
        // Targeting keeps combat running (cancelCombat false) and orders ATTACK on the entity hit.
        LivingEntity target = rayTarget(alpha, player);
        if (target == null) return false;
        command(alpha, pack, PackCommand.ATTACK, target.getUUID(), false);
        DunereaverPacts.tell(player, "command.attack");
        return true;
    }

    private static LivingEntity rayTarget(DunereaverEntity alpha, ServerPlayer player) {
        // The ray is cut at the first solid block, so an entity behind a wall is not picked. The
        // alpha, dead and unpickable entities are skipped, and the hit must still pass
        // allowedTarget.
        Vec3 start = player.getEyePosition();
        Vec3 ray = player.getViewVector(1).scale(TARGET_REACH);
        Vec3 end = start.add(ray);
        BlockHitResult block = player.level().clip(new ClipContext(start, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, start, end,
            player.getBoundingBox().expandTowards(ray).inflate(1), entity ->
                entity != alpha && entity instanceof LivingEntity && entity.isAlive()
                && entity.isPickable() && !entity.isSpectator(), start.distanceToSqr(end));
        return hit != null && hit.getEntity() instanceof LivingEntity target
            && allowedTarget(alpha, target) ? target : null;
    }

    // Orders an attack on the prey and has the nearest loaded member call the pack to it.
    public static boolean huntMark(ServerLevel level, DunereaverPactData.PackRecord pack, LivingEntity prey) {
        // Refused with no owner, a lost leader, an active surrender, a passive command, or when
        // this prey is already the attack target.
        if (pack.ownerId == null || pack.state == PackState.LEADER_LOST
            || pack.surrenderUntil > level.getGameTime()
            || pack.command == PackCommand.STAY || pack.command == PackCommand.REGROUP
            || pack.command == PackCommand.ATTACK && prey.getUUID().equals(pack.currentTarget)) return false;
        DunereaverEntity alpha = alpha(level, pack);
        // The owner must be online in this level, and the prey must be within 56 blocks of the
        // alpha (3136 = 56²).
        if (alpha == null || owner(level, pack) == null || !allowedTarget(alpha, prey)
            || alpha.distanceToSqr(prey) > 3136.0) return false;
        command(alpha, pack, PackCommand.ATTACK, prey.getUUID(), false);
        // The caller is the loaded member nearest the prey; with none found, the order still
        // stands.
        DunereaverEntity caller = DunereaverEntity.nearestTo(prey, alpha, DunereaverPacts.loadedMembers(alpha));
        if (caller != null) caller.callQuarry(prey);
        return true;
    }

    // Targets the victim without an order change, unless an attack order still has a valid target.
    public static boolean assist(ServerLevel level, DunereaverPactData.PackRecord pack,
                                 ServerPlayer owner, LivingEntity victim) {
        if (pack.ownerId == null || pack.state == PackState.LEADER_LOST
            || pack.surrenderUntil > level.getGameTime() || pack.command == PackCommand.STAY
            || pack.command == PackCommand.REGROUP
            || victim.getUUID().equals(pack.currentTarget)) return false;
        DunereaverEntity alpha = alpha(level, pack);
        if (alpha == null || !allowedTarget(alpha, victim)
            || !withinCommandReach(alpha, owner, victim, PackCommand.ATTACK)) return false;
        LivingEntity current = currentTarget(level, pack);
        // When ATTACK has a current target that is still allowed, that target is kept; otherwise
        // only the target changes and the command stays the same.
        if (pack.command == PackCommand.ATTACK && current != null && allowedTarget(alpha, current)) return false;
        setTarget(level, pack, victim.getUUID());
        return true;
    }

    public static boolean markTarget(DunereaverEntity alpha, LivingEntity target) {
        // The limit is 40 blocks, compared as its square, 1600.
        if (!alpha.isAlpha() || !allowedTarget(alpha, target)
            || alpha.distanceToSqr(target) > 40 * 40) return false;
        DunereaverPactData.PackRecord pack = DunereaverPacts.record(alpha);
        command(alpha, pack, PackCommand.ATTACK, target.getUUID(), false);
        return true;
    }

    // Calls every pack of the owner back; the previous command is remembered for after the recall.
    public static int recall(ServerPlayer owner) {
        ServerLevel level = owner.serverLevel();
        int answered = 0;
        for (DunereaverPactData.PackRecord pack : new ArrayList<>(DunereaverPactData.get(level).records())) {
            if (!owner.getUUID().equals(pack.ownerId) || pack.state == PackState.LEADER_LOST
                || pack.surrenderUntil > level.getGameTime()) continue;
            DunereaverEntity alpha = alpha(level, pack);
            if (alpha == null) continue;
            // Recalling again during a recall keeps the command remembered by the first one.
            PackCommand before = pack.recallBefore != null && pack.command == PackCommand.REGROUP
                ? pack.recallBefore : pack.command;
            // command clears recallBefore and recallUntil, so both are set again after it.
            command(alpha, pack, PackCommand.REGROUP, null, true);
            pack.recallBefore = before;
            // Example: a recall at game time 1000 lasts until 1600.
            pack.recallUntil = level.getGameTime() + RECALL_TICKS;
            DunereaverPactData.get(level).setDirty();
            alpha.playSound(DunereaverSounds.AMBIENT.get(), 1.6F, 0.85F);
            answered++;
        }
        return answered;
    }

    // After a recall only DEFEND is restored; every other command becomes FOLLOW.
    static PackCommand afterRecall(PackCommand before) {
        return before == PackCommand.DEFEND ? PackCommand.DEFEND : PackCommand.FOLLOW;
    }

    /**
     * Runs on the alpha's tick. The recall ends once the alpha is within 6 blocks of the owner (36
     * squared) or the deadline has passed, and command then clears the recall fields.
     */
    private static void settleRecall(ServerLevel level, DunereaverPactData.PackRecord pack,
                                     DunereaverEntity alpha, ServerPlayer owner) {
        if (pack.recallBefore == null) return;
        // Another command was given meanwhile: end the recall without restoring anything.
        if (pack.command != PackCommand.REGROUP) {
            pack.recallBefore = null;
            pack.recallUntil = 0L;
            DunereaverPactData.get(level).setDirty();
            return;
        }
        // Example: 10 blocks away at time 1200 with recallUntil 1600 keeps waiting; within 6
        // blocks, or at time 1600, the command is restored.
        if (alpha.distanceToSqr(owner) > GATHERED * GATHERED && level.getGameTime() < pack.recallUntil) return;
        command(alpha, pack, afterRecall(pack.recallBefore), null, false);
    }

    /**
     * Orders REGROUP with combat cancelled but sets no recall fields, so settleRecall leaves this
     * REGROUP in place until another command arrives.
     */
    public static void regroup(DunereaverEntity alpha) {
        if (!(alpha.level() instanceof ServerLevel) || !alpha.isAlpha()) return;
        DunereaverPactData.PackRecord pack = DunereaverPacts.record(alpha);
        if (pack != null && pack.ownerId != null && pack.state != PackState.LEADER_LOST) {
            command(alpha, pack, PackCommand.REGROUP, null, true);
        }
    }

    /**
     * Sets the command and target together and clears any pending recall. With cancelCombat, each
     * loaded mob also drops its own target and navigation. changed tracks whether the data must be
     * saved; a pending recall counts as a change because it is cleared.
     */
    private static void command(DunereaverEntity alpha, DunereaverPactData.PackRecord pack,
                                PackCommand command, UUID target, boolean cancelCombat) {
        ServerLevel level = (ServerLevel) alpha.level();
        boolean changed = pack.command != command || !Objects.equals(pack.currentTarget, target)
            || pack.recallBefore != null;
        // Any explicit command ends a pending recall.
        pack.recallBefore = null;
        pack.recallUntil = 0L;
        pack.command = command;
        pack.currentTarget = target;
        // STAY re-anchors the pack at the alpha's current block and dimension whenever either
        // differs.
        if (command == PackCommand.STAY && (!pack.anchor.equals(alpha.blockPosition())
            || !pack.dimension.equals(level.dimension().location().toString()))) {
            pack.anchor = alpha.blockPosition();
            pack.dimension = level.dimension().location().toString();
            changed = true;
        }
        // Loaded members plus the alpha are updated now; unloaded members read the new record on
        // their next tick.
        List<DunereaverEntity> group = new ArrayList<>(DunereaverPacts.loadedMembers(alpha));
        group.add(alpha);
        for (DunereaverEntity mob : group) {
            if (cancelCombat) {
                mob.setTarget(null);
                mob.getNavigation().stop();
                // Interrupt an attack already in progress.
                if (mob.getAction().attack()) mob.pactStop();
            }
            DunereaverPacts.track(mob);
            LivingEntity selected = currentTarget(level, pack);
            // Every mob in the group is sent the same resolved target id, or -1 if the target is
            // not loaded.
            mob.syncPactTarget(selected == null ? -1 : selected.getId());
        }
        if (changed) DunereaverPacts.data(alpha).setDirty();
    }

    private static void setTarget(ServerLevel level, DunereaverPactData.PackRecord pack, UUID target) {
        // The data is marked dirty only when the stored target actually changes.
        if (Objects.equals(pack.currentTarget, target)) return;
        pack.currentTarget = target;
        DunereaverPactData.get(level).setDirty();
    }

    private static void clearTarget(ServerLevel level, DunereaverPactData.PackRecord pack) {
        setTarget(level, pack, null);
    }

    /**
     * Retargets the pack on the attacker when the attacker is allowed and within command reach,
     * unless an ATTACK order already has a valid target.
     */
    public static void attacked(DunereaverEntity victim, LivingEntity attacker) {
        if (!(victim.level() instanceof ServerLevel level)) return;
        DunereaverPactData.PackRecord pack = DunereaverPacts.record(victim);
        if (pack == null || pack.ownerId == null || pack.command == PackCommand.STAY
            || pack.command == PackCommand.REGROUP) return;
        DunereaverEntity alpha = alpha(level, pack);
        ServerPlayer owner = owner(level, pack);
        if (alpha == null || owner == null || !allowedTarget(alpha, attacker)
            || !withinCommandReach(alpha, owner, attacker, pack.command)) return;
        LivingEntity current = currentTarget(level, pack);
        // An attack order with a still valid target is not redirected to the new attacker.
        if (pack.command == PackCommand.ATTACK && current != null && allowedTarget(alpha, current)) return;
        setTarget(level, pack, attacker.getUUID());
    }

    public static void attacked(LivingDamageEvent.Post event) {
        // Zero-damage hits, and damage without a living source entity, are ignored.
        if (event.getNewDamage() <= 0.0F || !(event.getEntity().level() instanceof ServerLevel level)
            || !(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        if (event.getEntity() instanceof DunereaverEntity victim) {
            attacked(victim, attacker);
        } else if (event.getEntity() instanceof ServerPlayer player) {
            // A hurt owner alerts each of their packs.
            for (DunereaverPactData.PackRecord pack : DunereaverPactData.get(level).records()) {
                // Every record is scanned; each pack owned by the hurt player that has a loaded
                // alpha responds.
                if (!player.getUUID().equals(pack.ownerId)) continue;
                DunereaverEntity alpha = alpha(level, pack);
                if (alpha != null) attacked(alpha, attacker);
            }
        }
    }

    // Cancels damage between a bonded pack member and anything it protects, in either direction.
    public static void incoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)
            || !(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        if (event.getEntity() instanceof DunereaverEntity victim) {
            DunereaverPactData.PackRecord pack = DunereaverPacts.record(victim);
            if (pack != null && pack.ownerId != null
                && protectedTarget(victim, attacker, pack, owner(level, pack))) {
                event.setCanceled(true);
                return;
            }
        }
        // This check also runs when the victim is not a bonded pack member.
        if (attacker instanceof DunereaverEntity member) {
            DunereaverPactData.PackRecord pack = DunereaverPacts.record(member);
            if (pack != null && pack.ownerId != null
                && protectedTarget(member, event.getEntity(), pack, owner(level, pack))) event.setCanceled(true);
        }
    }

    public static void leaderDeath(DunereaverEntity alpha) {
        if (!(alpha.level() instanceof ServerLevel level) || !alpha.isAlpha()) return;
        // The loaded members are read before the pact record releases the dead alpha, so the list
        // still reflects the pack.
        List<DunereaverEntity> members = DunereaverPacts.loadedMembers(alpha);
        DunereaverPackData.get(level).leaderDied(alpha.getUUID(), level.getGameTime());
        DunereaverPactData.get(level).releaseDeadAlpha(alpha.getUUID());
        members.forEach(DunereaverEntity::releaseToWild);
    }

    /**
     * Uses the member ids returned by releaseDeadAlpha, so every listed member loaded in this
     * level is released, even when the alpha itself is not loaded.
     */
    private static void loseController(ServerLevel level, DunereaverPactData.PackRecord pack) {
        DunereaverPackData.get(level).leaderDied(pack.alphaId, level.getGameTime());
        for (UUID id : DunereaverPactData.get(level).releaseDeadAlpha(pack.alphaId))
            if (level.getEntity(id) instanceof DunereaverEntity member) member.releaseToWild();
    }

    /**
     * A static-only holder that is never instantiated.
     */
    private PackCommands() {}
}
