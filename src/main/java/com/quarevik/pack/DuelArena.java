/*
 * Plans and drives a duel ring around a player. prepare builds an Arena that gives each loaded
 * pack member a standable, reachable spectator spot just outside the fight circle, and retain,
 * find and forget keep one Arena per pack per level. On each call, position walks a member to its
 * slot, attend keeps the alpha near the centre facing the player, and validate re-places members
 * whose slot has gone bad. The Arena flags are shared mutable state; validate resets ready,
 * announced and combatAt whenever it moves a slot. ground and pathTo underlie every placement: one
 * checks footing, the other aligns path targets to the mob's box.
 */
package com.quarevik.pack;

import com.quarevik.entity.DunereaverEntity;
import com.quarevik.registry.DunereaverSounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DuelArena {
    public static final double FIGHT_RADIUS = 9.0D;
    public static final double SPECTATOR_RADIUS = 13.0D;

    // Radius of the ring members follow when routing around the fight circle.
    private static final double OUTER_ROUTE_RADIUS = 12.8D;
    private static final Map<ServerLevel, Map<UUID, Arena>> ARENAS = new WeakHashMap<>();

    /**
     * Per-pack duel state: center is fixed, slot values can be replaced by validate, and the
     * counters and flags are plain mutable fields.
     */
    public static final class Arena {
        final Vec3 center;
        final Map<UUID, Vec3> slots;
        int setupTicks;
        int inaccessibleTicks;
        boolean ready;
        boolean announced;
        boolean combatAnnounced;
        boolean warned;
        long combatAt;

        Arena(Vec3 center, Map<UUID, Vec3> slots) {
            this.center = center;
            this.slots = slots;
        }

        /**
         * Returns an unmodifiable copy, so callers can't change slot assignments through it.
         */
        public Map<UUID, Vec3> slots() { return Map.copyOf(slots); }
        public boolean ready() { return ready; }
    }

    private DuelArena() {}

    public static Arena find(ServerLevel level, UUID pack) {
        // An unknown level falls back to an empty map, so a missing level or pack yields null.
        return ARENAS.getOrDefault(level, Map.of()).get(pack);
    }

    public static void forget(ServerLevel level, UUID pack) {
        Map<UUID, Arena> arenas = ARENAS.get(level);
        if (arenas != null) arenas.remove(pack);
    }

    public static void retain(ServerLevel level, UUID pack, Arena arena) {
        // Overwrites any Arena already stored for the same pack.
        ARENAS.computeIfAbsent(level, ignored -> new LinkedHashMap<>()).put(pack, arena);
    }

    /**
     * Returns null and registers nothing in several cases: a live member is not loaded, the centre
     * has no footing, or the player is outside the fight radius or more than 8 blocks above or
     * below the centre. It also fails if the alpha can't path to the player or any member gets no
     * spot. The caller must retain the result to make it findable.
     */
    public static Arena prepare(DunereaverEntity alpha, ServerPlayer player,
            DunereaverPactData.PackRecord pack, BlockPos origin) {
        ServerLevel level = (ServerLevel)alpha.level();
        Vec3 center = Vec3.atBottomCenterOf(origin);
        ArrayList<DunereaverEntity> members = new ArrayList<>(DunereaverPacts.loadedMembers(alpha));
        if (members.size() < DunereaverPacts.liveMembers(alpha)
                || ground(alpha, center, center.y) == null
                || !within(player.position(), center) || !reachable(alpha, player.blockPosition())) return null;
        // Orders members counterclockwise by their angle around the centre (atan2, from -π to π),
        // with UUID breaking ties so the order is deterministic.
        members.sort(Comparator.comparingDouble((DunereaverEntity member) ->
                        Math.atan2(member.getZ() - center.z, member.getX() - center.x))
                .thenComparing((Function<DunereaverEntity, UUID>) Entity::getUUID));

        // Assign slots by each member's current side with one cyclic shift, then path
        // each member to a reachable spot outside the fight circle.
        LinkedHashMap<UUID, Vec3> slots = new LinkedHashMap<>();
        // Keeps the angular order and only rotates which slot index the list starts at, so
        // neighbouring members get neighbouring slots.
        int shift = nearestAssignment(members, center);
        for (int i = 0; i < members.size(); i++) {
            DunereaverEntity member = members.get(i);
            double angle = slotAngle((i + shift) % members.size(), members.size());
            // Passing the slots placed so far keeps each new spot at least 2 blocks from earlier
            // ones; one failure aborts the whole arena.
            Vec3 spot = spectatorPlace(member, center, angle, slots.values());
            if (spot == null) return null;
            slots.put(member.getUUID(), spot);
        }
        return new Arena(center, slots);
    }

    /**
     * Searches out from the preferred angle, alternating sides: turn 1 is +0.18 rad, turn 2 is
     * -0.18, turn 3 is +0.36, up to ±1.08 at turn 12. At each angle it tries radii 13, 12, 14,
     * 11.5 and 15, and it gives up with null after 32 path searches.
     */
    private static Vec3 spectatorPlace(DunereaverEntity member, Vec3 center,
            double preferred, Collection<Vec3> occupied) {
        int paths = 0;
        for (int turn = 0; turn <= 12; turn++) {
            double angle = preferred + ((turn + 1) / 2) * 0.18 * (turn % 2 == 0 ? -1 : 1);
            for (double radius : new double[] {13.0D, 12.0D, 14.0D, 11.5D, 15.0D}) {
                Vec3 raw = center.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
                Vec3 spot = ground(member, raw, center.y);
                if (spot == null || occupied.stream()
                        .anyMatch(other -> other.distanceToSqr(spot) < 4.0)) continue;

                if (++paths > 32) return null;
                Path path = pathTo(member, spot);
                if (path == null || !path.canReach() || path.getNodeCount() == 0) continue;
                // The member ends up at the path's last node, not at the raw target, so that node
                // is re-grounded, checked and returned.
                Vec3 endpoint = path.getEntityPosAtNode(member, path.getNodeCount() - 1);
                Vec3 grounded = ground(member, endpoint, center.y);
                if (grounded != null && outsideFight(grounded, center)
                        && occupied.stream().noneMatch(other ->
                            other.distanceToSqr(grounded) < 4.0)) return grounded;
            }
        }
        return null;
    }

    /**
     * Tries every cyclic shift and sums squared distances from each member to its slot on the
     * 13-block ring. Strict less-than keeps the smallest shift on ties, an empty list returns 0,
     * and the cost grows with the square of pack size.
     */
    private static int nearestAssignment(List<DunereaverEntity> members, Vec3 center) {
        int best = 0;
        double bestCost = Double.POSITIVE_INFINITY;
        for (int shift = 0; shift < members.size(); shift++) {
            double cost = 0.0;
            for (int i = 0; i < members.size(); i++) {
                double angle = slotAngle((i + shift) % members.size(), members.size());
                Vec3 spot = center.add(Math.cos(angle) * SPECTATOR_RADIUS,
                        0.0, Math.sin(angle) * SPECTATOR_RADIUS);
                cost += members.get(i).distanceToSqr(spot);
            }
            if (cost < bestCost) { bestCost = cost; best = shift; }
        }
        return best;
    }

    public static double slotAngle(int slot, int count) {
        // Spaces slots evenly; for example, 4 members get 0, π/2, π and 3π/2. count is clamped to
        // 1 so an empty pack can't divide by zero.
        return Math.PI * 2.0 * slot / Math.max(1, count);
    }

    public static boolean outsideFight(Vec3 point, Vec3 center) {
        // 98.01 is 9.9 squared, so a point must be 0.9 blocks beyond FIGHT_RADIUS horizontally;
        // height is ignored.
        return point.subtract(center).horizontalDistanceSqr()
                >= 98.01;
    }

    public static boolean within(Vec3 point, Vec3 center) {
        // 81 is FIGHT_RADIUS squared; unlike outsideFight, this also limits the height difference
        // to 8 blocks.
        return point.subtract(center).horizontalDistanceSqr() <= 81.0D
                && Math.abs(point.y - center.y) <= 8.0D;
    }

    /**
     * Returns true once the member has no slot, or has arrived and been halted; false means it is
     * still travelling and should be called again.
     */
    public static boolean position(DunereaverEntity member, ServerPlayer player, Arena arena) {
        Vec3 goal = arena.slots.get(member.getUUID());
        member.setTarget(null);
        // Sprints only while more than 6 blocks from the slot and before the arena is announced.
        member.setSprinting(goal != null && !arena.announced
                && member.distanceToSqr(goal) > 36.0);

        if (member.getAction().finite()) member.pactStop();
        member.getLookControl().setLookAt(arena.center.x, arena.center.y + 1.0,
                arena.center.z, 12.0F, 10.0F);
        if (goal == null) {
            member.getNavigation().stop();
            return true;
        }
        // Arrival is either within atWaypoint's box-based tolerance, or within 1.5 blocks
        // horizontally and vertically while already outside the fight circle.
        if (atWaypoint(member, goal)
                || member.position().subtract(goal).horizontalDistanceSqr() <= 2.25
                && Math.abs(member.getY() - goal.y) < 1.5
                && DuelArena.outsideFight(member.position(), arena.center)) {
            member.setSprinting(false);
            member.getNavigation().stop();
            member.setDeltaMovement(0.0, member.getDeltaMovement().y, 0.0);
            return true;
        }
        // Leaves an active path alone; a new route is planned only when the current one finishes
        // or gets stuck.
        if (!member.getNavigation().isDone() && !member.getNavigation().isStuck()) return false;
        // Before the arena is announced, crossing the circle is allowed, so a straight path at
        // full speed is enough; an unreachable goal just leaves the member idle until the next
        // call.
        if (!arena.announced) {
            Path approach = pathTo(member, goal);
            if (approach != null && approach.canReach()) {
                member.getNavigation().moveTo(approach, 1.0);
            }
            return false;
        }

        // Take the direct route if it stays outside the fight circle; otherwise
        // step along the outer ring toward the slot.
        Path outer = pathTo(member, goal);
        if (outer != null && outer.canReach()) {
            boolean safe = true;
            // Every node must clear the fight circle, not just the destination.
            for (int i = 0; i < outer.getNodeCount(); i++) {
                if (!outsideFight(outer.getEntityPosAtNode(member, i), arena.center)) {
                    safe = false;
                    break;
                }
            }
            if (safe) {
                member.getNavigation().moveTo(outer, 0.65);
                return false;
            }
        }

        Vec3 relative = member.position().subtract(arena.center);
        double angle = Math.atan2(relative.z, relative.x);
        double goalAngle = Math.atan2(goal.z - arena.center.z, goal.x - arena.center.x);
        // Inside 11 blocks the member first moves straight out to the 12.8-block ring; from 11
        // blocks outward it steps along the ring instead.
        boolean outward = relative.horizontalDistance() < 11.0D;
        Vec3 next;
        if (outward) {
            // At the exact centre the current angle means nothing, so the member heads out along
            // the goal's bearing.
            if (relative.horizontalDistanceSqr() < 1.0) angle = goalAngle;
            next = arena.center.add(Math.cos(angle) * OUTER_ROUTE_RADIUS,
                    0.0D, Math.sin(angle) * OUTER_ROUTE_RADIUS);
        } else {
            // Wraps the angle difference into -π..π so the member goes round the short way.
            double turn = Math.atan2(Math.sin(goalAngle - angle),
                    Math.cos(goalAngle - angle));
            if (Math.abs(turn) < 0.24D) {
                next = goal;
            } else {
                // Each leg moves at most 0.22 rad, about 2.8 blocks of arc at radius 12.8; once
                // within 0.24 rad of the slot the member heads straight for it.
                double step = angle + Math.clamp(turn, -0.22, 0.22);
                next = arena.center.add(Math.cos(step) * OUTER_ROUTE_RADIUS,
                        0.0, Math.sin(step) * OUTER_ROUTE_RADIUS);
            }
        }
        Vec3 grounded = ground(member, next, arena.center.y);
        if (grounded == null) {
            member.getNavigation().stop();
            return false;
        }
        Path path = pathTo(member, grounded);
        if (path == null || !path.canReach()) {
            member.getNavigation().stop();
            return false;
        }
        double initialRadius = relative.horizontalDistance();
        // An outward leg is rejected if any node dips more than a block closer to the centre than
        // the start; a ring leg is rejected if any node enters the fight circle. Stopping marks
        // navigation done, so the next call replans.
        for (int i = 0; i < path.getNodeCount(); i++) {
            Vec3 node = path.getEntityPosAtNode(member, i);
            if (outward ? node.subtract(arena.center).horizontalDistance() + 1.0 < initialRadius
                    : !outsideFight(node, arena.center)) {
                member.getNavigation().stop();
                return false;
            }
        }
        member.getNavigation().moveTo(path, 0.65);
        return false;
    }

    private static boolean atWaypoint(DunereaverEntity mob, Vec3 goal) {
        // Uses half the box width for wide mobs and 0.75 minus half the width otherwise, plus 0.1:
        // width 1.4 gives 0.8, and width 0.6 gives 0.55.
        double tolerance = (mob.getBbWidth() > 0.75 ? mob.getBbWidth() / 2.0F : 0.75 - mob.getBbWidth() / 2.0F) + 0.1;
        return Math.abs(mob.getX() - goal.x) <= tolerance
                && Math.abs(mob.getZ() - goal.z) <= tolerance
                && Math.abs(mob.getY() - goal.y) < 1.0;
    }

    private static Path pathTo(DunereaverEntity mob, Vec3 requested) {
        // Shift the requested point so the mob's bounding box lines up with the
        // block grid used for path nodes.
        double offset = (int)(mob.getBbWidth() + 1.0F) * 0.5;
        // Width 1.4 gives offset 1.0, which shifts the node half a block toward negative x and z;
        // width 0.6 gives offset 0.5, leaving the block that contains the point.
        BlockPos node = BlockPos.containing(requested.x - offset + 0.5,
                requested.y, requested.z - offset + 0.5);
        // Accuracy 0 asks for a path that ends on that exact block.
        return mob.getNavigation().createPath(node, 0);
    }

    public static void attend(DunereaverEntity alpha, ServerPlayer player, Arena arena) {
        if (alpha.getAction().finite()) alpha.pactStop();
        alpha.setTarget(null);
        alpha.setSprinting(false);
        alpha.getLookControl().setLookAt(player, 10.0F, 12.0F);
        // A horizontal unit vector from the player through the centre; the fallback covers a
        // player standing on the centre, where the vector has no usable length.
        Vec3 away = arena.center.subtract(player.position()).multiply(1, 0, 1).normalize();
        if (away.lengthSqr() < 0.1) away = new Vec3(0, 0, -1);
        // The target is 1.75 blocks past the centre, on the far side from the player, shifted 0.55
        // blocks sideways along the perpendicular (-z, x).
        Vec3 desired = arena.center.add(away.scale(1.75)).add(-away.z * 0.55, 0.0, away.x * 0.55);
        // Snap the watching point to the same grid alignment that pathTo uses.
        double offset = (int)(alpha.getBbWidth() + 1.0F) * 0.5;
        // With offset 1.0, x = 10.3 becomes 10.0; with offset 0.5 it becomes 10.5, the block
        // centre.
        desired = new Vec3(Math.floor(desired.x - offset + 0.5) + offset,
                desired.y,
                Math.floor(desired.z - offset + 0.5) + offset);
        // Repath only while away from the watching point; once there, turn to face the player.
        if (!atWaypoint(alpha, desired)) {
            // Replans every 12 ticks or when navigation is idle, instead of searching for a path
            // on every call.
            if (alpha.tickCount % 12 == 0 || alpha.getNavigation().isDone()) {
                Vec3 spot = ground(alpha, desired, arena.center.y);
                Path path = spot == null ? null : pathTo(alpha, spot);
                if (path != null && path.canReach()) {
                    alpha.getNavigation().moveTo(path, 0.55);
                }
            }
        } else {
            alpha.getNavigation().stop();
            Vec3 toward = player.position().subtract(alpha.position());
            // Minecraft yaw is atan2(-dx, dz) in degrees; the body eases toward it at 6 degrees
            // per call and the head at 10.
            float yaw = (float)Math.toDegrees(Math.atan2(-toward.x, toward.z));
            alpha.setYRot(Mth.approachDegrees(alpha.getYRot(), yaw, 6.0F));
            alpha.yBodyRot = Mth.approachDegrees(alpha.yBodyRot, alpha.getYRot(), 6.0F);
            alpha.yHeadRot = Mth.approachDegrees(alpha.yHeadRot, yaw, 10.0F);
        }
        // The warned flag makes the warning sound play once per arena.
        if (!arena.warned) {
            arena.warned = true;
            alpha.playSound(DunereaverSounds.WARNING.get(), 0.9F, 0.8F);
        }
    }

    /**
     * Returns false only when a bad slot can't be replaced; members that aren't loaded are
     * skipped.
     */
    public static boolean validate(DunereaverEntity alpha, Arena arena) {
        for (Map.Entry<UUID, Vec3> entry : arena.slots.entrySet()) {
            if (!(alpha.level() instanceof ServerLevel level)
                    || !(level.getEntity(entry.getKey()) instanceof DunereaverEntity member)) continue;
            Vec3 grounded = ground(member, entry.getValue(), arena.center.y);
            // A slot fails if it has lost its footing, if re-grounding moves it more than about
            // 0.77 blocks (0.60 squared), or if the member's navigation is stuck.
            if (grounded == null || grounded.distanceToSqr(entry.getValue()) > 0.60
                    || member.getNavigation().isStuck()) {
                ArrayList<Vec3> occupied = new ArrayList<>(arena.slots.values());
                // Drops the member's own old slot so the search doesn't treat it as occupied.
                occupied.remove(entry.getValue());
                double angle = Math.atan2(entry.getValue().z - arena.center.z,
                        entry.getValue().x - arena.center.x);
                Vec3 replacement = spectatorPlace(member, arena.center, angle, occupied);
                if (replacement == null) return false;
                // Setting the value through the entry set updates the map in place during
                // iteration; the flags are reset so the setup runs again.
                entry.setValue(replacement);
                member.getNavigation().stop();
                arena.ready = false;
                arena.announced = false;
                arena.combatAt = 0L;
            }
        }
        return true;
    }

    public static boolean reachable(DunereaverEntity entity, BlockPos goal) {
        // Within 2 blocks (squared distance 4) the goal counts as reachable without a path search.
        if (entity.blockPosition().distSqr(goal) <= 4.0) return true;
        Path path = entity.getNavigation().createPath(goal, 0);
        return path != null && path.canReach();
    }

    private static Vec3 ground(DunereaverEntity entity, Vec3 requested, double baseY) {
        Level level = entity.level();
        // Tries heights nearest the base first, alternating up and down as far as 3 blocks, then
        // only upward to 6.
        for (int offset : new int[] {0, 1, -1, 2, -2, 3, -3, 4, 5, 6}) {
            BlockPos pos = BlockPos.containing(requested.x, baseY + offset, requested.z);
            // A candidate needs a loaded chunk, a position inside the world border and a block
            // below with a sturdy top face.
            if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.getBlockState(pos.below())
                        .isFaceSturdy(level, pos.below(), Direction.UP)) continue;
            Vec3 feet = new Vec3(requested.x, pos.getY(), requested.z);
            // Moves the box to the candidate feet and shrinks it by 0.02, so flush neighbouring
            // blocks don't count as overlapping.
            AABB box = entity.getBoundingBox().move(feet.subtract(entity.position())).deflate(0.02);
            boolean safe = true;
            // Every block the box touches, including the floor, must be loaded and
            // not dangerous before liquid and solid collisions are checked.
            for (BlockPos block : BlockPos.betweenClosed(
                    BlockPos.containing(box.minX, box.minY - 0.1, box.minZ),
                    BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                if (!level.hasChunkAt(block) || TrialGround.dangerous(level.getBlockState(block))) {
                    safe = false;
                    break;
                }
            }
            if (safe && !level.containsAnyLiquid(box)
                    && !level.getBlockCollisions(entity, box).iterator().hasNext()) {
                return feet;
            }
        }
        return null;
    }
}
