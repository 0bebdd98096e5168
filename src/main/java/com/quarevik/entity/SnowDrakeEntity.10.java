package com.quarevik.entity;
import com.quarevik.combat.AuthoredBossControl;
import com.quarevik.network.DrakeIcePayload;
import com.quarevik.registry.ModBlocks;
import com.quarevik.registry.SnowDrakeSounds;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {

    // Victims already struck, per move, so a move hurts each one once.
    private final Map<String, Set<UUID>> struck = new HashMap<>();
    // A leap is flown from a recorded start to a landing spot one tick at a
    // time rather than launched as physics.
    private Vec3 pounceFrom;
    private Vec3 pounceTo;
    private double pounceTop;
    // Whether the leap has run into a wall. Once it has, it only carries on
    // up and down where it is instead of going on through it.
    private boolean pounceBlocked;
    // Whether the leap reached the ground this cast.
    private boolean pounceLanded;
    // The arena of ramparts and lances raised round where a pounce lands.
    private Vec3 spikeRingCentre;
    private long spikeRingDue;
    private long spikeRingUntil;
    private final List<Long> spikeRingIds = new ArrayList<>();
    private final Map<Long, DrakeIceField.Formation> spikeRingWalls = new HashMap<>();

    // One rampart of the arena: its ring index, its bearing from the centre
    // and the id of its formation.
    private record ArenaSlot(int index, float bearing, long formation) {}

    private final Set<Long> crossIds = new HashSet<>();
    private final Map<Integer, ArenaSlot> arenaSlots = new HashMap<>();
    private final Set<Integer> arenaOpened = new HashSet<>();
    // Enraged, the cross sends three waves instead of two.
    private boolean enraged;

    // A piece due to rise on a given tick, with the slot it belongs to and
    // an optional lifetime of its own.
    private record Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis, float yaw, long rise,
            BlockPos origin, int seed, Vec3 from, int slot, int life) {
        Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis, long rise, BlockPos origin, int seed,
                Vec3 from) {
            this(kind, anchor, axis, DrakeIceField.axisYaw(axis), rise, origin, seed, from, -1, 0);
        }

        Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis, float yaw, long rise, BlockPos origin,
                int seed, Vec3 from, int slot) {
            this(kind, anchor, axis, yaw, rise, origin, seed, from, slot, 0);
        }

        // A life of its own overrides the kind's default lifetime.
        int lifetime() {
            return life > 0 ? life : kind.lifetime;
        }
    }

    private record LaterPacket(long tick, Vec3 at, DrakeIcePayload payload) {}
    private final List<Rising> rising = new ArrayList<>();
    private final List<LaterPacket> laterPackets = new ArrayList<>();
    // The drake's jets and lances.
    private final DrakeSpikes spikes = new DrakeSpikes(this);

    private record RingSlot(int index, BlockPos anchor, float yaw, float bearing) {}

    /**
     * Is there clear air for the whole leap? The straight lane between the
     * two points is sampled at three heights above the start.
     */
    private boolean pounceLane(Vec3 from, Vec3 to) {
        double len = Math.hypot(to.x - from.x, to.z - from.z);
        for (double h : new double[] {0.6, 1.6, 2.6}) {
            for (double s = 0.0; s <= len; s += 0.4) {
                double u = len < 1e-6 ? 0.0 : s / len;
                if (worldAt(BlockPos.containing(from.x + (to.x - from.x) * u, from.y + h,
                        from.z + (to.z - from.z) * u))) return false;
            }
        }
        return true;
    }

    /** The one question every pass through space asks: is this solid, and
     *  is it not your own ice? */
    boolean worldAt(BlockPos pos) {
        if (!level().hasChunkAt(pos)) return true; // an unloaded chunk counts as solid
        BlockState state = level().getBlockState(pos);
        if (state.getCollisionShape(level(), pos).isEmpty()) return false;
        // Cells of the drake's own ice are not world.
        return !DrakeIceField.get((ServerLevel) level()).ownsCell(getUUID(), pos);
    }

    /**
     * The footing a leap may land on near a point, looking from two blocks
     * above down to three below: the first open cell (air, snow or own ice)
     * over a sturdy support that is not drake ice, with no fluid in either.
     */
    @Nullable
    private BlockPos pounceGroundAt(Vec3 at) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        BlockPos column = BlockPos.containing(at);
        for (int y = 2; y >= -3; y--) {
            BlockPos anchor = column.offset(0, y, 0);
            if (!level().hasChunkAt(anchor) || !level().hasChunkAt(anchor.below())) continue;
            BlockState surface = level().getBlockState(anchor);
            BlockState support = level().getBlockState(anchor.below());
            // Open air at the feet, and a solid resting surface under it.
            boolean open = surface.isAir() || surface.is(Blocks.SNOW) || field.ownsCell(getUUID(), anchor);
            if (!open || support.is(ModBlocks.DRAKE_ICE.get())
                    || !support.isFaceSturdy(level(), anchor.below(), Direction.UP)) continue;
            if (!level().getFluidState(anchor).isEmpty() || !level().getFluidState(anchor.below()).isEmpty()) continue;
            return anchor.immutable();
        }
        return null;
    }

    /** Does any part of the world, other than the drake's own ice, collide
     *  with this box? */
    boolean worldIn(AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!worldAt(pos)) continue;
            // The shape, not the block: a slab or snow layer fills only
            // part of its cell.
            for (AABB shape : level().getBlockState(pos).getCollisionShape(level(), pos).toAabbs()
                    .stream().map(b -> b.move(pos)).toList())
                if (shape.intersects(box)) return true;
        }
        return false;
    }

    /**
     * The pounce: over the clip's air phase the drake is steered tick by
     * tick along an arc from where it stood to where it lands, and comes
     * down at the end of it.
     */
    private void tickPounce(SnowDrakeMotion.Clip clip, int t, @Nullable LivingEntity target) {
        int up = clip.phaseStart("air", 14);
        int down = clip.phaseEnd("air", 28);
        ServerLevel server = (ServerLevel) level();

        if (t == up && pounceFrom == null) {
            // No target means it comes down where it stands.
            Vec3 land = target == null ? null : pounceLanding(target, down - up);
            // A landing whose lane is blocked is given up for the spot it
            // leaves from.
            if (land == null || !pounceLane(position(), land)) land = position();
            pounceFrom = position();
            pounceTo = land;
            // The top of the arc is measured above both ends.
            pounceTop = Math.max(pounceFrom.y, pounceTo.y) + 3.0;
            pounceBlocked = false;
            if (land.distanceToSqr(pounceFrom) > 0.01) {
                float yaw = SnowDrakeTactics.yawToward(land.x - getX(), land.z - getZ());
                setYRot(yaw);
                yBodyRot = yaw;
            }
            // Weightless for the flight, so gravity does not fight the arc.
            setNoGravity(true);
            burst(position(), 24);
            playSound(SoundEvents.RAVAGER_STEP, 2.2F, 0.45F);
            playAt(position().add(0, 1.5, 0), SnowDrakeSounds.WHOOSH.get(), 2.0F, 0.7F);
            SnowDrakeAiLog.event(this, "pounce", SnowDrakeAction.POUNCE, target,
                    String.format(Locale.ROOT, "flies %.1f blocks",
                            Math.hypot(land.x - pounceFrom.x, land.z - pounceFrom.z)));
        }

        if (pounceFrom == null || t < up) return; // on the ground still

        if (t < down) {
            double u = (t + 1 - up) / (double) (down - up);
            double y0 = pounceFrom.y, y1 = pounceTo.y;
            // A parabola through both ends that peaks near pounceTop.
            double y = y0 + (y1 - y0) * u + 4.0 * (pounceTop - 0.5 * (y0 + y1)) * u * (1.0 - u);
            // Once blocked, the drake only rises and falls where it is.
            Vec3 next = pounceBlocked
                    ? new Vec3(getX(), y, getZ())
                    : new Vec3(pounceFrom.x + (pounceTo.x - pounceFrom.x) * u, y,
                            pounceFrom.z + (pounceTo.z - pounceFrom.z) * u);
            // Own ice in the way of this tick's move breaks.
            burstOwnIceIn(server, getBoundingBox().minmax(getBoundingBox().move(next.subtract(position()))).inflate(0.35, 0.0, 0.35));
            setDeltaMovement(Vec3.ZERO);
            move(MoverType.SELF, next.subtract(position()));
            fallDistance = 0.0F;
            if (!pounceBlocked && horizontalCollision) {
                pounceBlocked = true;
                SnowDrakeAiLog.event(this, "pounce", SnowDrakeAction.POUNCE, target,
                        "a wall of the world stops it: it comes down here");
            }
        }

        if (t == down) landPounce(clip, t);
    }

    /** Breaks every piece of the drake's own ice that the box touches,
     *  showing the shatter of those still standing. */
    void burstOwnIceIn(ServerLevel server, AABB box) {
        DrakeIceField field = DrakeIceField.get(server);
        // Formations being removed are included, so they break too.
        for (DrakeIceField.Formation f : field.formationsIncludingRemoval(getUUID())) {
            if (!f.volume().intersects(box)) continue;
            boolean show = field.formation(f.id) != null; // not already visibly gone
            if (field.shatterFormationNow(getUUID(), f.id, DrakeIceField.Cause.SLAM) != null && show) {
                Vec3 touch = f.box().closest(box.getCenter());
                sendShatter(f, touch, SnowDrakeTactics.offset(getYRot(), 1.0, 0.0), 70.0F, 7.0F,
                        DrakeIceField.Cause.SLAM);
                shatterSounds(touch, true);
            }
        }
        field.shatterLooseNow(getUUID(), box);
    }

    /** Gives gravity back and clears the leap. */
    private void endFlight() {
        setNoGravity(false);
        fallDistance = 0.0F;
        pounceFrom = null;
        pounceBlocked = false;
    }

    private void landPounce(SnowDrakeMotion.Clip clip, int t) {
        ServerLevel server = (ServerLevel) level();
        endFlight();
        pounceLanded = true;
        double[] paws = clip.points().get("paws");
        // The impact lands at the clip's paw point, or in front of the drake
        // when the clip has none.
        Vec3 at = paws == null ? position().add(SnowDrakeTactics.offset(getYRot(), 1.5, 0.0))
                : clipPoint(clip, t, paws[1], paws[2], 0.0);
        Set<UUID> done = struck.computeIfAbsent("attack", k -> new HashSet<>());
        for (LivingEntity victim : victims(at.add(0, 0.9, 0), 3.0)) {
            if (!done.add(victim.getUUID())) continue;
            Vec3 away = victim.position().subtract(at).multiply(1, 0, 1);
            away = away.lengthSqr() < 1.0E-4 ? SnowDrakeTactics.offset(getYRot(), 1.0, 0.0) : away.normalize();
            damage(victim, 1.6F, away.scale(0.45), 0.35);
        }

        // Whatever of its own ice stood within eight blocks breaks outward
        // under the impact.
        DrakeIceField field = DrakeIceField.get(server);
        int broke = 0;
        for (DrakeIceField.Formation f : field.formationsIncludingRemoval(getUUID())) {
            if (f.box().closest(position()).distanceTo(position()) > 8.0) continue;
            if (field.shatterFormationNow(getUUID(), f.id, DrakeIceField.Cause.SLAM) == null) continue;
            broke++;
            Vec3 out = f.centre().subtract(position()).multiply(1, 0, 1);
            out = out.lengthSqr() < 1.0E-4 ? SnowDrakeTactics.offset(getYRot(), 1.0, 0.0) : out.normalize();
            Vec3 impact = f.box().closest(position());
            sendShatter(f, impact, out, 60.0F, 6.0F, DrakeIceField.Cause.SLAM);
            shatterSounds(impact, true);
            flingPieces(f.box(), out, 6.0, 30.0, 1.0F, f.id);
        }
        field.shatterLooseNow(getUUID(), new AABB(position(), position()).inflate(8.0));
        int lances = spikes.breakNear(server, position(), 8.0);

        burst(at, 40);
        mediumSounds(at);
        playSound(SoundEvents.RAVAGER_STEP, 2.6F, 0.4F);

        // The arena goes up round the landing on the next tick.
        spikeRingCentre = position().add(SnowDrakeTactics.offset(getYRot(), 1.0, 0.0));
        spikeRingDue = server.getGameTime() + 1;
        spikeRingUntil = spikeRingDue + 40 + 240;
        clearArena();
        SnowDrakeAiLog.event(this, "pounce", SnowDrakeAction.POUNCE, getTarget(),
                String.format(Locale.ROOT, "came down: %d of its ice broke, %d lances", broke, lances));
    }

    /** The arena itself: up to ten ramparts in a ring round the point, and
     *  a ring of lances inside them. */
    private void raiseSpikeRing(Vec3 centre) {
        ServerLevel server = (ServerLevel) level();
        DrakeIceField field = DrakeIceField.get(server);
        long now = server.getGameTime();
        BlockPos middle = BlockPos.containing(centre);

        // Try a few radii and turns of the ring. The first ring that leaves
        // no way out of the middle is taken; failing that, the one with the
        // most ramparts that fit.
        List<RingSlot> plan = null;
        boolean shut = false;
        scan:
        for (double radius : new double[] {8.0, 7.75, 8.25, 7.5}) {
            for (int turn = 0; turn < 36; turn += 6) {
            List<RingSlot> slots = new ArrayList<>();
            Set<BlockPos> cells = new HashSet<>();
            for (int k = 0; k < 10; k++) {
                float bearing = getYRot() + turn + 36.0F * k;
                Vec3 want = centre.add(SnowDrakeTactics.offset(bearing, radius, 0));
                BlockPos anchor = pounceGroundAt(want);
                // A slot with no footing is skipped.
                if (anchor == null) continue;
                // Each rampart faces the centre; one that does not fit is
                // skipped.
                float yaw = SnowDrakeTactics.wrap(180.0F - bearing);
                if (!arenaFootprintFits(anchor, yaw)) continue;
                cells.addAll(DrakeIceField.layout(DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X, yaw));
                slots.add(new RingSlot(k, anchor.immutable(), yaw, bearing));
            }
            if (plan == null || slots.size() > plan.size()) plan = slots;
            if (DrakeTerrainSafety.escapes(server, middle, cells, (int) Math.ceil(radius) + 3)) continue;
            plan = slots;
            shut = true;
            break scan;
        }
        }

        // Clear the ground first: own ice in the footprint, or already being
        // removed, breaks now.
        Set<BlockPos> footprint = new HashSet<>();
        for (RingSlot slot : plan)
            footprint.addAll(DrakeIceField.layout(DrakeIceField.Kind.RAMPART, slot.anchor(), Direction.Axis.X, slot.yaw()));
        for (DrakeIceField.Formation old : field.formationsIncludingRemoval(getUUID())) {
            if (old.cells().stream().anyMatch(footprint::contains) || field.formation(old.id) == null)
                field.shatterFormationNow(getUUID(), old.id, DrakeIceField.Cause.SLAM);
        }
        for (BlockPos cell : footprint) field.shatterLooseNow(getUUID(), new AABB(cell));
        // The oldest ice gives way until the whole ring fits under the cap.
        ArrayList<DrakeIceField.Formation> old = new ArrayList<>(field.formationsIncludingRemoval(getUUID()));
        old.sort(Comparator.comparingLong(f -> f.born));
        for (DrakeIceField.Formation f : old) {
            if (field.reservedCount(getUUID()) + footprint.size() <= 192) break;
            field.shatterFormationNow(getUUID(), f.id, DrakeIceField.Cause.LIFETIME);
        }

        long last = now;
        int raised = 0;
        for (RingSlot slot : plan) {
            int k = slot.index();
            BlockPos anchor = slot.anchor();
            float yaw = slot.yaw();
            long arrive = now + 2;
            int seed = random.nextInt();
            DrakeIcePayload.sendNear(server, centre, 64.0, DrakeIcePayload.coldLine(
                    DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X, centre, arrive, seed).withYaw(yaw));
            // Ring slots are 100 + index, and the ramparts stand 240 ticks.
            rising.add(new Rising(DrakeIceField.Kind.RAMPART, anchor.immutable(), Direction.Axis.X, yaw,
                    arrive, blockPosition(), seed, centre, 100 + k, 240));
            last = Math.max(last, arrive);
            raised++;
        }
        // The inner ring of lances rises just after the ramparts.
        spikes.ring(centre, 7.2, 30, last + 2, 0.40, 1.3, 1.8, 240, 0);
        spikeRingUntil = last + 240;
        playAt(centre, SnowDrakeSounds.COLD_LINE.get(), 2.2F, 0.7F);
        SnowDrakeAiLog.event(this, "arena", SnowDrakeAction.POUNCE, getTarget(),
                String.format(Locale.ROOT, "%d ramparts round it, %s", raised,
                        shut ? "shut" : "the ground leaves a way out"));
    }

    /** Does a rampart fit here? Every cell must be loaded, in the world
     *  and open (air, snow or own ice) with no fluid, and the bottom row
     *  must stand on a sturdy, dry floor that is not drake ice. */
    private boolean arenaFootprintFits(BlockPos anchor, float yaw) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        for (BlockPos cell : DrakeIceField.layout(DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X, yaw)) {
            if (!level().hasChunkAt(cell) || level().isOutsideBuildHeight(cell)
                    || !level().getWorldBorder().isWithinBounds(cell)) return false;
            BlockState state = level().getBlockState(cell);
            if (!state.isAir() && !state.is(Blocks.SNOW) && !field.ownsCell(getUUID(), cell)
                    || !level().getFluidState(cell).isEmpty()) return false;
            if (cell.getY() == anchor.getY()) {
                BlockState floor = level().getBlockState(cell.below());
                if (floor.is(ModBlocks.DRAKE_ICE.get()) || !floor.isFaceSturdy(level(), cell.below(), Direction.UP)
                        || !level().getFluidState(cell.below()).isEmpty())
                    return false;
            }
        }
        return true;
    }

    /** The arena's life: raise it when due, open a gap where a rampart has
     *  gone, finish it once nothing of it is left, and push whoever stands
     *  in a standing rampart's slot back inside. */
    private void tickSpikeRing() {
        long now = level().getGameTime();

        if (spikeRingDue > 0L) {
            if (now < spikeRingDue) return;
            spikeRingDue = 0L;
            raiseSpikeRing(spikeRingCentre);
            return;
        }

        Vec3 c = spikeRingCentre;
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());

        // Where a rampart is gone, the lances at its slot break once,
        // opening a gap.
        for (ArenaSlot s : arenaSlots.values()) {
            DrakeIceField.Formation f = field.formation(s.formation());
            if (f == null && arenaOpened.add(s.index()))
                spikes.breakNear((ServerLevel) level(), c.add(SnowDrakeTactics.offset(s.bearing(), 7.2, 0)), 2.6);
        }

        // The arena lasts while a ring piece (slots 100 to 299) is still to
        // rise or a wall of it has not been cleared.
        boolean scheduled = rising.stream().anyMatch(r -> r.slot() >= 100 && r.slot() < 300);
        boolean physical = spikeRingWalls.values().stream().anyMatch(f -> f.clearedAt() < 0L);
        if (!scheduled && !physical) {
            finishArena(now);
            return;
        }

        // Bodies in the band of a standing rampart are pushed back in.
        AABB round = new AABB(c, c).inflate(9.0, 4.0, 9.0);
        for (LivingEntity body : level().getEntitiesOfClass(LivingEntity.class, round, e -> e != this && e.isAlive()
                && !e.isSpectator() && !(e instanceof SnowDrakeEntity)
                && !(e instanceof Player p && p.isCreative()))) {
            Vec3 rel = body.position().subtract(c).multiply(1, 0, 1);
            double r = rel.length();
            if (r < 6.6000000000000005 || r > 8.5 || r < 1.0E-3) continue;
            ArenaSlot slot = arenaSlotAt(SnowDrakeTactics.yawToward(rel.x, rel.z));
            if (slot == null || arenaOpened.contains(slot.index())) continue;
            DrakeIceField.Formation wall = field.formation(slot.formation());
            if (wall == null || !wall.standing()) continue;
            Vec3 in = rel.scale(-0.15 / r);
            body.push(in.x, 0, in.z);
            body.hurtMarked = true;
        }
    }

    /** The arena slot nearest a bearing, within 19 degrees of it. */
    private ArenaSlot arenaSlotAt(float bearing) {
        ArenaSlot best = null;
        float gap = 19.0F;
        for (ArenaSlot s : arenaSlots.values()) {
            float d = Math.abs(SnowDrakeTactics.wrap(bearing - s.bearing()));
            if (d <= gap) {
                gap = d;
                best = s;
            }
        }
        return best;
    }

    /**
     * Shatters the drake's oldest formations until a coming piece of
     * {@code need} cells fits under the cap of 192, telling nearby clients
     * of each collapse.
     */
    void makeRoomFor(int need) {
        ServerLevel server = (ServerLevel) level();
        DrakeIceField field = DrakeIceField.get(server);
        List<DrakeIceField.Formation> old = new ArrayList<>(field.formations(getUUID()));
        old.sort(Comparator.comparingLong(f -> f.born));
        for (DrakeIceField.Formation f : old) {
            if (field.count(getUUID()) + need <= 192) break;
            if (field.shatterFormation(getUUID(), f.id, DrakeIceField.Cause.LIFETIME) != null)
                DrakeIcePayload.sendNear(server, f.centre(), 64.0, DrakeIcePayload.collapse(0, f.kind,
                        f.anchor, f.axis, DrakeIceField.Cause.LIFETIME.ordinal(), f.seed).withYaw(f.yaw));
        }
    }

    /** The winter lines: pillars raced out across the ground in four
     *  directions, wave after wave. */
    private void scheduleCross(Vec3 centre, float yaw, long rise) {
        ServerLevel server = (ServerLevel) level();
        // Room for every pillar of every wave is made up front.
        int waves = enraged ? 3 : 2;
        makeRoomFor(waves * 4 * DrakeIceField.layout(DrakeIceField.Kind.PILLAR, BlockPos.ZERO, Direction.Axis.X, 0.0F).size());
        // Each wave lands six ticks after the last, three blocks further
        // out; its cold line is sent when the wave before it lands.
        for (int w = 1; w <= waves; w++) { long at = rise + 6L * w; long sent = rise + 6L * (w - 1);
        for (int k = 0; k < 4; k++) {
            float bearing = yaw + 90.0F * k;
            Vec3 from = centre.add(SnowDrakeTactics.offset(bearing, 3.0 * (w - 1), 0));
            Vec3 spot = centre.add(SnowDrakeTactics.offset(bearing, 3.0 * w, 0));
            // No pillar right next to the drake.
            if (Math.hypot(spot.x - getX(), spot.z - getZ()) < 3.5) continue;
            BlockPos anchor = pillarAt(spot, null);
            int seed = random.nextInt();
            DrakeIcePayload line;
            if (anchor != null) {
                line = DrakeIcePayload.coldLine(DrakeIceField.Kind.PILLAR, anchor,
                        Direction.Axis.X, from, at, seed);
                rising.add(new Rising(DrakeIceField.Kind.PILLAR, anchor, Direction.Axis.X,
                        DrakeIceField.axisYaw(Direction.Axis.X), at, blockPosition(), seed, from, 50, 200));
            } else {
                Vec3 ground = spikes.ground(spot);
                if (ground == null) continue;
                // Where no pillar can stand, a cluster of spikes comes up
                // instead; the line's negative seed marks it as such.
                line = DrakeIcePayload.coldLine(DrakeIceField.Kind.PILLAR,
                        BlockPos.containing(ground.x, ground.y + 0.01, ground.z),
                        Direction.Axis.X, from, at, -(1 + Math.abs(seed % 1000)));
                spikes.cluster(ground, at, 46);
            }
            laterPackets.add(new LaterPacket(sent, from, line));
        } }
        spikes.flush();
    }

    /** Cross pillars standing or still to rise. */
    private int crossStanding() {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        crossIds.removeIf(id -> field.formation(id) == null);
        int n = crossIds.size();
        // The pieces still coming up count too.
        for (Rising r : rising) if (r.slot() == 50) n++;
        return n;
    }

    /** Forgets the arena's walls and slots. */
    void clearArena() {
        spikeRingIds.clear();
        spikeRingWalls.clear();
        arenaSlots.clear();
        arenaOpened.clear();
    }
}
