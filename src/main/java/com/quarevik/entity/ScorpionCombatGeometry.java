/*
 * Builds world-space capsule hit volumes for the crystal scorpion's attack beats and uses them to
 * decide which living entities a beat strikes and whether an attack is worth starting against a
 * target. `at` samples the animated contact segments for one moment and moves them from model
 * space into the world around a given position. It then appends additive forgiving capsules chosen
 * by the beat's resolution, limb and attack point. `current` sweeps `at` across the last server
 * tick and bridges the samples, and `victims` gathers entities inside the union of those capsules,
 * filtering by a vertical band, line of sight and a block-clipping ray. `canPrepare` replays every
 * beat tick by tick at predicted positions before committing. Ground-impact beats also cast a ray
 * down to the floor and test a horizontal radius around the hit point.
 */
package com.quarevik.entity;

import com.quarevik.combat.ScorpionContactTracks;
import com.quarevik.combat.ScorpionMotionTracks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side combat geometry sampled from the scorpion contact tracks. */
public final class ScorpionCombatGeometry {
    /**
     * Allowance in blocks added to every claw or tail contact radius in `at`; body contacts reuse
     * the same value, and other limbs get none.
     */
    private static final double CLAW_TAIL_ALLOWANCE_BLOCKS = 1.0;
    private static final double BODY_ALLOWANCE_BLOCKS = CLAW_TAIL_ALLOWANCE_BLOCKS;
    // Expansion factors applied to the reach and width of the forgiving volumes.
    private static final double BASE_FORWARD_REACH_SCALE = 1.25;
    /**
     * Base scales multiply only the far end and the radius of a profile, never its start; the claw
     * and tail constants below multiply these bases, so claw reach becomes 1.25 * 1.20 = 1.5 times
     * the listed end.
     */
    private static final double BASE_WIDTH_SCALE = 1.30;
    private static final double BASE_MIDDLE_REACH_SCALE = 1.25;
    private static final double BASE_MIDDLE_WIDTH_SCALE = 1.20;
    private static final double CLAW_FORWARD_REACH_SCALE = 1.20;
    private static final double CLAW_WIDTH_SCALE = 1.20;
    private static final double MIDDLE_BODY_REACH_SCALE = 1.265;
    private static final double MIDDLE_BODY_WIDTH_SCALE = 1.15;
    private static final double TAIL_STING_FORWARD_SCALE = 1.15;
    private static final double TAIL_STING_WIDTH_SCALE = 1.15;
    private static final double TAIL_SWEEP_FORWARD_SCALE = 1.20;
    private static final double TAIL_SWEEP_WIDTH_SCALE = 1.20;
    /**
     * Tail sweep fan: the rear capsule reaches 8 blocks behind, and each side capsule reaches 7.75
     * blocks sideways, all with a 2.25 radius.
     */
    private static final double TAIL_SWEEP_REAR_REACH = 8.00;
    private static final double TAIL_SWEEP_SIDE_REACH = 7.75;
    private static final double TAIL_SWEEP_FAN_RADIUS = 2.25;
    /**
     * Charge lead capsules end 3.4 blocks ahead and 2 blocks to each side, with a 1.5 radius.
     */
    private static final double CHARGE_LATERAL_OFFSET = 2.0;
    private static final double CHARGE_LATERAL_RADIUS = 1.5;
    private static final double CHARGE_LATERAL_FORWARD_END = 3.4;
    /**
     * Grab entry capsule spans 1.5 to 7.75 blocks in front of the boss with a 1.6 radius.
     */
    private static final double GRAB_ENTRY_FORWARD_START = 1.5;
    private static final double GRAB_ENTRY_FORWARD_END = 7.75;
    private static final double GRAB_ENTRY_RADIUS = 1.6;
    /**
     * Horizontal radii for ground impacts; the ultimate has separate first and second wave radii.
     */
    private static final double GROUND_IMPACT_RADIUS_BLOCKS = 6.5;
    private static final double ULTIMATE_FIRST_IMPACT_RADIUS_BLOCKS = 12.0;
    private static final double ULTIMATE_SECOND_IMPACT_RADIUS_BLOCKS = 15.0;

    private ScorpionCombatGeometry() {}

    /**
     * Capsule in world blocks: every point within `radius` of the segment from `start` to `end`.
     */
    public record Volume(Vec3 start, Vec3 end, double radius) {
        public Volume {
            Objects.requireNonNull(start, "start");
            Objects.requireNonNull(end, "end");
            // Rejects NaN, infinities, zero and negative radii, so every radius built from
            // profiles or contact tracks must end up strictly positive.
            if (!Double.isFinite(radius) || radius <= 0.0) {
                throw new IllegalArgumentException("volume radius must be positive and finite");
            }
        }

