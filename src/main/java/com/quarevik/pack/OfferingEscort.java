/*
 * Drives the pack while the challenger of an unowned pack is in the offering stage. begin reserves
 * the pack and anchors it at the offering. tick then runs for each mob and chooses, in priority
 * order, between idling, defending the player, the food contest and walking to a slot around the
 * meal. Standing spots come from chooseSpot and are cached per mob in PLANS for 20 ticks, so paths
 * are not searched every tick.
 */
package com.quarevik.pack;

import com.quarevik.entity.DunereaverAction;
import com.quarevik.entity.DunereaverEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Keeps an unowned pack gathered around the challenger's offering. */
public final class OfferingEscort {
    /**
     * Escort depends on the progress of the pack's activePlayer; an owned pack, or one with no
     * active player, is never escorted.
     */
    public static boolean active(DunereaverPactData.PackRecord pack) {
        if (pack == null || pack.ownerId != null || pack.activePlayer == null) return false;
        DunereaverPactData.Progress progress = pack.progress.get(pack.activePlayer);
        return progress != null && (progress.stage == PackQuestState.OFFERING_STARTED
                || progress.stage == PackQuestState.OFFERING_COMPLETE);
    }

    public static boolean begin(DunereaverEntity alpha, ServerPlayer player,
                                DunereaverPactData.PackRecord pack, DunereaverPactData.Progress progress) {
        // progress must be the very object stored for this player (identity, not equality), so
        // progress from another pack is refused.
        if (!(alpha.level() instanceof ServerLevel level) || !alpha.isAlpha() || !alpha.isAlive()
                || player.level() != level || !player.isAlive() || pack.ownerId != null
                || progress != pack.progress.get(player.getUUID())
                || (progress.stage != PackQuestState.OFFERING_STARTED
                && progress.stage != PackQuestState.OFFERING_COMPLETE)
                || !DunereaverRecognition.recognized(alpha, player)) return false;

        var data = DunereaverPacts.data(alpha);
        if (!data.reserve(pack, player.getUUID())) return false;
        pack.state = PackState.TRIAL;
        pack.currentTarget = null;
        pack.dimension = level.dimension().location().toString();
        // The anchor is offeringPos only when offeringSite is set; otherwise it is the alpha's
        // current block.
        pack.anchor = progress.offeringSite == null ? alpha.blockPosition() : progress.offeringPos;
        progress.outsideTicks = 0;
        alpha.pactStop();
        for (DunereaverEntity member : DunereaverPacts.loadedMembers(alpha)) member.pactStop();
        data.setDirty();
        return true;
    }

