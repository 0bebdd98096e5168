package com.quarevik.entity;

import com.quarevik.combat.AuthoredBossControl;
import com.quarevik.network.DrakeBreathPayload;
import com.quarevik.network.DrakeIcePayload;
import com.quarevik.registry.SnowDrakeSounds;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {

    private enum Mode { HOLD, APPROACH, STEP_AWAY }

    private final SnowDrakePartEntity[] parts;
    private boolean choosingRangedCandidate;

    private boolean wantRun;
    private boolean direct;
    private Vec3 pathTarget;
    private int pathAge;
    private float turnGoal = Float.NaN;
    private int approachBan;
    private double erratic;

    private void walkTo(Vec3 goal) {
        wantRun = false;
        if (getAction() != SnowDrakeAction.LOCOMOTION) return;
        pathAge++;
        boolean replan = pathTarget == null
                || goal.distanceToSqr(pathTarget) > 1.0
                || pathAge > 40
                || (!direct && getNavigation().isDone());
        if (replan) {
            pathTarget = goal;
            pathAge = 0;
            Path path = getNavigation().createPath(goal.x, goal.y, goal.z, 0);
            direct = path == null || !getNavigation().moveTo(path, 1.0);
            if (direct) getNavigation().stop();
            else if (!path.isDone()) {
                Vec3 next = path.getNextEntityPos(this);
                getMoveControl().setWantedPosition(next.x, next.y, next.z, 1.0);
            }
        }
        if (direct || getNavigation().isDone())
            getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, 1.0);
    }

    private Vec3 terrainAim;
    private SnowDrakeAction lastAttack = SnowDrakeAction.LOCOMOTION;
    private boolean enraged;
    // TACTICS STATE
    // The cover formation the drake hides behind; a cover-only shove looks it up.
    private long hiddenFormation;
    private long smashFormation;
    private int hiddenTicks;
    private int breathCooldown = 100;
    private int shoveCooldown = 200;
    private boolean prisonFollowUp;
    private int prisonWait;
    private long prisonId;

    private enum BreathAim { DIRECT, FORMATION, PRISON }

    private BreathAim breathAim = BreathAim.DIRECT;
    private long breathFormation;
    private float breathYaw;
    private final SnowDrakeBreath breath = new SnowDrakeBreath(this);
    // SHOVE STATE
    // The formation being pushed.
    private long shoveFormation;
    private int shoveStage;
    private int shoveTicks;
    private int shoveTries;
    private int shoveFails;
    // Horizontal direction the formation is pushed in.
    private Vec3 shovePush = Vec3.ZERO;

    /**
     * Breathes into the prison holding the target, turning to face it first. Returns true while
     * the follow-up uses this tick.
     */
    private boolean tickPrisonFollowUp(LivingEntity target) {
        DrakeIceField.Formation prison = DrakeIceField.get((ServerLevel) level()).formation(prisonId);
        if (prison != null && prison.standing()) {
            // The target is no longer inside the prison.
            if (!prison.interior().inflate(0.3).intersects(target.getBoundingBox())) {
                prisonFollowUp = false;
                return false;
            }
            Vec3 c = prison.base();
            SnowDrakeTactics.Local local = SnowDrakeTactics.local(c.x - getX(), c.z - getZ(), getYRot());
            if (Math.abs(local.angle()) > 70.0) {
                standStill();
                startTurn(local.angle() > 0.0);
                return true;
            }
            prisonFollowUp = false;
            standStill();
            startBreath(BreathAim.PRISON, prison.id, target);
            return true;
        }
        // Wait up to 40 ticks for the prison to stand.
        if (prison == null || ++prisonWait > 40) prisonFollowUp = false;
        return prison != null;
    }

    /**
     * Starts the frost breath, aimed at the target directly, at a formation or at a prison.
     */
    private void startBreath(BreathAim aim, long formation, LivingEntity target) {
        lastAttack = SnowDrakeAction.FROST_BREATH;
        start(SnowDrakeAction.FROST_BREATH);
        breathAim = aim;
        breathFormation = formation;
        breathYaw = getYHeadRot();
        breath.reset();
        terrainAim = aim == BreathAim.DIRECT ? null : breathAimPoint(target);
        breathCooldown = enraged ? 220 : 280;
    }

    /** When the beam starts, from dedicated cues when the authored breath has them. */
    private static int breathStart(SnowDrakeMotion.Clip clip) {
        int v = clip.phaseStart("beam", -1);
        return v >= 0 ? v : clip.phaseStart("effect", 30);
    }

    /** When the beam stops, from dedicated cues when the breath has them, else at most 40 ticks after it starts. */
    private static int breathEnd(SnowDrakeMotion.Clip clip) {
        int v = clip.phaseEnd("beam", -1);
        return v >= 0 ? v : Math.min(clip.length() - 4, breathStart(clip) + 40);
    }

    /** Where the current breath aims: a point on the targeted formation, else the target's chest. */
    private Vec3 breathAimPoint(LivingEntity target) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        if (breathAim != BreathAim.DIRECT) {
            DrakeIceField.Formation f = field.formation(breathFormation);
            if (f != null) return breathAim == BreathAim.PRISON
                    ? f.base().add(0, 1.0, 0)
                    : f.base().add(0, Math.min(1.6, f.box().height() * 0.5), 0);
        }
        return target == null ? null : chest(target);
    }

    /** Keeps the head and the aimed beam pointing at the same place. */
    private void aimBreath(SnowDrakeMotion.Clip clip, int t, LivingEntity target) {
        Vec3 aim = breathAimPoint(target);
        if (aim == null) return;
        if (t < breathStart(clip)) {
            getLookControl().setLookAt(aim.x, aim.y, aim.z, 6.0F, 30.0F);
            breathYaw = getYHeadRot();
            return;
        }
        // Turn the beam toward the aim by at most 1.6 degrees a tick, within 50 degrees of the body.
        float want = SnowDrakeTactics.yawToward(aim.x - getX(), aim.z - getZ());
        float rel = Math.clamp(SnowDrakeTactics.wrap(want - getYRot()), -50.0F, 50.0F);
        float cur = Math.clamp(SnowDrakeTactics.wrap(breathYaw - getYRot()), -50.0F, 50.0F);
        cur += Math.clamp(rel - cur, -1.6F, 1.6F);
        breathYaw = getYRot() + cur;
        Vec3 along = getEyePosition().add(SnowDrakeTactics.offset(breathYaw, 8.0, 0));
        getLookControl().setLookAt(along.x, along.y, along.z, 360.0F, 90.0F);
        setYHeadRot(breathYaw);
    }

    /** Where the breath leaves the mouth on this frame. */
    private Vec3 mouth(SnowDrakeMotion.Clip clip, int t) {
        double[] m = clip.track("mouth", t);
        double[] weighted = clip.track("yaw_pivot", t);
        double[] neck = clip.point("neck_pivot");
        float off = SnowDrakeTactics.wrap(breathYaw - getYRot());
        // Rotate the mouth about the "yaw_pivot" track, or the neck pivot when the clip lacks it,
        // by the breath's offset from the body.
        double[] pivot = weighted != null ? weighted
                : neck == null ? null : new double[]{neck[1], neck[2], neck[3]};
        if (m != null && pivot != null) {
            double a = Math.toRadians(off);
            double df = m[0] - pivot[0];
            double dr = m[1] - pivot[1];
            double f = df * Math.cos(a) - dr * Math.sin(a);
            double r = df * Math.sin(a) + dr * Math.cos(a);
            return clipPoint(clip, t, pivot[0] + f, pivot[1] + r, m[2]);
        }
        double[] parts = clip.partsAt(Math.max(0, t));
        Vec3 head = parts == null ? getEyePosition() : clipPoint(clip, t, parts[0], parts[1], parts[2]);
        return head.add(SnowDrakeTactics.offset(breathYaw, 0.9, 0)).add(0, -0.25, 0);
    }

    /** Runs the breath: the inhale at the start, the beam between its cues, and its end right after. */
    private void tickBreath(SnowDrakeMotion.Clip clip, int t, LivingEntity target) {
        ServerLevel server = (ServerLevel) level();
        long now = server.getGameTime();
        int from = breathStart(clip);
        int to = breathEnd(clip);
        Vec3 mouth = mouth(clip, t);
        if (t == 0) {
            playAt(mouth, SnowDrakeSounds.BREATH_INHALE.get(), 2.2f, 1.0f);
            DrakeBreathPayload.sendNear(server, mouth, DrakeBreathPayload.quiet(getId(), 0, now, mouth));
        }
        if (t < from || t > to) {
            // Ends the breath on the tick after the beam.
            if (t == to + 1 && breath.last() != null) breath.end(server, mouth, now);
            return;
        }
        Vec3 aim = breathAimPoint(target);
        double[] dir = clip.track("mouth_dir", t);
        float head = dir == null ? -8F
                : (float) Math.toDegrees(Math.atan2(dir[2], Math.hypot(dir[0], dir[1])));
        float want = aim == null ? head : (float) Math.toDegrees(Math.atan2(
                aim.y - mouth.y, Math.hypot(aim.x - mouth.x, aim.z - mouth.z)));
        float pitch = Math.clamp(want, head - 10F, head + 10F);
        boolean strikes = t >= clip.phaseEnd("thrust", from);
        SnowDrakeBreath.Gust gust = breath.tick(
                server, mouth, breathYaw, pitch, now, t == from, strikes);

        // The start sounds once, then the beam rumble and the frost hiss every 8 ticks, offset
        // from each other.
        if (t == from) {
            playAt(mouth, SnowDrakeSounds.BREATH_START.get(), 2.6f, 1.0f);
            level().playSound(null, mouth.x, mouth.y, mouth.z,
                    SnowDrakeSounds.VOICE_BREATH.get(), SoundSource.HOSTILE, 2.6f, 1.0f);
        }
        if ((t - from) % 8 == 0) playAt(gust.mid(), SnowDrakeSounds.BREATH_BEAM.get(), 2.0f, 1.0f);
        if (!gust.touches().isEmpty() && (t - from) % 8 == 4)
            playAt(gust.touches().getFirst(), SnowDrakeSounds.BREATH_FROST.get(), 1.6f, 1.0f);
    }

    // ---- shove ----

    /**
     * Where the shove's paw lands relative to the body, from the authored clip when there is one.
     */
    private static double[] shoveTarget(DrakeIceField.Kind kind) {
        SnowDrakeAction action = SnowDrakeAction.SHOVE_L;
        double[] t = action.authored()
                ? action.clip().targets().get(kind == DrakeIceField.Kind.PILLAR
                ? "pillar_target" : "wall_target")
                : null;
        if (t != null) return new double[]{t[0], t[1] + 0.15};
        return kind == DrakeIceField.Kind.PILLAR
                ? new double[]{1.0, 2.55} : new double[]{0.8, 2.55};
    }

    /** The horizontal direction that pushes the formation toward the target; walls only along their normal. */
    private static Vec3 pushToward(DrakeIceField.Formation f, Vec3 target) {
        Vec3 rel = target.subtract(f.base()).multiply(1, 0, 1);
        if (f.kind == DrakeIceField.Kind.WALL) {
            Vec3 n = f.axis == Direction.Axis.X ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
            return rel.dot(n) >= 0 ? n : n.scale(-1);
        }
        return rel.lengthSqr() < 1.0e-6 ? Vec3.ZERO : rel.normalize();
    }

    /** The body yaw for a shove along {@code push}, a quarter turn from the push direction. */
    private static float shoveYaw(Vec3 push) {
        return SnowDrakeTactics.yawToward(push.z, -push.x);
    }

    /** Where the body must stand for the foot to land on the formation's target. */
    private Vec3 shoveStand(DrakeIceField.Formation f, Vec3 push) {
        double[] at = shoveTarget(f.kind);
        return f.base().subtract(SnowDrakeTactics.offset(shoveYaw(push), at[0], at[1]));
    }

    /**
     * Picks the nearest standing formation in line with the target to shove toward it, and plans
     * the approach. With {@code coverOnly} only the cover the drake hides behind counts.
     */
    private boolean beginShove(LivingEntity target, boolean coverOnly) {
        if (approachBan > 0 || erratic > 4) return false;
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        List<DrakeIceField.Formation> candidates = new ArrayList<>();
        if (coverOnly) {
            DrakeIceField.Formation f = field.formation(hiddenFormation);
            if (f != null) candidates.add(f);
        } else {
            candidates.addAll(field.formations(getUUID()));
        }
        DrakeIceField.Formation best = null;
        Vec3 bestPush = null;
        double bestDistance = Double.MAX_VALUE;
        for (DrakeIceField.Formation f : candidates) {
            // Prisons and ramparts are never shoved, nor formations about to expire.
            if (f.kind == DrakeIceField.Kind.PRISON || f.kind == DrakeIceField.Kind.RAMPART || !f.standing()
                    || f.expiresAt() - level().getGameTime() < 120) continue;
            Vec3 push = pushToward(f, target.position());
            if (push.lengthSqr() < 0.5) continue;
            // The target must stand ahead of the formation along the push, neither too near nor
            // too far, and close to its line.
            Vec3 rel = target.position().subtract(f.base()).multiply(1, 0, 1);
            double along = rel.dot(push);
            double aside = Math.abs(rel.x * push.z - rel.z * push.x);
            if (along < 3.0 || along > 10.0
                    || aside > (f.kind == DrakeIceField.Kind.WALL ? 2.4 : 1.2)) continue;
            Vec3 stand = shoveStand(f, push);
            if (groundAt(stand) == null) continue;
            // Skip stand spots where the body would overlap cells of the drake's occupying formations.
            AABB body = getBoundingBox().move(stand.subtract(position())).deflate(0.05);
            boolean blocked = false;
            for (DrakeIceField.Formation other : field.occupying(getUUID()))
                for (BlockPos cell : other.cells()) {
                    if (new AABB(cell).intersects(body)) {
                        blocked = true;
                        break;
                    }
                }
            if (blocked) continue;
            double distance = stand.distanceTo(position());
            // Nearest stand spot within 16 blocks; while choosing a ranged option it must also be
            // reachable, turns included, within 110 ticks.
            if (distance > 16.0 || distance >= bestDistance) continue;
            if (choosingRangedCandidate) {
                float travelYaw = SnowDrakeTactics.yawToward(stand.x - getX(), stand.z - getZ());
                double approachTicks = distance / (DrakeMoveControl.WALK * DrakeFrostFog.speedMultiplier(this))
                        + Math.abs(SnowDrakeTactics.wrap(travelYaw - getYRot())) / 3.0F
                        + Math.abs(SnowDrakeTactics.wrap(shoveYaw(push) - travelYaw)) / 1.875
                        + 8;
                if (approachTicks > 110) continue;
            }
            best = f;
            bestPush = push;
            bestDistance = distance;
        }
        if (best == null) return false;
        shoveFormation = best.id;
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.SHOVE_L, target,
                coverOnly ? "the cover it hides behind" : "a formation in line");
        shovePush = bestPush;
        shoveTries = 0;
        shoveTicks = 0;
        shoveStage = 0;
        field.extend(getUUID(), best.id, level().getGameTime() + 320);
        return true;
    }

    /**
     * Walks and turns into shoving position, then starts the shove. Returns false when the plan
     * is abandoned.
     */
    private boolean tickShoveApproach(LivingEntity target) {
        DrakeIceField.Formation f = DrakeIceField.get((ServerLevel) level()).formation(shoveFormation);
        DrakeMoveControl move = (DrakeMoveControl) moveControl;
        boolean lost = f == null || !f.standing();
        if (lost || ++shoveTicks > 260) {
            abandonShove();
            return false;
        }
        // Give up when the target has left the push line.
        Vec3 rel = target.position().subtract(f.base()).multiply(1, 0, 1);
        double along = rel.dot(shovePush);
        double aside = Math.abs(rel.x * shovePush.z - rel.z * shovePush.x);
        if (along < 2.0 || along > 12.0 || aside > 2.5) {
            abandonShove();
            return false;
        }
        float yaw = shoveYaw(shovePush);
        Vec3 stand = shoveStand(f, shovePush);
        Vec3 before = stand.subtract(SnowDrakeTactics.offset(yaw, 2.5, 0));
        Vec3 c = f.centre();
        getLookControl().setLookAt(c.x, c.y, c.z, 6.0F, 20.0F);
        double toStand = Math.hypot(stand.x - getX(), stand.z - getZ());
        switch (shoveStage) {
            case 0 -> {
                // Walk to a point 2.5 short of the stand spot until lined up behind it.
                SnowDrakeTactics.Local local = SnowDrakeTactics.local(
                        stand.x - getX(), stand.z - getZ(), yaw);
                boolean lined = local.forward() > 0.4 && local.forward() < 3.0
                        && Math.abs(local.right()) < 0.5;
                if (lined || Math.hypot(before.x - getX(), before.z - getZ()) < 0.7) {
                    shoveStage = 1;
                } else {
                    setMode(Mode.APPROACH);
                    walkTo(before);
                }
                return true;
            }
            case 1 -> {
                // Turn in place toward the stand spot, at most three times, then creep onto it.
                standStill();
                setMode(Mode.HOLD);
                float face = SnowDrakeTactics.yawToward(stand.x - getX(), stand.z - getZ());
                float turn = SnowDrakeTactics.wrap(face - getYRot());
                if (toStand > 0.15 && Math.abs(turn) > 3.0 && shoveTries < 3) {
                    shoveTries++;
                    turnGoal = face;
                    start(turn > 0 ? SnowDrakeAction.TURN_LOOP_L : SnowDrakeAction.TURN_LOOP_R);
                    return true;
                }
                shoveStage = 2;
                move.creep(stand);
                return true;
            }
            case 2 -> {
                getNavigation().stop();
                if (!move.creepDone()) {
                    move.creep(stand);
                    return true;
                }
                move.stopCreep();
                shoveStage = 3;
                shoveTries = 0;
                return true;
            }
            default -> {
                // Turn to the shove yaw once more in case the creep left us skewed, then shove.
                standStill();
                setMode(Mode.HOLD);
                float turn = SnowDrakeTactics.wrap(yaw - getYRot());
                if (Math.abs(turn) > 4.0 && shoveTries < 2) {
                    shoveTries++;
                    turnGoal = yaw;
                    start(turn > 0 ? SnowDrakeAction.TURN_LOOP_L : SnowDrakeAction.TURN_LOOP_R);
                    return true;
                }
                hiddenTicks = 0;
                lastAttack = SnowDrakeAction.SHOVE_L;
                long keep = shoveFormation;
                start(SnowDrakeAction.SHOVE_L);
                shoveFormation = keep;
                shoveStage = 4;
                shoveFails = 0;
                shoveCooldown = enraged ? 200 : 240;
                return true;
            }
        }
    }

    /**
     * The shove itself: during the contact frames, slides the formation once the paw touches it,
     * and drops the plan after the last contact frame either way.
     */
    private void tickShove(SnowDrakeMotion.Clip clip, int t) {
        if (shoveFormation == 0) return;
        double[] push = clip.push();
        int contact = push != null ? (int) push[0]
                : clip.hits().isEmpty() ? 14 : clip.hits().get(0).contact();
        if (t < contact) return;
        ServerLevel server = (ServerLevel) level();
        DrakeIceField.Formation f = DrakeIceField.get(server).formation(shoveFormation);
        if (f == null || t > contact + 4) {
            shoveFormation = 0;
            shoveStage = 0;
            return;
        }
        // Where the paw is this tick.
        Vec3 at = push != null ? clipPoint(clip, t, push[1], push[2], push[3])
                : position().add(SnowDrakeTactics.offset(getYRot(), 0.8, 1.6)).add(0, 1.1, 0);
        // Wait for the paw to touch, up to the last contact frame.
        Vec3 touch = closest(f.volume(), at);
        if (touch.distanceTo(at) > 0.8 && t < contact + 4) return;
        // Push horizontally.
        Vec3 dir = shovePush.lengthSqr() > 0.5 ? shovePush : SnowDrakeTactics.offset(getYRot(), 0, 1);
        dir = new Vec3(dir.x, 0, dir.z).normalize();
        if (DrakeIceSlideEntity.shove(server, this, f, dir, 0.55) != null) {
            mediumSounds(touch);
            playAt(touch, SnowDrakeSounds.SLIDE.get(), 2.0f, 1.0f);
            burst(new Vec3(touch.x, f.base().y, touch.z), 10);
        }
        shoveFormation = 0;
        shoveStage = 0;
    }

    /**
     * The wall smash: warns at the start, then during the contact frames shatters the wall once
     * the claws touch it and throws the pieces down the lane.
     */
    private void tickSmash(SnowDrakeMotion.Clip clip, int t) {
        ServerLevel server = (ServerLevel) level();
        DrakeIceField field = DrakeIceField.get(server);
        DrakeIceField.Formation wall = field.formation(smashFormation);
        int contact = clip.hits().isEmpty() ? 23 : clip.hits().get(0).contact();
        long now = server.getGameTime();
        if (t == 0 && wall != null) {
            // Keep the wall standing until after the slam and warn nearby players.
            field.extend(getUUID(), wall.id, now + contact + 40);
            Vec3 c = wall.centre();
            DrakeIcePayload.sendNear(server, new Vec3(c.x, c.y, c.z), 64,
                    DrakeIcePayload.warn(wall.id, wall.anchor, wall.axis, position(), now + contact));
            playAt(c, SnowDrakeSounds.WARN.get(), 1.8f, 1.0f);
        }
        // Where the paw is this tick.
        SnowDrakeMotion.Hit hit = clip.hits().isEmpty() ? null : clip.hits().get(0);
        SnowDrakeMotion.Sample sample = hit == null ? null : hit.at(t);
        Vec3 paw = sample != null
                ? clipPoint(clip, t, sample.forward(), sample.right(), sample.up())
                : wall != null ? wall.centre()
                : position().add(SnowDrakeTactics.offset(getYRot(), 3.5, 1.5)).add(0, 1.2, 0);
        // The whoosh plays a tick before the strike phase.
        if (t == clip.phaseStart("strike", contact - 3) - 1)
            playAt(paw, SnowDrakeSounds.WHOOSH.get(), 1.8f, 1.0f);
        if (t < contact || t > contact + 5 || smashFormation == 0) return;
        double[] w = clip.wallTarget();
        SnowDrakeMotion.Sample atContact = hit == null ? null : hit.at(contact);
        Vec3 claws = paw;
        if (w != null && sample != null && atContact != null)
            claws = clipPoint(clip, t, w[6] + sample.forward() - atContact.forward(),
                    w[7] + sample.right() - atContact.right(),
                    w[8] + sample.up() - atContact.up());
        // Strike only when the claws touch the wall, or on the last contact frame.
        boolean touching = wall == null
                || closest(wall.volume(), claws).distanceTo(claws) < 0.45;
        if (!touching && t < contact + 5) return;
        if (wall != null && field.shatterFormationNow(
                getUUID(), wall.id, DrakeIceField.Cause.SMASH) != null) {
            Vec3 normal = wall.axis == Direction.Axis.X ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
            Vec3 dir = wall.base().subtract(position()).dot(normal) >= 0
                    ? normal : normal.scale(-1);
            sendShatter(wall, claws, dir, 60F, 8F, DrakeIceField.Cause.SMASH);
            shatterSounds(claws, true);
            // Throw the broken pieces down the lane beyond the wall.
            flingPieces(wall.box(), dir, 8.5, 30, 1.2F, wall.id);
        } else {
            Vec3 ground = new Vec3(claws.x, getY(), claws.z);
            mediumSounds(ground);
            burst(ground, 16);
        }
        smashFormation = 0;
    }

    void flingPieces(Vec3 origin, Vec3 direction, double reach, double halfCone,
                                    float damage, long ignore) {
        flingPieces(new DrakeIceBox(origin, 0, 0, 0, 0), direction,
                reach, halfCone, damage, ignore);
    }
}
