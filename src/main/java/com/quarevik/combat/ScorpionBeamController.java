/*
 * Runs a scorpion's beam attack on the server as a timed sequence of aim, charge, fire and recover
 * stages, each derived purely from elapsed ticks. begin fixes the emitter origin and an initial
 * direction. Each tick call then recomputes the stage, plays charge and fire sound cues, steers
 * toward the target and clips the beam against blocks. During fire it also damages living entities
 * inside a capsule around the beam. Per-victim damage and erosion cooldowns live in maps keyed by
 * entity UUID. State is pushed to the entity through syncBeamState, and reset returns everything
 * to idle.
 */
package com.quarevik.combat;

import com.quarevik.entity.CrystalScorpionCombatHost;
import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.entity.ScorpionAnim;
import com.quarevik.registry.ModAttachments;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ScorpionBeamController {
    /**
     * The stages run back to back. With the current values both variants last 10 + 30 + 80 + 16 =
     * 136 ticks.
     */
    public static final int AIM_TICKS = 10;
    public static final int P1_CHARGE_TICKS = 30;
    public static final int P2_CHARGE_TICKS = 30;
    public static final int P1_FIRE_TICKS = 80;
    public static final int P2_FIRE_TICKS = 80;
    public static final int RECOVER_TICKS = 16;
    public static final double RANGE_BLOCKS = 40.0;
    /**
     * Radius in blocks of the capsule around the beam segment. It inflates the entity query box
     * and is used in the exact hit test.
     */
    public static final double CAPSULE_RADIUS = 0.9;
    /**
     * Minimum ticks between damage hits on one victim. Erosion stacks are added at most once per
     * EROSION_CADENCE_TICKS.
     */
    public static final int DAMAGE_CADENCE_TICKS = 5;
    public static final int EROSION_CADENCE_TICKS = 25;
    /**
     * With a 40-tick fire start, steering is frozen for elapsed ticks 30 through 39.
     */
    public static final int CHARGE_LOCK_TICKS = 10;
    public static final int SHIELD_OVERLOAD_ESCAPE_TICKS = 20;
    /**
     * The fire-stage pair is passed to turnTowardAtDistance together with the target distance. The
     * larger pre-fire pair is used during aim and the unlocked part of charge.
     */
    public static final double LATERAL_AIM_SPEED_BLOCKS = 0.2145;
    public static final float MAX_STEERING_DEGREES_PER_TICK = 1.43F;
    public static final double PRE_FIRE_LATERAL_AIM_SPEED_BLOCKS = 0.8;
    public static final float PRE_FIRE_MAX_STEERING_DEGREES_PER_TICK = 2.4F;

    public enum Stage {
        IDLE,
        AIM,
        CHARGE,
        FIRE,
        RECOVER
    }

    private Stage stage = Stage.IDLE;
    private ScorpionAnim animation = ScorpionAnim.IDLE;
    private ScorpionBeamMath.Direction direction = new ScorpionBeamMath.Direction(0, 0);
    private Vec3 origin = Vec3.ZERO;
    private Vec3 endpoint = Vec3.ZERO;
    /**
     * The MIN_VALUE sentinels mean no cue has been recorded yet, so the first eligible tick always
     * differs from the stored one.
     */
    private int lastChargeSoundElapsed = Integer.MIN_VALUE;
    private boolean chargeOnsetPlayed;
    private int lastFireSoundElapsed = Integer.MIN_VALUE;
    private boolean fireOnsetPlayed;
    /**
     * Maps a victim UUID to the tick from which beam damage, and separately erosion, may apply
     * again.
     */
    private final Map<UUID, Long> nextDamageTick = new HashMap<>();
    private final Map<UUID, Long> nextErosionTick = new HashMap<>();

    public static int chargeTicks(boolean frenzied) {
        return frenzied ? P2_CHARGE_TICKS : P1_CHARGE_TICKS;
    }

    public static int fireTicks(boolean frenzied) {
        return frenzied ? P2_FIRE_TICKS : P1_FIRE_TICKS;
    }

    public static int totalTicks(boolean frenzied) {
        return AIM_TICKS + chargeTicks(frenzied) + fireTicks(frenzied) + RECOVER_TICKS;
    }

    public static ScorpionBeamMath.Direction predictDirection(
            ScorpionBeamMath.Direction current,
            ScorpionBeamMath.Direction desired,
            double distance,
            int elapsedTicks,
            boolean frenzied
    ) {
        // Returns current unchanged while steering is locked, otherwise steps toward desired.
        // Unfrenzied examples: elapsed 5 and 20 steer fast, 35 is locked, 60 steers with the
        // slower fire limits, and 125 is locked.
        Stage current_stage = stageAt(elapsedTicks, frenzied);
        int fireStart = AIM_TICKS + chargeTicks(frenzied);
        // Aim is held during the last CHARGE_LOCK_TICKS of the charge and outside the active stages.
        if (current_stage == Stage.IDLE || current_stage == Stage.RECOVER
                || current_stage == Stage.CHARGE && elapsedTicks >= fireStart - CHARGE_LOCK_TICKS
        ) {
            return current;
        }
        boolean fire = current_stage == Stage.FIRE;
        return ScorpionBeamMath.turnTowardAtDistance(
                current,
                desired,
                distance,
                fire ? LATERAL_AIM_SPEED_BLOCKS : PRE_FIRE_LATERAL_AIM_SPEED_BLOCKS,
                fire ? MAX_STEERING_DEGREES_PER_TICK : PRE_FIRE_MAX_STEERING_DEGREES_PER_TICK
        );
    }

    /**
     * The bounds are half-open. With the current constants, 0-9 is aim, 10-39 charge, 40-119 fire
     * and 120-135 recover. Negative values and anything from 136 on are idle.
     */
    public static Stage stageAt(int elapsedTicks, boolean frenzied) {
        if (elapsedTicks < 0 || elapsedTicks >= totalTicks(frenzied)) {
            return Stage.IDLE;
        }
        if (elapsedTicks < AIM_TICKS) {
            return Stage.AIM;
        }
        if (elapsedTicks < AIM_TICKS + chargeTicks(frenzied)) {
            return Stage.CHARGE;
        }
        if (elapsedTicks < AIM_TICKS + chargeTicks(frenzied) + fireTicks(frenzied)) {
            return Stage.FIRE;
        }
        return Stage.RECOVER;
    }

    /**
     * Aims at the center of a living target's bounding box, or along the scorpion's own yaw and
     * pitch when there is none. The endpoint starts a full 40 blocks out and is not clipped
     * against blocks until the first tick. Sound and victim state are cleared so a restarted beam
     * starts fresh.
     */
    public void begin(CrystalScorpionEntity scorpion, ScorpionAnim requested) {
        if (scorpion == null || requested == null || !requested.isBeamAction()) {
            throw new IllegalArgumentException("beam requires a beam action");
        }
        this.animation = requested;
        this.stage = Stage.AIM;
        this.origin = originFor(scorpion);
        LivingEntity target = scorpion.getTarget();
        this.direction = target == null || !target.isAlive()
                ? new ScorpionBeamMath.Direction(scorpion.getYRot(), scorpion.getXRot())
                : ScorpionBeamMath.directionTo(point(this.origin), point(target.getBoundingBox().getCenter()));
        this.endpoint = this.origin.add(fromPure(ScorpionBeamMath.directionVector(toPure(this.direction)).scale(RANGE_BLOCKS)));
        this.lastChargeSoundElapsed = Integer.MIN_VALUE;
        this.chargeOnsetPlayed = false;
        this.lastFireSoundElapsed = Integer.MIN_VALUE;
        this.fireOnsetPlayed = false;
        this.nextDamageTick.clear();
        this.nextErosionTick.clear();
        scorpion.syncBeamState(this.stage, 0, this.direction.yaw(), this.direction.pitch(), this.origin, this.endpoint);
    }

    /**
     * The direction field is kept, yet the entity is synced with zero angles and zero vectors. A
     * null scorpion only skips the sync.
     */
    public void reset(CrystalScorpionEntity scorpion) {
        this.stage = Stage.IDLE;
        this.animation = ScorpionAnim.IDLE;
        this.lastChargeSoundElapsed = Integer.MIN_VALUE;
        this.chargeOnsetPlayed = false;
        this.lastFireSoundElapsed = Integer.MIN_VALUE;
        this.fireOnsetPlayed = false;
        this.nextDamageTick.clear();
        this.nextErosionTick.clear();
        this.origin = Vec3.ZERO;
        this.endpoint = Vec3.ZERO;
        if (scorpion != null) {
            scorpion.syncBeamState(Stage.IDLE, 0, 0, 0, Vec3.ZERO, Vec3.ZERO);
        }
    }

    public void tick(CrystalScorpionEntity scorpion, int elapsedTicks, long currentTick) {
        // Does nothing off the server or when no beam animation is active. elapsedTicks selects
        // the stage, while currentTick is compared against the stored per-victim ticks.
        if (scorpion == null || !this.animation.isBeamAction() || !(scorpion.level() instanceof ServerLevel level)) {
            return;
        }

        // Stage timings follow the animation passed to begin. Only CRYSTAL_BEAM_FRENZIED uses the
        // frenzied timings.
        boolean frenzied = this.animation == ScorpionAnim.CRYSTAL_BEAM_FRENZIED;
        Stage newStage = stageAt(elapsedTicks, frenzied);
        if (newStage == Stage.IDLE) {
            reset(scorpion);
            return;
        }

        this.stage = newStage;
        // The origin follows the scorpion because it is recomputed from its current position and
        // yaw on every tick.
        this.origin = originFor(scorpion);
        int fireStart = AIM_TICKS + chargeTicks(frenzied);
        // A charge cue is requested once per distinct elapsed tick. The onset guard lets only one
        // cue play across elapsed ticks 0 and 1.
        if ((this.stage == Stage.AIM || this.stage == Stage.CHARGE) && elapsedTicks != this.lastChargeSoundElapsed) {
            this.lastChargeSoundElapsed = elapsedTicks;
            ScorpionSoundscape.SoundCue cue = ScorpionSoundscape.beamChargeProgress(elapsedTicks, fireStart);
            if (cue != null && (elapsedTicks > 1 || !this.chargeOnsetPlayed)) {
                ScorpionSoundscape.play(level, this.origin, cue);
                if (elapsedTicks <= 1) {
                    this.chargeOnsetPlayed = true;
                }
            }
        }
        if (this.stage == Stage.FIRE) {
            ScorpionSoundscape.SoundCue cue = fireSoundCue(elapsedTicks, fireStart);
            if (cue != null) {
                ScorpionSoundscape.play(level, this.origin, cue);
            }
        }
        // With no living target, the direction stays where it was.
        LivingEntity target = scorpion.getTarget();
        if (target != null && target.isAlive()) {
            ScorpionBeamMath.Point targetCenter = point(target.getBoundingBox().getCenter());
            ScorpionBeamMath.Direction desired = ScorpionBeamMath.directionTo(point(this.origin), targetCenter);
            double distance = this.origin.distanceTo(target.getBoundingBox().getCenter());
            this.direction = predictDirection(this.direction, desired, distance, elapsedTicks, frenzied);
        }

        Vec3 look = fromPure(ScorpionBeamMath.directionVector(toPure(this.direction)));
        Vec3 clippedEnd = origin.add(look.scale(RANGE_BLOCKS));
        // The ray stops at the first block collider, ignoring fluids, so the endpoint can fall
        // short of 40 blocks.
        this.endpoint = clip(level, scorpion, origin, clippedEnd);

        if (this.stage == Stage.FIRE) {
            damageVictims(level, scorpion, origin, endpoint, currentTick);
        }

        scorpion.syncBeamState(this.stage, elapsedTicks, this.direction.yaw(), this.direction.pitch(), origin, endpoint);
    }

    /**
     * Stateful and package-private. The first call at or after fireStart returns the onset cue,
     * then a follow-up plays every 10 ticks after the last cue: onset at 40, follow-ups at 50, 60
     * and so on. A repeated tick, or a gap that is not a multiple of 10, returns null.
     */
    ScorpionSoundscape.SoundCue fireSoundCue(int elapsedTicks, int fireStart) {
        if (elapsedTicks < fireStart || elapsedTicks == this.lastFireSoundElapsed) return null;
        if (!this.fireOnsetPlayed) {
            this.lastFireSoundElapsed = elapsedTicks;
            this.fireOnsetPlayed = true;
            return ScorpionSoundscape.beamFire();
        }
        if (elapsedTicks - this.lastFireSoundElapsed >= 10 && (elapsedTicks - this.lastFireSoundElapsed) % 10 == 0) {
            this.lastFireSoundElapsed = elapsedTicks;
            return ScorpionSoundscape.beamFireFollowUp();
        }
        return null;
    }

    private void damageVictims(ServerLevel level, CrystalScorpionEntity scorpion, Vec3 start, Vec3 end, long currentTick) {
        // Broad phase: the box spanning both beam ends, grown by the radius. The exact capsule
        // test then runs per victim. The filter drops other scorpions, allies, spectators and
        // invulnerable players.
        AABB query = new AABB(start, end).inflate(CAPSULE_RADIUS);
        List<LivingEntity> victims = level.getEntitiesOfClass(
                LivingEntity.class,
                query,
                entity -> entity != scorpion
                        && entity.isAlive()
                        && !entity.isAlliedTo(scorpion)
                        && !(entity instanceof CrystalScorpionEntity)
                        && !(entity instanceof Player player && player.isSpectator())
                        && !(entity instanceof Player player && player.getAbilities().invulnerable)
        );

        for (LivingEntity victim : victims) {
            AABB victimBox = victim.getBoundingBox();
            if (!ScorpionContactTracks.capsuleIntersectsAabb(
                    new ScorpionContactTracks.Segment(
                            "beam",
                            contactPoint(start),
                            contactPoint(end),
                            CAPSULE_RADIUS
                    ),
                    new ScorpionContactTracks.Aabb(
                            new ScorpionContactTracks.Vec3(victimBox.minX, victimBox.minY, victimBox.minZ),
                            new ScorpionContactTracks.Vec3(victimBox.maxX, victimBox.maxY, victimBox.maxZ)
                    )
            )) {
                continue;
            }
            // Blocks between the beam's closest point and the victim shield it.
            Vec3 center = victim.getBoundingBox().getCenter();
            // Projects the victim's center onto the beam and clamps t to 0..1 to find the nearest
            // beam point. A center behind the origin gives t = 0, and a near-zero-length beam uses
            // the start.
            Vec3 beam = end.subtract(start);
            double lengthSquared = beam.lengthSqr();
            double t = lengthSquared < 1.0E-8
                    ? 0.0
                    : Math.max(0.0, Math.min(1.0, center.subtract(start).dot(beam) / lengthSquared));
            Vec3 nearest = start.add(beam.scale(t));
            var blocked = level.clip(new ClipContext(
                    nearest,
                    center,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    scorpion
            ));
            // A block hit shields the victim only if it lies more than 0.2 blocks from the center,
            // since 0.04 is that distance squared.
            if (blocked.getType() != HitResult.Type.MISS && blocked.getLocation().distanceToSqr(center) > 0.04) {
                continue;
            }

            // Victims still inside their damage cadence are skipped before any damage call.
            long availableAt = this.nextDamageTick.getOrDefault(victim.getUUID(), Long.MIN_VALUE);
            if (currentTick < availableAt) {
                continue;
            }

            UUID victimId = victim.getUUID();
            long erosionAt = this.nextErosionTick.getOrDefault(victimId, Long.MIN_VALUE);
            // Erosion adds one stack only once its own cooldown has passed; otherwise the hit
            // applies zero stacks.
            int erosionStacks = currentTick >= erosionAt ? 1 : 0;
            var result = ServerDamageEffects.applyBeamDetailed(
                    scorpion,
                    victim,
                    ModAttachments.CRYSTAL_EROSION.get(),
                    currentTick,
                    erosionStacks
            );
            // Cooldowns are stored only for hits the damage call reports as processed, so a
            // rejected hit is tried again on a later tick.
            if (!result.processed()) {
                continue;
            }
            this.nextDamageTick.put(victim.getUUID(), currentTick + DAMAGE_CADENCE_TICKS);
            if (erosionStacks > 0) {
                this.nextErosionTick.put(victimId, currentTick + EROSION_CADENCE_TICKS);
            }
            // A shield overload moves the next damage to 20 ticks out instead of 5. Erosion moves
            // to whichever is later: the value just stored or 20 ticks out.
            if (result.shieldOverloaded()) {
                this.nextDamageTick.put(victimId, currentTick + SHIELD_OVERLOAD_ESCAPE_TICKS);
                this.nextErosionTick.merge(victimId, currentTick + SHIELD_OVERLOAD_ESCAPE_TICKS, Math::max);
                CrystalScorpionCombatHost.publishBeamShieldOverload(scorpion, victim);
            }
        }

        // Drops damage entries more than 40 ticks past due and erosion entries more than 25 ticks
        // past due, so the maps do not keep growing with victims that have left the beam.
        this.nextDamageTick.entrySet().removeIf(entry -> entry.getValue() + DAMAGE_CADENCE_TICKS * 8L < currentTick);
        this.nextErosionTick.entrySet().removeIf(entry -> entry.getValue() + EROSION_CADENCE_TICKS < currentTick);
    }

    private static Vec3 clip(ServerLevel level, Entity source, Vec3 start, Vec3 end) {
        BlockHitResult hit = level.clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                source
        ));
        // Returns the hit location, or the requested end unchanged on a miss.
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    public static Vec3 originFor(CrystalScorpionEntity scorpion) {
        // The emitter offset is computed from yaw alone; pitch plays no part.
        var offset = ScorpionBeamOriginMath.telsonEmitterOffset(scorpion.getYRot());
        return scorpion.position().add(offset.x(), offset.y(), offset.z());
    }

    public Stage stage() {
        return this.stage;
    }

    public ScorpionAnim animation() {
        return this.animation;
    }

    public Vec3 origin() {
        return this.origin;
    }

    public Vec3 endpoint() {
        return this.endpoint;
    }

    public ScorpionBeamMath.Direction direction() {
        return this.direction;
    }

    private static ScorpionBeamMath.Point point(Vec3 vec) {
        return new ScorpionBeamMath.Point(vec.x, vec.y, vec.z);
    }

    private static ScorpionContactTracks.Vec3 contactPoint(Vec3 vec) {
        return new ScorpionContactTracks.Vec3(vec.x, vec.y, vec.z);
    }

    private static Vec3 fromPure(ScorpionBeamMath.Point point) {
        return new Vec3(point.x(), point.y(), point.z());
    }

    /**
     * Identity conversion: the direction is already the type ScorpionBeamMath takes.
     */
    private static ScorpionBeamMath.Direction toPure(ScorpionBeamMath.Direction direction) {
        return direction;
    }
}