        /**
         * Box spanning both endpoints, grown by the radius on every axis; it always contains the
         * capsule and serves only as a coarse broad-phase bound.
         */
        public AABB bounds() {
            return new AABB(start, end).inflate(radius);
        }

        /**
         * Converts to the contact-track types under the segment name "world" and reuses their
         * capsule-versus-box test, passing the box's min and max corners.
         */
        public boolean intersects(AABB box) {
            return ScorpionContactTracks.capsuleIntersectsAabb(
                    new ScorpionContactTracks.Segment("world", point(start), point(end), radius),
                    new ScorpionContactTracks.Aabb(point(new Vec3(box.minX, box.minY, box.minZ)),
                            point(new Vec3(box.maxX, box.maxY, box.maxZ))));
        }
    }

    /**
     * Returns the additive forgiving volumes for a beat: the profile's middle and reach
     * capsules plus any grab-entry, tail-sweep fan or charge lead volumes.
     */
    public static List<Volume> forgivingVolumes(ScorpionAnim action, ScorpionAnim.Beat beat,
            double bodyYawDegrees, Vec3 position) {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(beat, "beat");
        Objects.requireNonNull(position, "position");
        // A null profile only skips the middle and reach capsules; a grab acquire beat, for
        // example, gets no profile but still receives the grab entry capsule below.
        ForgivingProfile profile = forgivingProfile(action, beat);
        List<Volume> result = new ArrayList<>(5);
        // Pitch is zero, so `forward` is a horizontal unit vector from the body yaw alone.
        Vec3 forward = Vec3.directionFromRotation(0.0F, (float) bodyYawDegrees);
        if (profile != null) {
            // Middle capsule runs from 0.2 blocks ahead at 0.35 up to `middleEndForward` ahead at
            // 1.4 up; for a tail sting that end is 1.45 * 1.25 = 1.8125 blocks.
            Vec3 middleStart = position.add(forward.scale(0.2)).add(0.0, 0.35, 0.0);
            Vec3 middleEnd = position.add(forward.scale(profile.middleEndForward()))
                    .add(0.0, 1.4, 0.0);
            Vec3 start = position.add(forward.scale(profile.startForward()))
                    .add(0.0, profile.startY(), 0.0);
            Vec3 end = position.add(forward.scale(profile.endForward()))
                    .add(0.0, profile.endY(), 0.0);
            result.add(new Volume(middleStart, middleEnd, profile.middleRadius()));
            result.add(new Volume(start, end, profile.radius()));
        }
        // Volumes are always appended in the same order (middle, reach, grab, fan, charge), which
        // keeps frames index-aligned for the bridging in `current`.
        if (isGrabAcquireBeat(action, beat)) {
            result.add(grabEntryVolume(forward, position));
        }
        if (isTailSweepBeat(beat)) {
            result.addAll(tailSweepFanVolumes(forward, position));
        }
        if (isChargeHitBeat(action, beat)) {
            result.addAll(chargeLateralLeadVolumes(forward, position));
        }
        return List.copyOf(result);
    }

    /**
     * Samples one instant. With `stripRoot`, the owned root translation at that time is subtracted
     * from every track point, so `position` alone places the volumes; otherwise points are used
     * unshifted.
     */
    public static List<Volume> at(CrystalScorpionEntity boss, ScorpionAnim action, ScorpionAnim.Beat beat,
            double seconds, boolean stripRoot, Vec3 position) {
        ScorpionContactTracks.Track track = ScorpionContactTracks.track(action.id());
        // An action without a contact track yields nothing, not even forgiving volumes.
        if (track == null) return List.of();
        List<Volume> result = new ArrayList<>();
        ScorpionContactTracks.Vec3 root = stripRoot
                ? ScorpionMotionTracks.ownedTranslation(action, seconds)
                : new ScorpionContactTracks.Vec3(0.0, 0.0, 0.0);
        for (ScorpionContactTracks.Contact contact : contacts(beat.limb())) {
            ScorpionContactTracks.ContactSample sample = track.contact(contact, seconds);
            // Radius example for a claw segment of 8 model units: 8 * 0.5 / 16 = 0.25, plus 0.15,
            // plus the 1.0 claw allowance gives 1.4 blocks.
            for (ScorpionContactTracks.Segment segment : sample.segments()) {
                // Grab acquisition only uses the distal pincer segment.
                if (beat.resolution() == ScorpionAnim.BeatResolution.GRAB_ACQUIRE
                        && !segment.name().equals("distal")) {
                    continue;
                }
                // The grid is 16 model units per block; radii are diameters.
                result.add(new Volume(world(segment.start(), root, boss, position),
                        world(segment.end(), root, boss, position),
                        segment.radiusModelUnits() * 0.5 / 16.0 + 0.15 + contactAllowance(beat.limb())));
            }
        }
        // Forgiving volumes follow the contact volumes and use the boss's current body yaw at the
        // sampled position.
        result.addAll(forgivingVolumes(action, beat, boss.yBodyRot, position));
        return result;
    }

