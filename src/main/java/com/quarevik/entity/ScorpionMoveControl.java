/*
 * Steers a CrystalScorpionEntity horizontally toward a requested point, one tick at a time, and
 * refuses to advance unless the next step keeps acceptable footing. Callers claim movement through
 * requestMove or requestWaypoint with a MovementOwner. A claim succeeds only if its priority is at
 * least the current owner's, and the inherited setWantedPosition path is honored only while no
 * owner holds movement. Each tick consumes the MOVE_TO operation (DIRECT requests re-arm it), asks
 * ScorpionSteering for a capped turn and speed, then probes a box ahead using a 3x3 footprint
 * check, a denser 5x5 leading-edge fallback and step-up retries. The same sampling helpers back
 * the target checks, the recovery floor search and the JSON debug reports.
 */
package com.quarevik.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Owns horizontal scorpion movement while checking support and fall height. */
public final class ScorpionMoveControl extends MoveControl {
    /** Prioritized owner of the current movement request. */
    public enum MovementOwner {
        /**
         * Priority 0, held while no request is active. isOwner never matches it, so release or
         * clearCommand called with NONE changes nothing.
         */
        NONE,
        STROLL,
        CHASE,
        ATTACK,
        RECOVERY,
        ROOT_MOTION,
        /**
         * Highest priority (50). It is the only owner whose request is persistent: tick re-arms
         * its stored target every tick until it is released or cleared.
         */
        DIRECT
    }

    /**
     * Together with MIN_STEP_PROBE this bounds the forward probe: step = clamp(max(0.35, speed +
     * 0.05), 0.35, 1.0). Speed 0.2 probes 0.35 blocks, speed 0.5 probes 0.55, and speed 2 probes
     * 1.0.
     */
    private static final double MAX_STEP_PROBE = 1.0;
    private static final double MIN_STEP_PROBE = 0.35;
    /**
     * Deepest drop below the current floor that still counts as support. It also sets how far down
     * findSupportTop scans.
     */
    private static final double MAX_DROP_BLOCKS = 1.25;
    /**
     * Shared tolerance for insetting sample points, for height equality, and for deciding whether
     * a direction or a horizontal distance counts as nonzero.
     */
    private static final double SUPPORT_EPSILON = 0.05;
    /**
     * How far below the hull hasFloorContact looks for block collision.
     */
    private static final double FLOOR_CONTACT_PROBE = 0.001;
    /**
     * Leading-sample count for the package-visible selectLeadingSamples. It is also the grid edge
     * of the default sampleSupportTopHeights, which gives nine samples.
     */
    private static final int LEADING_SAMPLE_COUNT = 3;

    private final CrystalScorpionEntity scorpion;
    /**
     * Yaw change cap in degrees that is passed to ScorpionSteering.decide on every tick.
     */
    private float maxTurnPerTick = 2.0F;
    private MovementOwner movementOwner = MovementOwner.NONE;
    /**
     * True only for DIRECT requests. tick uses it to rebuild MOVE_TO after the previous tick
     * consumed it.
     */
    private boolean persistentRequest;
    /**
     * Selects the 0.25 arrival radius in arrivalDistance. Every requestMove clears it, and
     * requestWaypoint sets it afterwards.
     */
    private boolean waypointRequest;

    public ScorpionMoveControl(CrystalScorpionEntity scorpion) {
        // The null check runs before the superclass constructor sees the argument, so a null
        // scorpion fails with a named NullPointerException.
        super(Objects.requireNonNull(scorpion, "scorpion"));
        this.scorpion = scorpion;
    }

    /** Requests movement when the owner's priority is at least that of the current owner. */
    public boolean requestMove(MovementOwner requestedOwner, double x, double y, double z, double speed) {
        Objects.requireNonNull(requestedOwner, "owner");
        // The scorpion's own position and yaw, plus the speed, go through
        // ScorpionSteering.isFiniteTarget, and the target coordinates are checked here. A rejected
        // request leaves the current owner, target and flags untouched.
        if (!ScorpionSteering.isFiniteTarget(scorpion.getX(), scorpion.getZ(), scorpion.getYRot(), speed)
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return false;
        }
        // Equal priority is accepted. An owner can therefore replace its own target, and another
        // owner of the same level can take over.
        if (!canAcquire(requestedOwner)) {
            return false;
        }
        movementOwner = requestedOwner;
        waypointRequest = false;
        // Every owner except DIRECT gets a one-tick request that must be renewed.
        persistentRequest = requestedOwner == MovementOwner.DIRECT;
        // Calls the superclass directly, because the override below ignores positions while any
        // owner is set, and one has just been set.
        super.setWantedPosition(x, y, z, ScorpionSteering.clampSpeedModifier(speed));
        return true;
    }

    /** Requests a local waypoint, which uses a tight arrival radius. */
    public boolean requestWaypoint(MovementOwner requestedOwner, double x, double y, double z, double speed) {
        if (!requestMove(requestedOwner, x, y, z, speed)) {
            return false;
        }
        // This must follow requestMove, which resets the flag to false.
        waypointRequest = true;
        return true;
    }

