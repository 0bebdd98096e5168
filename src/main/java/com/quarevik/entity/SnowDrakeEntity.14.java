package com.quarevik.entity;
import com.quarevik.combat.AuthoredBossControl;
import com.quarevik.network.DrakeIcePayload;
import com.quarevik.registry.SnowDrakeSounds;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public final class SnowDrakeEntity extends Monster implements GeoEntity, AuthoredBossControl {

    private int attackCooldown = 20;
    private int chargeCooldown = 160;
    private int roarCooldown;
    private int layerCooldown = 30;
    private int pivotCooldown = 20;
    private int pounceCooldown = 120;
    private boolean pounceLanded;
    private boolean engaged;
    private boolean pendingRoar;

    private SnowDrakeAction lastAttack = SnowDrakeAction.LOCOMOTION;
    private int iceCooldown = 35;
    private boolean enraged;
    private int ploughCooldown = 80;
    // Walls are planned as explicit (anchor, axis) pairs.
    private record PlannedWall(BlockPos anchor, Direction.Axis axis) {}

    // An ice formation waiting to rise at tick `rise`; a positive `life` overrides the kind's lifetime.
    private record Rising(
            DrakeIceField.Kind kind,
            BlockPos anchor,
            Direction.Axis axis,
            float yaw,
            long rise,
            BlockPos origin,
            int seed,
            Vec3 from,
            int slot,
            int life
    ) {

        Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis, long rise, BlockPos origin, int seed, Vec3 from) {
            this(kind, anchor, axis, DrakeIceField.axisYaw(axis), rise, origin, seed, from, -1, 0);
        }

        Rising(DrakeIceField.Kind kind, BlockPos anchor, Direction.Axis axis, float yaw, long rise, BlockPos origin,
               int seed, Vec3 from, int slot) {
            this(kind, anchor, axis, yaw, rise, origin, seed, from, slot, 0);
        }

        int lifetime() {
            return life > 0 ? life : kind.lifetime;
        }
    }

    // What an ICE_RAISE cast raises.
    private enum RaiseKind {WALLS, PRISON, BARRAGE, HEDGE}

    private enum BreathAim {DIRECT, FORMATION, PRISON}

    private List<PlannedWall> wallPlan = List.of();
    private RaiseKind raiseKind = RaiseKind.WALLS;
    private final List<Rising> rising = new ArrayList<>();
    private int breathCooldown = 100;
    private int stampCooldown = 40;
    private int shoveCooldown = 200;
    private int prisonCooldown = 300;
    // Where the next ice stamp aims.
    private Vec3 stampAim;
    private final SnowDrakeBreath breath = new SnowDrakeBreath(this);
    private final DrakeSpikes spikes = new DrakeSpikes(this);
    private final DrakeChill chill = new DrakeChill(this);

    final SnowDrakeUltimate ultimate = new SnowDrakeUltimate(this);
    private boolean ringPending;
    private int ringPendingTicks;
    private int ringCooldown = 200;
    // Formation id a body slam crashes through: 0 for none, -1 while no slam is being set up.
    private long slamWall = -1L;
    private String slamWhy = "";
    private int slamCooldown = 120;

    // A multi-step ice combo in progress.
    private enum Combo {NONE, VOLLEY, BIND, BARRAGE, HEDGE}

    private Combo combo = Combo.NONE;
    private int comboStep;
    private int volleyCooldown = 140;
    private int bindCooldown = 240;
    private int barrageCooldown = 200;
    private int hedgeCooldown = 180;

    // One barrage eruption: the tick it cracks and the tick its ice rises.
    private record Eruption(long crack, long rise) {
    }

    private final List<Eruption> eruptions = new ArrayList<>();
    private Vec3 lastEruption;
    private int tailFlingCooldown = 100;
    private int chestCounterCooldown;

    // Lays lances from the claw toward the target: a straight line, or when binding a zigzag
    // capped by a shackle at the predicted spot.
    private void lanceRun(Vec3 claw, boolean bind) {
        LivingEntity target = lockedTarget();
        if (target == null) return;
        long now = level().getGameTime();
        Vec3 flat = target.position().subtract(claw).multiply(1, 0, 1);
        double length = flat.length();
        if (length < 1.5) return;
        int travel = (int) Math.round(length / 0.8);
        Vec3 aim = predict(target, travel + 1);
        Vec3 dir = aim.subtract(claw).multiply(1, 0, 1);
        double reach = Math.max(2, dir.length());
        dir = dir.normalize();
        Vec3 from = claw.add(dir.scale(0.6));
        if (bind) {
            Vec3 end = aim.subtract(dir.scale(1.2));
            boolean close = (aim.x - from.x) * dir.x + (aim.z - from.z) * dir.z - 1.2
                    < 0.8; // already almost at the target - no zigzag needed
            List<DrakeSpikes.Spike> laid = close ? List.of()
                    : spikes.zigzag(from, end, 0.8, 0.85, now + 1, 1, 1.1, 1.9, 110, 0);
            long arrive = now + 2 + laid.size();
            if (close || !laid.isEmpty() && laid.getLast().base.distanceTo(end) < 1.8) {
                spikes.shackle(aim, arrive, 52);
            }
        } else {
            spikes.line(from, claw.add(dir.scale(reach + 3.5)), 0.85, now + 1, 0.8, 1, 2.5, 34, 0);
        }
        spikes.flush();
        playAt(claw, SnowDrakeSounds.COLD_LINE.get(), 2f, bind ? 1.35f : 1.15f);
        SnowDrakeAiLog.event(this, "lances", getAction(), target,
                (bind ? "zigzag" : "line") + String.format(Locale.ROOT, " %.1f blocks", reach));
    }

    // Starts the combo's next step after `action`; false ends the combo.
    private boolean continueCombo(SnowDrakeAction action) {
        LivingEntity target = lockedTarget();
        switch (combo) {
            case VOLLEY -> {
                if (target == null) break;
                SnowDrakeTactics.Local local = SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), getYRot());
                boolean next = action == SnowDrakeAction.ICE_STAMP_L ||
                        enraged && comboStep == 1 && action == SnowDrakeAction.SLAM_R;
                if (!next || local.distance() > 16 || Math.abs(local.angle()) > 70) break;
                SnowDrakeAction slam = action == SnowDrakeAction.ICE_STAMP_L ? SnowDrakeAction.SLAM_R : SnowDrakeAction.SLAM_L;
                comboStep++;
                lastAttack = slam;
                begin(slam, 6, 0);
                return true;
            }
            case BIND -> {
                // A bound target gets a gust at its feet.
                if (target == null || action != SnowDrakeAction.ICE_STAMP_L) break;
                combo = Combo.NONE;
                startGust(target, null, "at the shackled feet");
                breathCooldown = enraged ? 180 : 240;
                return true;
            }
            case HEDGE -> {
                // After the hedge rises, a body slam follows toward the target's side.
                if (action != SnowDrakeAction.ICE_RAISE || target == null || !SnowDrakeAction.BODY_SLAM_L.authored())
                    break;
                SnowDrakeTactics.Local local = SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), getYRot());
                boolean chestFollowUp = hedgeRound && SnowDrakeTactics.underChest(local);
                if ((chestFollowUp || !(Math.abs(local.angle()) > 70)) && !(local.distance() > 12)) {
                    SnowDrakeAction slam = local.right() > 0 ? SnowDrakeAction.BODY_SLAM_R : SnowDrakeAction.BODY_SLAM_L;
                    slamWall = 0;
                    slamWhy = "through its hedge";
                    begin(slam, 6, 0);
                    slamStarted(slam);
                    slamWall = -1L;
                    comboStep = 1;
                    return true;
                }
            }
            default -> {
            }
        }
        combo = Combo.NONE;
        return false;
    }

    private boolean startBarrage(LivingEntity target) {
        DrakeIceField field = DrakeIceField.get((ServerLevel) level());
        // Without room for the barrage's formations, it falls back to lances.
        barrageLances = field.count(getUUID()) + 18 > 192;
        combo = Combo.BARRAGE;
        raiseKind = RaiseKind.BARRAGE;
        wallPlan = List.of();
        lastAttack = SnowDrakeAction.ICE_RAISE;
        barrageCooldown = enraged ? 260 : 340;
        iceCooldown = Math.max(iceCooldown, 60);
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.ICE_RAISE, target,
                barrageLances ? "lance barrage" : "pillar barrage");
        start(SnowDrakeAction.ICE_RAISE);
        return true;
    }

    private boolean barrageLances;
    private boolean hedgeRound;

    // Queues the barrage's eruptions, one every seven ticks.
    private void scheduleBarrage(Vec3 claws, long now) {
        int count = enraged ? 6 : 5;
        eruptions.clear();
        for (int k = 0; k < count; k++) {
            eruptions.add(new Eruption(now + 2 + 7L * k, now + 8 + 7L * k));
        }
        lastEruption = claws;
        combo = Combo.NONE;
    }

    // Fires due eruptions as pillars near the predicted target, or as lance clusters where no
    // pillar fits; a lost or distant target cancels the rest.
    private void tickEruptions() {
        long now = level().getGameTime();
        ServerLevel server = (ServerLevel) level();
        Iterator<Eruption> it = eruptions.iterator();
        while (it.hasNext()) {
            Eruption e = it.next();
            if (now < e.crack()) continue;
            it.remove();
            LivingEntity target = validTarget(getTarget()) ? getTarget() : null;
            if (target == null || target.distanceTo(this) > 24) {
                eruptions.clear();
                return;
            }
            Vec3 aim = predict(target, (int) (e.rise() - now));
            BlockPos anchor = null;
            // Try the predicted spot first, then rings around it.
            for (double r : barrageLances ? new double[0] : new double[]{0, 1.5, 2.7}) {
                for (int i = 0, n = r == 0 ? 1 : 8; i < n && anchor == null; i++) {
                    anchor = pillarAt(aim.add(SnowDrakeTactics.offset(i * 45, r, 0)), target);
                }
                if (anchor != null) break;
            }
            // Each eruption trails from the previous one when it is near, else from the drake.
            int seed = random.nextInt();
            Vec3 from = lastEruption != null && lastEruption.distanceTo(aim) < 12 ? lastEruption : position();
            if (anchor == null) {
                Vec3 spot = spikes.ground(aim);
                if (spot == null) continue;
                DrakeIcePayload.sendNear(server, from, 64, DrakeIcePayload.coldLine(
                        DrakeIceField.Kind.PILLAR, BlockPos.containing(spot.x, spot.y + 0.01, spot.z), Direction.Axis.X,
                        from, e.rise(), -1 - Math.abs(seed % 1000)));
                spikes.cluster(spot, e.rise(), 46);
                spikes.flush();
                lastEruption = spot;
                continue;
            }
            DrakeIcePayload.sendNear(server, from, 64, DrakeIcePayload.coldLine(
                    DrakeIceField.Kind.PILLAR, anchor, Direction.Axis.X, from, e.rise(), seed));
            rising.add(new Rising(DrakeIceField.Kind.PILLAR, anchor, Direction.Axis.X,
                    DrakeIceField.axisYaw(Direction.Axis.X), e.rise(), blockPosition(), seed, from, -1, 70));
            lastEruption = Vec3.atBottomCenterOf(anchor);
        }
    }

    private void startHedge(LivingEntity target, boolean round) {
        combo = Combo.HEDGE;
        comboStep = 0;
        raiseKind = RaiseKind.HEDGE;
        wallPlan = List.of();
        hedgeRound = round;
        lastAttack = SnowDrakeAction.ICE_RAISE;
        hedgeCooldown = enraged ? 260 : 340;
        SnowDrakeAiLog.event(this, "plan", SnowDrakeAction.ICE_RAISE, target,
                round ? "lance burst under the chest" : "lance hedge");
        start(SnowDrakeAction.ICE_RAISE);
    }

    // Raises lances in a disc around the drake, or in an arc on the side the target is on.
    private void raiseHedge(long now) {
        Vec3 centre = position();
        float yaw = getYRot();
        if (hedgeRound) {
            spikes.disc(centre, 2.9, yaw, now + 1, 0.9, 1.3, 2.2, 70, 4);
        } else {
            LivingEntity target = lockedTarget();
            SnowDrakeTactics.Local local = target == null ? null
                    : SnowDrakeTactics.local(target.getX() - getX(), target.getZ() - getZ(), yaw);
            boolean fromRight = local != null && local.right() < 0;
            float a = yaw + (fromRight ? 85 : -85);
            float b = yaw + (fromRight ? -85 : 85);
            double radius = local == null ? 3.5 : Math.clamp(Math.hypot(local.forward() - 1, local.right()), 2.6, 4.6);
            spikes.arc(centre.add(SnowDrakeTactics.offset(yaw, 1, 0)), radius,
                    a, b, 11, now + 1, 1.1, 1.5, 2.6, 70, 4);
        }
        spikes.flush();
        playAt(centre, SnowDrakeSounds.COLD_LINE.get(), 2.2f, 0.9f);
    }

    // ---- Lab test hooks ----
    private boolean labVolley() {
        if (getTarget() == null) return false;
        startCombo(Combo.VOLLEY, getTarget(), "lab");
        return true;
    }

    private boolean labBind() {
        if (getTarget() == null) return false;
        startCombo(Combo.BIND, getTarget(), "lab");
        return true;
    }

    private boolean labBarrage() {
        return getTarget() != null && startBarrage(getTarget());
    }

    private boolean labHedge() {
        if (getTarget() == null) return false;
        startHedge(getTarget(), distanceTo(getTarget()) < 3.5);
        return true;
    }

    // Targets the nearest living entity of the given type within 48 blocks.
    private boolean labTargetNearest(String type) {
        ResourceLocation key = ResourceLocation.tryParse(type);
        if (key == null) return false;
        LivingEntity best = null;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(48),
                e1 -> e1 != this && e1.isAlive()
                        && BuiltInRegistries.ENTITY_TYPE.getKey(e1.getType()).equals(key))) {
            if (best == null || e.distanceToSqr(this) < best.distanceToSqr(this)) best = e;
        }
        if (best == null) return false;
        setTarget(best);
        return true;
    }

    private boolean labChillTarget(int times) {
        if (getTarget() == null) return false;
        for (int i = 0; i < times; i++) chill.chillBody(getTarget(), level().getGameTime());
        return true;
    }

    private boolean labLanceAhead(double forward, double right) {
        return labLanceChilled(position().add(SnowDrakeTactics.offset(getYRot(), forward, right)));
    }

    private boolean labPlough() {
        if (getTarget() == null || !SnowDrakeAction.PLOUGH_START.authored()) return false;
        return startPlough(getTarget(), "lab");
    }

    private boolean labGustAtCover() {
        LivingEntity target = getTarget();
        if (target == null) return false;
        DrakeIceField.Formation cover = coverToGust(target);
        return cover != null && startGust(target, cover, "lab: the cover");
    }

    private void labChillBody(LivingEntity victim) {
        chill.chillBody(victim, level().getGameTime());
    }

    // Chills every formation the drake owns; returns how many.
    private int labChillAll(float amount, float pushYaw) {
        int n = 0;
        for (DrakeIceField.Formation f : DrakeIceField.get((ServerLevel) level()).formations(getUUID())) {
            chill.set(f, amount, SnowDrakeTactics.offset(pushYaw, 1, 0), level().getGameTime());
            n++;
        }
        return n;
    }

    private boolean labChill(long id, float amount, float pushYaw) {
        DrakeIceField.Formation f = DrakeIceField.get((ServerLevel) level()).formation(id);
        if (f == null) return false;
        chill.set(f, amount, SnowDrakeTactics.offset(pushYaw, 1, 0), level().getGameTime());
        return true;
    }

    private boolean labTailFling() {
        tailFlingCooldown = 0;
        return getTarget() != null && chooseTailFling(getTarget());
    }

    private void labCoverAnswers() {
        tailFlingCooldown = 0;
        barrageCooldown = 0;
        breathCooldown = 0;
        attackCooldown = 0;
    }

    private int labLances() {
        return spikes.standing(level().getGameTime()).size();
    }

    // Places one lance at the spot now and primes it.
    private boolean labLanceChilled(Vec3 at) {
        long now = level().getGameTime();
        DrakeSpikes.Spike lance = spikes.add(spikes.newRun(), at, 1.9, 0, 0, now, 200, 0);
        if (lance == null) return false;
        spikes.flush();
        spikes.prime(lance, now);
        return true;
    }

    private boolean labRooted() {
        return getTarget() != null && spikes.isRooted(getTarget());
    }

    private int labGustTouches() {
        SnowDrakeBreath.Gust gust = breath.last();
        return gust == null ? 0 : gust.touches().size();
    }

    // Places a rampart from "x y z [yaw]".
    private boolean labRampart(String spec) {
        String[] p = spec.trim().split("\\s+");
        BlockPos at = new BlockPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        float yaw = p.length > 3 ? Float.parseFloat(p[3]) : 0;
        return DrakeIceField.get((ServerLevel) level()).placeFormation(getUUID(),
                DrakeIceField.Kind.RAMPART, at, Direction.Axis.X, yaw, blockPosition(), -1L,
                level().getGameTime() + DrakeIceField.Kind.RAMPART.lifetime, random.nextInt(), 0) != null;
    }

    private boolean labRing() {
        if (getTarget() == null) return false;
        ringPending = true;
        ringPendingTicks = 0;
        slamCooldown = 0;
        attackCooldown = 0;
        return true;
    }

    // Slams through the nearest owned wall or rampart, or with no wall if none stands.
    private boolean labSlam() {
        if (getTarget() == null) return false;
        DrakeIceField.Formation best = null;
        for (DrakeIceField.Formation f : DrakeIceField.get((ServerLevel) level()).formations(getUUID())) {
            if (f.kind != DrakeIceField.Kind.WALL && f.kind != DrakeIceField.Kind.RAMPART) continue;
            if (best == null || f.centre().distanceTo(position()) < best.centre().distanceTo(position())) best = f;
        }
        return beginSlam(best == null ? 0L : best.id, "lab");
    }

    private boolean raiseWallsFor(LivingEntity target) {
        List<PlannedWall> walls = planWalls(target);
        if (walls.isEmpty()) return false;
        startRaise(RaiseKind.WALLS, walls);
        return true;
    }

    private boolean raisePrisonFor(LivingEntity target) {
        if (!planPrison(target)) return false;
        startRaise(RaiseKind.PRISON, List.of());
        return true;
    }

    private boolean stampAt(LivingEntity target) {
        if (pillarAt(target.position(), target) == null) return false;
        stampAim = target.position();
        start(SnowDrakeAction.ICE_STAMP_L);
        return true;
    }

    // Breathes at the given formation if it exists, else straight at the target.
    private void breatheAt(LivingEntity target, long formation) {
        DrakeIceField.Formation f = formation == 0 ? null
                : DrakeIceField.get((ServerLevel) level()).formation(formation);
        BreathAim aim = f == null ? BreathAim.DIRECT
                : f.kind == DrakeIceField.Kind.PRISON ? BreathAim.PRISON : BreathAim.FORMATION;
        startBreath(aim, f == null ? 0L : formation, target);
    }

    private boolean shoveFor(LivingEntity target) {
        return beginShove(target, false);
    }

    // Pushes every cooldown far out so tests can trigger abilities one at a time.
    private void labQuiet() {
        engaged = true;
        pendingRoar = false;
        prisonCooldown = 4000;
        shoveCooldown = 4000;
        stampCooldown = 4000;
        breathCooldown = 4000;
        layerCooldown = 4000;
        chargeCooldown = 4000;
        iceCooldown = 4000;
        attackCooldown = 4000;
        slamCooldown = 4000;
        ringCooldown = 4000;
        pivotCooldown = 4000;
        ploughCooldown = 4000;
        tailFlingCooldown = 4000;
        hedgeCooldown = 4000;
        barrageCooldown = 4000;
        bindCooldown = 4000;
        volleyCooldown = 4000;
        pounceCooldown = 4000;
    }

    // The lab's POUNCE probe: take the leap at the current target if it is eligible now.
    private boolean labPounce() {
        LivingEntity target = getTarget();
        if (target == null || !SnowDrakeAction.POUNCE.authored() || !onGround()) return false;
        Vec3 land = pounceLanding(target, pounceAir());
        if (land == null || !pounceLane(position(), land)) return false;
        beginPounce(target, "lab");
        return true;
    }

    private boolean labDash() {
        if (getTarget() == null || !dashClip()) return false;
        slamWall = 0;
        slamWhy = "lab";
        start(SnowDrakeAction.BODY_SLAM_L);
        slamStarted(SnowDrakeAction.BODY_SLAM_L);
        return true;
    }

    private boolean labUlt() {
        return ultimate.labStart(validTarget(getTarget()) ? getTarget() : null);
    }

    private Map<String, Object> labUltInfo() {
        return ultimate.info();
    }

    private boolean labPounceLanded() {
        return pounceLanded;
    }

    private boolean labSpikeRing() {
        return spikeRingStanding();
    }

    private boolean labStart(String name) {
        SnowDrakeAction action = SnowDrakeAction.valueOf(name);
        if (action.authored() && getTarget() != null) {
            lastAttack = action;
            start(action);
            return true;
        }
        return false;
    }

    private boolean labWalls() {
        return getTarget() != null && raiseWallsFor(getTarget());
    }

    // Pushes every non-melee cooldown far out, leaving only the melee attacks.
    private void labMeleeOnly() {
        engaged = true;
        pendingRoar = false;
        ringCooldown = 4000;
        prisonCooldown = 4000;
        shoveCooldown = 4000;
        stampCooldown = 4000;
        breathCooldown = 4000;
        chargeCooldown = 4000;
        iceCooldown = 4000;
        roarCooldown = 4000;
        ploughCooldown = 4000;
        tailFlingCooldown = 4000;
        hedgeCooldown = 4000;
        barrageCooldown = 4000;
        bindCooldown = 4000;
        volleyCooldown = 4000;
        chestCounterCooldown = 4000;
        pounceCooldown = 4000;
    }

    // Raise one wall at an explicit ground anchor (lab / tests only): a wall that cannot be
    // placed there is refused.
    private boolean labRaiseWallAt(BlockPos anchor, String axis) {
        Direction.Axis a = axis.equalsIgnoreCase("Z") ? Direction.Axis.Z : Direction.Axis.X;
        if (!DrakeIceField.get((ServerLevel) level()).canPlace(getUUID(), DrakeIceField.Kind.WALL,
                anchor, a, blockPosition(), level().getGameTime() + 500, true)) {
            return false;
        }
        rising.add(new Rising(DrakeIceField.Kind.WALL, anchor.immutable(), a,
                level().getGameTime() + 4, blockPosition(), random.nextInt(), position()));
        return true;
    }

}