    /**
     * Covers the span from the previous tick to the current one at four times (alpha 0, 1/3, 2/3,
     * 1), moving the position from the old coordinates `xo, yo, zo` to the present. At tick 40
     * with the beat starting at 38, the times are 1.95, 1.9667, 1.9833 and 2.0 seconds. `from` is
     * clamped to the beat start, so on the first tick all four times are equal while the position
     * is still interpolated.
     */
    public static List<Volume> current(CrystalScorpionEntity boss, ScorpionAnim action, ScorpionAnim.Beat beat) {
        int tick = boss.getServerAttackElapsedTicks();
        double from = Math.max(beat.startTick(), tick - 1) / 20.0;
        double to = tick / 20.0;
        List<Volume> result = new ArrayList<>();
        List<Volume> previous = null;
        for (int step = 0; step <= 3; step++) {
            double alpha = step / 3.0;
            double time = from + (to - from) * alpha;
            Vec3 position = new Vec3(boss.xo, boss.yo, boss.zo).lerp(boss.position(), alpha);
            List<Volume> frame = at(boss, action, beat, time, true, position);
            result.addAll(frame);
            // Bridging capsules join matching start points and matching end points of consecutive
            // samples, so fast limbs still sweep the ground between samples. Pairing goes by
            // index, so it is skipped when frame sizes differ, and it uses the later frame's
            // radius.
            if (previous != null && previous.size() == frame.size()) {
                for (int j = 0; j < frame.size(); j++) {
                    Volume a = previous.get(j), b = frame.get(j);
                    result.add(new Volume(a.start(), b.start(), b.radius()));
                    result.add(new Volume(a.end(), b.end(), b.radius()));
                }
            }
            previous = frame;
        }
        return result;
    }