    /** Releases ownership only when the caller is the owner that issued the current request. */
    public void release(MovementOwner requestedOwner) {
        // Ownership drops to NONE before the command is cleared, so after this even a STROLL
        // request can acquire movement.
        if (isOwner(movementOwner, requestedOwner)) {
            movementOwner = MovementOwner.NONE;
            clearCommand();
        }
    }

    public static boolean isOwner(MovementOwner currentOwner, MovementOwner requestedOwner) {
        // Null and NONE never match, so calls made with NONE leave the owner and the pending
        // command unchanged.
        return currentOwner != null && requestedOwner != null
                && requestedOwner != MovementOwner.NONE
                && currentOwner == requestedOwner;
    }

    public MovementOwner getMovementOwner() {
        return movementOwner;
    }

    public void setMaxTurnPerTick(float degrees) {
        // The value is stored only after ScorpionSteering.clampTurnRate has processed it.
        maxTurnPerTick = ScorpionSteering.clampTurnRate(degrees);
    }

    public float getMaxTurnPerTick() {
        return maxTurnPerTick;
    }

    @Override
    public void setWantedPosition(double x, double y, double z, double speedModifier) {
        // Callers that do not use owners come through here. Their positions are dropped while any
        // owner holds movement, so they cannot displace an owned target.
        if (movementOwner != MovementOwner.NONE) {
            return;
        }
        // A non-finite target cancels any pending MOVE_TO and stops horizontal motion instead of
        // being stored.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Double.isFinite(speedModifier)) {
            clearCommand();
            return;
        }
        super.setWantedPosition(x, y, z, ScorpionSteering.clampSpeedModifier(speedModifier));
    }

    /** Checks whether the hull fits at the target without collision and with acceptable support. */
    public boolean canOccupyTarget(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return false;
        }
        // Translating the current box keeps the hull's size. The destination's minY equals y when
        // the box bottom sits at getY().
        AABB destination = scorpion.getBoundingBox()
                .move(x - scorpion.getX(), y - scorpion.getY(), z - scorpion.getZ());
        // Unit horizontal direction toward the target. For example, an offset of (3, 4) gives
        // distance 5 and direction (0.6, 0.8). Offsets of 0.05 or less give a zero direction,
        // which leaves leading and trailing samples unselected.
        double dx = x - scorpion.getX();
        double dz = z - scorpion.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (Double.isFinite(horizontal) && horizontal > SUPPORT_EPSILON) {
            dx /= horizontal;
            dz /= horizontal;
        } else {
            dx = 0.0;
            dz = 0.0;
        }
        // Collision is checked first, so the support sampling runs only for boxes that fit.
        boolean collisionFree = scorpion.level().noCollision(scorpion, destination);
        if (!collisionFree) {
            return false;
        }
        // Support is judged against the scorpion's current Y as the floor, not against the target
        // y.
        if (hasFootprintSupport(destination, scorpion.getY(), dx, dz)) {
            return true;
        }
        // The dense fallback counts only for a real horizontal move. A near-stationary target must
        // pass the footprint check.
        return horizontal > SUPPORT_EPSILON
                && hasBoundedProjectedSupport(destination, scorpion.getY(), dx, dz);
    }

    /** Returns true when the current bounding box rests on block collision. */
    public boolean canOccupyCurrentPose() {
        // Passes when block collision lies within 0.001 below the box; see hasFloorContact.
        return hasFloorContact(scorpion.getBoundingBox());
    }

    /** A recovery target must be collision free and rest on block collision. */
    public boolean canOccupyRecoveryTarget(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return false;
        }
        AABB destination = scorpion.getBoundingBox()
                .move(x - scorpion.getX(), y - scorpion.getY(), z - scorpion.getZ());
        // Unlike canOccupyTarget, this applies no sampled support or drop limit. Fitting without
        // collision plus floor contact under the destination box is enough.
        return scorpion.level().noCollision(scorpion, destination)
                && hasFloorContact(destination);
    }

    /**
     * Finds the highest occupiable floor below the hull lifted by {@code maxRise} at the given
     * position, or NaN when none lies within the permitted drop.
     */
    public double findRecoveryFloorHeight(double x, double z, double maxRise) {
        if (!Double.isFinite(x) || !Double.isFinite(z) || !Double.isFinite(maxRise)
                || maxRise < 0.0) {
            return Double.NaN;
        }
        // The hull is lifted by maxRise because findSupportTop keeps only tops at most 0.05 above
        // the box bottom. Floors up to maxRise above the current Y can therefore be reported.
        AABB raised = scorpion.getBoundingBox().move(
                x - scorpion.getX(), maxRise, z - scorpion.getZ());
        // These are nine samples measured against the scorpion's current Y. Samples without
        // support come back as negative infinity and are skipped by the isFinite test.
        double[] supports = sampleSupportTopHeights(raised, scorpion.getY());
        Arrays.sort(supports);
        // Walking the ascending sort in reverse tries the highest floor first. Example: at Y 64
        // with maxRise 1, tops up to 65.05 can appear, and anything below 62.75 is rejected by the
        // drop limit.
        for (int index = supports.length - 1; index >= 0; index--) {
            double candidate = supports[index];
            if (Double.isFinite(candidate)
                    && candidate >= scorpion.getY() - MAX_DROP_BLOCKS
                    && canOccupyRecoveryTarget(x, candidate, z)) {
                return candidate;
            }
        }
        return Double.NaN;
    }

    /** Reports the support and collision facts that drive {@link #canOccupyTarget}. */
    public String debugCanOccupyTarget(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return "{\"valid\":false,\"result\":false}";
        }
        AABB destination = scorpion.getBoundingBox()
                .move(x - scorpion.getX(), y - scorpion.getY(), z - scorpion.getZ());
        double dx = x - scorpion.getX();
        double dz = z - scorpion.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (Double.isFinite(horizontal) && horizontal > SUPPORT_EPSILON) {
            dx /= horizontal;
            dz /= horizontal;
        } else {
            dx = 0.0;
            dz = 0.0;
        }
        double currentFloor = scorpion.getY();
        boolean collisionFree = scorpion.level().noCollision(scorpion, destination);
        boolean containsLiquid = scorpion.level().containsAnyLiquid(destination);
        // The collision breakdown and the liquid flag are reported only and do not affect result.
        CollisionProbe collisions = inspectCollisions(destination);
        SupportProbe support = inspectFootprint(destination, currentFloor, dx, dz);
        boolean stationary = horizontal <= SUPPORT_EPSILON;
        // This stationary floor-contact flag is diagnostic and does not feed result.
        boolean currentStanceAccepted = stationary && hasFloorContact(destination);
        boolean boundedFallback = collisionFree && !stationary
                && hasBoundedProjectedSupport(destination, currentFloor, dx, dz);
        // Same rule as canOccupyTarget: the footprint verdict, or the bounded fallback for a
        // moving target, both gated on collision. result matches that method's return value.
        boolean result = collisionFree && (support.supportAccepted() || boundedFallback);
        StringBuilder json = new StringBuilder(768);
        json.append("{\"valid\":true");
        json.append(",\"x\":"); appendJsonNumber(json, x);
        json.append(",\"y\":"); appendJsonNumber(json, y);
        json.append(",\"z\":"); appendJsonNumber(json, z);
        json.append(",\"collisionFree\":").append(collisionFree);
        json.append(",\"collision\":").append(!collisionFree);
        json.append(",\"containsLiquid\":").append(containsLiquid);
        json.append(",\"currentStanceAccepted\":").append(currentStanceAccepted);
        json.append(",\"floorContact\":").append(currentStanceAccepted);
        json.append(",\"boundedProjectedFallback\":").append(boundedFallback);
        json.append(",\"destinationAabb\":"); appendJsonAabb(json, destination);
        json.append(",\"blockCollisionShapeCount\":").append(collisions.blockShapeCount());
        json.append(",\"blockCollisionAabbCount\":").append(collisions.blockAabbCount());
        json.append(",\"blockCollisionAabbs\":"); appendJsonAabbs(json, collisions.blockAabbs());
        json.append(",\"entityCollisionCount\":").append(collisions.entityCollisionCount());
        json.append(",\"rawFloor\":"); appendJsonNumber(json, currentFloor);
        json.append(",\"currentFloor\":"); appendJsonNumber(json, currentFloor);
        json.append(",\"referenceFloor\":"); appendJsonNumber(json, support.referenceFloor());
        json.append(",\"correctedFloor\":"); appendJsonNumber(json, support.referenceFloor());
        json.append(",\"rawCandidateRise\":"); appendJsonNumber(json, y - currentFloor);
        json.append(",\"referenceCandidateRise\":");
        appendJsonNumber(json, y - support.referenceFloor());
        json.append(",\"directionX\":"); appendJsonNumber(json, dx);
        json.append(",\"directionZ\":"); appendJsonNumber(json, dz);
        json.append(",\"currentSupportTopHeights\":");
        appendJsonArray(json, support.currentSupportTopHeights());
        json.append(",\"projectedSupportTopHeights\":");
        appendJsonArray(json, support.projectedSupportTopHeights());
        json.append(",\"supportTopHeights\":");
        appendJsonArray(json, support.projectedSupportTopHeights());
        json.append(",\"leadingSamples\":"); appendJsonArray(json, support.leadingSamples());
        json.append(",\"trailingSamples\":"); appendJsonArray(json, support.trailingSamples());
        json.append(",\"supportAccepted\":").append(support.supportAccepted());
        json.append(",\"result\":").append(result);
        json.append('}');
        return json.toString();
    }

    /** Reports the next-tick projection used when deciding whether to advance. */
    public String debugNextProjectedAdvance() {
        // Recomputes the decision tick would make, with the same inputs, without consuming the
        // MOVE_TO operation or changing the scorpion.
        ScorpionSteering.Decision decision = ScorpionSteering.decide(
                scorpion.getX(), scorpion.getZ(), scorpion.getYRot(),
                wantedX, wantedZ, speedModifier,
                scorpion.getAttributeValue(Attributes.MOVEMENT_SPEED),
                maxTurnPerTick,
                arrivalDistance());
        if (!decision.valid()) {
            return "{\"valid\":false}";
        }
        // Adding 90 degrees turns Minecraft yaw into a direction: yaw 0 gives (0, 1), which is +Z,
        // and yaw 90 gives (-1, 0), which is -X.
        double radians = Math.toRadians(decision.yaw() + 90.0F);
        double dx = Math.cos(radians);
        double dz = Math.sin(radians);
        // Same probe distance formula as isSafeToAdvance.
        double distance = Mth.clamp(
                Math.max(MIN_STEP_PROBE, decision.speed() + 0.05),
                MIN_STEP_PROBE,
                MAX_STEP_PROBE);
        double candidateX = scorpion.getX() + dx * distance;
        double candidateZ = scorpion.getZ() + dz * distance;
        // Only the level probe is reported here, not the raised step-up boxes.
        AABB level = scorpion.getBoundingBox().move(dx * distance, 0.0, dz * distance);
        DenseSupportProbe dense = inspectBoundedProjectedSupport(
                level, scorpion.getY(), dx, dz);
        CollisionProbe collisions = inspectCollisions(level);
        boolean strictSupport = hasFootprintSupport(level, scorpion.getY(), dx, dz);
        StringBuilder json = new StringBuilder(1600);
        json.append("{\"valid\":true");
        json.append(",\"decisionYaw\":"); appendJsonNumber(json, decision.yaw());
        json.append(",\"targetYaw\":"); appendJsonNumber(json, decision.targetYaw());
        json.append(",\"speed\":"); appendJsonNumber(json, decision.speed());
        json.append(",\"probeDistance\":"); appendJsonNumber(json, distance);
        json.append(",\"candidateX\":"); appendJsonNumber(json, candidateX);
        json.append(",\"candidateY\":"); appendJsonNumber(json, scorpion.getY());
        json.append(",\"candidateZ\":"); appendJsonNumber(json, candidateZ);
        json.append(",\"collisionFree\":").append(dense.collisionFree());
        json.append(",\"containsLiquid\":").append(dense.containsLiquid());
        json.append(",\"strictSupport\":").append(strictSupport);
        json.append(",\"denseSameHeight\":").append(dense.sameHeight());
        json.append(",\"denseInBand\":").append(dense.inBand());
        json.append(",\"denseLeadingInBand\":").append(dense.leadingInBand());
        json.append(",\"denseAccepted\":").append(dense.accepted());
        json.append(",\"blockCollisionShapeCount\":").append(collisions.blockShapeCount());
        json.append(",\"blockCollisionAabbCount\":").append(collisions.blockAabbCount());
        json.append(",\"entityCollisionCount\":").append(collisions.entityCollisionCount());
        json.append(",\"blockCollisionAabbs\":"); appendJsonAabbs(json, collisions.blockAabbs());
        json.append(",\"denseSupportTopHeights\":");
        appendJsonArray(json, dense.supportTopHeights());
        json.append(",\"denseLeadingSamples\":");
        appendJsonArray(json, dense.leadingSamples());
        json.append('}');
        return json.toString();
    }

    @Override
    public void tick() {
        // A persistent DIRECT request re-arms MOVE_TO from the stored wanted position and speed,
        // so it survives the consumption below.
        if (operation != Operation.MOVE_TO && persistentRequest
                && movementOwner == MovementOwner.DIRECT) {
            super.setWantedPosition(wantedX, wantedY, wantedZ, speedModifier);
        }
        // With no MOVE_TO pending the scorpion halts. Any non-DIRECT owner must therefore request
        // again on every tick to keep walking.
        if (operation != Operation.MOVE_TO) {
            stopHorizontalMotion();
            return;
        }
        // Each MOVE_TO request is consumed after one tick.
        operation = Operation.WAIT;

        // The arrival radius depends on the owner and on the waypoint flag; see arrivalDistance.
        ScorpionSteering.Decision decision = ScorpionSteering.decide(
                scorpion.getX(), scorpion.getZ(), scorpion.getYRot(),
                wantedX, wantedZ, speedModifier,
                scorpion.getAttributeValue(Attributes.MOVEMENT_SPEED),
                maxTurnPerTick,
                arrivalDistance());
        if (!decision.valid()) {
            stopHorizontalMotion();
            return;
        }

        // Yaw, body and head rotation all take the same capped yaw.
        scorpion.setYRot(decision.yaw());
        scorpion.yBodyRot = decision.yaw();
        scorpion.yHeadRot = decision.yaw();
        // The turn above has already been applied, so a refused advance still rotates the
        // scorpion; only the speed is withheld.
        if (decision.advance() && isSafeToAdvance(decision)) {
            scorpion.setSpeed((float) decision.speed());
        } else {
            stopHorizontalMotion();
        }
    }

    private boolean canAcquire(MovementOwner requestedOwner) {
        // Ties win, so re-requests by the current owner always pass this check.
        return priority(requestedOwner) >= priority(movementOwner);
    }

    /** Logical requests stop farther out; waypoints and recovery use a tight radius. */
    private double arrivalDistance() {
        // Ordinary requests stop within about 2.67 blocks. Waypoints and RECOVERY use 0.25.
        if (!waypointRequest && movementOwner != MovementOwner.RECOVERY) {
            return 8.0F / 3.0F;
        }
        return 0.25;
    }

    private static int priority(MovementOwner owner) {
        // The switch covers every constant, and its values define the strict order used by
        // canAcquire.
        return switch (owner) {
            case NONE -> 0;
            case STROLL -> 10;
            case CHASE -> 20;
            case ATTACK -> 30;
            case RECOVERY -> 35;
            case ROOT_MOTION -> 40;
            case DIRECT -> 50;
        };
    }

    private boolean isSafeToAdvance(ScorpionSteering.Decision decision) {
        // Recovery motion uses its own check and skips floor contact and support sampling.
        if (movementOwner == MovementOwner.RECOVERY) {
            return isSafeRecoveryAdvance(decision);
        }
        // A hull with no floor within 0.001 below gets no speed, so an airborne scorpion only
        // turns.
        if (!canOccupyCurrentPose()) {
            return false;
        }
        double yawRadians = Math.toRadians(decision.yaw() + 90.0F);
        double dx = Math.cos(yawRadians);
        double dz = Math.sin(yawRadians);
        // Example: speed 0.2 gives max(0.35, 0.25) = 0.35, and speed 0.9 gives 0.95.
        double stepDistance = Mth.clamp(
                Math.max(MIN_STEP_PROBE, decision.speed() + 0.05),
                MIN_STEP_PROBE,
                MAX_STEP_PROBE);
        AABB level = scorpion.getBoundingBox().move(dx * stepDistance, 0.0, dz * stepDistance);
        if (scorpion.level().noCollision(scorpion, level)) {
            // The 3x3 footprint verdict is tried first. The dense 5x5 check runs only when it
            // rejects.
            if (hasFootprintSupport(level, scorpion.getY(), dx, dz)) {
                return true;
            }
            // Fall back to the denser leading-edge support check.
            return hasBoundedProjectedSupport(level, scorpion.getY(), dx, dz);
        }

        // Rises go up in 0.5 steps while they stay within maxUpStep + 0.05. maxUpStep 1.0 tries
        // 0.5 and 1.0, maxUpStep 0.6 tries only 0.5, and maxUpStep 0 tries none.
        double maxStep = Math.max(0.0, scorpion.maxUpStep());
        for (double rise = 0.5; rise <= maxStep + 0.05; rise += 0.5) {
            AABB stepped = level.move(0.0, rise, 0.0);
            // Raised boxes use only the footprint check, still measured from the current Y, and
            // get no dense fallback.
            if (scorpion.level().noCollision(scorpion, stepped)
                    && hasFootprintSupport(stepped, scorpion.getY(), dx, dz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recovery advances only need the probe box, level or raised, to fit without collision. No
     * support is required, so recovery can move over drops that normal movement refuses.
     */
    private boolean isSafeRecoveryAdvance(ScorpionSteering.Decision decision) {
        double yawRadians = Math.toRadians(decision.yaw() + 90.0F);
        double dx = Math.cos(yawRadians);
        double dz = Math.sin(yawRadians);
        double stepDistance = Mth.clamp(
                Math.max(MIN_STEP_PROBE, decision.speed() + 0.05),
                MIN_STEP_PROBE,
                MAX_STEP_PROBE);
        AABB level = scorpion.getBoundingBox().move(dx * stepDistance, 0.0, dz * stepDistance);
        if (scorpion.level().noCollision(scorpion, level)) {
            return true;
        }

        double maxStep = Math.max(0.0, scorpion.maxUpStep());
        for (double rise = 0.5; rise <= maxStep + 0.05; rise += 0.5) {
            if (scorpion.level().noCollision(scorpion, level.move(0.0, rise, 0.0))) {
                return true;
            }
        }
        return false;
    }

    /** Checks a 3x3 footprint sample grid against the support policy. */
    private boolean hasFootprintSupport(AABB candidate, double currentFloorY,
                                        double forwardX, double forwardZ) {
        return inspectFootprint(candidate, currentFloorY, forwardX, forwardZ).supportAccepted();
    }

    /**
     * Only the accepted flag is used here; the other probe fields serve the debug report.
     */
    private boolean hasBoundedProjectedSupport(AABB candidate, double currentFloorY,
                                               double forwardX, double forwardZ) {
        return inspectBoundedProjectedSupport(
                candidate, currentFloorY, forwardX, forwardZ).accepted();
    }

    private DenseSupportProbe inspectBoundedProjectedSupport(
            AABB candidate, double currentFloorY, double forwardX, double forwardZ) {
        // This needs the candidate bottom within 0.05 of the current floor, so only a level probe
        // can pass this dense check.
        boolean sameHeight = Math.abs(candidate.minY - currentFloorY) <= SUPPORT_EPSILON;
        boolean containsLiquid = scorpion.level().containsAnyLiquid(candidate);
        boolean collisionFree = scorpion.level().noCollision(scorpion, candidate);
        // A 5x5 grid gives 25 samples. Because the grid size is also passed as the tier count, the
        // five most forward samples are marked as leading.
        int sampleGridSize = 5;
        double[] tops = sampleSupportTopHeights(candidate, currentFloorY, sampleGridSize);
        double[] forward = sampleForwardOffsets(candidate, forwardX, forwardZ, sampleGridSize);
        boolean[] leadingSamples = selectLeadingSamples(
                forwardX, forwardZ, forward, sampleGridSize);
        boolean accepted = sameHeight
                && collisionFree
                && ScorpionSupportPolicy.acceptsBoundedProjectedSupport(
                currentFloorY, candidate.minY, MAX_DROP_BLOCKS, tops, leadingSamples);
        // The band counts are reported only and do not affect accepted. For floor 64 and a level
        // candidate, the band is [62.70, 64.05].
        double minimumSupport = currentFloorY - MAX_DROP_BLOCKS - SUPPORT_EPSILON;
        double maximumSupport = candidate.minY + SUPPORT_EPSILON;
        int inBand = 0;
        int leadingInBand = 0;
        for (int i = 0; i < tops.length; i++) {
            double top = tops[i];
            if (!Double.isFinite(top) || top < minimumSupport || top > maximumSupport) {
                continue;
            }
            inBand++;
            if (leadingSamples[i]) {
                leadingInBand++;
            }
        }
        return new DenseSupportProbe(tops, leadingSamples, collisionFree,
                containsLiquid, sameHeight, inBand, leadingInBand, accepted);
    }

    private record DenseSupportProbe(double[] supportTopHeights,
                                     boolean[] leadingSamples,
                                     boolean collisionFree,
                                     boolean containsLiquid,
                                     boolean sameHeight,
                                     int inBand,
                                     int leadingInBand,
                                     boolean accepted) {}

    private boolean hasFloorContact(AABB current) {
        // Shapes.collide returns how far the box can move down the 0.001 probe. Unobstructed, it
        // returns -0.001 and contact is false. Resting on a block returns 0, and hovering 0.0005
        // above returns -0.0005, which counts as contact.
        AABB probe = current.expandTowards(0.0, -FLOOR_CONTACT_PROBE, 0.0);
        double allowedDown = Shapes.collide(Direction.Axis.Y, current,
                scorpion.level().getBlockCollisions(scorpion, probe),
                -FLOOR_CONTACT_PROBE);
        return allowedDown > -0.0009999;
    }

    private SupportProbe inspectFootprint(AABB candidate, double currentFloorY,
                                          double forwardX, double forwardZ) {
        // Sample points are inset by 0.05 on each edge plus the center, in x-major order. This is
        // the same order sampleSupportTopHeights uses with three samples, so index i in tops and
        // in currentTops refers to the same grid cell.
        double minX = candidate.minX + SUPPORT_EPSILON;
        double maxX = candidate.maxX - SUPPORT_EPSILON;
        double minZ = candidate.minZ + SUPPORT_EPSILON;
        double maxZ = candidate.maxZ - SUPPORT_EPSILON;
        double centerX = (candidate.minX + candidate.maxX) * 0.5;
        double centerZ = (candidate.minZ + candidate.maxZ) * 0.5;
        double[] xs = {minX, centerX, maxX};
        double[] zs = {minZ, centerZ, maxZ};
        double[] tops = new double[xs.length * zs.length];
        double[] forward = new double[tops.length];
        boolean[] trailingSamples = new boolean[tops.length];
        double projectedCenterX = (candidate.minX + candidate.maxX) * 0.5;
        double projectedCenterZ = (candidate.minZ + candidate.maxZ) * 0.5;
        int index = 0;
        for (double x : xs) {
            for (double z : zs) {
                tops[index] = findSupportTop(x, z, candidate.minY, currentFloorY);
                double relativeX = x - projectedCenterX;
                double relativeZ = z - projectedCenterZ;
                // Signed distance of the sample ahead of the box center. For a 1-wide box moving
                // +X, the max-X samples score 0.45 and are the three chosen as leading.
                forward[index] = relativeX * forwardX + relativeZ * forwardZ;
                index++;
            }
        }
        // The current hull's own support tops let ScorpionSupportPolicy correct the reference
        // floor away from the raw getY().
        double[] currentTops = sampleSupportTopHeights(
                scorpion.getBoundingBox(), currentFloorY);
        double referenceFloorY = ScorpionSupportPolicy.correctedReferenceFloor(
                currentFloorY, currentTops);
        boolean[] leadingSamples = selectLeadingSamples(forwardX, forwardZ, forward);
        // Trailing samples are those not leading, and only when there is a travel direction. With
        // a zero direction both masks stay all false.
        boolean hasDirection = Math.abs(forwardX) > SUPPORT_EPSILON
                || Math.abs(forwardZ) > SUPPORT_EPSILON;
        for (int i = 0; i < trailingSamples.length; i++) {
            trailingSamples[i] = hasDirection && !leadingSamples[i];
        }
        // maxUpStep is clamped at 0 so a negative value cannot reach the policy.
        boolean accepted = ScorpionSupportPolicy.acceptsMixedHeights(
                currentFloorY, referenceFloorY, candidate.minY,
                Math.max(0.0, scorpion.maxUpStep()), MAX_DROP_BLOCKS, tops, trailingSamples);
        return new SupportProbe(tops, currentTops, referenceFloorY,
                leadingSamples, trailingSamples, accepted);
    }

    private record SupportProbe(double[] projectedSupportTopHeights,
                                double[] currentSupportTopHeights,
                                double referenceFloor,
                                boolean[] leadingSamples,
                                boolean[] trailingSamples,
                                boolean supportAccepted) {}

    private CollisionProbe inspectCollisions(AABB candidate) {
        int shapeCount = 0;
        int aabbCount = 0;
        List<AABB> boxes = new ArrayList<>(64);
        for (VoxelShape shape : scorpion.level().getBlockCollisions(scorpion, candidate)) {
            shapeCount++;
            for (AABB collisionBox : shape.toAabbs()) {
                aabbCount++;
                // Every shape and box is counted, but only the first 64 boxes are kept for output.
                if (boxes.size() < 64) {
                    boxes.add(collisionBox);
                }
            }
        }
        int entityCount = scorpion.level().getEntityCollisions(scorpion, candidate).size();
        return new CollisionProbe(shapeCount, aabbCount, boxes, entityCount);
    }

    private record CollisionProbe(int blockShapeCount,
                                  int blockAabbCount,
                                  List<AABB> blockAabbs,
                                  int entityCollisionCount) {}

    private static void appendJsonNumber(StringBuilder json, double value) {
        // JSON has no NaN or Infinity literal, so non-finite values such as missing support tops
        // are written as null.
        if (Double.isFinite(value)) {
            json.append(Double.toString(value));
        } else {
            json.append("null");
        }
    }

    private static void appendJsonArray(StringBuilder json, double[] values) {
        json.append('[');
        // A null array is written as an empty JSON array.
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    json.append(',');
                }
                appendJsonNumber(json, values[i]);
            }
        }
        json.append(']');
    }

    private static void appendJsonArray(StringBuilder json, boolean[] values) {
        json.append('[');
        // A null array is written as an empty JSON array.
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    json.append(',');
                }
                json.append(values[i]);
            }
        }
        json.append(']');
    }

    private static void appendJsonAabbs(StringBuilder json, List<AABB> values) {
        json.append('[');
        // A null list is written as an empty JSON array.
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    json.append(',');
                }
                appendJsonAabb(json, values.get(i));
            }
        }
        json.append(']');
    }

    private static void appendJsonAabb(StringBuilder json, AABB value) {
        // A null box is written as JSON null.
        if (value == null) {
            json.append("null");
            return;
        }
        json.append("{\"minX\":");
        appendJsonNumber(json, value.minX);
        json.append(",\"minY\":");
        appendJsonNumber(json, value.minY);
        json.append(",\"minZ\":");
        appendJsonNumber(json, value.minZ);
        json.append(",\"maxX\":");
        appendJsonNumber(json, value.maxX);
        json.append(",\"maxY\":");
        appendJsonNumber(json, value.maxY);
        json.append(",\"maxZ\":");
        appendJsonNumber(json, value.maxZ);
        json.append('}');
    }

    private double[] sampleSupportTopHeights(AABB candidate, double currentFloorY) {
        // Uses a three-sample grid edge, giving nine heights.
        return sampleSupportTopHeights(candidate, currentFloorY, LEADING_SAMPLE_COUNT);
    }

    private double[] sampleSupportTopHeights(
            AABB candidate, double currentFloorY, int sampleGridSize) {
        // Heights are stored x-major, so index = xIndex * gridSize + zIndex. sampleForwardOffsets
        // uses the same layout.
        double[] xSamples = sampleAxis(candidate.minX, candidate.maxX, sampleGridSize);
        double[] zSamples = sampleAxis(candidate.minZ, candidate.maxZ, sampleGridSize);
        double[] heights = new double[sampleGridSize * sampleGridSize];
        int index = 0;
        for (double x : xSamples) {
            for (double z : zSamples) {
                heights[index++] = findSupportTop(x, z, candidate.minY, currentFloorY);
            }
        }
        return heights;
    }

    private double[] sampleForwardOffsets(AABB candidate, double forwardX, double forwardZ,
                                          int sampleGridSize) {
        // Same points and order as sampleSupportTopHeights, so offsets[i] and heights[i] describe
        // one sample.
        double[] xSamples = sampleAxis(candidate.minX, candidate.maxX, sampleGridSize);
        double[] zSamples = sampleAxis(candidate.minZ, candidate.maxZ, sampleGridSize);
        double centerX = (candidate.minX + candidate.maxX) * 0.5;
        double centerZ = (candidate.minZ + candidate.maxZ) * 0.5;
        double[] offsets = new double[sampleGridSize * sampleGridSize];
        int index = 0;
        for (double x : xSamples) {
            for (double z : zSamples) {
                offsets[index++] = (x - centerX) * forwardX + (z - centerZ) * forwardZ;
            }
        }
        return offsets;
    }

    private static double[] sampleAxis(double min, double max, int sampleCount) {
        // Samples are evenly spaced and include both inset ends. For min 0, max 1 and count 5 they
        // are 0.05, 0.275, 0.5, 0.725 and 0.95. A count of 0 returns an empty array.
        double start = min + SUPPORT_EPSILON;
        double end = max - SUPPORT_EPSILON;
        double[] values = new double[sampleCount];
        if (sampleCount == 1) {
            values[0] = (start + end) * 0.5;
            return values;
        }
        for (int index = 0; index < sampleCount; index++) {
            values[index] = start + (end - start) * index / (sampleCount - 1.0);
        }
        return values;
    }

    /** Marks the three samples furthest along the travel direction. */
    static boolean[] selectLeadingSamples(double forwardX, double forwardZ,
                                          double[] forwardOffsets) {
        // Package-visible form that always marks three samples.
        return selectLeadingSamples(
                forwardX, forwardZ, forwardOffsets, LEADING_SAMPLE_COUNT);
    }

    private static boolean[] selectLeadingSamples(double forwardX, double forwardZ,
                                                  double[] forwardOffsets, int tierCount) {
        // Null or empty offsets yield an empty mask.
        if (forwardOffsets == null || forwardOffsets.length == 0) {
            return new boolean[0];
        }
        boolean[] selected = new boolean[forwardOffsets.length];
        // Without a travel direction no sample is leading.
        if (Math.abs(forwardX) <= SUPPORT_EPSILON && Math.abs(forwardZ) <= SUPPORT_EPSILON) {
            return selected;
        }
        int tiers = Math.min(tierCount, forwardOffsets.length);
        // Each pass marks the largest unmarked finite offset. The strict comparison breaks ties in
        // favor of the lowest index, non-finite offsets are never picked, and fewer marks result
        // when finite offsets run out.
        for (int tier = 0; tier < tiers; tier++) {
            int best = -1;
            for (int i = 0; i < forwardOffsets.length; i++) {
                if (!selected[i] && Double.isFinite(forwardOffsets[i])
                        && (best < 0 || forwardOffsets[i] > forwardOffsets[best])) {
                    best = i;
                }
            }
            if (best < 0) {
                break;
            }
            selected[best] = true;
        }
        return selected;
    }

    /** Returns the local top of block collision within the permitted fall window. */
    private double findSupportTop(double x, double z, double candidateFloorY,
                                  double currentFloorY) {
        // The scan runs from the block just below the candidate floor down to one block beneath
        // the drop limit. For candidate and current floor 64, it covers y 63, 62 and 61.
        int highestY = Mth.floor(candidateFloorY - SUPPORT_EPSILON);
        int lowestY = Mth.floor(currentFloorY - MAX_DROP_BLOCKS) - 1;
        double highest = Double.NEGATIVE_INFINITY;
        CollisionContext context = CollisionContext.of(scorpion);
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        for (int blockY = highestY; blockY >= lowestY; blockY--) {
            BlockPos pos = new BlockPos(blockX, blockY, blockZ);
            BlockState state = scorpion.level().getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(scorpion.level(), pos, context);
            // surfaceTopAt returns a world-space height, not an offset.
            double topOffset = surfaceTopAt(shape, pos, x, z);
            if (!Double.isFinite(topOffset)) {
                continue;
            }
            double top = topOffset;
            // The scan keeps the maximum over the whole column instead of stopping at the first
            // hit. Tops above candidateFloorY + 0.05 are ignored, and the result stays negative
            // infinity when nothing qualifies.
            if (top <= candidateFloorY + SUPPORT_EPSILON && top > highest) {
                highest = top;
            }
        }
        return highest;
    }

    /** Filters the actual AABB list to boxes covering the sample before taking their maximum top. */
    private double surfaceTopAt(VoxelShape shape, BlockPos pos, double x, double z) {
        if (shape.isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        // Collision boxes are in block-local coordinates, so the sample is shifted into them. Each
        // box is tested with a 0.05 horizontal tolerance. Example: a box with maxY 0.5 at y 63
        // gives 63.5.
        double localX = x - pos.getX();
        double localZ = z - pos.getZ();
        double top = Double.NEGATIVE_INFINITY;
        for (AABB box : shape.toAabbs()) {
            if (localX >= box.minX - SUPPORT_EPSILON
                    && localX <= box.maxX + SUPPORT_EPSILON
                    && localZ >= box.minZ - SUPPORT_EPSILON
                    && localZ <= box.maxZ + SUPPORT_EPSILON) {
                top = Math.max(top, pos.getY() + box.maxY);
            }
        }
        return top;
    }

    private void stopHorizontalMotion() {
        // Forward and strafe input are zeroed along with horizontal velocity. Vertical velocity is
        // kept so falling and jumping continue.
        scorpion.setZza(0.0F);
        scorpion.setXxa(0.0F);
        Vec3 motion = scorpion.getDeltaMovement();
        scorpion.setDeltaMovement(0.0, motion.y, 0.0);
    }

    /** Clears only the caller's current request so stale cancellations cannot erase newer intent. */
    public boolean clearCommand(MovementOwner requestedOwner) {
        // Unlike release, this keeps the caller as owner. Lower-priority requests and the
        // inherited setWantedPosition path therefore stay blocked.
        if (!isOwner(movementOwner, requestedOwner)) {
            return false;
        }
        clearCommand();
        return true;
    }

    private void clearCommand() {
        // Resetting to WAIT means the next tick stops motion as well, unless a new request arrives
        // first.
        operation = Operation.WAIT;
        persistentRequest = false;
        waypointRequest = false;
        stopHorizontalMotion();
    }
}
