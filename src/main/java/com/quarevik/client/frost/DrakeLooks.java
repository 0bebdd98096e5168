/*
 * Spawns client-side frost particles, decals and flipbook effects for snow drakes, driven by where
 * their animated bones are in the world. track turns on matrix tracking for the listed bones.
 * sample then copies each bone's world position into a per-drake State, which lives in a weak map
 * keyed by the entity. tick runs once per client tick. It prunes removed or other-level drakes,
 * fires footfall, body vapour, idle breath and per-action effects timed against the entity's clip
 * clock, and finally rolls the current positions into the previous-tick array. Bone velocities
 * come from the difference between those two arrays, and one-shot action effects fire when the
 * clip clock crosses a given tick. Each tick also gives every phantom returned by DrakeGhosts a
 * vapour and glow trail.
 */
package com.quarevik.client.frost;

import com.quarevik.client.DrakeFrostFogClient;
import com.quarevik.entity.SnowDrakeAction;
import com.quarevik.entity.SnowDrakeEntity;
import com.quarevik.entity.SnowDrakeMotion;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.joml.Vector3d;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public final class DrakeLooks {

    /**
     * Names of the bones read on each render. The order matters: sample stores bone i at index i
     * of State.bone, and the index constants below must point at the matching names.
     */
    static final String[] BONES = {
            "front_claw2_L", "front_claw2_R",
            "rear_claw2_L", "rear_claw2_R",
            "front_paw_L", "front_paw_R",
            "jaw", "head", "neck2",
            "chest", "hips",
            "tail1", "tail3", "tail5", "tail6"
    };

    /**
     * Indexes into BONES and into the State bone arrays. For example, CHEST = 9 selects "chest"
     * and TAIL6 = 14 selects "tail6".
     */
    static final int CLAW_FL = 0;
    static final int CLAW_FR = 1;
    static final int CLAW_RL = 2;
    static final int CLAW_RR = 3;
    static final int PAW_FL = 4;
    static final int PAW_FR = 5;
    static final int JAW = 6;
    static final int HEAD = 7;
    static final int NECK = 8;
    static final int CHEST = 9;
    static final int HIPS = 10;
    static final int TAIL1 = 11;
    static final int TAIL3 = 12;
    static final int TAIL5 = 13;
    static final int TAIL6 = 14;

    /**
     * Maps foot slot 0 to 3 onto the four claw bones. The planted, footY, footLow and footHigh
     * arrays are indexed by this slot, not by bone index. Slots 0 and 1 are the front claws, which
     * feet uses to give front footfalls full weight.
     */
    private static final int[] FEET = {CLAW_FL, CLAW_FR, CLAW_RL, CLAW_RR};

    /**
     * Per-drake memory shared by sample, which writes bone and frame, and by tick and its helpers,
     * which read and update everything else.
     */
    private static final class State {
        /**
         * Latest sampled world position per bone. An entry stays null until the bone has been
         * found in a model at least once.
         */
        final Vec3[] bone = new Vec3[BONES.length];
        /**
         * Positions as they stood at the end of the previous processed tick. vel subtracts these
         * from bone to get per-tick motion.
         */
        final Vec3[] last = new Vec3[BONES.length];
        /**
         * Game time plus partial tick of the latest sample. The initial -1 makes the staleness
         * check in tick treat a never-sampled drake as stale.
         */
        double frame = -1;
        /**
         * Game time of the last processed tick. Long.MIN_VALUE marks a drake that has not been
         * processed yet.
         */
        long ticked = Long.MIN_VALUE;

        /**
         * Whether each foot slot currently counts as planted. A footfall effect fires only on the
         * change from false to true.
         */
        final boolean[] planted = new boolean[4];
        final double[] footY = new double[4];
        /**
         * Starts as NaN so that the first height measured for each foot seeds both its low and
         * high marks.
         */
        final double[] footLow = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        final double[] footHigh = new double[4];

        /**
         * Together, action and start identify one run of an action, so a repeat of the same action
         * with a new start time counts as new.
         */
        SnowDrakeAction action;
        long start;
        /**
         * Clip clock value seen on the previous tick, used as the lower bound for crossed. -1 lets
         * a one-shot at clip tick 0 still fire.
         */
        double seen = -1;
        /**
         * Game time before which no idle breath puff is emitted.
         */
        long nextBreath;
        /**
         * Effort level between 0 and 1.2. It grows during fast movement and attacks and decays by
         * 0.004 per tick; breathe uses it for breath size and frequency.
         */
        float exertion;
        /**
         * Action start time for which a swing arc has already been spawned. This limits arc to one
         * flipbook per action run.
         */
        long arcFor = Long.MIN_VALUE;
    }

    /**
     * Weak keys let a drake's state go once nothing else references the entity. tick also removes
     * dead and other-level entries explicitly.
     */
    private static final Map<SnowDrakeEntity, State> STATES = new WeakHashMap<>();
    /**
     * Extra lifetime in ticks that an arc flipbook gets beyond its swing duration.
     */
    private static final int ARC_AFTER = 6;

    private DrakeLooks() {}

    /**
     * Drops all per-drake state. The next sample recreates it, and the next tick treats each drake
     * as on its first tick.
     */
    public static void clear() {
        STATES.clear();
    }

    /**
     * Enables matrix tracking on each listed bone the model has, so that getWorldPosition in
     * sample has data to return. Names the model lacks are skipped silently.
     */
    public static void track(BakedGeoModel model) {
        for (String name : BONES) {
            model.getBone(name).ifPresent(bone -> bone.setTrackingMatrices(true));
        }
    }

    /**
     * Creates state on the drake's first render, then overwrites each found bone's position. A
     * bone that is absent from this model keeps whatever value it had before, possibly null.
     */
    public static void sample(SnowDrakeEntity drake, BakedGeoModel model, float partial) {
        State s = STATES.computeIfAbsent(drake, d -> new State());
        for (int i = 0; i < BONES.length; i++) {
            Optional<GeoBone> bone = model.getBone(BONES[i]);
            if (bone.isEmpty()) continue;
            Vector3d p = bone.get().getWorldPosition();
            s.bone[i] = new Vec3(p.x, p.y, p.z);
        }
        // Stamps the sample time, e.g. game time 1000 with partial 0.5 gives 1000.5. tick compares
        // this against now to skip drakes that have not been rendered recently.
        s.frame = drake.level().getGameTime() + (double) partial;
    }

    /**
     * Runs after each client tick. It does nothing without a level, while paused, or when FrostFx
     * has no level to spawn into.
     */
    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused() || FrostFx.level() == null) return;
        long now = mc.level.getGameTime();

        // Removal happens before the loop, because removing keys while iterating entrySet would
        // break the iteration. It also drops drakes left over from a previous level.
        STATES.keySet().removeIf(d -> d.isRemoved() || d.level() != mc.level);

        for (Map.Entry<SnowDrakeEntity, State> e : STATES.entrySet()) {
            SnowDrakeEntity drake = e.getKey();
            State s = e.getValue();
            // Processes each drake at most once per game-time value, even if the event fires again
            // before the level time advances.
            if (s.ticked == now) continue;
            // Read before ticked is overwritten, so the first-tick check still sees the sentinel.
            boolean firstTick = s.ticked == Long.MIN_VALUE;
            s.ticked = now;

            // Bone positions are stale (not rendered recently) or missing: only roll them over.
            if (s.frame < now - 20 || s.bone[CHEST] == null) {
                // Example: with now = 500, a frame of 479.3 counts as stale. Copying keeps last
                // equal to bone, so vel sees no motion from data that has not changed.
                System.arraycopy(s.bone, 0, s.last, 0, s.bone.length);
                continue;
            }
            // On a drake's first processed tick, last is still all null. This copy gives every
            // later vel call a previous position before any effect runs.
            if (firstTick) {
                System.arraycopy(s.bone, 0, s.last, 0, s.bone.length);
                continue;
            }

            boolean fog = DrakeFrostFogClient.inside(drake);
            SnowDrakeAction action = drake.getAction();
            // Clip time of the current action at partial 0. act compares it against whole clip
            // ticks.
            double t = drake.clipClock(drake.clipAge(0f));

            // A change in either the action or its start time begins a new run and resets the
            // crossing baseline.
            if (action != s.action || drake.getActionStart() != s.start) {
                // The baseline is set to the current time only when the state has never seen an
                // action and the clip is already past tick 1. Example: a drake first processed
                // mid-roar at t = 30 gets seen = 30, so the tick-20 voice burst is not replayed.
                // Otherwise seen = -1, so every event from tick 0 up to t can fire on this tick.
                boolean fromMidway = s.action == null && t > 1;
                s.action = action;
                s.start = drake.getActionStart();
                s.seen = fromMidway ? t : -1;
            }
            // from is the clip time of the previous tick. One-shot effects test the range from
            // that value up to t.
            double from = s.seen;
            s.seen = t;

            // Horizontal distance moved this tick in blocks. The 0.12, 0.16, 0.26 and 0.3
            // thresholds in the helpers compare against it.
            double speed = Math.hypot(drake.getX() - drake.xo, drake.getZ() - drake.zo);

            // The finally block copies bone into last even if an effect throws, so the next tick's
            // velocities still span a single tick.
            try {
                feet(drake, s, action, speed, fog, now);
                aura(drake, s, action, speed, fog);
                breathe(drake, s, action, speed, fog, now);

                // LOCOMOTION and any action without a clip only get the feet, aura and breath
                // effects above.
                if (action != SnowDrakeAction.LOCOMOTION && action.clip() != null) {
                    act(drake, s, action, action.clip(), from, t, fog);
                }
            } finally {
                System.arraycopy(s.bone, 0, s.last, 0, s.bone.length);
            }
            // Decay runs after all increments. Starting from the 1.2 cap, exertion reaches zero
            // after 300 ticks with no new effort.
            s.exertion = Math.max(0f, s.exertion - 0.004f);
        }

        // Each phantom entry supplies a position in p[0] and a direction in p[1]. The puff is
        // placed 0.9 to 2.1 above the position and 1.5 to 4 blocks back along the opposite of
        // p[1], then jittered sideways.
        RandomSource r = FrostFx.random();
        for (Vec3[] p : DrakeGhosts.phantoms()) {
            Vec3 at = p[0].add(0, 0.9 + r.nextDouble() * 1.2, 0)
                    .add(p[1].scale(-1.5 - r.nextDouble() * 2.5));
            FrostFx.puff(at.add(r.nextGaussian() * 0.5, 0, r.nextGaussian() * 0.5))
                    .vel(p[1].scale(0.04))
                    .drag(0.92f)
                    .gravity(-0.002f)
                    .size(0.6f, 1.8f)
                    .life(30 + r.nextInt(16))
                    .tint(0xC9DDEA)
                    .vapor()
                    .alpha(0.2f)
                    .sway(0.01f);
            // A glow accompanies the puff on about half of the phantoms each tick.
            if (r.nextInt(2) == 0) {
                FrostFx.glow(at)
                        .vel(p[1].scale(0.02).add(0, 0.01, 0))
                        .size(0.08f, 0.02f)
                        .life(24)
                        .tint(0x7FE6FF)
                        .alpha(0.8f)
                        .twinkle(0.5f)
                        .fade(24, 60);
            }
        }
    }

    // True when the clip clock passed the given tick since the previous client tick.
    private static boolean crossed(double from, double to, double tick) {
        // The comparison is from < tick and tick <= to. Example: from = 19.4 and to = 20.3 fires
        // for tick 20, and the next tick's from of 20.3 no longer does. The epsilon lets a clock
        // that lands a hair under a whole tick still count.
        return from < tick && tick <= to + 1e-6;
    }

    /**
     * Both ends are inclusive. If a is greater than b the result is always false, as happens for a
     * window like hit - 10 .. hit - 1 when hit is 0.
     */
    private static boolean in(double t, double a, double b) {
        return t >= a && t <= b;
    }

    /**
     * Returns a start and end pair for the named clip phase, or null when the clip has no such
     * phase. Callers check for null before indexing.
     */
    private static int[] phase(SnowDrakeMotion.Clip clip, String name) {
        return clip.phases().get(name);
    }

    /**
     * Contact tick of the clip's first hit, or the fallback when the clip lists no hits.
     */
    private static int contact(SnowDrakeMotion.Clip clip, int fallback) {
        return clip.hits().isEmpty() ? fallback : clip.hits().getFirst().contact();
    }

    /**
     * Horizontal unit vector built from body yaw. Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0,
     * 0).
     */
    private static Vec3 forward(SnowDrakeEntity drake) {
        double a = Math.toRadians(drake.yBodyRot);
        return new Vec3(-Math.sin(a), 0, Math.cos(a));
    }

    /**
     * Direction from neck to head. If the two bones coincide it falls back to +Z rather than
     * normalising a zero vector.
     */
    private static Vec3 headDir(State s) {
        Vec3 d = s.bone[HEAD].subtract(s.bone[NECK]);
        if (d.lengthSqr() < 1e-6) return new Vec3(0, 0, 1);
        return d.normalize();
    }

    /**
     * A point 1.2 along the head direction from the jaw bone and 0.12 lower. Breath, roar, gust
     * and bite effects all emit from here.
     */
    private static Vec3 mouth(State s) {
        return s.bone[JAW].add(headDir(s).scale(1.2)).add(0, -0.12, 0);
    }

    /**
     * Keeps the horizontal head direction but never aims upward. A positive y becomes 0 and a
     * negative y is damped to 35 percent, then both drop by 0.06. Example: d.y = -0.4 becomes
     * -0.14 - 0.06 = -0.2 before normalising.
     */
    private static Vec3 beamAim(State s) {
        Vec3 d = headDir(s);
        Vec3 flat = new Vec3(d.x, Math.min(0, d.y) * 0.35 - 0.06, d.z);
        if (flat.lengthSqr() < 1e-6) return new Vec3(0, -0.06, 1).normalize();
        return flat.normalize();
    }

    /**
     * Per-tick displacement of a bone, or zero if it has no previous position yet.
     */
    private static Vec3 vel(State s, int i) {
        return s.last[i] == null ? Vec3.ZERO : s.bone[i].subtract(s.last[i]);
    }

    /**
     * Returns whichever bone moved more this tick. A tie goes to a.
     */
    private static int faster(State s, int a, int b) {
        return vel(s, a).lengthSqr() >= vel(s, b).lengthSqr() ? a : b;
    }

    /**
     * While airborne, outside locomotion and turning, every foot is unplanted so that each can
     * plant again once grounded. No footfall fires in that state.
     */
    private static void feet(SnowDrakeEntity drake, State s, SnowDrakeAction action, double speed, boolean fog, long now) {
        if (!drake.onGround() && action != SnowDrakeAction.LOCOMOTION && !action.turn()) {
            for (int f = 0; f < 4; f++) s.planted[f] = false;
            return;
        }
        Vec3 travel = new Vec3(drake.getX() - drake.xo, 0, drake.getZ() - drake.zo);
        // Footfall weight comes in tiers: over 0.3 gives 1.1, over 0.16 gives 0.8, otherwise 0.5.
        // Charge and plough override it to 1.35, and rear slots use 85 percent of the value.
        double weight = speed > 0.3 ? 1.1 : speed > 0.16 ? 0.8 : 0.5;
        if (action.charge() || action.plough()) weight = 1.35;

        for (int f = 0; f < 4; f++) {
            Vec3 claw = s.bone[FEET[f]];
            Vec3 g = FrostFx.ground(claw, 2.5);
            // Height of the claw above the ground point that FrostFx.ground returns beneath it.
            double h = claw.y - g.y;
            s.footY[f] = h;

            // The first reading for a foot seeds both marks, so planting cannot fire until the
            // foot has actually lifted.
            if (Double.isNaN(s.footLow[f])) {
                s.footLow[f] = h;
                s.footHigh[f] = h;
            }
            // Low mark creeps upward slowly so uneven ground still registers a plant.
            s.footLow[f] = Math.min(h, s.footLow[f] + 0.006);
            // The high mark only rises, until a plant resets it to the current height.
            s.footHigh[f] = Math.max(s.footHigh[f], h);

            // A plant needs the foot back within 0.06 of its low mark after having been more than
            // 0.14 above it. Example: with low 0.1, a lift to high 0.35 followed by a drop to 0.15
            // passes (0.15 < 0.16 and 0.35 > 0.24).
            if (!s.planted[f] && h < s.footLow[f] + 0.06 && s.footHigh[f] > s.footLow[f] + 0.14) {
                s.planted[f] = true;
                // Resetting the high mark to the plant height means the foot must lift again
                // before it can plant again.
                s.footHigh[f] = h;
                FrostFx.footfall(g, travel, f < 2 ? weight : weight * 0.85, fog, drake.yBodyRot);
                // At speeds over 0.26, puffs are also kicked backward against the direction of
                // travel.
                if (speed > 0.26) {
                    RandomSource r = FrostFx.random();
                    for (int k = 0; k < FrostFx.count(3); k++) {
                        FrostFx.puff(g.add(0, 0.15, 0))
                                .vel(travel.scale(-0.35)
                                        .add((r.nextDouble() - 0.5) * 0.08, 0.07 + r.nextDouble() * 0.05, (r.nextDouble() - 0.5) * 0.08))
                                .drag(0.87f)
                                .gravity(-0.006f)
                                .size(0.3f, 1.1f)
                                .life(18 + r.nextInt(8))
                                .tint(0xDCE7EF)
                                .alpha(0.5f)
                                .grounded();
                    }
                }
            } else if (s.planted[f] && h > s.footLow[f] + 0.12) {
                // Unplanting needs a lift of more than 0.12 above the low mark. The gap between
                // this and the 0.06 plant band keeps a foot hovering near the ground from toggling
                // every tick.
                s.planted[f] = false;
            }
        }
    }

    private static void aura(SnowDrakeEntity drake, State s, SnowDrakeAction action, double speed, boolean fog) {
        // Runs for living drakes, and for dead ones only while the DEATH action plays.
        if (!drake.isAlive() && action != SnowDrakeAction.DEATH) return;
        RandomSource r = FrostFx.random();
        // Base rate comes in speed tiers, is scaled by fog and FrostFx.share, and is fixed at 0.9
        // during DEATH.
        double rate = (speed > 0.3 ? 0.7 : speed > 0.12 ? 0.42 : 0.24) * (fog ? 1.25 : 1.0) * FrostFx.share();
        if (action == SnowDrakeAction.DEATH) rate = 0.9;
        // Forward crossed with up gives a horizontal vector perpendicular to the body.
        Vec3 side = forward(drake).cross(new Vec3(0, 1, 0));
        // Puff k spawns only if a fresh random draw is below rate - 0.5k, and the loop stops at
        // the first miss. Example: at rate 0.7 the first puff has a 0.7 chance and the second
        // needs a draw below 0.2; a third needs a rate above 1.0.
        for (int k = 0; k < 3 && r.nextDouble() < rate - k * 0.5; k++) {
            double u = r.nextDouble();
            // A random point along the spine: u below 0.5 falls between chest and hips, and u from
            // 0.5 falls between hips and tail1.
            Vec3 spine = u < 0.5 ? s.bone[CHEST].lerp(s.bone[HIPS], u * 2) : s.bone[HIPS].lerp(s.bone[TAIL1], (u - 0.5) * 2);
            // Lateral offset of up to 0.7 either side. The same value scales the puff's sideways
            // drift.
            double across = (r.nextDouble() - 0.5) * 1.4;
            Vec3 at = spine.add(side.scale(across)).add(0, 0.3 + r.nextDouble() * 0.5, 0);
            FrostFx.puff(at)
                    .vel(side.scale(across * 0.012).add(0, -0.006, 0))
                    .drag(0.94f)
                    .gravity(-0.0022f)
                    .size(0.6f, 2.1f + r.nextFloat())
                    .life(42 + r.nextInt(24))
                    .tint(0xC9DDEA)
                    .vapor()
                    .alpha(fog ? 0.2f : 0.15f)
                    .hold(0.3f)
                    .sway(0.008f);
            if (fog && r.nextInt(3) == 0) {
                FrostFx.glow(at)
                        .vel(side.scale(across * 0.01).add(0, 0.004, 0))
                        .size(0.07f, 0.02f)
                        .life(30 + r.nextInt(20))
                        .tint(0x7FE6FF)
                        .alpha(0.7f)
                        .twinkle(0.6f)
                        .sway(0.006f)
                        .fade(20, 48);
            }
        }
    }

    private static void breathe(SnowDrakeEntity drake, State s, SnowDrakeAction action, double speed, boolean fog, long now) {
        // Attack ticks add 0.02 and fast movement adds 0.012, capped at 1.2. This happens before
        // the early return, so exertion builds even while an action supplies its own breath.
        if (speed > 0.3 || action.attack()) s.exertion = Math.min(1.2f, s.exertion + (action.attack() ? 0.02f : 0.012f));
        // These actions emit their own breath effects.
        boolean own = switch (action) {
            case FROST_BREATH, FROST_GUST_END, ROAR, ULT_ROAR, DEATH -> true;
            default -> false;
        };
        // Returning here also skips rescheduling, so a breath is due as soon as the drake leaves
        // one of these actions.
        if (own || !drake.isAlive() || now < s.nextBreath) return;
        // The head direction is tilted down by 0.4 before normalising, so idle breath sinks from
        // the mouth.
        Vec3 dir = headDir(s).add(0, -0.4, 0).normalize();
        FrostFx.breath(mouth(s), dir, 0.7 + s.exertion * 0.8, fog);
        // Base interval is 34, 52 or 76 ticks by speed tier, shortened by up to 35 percent with
        // exertion capped at 1. Example: speed 0.2 with exertion 0.5 gives 52 × 0.825 = 42.9, and
        // the 0.85 to 1.15 jitter then yields 36 to 49 ticks.
        double interval = (speed > 0.3 ? 34 : speed > 0.12 ? 52 : 76) * (1.0 - 0.35 * Math.min(1f, s.exertion));
        s.nextBreath = now + (long) (interval * (0.85 + FrostFx.random().nextDouble() * 0.3));
    }

    /**
     * Per-action effects keyed to clip ticks. Ranges tested with in emit something every tick,
     * while events tested with crossed fire once per run. The common pattern is a gather build-up,
     * then a slam or burst at the contact tick.
     */
    private static void act(SnowDrakeEntity drake, State s, SnowDrakeAction a, SnowDrakeMotion.Clip clip, double from, double t, boolean fog) {
        switch (a) {
            case FROST_BREATH, FROST_GUST_END -> gust(s, clip, from, t, fog);
            // Roar inhale starts at tick 4, the voice burst fires at 20 and the exhale runs to 53.
            case ROAR -> roar(s, from, t, 4, 20, 53, 1.0, fog);
            case ULT_ROAR -> {
                roar(s, from, t, 6, 20, 46, 1.5, true);
                // At tick 21 the ultimate roar releases five phantoms fanned around the forward
                // direction: ±0.45 rad, ±1.35 rad and straight behind, each jittered slightly.
                // They start 1.5 out from the ground under the chest.
                if (crossed(from, t, 21)) {
                    Vec3 fwd = forward(drake);
                    // Angle of forward in the xz plane. The cos and sin below rebuild a direction
                    // from it with each offset added.
                    double base = Math.atan2(fwd.z, fwd.x);
                    double[] spread = {-0.45, 0.45, -1.35, 1.35, Math.PI};
                    Vec3 body = FrostFx.ground(s.bone[CHEST], 3);
                    for (int k = 0; k < spread.length; k++) {
                        double ang = base + spread[k] + FrostFx.random().nextGaussian() * 0.12;
                        Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                        // The third argument alternates between 0.5 and 0.56 by parity of k, and
                        // the fourth rises by 4 per phantom, from 44 to 60.
                        DrakeGhosts.phantom(body.add(dir.scale(1.5)), dir, 0.5 + 0.06 * (k % 2), 44 + 4 * k, 0.42f, 1f);
                    }
                }
            }
            case SLAM_L, SLAM_R, ICE_RAISE_L, ICE_RAISE_R -> {
                // The left variants use the front-left claw and the right variants the
                // front-right.
                int claw = (a == SnowDrakeAction.SLAM_L || a == SnowDrakeAction.ICE_RAISE_L) ? CLAW_FL : CLAW_FR;
                int hit = contact(clip, 15);
                // The build-up ramps over the 10 ticks before contact. Example: hit 15 and t = 10
                // give progress (10 - 15 + 10) / 10 = 0.5. The window start is clamped at 0 for
                // early hits.
                if (in(t, Math.max(0, hit - 10), hit - 1)) gather(s.bone[claw], (float) ((t - hit + 10) / 10.0), fog);
                if (crossed(from, t, hit)) slam(s.bone[claw], 1.0, fog, true);
            }
            case ICE_RAISE -> {
                int hit = contact(clip, 23);
                // Both front claws gather together from tick 8, and both slam on contact. Only the
                // right claw's slam heaves the ground.
                if (in(t, 8, hit - 1)) {
                    gather(s.bone[CLAW_FL], (float) ((t - 8) / (hit - 8)), fog);
                    gather(s.bone[CLAW_FR], (float) ((t - 8) / (hit - 8)), fog);
                }
                if (crossed(from, t, hit)) {
                    slam(s.bone[CLAW_FL], 0.85, fog, false);
                    slam(s.bone[CLAW_FR], 0.85, fog, true);
                }
            }
            case ICE_STAMP_L -> {
                int hit = contact(clip, 11);
                if (in(t, 3, hit - 1)) gather(s.bone[CLAW_FL], (float) ((t - 3) / (hit - 3)), fog);
                if (crossed(from, t, hit)) slam(s.bone[CLAW_FL], 0.75, fog, false);
                // The furrow trails the stamping claw for five ticks from contact.
                if (in(t, hit, hit + 4)) furrow(s, CLAW_FL, fog);
            }
            case ICE_SMASH_L -> {
                int hit = contact(clip, 23);
                if (in(t, 8, hit - 1)) gather(s.bone[PAW_FL], (float) ((t - 8) / (hit - 8)), fog);
                if (crossed(from, t, hit)) burst(s.bone[PAW_FL], vel(s, PAW_FL), 1.0, fog);
            }
            case SHOVE_L -> {
                // Progress (t - 4) / 9 reaches 1 at tick 13, one tick before the burst 1.2 ahead
                // of the chest at 14.
                if (in(t, 4, 13)) gather(s.bone[CHEST], (float) ((t - 4) / 9.0), fog);
                if (crossed(from, t, 14)) burst(s.bone[CHEST].add(forward(drake).scale(1.2)), forward(drake).scale(0.4), 0.9, fog);
            }
            case BITE, PIVOT_BITE_L, PIVOT_BITE_R -> bite(drake, s, clip, from, t, contact(clip, 12), fog);
            case DOUBLE_BITE -> {
                // The first bite's contact is fixed at 8 rather than read from the clip. The
                // second snap at 20 uses the entity's hit point for that tick.
                bite(drake, s, clip, from, t, 8, fog);
                if (crossed(from, t, 20)) snap(s, 1.0, fog, drake.hitPoint(clip, 20));
            }
            case MAUL -> {
                if (in(t, 0, 5)) seep(s, fog);
                // Three snaps at ticks 7, 17 and 27, each placed at that tick's hit point when
                // there is one.
                for (int k : new int[]{7, 17, 27}) if (crossed(from, t, k)) snap(s, 0.85, fog, drake.hitPoint(clip, k));
            }
            case PIVOT_CLAW_L, PIVOT_CLAW_R -> {
                // The burst follows whichever front claw moved more this tick, while the gather
                // uses the claw matching the action's side.
                int claw = faster(s, CLAW_FL, CLAW_FR);
                if (in(t, 0, 4)) gather(s.bone[a == SnowDrakeAction.PIVOT_CLAW_L ? CLAW_FL : CLAW_FR], (float) (t / 4.0), fog);
                if (in(t, 5, 12)) sweep(s, claw, fog, false);
                // The burst lands at the clip's hit point for the contact tick, or at the faster
                // claw if none is returned.
                if (crossed(from, t, contact(clip, 9))) burst(struck(drake, clip, contact(clip, 9), s.bone[claw]), vel(s, claw), 0.7, fog);
            }
            case TAIL_SWEEP_L, TAIL_SWEEP_R -> {
                if (in(t, 13, 24)) {
                    sweep(s, TAIL6, fog, true);
                    // arc spawns at most once per action run, however many ticks of this window
                    // qualify.
                    arc(drake, s, HIPS, TAIL6, 11, fog);
                }
            }
            case TAIL_SLAM_L, TAIL_SLAM_R -> {
                int hit = contact(clip, 20);
                if (in(t, 8, hit - 1)) gather(s.bone[TAIL6], (float) ((t - 8) / (hit - 8)), fog);
                if (in(t, 16, hit)) {
                    sweep(s, TAIL6, fog, true);
                    // The arc lasts from tick 16 to contact, with a floor of 4 ticks.
                    arc(drake, s, TAIL1, TAIL6, Math.max(4, hit - 16), fog);
                }
                if (crossed(from, t, hit)) slam(s.bone[TAIL6], 1.3, fog, true);
            }
            case HIP_CHECK_L, HIP_CHECK_R -> {
                if (in(t, 7, 15)) {
                    sweep(s, TAIL6, fog, true);
                    arc(drake, s, HIPS, TAIL6, 8, fog);
                }
                if (crossed(from, t, contact(clip, 12))) burst(s.bone[HIPS], vel(s, HIPS), 0.8, fog);
            }
            case ICE_RING -> {
                if (in(t, 8, 24)) {
                    sweep(s, TAIL6, fog, true);
                    scrape(s, fog);
                    arc(drake, s, HIPS, TAIL6, 16, fog);
                }
            }
            // Body slams launch at tick 10, default contact to 20, and skid over the clip's "skid"
            // phase if it has one.
            case BODY_SLAM_L, BODY_SLAM_R -> dash(drake, s, clip, from, t, fog, 10, 20, phase(clip, "skid"));
            case PLOUGH_SLAM_L, PLOUGH_SLAM_R -> {
                wake(drake, s, fog, 0.8);
                // The slam point is 1.6 ahead of the chest, where the ploughing front meets the
                // ground.
                if (crossed(from, t, contact(clip, 9))) slam(s.bone[CHEST].add(forward(drake).scale(1.6)), 1.15, fog, true);
                if (in(t, 9, 19)) skid(drake, s, fog);
            }
            case CHARGE_START -> {
                if (in(t, 2, 10)) {
                    gather(s.bone[CHEST], (float) ((t - 2) / 8.0), fog);
                    compress(s, fog);
                }
                if (crossed(from, t, 11)) launch(drake, s, fog, 1.0);
                if (t > 11) {
                    wake(drake, s, fog, 1.0);
                    DrakeGhosts.want(drake, 3, 3, 7, 0.8f);
                }
            }
            case CHARGE, PLOUGH -> {
                wake(drake, s, fog, 1.0);
                if (a == SnowDrakeAction.PLOUGH) plow(drake, s, fog);
                DrakeGhosts.want(drake, 3, 3, 7, 0.7f);
            }
            case PLOUGH_START -> {
                if (in(t, 2, 8)) compress(s, fog);
                // The launch tick is 12 when the clip is named "plough_burst" and 9 otherwise. The
                // wake and ghosts still start after tick 9 either way.
                if (crossed(from, t, a.clipName().equals("plough_burst") ? 12 : 9)) launch(drake, s, fog, 0.9);
                if (t > 9) {
                    wake(drake, s, fog, 0.9);
                    DrakeGhosts.want(drake, 3, 3, 7, 0.7f);
                }
            }
            case CHARGE_BLOCKED -> {
                if (crossed(from, t, contact(clip, 14))) burst(s.bone[CHEST].add(forward(drake).scale(1.3)), forward(drake).scale(0.5), 1.2, fog);
                if (in(t, 15, 22)) skid(drake, s, fog);
            }
            case CHARGE_CRASH -> {
                if (crossed(from, t, contact(clip, 7))) burst(s.bone[CHEST].add(forward(drake).scale(1.3)), forward(drake).scale(0.5), 1.3, fog);
            }
            case CHARGE_END, PLOUGH_END, PLOUGH_DRIFT_L, PLOUGH_DRIFT_R -> {
                // Skidding lasts 10 ticks for CHARGE_END and 16 for the plough endings.
                if (in(t, 0, a == SnowDrakeAction.CHARGE_END ? 10 : 16)) skid(drake, s, fog);
            }
            case POUNCE -> {
                if (in(t, 4, 13)) {
                    compress(s, fog);
                    gather(s.bone[CHEST], (float) ((t - 4) / 9.0), fog);
                }
                if (crossed(from, t, 14)) launch(drake, s, fog, 1.1);
                if (in(t, 14, 28)) {
                    vapourTrail(s, fog);
                    DrakeGhosts.want(drake, 3, 3, 8, 0.9f);
                }
                // Landing at tick 28 quakes the ground under the midpoint of the front claws.
                if (crossed(from, t, 28)) quake(midFront(s), 1.8, fog);
            }
            case TOPPLE_L, TOPPLE_R, TOPPLE_CRASH -> {
                // The crash lands at the end of the clip's "falling" phase, or at tick 20 when the
                // clip has none.
                int down = phase(clip, "falling") == null ? 20 : phase(clip, "falling")[1];
                if (crossed(from, t, down)) {
                    slam(s.bone[CHEST], 1.2, fog, false);
                    slam(s.bone[HIPS], 1.0, fog, true);
                }
            }
            case STAGGER -> {
                // Fires once, as the clip passes tick 1.
                if (crossed(from, t, 1)) {
                    burst(s.bone[CHEST], Vec3.ZERO, 0.6, fog);
                    burst(s.bone[HIPS], Vec3.ZERO, 0.5, fog);
                }
            }
            case FLINCH_FRONT, FLINCH_L, FLINCH_R -> {
                if (crossed(from, t, 1)) burst(s.bone[CHEST], Vec3.ZERO, 0.45, fog);
            }
            case ULT_RAMPART -> {
                // Ultimate cases pass true for fog, so they use the fog-strength variants whatever
                // the surroundings.
                if (in(t, 11, 24)) gather(midFront(s), (float) ((t - 11) / 13.0), true);
                if (crossed(from, t, 25)) quake(midFront(s), 2.3, true);
            }
            case ULT_VAULT_L, ULT_VAULT_R -> {
                if (crossed(from, t, 6)) launch(drake, s, true, 1.1);
                if (in(t, 3, 26)) DrakeGhosts.want(drake, 3, 3, 8, 1f);
                if (in(t, 8, 23)) vapourTrail(s, true);
                if (crossed(from, t, 24)) quake(midFront(s), 1.4, true);
                if (in(t, 24, 40)) skid(drake, s, true);
            }
            case ULT_RAKE_L, ULT_RAKE_R -> {
                DrakeGhosts.want(drake, 3, 3, 7, 0.9f);
                if (in(t, 13, 22)) {
                    sweep(s, CLAW_FL, true, false);
                    sweep(s, CLAW_FR, true, false);
                }
                if (crossed(from, t, 18)) {
                    int claw = faster(s, CLAW_FL, CLAW_FR);
                    burst(struck(drake, clip, 18, s.bone[claw]), vel(s, claw), 1.0, true);
                }
                if (in(t, 30, 44)) skid(drake, s, true);
            }
            case ULT_FLIP -> {
                if (in(t, 11, 30)) DrakeGhosts.want(drake, 3, 3, 8, 1f);
                if (in(t, 15, 25)) {
                    sweep(s, TAIL6, true, true);
                    arc(drake, s, HIPS, TAIL6, 10, true);
                }
                if (crossed(from, t, 21)) burst(struck(drake, clip, 21, s.bone[TAIL6]), vel(s, TAIL6), 1.0, true);
                if (crossed(from, t, 30)) slam(midFront(s), 1.1, true, true);
            }
            case ULT_SNATCH -> {
                if (in(t, 3, 14)) DrakeGhosts.want(drake, 3, 1, 6, 1f);
                if (crossed(from, t, 11)) snap(s, 1.3, true, drake.hitPoint(clip, 11));
            }
            case ULT_LAND_L, ULT_LAND_R -> {
                if (crossed(from, t, 3)) quake(midFront(s), 1.7, true);
                if (in(t, 3, 28)) skid(drake, s, true);
            }
            default -> {}
        }
        // Added on top of the per-tick increase in breathe. Both still respect the 1.2 cap.
        if (a.attack() || a.ultimate()) s.exertion = Math.min(1.2f, s.exertion + 0.01f);
    }

    /**
     * Midpoint between the two front claws, used as the landing point for quakes and flips.
     */
    private static Vec3 midFront(State s) {
        return s.bone[CLAW_FL].lerp(s.bone[CLAW_FR], 0.5);
    }

    /**
     * Hit point of the clip at the given tick, or the fallback position when the entity returns
     * none.
     */
    private static Vec3 struck(SnowDrakeEntity drake, SnowDrakeMotion.Clip clip, int tick, Vec3 fallback) {
        Vec3 at = drake.hitPoint(clip, tick);
        return at != null ? at : fallback;
    }

    /**
     * Build-up glows converge on a point. Each glow starts 1.4 to 2.5 away, with velocity equal to
     * its offset divided by its life, pointing back toward the target. Progress is clamped to 0..1
     * and raises the count, size and alpha.
     */
    private static void gather(Vec3 at, float progress, boolean fog) {
        if (at == null) return;
        RandomSource r = FrostFx.random();
        float p = Mth.clamp(progress, 0, 1);
        // The requested count grows from 2 to 4 with progress: (int)(p × 2) is 0 below 0.5, 1 from
        // 0.5 and 2 at 1.
        for (int k = 0; k < FrostFx.count(2 + (int) (p * 2)); k++) {
            Vec3 d = new Vec3(r.nextGaussian(), r.nextGaussian() * 0.6, r.nextGaussian())
                    .normalize().scale(1.4 + r.nextDouble() * 1.1);
            Vec3 from = at.add(d);
            int life = 7 + r.nextInt(4);
            FrostFx.glow(from)
                    .vel(d.scale(-1.0 / life))
                    .drag(1f)
                    .size(0.09f + 0.06f * p, 0.03f)
                    .life(life)
                    .tint(r.nextInt(3) == 0 ? 0xEEF7FA : 0x7FE6FF)
                    .alpha((fog ? 0.95f : 0.7f) * (0.5f + 0.5f * p))
                    .fade(24, 56);
        }
        // A faint vapour puff appears on about half the ticks, its alpha scaled by progress.
        if (r.nextFloat() < 0.5f) {
            FrostFx.puff(at.add(r.nextGaussian() * 0.9, 0.2 + r.nextDouble() * 0.4, r.nextGaussian() * 0.9))
                    .vel(Vec3.ZERO)
                    .size(0.6f, 0.25f)
                    .life(10)
                    .tint(0xC9DDEA)
                    .vapor()
                    .alpha(0.18f * p)
                    .fadeIn(3);
        }
        // In the last 30 percent of the build-up, a short bright flash also sits at the centre.
        if (p > 0.7f) {
            FrostFx.glow(at).size(0.3f + 0.3f * p, 0.1f).life(3).tint(fog ? 0x7FE6FF : 0xEEF7FA)
                    .alpha(0.5f * p).fade(24, 56);
        }
    }

    /**
     * Ground impact at the point under part: an impact effect, an optional heave, thrown clumps
     * and a ring of low puffs. The counts truncate power × base before FrostFx.count. Example:
     * power 0.85 requests 5 clumps and 4 puffs.
     */
    private static void slam(Vec3 part, double power, boolean fog, boolean heave) {
        if (part == null) return;
        Vec3 g = FrostFx.ground(part, 3);
        FrostFx.impact(g, power, fog);
        if (heave) FrostFx.heave(g, 0.9, 1.5 + 1.1 * power, 0.5, (float) (0.24 + 0.14 * power));
        RandomSource r = FrostFx.random();
        for (int k = 0; k < FrostFx.count((int) (6 * power)); k++) {
            double a = r.nextDouble() * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            FrostFx.clump(g.add(dir.scale(0.7)).add(0, 0.4, 0),
                    dir.scale(0.22 + r.nextDouble() * 0.14).add(0, 0.20 + r.nextDouble() * 0.14, 0),
                    (float) (0.45 + 0.3 * r.nextDouble() * power));
        }
        int n = FrostFx.count((int) (5 * power));
        for (int k = 0; k < n; k++) {
            // The puffs are spread evenly around the circle with a small angular jitter. If n
            // comes back as 0, the loop does not run at all.
            double a = Math.PI * 2 * k / n + r.nextGaussian() * 0.15;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            FrostFx.puff(g.add(dir.scale(0.8)).add(0, 0.3, 0))
                    .vel(dir.scale(0.28 + r.nextDouble() * 0.10).add(0, 0.025, 0))
                    .drag(0.88f)
                    .gravity(-0.002f)
                    .size(0.6f, (float) (1.6 + 0.8 * power))
                    .life(26 + r.nextInt(12))
                    .tint(r.nextInt(3) == 0 ? 0xA7BDCE : 0xDCE7EF)
                    .alpha(0.5f)
                    .grounded()
                    .sway(0.02f);
        }
    }

    /**
     * A heavier landing than slam. It passes an extra flag to the impact, always heaves the
     * ground, pulses FrostHaze 1.2 above the ground, and requests 18, 26 and 8 × power puffs,
     * crystals and clumps.
     */
    private static void quake(Vec3 part, double power, boolean fog) {
        if (part == null) return;
        Vec3 g = FrostFx.ground(part, 3);
        FrostFx.impact(g, power, fog, true);
        FrostFx.heave(g, 1.1, 2.2 + 1.5 * power, 0.6, (float) (0.32 + 0.16 * power));
        FrostHaze.pulse(g.add(0, 1.2, 0), 4 + 2 * power, 26, 1f);
        RandomSource r = FrostFx.random();
        int n = FrostFx.count((int) (18 * power));
        for (int k = 0; k < n; k++) {
            double a = Math.PI * 2 * k / n + r.nextGaussian() * 0.12;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            FrostFx.puff(g.add(dir.scale(1.2)).add(0, 0.35, 0))
                    .vel(dir.scale(0.42 + r.nextDouble() * 0.14).add(0, 0.03, 0))
                    .drag(0.9f)
                    .gravity(-0.002f)
                    .size(0.7f, (float) (2.2 + r.nextDouble()))
                    .life(30 + r.nextInt(14))
                    .tint(0xDCE7EF)
                    .alpha(0.42f)
                    .grounded()
                    .sway(0.03f);
        }
        for (int k = 0; k < FrostFx.count((int) (26 * power)); k++) {
            double a = r.nextDouble() * Math.PI * 2;
            double out = 0.12 + r.nextDouble() * 0.2;
            // Crystals scatter 1.5 to 6.5 out along x and z, with the two radii drawn separately,
            // so the spread is not a perfect circle.
            FrostFx.glow(g.add(Math.cos(a) * (1.5 + r.nextDouble() * 5), 0.15 + r.nextDouble() * 1.2, Math.sin(a) * (1.5 + r.nextDouble() * 5)))
                    .vel(Math.cos(a) * out, 0.04 + r.nextDouble() * 0.08, Math.sin(a) * out)
                    .drag(0.94f)
                    .gravity(-0.003f)
                    .crystal()
                    .size(0.14f + r.nextFloat() * 0.12f)
                    .life(24 + r.nextInt(20))
                    .tint(0xEEF7FA)
                    .alpha(0.85f)
                    .twinkle(0.7f)
                    .sway(0.02f);
        }
        for (int k = 0; k < FrostFx.count((int) (8 * power)); k++) {
            double a = r.nextDouble() * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            FrostFx.clump(g.add(dir.scale(1.2)).add(0, 0.5, 0),
                    dir.scale(0.30 + r.nextDouble() * 0.2).add(0, 0.26 + r.nextDouble() * 0.16, 0),
                    (float) (0.55 + 0.35 * r.nextDouble()));
        }
    }

    /**
     * Sparks, vapour, one ice-burst flipbook and crystals at a point. A push shorter than about
     * 0.001 gives no directional bias, and the particles then only rise and scatter.
     */
    private static void burst(Vec3 at, Vec3 push, double power, boolean fog) {
        if (at == null) return;
        RandomSource r = FrostFx.random();
        Vec3 dir = push.lengthSqr() < 1e-6 ? Vec3.ZERO : push.normalize();
        for (int k = 0; k < FrostFx.count((int) (14 * power)); k++) {
            Vec3 v = dir.scale(0.25 + r.nextDouble() * 0.20)
                    .add(r.nextGaussian() * 0.14, 0.08 + r.nextDouble() * 0.18, r.nextGaussian() * 0.14);
            FrostFx.spark(at, v)
                    .gravity(-0.035f)
                    .drag(0.93f)
                    .life(9 + r.nextInt(8))
                    .tint(r.nextBoolean() ? 0xEEF7FA : 0xA9DCEC)
                    .width(0.05f + r.nextFloat() * 0.04f);
        }
        for (int k = 0; k < FrostFx.count((int) (6 * power)); k++) {
            FrostFx.puff(at.add(r.nextGaussian() * 0.3, r.nextGaussian() * 0.3, r.nextGaussian() * 0.3))
                    .vel(dir.scale(0.08 + r.nextDouble() * 0.06)
                            .add(r.nextGaussian() * 0.03, 0.015, r.nextGaussian() * 0.03))
                    .drag(0.88f)
                    .gravity(-0.002f)
                    .size(0.4f, (float) (1.3 + 0.5 * power))
                    .life(24 + r.nextInt(12))
                    .tint(0xC9DDEA)
                    .vapor()
                    .alpha(0.4f);
        }
        // Example: power 1.2 gives size 1.6 + 1.68 = 3.28 and life 10 + 3 = 13.
        FrostFx.flip(FrostSheet.ICE_BURST, at)
                .billboard(r.nextFloat() * 6.28f)
                .size((float) (1.6 + 1.4 * power))
                .life(10 + (int) (3 * power))
                .fadeFrom(1f)
                .light(fog ? 1.0f : 0.7f)
                .vel(dir.scale(0.04));
        for (int k = 0; k < FrostFx.count(3); k++) {
            FrostFx.glow(at.add(r.nextGaussian() * 0.5, r.nextGaussian() * 0.4, r.nextGaussian() * 0.5))
                    .crystal()
                    .size(0.18f)
                    .life(10 + r.nextInt(8))
                    .tint(0xEEF7FA)
                    .alpha(0.9f)
                    .twinkle(0.6f);
        }
    }

    /**
     * Slow vapour and glow leaking from the mouth, used before bites and maul. The puff appears on
     * half the calls, the glow on each call.
     */
    private static void seep(State s, boolean fog) {
        RandomSource r = FrostFx.random();
        Vec3 m = mouth(s);
        if (r.nextInt(2) == 0) {
            FrostFx.puff(m.add(r.nextGaussian() * 0.15, -0.05, r.nextGaussian() * 0.15))
                    .vel(0, -0.012, 0)
                    .drag(0.92f)
                    .gravity(-0.002f)
                    .size(0.2f, 0.7f)
                    .life(16)
                    .tint(0xC9DDEA)
                    .vapor()
                    .alpha(0.3f);
        }
        FrostFx.glow(m.add(r.nextGaussian() * 0.2, r.nextGaussian() * 0.1, r.nextGaussian() * 0.2))
                .size(0.06f)
                .life(8)
                .tint(fog ? 0x7FE6FF : 0xEEF7FA)
                .alpha(0.8f)
                .fade(20, 48);
    }

    private static void bite(SnowDrakeEntity drake, State s, SnowDrakeMotion.Clip clip, double from, double t, int hit, boolean fog) {
        // The seep window covers the 8 ticks before contact, clamped at 0, and the snap fires as
        // the clip crosses contact.
        if (in(t, Math.max(0, hit - 8), hit - 1)) seep(s, fog);
        if (crossed(from, t, hit)) snap(s, 1.0, fog, drake.hitPoint(clip, hit));
    }

    /**
     * The jaw snap has three parts: sparks and vapour thrown from the mouth along the head
     * direction, then a bite flipbook. The flipbook sits 1.1 horizontally past the hit point and
     * 0.1 up when there is one, and otherwise just ahead of the mouth, offset by the jaw's motion.
     */
    private static void snap(State s, double power, boolean fog, Vec3 at) {
        Vec3 m = mouth(s);
        Vec3 dir = headDir(s);
        RandomSource r = FrostFx.random();
        for (int k = 0; k < FrostFx.count((int) (12 * power)); k++) {
            Vec3 v = dir.scale(0.30 + r.nextDouble() * 0.25)
                    .add(r.nextGaussian() * 0.12, r.nextGaussian() * 0.08 + 0.04, r.nextGaussian() * 0.12);
            FrostFx.spark(m, v)
                    .gravity(-0.03f)
                    .drag(0.90f)
                    .life(7 + r.nextInt(6))
                    .tint(r.nextInt(3) == 0 ? 0xA9DCEC : 0xEEF7FA)
                    .width(0.045f + r.nextFloat() * 0.03f)
                    .stretch(2.8f);
        }
        for (int k = 0; k < FrostFx.count(5); k++) {
            FrostFx.puff(m.add(dir.scale(0.3)))
                    .vel(dir.scale(0.1 + r.nextDouble() * 0.08)
                            .add(r.nextGaussian() * 0.03, -0.01, r.nextGaussian() * 0.03))
                    .drag(0.87f)
                    .gravity(-0.003f)
                    .size(0.3f, (float) (1.1 + 0.4 * power))
                    .life(20 + r.nextInt(10))
                    .tint(0xC9DDEA)
                    .vapor()
                    .alpha(0.45f);
        }
        Vec3 jaws = vel(s, JAW);
        // Horizontal head direction, or zero when the head points straight up or down.
        Vec3 ahead = new Vec3(dir.x, 0, dir.z).lengthSqr() < 1e-6 ? Vec3.ZERO : new Vec3(dir.x, 0, dir.z).normalize();
        Vec3 close = at != null ? at.add(ahead.scale(1.1)).add(0, 0.1, 0) : m.add(dir.scale(0.4)).add(jaws.scale(0.8));
        FrostFx.flip(FrostSheet.BITE_SNAP, close)
                .billboard((r.nextFloat() - 0.5f) * 0.5f)
                .size((float) (2.1 + 0.9 * power))
                .life(9)
                .fadeFrom(1f)
                .light(fog ? 1.0f : 0.75f)
                .vel(jaws.scale(0.25))
                .drag(0.6f);
    }

    /**
     * Streaks along the path from the part's previous position to its current one, but only when
     * it moves at least 0.18 per tick.
     */
    private static void sweep(State s, int part, boolean fog, boolean tail) {
        Vec3 p = s.bone[part];
        Vec3 v = vel(s, part);
        double speed = v.length();
        if (p == null || speed < 0.18) return;
        RandomSource r = FrostFx.random();
        Vec3 a = s.last[part] == null ? p : s.last[part];
        // Steps = min(6, 1 + (int)(speed × 2)). Example: speed 0.9 gives 2 steps and 2.5 or more
        // gives 6.
        int steps = Math.min(6, 1 + (int) (speed * 2));
        for (int i = 0; i < steps; i++) {
            // Each step gets one random point inside its own slice of the segment, spreading
            // particles evenly with jitter.
            Vec3 at = a.lerp(p, (i + r.nextDouble()) / steps);
            if (r.nextInt(2) == 0) {
                FrostFx.puff(at.add(r.nextGaussian() * 0.15, r.nextGaussian() * 0.15, r.nextGaussian() * 0.15))
                        .vel(v.scale(0.18))
                        .drag(0.86f)
                        .gravity(-0.002f)
                        .size(0.3f, tail ? 1.1f : 1f)
                        .life(tail ? 9 + r.nextInt(5) : 16 + r.nextInt(8))
                        .tint(0xC9DDEA)
                        .vapor()
                        .alpha(0.32f);
            }
            FrostFx.spark(at, v.scale(0.35).add(r.nextGaussian() * 0.04, r.nextGaussian() * 0.04, r.nextGaussian() * 0.04))
                    .gravity(-0.01f)
                    .drag(0.85f)
                    .life(6 + r.nextInt(4))
                    .tint(fog ? 0x7FE6FF : 0xEEF7FA)
                    .width(0.04f)
                    .alpha(0.75f);
        }
        Vec3 g = FrostFx.ground(p, 1.6);
        // Ground dust is added only while the part is within 1.1 above the ground point beneath
        // it.
        if (p.y - g.y < 1.1) {
            for (int k = 0; k < FrostFx.count(3); k++) {
                FrostFx.puff(g.add(r.nextGaussian() * 0.3, 0.15, r.nextGaussian() * 0.3))
                        .vel(v.scale(0.32).add(0, 0.08 + r.nextDouble() * 0.06, 0))
                        .drag(0.86f)
                        .gravity(-0.006f)
                        .size(0.35f, 1.3f)
                        .life(20 + r.nextInt(8))
                        .tint(0xDCE7EF)
                        .alpha(0.5f)
                        .grounded();
            }
        }
    }

    // Spawns one swing arc per action, oriented along the swinging part's motion around the pivot.
    private static void arc(SnowDrakeEntity drake, State s, int pivot, int part, int ticks, boolean fog) {
        // The checks bail out, in order, for: an arc already spawned this run, missing bones, slow
        // motion under 0.2 per tick, and a part closer than 0.8 to the pivot.
        if (s.arcFor == drake.getActionStart() || s.bone[pivot] == null || s.bone[part] == null) return;
        Vec3 v = vel(s, part);
        if (v.length() < 0.2) return;
        Vec3 radial = s.bone[part].subtract(s.bone[pivot]);
        double reach = radial.length();
        if (reach < 0.8) return;
        Vec3 a = radial.scale(1 / reach);
        // Removes the radial part of the velocity, leaving motion tangent to the circle around the
        // pivot. A nearly purely radial swing does not spawn an arc.
        Vec3 along = v.subtract(a.scale(v.dot(a)));
        if (along.lengthSqr() < 1e-4) return;
        along = along.normalize();
        // Set only after all checks pass, so a failed attempt can retry on a later tick of the
        // same window.
        s.arcFor = drake.getActionStart();
        // The basis is turned 200 degrees in the plane spanned by the radial and tangent
        // directions. ex = a cos + along sin and ey = a sin - along cos, roughly -0.94a - 0.34
        // along and -0.34a + 0.94 along. Because a and along are perpendicular unit vectors, ex
        // and ey stay perpendicular.
        double t0 = Math.toRadians(200);
        double rx = Math.cos(t0);
        double ry = Math.sin(t0);
        double tx = Math.sin(t0);
        double ty = -Math.cos(t0);
        Vec3 ex = a.scale(rx).add(along.scale(tx));
        Vec3 ey = a.scale(ry).add(along.scale(ty));
        FrostFx.flip(FrostSheet.TAIL_ARC, s.bone[pivot])
                .basis(ex.normalize(), ey.normalize())
                .size((float) (2 * reach / 0.68))
                .life(ticks + ARC_AFTER)
                .split(0.42f, ticks)
                .fadeFrom(0.7f)
                .light(fog ? 1.0f : 0.7f);
    }

    /**
     * Frost marks under the tail tip while it is within 1.4 above the ground. In fog a second,
     * glowing decal is added.
     */
    private static void scrape(State s, boolean fog) {
        Vec3 tip = s.bone[TAIL6];
        if (tip == null) return;
        Vec3 g = FrostFx.ground(tip, 2);
        if (tip.y - g.y > 1.4) return;
        FrostFx.decal(g)
                .radius(0.2f, 0.8f)
                .grow(4)
                .life(90)
                .tint(0xEEF7FA)
                .alpha(0.5f);
        if (fog) {
            FrostFx.decal(g)
                    .radius(0.2f, 0.6f)
                    .grow(4)
                    .life(60)
                    .tint(0x7FE6FF)
                    .alpha(0.35f)
                    .glow();
        }
    }

    /**
     * Low dust and a frost decal under the claw, with the dust carried along 30 percent of the
     * claw's motion.
     */
    private static void furrow(State s, int claw, boolean fog) {
        Vec3 c = s.bone[claw];
        if (c == null) return;
        Vec3 g = FrostFx.ground(c, 2);
        Vec3 v = vel(s, claw);
        RandomSource r = FrostFx.random();
        for (int k = 0; k < FrostFx.count(2); k++) {
            FrostFx.puff(g.add(0, 0.12, 0))
                    .vel(v.scale(0.3).add(r.nextGaussian() * 0.04, 0.06, r.nextGaussian() * 0.04))
                    .drag(0.86f)
                    .gravity(-0.006f)
                    .size(0.3f, 1f)
                    .life(18)
                    .tint(0xDCE7EF)
                    .alpha(0.5f)
                    .grounded();
        }
        FrostFx.decal(g)
                .radius(0.25f, 0.55f)
                .grow(3)
                .life(110)
                .tint(0xEEF7FA)
                .alpha(0.5f);
    }

    /**
     * Crouch dust under the rear claws. Each claw emits on a coin flip per tick.
     */
    private static void compress(State s, boolean fog) {
        RandomSource r = FrostFx.random();
        for (int f : new int[]{CLAW_RL, CLAW_RR}) {
            Vec3 c = s.bone[f];
            if (c == null || r.nextInt(2) == 0) continue;
            Vec3 g = FrostFx.ground(c, 2);
            double a = r.nextDouble() * Math.PI * 2;
            FrostFx.puff(g.add(Math.cos(a) * 0.4, 0.1, Math.sin(a) * 0.4))
                    .vel(Math.cos(a) * 0.03, 0.01, Math.sin(a) * 0.03)
                    .drag(0.85f)
                    .size(0.25f, 0.8f)
                    .life(14)
                    .tint(0xDCE7EF)
                    .alpha(0.4f)
                    .grounded();
        }
    }

    /**
     * Take-off effects centred on the ground under the midpoint of the rear claws: backward-biased
     * dust, a kick burst 0.6 behind, a frost crack aligned to body yaw, a haze pulse, an air shock
     * 0.8 ahead of mid-body, and a ghost request.
     */
    private static void launch(SnowDrakeEntity drake, State s, boolean fog, double power) {
        Vec3 fwd = forward(drake);
        Vec3 hind = s.bone[CLAW_RL].lerp(s.bone[CLAW_RR], 0.5);
        Vec3 g = FrostFx.ground(hind, 2.5);
        RandomSource r = FrostFx.random();
        for (int k = 0; k < FrostFx.count((int) (12 * power)); k++) {
            double a = r.nextDouble() * Math.PI * 2;
            // The random outward spread of 0.12 to 0.22 gets a constant 0.18 pushed opposite to
            // forward.
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.12 + r.nextDouble() * 0.10).add(fwd.scale(-0.18));
            FrostFx.puff(g.add(Math.cos(a) * 0.6, 0.2, Math.sin(a) * 0.6))
                    .vel(out.add(0, 0.06 + r.nextDouble() * 0.08, 0))
                    .drag(0.87f)
                    .gravity(-0.005f)
                    .size(0.5f, (float) (1.5 + 0.6 * power))
                    .life(26 + r.nextInt(12))
                    .tint(0xDCE7EF)
                    .alpha(0.55f)
                    .grounded();
        }
        FrostFx.flip(FrostSheet.KICK_BURST, g.add(fwd.scale(-0.6)))
                .upright()
                .size((float) (3.4 * power))
                .life(13)
                .fadeFrom(1f);
        FrostFx.flip(FrostSheet.FROST_CRACK, g)
                .ground(drake.yBodyRot)
                .size((float) (3.6 * power))
                .play(8)
                .life(110)
                .fadeFrom(0.5f)
                .light(fog ? 0.9f : 0.45f);
        FrostHaze.pulse(g.add(0, 0.9, 0), 3, 12, 0.6f);
        Vec3 body = s.bone[CHEST].lerp(s.bone[HIPS], 0.5);
        FrostFx.flip(FrostSheet.AIR_SHOCK, body.add(fwd.scale(0.8)))
                .plane(fwd, new Vec3(0, 1, 0))
                .size((float) (3.8 * power), (float) (7.2 * power))
                .vel(fwd.scale(-0.05))
                .life(9)
                .fadeFrom(1f)
                .light(fog ? 1.0f : 0.7f);
        DrakeGhosts.want(drake, 6, 3, 7, 0.9f);
    }

    /**
     * Running effects: dust from feet near the ground and backward streaks along the body. Each
     * foot emits with probability 0.55 × power per tick.
     */
    private static void wake(SnowDrakeEntity drake, State s, boolean fog, double power) {
        RandomSource r = FrostFx.random();
        Vec3 fwd = forward(drake);
        Vec3 side = fwd.cross(new Vec3(0, 1, 0));
        for (int f = 0; f < 4; f++) {
            Vec3 c = s.bone[FEET[f]];
            if (c == null || r.nextFloat() > 0.55f * power) continue;
            Vec3 g = FrostFx.ground(c, 2);
            if (c.y - g.y > 0.7) continue;
            // Slots 0 and 2 (CLAW_FL, CLAW_RL) push along side in the opposite direction from
            // slots 1 and 3.
            double out = (f % 2 == 0 ? 1 : -1) * (0.06 + r.nextDouble() * 0.06);
            FrostFx.puff(g.add(0, 0.15, 0))
                    .vel(side.scale(-out).add(fwd.scale(-0.1))
                            .add(0, 0.06 + r.nextDouble() * 0.06, 0))
                    .drag(0.88f)
                    .gravity(-0.005f)
                    .size(0.35f, (float) (1.2 + 0.4 * power))
                    .life(20 + r.nextInt(10))
                    .tint(0xDCE7EF)
                    .alpha(0.48f)
                    .grounded();
        }
        for (int k = 0; k < FrostFx.count(2); k++) {
            double u = r.nextDouble();
            // Streak origins are spread between chest and tail1, up to 1.2 to either side, and
            // from 0.2 below to 1.0 above.
            Vec3 at = s.bone[CHEST].lerp(s.bone[TAIL1], u)
                    .add(side.scale((r.nextDouble() - 0.5) * 2.4))
                    .add(0, r.nextDouble() * 1.2 - 0.2, 0);
            FrostFx.spark(at, fwd.scale(-0.32 - r.nextDouble() * 0.2))
                    .gravity(0f)
                    .drag(0.9f)
                    .life(6 + r.nextInt(4))
                    .width(0.035f)
                    .tint(fog ? 0x7FE6FF : 0xEEF7FA)
                    .alpha(0.55f)
                    .stretch(3.5f);
        }
    }

    /**
     * Snow thrown off both sides of the point 1.4 ahead of the chest. A kick flipbook is added on
     * one tick in three.
     */
    private static void plow(SnowDrakeEntity drake, State s, boolean fog) {
        RandomSource r = FrostFx.random();
        Vec3 fwd = forward(drake);
        Vec3 side = fwd.cross(new Vec3(0, 1, 0));
        Vec3 front = FrostFx.ground(s.bone[CHEST].add(fwd.scale(1.4)), 3);
        if (r.nextInt(3) == 0) {
            FrostFx.flip(FrostSheet.KICK_BURST, front)
                    .upright()
                    .size(2.6f + r.nextFloat())
                    .life(11)
                    .fadeFrom(1f)
                    .vel(fwd.scale(0.12))
                    .drag(0.85f);
        }
        for (int k = 0; k < FrostFx.count(2); k++) {
            double sign = r.nextBoolean() ? 1 : -1;
            FrostFx.puff(front.add(side.scale(sign * 0.8)).add(0, 0.3, 0))
                    .vel(side.scale(sign * (0.12 + r.nextDouble() * 0.1))
                            .add(fwd.scale(0.1))
                            .add(0, 0.12 + r.nextDouble() * 0.1, 0))
                    .drag(0.88f)
                    .gravity(-0.008f)
                    .size(0.4f, 1.6f)
                    .life(22 + r.nextInt(10))
                    .tint(0xDCE7EF)
                    .alpha(0.55f)
                    .grounded();
        }
    }

    /**
     * Skid dust under the front claws while they are within 0.6 of the ground. Nothing happens
     * when horizontal travel is below 0.05 per tick, since 0.0025 is that squared; this also keeps
     * normalize off a zero vector.
     */
    private static void skid(SnowDrakeEntity drake, State s, boolean fog) {
        RandomSource r = FrostFx.random();
        Vec3 travel = new Vec3(drake.getX() - drake.xo, 0, drake.getZ() - drake.zo);
        if (travel.lengthSqr() < 0.0025) return;
        for (int f : new int[]{CLAW_FL, CLAW_FR}) {
            Vec3 c = s.bone[f];
            if (c == null) continue;
            Vec3 g = FrostFx.ground(c, 2);
            if (c.y - g.y > 0.6) continue;
            FrostFx.puff(g.add(travel.normalize().scale(0.4)).add(0, 0.12, 0))
                    .vel(travel.scale(0.5).add(r.nextGaussian() * 0.04, 0.07 + r.nextDouble() * 0.05, r.nextGaussian() * 0.04))
                    .drag(0.86f)
                    .gravity(-0.006f)
                    .size(0.35f, 1.3f)
                    .life(18 + r.nextInt(8))
                    .tint(0xDCE7EF)
                    .alpha(0.5f)
                    .grounded();
            if (r.nextInt(4) == 0) {
                FrostFx.flip(FrostSheet.KICK_BURST, g.add(travel.normalize().scale(0.5)))
                        .upright()
                        .size(1.6f + r.nextFloat() * 0.8f)
                        .life(10)
                        .fadeFrom(1f)
                        .vel(travel.scale(0.4))
                        .drag(0.85f);
            }
            if (r.nextInt(3) == 0) {
                // A lasting frost decal is left on about one tick in three per claw.
                FrostFx.decal(g)
                        .radius(0.3f, 0.7f)
                        .grow(3)
                        .life(120)
                        .tint(0xEEF7FA)
                        .alpha(0.45f);
            }
        }
    }

    /**
     * Mid-air vapour along the body between chest and tail3. The glow always appears in fog and on
     * half the ticks otherwise.
     */
    private static void vapourTrail(State s, boolean fog) {
        RandomSource r = FrostFx.random();
        for (int k = 0; k < FrostFx.count(3); k++) {
            Vec3 at = s.bone[CHEST].lerp(s.bone[TAIL3], r.nextDouble())
                    .add(r.nextGaussian() * 0.5, r.nextGaussian() * 0.4, r.nextGaussian() * 0.5);
            FrostFx.puff(at).vel(Vec3.ZERO).drag(0.9f).gravity(-0.002f).size(0.5f, 1.4f)
                    .life(16 + r.nextInt(8)).tint(0xC9DDEA).vapor().alpha(0.3f);
        }
        if (fog || r.nextInt(2) == 0) {
            FrostFx.glow(s.bone[CHEST].lerp(s.bone[HIPS], r.nextDouble()))
                    .size(0.08f, 0.02f).life(18).tint(0x7FE6FF).alpha(0.7f).twinkle(0.5f);
        }
    }

    /**
     * Three stages keyed to clip ticks: an inhale drawing vapour inward from inhaleFrom to voice -
     * 1, a one-shot blast at voice, and a sustained exhale from voice through voiceEnd.
     */
    private static void roar(State s, double from, double t, int inhaleFrom, int voice, int voiceEnd, double power, boolean fog) {
        Vec3 m = mouth(s);
        Vec3 dir = headDir(s);
        RandomSource r = FrostFx.random();
        if (in(t, inhaleFrom, voice - 1)) {
            // Inhale progress, e.g. inhaleFrom 4, voice 20 and t = 12 give 8 / 16 = 0.5.
            float p = (float) ((t - inhaleFrom) / (voice - inhaleFrom));
            for (int k = 0; k < FrostFx.count(3); k++) {
                Vec3 d = new Vec3(r.nextGaussian(), r.nextGaussian() * 0.5, r.nextGaussian())
                        .normalize().scale(2.6 + r.nextDouble());
                FrostFx.puff(m.add(d))
                        .vel(d.scale(-0.09))
                        .drag(0.97f)
                        .size(0.9f, 0.2f)
                        .life(11)
                        .tint(0xC9DDEA)
                        .vapor()
                        .alpha(0.22f * p)
                        .fadeIn(2);
            }
            gather(m, p, fog);
        }
        if (crossed(from, t, voice)) {
            Vec3 g = FrostFx.ground(s.bone[CHEST], 3);
            // A ring of puffs starts 2 out from the ground under the chest and moves outward at
            // 0.45 × √power, about 0.55 for power 1.5.
            int n = FrostFx.count((int) (16 * power));
            for (int k = 0; k < n; k++) {
                double a = Math.PI * 2 * k / n;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                FrostFx.puff(g.add(out.scale(2)).add(0, 0.6, 0))
                        .vel(out.scale(0.45 * Math.sqrt(power)))
                        .drag(0.9f)
                        .size(1f, (float) (3.0 + power))
                        .life(24)
                        .tint(0xDCE7EF)
                        .alpha(0.38f)
                        .grounded()
                        .sway(0.02f);
            }
            FrostFx.flip(FrostSheet.ROAR_GUST, g)
                    .ground(r.nextFloat() * 360f)
                    .size((float) (15 * power))
                    .life(22)
                    .fadeFrom(1f)
                    .light(fog ? 1.0f : 0.6f);
            FrostHaze.pulse(m.add(dir.scale(2.2)), 4.5 * power, 32, 0.95f);
            for (int k = 0; k < FrostFx.count((int) (20 * power)); k++) {
                double a = r.nextDouble() * Math.PI * 2;
                double d = 1.5 + r.nextDouble() * 6 * power;
                FrostFx.glow(g.add(Math.cos(a) * d, 0.1, Math.sin(a) * d))
                        .vel(0, 0.06 + r.nextDouble() * 0.06, 0)
                        .gravity(-0.006f)
                        .drag(0.96f)
                        .crystal()
                        .size(0.14f + r.nextFloat() * 0.1f)
                        .life(16 + r.nextInt(14))
                        .tint(0xEEF7FA)
                        .alpha(0.9f)
                        .twinkle(0.7f);
            }
        }
        if (in(t, voice, voiceEnd)) {
            // Exhale strength falls linearly from 1 to 0.4 across the voice window. Example: voice
            // 20, end 53 and t = 36.5 give 1 - 0.6 × 16.5 / 33 = 0.7. The max of 1 avoids dividing
            // by zero when both ends coincide.
            double strength = 1.0 - 0.6 * (t - voice) / Math.max(1, voiceEnd - voice);
            for (int k = 0; k < FrostFx.count((int) (3 * power)); k++) {
                Vec3 v = dir.scale((0.35 + r.nextDouble() * 0.2) * strength)
                        .add(r.nextGaussian() * 0.07, r.nextGaussian() * 0.05, r.nextGaussian() * 0.07);
                FrostFx.puff(m)
                        .vel(v)
                        .drag(0.9f)
                        .gravity(-0.002f)
                        .size(0.5f, (float) (2.2 + power))
                        .life(26 + r.nextInt(10))
                        .tint(0xC9DDEA)
                        .vapor()
                        .alpha((float) (0.32 * strength))
                        .hold(0.2f);
            }
            // A roar wave spawns on every fourth whole tick from the voice tick, and only on the
            // tick the clock first enters that whole tick. Example: floor(t) = 24 with voice 20
            // qualifies once.
            if (((int) Math.floor(t) - voice) % 4 == 0 && Math.floor(t) != Math.floor(from)) {
                FrostFx.flip(FrostSheet.ROAR_WAVE, m.add(dir.scale(0.9)))
                        .plane(dir, new Vec3(0, 1, 0))
                        .size(1.4f, (float) (2.0 * (2.6 * power * strength + 0.9) / 0.94))
                        .vel(dir.scale(0.26))
                        .drag(0.9f)
                        .life(14)
                        .fadeFrom(1f)
                        .alpha((float) (0.5 + 0.4 * strength))
                        .light(fog ? 1.0f : 0.7f);
            }
        }
    }

    /**
     * Frost breath timed by the clip's "inhale" and "beam" phases. Either stage is skipped when
     * its phase is missing.
     */
    private static void gust(State s, SnowDrakeMotion.Clip clip, double from, double t, boolean fog) {
        int[] inhale = phase(clip, "inhale");
        int[] beam = phase(clip, "beam");
        Vec3 m = mouth(s);
        Vec3 dir = headDir(s);
        RandomSource r = FrostFx.random();
        if (inhale != null && in(t, inhale[0], inhale[1])) {
            // Inhale progress across the phase, with the length floored at 1 to avoid dividing by
            // zero.
            float p = (float) ((t - inhale[0]) / Math.max(1, inhale[1] - inhale[0]));
            for (int k = 0; k < FrostFx.count(3); k++) {
                Vec3 d = new Vec3(r.nextGaussian(), r.nextGaussian() * 0.5, r.nextGaussian())
                        .normalize().scale(3.5);
                FrostFx.puff(m.add(d))
                        .vel(d.scale(-0.06))
                        .drag(1f)
                        .size(1f, 0.3f)
                        .life(14)
                        .tint(0xC9DDEA)
                        .vapor()
                        .alpha(0.2f * p)
                        .fadeIn(3);
            }
            gather(m, p, fog);
            FrostFx.glow(s.bone[JAW]).size(0.4f + 0.6f * p, 0.2f).life(3)
                    .tint(0x7FE6FF)
                    .alpha(0.35f * p)
                    .fade(24, 64);
        }
        if (beam != null && in(t, beam[0], beam[1])) {
            int tick = (int) Math.floor(t);
            // A vortex flipbook spawns every 7 whole ticks from the beam start, at most once per
            // whole tick. It is aimed with beamAim so it never points upward.
            if ((tick - beam[0]) % 7 == 0 && Math.floor(from) != tick) {
                Vec3 aim = beamAim(s);
                FrostFx.flip(FrostSheet.GUST_VORTEX, m.add(aim.scale(1.1)))
                        .plane(aim, new Vec3(0, 1, 0))
                        .size(1.4f, 5.6f)
                        .vel(aim.scale(0.5))
                        .drag(0.97f)
                        .life(20)
                        .fps(0.55f)
                        .offset(r.nextInt(8))
                        .fadeFrom(0.55f)
                        .fadeIn(2)
                        .alpha(0.85f)
                        .light(fog ? 1.0f : 0.75f);
            }
            for (int k = 0; k < FrostFx.count(5); k++) {
                Vec3 v = dir.scale(0.6 + r.nextDouble() * 0.35)
                        .add(r.nextGaussian() * 0.09, r.nextGaussian() * 0.05, r.nextGaussian() * 0.09);
                FrostFx.spark(m, v)
                        .gravity(-0.004f)
                        .drag(0.96f)
                        .life(12 + r.nextInt(6))
                        .tint(r.nextBoolean() ? 0xEEF7FA : 0x7FE6FF)
                        .width(0.055f)
                        .stretch(3.2f)
                        .alpha(0.85f);
            }
            for (int k = 0; k < FrostFx.count(4); k++) {
                FrostFx.puff(m.add(dir.scale(0.5)))
                        .vel(dir.scale(0.3 + r.nextDouble() * 0.16)
                                .add(r.nextGaussian() * 0.06, -0.01, r.nextGaussian() * 0.06))
                        .drag(0.95f)
                        .size(0.6f, 3.6f)
                        .life(40 + r.nextInt(20))
                        .tint(0xC9DDEA)
                        .vapor()
                        .alpha(0.36f)
                        .hold(0.15f)
                        .sway(0.02f);
            }
            FrostFx.glow(m).size(0.9f, 0.6f).life(2).tint(0x7FE6FF).alpha(0.4f).fade(24, 64);
        }
    }

    /**
     * Charge-style attacks: a wind-up from tick 2 to burst - 1, a launch at burst, and a wake with
     * ghosts from burst through hit. The impact fires at the clip's contact tick, falling back to
     * hit, and a skid runs over the given phase if present.
     */
    private static void dash(SnowDrakeEntity drake, State s, SnowDrakeMotion.Clip clip, double from, double t, boolean fog, int burst, int hit, int[] skid) {
        if (in(t, 2, burst - 1)) {
            gather(s.bone[CHEST], (float) ((t - 2) / (burst - 2)), fog);
            compress(s, fog);
        }
        if (crossed(from, t, burst)) launch(drake, s, fog, 1.0);
        if (in(t, burst, hit)) {
            wake(drake, s, fog, 1.0);
            DrakeGhosts.want(drake, 3, 3, 7, 0.85f);
        }
        if (crossed(from, t, contact(clip, hit))) {
            // The impact point 1.5 ahead of the chest gets both a burst and a heaving slam.
            Vec3 at = s.bone[CHEST].add(forward(drake).scale(1.5));
            burst(at, forward(drake).scale(0.5), 1.2, fog);
            slam(at, 0.9, fog, true);
        }
        if (skid != null && in(t, skid[0], skid[1])) skid(drake, s, fog);
    }
}