    /**
     * Returns false when the mob is not on a server level or the pack is not escorting, which
     * leaves other behaviour to run. Otherwise it returns true. The order of the branches sets
     * priority: missing challenger, missing alpha, roar, unloaded meal, defence, player too far,
     * meal finished, food contest, then formation.
     */
    public static boolean tick(DunereaverEntity mob) {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        DunereaverPactData.PackRecord pack = DunereaverPacts.record(mob);
        if (!active(pack)) return false;
        DunereaverPactData.Progress progress = pack.progress.get(pack.activePlayer);
        ServerPlayer player = PackRoster.challenger(level, pack);
        if (player == null || !player.isAlive() || player.level() != level
                || !DunereaverRecognition.recognized(mob, player)) {
            PackLife.waitAround(mob, pack, null, true);
            return true;
        }
        if (!(level.getEntity(pack.alphaId) instanceof DunereaverEntity alpha) || !alpha.isAlive()) {
            PackLife.waitAround(mob, pack, player, false);
            return true;
        }
        // Only the alpha refreshes the offering site, once every 20 of its own ticks.
        if (mob.isAlpha() && mob.tickCount % 20 == 0) OfferingTrial.ensureSite(alpha, player, pack, progress);

        // The pack roar plays out in place while the mob faces the player.
        if (mob.getAction() == DunereaverAction.PACK_ROAR) {
            mob.getNavigation().stop(); mob.setSprinting(false);
            mob.getLookControl().setLookAt(player, 20.0f, 15.0f);
            mob.pactTickAction();
            return true;
        }

        // With no site, or with the meal's chunk not ticking entities, the pack idles instead of
        // pathing into unloaded ground.
        if (progress.offeringSite == null || !level.hasChunkAt(progress.offeringPos)
                || !level.isPositionEntityTicking(progress.offeringPos)) {
            PackLife.waitAround(mob, pack, player, true);
            return true;
        }

        Vec3 meal = Vec3.atBottomCenterOf(progress.offeringPos).add(0, 0.18, 0);
        // Defending the player within 12 blocks of the meal takes priority over gathering.
        if (PackLife.defend(mob, player, meal, 12.0)) return true;
        // While the offering is still running, the pack gathers only if the player is within 24
        // blocks of the meal.
        if (progress.stage == PackQuestState.OFFERING_STARTED && player.distanceToSqr(meal) > 24 * 24) {
            PackLife.waitAround(mob, pack, player, true);
            return true;
        }
        // After completion the pack keeps eating until 80 meal ticks have passed, then settles
        // once the night's rite is spent.
        if (progress.stage == PackQuestState.OFFERING_COMPLETE && progress.mealTicks >= 80
                && !NightRites.available(level, player)) {
            mob.pactEating(false);
            PackLife.waitAround(mob, pack, player, true);
            return true;
        }
        PackLife.wake(mob);
        if (mob.isAlpha() && DunereaverFoodContest.prepare(alpha, player, pack, progress)) return true;

        mob.setTarget(null); mob.syncPactTarget(-1); mob.setSprinting(false);
        if (mob.getAction().finite()) {
            DunereaverAction action = mob.getAction();
            // Attacks, threat roars and hurt reactions finish; any other finite action is cut
            // short.
            if (action.attack() || action == DunereaverAction.THREAT_ROAR || action == DunereaverAction.HURT) {
                mob.pactTickAction(); return true;
            }
            mob.pactStop();
        }

        ArrayList<UUID> roster = new ArrayList<>(pack.members);
        int slot = mob.isAlpha() ? 0 : roster.indexOf(mob.getUUID()) + 1;
        // A member missing from the roster gets slot 0 from indexOf -1 and is stopped, not placed
        // on the alpha's spot.
        if (slot < 0 || (!mob.isAlpha() && slot == 0)) { mob.pactStop(); return true; }
        double bearing = Math.floorMod(pack.packId.hashCode(), 360) * Math.PI / 180.0;
        // The circle is split by roster size plus one for the alpha, with at least 3 parts. With 4
        // members, neighbours are 72 degrees apart.
        double spacing = Math.PI * 2.0 / Math.max(3, roster.size() + 1);
        double angle = bearing + slot * spacing;
        if (!mob.isAlpha()) {
            // Slow, deterministic sway per slot.
            angle += Math.sin((level.getGameTime() + slot * 71) / 180.0) * 0.28;
            // A member's gaze shifts every 90 game ticks. In one period out of three, offset by
            // slot, it looks at the meal; otherwise it looks 9 blocks out along its own angle and
            // 1 block up.
            Vec3 attention = Math.floorMod(Math.floorDiv(level.getGameTime(), 90) + slot, 3) == 0
                    ? meal : meal.add(Math.cos(angle) * 9.0, 1.0, Math.sin(angle) * 9.0);
            mob.getLookControl().setLookAt(attention.x, attention.y, attention.z, 12.0f, 10.0f);
        } else {
            mob.getLookControl().setLookAt(meal.x, meal.y, meal.z, 20.0f, 15.0f);
        }

        // Integer division by 6 adds rings: slots 1 to 5 stand at 4.3, slots 6 to 11 at 6.3, and
        // the alpha at 2.
        double radius = mob.isAlpha() ? 2.0 : 4.3 + (slot / 6) * 2.0;
        BlockPos horizontal = BlockPos.containing(meal.x + Math.cos(angle) * radius, meal.y,
                meal.z + Math.sin(angle) * radius);
        // Between 20-tick checkpoints, a mob with an unfinished path keeps walking untouched.
        if (mob.tickCount % 20 != 0 && !mob.getNavigation().isDone()) return true;
        Vec3 food = Vec3.atBottomCenterOf(progress.offeringPos);
        long now = level.getGameTime();
        Plan plan = PLANS.get(mob);
        // A new plan is made when none exists, the meal block moved, or 20 game ticks have passed.
        boolean replanned = replanDue(plan, now, progress.offeringPos);
        if (replanned) {
            plan = new Plan(chooseSpot(level, mob, horizontal, progress.offeringPos, food), now, progress.offeringPos);
            PLANS.put(mob, plan);
        }
        BlockPos spot = plan.spot();
        // A null spot means no usable candidate was found, so the mob stands still until the next
        // replan.
        if (spot == null) {
            mob.getNavigation().stop(); return true;
        }
        Vec3 position = Vec3.atBottomCenterOf(spot);
        double arrival = mob.isAlpha() ? 0.8 : 1.8;
        // Arrival means within 0.8 blocks for the alpha, which must also be within 3 blocks of the
        // food, or within 1.8 blocks for a member.
        if (mob.distanceToSqr(position) <= arrival * arrival && (!mob.isAlpha() || mob.distanceToSqr(food) <= 9.0)) {
            mob.getNavigation().stop();
            if (mob.isAlpha()) face(mob, meal);
        } else if (mob.isAlpha() && mob.distanceToSqr(position) <= 4.0
                && Math.abs(position.y - mob.getY()) < 0.5
                && level.noCollision(mob, mob.getBoundingBox().expandTowards(position.subtract(mob.position())))) {
            // Close and unobstructed: step straight onto the spot instead of pathing.
            mob.getNavigation().stop();
            mob.getMoveControl().setWantedPosition(position.x, position.y, position.z, 0.65);
        } else if (replanned) {
            Path path = mob.getNavigation().createPath(spot, mob.isAlpha() ? 0 : 1);
            if (path != null && path.canReach()) mob.getNavigation().moveTo(path, mob.isAlpha() ? 0.65 : 0.7);
        }
        return true;
    }