    /**
     * Rejects missing arguments, dead targets, the boss itself, and targets outside the vertical
     * band or the boss's line of sight, before any geometry is sampled.
     */
    public static boolean canPrepare(CrystalScorpionEntity boss, LivingEntity target, ScorpionAnim action) {
        if (boss == null || action == null || target == null || !target.isAlive() || target == boss
                || !withinVerticalBounds(boss, target) || !sourceLineOfSight(boss, target)) return false;
        AABB targetBox = target.getBoundingBox();
        for (ScorpionAnim.Beat beat : action.beats()) {
            // Ground impacts are predicted once at the beat's preferred tick: the body contact
            // centre at the predicted position, dropped to the floor by a ray.
            if (beat.attackPoint() == ScorpionAnim.AttackPoint.GROUND_IMPACT) {
                double seconds = beat.preferredTick() / 20.0;
                ScorpionContactTracks.Vec3 local = ScorpionContactTracks.track(action.id())
                        .contact(ScorpionContactTracks.Contact.BODY, seconds).center();
                Vec3 center = world(local,
                        ScorpionMotionTracks.ownedTranslation(action, seconds), boss,
                        predictedServerPosition(boss, action, seconds));
                Vec3 impact = groundImpactAt(boss, center);
                // The clearance ray starts 0.2 above the impact point rather than at the floor hit
                // location itself.
                if (groundImpactIntersects(targetBox, impact, groundImpactRadius(action, beat))
                        && unobstructed(boss, impact.add(0.0, 0.2, 0.0), target)) return true;
            }
            // Every tick of the beat, both ends inclusive, is tested at the position predicted
            // from the server translation for that moment.
            for (int tick = beat.startTick(); tick <= beat.endTick(); tick++) {
                double seconds = tick / 20.0;
                Vec3 futurePosition = predictedServerPosition(boss, action, seconds);
                List<Volume> frame = at(boss, action, beat, seconds, true, futurePosition);
                for (Volume volume : frame) {
                    // The ray starts at the point on the capsule axis nearest the target's centre,
                    // so blocks between that limb point and the target can cancel the hit.
                    if (volume.intersects(targetBox) && unobstructed(boss, nearest(volume,
                            targetBox.getCenter()), target)) return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("null")
    public static List<LivingEntity> victims(CrystalScorpionEntity boss, ScorpionAnim action, ScorpionAnim.Beat beat) {
        List<Volume> volumes = current(boss, action, beat);
        boolean landing = beat.attackPoint() == ScorpionAnim.AttackPoint.GROUND_IMPACT;
        // The impact point is only computed for ground-impact beats; otherwise the boss position
        // is a placeholder and is never used.
        Vec3 impact = landing ? groundImpact(boss, action) : boss.position();
        double impactRadius = groundImpactRadius(action, beat);
        // The query box starts from the impact area, grown by the radius horizontally and 1.8
        // vertically to match `groundImpactIntersects`, then absorbs each volume's bounds; with no
        // landing and no volumes it stays null and nothing is hit.
        AABB query = landing ? new AABB(impact, impact).inflate(impactRadius, 1.8, impactRadius) : null;
        for (Volume volume : volumes) query = query == null ? volume.bounds() : query.minmax(volume.bounds());
        if (query == null) return List.of();
        // Since `&&` binds tighter than `||`, a candidate passes the last clause through either a
        // landing hit with a clear ray from the impact point or any volume hit with a clear ray
        // from that volume's nearest axis point. Other scorpions, allies, riders of the boss and
        // invulnerable players are always excluded.
        return boss.level().getEntitiesOfClass(LivingEntity.class, query, candidate ->
                candidate != boss && !(candidate instanceof CrystalScorpionEntity) &&
                        candidate.isAlive() && !candidate.isSpectator() && !candidate.isAlliedTo(boss) &&
                        candidate.getVehicle() != boss &&
                        !(candidate instanceof Player p && p.getAbilities().invulnerable) &&
                        withinVerticalBounds(boss, candidate) && sourceLineOfSight(boss, candidate) &&
                        (landing && groundImpactIntersects(candidate.getBoundingBox(), impact, impactRadius)
                                && unobstructed(boss, impact.add(0.0, 0.2, 0.0), candidate) ||
                                volumes.stream().anyMatch(v -> v.intersects(candidate.getBoundingBox())
                                && unobstructed(boss, nearest(v, candidate.getBoundingBox().getCenter()), candidate))));
    }

    /** Generous-contact allowance shared by preparation and server-side impact resolution. */
    public static double contactAllowance(ScorpionAnim.Limb limb) {
        // Claw, tail and body limbs get 1 block; NONE and PROJECTILE get no allowance.
        return switch (limb) {
            case LEFT_CLAW, RIGHT_CLAW, BOTH_CLAWS, TAIL -> CLAW_TAIL_ALLOWANCE_BLOCKS;
            case BODY -> BODY_ALLOWANCE_BLOCKS;
            case NONE, PROJECTILE -> 0.0;
        };
    }

    /** Tests a contact segment, widened by the limb's allowance, against a box. */
    public static boolean intersectsWithAllowance(ScorpionContactTracks.Segment segment,
            ScorpionContactTracks.Aabb target, ScorpionAnim.Limb limb) {
        // Builds a widened copy of the segment (same name and endpoints, radius plus the
        // allowance) and delegates to the contact-track capsule test.
        return ScorpionContactTracks.capsuleIntersectsAabb(new ScorpionContactTracks.Segment(
                segment.name(), segment.start(), segment.end(),
                segment.radiusModelUnits() + contactAllowance(limb)), target);
    }

    /** Conservative world ground-impact radius; the full ultimate reaches both waves. */
    public static double groundImpactRadius(ScorpionAnim action) {
        // Single-argument form: the ultimate uses the larger 15-block second wave, every other
        // action uses 6.5.
        return action == ScorpionAnim.ULTIMATE_CRYSTAL_CATACLYSM
                ? ULTIMATE_SECOND_IMPACT_RADIUS_BLOCKS : GROUND_IMPACT_RADIUS_BLOCKS;
    }

    /** Returns the radius of the exact ground-impact beat that is about to resolve. */
    public static double groundImpactRadius(ScorpionAnim action, ScorpionAnim.Beat beat) {
        if (action == ScorpionAnim.ULTIMATE_CRYSTAL_CATACLYSM
                && beat != null && beat.attackPoint() == ScorpionAnim.AttackPoint.GROUND_IMPACT) {
            // A preferred tick of 64 or less counts as the first wave (12 blocks), 65 or more as
            // the second (15 blocks); beats that are not ground impacts fall back to the
            // action-wide radius.
            return beat.preferredTick() <= 64
                    ? ULTIMATE_FIRST_IMPACT_RADIUS_BLOCKS
                    : ULTIMATE_SECOND_IMPACT_RADIUS_BLOCKS;
        }
        return groundImpactRadius(action);
    }

    private static double horizontalDistanceToAabb(AABB box, Vec3 point) {
        // Each axis gap is zero when the point lies within the box's span; a box spanning x 0..1
        // and a point at x 3 give dx = 2.
        double dx = Math.max(box.minX - point.x, Math.max(0.0, point.x - box.maxX));
        double dz = Math.max(box.minZ - point.z, Math.max(0.0, point.z - box.maxZ));
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean groundImpactIntersects(AABB target, Vec3 impact, double radius) {
        // Vertical overlap with a band 1.8 above and below the impact, then a strict horizontal
        // distance test, so a box exactly at the radius misses.
        return target.maxY > impact.y - 1.8
                && target.minY < impact.y + 1.8
                && horizontalDistanceToAabb(target, impact) < radius;
    }

    private static boolean isGrabAcquireBeat(ScorpionAnim action, ScorpionAnim.Beat beat) {
        // Only the right-pincer acquire beat of a grab attempt gets the additive front capsule.
        return action == ScorpionAnim.GRAB_ATTEMPT
                && beat.contact() == ScorpionAnim.ContactKind.GRAB
                && beat.resolution() == ScorpionAnim.BeatResolution.GRAB_ACQUIRE
                && beat.attackPoint() == ScorpionAnim.AttackPoint.RIGHT_CLAW;
    }

    /**
     * Anchored 0.45 blocks up; the far end rises a further 0.85 so the capsule slopes upward away
     * from the boss.
     */
    private static Volume grabEntryVolume(Vec3 forward, Vec3 position) {
        Vec3 anchor = position.add(0.0, 0.45, 0.0);
        return new Volume(anchor.add(forward.scale(GRAB_ENTRY_FORWARD_START)),
                anchor.add(forward.scale(GRAB_ENTRY_FORWARD_END)).add(0.0, 0.85, 0.0),
                GRAB_ENTRY_RADIUS);
    }

    /**
     * Unlike the grab and charge checks, this one ignores the action, so any action with such a
     * beat gets the fan.
     */
    private static boolean isTailSweepBeat(ScorpionAnim.Beat beat) {
        return beat.contact() == ScorpionAnim.ContactKind.TAIL
                && beat.resolution() == ScorpionAnim.BeatResolution.TAIL_EROSION
                && beat.attackPoint() == ScorpionAnim.AttackPoint.TAIL_SWEEP;
    }

    /**
     * Only the right-claw shatter beat of a claw charge gets the lateral lead capsules.
     */
    private static boolean isChargeHitBeat(ScorpionAnim action, ScorpionAnim.Beat beat) {
        return action == ScorpionAnim.CLAW_CHARGE
                && beat.contact() == ScorpionAnim.ContactKind.CLAW
                && beat.resolution() == ScorpionAnim.BeatResolution.CLAW_SHATTER
                && beat.attackPoint() == ScorpionAnim.AttackPoint.RIGHT_CLAW;
    }

    private static List<Volume> tailSweepFanVolumes(Vec3 forward, Vec3 position) {
        // `lateral` is `forward` turned 90 degrees in the horizontal plane and stays unit length,
        // since `forward` has no vertical part.
        Vec3 lateral = new Vec3(-forward.z(), 0.0, forward.x());
        Vec3 anchor = position.add(0.0, 0.35, 0.0);
        Vec3 rearStart = anchor.add(forward.scale(-0.25));
        // All three fan capsules start near the body, 0.35 up, and end 1.05 higher: one straight
        // back, two sideways and 1 block behind.
        Vec3 rearEnd = anchor.add(forward.scale(-TAIL_SWEEP_REAR_REACH)).add(0.0, 1.05, 0.0);
        Vec3 rightStart = anchor.add(forward.scale(-0.15)).add(lateral.scale(0.10));
        Vec3 rightEnd = anchor.add(forward.scale(-1.0)).add(lateral.scale(TAIL_SWEEP_SIDE_REACH)).add(0.0, 1.05, 0.0);
        Vec3 leftStart = anchor.add(forward.scale(-0.15)).add(lateral.scale(-0.10));
        Vec3 leftEnd = anchor.add(forward.scale(-1.0)).add(lateral.scale(-TAIL_SWEEP_SIDE_REACH)).add(0.0, 1.05, 0.0);
        return List.of(new Volume(rearStart, rearEnd, TAIL_SWEEP_FAN_RADIUS),
                new Volume(rightStart, rightEnd, TAIL_SWEEP_FAN_RADIUS),
                new Volume(leftStart, leftEnd, TAIL_SWEEP_FAN_RADIUS));
    }

    private static List<Volume> chargeLateralLeadVolumes(Vec3 forward, Vec3 position) {
        Vec3 lateral = new Vec3(-forward.z(), 0.0, forward.x());
        Vec3 anchor = position.add(0.0, 0.3, 0.0);
        Vec3 rise = new Vec3(0.0, 0.7, 0.0);
        // The two capsules start 0.45 to either side and splay out to 3.4 ahead and 2 sideways,
        // rising 0.7, forming a V in front of the charge.
        Vec3 leftStart = anchor.add(lateral.scale(0.45));
        Vec3 leftEnd = anchor.add(forward.scale(CHARGE_LATERAL_FORWARD_END))
                .add(lateral.scale(CHARGE_LATERAL_OFFSET)).add(rise);
        Vec3 rightStart = anchor.add(lateral.scale(-0.45));
        Vec3 rightEnd = anchor.add(forward.scale(CHARGE_LATERAL_FORWARD_END))
                .add(lateral.scale(-CHARGE_LATERAL_OFFSET)).add(rise);
        return List.of(new Volume(leftStart, leftEnd, CHARGE_LATERAL_RADIUS),
                new Volume(rightStart, rightEnd, CHARGE_LATERAL_RADIUS));
    }

    private static Vec3 groundImpact(CrystalScorpionEntity boss, ScorpionAnim action) {
        // Uses the current attack tick and the boss's current position, not the interpolated
        // positions from `current`.
        Vec3 center = contactCenter(boss, action, ScorpionContactTracks.Contact.BODY,
                boss.getServerAttackElapsedTicks() / 20.0);
        return groundImpactAt(boss, center);
    }

    private static Vec3 groundImpactAt(CrystalScorpionEntity boss, Vec3 center) {
        // Casts up to 14 blocks down against block colliders, ignoring fluids; with no block hit,
        // the impact stays at the body centre in mid-air.
        BlockHitResult floor = boss.level().clip(new ClipContext(
                center, center.add(0.0, -14.0, 0.0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, boss));
        return floor.getType() == HitResult.Type.BLOCK ? floor.getLocation() : center;
    }

    /**
     * Projects the point onto the segment with t clamped to [0, 1]; start (0,0,0), end (4,0,0) and
     * point (6,1,0) give t = 1.5, clamped to 1, so (4,0,0). A near-zero-length segment returns its
     * start.
     */
    private static Vec3 nearest(Volume volume, Vec3 point) {
        Vec3 delta = volume.end().subtract(volume.start());
        double t = delta.lengthSqr() < 1.0e-9 ? 0.0 :
                Math.max(0.0, Math.min(1.0, point.subtract(volume.start()).dot(delta) / delta.lengthSqr()));
        return volume.start().add(delta.scale(t));
    }

    /**
     * Needs the boss's own line of sight as well as a clip from `from` to the target's centre; a
     * block hit within 0.2 blocks of that centre (0.04 squared) still counts as clear.
     */
    private static boolean unobstructed(CrystalScorpionEntity boss, Vec3 from, LivingEntity target) {
        if (!sourceLineOfSight(boss, target)) return false;
        Vec3 to = target.getBoundingBox().getCenter();
        BlockHitResult hit = boss.level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(to) < 0.04;
    }

    private static boolean sourceLineOfSight(CrystalScorpionEntity boss, LivingEntity target) {
        return boss.hasLineOfSight(target);
    }

    /**
     * The target's box must overlap the band from 1.25 blocks below the boss's feet to 3.5 blocks
     * above its top.
     */
    private static boolean withinVerticalBounds(CrystalScorpionEntity boss, LivingEntity target) {
        AABB source = boss.getBoundingBox();
        AABB victim = target.getBoundingBox();
        return victim.maxY >= source.minY - 1.25 && victim.minY <= source.maxY + 3.5;
    }

    /**
     * Rotates the server translation for that time by the current body yaw, with the same 0.5
     * argument as `world`, and adds it to the present position.
     */
    private static Vec3 predictedServerPosition(CrystalScorpionEntity boss, ScorpionAnim action, double seconds) {
        ScorpionContactTracks.Vec3 server = ScorpionMotionTracks.serverTranslation(action, seconds);
        ScorpionContactTracks.Vec3 worldServer = ScorpionContactTracks.worldPoint(
                server, Math.toRadians(boss.yBodyRot), 0.5);
        return boss.position().add(worldServer.x(), worldServer.y(), worldServer.z());
    }

    /**
     * Track point for one contact at a given time, with owned root translation removed and placed
     * around the boss's present position.
     */
    public static Vec3 contactCenter(CrystalScorpionEntity boss, ScorpionAnim action,
            ScorpionContactTracks.Contact contact, double seconds) {
        ScorpionContactTracks.Vec3 local = ScorpionContactTracks.track(action.id())
                .contact(contact, seconds).center();
        return world(local, ScorpionMotionTracks.ownedTranslation(action, seconds), boss, boss.position());
    }

    /**
     * PROJECTILE beats sample the tail contact; NONE falls to the default and gets no contacts.
     */
    private static List<ScorpionContactTracks.Contact> contacts(ScorpionAnim.Limb limb) {
        return switch (limb) {
            case BOTH_CLAWS -> List.of(ScorpionContactTracks.Contact.LEFT_CLAW,
                    ScorpionContactTracks.Contact.RIGHT_CLAW);
            case LEFT_CLAW -> List.of(ScorpionContactTracks.Contact.LEFT_CLAW);
            case RIGHT_CLAW -> List.of(ScorpionContactTracks.Contact.RIGHT_CLAW);
            case TAIL, PROJECTILE -> List.of(ScorpionContactTracks.Contact.TAIL);
            case BODY -> List.of(ScorpionContactTracks.Contact.BODY);
            default -> List.of();
        };
    }

    /** Resolution-typed forward volume. Null leaves the exact contact track unchanged. */
    private static ForgivingProfile forgivingProfile(ScorpionAnim action, ScorpionAnim.Beat beat) {
        // Grab, projectile and ground-impact beats never get a forward profile.
        if (beat.resolution() == ScorpionAnim.BeatResolution.GRAB_ACQUIRE
                || beat.contact() == ScorpionAnim.ContactKind.GRAB
                || beat.attackPoint() == ScorpionAnim.AttackPoint.PROJECTILE
                || beat.attackPoint() == ScorpionAnim.AttackPoint.GROUND_IMPACT) return null;
        // A body limb takes this profile whatever its resolution; the numbers match BODY_IMPACT
        // below.
        if (beat.limb() == ScorpionAnim.Limb.BODY) {
            return scaledProfile(-0.15, 5.50, 0.30, 1.85, 1.95,
                    1.95, 3.00);
        }
        return switch (beat.resolution()) {
            case TAIL_EROSION -> {
                boolean sweep = beat.attackPoint() == ScorpionAnim.AttackPoint.TAIL_SWEEP;
                // Tail sting example: end 5.75 * 1.25 * 1.15 = 8.265625, radius 1.10 * 1.30 * 1.15
                // = 1.6445, middle end 1.45 * 1.25 = 1.8125, middle radius 2.35 * 1.20 = 2.82.
                double end = sweep ? 6.75 : 5.75;
                double radius = sweep ? 1.25 : 1.10;
                double middleEnd = sweep ? 1.80 : 1.45;
                double middleRadius = sweep ? 2.65 : 2.35;
                // The override happens before scaling, so the selected profile's scales still
                // apply to it, and the radius keeps its sweep or non-sweep value.
                if (action == ScorpionAnim.BACKSTEP_COUNTER_STING) {
                    // Shorter reach and a narrower middle capsule for the backstep counter.
                    end = 5.00;
                    middleEnd = 1.20;
                    middleRadius = 2.15;
                }
                // The sweep check comes first, so a sweep beat takes the sweep profile even within
                // a tail sting action.
                yield sweep
                        ? scaledTailSweepProfile(0.15, end, 0.45, 0.90, radius, middleEnd, middleRadius)
                        : action == ScorpionAnim.TAIL_STING
                                ? scaledTailStingProfile(0.15, end, 0.45, 0.90, radius, middleEnd, middleRadius)
                                : scaledProfile(0.15, end, 0.45, 0.90, radius, middleEnd, middleRadius);
            }
            case CLAW_SHATTER, THROW_RELEASE -> {
                // A BOTH_CLAWS attack point gets the larger end, radius and middle capsule.
                double radius = beat.attackPoint() == ScorpionAnim.AttackPoint.BOTH_CLAWS ? 1.75 : 1.50;
                double end = beat.attackPoint() == ScorpionAnim.AttackPoint.BOTH_CLAWS ? 6.75 : 6.25;
                double middleEnd = beat.attackPoint() == ScorpionAnim.AttackPoint.BOTH_CLAWS
                        ? 1.90 : 1.65;
                double middleRadius = beat.attackPoint() == ScorpionAnim.AttackPoint.BOTH_CLAWS
                        ? 2.95 : 2.75;
                // A claw charge replaces all four values, whatever the attack point.
                if (action == ScorpionAnim.CLAW_CHARGE) {
                    end = 7.50;
                    radius = 1.65;
                    middleEnd = 1.55;
                    middleRadius = 1.65;
                }
                // A right-claw limb outside the charge (not both claws): end 6.85, radius 1.85,
                // middle radius 3.25; with the claw scales that becomes end 10.275, radius 2.886,
                // middle end 2.6090625, middle radius 4.485.
                if (beat.limb() == ScorpionAnim.Limb.LEFT_CLAW
                        || beat.limb() == ScorpionAnim.Limb.RIGHT_CLAW
                        || beat.limb() == ScorpionAnim.Limb.BOTH_CLAWS) {
                    end += 0.60;
                    radius += 0.35;
                    if (action != ScorpionAnim.CLAW_CHARGE) {
                        middleRadius += 0.50;
                    }
                }
                // The charge reach capsule starts 0.75 ahead of the boss; the others start
                // slightly behind it.
                double start = action == ScorpionAnim.CLAW_CHARGE ? 0.75 : -0.10;
                yield isClawExpansionAction(action, beat)
                        ? scaledClawProfile(start, end, 0.35, 1.35, radius, middleEnd, middleRadius)
                        : scaledProfile(start, end, 0.35, 1.35, radius, middleEnd, middleRadius);
            }
            case BODY_IMPACT -> scaledProfile(-0.15, 5.50, 0.30, 1.85, 1.95,
                    1.95, 3.00);
            case PHYSICAL_ONLY, GRAB_ACQUIRE -> null;
        };
    }

    /**
     * Applies the base scales alone.
     */
    private static ForgivingProfile scaledProfile(double startForward, double endForward,
            double startY, double endY, double radius, double middleEndForward, double middleRadius) {
        return scaledProfile(startForward, endForward, startY, endY, radius, middleEndForward,
                middleRadius, BASE_FORWARD_REACH_SCALE, BASE_WIDTH_SCALE,
                BASE_MIDDLE_REACH_SCALE, BASE_MIDDLE_WIDTH_SCALE);
    }

    /**
     * Compounds the base scales with the claw and middle-body factors.
     */
    private static ForgivingProfile scaledClawProfile(double startForward, double endForward,
            double startY, double endY, double radius, double middleEndForward, double middleRadius) {
        return scaledProfile(startForward, endForward, startY, endY, radius, middleEndForward,
                middleRadius,
                BASE_FORWARD_REACH_SCALE * CLAW_FORWARD_REACH_SCALE,
                BASE_WIDTH_SCALE * CLAW_WIDTH_SCALE,
                BASE_MIDDLE_REACH_SCALE * MIDDLE_BODY_REACH_SCALE,
                BASE_MIDDLE_WIDTH_SCALE * MIDDLE_BODY_WIDTH_SCALE);
    }

    /**
     * Widens only the reach capsule beyond the base; the middle capsule keeps the base scales.
     */
    private static ForgivingProfile scaledTailSweepProfile(double startForward, double endForward,
            double startY, double endY, double radius, double middleEndForward, double middleRadius) {
        return scaledProfile(startForward, endForward, startY, endY, radius, middleEndForward,
                middleRadius,
                BASE_FORWARD_REACH_SCALE * TAIL_SWEEP_FORWARD_SCALE,
                BASE_WIDTH_SCALE * TAIL_SWEEP_WIDTH_SCALE,
                BASE_MIDDLE_REACH_SCALE,
                BASE_MIDDLE_WIDTH_SCALE);
    }

    private static ForgivingProfile scaledTailStingProfile(double startForward, double endForward,
            double startY, double endY, double radius, double middleEndForward, double middleRadius) {
        // Uniform 15% reinforcement over the base reach and width.
        return scaledProfile(startForward, endForward, startY, endY, radius, middleEndForward,
                middleRadius,
                BASE_FORWARD_REACH_SCALE * TAIL_STING_FORWARD_SCALE,
                BASE_WIDTH_SCALE * TAIL_STING_WIDTH_SCALE,
                BASE_MIDDLE_REACH_SCALE,
                BASE_MIDDLE_WIDTH_SCALE);
    }

    /**
     * Only the far end, reach radius, middle end and middle radius are scaled; start offset and
     * heights stay as given.
     */
    private static ForgivingProfile scaledProfile(double startForward, double endForward,
            double startY, double endY, double radius, double middleEndForward, double middleRadius,
            double forwardScale, double widthScale, double middleReachScale, double middleWidthScale) {
        return new ForgivingProfile(startForward, endForward * forwardScale,
                startY, endY, radius * widthScale, middleEndForward * middleReachScale,
                middleRadius * middleWidthScale);
    }

    /**
     * False for any limb other than a claw, and for the four listed actions, which use the plain
     * scales.
     */
    private static boolean isClawExpansionAction(ScorpionAnim action, ScorpionAnim.Beat beat) {
        if (beat.limb() != ScorpionAnim.Limb.LEFT_CLAW
                && beat.limb() != ScorpionAnim.Limb.RIGHT_CLAW
                && beat.limb() != ScorpionAnim.Limb.BOTH_CLAWS) {
            return false;
        }
        return action != ScorpionAnim.CLAW_CHARGE
                && action != ScorpionAnim.DOUBLE_CLAW_SLAM
                && action != ScorpionAnim.AERIAL_SCISSOR_CRASH
                && action != ScorpionAnim.GRAB_SLAM;
    }

    /**
     * Offsets in blocks along the horizontal facing and upward from the sampled position, plus the
     * two capsule radii.
     */
    private record ForgivingProfile(double startForward, double endForward, double startY,
            double endY, double radius, double middleEndForward, double middleRadius) {}

    /** Converts a model-space point, minus the root motion, into a world position around the given origin. */
    private static Vec3 world(ScorpionContactTracks.Vec3 p, ScorpionContactTracks.Vec3 root,
            CrystalScorpionEntity boss, Vec3 position) {
        // Removes the root offset, rotates the result by the body yaw in radians with the 0.5
        // argument, then offsets it from `position`.
        ScorpionContactTracks.Vec3 offset = ScorpionContactTracks.worldPoint(
                new ScorpionContactTracks.Vec3(p.x() - root.x(), p.y() - root.y(), p.z() - root.z()),
                Math.toRadians(boss.yBodyRot), 0.5);
        return position.add(offset.x(), offset.y(), offset.z());
    }

    /**
     * Field-by-field copy into the contact-track vector type.
     */
    private static ScorpionContactTracks.Vec3 point(Vec3 p) {
        return new ScorpionContactTracks.Vec3(p.x, p.y, p.z);
    }
}