    /**
     * Holds a chosen spot, which may be null, the game time it was chosen, and the meal block it
     * was chosen for.
     */
    record Plan(BlockPos spot, long plannedAt, BlockPos meal) {}
    /**
     * Weak keys let an entry go once its mob is no longer referenced elsewhere.
     */
    private static final Map<DunereaverEntity, Plan> PLANS = new WeakHashMap<>();
    private static final int REPLAN_TICKS = 20;
    static boolean replanDue(Plan plan, long now, BlockPos meal) {
        return plan == null || !plan.meal().equals(meal) || now - plan.plannedAt() >= REPLAN_TICKS;
    }

    /**
     * Candidates come in order: the slot point and its four neighbours, then 16 angles per ring
     * around the food, alternating either side of the mob's current bearing from the food. Each is
     * snapped to ground by walkingPlace, and the first that the mob already stands on or can reach
     * by path wins. The LinkedHashSet drops duplicate blocks and keeps this order.
     */
    private static BlockPos chooseSpot(ServerLevel level, DunereaverEntity mob, BlockPos horizontal,
                                       BlockPos offeringPos, Vec3 food) {
        LinkedHashSet<BlockPos> candidates = new LinkedHashSet<>();
        for (int[] offset : new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            candidates.add(horizontal.offset(offset[0], 0, offset[1]));
        }
        double start = Math.atan2(mob.getZ() - food.z, mob.getX() - food.x);
        Plan previous = PLANS.get(mob);
        // After a failed plan, the starting angle turns 22.5 degrees per replan period and the
        // first ring tried cycles, so repeated failures probe new spots. At game time 100,
        // rotation is 5 (plus 112.5 degrees), and a member starts at ring index 2, radius 7.0.
        if (previous != null && previous.spot() == null) {
            int rotation = (int) ((level.getGameTime() / REPLAN_TICKS) % 16);
            start += rotation * Math.PI / 8.0;
        }
        double[] radii = mob.isAlpha() ? new double[]{2.0, 2.6} : new double[]{4.3, 5.8, 7.0};
        int firstRadius = previous != null && previous.spot() == null
                ? (int) ((level.getGameTime() / REPLAN_TICKS) % radii.length) : 0;
        for (int ring = 0; ring < radii.length; ring++) {
            double radius = radii[(ring + firstRadius) % radii.length];
            for (int index = 0; index < 16; index++) {
                // For index 0, 1, 2, 3 and so on the offset is 0, -22.5, +22.5, -45 and onward,
                // ending at -180 degrees for index 15.
                double angle = start + (index % 2 == 0 ? 1 : -1) * ((index + 1) / 2) * Math.PI / 8.0;
                candidates.add(BlockPos.containing(food.x + Math.cos(angle) * radius, food.y,
                        food.z + Math.sin(angle) * radius));
            }
        }
        int paths = 0;
        for (BlockPos horizontalCandidate : candidates) {
            BlockPos candidate = TrialGround.walkingPlace(level, mob, horizontalCandidate, offeringPos, 3);
            if (candidate == null) continue;
            if (mob.isAlpha()) {
                // The alpha has to stay within reach of the food and see it from its eyes.
                if (Vec3.atBottomCenterOf(candidate).distanceToSqr(food) > 8.41
                        || !seesMeal(level, mob, Vec3.atBottomCenterOf(candidate).add(0, mob.getEyeHeight(), 0), food)) {
                    continue;
                }
            }
            // 0.64 is 0.8 squared, so a spot the mob already stands on needs no path.
            if (mob.distanceToSqr(Vec3.atBottomCenterOf(candidate)) <= 0.64) return candidate;
            Path path = mob.getNavigation().createPath(candidate, mob.isAlpha() ? 0 : 1);
            if (path != null && path.canReach()) return candidate;
            // At most 8 path searches are made per plan; candidates that walkingPlace rejects do
            // not count toward that limit.
            if (++paths >= 8) break;
        }
        return null;
    }

    /** True when no block collider lies between the eye and a point just above the food. */
    static boolean seesMeal(ServerLevel level, DunereaverEntity mob, Vec3 eye, Vec3 food) {
        // Fluids are ignored, so water between the eye and the food never blocks the view.
        return level.clip(new ClipContext(eye, food.add(0, 0.35, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mob)).getType() == HitResult.Type.MISS;
    }

    /** Turns toward the target by at most six degrees per call. */
    static void face(DunereaverEntity mob, Vec3 target) {
        double dx = target.x - mob.getX(), dz = target.z - mob.getZ();
        // atan2 measures from +X; subtracting 90 gives Minecraft yaw, where 0 faces +Z.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float next = Mth.approachDegrees(mob.getYRot(), yaw, 6.0f);
        // The body yaw is set as well so the body turns along with the head.
        mob.setYRot(next); mob.yBodyRot = next;
    }

    private OfferingEscort() {}
}
