/*
 * Runs the snow drake's one-time ultimate as a chain of clip-driven actions. observeHealth arms it
 * once health falls to half; tryStart or labStart casts it. After that, tick hands each ultimate
 * action to one move method, and each move starts the next with next(). The chain is rampart, then
 * roar, then vault and rake or the rake alone, then flip, then snatch and land, or settle instead
 * of the snatch. tickAlways runs beside this, carrying pushed bodies and sliding ring walls, and
 * releasing them once the action stops being an ultimate one. The moves pass state to each other
 * through shared fields: the wall plan and carries, the planned heading, flight and side, the
 * stretch scale read by move(), and per-beat sets that keep each body to one hit.
 */
package com.quarevik.entity;

import com.quarevik.registry.SnowDrakeSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The snow drake's one-time ultimate: a ring of ice ramparts that pushes bodies
 * outward, a roar, and then, with a quarry, the nest hunt (vault, rake, tail flip,
 * snatch and landing). Every move is driven by its motion clip.
 */
final class SnowDrakeUltimate {
    static final int GATHER = 3;
    /**
     * Also part of the flip's launch timing in throwUp, where 300 / 85 adds about 3.5 ticks before
     * the snatch meets the thrown body.
     */
    static final int ULT_SLOT = 300;
    static final float HALF = 0.5F;

    /**
     * tryStart counts its refused calls in pendingWait. On the twentieth call made during a
     * charge, plough or landing blow, ++pendingWait reaches 20 and the cast goes ahead anyway.
     */
    private static final int WAIT_MAX = 20;

    private static final double RING_A = 7.25; // the ring's semi-axes
    private static final double RING_B = 4.0;
    private static final double RING_BACK = 1.75; // its middle, behind the drake
    /**
     * The ring is planned with 12 points, but planRing drops any point with no ground or with
     * ground more than 2.5 blocks off the drake's feet, so fewer walls can rise.
     */
    private static final int RING_COUNT = 12;
    private static final int RING_LIFE = 160;

    /**
     * The rise ticks spread over ranks 0..11 of riseOrder: rank 0 rises at cast + 6, rank 11 at
     * cast + 20, and rank 5 at 6 + round(14 * 5 / 11) = cast + 12.
     */
    private static final int RISE_FROM = 6; // ticks after the cast the first wall rises
    private static final int RISE_TO = 20; // and the last
    /**
     * From clip tick 15 to the slam at 25, danger ramps the chill from 0.3 to 0.9; at tick 20 it
     * is 0.3 + 0.6 * 0.5 = 0.6.
     */
    private static final int DANGER_FROM = 15;
    private static final int SLAM = 25;
    /**
     * Invulnerability ends at clip tick 28, three ticks after the slam. tickAlways also drops it
     * as soon as the action is no longer ULT_RAMPART.
     */
    private static final int INVULNERABLE_TO = 28;

    /**
     * A wall or terrain-only body 6 blocks from the shock starts moving round(6 / 2) = 3 ticks
     * after the slam.
     */
    private static final double SHOCK_SPEED = 2.0; // blocks per tick the blast travels outward
    /**
     * A body without a wall is pushed to a radius of clamp(current + 2.5, 10.5, 12) from the
     * drake. From 3 blocks that is 5.5, raised to 10.5; from 11 blocks it is 13.5, cut to 12.
     */
    private static final double PUSH_NEAR = 10.5; // how far out a body without a wall is pushed
    private static final double PUSH_FAR = 12.0;
    private static final double PUSH_GAIN = 2.5;
    /**
     * Half-size of the scan box around the drake or the shock. planBlast still skips any body more
     * than 12.5 blocks from the drake.
     */
    private static final double PUSH_SCAN = 14.0;

    /**
     * Radius around the nest that edgeAlong will not push a body past when the drake is
     * nest-bound; FREE_EDGE applies otherwise. Neither applies without a home.
     */
    private static final double NEST_EDGE = 24.5;
    private static final double FREE_EDGE = 40.0;
    private static final double CLIFF = 3.0;
    /**
     * Multiplier on the drake's attack damage for the first active tick of a carry. ringRising
     * passes 0.5 * 0.6 = 0.3 to drake.damage.
     */
    private static final float RING_DAMAGE = 0.5F;

    private static final double WALL_TRAVEL = 5.5; // fallback travel of a wall past the blast
    /**
     * Each carry's restraint deadline is its start tick plus 260. After that tickCarries lets the
     * body go, and a blast hold's shackles last only until then.
     */
    private static final int RESTRAINT_LIMIT = 260;

    /**
     * Every vault flight length is clamped into 14..20 blocks.
     */
    private static final double VAULT_MIN = 14.0;
    private static final double VAULT_MAX = 20.0;
    private static final double VAULT_FAR = 16.0; // it ran: the hunt goes on as a fight
    /**
     * Flying straight at the quarry is only accepted when the flight lands at least 3 blocks past
     * the quarry's forward distance.
     */
    private static final double VAULT_PASS = 3.0;
    /**
     * A straight heading that passes more than 2.5 blocks to the side of the predicted quarry
     * ranks as "past it", the same as a turned heading.
     */
    private static final double VAULT_OVER = 2.5;
    /**
     * Headings tried in this order, as offsets from the bearing to the predicted quarry.
     */
    private static final float[] VAULT_TURNS = {0f, 15f, -15f, 30f, -30f, 45f, -45f};

    /**
     * Radius around the home that a vault landing must stay inside: 23 blocks when nest-bound,
     * else 40.
     */
    private static final double LAND_NEST = 23.0;
    private static final double LAND_FREE = 40.0;

    // where the rake meets its target, relative to the drake
    private static final float J3_BEARING = (float) Math.toDegrees(Math.atan2(3.0, 9.0));
    /**
     * These work out to about 18.4 degrees off the heading and about 9.49 blocks away.
     */
    private static final double J3_DIST = Math.hypot(9.0, 3.0);

    /**
     * The drift turns at most 2 degrees a tick and 25 degrees in total; driftTurn resets the
     * budget on the drift's first tick.
     */
    private static final float DRIFT_RATE = 2.0F;
    private static final float DRIFT_MAX = 25.0F;

    /**
     * The vault clip leaves the ground at tick 8 and lands at 24. Height is written until tick 26,
     * the drift runs 24..42, and the rake's stride stretch covers ticks 4..13.
     */
    private static final int TAKEOFF = 8;
    private static final int FLIGHT_END = 24;
    private static final int LIFT_END = 26;
    private static final int DRIFT_FROM = 24;
    private static final int DRIFT_TO = 42;
    private static final int BOUNDS_FROM = 4;
    private static final int BOUNDS_TO = 13;
    /**
     * planRake predicts the target 18 ticks ahead, where the rake's contact lands. The slash sound
     * is also keyed to this tick.
     */
    private static final int RAKE_CONTACT = 18;
    private static final int BRAKE_FROM = 30;
    private static final int BRAKE_TO = 44;
    /**
     * Bounds for the rake's fitted stride factor k, before it is spread over the light steps only.
     */
    private static final double RAKE_MIN = 0.8; // how far the fitted bounds may bend
    private static final double RAKE_MAX = 1.25;
    private static final float RAKE_AIM = 10.0F; // turn budget for the rake's opening aim
    private static final float RAKE_AIM_RATE = 3.0F;
    private static final float BRAKE_RATE = 4.0F; // the exit skid's turn limit

    /**
     * Damage multipliers are all applied to drake.attackDamage() through hit().
     */
    private static final float RAKE_DAMAGE = 1.6F;
    static final int RAKE_FAST_FROM = 24;
    static final double RAKE_FAST = 1.6;

    /**
     * Flip clip ticks: the prop burst, the heel burst at take-off, and the landing burst.
     */
    private static final int FLIP_PROP = 6;
    private static final int FLIP_TAKEOFF = 14;
    private static final int FLIP_LAND = 30;
    private static final float TAIL_DAMAGE = 1.3F;
    /**
     * Added to each clip hit's radius for the tail sweep, so a fast tail still finds bodies at the
     * edge of its arc.
     */
    private static final double TAIL_REACH = 0.6;

    /**
     * Bounds on the vertical launch speed passed to launchFor. LAUNCH_OUT is the fixed horizontal
     * speed away from the drake.
     */
    private static final double LAUNCH_MIN = 1.1;
    private static final double LAUNCH_MAX = 1.5;
    private static final double LAUNCH_RATE = 0.85;
    private static final double LAUNCH_OUT = 0.15;

    /**
     * Snatch clip ticks: the heels leave the ground at 3 and the jaws should meet the body at 11.
     * Steps 5..11 may be stretched toward it.
     */
    private static final int SNATCH_LAUNCH = 3;
    private static final int SNATCH_CONTACT = 11;
    private static final int SNATCH_STRETCH_FROM = 5;
    private static final int SNATCH_STRETCH_TO = 11;

    /**
     * The snatch clip rate that meetRate may choose is bounded to 0.7..1.5. A meeting is rejected
     * when its height error exceeds 0.8.
     */
    private static final double RATE_MIN = 0.7;
    private static final double RATE_MAX = 1.5;
    private static final double MEET_ERROR = 0.8;
    private static final double SEEN_SLIP = 2.0; // how far the tracked fall may stray from prediction
    /**
     * aimSnatch clamps its stretch into 0.4..2.0 and turns at most 25 degrees off the clip's frame
     * yaw, at 6 degrees a tick.
     */
    private static final double SNATCH_MIN = 0.4;
    private static final double SNATCH_MAX = 2.0;
    private static final float SNATCH_TURN = 25.0F;
    private static final float SNATCH_TURN_RATE = 6.0F;
    private static final float SNATCH_DAMAGE = 2.0F;

    private static final double MEET_FEET = 4.3; // height over the drake's feet where the snatch meets

    /**
     * Land clip: impact at tick 3. A turn of at most 3 degrees a tick runs from 4 to 30, out of a
     * 30 degree budget that next() sets.
     */
    private static final int LAND_IMPACT = 3;
    private static final int LAND_DRIFT_FROM = 4;
    private static final int LAND_DRIFT_TO = 30;
    private static final float LAND_RATE = 3.0F;
    private static final float LAND_MAX = 30.0F;

    /** A planned rampart of the ring. */
    record Wall(int i, BlockPos anchor, float yaw, Vec3 centre) {
    }

    /** One body carried outward by the ring, and possibly held at its wall afterwards. */
    private static final class Carry {
        /**
         * The carried body, looked up again every tick because it may unload or die.
         */
        final java.util.UUID id;
        /**
         * The ground point the body is moved toward. It changes when a resting wall's real
         * position is known, or when the body arrives and is pinned where it stands.
         */
        Vec3 goal;
        final Vec3 dir;
        /**
         * Where the carry began. The lerp toward goal and the wall-progress share are both
         * measured from here.
         */
        final Vec3 origin;
        /**
         * Horizontal direction away from the shock or drake. Goals that would move the body back
         * against it are rejected.
         */
        final Vec3 outward;
        /**
         * Game tick the carry begins; until then tickCarries skips it.
         */
        final long start;
        /**
         * Planned carry duration, from carryTicks. The carry is given up 20 ticks past it.
         */
        final int ticks;
        final double distance;
        /**
         * Position at the end of the last tick. A jump of more than 1.75 blocks from it means
         * something else moved the body, which releases it.
         */
        Vec3 seen;
        /**
         * Consecutive ticks the body tried to move more than 0.08 but moved less than 0.025. Three
         * in a row end the carry.
         */
        int blocked;
        /**
         * Whether the ring damage has been dealt. The displacement checks only start after it, so
         * the first tick never releases.
         */
        boolean hurt;
        /**
         * Pinned in place, rooted each tick and possibly shackled, until the deadline or an
         * outside displacement releases it.
         */
        boolean held;
        boolean arrived;
        /**
         * Carried over from a blast hold that a moving wall picked up again, so the body is held
         * again when that wall bursts.
         */
        boolean earnedBlastRestraint;
        long restraintDeadline;
        List<DrakeSpikes.Spike> shackles = new ArrayList<>();
        /** Non-negative only while this body rides a launched wall. */
        int wallIndex = -1;
        Vec3 wallDirection = Vec3.ZERO;
        Vec3 wallOffset = Vec3.ZERO;
        Vec3 wallStart = Vec3.ZERO;
        Vec3 wallFace = Vec3.ZERO;

        Carry(java.util.UUID id, Vec3 origin, Vec3 dir, Vec3 outward,
              long start, int ticks, double distance) {
            this.id = id;
            this.origin = origin;
            this.dir = dir;
            this.outward = outward;
            this.start = start;
            this.ticks = ticks;
            this.distance = distance;
            // The initial goal is origin plus dir * distance. planBlast and catchRingBodies
            // overwrite it with their own goal right after.
            this.goal = origin.add(dir.scale(distance));
            this.seen = origin;
            this.restraintDeadline = start + RESTRAINT_LIMIT;
        }
    }

    private final SnowDrakeEntity drake;

    /**
     * Set at cast and cleared only by reset, so the ultimate fires once per life of this object
     * unless reset.
     */
    private boolean used;
    private boolean pending;
    private int pendingWait;
    /**
     * Whether a quarry existed at cast. Without one the ultimate ends after the roar.
     */
    private boolean hunt;
    @Nullable
    private java.util.UUID quarry;

    private final List<Wall> walls = new ArrayList<>();
    /**
     * Ring index to ice field formation id, filled by ringRisen once a wall has risen. danger
     * chills these, and tickCarries never shatters them.
     */
    private final Map<Integer, Long> wallIds = new HashMap<>();
    /**
     * Ring indices already launched, so launchWalls launches each wall once.
     */
    private final Set<Integer> launched = new HashSet<>();
    /**
     * For each wall, its distance from the shock plus its planned travel. launchWalls subtracts
     * the wall's distance again to get the travel.
     */
    private final Map<Integer, Double> burstAt = new HashMap<>();
    /** Each ring wall's sliding entity id. */
    private final Map<Integer, Integer> slidingWalls = new HashMap<>();
    private final List<Carry> carries = new ArrayList<>();
    @Nullable
    private Vec3 ringMiddle;
    @Nullable
    private Vec3 shock;
    /**
     * Game tick of the slam, -1 before it. While set, launchWalls runs every tick from both
     * rampart and tickCarries.
     */
    private long slamAt = -1;

    private boolean invulnerable;
    /**
     * True while move() is holding the drake without gravity. land() clears it and restores
     * gravity.
     */
    private boolean flying;
    /**
     * The drake's height when the current airborne move started; heights from the lift track are
     * added to it.
     */
    private double baseY;
    /**
     * Peak height factor from apexScale for the current vault, reset to 1 by clear and at the
     * vault's first tick.
     */
    private double apexScale = 1.0;
    /**
     * move() multiplies light steps inside the move's window by this.
     */
    private double scale = 1.0; // the vault's flight stretch / the rake's bounds fit
    /**
     * Height at the end of the snatch. land compares it with landY to scale the descent.
     */
    private double fallFrom;

    private double landY;

    private float heading;
    private double flight;
    /**
     * Chosen side for the hunt. When true the L variants of the vault, rake and land are begun.
     */
    private boolean right;
    private float turnBudget; // degrees left for the current move's corrective turns

    @Nullable
    private java.util.UUID thrown;
    /**
     * Up to 64 recent positions of the thrown body. fall extrapolates from the last two or three.
     */
    private final List<Vec3> seen = new ArrayList<>();
    private boolean tailHit;
    /**
     * Set when a blocking player took the tail. It stops further tail strikes for the rest of the
     * flip.
     */
    private boolean shielded;
    private boolean snatchHit;

    /**
     * Last world point of each tail hit by label, so the next tick's sweep starts from it; dropped
     * when the hit's window closes.
     */
    private final Map<String, Vec3> tailLast = new HashMap<>();
    /** The yaw the snatch turns toward, or NaN without an aim. */
    private float snatchYaw = Float.NaN;
    /** Set when the rake starts straight from the roar: its lead-in turns onto the rake line. */
    private boolean leadAim;

    /**
     * Beat name to the bodies already hit under it. It lives until clear(), so each body is hit at
     * most once per beat in one ultimate.
     */
    private final Map<String, Set<java.util.UUID>> struck = new HashMap<>();

    SnowDrakeUltimate(SnowDrakeEntity drake) {
        this.drake = drake;
    }

    // -- gating -------------------------------------------------------------

    /** Every ultimate move needs its motion clip. */
    static boolean available() {
        for (SnowDrakeAction a : SnowDrakeAction.values())
            if (a.ultimate() && !SnowDrakeMotion.has(a.clipName())) return false;
        return true;
    }

    boolean pending() {
        return pending;
    }

    boolean firstHuntAvailable() {
        return !used && available();
    }

    boolean invulnerable() {
        return invulnerable;
    }

    boolean flying() {
        return flying;
    }

    /**
     * Starts the ultimate directly, without the health gate or pending, unless an ultimate action
     * is already running. It still needs every clip.
     */
    boolean labStart(@Nullable LivingEntity target) {
        if (available() && !drake.getAction().ultimate()) {
            start(target);
            return true;
        }
        return false;
    }

    /**
     * A snapshot of the internal state and the last 40 notes. The notes are copied, so later notes
     * do not change it.
     */
    Map<String, Object> info() {
        Map<String, Object> m = new HashMap<>();
        m.put("used", used);
        m.put("pending", pending);
        m.put("invulnerable", invulnerable);
        m.put("flying", flying);
        m.put("walls", walls.size());
        m.put("risen", wallIds.size());
        m.put("launched", launched.size());
        m.put("carries", carries.size());
        m.put("held", carries.stream().filter(c -> c.held).count());
        m.put("right", right);
        m.put("heading", heading);
        m.put("flight", flight);
        m.put("scale", scale);
        m.put("tailHit", tailHit);
        m.put("shielded", shielded);
        m.put("snatchHit", snatchHit);
        m.put("rate", (double) drake.ultRate());
        m.put("notes", List.copyOf(notes));
        return m;
    }

    /**
     * Rolling log of the last 40 notes. start clears it for each cast.
     */
    private final List<String> notes = new ArrayList<>();

    private void log(SnowDrakeAction action, @Nullable LivingEntity target, String what) {
        SnowDrakeAiLog.event(drake, "ult", action, target, what);
        note(what);
    }

    private void note(String what) {
        // Each note is prefixed with the current action's name. The oldest is dropped once there
        // are more than 40.
        notes.add(drake.getAction().name() + ": " + what);
        if (notes.size() > 40) notes.removeFirst();
    }

    // -- lifecycle ----------------------------------------------------------

    void tickAlways() {
        observeHealth();
        if (!drake.getAction().ultimate() && (!carries.isEmpty() || !slidingWalls.isEmpty())) {
            releaseCarries();
            releaseWalls();
        } else if (!carries.isEmpty() || !slidingWalls.isEmpty()) {
            tickCarries();
        }
        if (invulnerable && drake.getAction() != SnowDrakeAction.ULT_RAMPART) invulnerable = false;
    }

    void observeHealth() {
        // Arms once, when health falls to half or less: with 200 max health, at 100 or below. It
        // does not arm while already pending or used, or while any clip is missing.
        if (!used && !pending && drake.isAlive() && drake.getHealth() <= drake.getMaxHealth() * 0.5F && available()) {
            pending = true;
            pendingWait = 0;
            log(drake.getAction(), drake.getTarget(), "half health: waiting for its moment");
        }
    }

    boolean tryStart(SnowDrakeAction action, @Nullable LivingEntity target) {
        // Refuses while not armed, while an ultimate action or death is running, or when the drake
        // is dead. && binds before ||, so a null target is refused only when the drake is also out
        // of a fight.
        if (!pending || action.ultimate() || action == SnowDrakeAction.DEATH) return false;
        if (!drake.isAlive() || target == null && !drake.inFight()) return false;
        // The cast needs the drake grounded and not in a pounce. A topple always blocks without
        // using up the wait.
        boolean calm = drake.onGround() && !drake.pounceAirborne();
        // a charge, a plough or a blow about to land gets a short wait before the cast cuts in
        if (!calm || action.topple()
                || ((action.charge() || action.plough() || blowLanding(action)) && ++pendingWait < WAIT_MAX))
            return false;
        start(target);
        return true;
    }

    /** Whether one of the action's hits is within three ticks of contact. */
    private boolean blowLanding(SnowDrakeAction action) {
        // The action's clip time now comes from clipClock of clipAge(0). Any hit whose contact is
        // within 3 clip ticks of it counts.
        if (!action.triggered()) return false;
        SnowDrakeMotion.Clip clip = action.clip();
        double t = drake.clipClock(drake.clipAge(0.0F));
        for (SnowDrakeMotion.Hit h : clip.hits())
            if (Math.abs(h.contact() - t) <= 3.0) return true;
        return false;
    }

    private void start(@Nullable LivingEntity target) {
        // clear() runs first, so a previous attempt's walls, carries and flight are gone before
        // the new quarry and plans are set.
        pending = false;
        used = true;
        clear();

        quarry = target == null ? null : target.getUUID();
        hunt = target != null;
        notes.clear();
        drake.ultClearPlans();
        drake.ultClearArena();

        // The fog starts before the rampart action begins, centred by fogCenterAtCast.
        DrakeFrostFog.start(drake, fogCenterAtCast());

        invulnerable = true;
        log(SnowDrakeAction.ULT_RAMPART, target, hunt ? "the nest hunt begins" : "no quarry: the ring and the roar");
        drake.begin(SnowDrakeAction.ULT_RAMPART, 4, 0);
    }

    /** The fog centres on the nest when the drake stands inside the nest's fog, else on the drake. */
    private Vec3 fogCenterAtCast() {
        // Probes a temporary fog area around the nest at the cast position. A positive density
        // there centres the fog on the nest, otherwise on the drake.
        Vec3 cast = drake.position();
        if (drake.nestBound() && drake.home() != null) {
            Vec3 home = Vec3.atBottomCenterOf(drake.home());
            if (new DrakeFrostFog.Area(drake.getUUID(), cast, home, 0L).density(cast, 0L) > 0.0) return home;
        }
        return cast;
    }

    /**
     * Unlike clear, this also disarms and clears used, so the ultimate can trigger again.
     */
    void reset() {
        clear();
        pending = false;
        used = false;
        pendingWait = 0;
    }

    void onDeath() {
        clear();
    }

    void onRemoved() {
        // flying is cleared first so clear() skips land(). slidingWalls is emptied first so
        // releaseWalls touches no wall entity.
        flying = false;
        slidingWalls.clear();
        clear();
    }

    private void clear() {
        // The drake's gravity is restored before the rest is wiped. used, pending, quarry and the
        // plan fields are left as they are.
        if (flying) land();
        invulnerable = false;
        walls.clear();
        wallIds.clear();
        launched.clear();
        burstAt.clear();
        releaseCarries();
        releaseWalls();
        struck.clear();
        seen.clear();
        shock = null;
        ringMiddle = null;
        slamAt = -1;
        thrown = null;
        leadAim = false;
        snatchHit = false;
        shielded = false;
        tailHit = false;
        snatchYaw = Float.NaN;
        apexScale = 1.0;
        scale = 1.0;
    }

    // -- invulnerability ----------------------------------------------------

    void blocked(DamageSource source) {
        if (!(drake.level() instanceof ServerLevel level)) return;
        Vec3 from = source.getSourcePosition();
        if (source.getDirectEntity() instanceof LivingEntity e) from = e.getEyePosition();
        Vec3 mid = drake.position().add(0, 1.5, 0);
        Vec3 at = from == null ? mid
                : mid.add(from.subtract(mid).normalize().scale(2.2));
        level.sendParticles(com.quarevik.vfx.VfxParticleOptions.of(
                        com.quarevik.registry.ModParticles.VFX_SHARD, 0xA9DCEC, 1.0f),
                at.x, at.y, at.z, 5, 0.2, 0.2, 0.2, 0.08);
        level.sendParticles(com.quarevik.vfx.VfxParticleOptions.of(
                        com.quarevik.registry.ModParticles.VFX_GLINT, 0xEEF7FA, 1.1f),
                at.x, at.y, at.z, 1, 0, 0, 0, 0);
        drake.playAt(at, com.quarevik.registry.SnowDrakeSounds.PLAYER_HIT.get(), 1.4F, 0.7F);
    }

    // -- the move, read from the data ---------------------------------------

    void tick(SnowDrakeAction action, int age, @Nullable LivingEntity any) {
        SnowDrakeMotion.Clip clip = action.clip();
        // The body yaw is synced to the head yaw on every tick, including the lead-in.
        drake.yBodyRot = drake.getYRot();
        // t below zero is the lead-in before the clip plays. During it the drake only slows by 40%
        // per tick, unless flying.
        int t = age - drake.actionLead();
        if (t < 0) {
            if (!flying) drake.setDeltaMovement(drake.getDeltaMovement().multiply(0.6, 1.0, 0.6));
            // during the lead-in a rake started from the roar turns onto its rake line
            LivingEntity tw = quarry();
            if (leadAim && tw != null && (action == SnowDrakeAction.ULT_RAKE_L || action == SnowDrakeAction.ULT_RAKE_R)) {
                float want = rakeLine(tw, action == SnowDrakeAction.ULT_RAKE_L);
                // Dividing by -t, the ticks left in the lead-in, spreads the turn evenly. 30
                // degrees off with 3 ticks left turns 10, leaving 20 over 2 ticks, 10 again.
                drake.setYRot(drake.getYRot() + SnowDrakeTactics.wrap(want - drake.getYRot()) / -t);
                drake.yBodyRot = drake.getYRot();
            }
            return;
        }
        leadAim = false;
        // a and b are the clip times for this tick and the next, from drake.clipClock. Events fire
        // when their tick lies in [a, b).
        double c0 = t - drake.actionShift();
        double a = drake.clipClock(c0);
        double b = drake.clipClock(c0 + 1.0);
        LivingEntity target = quarry();
        switch (action) {
            case ULT_RAMPART -> rampart(clip, a, b);
            case ULT_ROAR -> roar(clip, a, b, target);
            case ULT_VAULT_L, ULT_VAULT_R -> vault(action, clip, a, b, target);
            case ULT_RAKE_L, ULT_RAKE_R -> rake(action, clip, a, b, target);
            case ULT_FLIP -> flip(clip, a, b, target);
            case ULT_SNATCH -> snatch(clip, a, b);
            case ULT_LAND_L, ULT_LAND_R -> land(clip, a, b, target);
            case ULT_SETTLE -> settle(clip, a, b);
            default -> {
            }
        }
    }

    // -- rampart -------------------------------------------------------------

    private void rampart(SnowDrakeMotion.Clip clip, double a, double b) {
        // Rampart timeline: the ring is planned at 0, paws scrape at 2, 7 and 9, warnings sound at
        // each wall at 16, the danger chill runs 15..25, and the slam comes at 25. Walls launch on
        // every tick after the slam.
        if (at(a, b, 0)) planRing(clip, a);
        if (at(a, b, 2))
            scrape(clip, a, 2, 3);
        if (at(a, b, 7))
            scrape(clip, a, 0);
        if (at(a, b, 9)) scrape(clip, a, 1);
        if (at(a, b, 16)) for (Wall w : walls)
            drake.playAt(w.centre().add(0, 1.5, 0), SnowDrakeSounds.WARN.get(), 1.4F, 0.8F);
        if (a >= DANGER_FROM && a < SLAM) danger((a - DANGER_FROM) / (SLAM - DANGER_FROM));
        if (at(a, b, SLAM)) slam(clip, a);
        if (slamAt >= 0) launchWalls();
        if (a >= INVULNERABLE_TO) invulnerable = false;

        move(clip, a, b, 1.0, 0, 0, 0, Double.NaN);
        if (b >= clip.length()) {
            invulnerable = false;
            // The roar follows directly; invulnerability is off by then in any case.
            next(SnowDrakeAction.ULT_ROAR);
        }
    }

    private void planRing(SnowDrakeMotion.Clip clip, double a) {
        ServerLevel level = level();
        long t = level.getGameTime();
        walls.clear();
        wallIds.clear();
        float yaw = drake.getYRot();
        Vec3 root = drake.position();
        // Middle of the ring, 1.75 blocks behind the drake along its yaw.
        ringMiddle = root.add(SnowDrakeTactics.offset(yaw, -RING_BACK, 0));

        SnowDrakeUltMath.RingPoint[] pts = SnowDrakeUltMath.ellipseRing(RING_COUNT, RING_A, RING_B, RING_BACK);
        List<Wall> plan = new ArrayList<>();
        // Bodies in range that may pull a wall inward, so the wall rises in front of them rather
        // than under them.
        List<LivingEntity> bodies = level.getEntitiesOfClass(LivingEntity.class,
                drake.getBoundingBox().inflate(PUSH_SCAN, 4, PUSH_SCAN), this::pushable);
        for (int i = 0; i < pts.length; i++) {
            SnowDrakeUltMath.RingPoint p = pts[i];
            Vec3 rel = SnowDrakeTactics.offset(yaw, p.forward(), p.right());
            // Horizontal unit direction from the drake to this ring point.
            Vec3 out = flat(rel).normalize();
            // the wall runs along the ring's tangent and faces outward
            Vec3 along = SnowDrakeTactics.offset(yaw, p.tangentForward(), p.tangentRight());
            // The wall's yaw comes from the tangent's direction. face is the tangent turned a
            // quarter, flipped to point away from the drake.
            float wallYaw = (float) Math.toDegrees(Math.atan2(-along.z, along.x));
            Vec3 face = new Vec3(-along.z, 0, along.x);
            if (face.dot(out) < 0) face = face.scale(-1);
            double reach = rel.length();
            // a body standing in the wall's direction pulls the wall in, so it rises in front of the body
            for (LivingEntity e : bodies) {
                Vec3 d = flat(e.position().subtract(root));
                // A body pulls this wall only if it lies within about 49.5 degrees of the wall's
                // direction (cos 0.65) and is not on top of the root.
                if (d.lengthSqr() < 0.01 || out.dot(d.normalize()) < 0.65) continue;
                double gap = 0.95 + e.getBbWidth() * 0.5;
                // The wall stops short so its face sits the body's half-width plus 0.95 inside the
                // body, but never closer than 0.2 to the root. A body 5 blocks straight out with
                // width 0.6 gives gap 1.25 and reach 3.75.
                reach = Math.min(reach, Math.max(0.2, (d.dot(face) - gap) / Math.max(0.1, out.dot(face))));
            }
            Vec3 at = root.add(out.scale(reach));
            BlockPos anchor = drake.groundAt(at);
            if (anchor == null) continue;
            // Ground more than 2.5 blocks from the drake's feet drops this wall from the plan.
            if (Math.abs(anchor.getY() - drake.getY()) > 2.5) continue;
            plan.add(new Wall(i, anchor, wallYaw, new Vec3(at.x, anchor.getY(), at.z)));
        }

        int[] order = SnowDrakeUltMath.riseOrder(RING_COUNT);
        net.minecraft.world.phys.Vec3[] paws = new net.minecraft.world.phys.Vec3[4];
        for (int i = 0; i < 4; i++) paws[i] = foot(clip, a, i);
        for (Wall w : plan) {
            int rank = 0;
            for (int i = 0; i < order.length; i++) if (order[i] == w.i()) rank = i;
            // Each wall rises on a delay set by its rank in riseOrder, not its ring index; see
            // RISE_FROM.
            long rise = t + RISE_FROM + Math.round((RISE_TO - RISE_FROM) * rank / (double) (RING_COUNT - 1));

            Vec3 paw = paws[0];
            for (Vec3 p : paws) if (p.distanceToSqr(w.centre()) < paw.distanceToSqr(w.centre())) paw = p;

            // Each wall is a sliding ice entity that rises by itself at the rise tick. Only its
            // entity id is kept, keyed by ring index.
            DrakeIceSlideEntity wall = DrakeIceSlideEntity.formRing(level, drake, w.centre(), w.yaw(), rise);
            slidingWalls.put(w.i(), wall.getId());
            walls.add(w);
        }
        log(SnowDrakeAction.ULT_RAMPART, quarry(),
                walls.size() + " low waves grow into outward pushing ramparts");
    }

    /** Records the field formation that belongs to a risen ring wall. */
    void ringRisen(int index, DrakeIceField.Formation formation) {
        // Links the risen formation to its ring wall, so danger can chill it and carried bodies
        // never shatter it.
        wallIds.put(index, formation.id);
    }

    /** Pushes bodies out of a rising ring wall's box, away from the ring's middle. */
    void ringRising(DrakeIceBox box) {
        // Without a planned ring, such as after clear, rising walls push nothing.
        if (ringMiddle == null) return;
        for (LivingEntity e : drake.level().getEntitiesOfClass(LivingEntity.class,
                box.bounds().inflate(0.3, 0, 0.3), this::pushable)) {
            double[] l = box.local(e.position());
            // l[0] runs along the wall and l[2] across it. Small margins past the box still count
            // as inside.
            if (Math.abs(l[0]) > box.halfLength() + 0.4 || Math.abs(l[2]) > box.halfThick() + 0.45) continue;
            Vec3 out = flat(e.position().subtract(ringMiddle));
            // A body standing at the ring's middle has no direction from it, so it is pushed
            // across the wall instead.
            out = out.lengthSqr() < 1.0E-4 ? box.across() : out.normalize();
            drake.damage(e, RING_DAMAGE * 0.6F, Vec3.ZERO, 0);
            // The push is damped by the body's knockback resistance. The upward 0.35 is not.
            motion(e, out.scale(0.6), 0.35);
        }
    }

    /** Chills the standing ring walls as the slam nears, pointed away from the ring's middle. */
    private void danger(double u) {
        if (ringMiddle == null) return;
        DrakeIceField field = DrakeIceField.get(level());
        long t = level().getGameTime();
        float amount = (float) (0.3 + 0.6 * Math.clamp(u, 0, 1));
        for (Map.Entry<Integer, Long> e : wallIds.entrySet()) {
            DrakeIceField.Formation f = field.formation(e.getValue());
            // Only standing formations that are not yet chilled get the chill; each is pointed
            // away from the ring's middle.
            if (f == null || !f.standing() || f.chillStage != 0) continue;
            drake.chill().set(f, amount, flat(f.centre().subtract(ringMiddle)), t);
        }
    }

    // -- slam and ring launch ------------------------------------------------

    private void slam(SnowDrakeMotion.Clip clip, double a) {
        ServerLevel level = level();
        double[] paws = clip.point("paws");
        shock = paws == null ? drake.position().add(SnowDrakeTactics.offset(drake.getYRot(), 1.4, 0))
                : drake.clipPointAt(clip, a, paws[1], paws[2], 0);
        // the blast timings are measured from the drake's own position
        shock = drake.position();
        // The blast timing starts now. launchWalls and each carry's start tick count from slamAt.
        slamAt = level.getGameTime();

        drake.burst(shock, 44);
        drake.mediumSounds(shock);
        drake.playAt(shock, SnowDrakeSounds.ULT_SLAM.get(), 3.2F, 0.8F);
        drake.playAt(shock, SnowDrakeSounds.SHATTER_CRYSTAL.get(), 2.2F, 0.6F);
        drake.playSound(SoundEvents.RAVAGER_STEP, 3.0F, 0.35F);
        snowRing(shock, 1.2, 40, 0.42);
        level.sendParticles(com.quarevik.vfx.VfxParticleOptions.of(
                        com.quarevik.registry.ModParticles.VFX_SHARD, 0xA9DCEC, 1.2f),
                shock.x, shock.y + 0.4, shock.z, 18, 1.2, 0.2, 1.2, 0.25);

        // Planning must follow slamAt and shock, since every delay and direction below is measured
        // from them.
        planBlast();
    }

    /** Plans each wall's travel and each nearby body's carry: a body is assigned a spot
     * on the face of a wall heading its way, or else is pushed outward over terrain. */
    private void planBlast() {
        // side is a body's spot along a wall face; halfWidth is its half-width along that face.
        record WallPlace(double side, double halfWidth) {
        }
        record BodyPlan(LivingEntity body, Vec3 outward, @Nullable Wall wall, Vec3 offset) {
        }

        ServerLevel level = level();
        Vec3 root = drake.position();
        float yaw = drake.getYRot();
        DrakeIceField.get(level);

        Map<Integer, Vec3> directions = new HashMap<>();
        Map<Integer, Double> travel = new HashMap<>();
        for (Wall w : walls) {
            // Each wall travels straight away from the shock. A wall exactly at the shock gets no
            // direction, so it is neither launched with a plan nor chosen.
            Vec3 rel = flat(w.centre().subtract(shock));
            if (rel.lengthSqr() < 1.0E-6) continue;
            Vec3 dir = rel.normalize();
            directions.put(w.i(), dir);
            // Travel runs to where the ray from the wall centre crosses a 10.8 radius circle
            // around the drake, at least 0.3. A wall 4 blocks out on a radial line travels about
            // 6.8.
            travel.put(w.i(), Math.max(0.3, SnowDrakeUltMath.rayToRadius(w.centre().x, w.centre().z,
                    dir.x, dir.z, root.x, root.z, 10.8)));
        }

        List<BodyPlan> plans = new ArrayList<>();
        Map<Integer, List<WallPlace>> places = new HashMap<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(shock, shock).inflate(PUSH_SCAN, 4, PUSH_SCAN),
                this::pushable)) {
            double current = Math.hypot(e.getX() - root.x, e.getZ() - root.z);
            // Bodies more than 12.5 blocks from the drake are left out of the blast.
            if (current > PUSH_FAR + 0.5) continue;
            Vec3 rel = flat(e.position().subtract(shock));
            // A body at the shock itself is sent along the drake's forward direction.
            Vec3 out = rel.lengthSqr() < 1.0E-4 ? SnowDrakeTactics.offset(yaw, 1, 0) : rel.normalize();
            // Walls whose travel lies within 60 degrees of the body's outward direction, best
            // aligned first. The first one that fits is used.
            List<Wall> choices = walls.stream()
                    .filter(w -> directions.containsKey(w.i()) && out.dot(directions.get(w.i())) > 0.5)
                    .sorted(java.util.Comparator.comparingDouble(w -> -out.dot(directions.get(w.i())))).toList();
            boolean assigned = false;
            for (Wall w : choices) {
                Vec3 dir = directions.get(w.i());
                Integer id = slidingWalls.get(w.i());
                if (id == null || !(level.getEntity(id) instanceof DrakeIceSlideEntity wall)) continue;
                // Half the face length, from rampartStretch of the wall's yaw scaled by 2.6.
                double halfFace = DrakeIceField.rampartStretch(w.yaw()) * 2.6;
                double radians = Math.toRadians(w.yaw());
                Vec3 along = new Vec3(Math.cos(radians), 0, -Math.sin(radians));
                Vec3 wallFace = new Vec3(Math.sin(radians), 0, Math.cos(radians));
                // wallFace is flipped to point along the wall's travel, the side the body will
                // ride on.
                if (wallFace.dot(dir) < 0) wallFace = wallFace.scale(-1);
                net.minecraft.world.phys.AABB bounds = e.getBoundingBox();
                // Half-extents of the body's box along the face and across it. A 0.6-wide body on
                // an axis-aligned wall gives 0.3 for each.
                double width = 0.5 * (bounds.getXsize() * Math.abs(along.x)
                        + bounds.getZsize() * Math.abs(along.z));
                double depth = 0.5 * (bounds.getXsize() * Math.abs(wallFace.x)
                        + bounds.getZsize() * Math.abs(wallFace.z));
                // Distance from the wall's centre line to the body's centre: 0.75 + depth + 0.1,
                // so 1.15 for depth 0.3.
                double side = 0.75 + depth + 0.1;
                Vec3 here = e.position();
                Vec3 center = w.centre().add(dir.scale(travel.get(w.i())));
                // where the body's outward ray meets the wall's end position, then its spot along the face
                double ray = Math.max(0, flat(center.subtract(here)).dot(wallFace) + side)
                        / Math.max(0.1, out.dot(wallFace));
                Vec3 contact = here.add(out.scale(ray));
                // The spot's range along the face, leaving the body's half-width and a 0.1 margin
                // at each end. A body wider than the face skips this wall.
                double reach = halfFace - width - 0.1;
                if (reach < 0) continue;
                double wanted = Math.clamp(flat(contact.subtract(center)).dot(along), -reach, reach);
                List<WallPlace> taken = places.computeIfAbsent(w.i(), k -> new ArrayList<>());
                double chosen = Double.NaN;
                double cost = Double.MAX_VALUE;
                // Candidates are the wanted spot, both ends, and the two spots just touching each
                // body already placed, with a 0.12 gap. The free one closest to wanted wins. With
                // a 0.3-wide body at 0 and a new 0.3-wide body wanting 0.1, 0.1 is taken, so 0.72
                // is chosen if reach allows.
                List<Double> candidates = new ArrayList<>(List.of(wanted, -reach, reach));
                for (WallPlace other : taken) {
                    double cap = width + other.halfWidth() + 0.12;
                    candidates.add(other.side() - cap);
                    candidates.add(other.side() + cap);
                }
                for (double q : candidates) {
                    if (q < -reach - 1.0E-7 || q > reach + 1.0E-7) continue;
                    if (taken.stream().anyMatch(other -> Math.abs(q - other.side())
                            < width + other.halfWidth() + 0.12 - 1.0E-7)) continue;
                    double distance = Math.abs(q - wanted);
                    if (distance < cost) { chosen = Math.clamp(q, -reach, reach); cost = distance; }
                }
                if (Double.isNaN(chosen)) continue; // no free spot on this wall's face
                Vec3 offset = along.scale(chosen)
                        .add(wallFace.scale(side));
                Vec3 goal = center.add(offset);
                Vec3 delta = flat(goal.subtract(here));
                // A spot that would move the body back toward the drake is not a carry.
                if (delta.dot(out) <= 0) continue;
                double flown = edgeAlong(e, delta.normalize(), delta.length());
                // The full path has room: the planned travel stands.
                if (flown + 1.0E-6 >= delta.length()) {
                    // the whole path is clear; keep the full wall travel
                } else if (flown <= 1.0E-6 && delta.length() > 0.12) {
                    log(SnowDrakeAction.ULT_RAMPART, e, "wall " + w.i() + " rejected: terrain leaves no outward room");
                    continue;
                } else {
                    // terrain stops the body early: the wall stops there too
                    Vec3 terminalContact = here.add(delta.normalize().scale(flown));
                    // The distance the wall can travel before its rider stops. Under 0.3 the wall
                    // is dropped for this body; otherwise the wall's travel is cut to it. All
                    // riders share the cut.
                    double actualRay = flat(terminalContact.subtract(w.centre())
                            .subtract(offset)).dot(dir);
                    if (actualRay < 0.3) continue;
                    travel.put(w.i(), Math.min(travel.get(w.i()), actualRay));
                }
                taken.add(new WallPlace(chosen, width));
                plans.add(new BodyPlan(e, out, w, offset));
                assigned = true;
                break;
            }
            // Bodies that fit on no wall still get a terrain-only push in the second pass.
            if (!assigned) plans.add(new BodyPlan(e, out, null, Vec3.ZERO));
        }

        // Recorded after every body has had its say, so each wall's travel is the shortest any
        // rider needed.
        for (Wall w : walls) if (travel.containsKey(w.i())) burstAt.put(w.i(),
                flat(w.centre().subtract(shock)).length() + travel.get(w.i()));

        for (BodyPlan plan : plans) {
            LivingEntity e = plan.body();
            Wall w = plan.wall();
            Vec3 out = plan.outward();
            // Goals are worked out again from the final travel, so a later body that shortened a
            // wall's travel also brings in the earlier riders' goals.
            Vec3 goal = w == null ? e.position() : w.centre().add(directions.get(w.i()).scale(travel.get(w.i())))
                    .add(plan.offset());
            Vec3 toward = flat(goal.subtract(e.position()));
            // A shortened wall can leave a rider's goal behind it; such a body falls back to the
            // terrain-only push.
            if (w == null || toward.dot(out) <= 0) {
                w = null;
                double current = flat(e.position().subtract(root)).length();
                double target = Math.clamp(current + PUSH_GAIN,
                        PUSH_NEAR, PUSH_FAR);
                double rayDistance = SnowDrakeUltMath.rayToRadius(e.getX(), e.getZ(),
                        out.x, out.z, root.x, root.z, target);
                // The terrain-only push runs to the target radius along the outward ray, then is
                // cut short where edgeAlong finds terrain, the nest's edge, fluid or a drop.
                rayDistance = edgeAlong(e, out, rayDistance);
                goal = e.position().add(out.scale(rayDistance));
            }
            // Goals keep the body's own height; only x and z are carried.
            goal = new Vec3(goal.x, e.getY(), goal.z);
            toward = flat(goal.subtract(e.position()));
            // Wall riders start when the shock reaches their wall, and other bodies when it
            // reaches them. 6 blocks away means 3 ticks after the slam.
            long start = slamAt + Math.round(flat((w == null ? e.position() : w.centre())
                    .subtract(shock)).length() / SHOCK_SPEED);
            Carry c = new Carry(e.getUUID(), e.position(),
                    toward.lengthSqr() < 1.0E-6 ? out : toward.normalize(),
                    out, start, SnowDrakeUltMath.carryTicks(toward.length()), toward.length());
            c.goal = goal;
            if (w != null) {
                c.wallIndex = w.i();
                c.wallDirection = directions.get(w.i());
                c.wallOffset = plan.offset();
                c.wallStart = w.centre();
                double wallYaw = Math.toRadians(w.yaw());
                c.wallFace = new Vec3(Math.sin(wallYaw), 0, Math.cos(wallYaw));
                if (c.wallFace.dot(c.wallDirection) < 0) c.wallFace = c.wallFace.scale(-1);
            }
            carries.add(c);
            // Marks the body as carried, so catchRingBodies will not pick it up again this
            // ultimate.
            beat("wall_transport").add(e.getUUID());
            log(SnowDrakeAction.ULT_RAMPART, e, String.format(java.util.Locale.ROOT,
                    "carried %.1f blocks (%s)", toward.length(),
                    w == null ? "terrain only" : "wall " + w.i()));
        }
    }

    /** How far the body can be moved along dir, up to want, without hitting terrain,
     * leaving the nest's bounds, entering fluid or losing ground beneath it. */
    private double edgeAlong(LivingEntity e, Vec3 dir, double want) {
        BlockPos home = drake.home();
        Vec3 centre = home == null ? null : Vec3.atBottomCenterOf(home);
        double edge = drake.nestBound() ? NEST_EDGE : FREE_EDGE;
        net.minecraft.world.phys.AABB box = e.getBoundingBox();
        double goodTo = 0;
        // Steps of 0.3 blocks. Each step needs the box, raised 0.6 blocks, free of drake.worldIn;
        // a spot inside the edge radius; no fluid at the feet; and solid ground within four blocks
        // below.
        for (double d = 0.3; d <= want + 1.0E-6; d += 0.3) {
            Vec3 step = dir.scale(d);
            Vec3 p = e.position().add(step);
            if (drake.worldIn(box.move(step.x, 0.6, step.z))
                    || centre != null && Math.hypot(p.x - centre.x, p.z - centre.z) > edge
                    || !(drake.level().getFluidState(
                    net.minecraft.core.BlockPos.containing(p.x, p.y + 0.1, p.z)).isEmpty())) break;
            // ground within four blocks below the body's feet
            boolean ground = false;
            for (int dy = 0; dy <= 4 && !ground; dy++) {
                net.minecraft.core.BlockPos g = net.minecraft.core.BlockPos.containing(p.x, e.getY() - 0.01 - dy, p.z);
                ground = !(drake.level().getBlockState(g).getCollisionShape(drake.level(), g).isEmpty());
            }
            if (!ground) break;
            goodTo = d;
        }
        // A path clear to within one step of want counts as the full want. Otherwise it backs off
        // 0.4 from the last good step. want 5, good to 2.1 gives 1.7; no good step gives 0.
        return goodTo >= want - 0.31 ? want : Math.max(0, goodTo - 0.4);
    }

    /** Each ring wall launches outward once the blast has reached it. */
    private void launchWalls() {
        ServerLevel level = level();
        long t = level.getGameTime();
        DrakeIceField.get(level);
        for (Wall w : walls) {
            if (launched.contains(w.i())) continue;
            Vec3 rel = flat(w.centre().subtract(shock));
            double d = rel.length();
            // A wall launches on the first tick at or after slamAt + round(d / 2), the same delay
            // its riders' carries use.
            if (t < slamAt + Math.round(d / SHOCK_SPEED)) continue;

            Integer id = slidingWalls.get(w.i());
            if (id == null || !(level.getEntity(id) instanceof DrakeIceSlideEntity wall)) continue;
            Vec3 out = d < 0.001 ? SnowDrakeTactics.offset(drake.getYRot(), 1, 0) : rel.scale(1 / d);
            // burstAt minus the distance leaves the planned travel. WALL_TRAVEL is used when no
            // plan was made, and 0.3 is the least travel.
            double dist = Math.max(0.3, burstAt.getOrDefault(w.i(), d + WALL_TRAVEL) - d);
            wall.launchRing(out, dist);
            launched.add(w.i());
            drake.playAt(w.centre(), SnowDrakeSounds.SLIDE.get(), 1.8F, 1.2F);
        }
    }

    private void tickCarries() {
        ServerLevel level = level();
        long t = level.getGameTime();
        // Walls launch here too, so the launch timing holds even after the rampart action has
        // moved on.
        if (slamAt >= 0) launchWalls();
        for (var wallEntry : slidingWalls.entrySet()) {
            if (!(level.getEntity(wallEntry.getValue()) instanceof DrakeIceSlideEntity wall)) continue;
            Vec3 ringStart = wall.ringPosition();
            boolean ringMoving = launched.contains(wallEntry.getKey()) && !wall.ringResting();
            // a rider the terrain stops also stops its wall
            if (launched.contains(wallEntry.getKey()) && !wall.ringResting()) {
                for (Carry c : carries) {
                    if (c.wallIndex != wallEntry.getKey() || c.held) continue;
                    if (!(level.getEntity(c.id) instanceof LivingEntity e)) continue;
                    // Where this rider would stand if the wall kept going. If terrain stops the
                    // rider first, the wall's end is cut to that point minus the rider's offset.
                    Vec3 candidate = wall.position().add(c.wallDirection.scale(1.25))
                            .add(c.wallOffset);
                    Vec3 flown = flat(candidate.subtract(e.position()));
                    if (flown.dot(c.outward) <= 0 || flown.lengthSqr() < 1.0E-6) continue;
                    double actual = edgeAlong(e, flown.normalize(), flown.length());
                    if (actual + 1.0E-6 < flown.length())
                        wall.limitRingTo(e.position().add(flown.normalize().scale(actual))
                                .subtract(c.wallOffset));
                }
            }
            // The preview runs before the wall advances. Its only lasting effect is that it may
            // already cut the wall's end through limitRingTo. The real catch runs after the move,
            // from the old to the new position.
            if (ringMoving) catchRingBodies(wallEntry.getKey(), wall, ringStart, wall.ringStepPreview(), true);
            wall.advanceRing();
            if (ringMoving) catchRingBodies(wallEntry.getKey(), wall, ringStart, wall.ringPosition(), false);
        }
        for (Iterator<Carry> it = carries.iterator(); it.hasNext(); ) {
            Carry c = it.next();
            // Carries wait for their shock delay; see SHOCK_SPEED.
            if (t < c.start) continue;

            Entity raw = level.getEntity(c.id);
            if (!(raw instanceof LivingEntity e)) {
                drake.spikes().releaseShackle(c.shackles);
                it.remove();
                continue;
            }
            // released when the body becomes untouchable, rides, glides, outlasts the
            // restraint, or has been moved by something else since the last tick
            if (!pushable(e) || e.isPassenger() || e.isFallFlying() || t > c.restraintDeadline
                    || c.hurt && (flat(e.position().subtract(c.seen)).length() > 1.75
                    || Math.abs(e.getY() - c.seen.y) > 1.75
                    || e.getDeltaMovement().y > 0.65
                    || e.getDeltaMovement().horizontalDistance() > 1.1)) {
                e.removeEffect(com.quarevik.registry.ModEffects.DRAKE_ROOTED.getHolder());
                drake.spikes().releaseShackle(c.shackles);
                log(drake.getAction(), e, "wall restraint released: special displacement or lifecycle");
                it.remove();
                continue;
            }

            if (!c.hurt) {
                c.hurt = true;
                // invulnerableTime is reset so this hit lands even right after another.
                e.invulnerableTime = 0;
                e.hurt(drake.damageSources().mobAttack(drake), drake.attackDamage() * RING_DAMAGE);
                drake.playAt(e.position().add(0, 1, 0), SnowDrakeSounds.IMPACT.get(), 1.6F, 0.9F);
            }

            // The rider follows the live wall entity's position, or the wall's start position when
            // the entity is gone.
            Vec3 wallCenter = c.wallIndex < 0 ? null : c.wallStart;
            Integer id = slidingWalls.get(c.wallIndex);
            if (id != null && level.getEntity(id) instanceof DrakeIceSlideEntity wall)
                wallCenter = wall.ringPosition();
            if (!c.held && id != null && level.getEntity(id) instanceof DrakeIceSlideEntity wall
                    && wall.ringResting()) {
                Vec3 refreshed = wall.ringPosition().add(c.wallOffset);
                // The resting wall ended more than 0.12 behind where the rider started, so it
                // never reached the rider. With a free 0.35 step outward the rider is let go; if
                // that step is blocked, it stays where it stands instead.
                if (flat(refreshed.subtract(c.origin)).dot(c.outward) < -0.12) {
                    AABB straightTravel = e.getBoundingBox().expandTowards(c.outward.scale(0.35)).deflate(0.01);
                    if (!drake.worldIn(straightTravel)) {
                        e.removeEffect(com.quarevik.registry.ModEffects.DRAKE_ROOTED.getHolder());
                        log(drake.getAction(), e, "wall restraint released: earlier wall and no outward terrain");
                        it.remove();
                        continue;
                    }
                    // the wall stopped short but terrain blocks the way out: keep the body where it is
                    c.wallIndex = -1;
                    c.goal = e.position();
                    c.arrived = true;
                    c.blocked = 0;
                    log(drake.getAction(), e, "wall restraint kept at terrain: outward body footprint is blocked");
                } else {
                if (flat(refreshed.subtract(c.goal)).length() > 0.12) c.held = false;
                // The resting wall's real position replaces the planned goal, keeping the body's
                // own height.
                c.goal = new Vec3(refreshed.x, e.getY(), refreshed.z);
                }
            }

            int ticks = (int) (t - c.start);
            // A held body is rooted for 6 ticks, renewed every tick, and pinned on its goal.
            // Falling speed is kept, so it can still drop.
            if (c.held) {
                e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        com.quarevik.registry.ModEffects.DRAKE_ROOTED.getHolder(), 6, 0, false, false, false));
                placeBody(e, flat(c.goal.subtract(e.position())));
                e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
                if (t % 5 == 0)
                    level().sendParticles(com.quarevik.vfx.VfxParticleOptions.of(
                                    com.quarevik.registry.ModParticles.VFX_SHARD, 0xBFE6F2, 0.65F),
                            e.getX(), e.getY() + 0.15, e.getZ(), 3, 0.24, 0.12, 0.24, 0.01);
            } else {
                // Once the wall rests the full goal is allowed. Before that the body follows the
                // carryShare schedule for its tick.
                double share = id != null && level.getEntity(id) instanceof DrakeIceSlideEntity wall
                        && wall.ringResting()
                        ? 1.0 : SnowDrakeUltMath.carryShare(ticks + 1, c.ticks);
                // a wall rider keeps pace with its wall
                if (c.wallIndex >= 0 && wallCenter != null) {
                    double scheduled = flat(c.goal.subtract(c.origin)).dot(c.wallFace);
                    double actual = Math.max(0, flat(wallCenter.add(c.wallOffset)
                            .subtract(c.origin)).dot(c.wallFace));
                    // A rider's progress instead follows its wall's progress across the face. If
                    // the wall has covered 1 of a scheduled 4 blocks, share is 0.25.
                    if (scheduled > 1.0E-6) share = Math.clamp(actual / scheduled, 0.0, 1.0);
                }
                Vec3 want = c.origin.lerp(c.goal, share);
                Vec3 step = flat(want.subtract(e.position()));
                // At most 1.25 blocks a tick, so a late schedule cannot snap the body forward.
                if (step.length() > 1.25) step = step.normalize().scale(1.25);
                // other ice in the body's way is shattered
                Vec3 before = e.position();
                DrakeIceField field = DrakeIceField.get(level);
                AABB lane = e.getBoundingBox().expandTowards(step).inflate(0.05);
                // Other ice formations in the body's lane are shattered before it moves. The
                // ring's own formations are never shattered here.
                for (DrakeIceField.Formation f : field.formationsIncludingRemoval(drake.getUUID()))
                    if (!wallIds.containsValue(f.id) && f.volume().intersects(lane))
                        field.shatterFormationNow(drake.getUUID(), f.id, DrakeIceField.Cause.SLIDE);
                placeBody(e, step);
                Vec3 actual = flat(e.position().subtract(before));
                c.blocked = step.length() > 0.08 && actual.length() < 0.025 ? c.blocked + 1 : 0;
                // The carry ends within 0.12 of the goal, after three stalled ticks, or 20 ticks
                // past its planned duration.
                boolean done = flat(e.position().subtract(c.goal)).length() < 0.12
                        || c.blocked >= 3
                        || ticks > c.ticks + 20;
                if (done) {
                    c.arrived = true;
                    c.goal = e.position();
                    e.setDeltaMovement(Vec3.ZERO);
                    log(drake.getAction(), e, String.format(java.util.Locale.ROOT,
                            "at wall: actual %.2f of %.2f blocks",
                            flat(e.position().subtract(c.origin)).length(), c.distance));
                }
            }
            c.seen = e.position();
            // Reset every active tick, so a carried body builds no fall distance from the carry.
            e.fallDistance = 0;
        }
        burstStoppedWalls();
    }

    /** Picks up bodies a moving ring wall sweeps into and gives them a spot on its face.
     * A preview pass only reserves spots so the later real pass agrees with it. */
    private void catchRingBodies(int index, DrakeIceSlideEntity wall, Vec3 from, Vec3 to, boolean preview) {
        Vec3 travel = to.subtract(from);
        if (flat(travel).lengthSqr() < 1.0E-8) return;
        // The box is built at the origin; only its axes and sizes are used. from and to give its
        // positions.
        DrakeIceBox box = DrakeIceField.box(wall.kind(), net.minecraft.core.BlockPos.ZERO,
                wall.axis(), wall.yaw());
        Vec3 along = box.along();
        Vec3 across = box.across();
        Vec3 direction = flat(travel).normalize();
        // across is flipped to point along the wall's travel, the side its riders stand on.
        if (across.dot(direction) < 0) across = across.scale(-1);
        ServerLevel level = level();
        AABB sweptVolume = DrakeIceSlideEntity
                .volumeAt(wall.kind(), wall.axis(), wall.yaw(), from)
                .expandTowards(travel).inflate(0.05);
        List<double[]> pendingFeet = new ArrayList<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, sweptVolume,
                entity -> pushable(entity))) {
            // Riders, gliders and any body already carried this ultimate are not picked up again.
            if (e.isPassenger() || e.isFallFlying()
                    || beat("wall_transport").contains(e.getUUID())) continue;
            Carry existing = carries.stream().filter(carry -> carry.id.equals(e.getUUID()))
                    .findFirst().orElse(null);
            // An existing carry can only be replaced when it is a pure blast hold: held, with no
            // wall, distance and ticks both 0, as burstStoppedWalls creates.
            if (existing != null && (!existing.held || existing.wallIndex >= 0
                    || existing.distance != 0 || existing.ticks != 0)) continue;
            AABB footprint = e.getBoundingBox();
            // Bodies more than 0.12 behind the wall's start position are behind it, not in its
            // path.
            if (flat(e.position().subtract(from)).dot(across) < -0.12) continue;
            if (!sweptRingContact(box, from, to, footprint)) continue;
            Vec3 point = to.add(0, 0.5, 0);
            // The wall must have a clear line of sight from its new position, half a block up, to
            // the body's centre.
            if (!clearBlast(point, e)) continue;
            double halfWidth = projectedRadius(footprint, along);
            double depth = projectedRadius(footprint, across);
            double reach = box.halfLength() - halfWidth - 0.1;
            if (reach < 0) continue;
            double wanted = Math.clamp(flat(e.position().subtract(to)).dot(along), -reach, reach);
            List<Double> candidates = new java.util.ArrayList<>(List.of(wanted, -reach, reach));
            // Spots in use come from this call's earlier reservations and from bodies already
            // riding this wall. They are chosen by the same rule as in planBlast.
            List<double[]> taken = new java.util.ArrayList<>(pendingFeet);
            for (double[] other : pendingFeet) {
                double cap = halfWidth + other[1] + 0.12;
                candidates.add(other[0] - cap);
                candidates.add(other[0] + cap);
            }
            for (Carry carry : carries) {
                if (carry.wallIndex != index
                        || !(level.getEntity(carry.id) instanceof LivingEntity other)) continue;
                double otherSide = carry.wallOffset.dot(along);
                double otherWidth = projectedRadius(other.getBoundingBox(), along);
                taken.add(new double[]{otherSide, otherWidth});
                double cap = halfWidth + otherWidth + 0.12;
                candidates.add(otherSide - cap);
                candidates.add(otherSide + cap);
            }
            double chosen = Double.NaN;
            double cost = Double.MAX_VALUE;
            for (double q : candidates) {
                if (q < -reach - 1.0E-7 || q > reach + 1.0E-7) continue;
                if (taken.stream().anyMatch(place -> Math.abs(q - place[0])
                        < halfWidth + place[1] + 0.12 - 1.0E-7)) continue;
                double distance = Math.abs(q - wanted);
                if (distance < cost) {
                    chosen = Math.clamp(q, -reach, reach);
                    cost = distance;
                }
            }
            if (Double.isNaN(chosen)) continue;
            Vec3 footOffset = along.scale(chosen).add(across.scale(0.75 + depth + 0.1));
            Vec3 outward = flat(e.position().subtract(drake.position()));
            outward = outward.lengthSqr() < 1.0E-6 ? direction : outward.normalize();
            Vec3 currentGoal = wall.ringGoal();
            Vec3 originalGoal = currentGoal.add(footOffset);
            Vec3 originalTravel = flat(originalGoal.subtract(e.position()));
            // Outward here is measured from the drake. A spot that would move the body back toward
            // it is skipped.
            if (originalTravel.dot(outward) <= 0 || originalTravel.lengthSqr() < 1.0E-6) continue;
            double capped = edgeAlong(e, originalTravel.normalize(), originalTravel.length());
            // Terrain stops the body short, so the wall's end is cut and the goal follows the new
            // end.
            if (capped + 1.0E-6 < originalTravel.length()) {
                wall.limitRingTo(e.position().add(originalTravel.normalize().scale(capped))
                        .subtract(footOffset));
                currentGoal = wall.ringGoal();
                originalGoal = currentGoal.add(footOffset);
            }
            originalGoal = new Vec3(originalGoal.x, e.getY(), originalGoal.z);
            Vec3 goal = originalGoal;
            Vec3 travelToward = flat(goal.subtract(e.position()));
            if (travelToward.dot(outward) <= 0) continue;
            // The preview pass only reserves the spot within this call and creates no carry.
            if (preview) { pendingFeet.add(new double[]{chosen, halfWidth}); continue; }
            Carry c = new Carry(e.getUUID(), e.position(), travelToward.normalize(), outward,
                    level.getGameTime(), SnowDrakeUltMath.carryTicks(travelToward.length()),
                    travelToward.length());
            c.goal = goal;
            c.wallIndex = index;
            c.wallDirection = direction;
            c.wallFace = across;
            c.wallOffset = footOffset;
            c.wallStart = to;
            // The hold being replaced gives up its root and shackles. Its damage flag and deadline
            // pass to the new carry, and its held flag becomes earnedBlastRestraint.
            if (existing != null) {
                e.removeEffect(com.quarevik.registry.ModEffects.DRAKE_ROOTED.getHolder());
                drake.spikes().releaseShackle(existing.shackles);
                carries.remove(existing);
                c.hurt = existing.hurt;
                c.earnedBlastRestraint = existing.held;
                c.restraintDeadline = existing.restraintDeadline;
            }
            carries.add(c);
            beat("wall_transport").add(e.getUUID());
            log(SnowDrakeAction.ULT_RAMPART, e, "moving wall contact: wall " + index);
        }
    }

    private static double projectedRadius(AABB box, Vec3 unit) {
        // Half-extent of the box along a unit axis. A 0.6 x 1.8 x 0.6 box along x gives 0.3.
        return 0.5 * (box.getXsize() * Math.abs(unit.x)
                + box.getYsize() * Math.abs(unit.y)
                + box.getZsize() * Math.abs(unit.z));
    }

    /** Separating-axis sweep of the wall box from one position to the next against a body's box. */
    private static boolean sweptRingContact(DrakeIceBox box, Vec3 from, Vec3 to, AABB body) {
        Vec3 along = box.along(), across = box.across();
        // The body's centre relative to the wall's mid-height at its start position.
        Vec3 center = body.getCenter().subtract(from.add(0, box.height() * 0.5, 0));
        Vec3 delta = to.subtract(from);
        double entry = 0, exit = 1;
        // The two wall axes plus the three world axes. Each gives an interval of the move fraction
        // 0..1 during which the boxes overlap on it. Contact needs the intervals to share a
        // fraction.
        Vec3[] axes = {along, across, new Vec3(1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 1, 0)};
        for (Vec3 axis : axes) {
            double size = box.halfLength() * Math.abs(axis.dot(along))
                    + box.halfThick() * Math.abs(axis.dot(across))
                    + box.height() * 0.5 * Math.abs(axis.y)
                    + projectedRadius(body, axis) + 0.02;
            double start = center.dot(axis);
            double motion = delta.dot(axis);
            // With no motion along an axis, the static overlap on it decides.
            if (Math.abs(motion) < 1.0E-9) {
                if (Math.abs(start) > size) return false;
                continue;
            }
            double t0 = (start - size) / motion;
            double t1 = (start + size) / motion;
            entry = Math.max(entry, Math.min(t0, t1));
            exit = Math.min(exit, Math.max(t0, t1));
            if (entry > exit) return false;
        }
        return true;
    }

    /** Once a wall has stopped and all its riders have arrived, it bursts: bodies
     * around it are hit once and shackled, and the wall is released. */
    private void burstStoppedWalls() {
        ServerLevel level = level();
        for (var e : slidingWalls.entrySet()) {
            // Only walls that have come to rest. Any of their non-held riders still on the way
            // keeps the wall from bursting.
            if (!(level.getEntity(e.getValue()) instanceof DrakeIceSlideEntity wall)
                    || !wall.ringResting()) continue;
            List<Carry> associated = carries.stream()
                    .filter(c -> c.wallIndex == e.getKey() && !c.held).toList();
            if (associated.stream().anyMatch(c -> !c.arrived)) continue;
            for (Carry c : associated) {
                // Riders that were blast holds before this wall picked them up are held again.
                if (c.earnedBlastRestraint && level.getEntity(c.id) instanceof LivingEntity enclosed
                        && pushable(enclosed)) holdAfterAcceptedBlast(c, enclosed);
            }
            AABB rear = wall.mass().inflate(1.4, 0.6, 1.4);
            for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class, rear,
                    entity -> pushable(entity))) {
                Carry other = carries.stream().filter(c -> c.id.equals(body.getUUID())).findFirst().orElse(null);
                // A body still riding another wall is left for that wall.
                if (other != null && other.wallIndex >= 0 && other.wallIndex != e.getKey() && !other.arrived) continue;
                // Each body takes at most one wall blast per ultimate. It needs a clear line from
                // the wall and a hit that landed.
                if (!clearBlast(wall.position().add(0, 0.5, 0), body) || beat("wall_blast").contains(body.getUUID())
                        || !hit(body, 0.5F)) continue;
                beat("wall_blast").add(body.getUUID());
                Carry c = other;
                if (c == null) {
                    Vec3 out = flat(body.position().subtract(drake.position())).normalize();
                    // A body hit by the blast without a carry gets a stationary one, already
                    // arrived and hurt, so it can be held.
                    c = new Carry(body.getUUID(), body.position(), out, out, level.getGameTime(), 0, 0);
                    c.arrived = true;
                    c.hurt = true;
                    carries.add(c);
                }
                holdAfterAcceptedBlast(c, body);
            }
            // Non-held riders are dropped, leaving only held bodies tracked.
            associated.forEach(c -> { if (!c.held) carries.remove(c); });
            wall.releaseRing();
        }
        // Terrain-only carries that arrived and were not held need no more ticks.
        carries.removeIf(c -> c.wallIndex < 0 && c.arrived && !c.held);
    }

    /** Holds the body in place, roots it and shackles it until the restraint deadline. */
    private void holdAfterAcceptedBlast(Carry c, LivingEntity body) {
        long now = level().getGameTime();
        c.held = true;
        c.earnedBlastRestraint = true;
        c.goal = c.seen = body.position();
        body.setDeltaMovement(Vec3.ZERO);
        body.addEffect(new net.minecraft.world.effect.MobEffectInstance(
            com.quarevik.registry.ModEffects.DRAKE_ROOTED.getHolder(), 6, 0, false, false, false));
        // The shackles last until the deadline and at least one tick. At deadline start + 260 and
        // now start + 40, that is 220 ticks.
        int life = (int) Math.max(1L, c.restraintDeadline - now);
        c.shackles = drake.spikes().shackle(body.position(), now, life, true);
        drake.spikes().flush();
        drake.playAt(body.position(), SnowDrakeSounds.PRISON_CLOSE.get(), 1.5F, 0.75F);
    }

    private boolean clearBlast(Vec3 origin, LivingEntity body) {
        net.minecraft.world.level.ClipContext line = new net.minecraft.world.level.ClipContext(origin,
                body.getBoundingBox().getCenter(), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, body);
        // Block colliders only and fluids ignored, so other entities never block the blast line.
        return level().clip(line).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    private void placeBody(LivingEntity e, Vec3 delta) {
        // Moved with MoverType.SELF, so the body collides with terrain instead of passing through.
        if (delta.lengthSqr() > 1.0E-8) e.move(net.minecraft.world.entity.MoverType.SELF, delta);
        e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
        // A server-side move of a player is sent to its client as a teleport, so the client takes
        // the server's position.
        if (e instanceof ServerPlayer sp && delta.lengthSqr() > 1.0E-8)
            sp.connection.teleport(e.getX(), e.getY(), e.getZ(),
                    e.getYRot(), e.getXRot());
        // hurtMarked flags the velocity change for sending to clients.
        e.hurtMarked = true;
        e.hasImpulse = true;
    }

    private void releaseCarry(LivingEntity e) {
        e.removeEffect(com.quarevik.registry.ModEffects.DRAKE_ROOTED.getHolder());
        carries.removeIf(c -> {
            if (!c.id.equals(e.getUUID())) return false;
            drake.spikes().releaseShackle(c.shackles);
            return true;
        });
    }
    /**
     * Lets callers free a body from its carry, root and shackles.
     */
    void releaseForEscape(LivingEntity e) { releaseCarry(e); }

    private void releaseCarries() {
        // Roots are only lifted on a server level. The carry list is emptied either way.
        if (drake.level() instanceof ServerLevel level) {
            for (Carry c : carries) {
                if (level.getEntity(c.id) instanceof LivingEntity e)
                    e.removeEffect(com.quarevik.registry.ModEffects.DRAKE_ROOTED.getHolder());
                drake.spikes().releaseShackle(c.shackles);
            }
        }
        carries.clear();
    }

    private void releaseWalls() {
        if (drake.level() instanceof ServerLevel level)
            slidingWalls.values().forEach(id -> {
                if (level.getEntity(id) instanceof DrakeIceSlideEntity wall) wall.releaseRing();
            });
        slidingWalls.clear();
    }

    // -- roar -----------------------------------------------------------------

    private void roar(SnowDrakeMotion.Clip clip, double a, double b, @Nullable LivingEntity target) {
        // Roar timeline: the roar at 4, the inhale at 6, a crystal shatter and a 6-block snow ring
        // at 21, and breath end at 48. At the clip's end the hunt goes on or ends.
        if (at(a, b, 4)) {
            Vec3 h = head();
            drake.level().playSound(null, h.x, h.y, h.z,
                    SnowDrakeSounds.ULT_ROAR.get(), net.minecraft.sounds.SoundSource.HOSTILE, 6.0F, 1.0F);
        }
        if (at(a, b, 6))
            drake.playAt(head(), SnowDrakeSounds.ULT_INHALE.get(), 3.0F, 0.7F);
        if (at(a, b, 21)) {
            Vec3 h = head();
            drake.playAt(h, SnowDrakeSounds.SHATTER_CRYSTAL.get(), 2.4F, 0.5F);
            snowRing(drake.position(), 6.0, 48, 0.3);
        }
        if (at(a, b, 48))
            drake.playAt(head(), SnowDrakeSounds.BREATH_END.get(), 1.6F, 0.55F);

        move(clip, a, b, 1.0, 0, 0, 0, Double.NaN);
        if (b >= clip.length()) afterRoar(target);
    }

    private void afterRoar(@Nullable LivingEntity target) {
        if (!hunt) {
            finish("no quarry: the roar ends it");
            return;
        }
        // An invalid quarry is replaced by the drake's current target if that one is valid, and
        // the replacement becomes the new quarry.
        if (target == null) target = retarget();
        if (target == null) {
            finish("its quarry is gone");
            return;
        }

        SnowDrakeMotion.Clip vault = SnowDrakeAction.ULT_VAULT_L.clip();
        // the vault is planned from where the drake will be at take-off
        Vec3 from = clipFromHere(vault, TAKEOFF);
        double d = Math.hypot(target.getX() - from.x, target.getZ() - from.z);
        if (d > VAULT_FAR) {
            log(SnowDrakeAction.ULT_ROAR, target,
                    String.format(java.util.Locale.ROOT,
                            "its quarry ran %.1f blocks off: the hunt goes on as a fight", d));
            finish("its quarry ran");
            return;
        }
        VaultPlan plan = planVault(vault, target, from, drake.getY());
        if (plan == null) {
            log(SnowDrakeAction.ULT_ROAR, target, "no landing past it: the rake from here");
            // With no vault landing the drake rakes from where it stands instead.
            rakeFromHere(target);
            return;
        }
        right = plan.right;
        heading = plan.heading;
        flight = plan.flight;
        landY = plan.landY;
        log(plan.right ? SnowDrakeAction.ULT_VAULT_L : SnowDrakeAction.ULT_VAULT_R, target,
                String.format(java.util.Locale.ROOT, "vault %.1f blocks, turned %.0f deg off it (%s)",
                        plan.flight, plan.rotation, plan.rank == 0 ? "over it"
                                : plan.rank == 1 ? "over it, shorter" : "past it, the edge in the way"));
        // right set true begins the L vault; the rake later follows the same side.
        next(plan.right ? SnowDrakeAction.ULT_VAULT_L : SnowDrakeAction.ULT_VAULT_R);
    }

    /**
     * rank: 0 straight over at the wanted length, 1 straight over at another length, 2 turned or
     * passing wide. rotation is the turn offset; score is the lower-is-better total.
     */
    private record VaultPlan(float heading, double flight, boolean right, double landY,
                             int rank, float rotation, double score) {
    }

    private interface Struck {
        /**
         * Called once per body newly hit in a strikes beat.
         */
        void hit(LivingEntity e);
    }

    /**
     * Picks the vault's heading and length: a landing within the nest's bounds on
     * level dry ground, with a clear arc, a clear drift and a clear line from the
     * drift's end to the quarry. Straight over the quarry ranks best, a shorter
     * straight flight second, any turned heading last.
     */
    @Nullable
    private VaultPlan planVault(SnowDrakeMotion.Clip clip, LivingEntity target, Vec3 from, double fromY) {
        // The quarry is predicted 12 ticks ahead. Clip travel before and after landing comes from
        // the clip's root track.
        Vec3 goes = drake.predict(target, 12);
        double dx = goes.x - from.x;
        double dz = goes.z - from.z;
        double d = Math.hypot(dx, dz);
        float toQuarry = d < 0.001 ? drake.getYRot() : SnowDrakeTactics.yawToward(dx, dz);
        double clipFlight = clip.root(FLIGHT_END)[0] - clip.root(TAKEOFF)[0];
        double drift = clip.root(clip.length())[0] - clip.root(FLIGHT_END)[0];
        double top = maxLift(clip);

        VaultPlan best = null;
        for (float turn : VAULT_TURNS) {
            float heading = toQuarry + turn;
            Vec3 forward = SnowDrakeTactics.offset(heading, 1, 0);
            // along is the predicted quarry's distance ahead on this heading; aside is its
            // unsigned distance off the line.
            double along = dx * forward.x + dz * forward.z;
            double aside = Math.abs(dx * forward.z - dz * forward.x);
            // The rake meets its target about 9.49 blocks from the drake after the drift, so the
            // flight is set to land that far beyond. along 8 and drift 3 give 14.49, inside
            // 14..20.
            double want = Math.clamp(along + J3_DIST - drift, VAULT_MIN, VAULT_MAX);
            // try lengths alternating around the wanted one
            for (int ring = 0; ring <= 12; ring++) {
                // Length offsets run 0, -1, +1, -2, +2 and so on up to +6 around want. Lengths
                // outside 14..20 are skipped.
                double flight = want + (ring % 2 == 0 ? ring / 2 : -(ring + 1) / 2);
                if (flight < VAULT_MIN - 1.0E-6 || flight > VAULT_MAX + 1.0E-6) continue;
                // straight ahead, the flight has to pass the quarry
                if (turn == 0 && along > flight - VAULT_PASS) continue;
                // A flight may stretch the clip's flight by at most 1.45 times.
                double k = flight / Math.max(1.0, clipFlight);
                if (k > 1.45 + 1.0E-6) continue;
                Vec3 land = from.add(forward.scale(flight));
                if (Math.hypot(goes.x - land.x, goes.z - land.z) < 3.5) continue; // too close to the quarry
                Double ground = landing(land, fromY);
                if (ground == null || !driftClear(land, forward, drift, ground)) continue;
                if (!arcClear(clip, from, fromY, land, ground, k, top)) continue;
                if (!rakeLineClear(land.add(forward.scale(drift)), ground, goes)) continue;

                // Straight headings that pass within 2.5 blocks of the quarry rank 0 at the wanted
                // length (within 0.5) and 1 otherwise. Everything else ranks 2.
                int rank = turn != 0 || aside > VAULT_OVER ? 2
                        : Math.abs(flight - want) < 0.5 ? 0 : 1;
                // the side whose end yaw needs the smaller turn onto the rake line
                double tx = goes.x - land.x;
                double tz = goes.z - land.z;
                float back = SnowDrakeTactics.yawToward(tx, tz);
                // The clip's total yaw change, taken as positive. The two end yaws are for the two
                // sides.
                float lift = Math.abs((float) clip.root(clip.length())[2]);
                float endL = heading + lift;
                float endR = heading - lift;
                float needL = SnowDrakeTactics.wrap(back + J3_BEARING - endL);
                float needR = SnowDrakeTactics.wrap(back - J3_BEARING - endR);
                // right is chosen when needL is more than 3 degrees smaller than needR. When they
                // are within 3 degrees of each other, it is chosen when towardMiddle holds.
                boolean right = Math.abs(needL) < Math.abs(needR) - 3.0F
                        || Math.abs(Math.abs(needL) - Math.abs(needR)) <= 3.0F && towardMiddle(land, heading);
                double need = Math.abs(right ? needL : needR);
                // Rank dominates through the 100 factor. Within a rank, the turn, twice the length
                // error, and four times any needed turn over 25 degrees add up. Straight at 0.49
                // off want with a small need scores 0.98.
                double score = rank * 100 + Math.abs(turn)
                        + Math.abs(flight - want) * 2.0
                        + Math.max(0, need - 25.0) * 4.0;
                // A heading whose first clean length is no better than the best so far is
                // abandoned.
                if (best != null && !(score < best.score)) break;

                best = new VaultPlan(heading, flight, right, ground, rank, turn, score);
                break; // the first clean flight for a heading is its best
            }
        }
        return best;
    }

    /** Whether the nest lies on the right of the given heading (true without a nest). */
    private boolean towardMiddle(Vec3 from, float heading) {
        BlockPos home = drake.home();
        if (home == null) return true;
        // The nest's centre in the frame of the given heading. A right component of 0 counts as
        // right.
        var l = SnowDrakeTactics.local(home.getX() + 0.5 - from.x, home.getZ() + 0.5 - from.z, heading);
        return l.right() >= 0;
    }

    /** The floor height under the landing point, or null when it is out of bounds, too
     * far above or below, in fluid, or has no room for the drake. */
    @Nullable
    private Double landing(Vec3 at, double fromY) {
        BlockPos home = drake.home();
        if (home != null) {
            // Landings farther than 23 blocks from the home (40 when not nest-bound) are rejected;
            // without a home this check is skipped.
            double edge = drake.nestBound() ? LAND_NEST : LAND_FREE;
            if (Math.hypot(at.x - (home.getX() + 0.5), at.z - (home.getZ() + 0.5)) > edge) return null;
        }
        BlockPos g = drake.groundAt(at);
        if (g == null) return null;
        // The ground may be at most 2 blocks above or below the take-off height. There must be no
        // fluid in the ground block or the one below it.
        if (Math.abs(g.getY() - fromY) > 2.0) return null;
        if (!drake.level().getFluidState(g.below()).isEmpty()) return null;
        if (!drake.level().getFluidState(g).isEmpty()) return null;
        Vec3 landed = new Vec3(at.x, g.getY(), at.z);
        // The drake's box, slightly shrunk, is tested standing at the landing point.
        return drake.worldIn(drake.getBoundingBox().move(landed.subtract(drake.position()))
                        .inflate(-0.05, -0.02, -0.05)) ? null : (double) g.getY();
    }

    /** Every step of the drift after landing has room for the drake. */
    private boolean driftClear(Vec3 land, Vec3 forward, double drift, double groundY) {
        // Samples every whole block of the drift. A drift under one block is always clear.
        for (double s = 1; s <= drift + 1.0E-6; s += 1) {
            Vec3 p = land.add(forward.scale(s));
            AABB path = drake.getBoundingBox()
                    .move(p.x - drake.getX(), groundY + 0.05 - drake.getY(), p.z - drake.getZ())
                    .inflate(-0.05, -0.02, -0.05);
            if (drake.worldIn(path)) return false;
        }
        return true;
    }

    /** No spot on the line from the drift's end to the target is blocked at both body and head height. */
    private boolean rakeLineClear(Vec3 start, double groundY, Vec3 target) {
        double horizontal = Math.hypot(target.x - start.x, target.z - start.z);
        if (horizontal < 0.001) return true;
        double ux = (target.x - start.x) / horizontal;
        double uz = (target.z - start.z) / horizontal;
        // Samples every 0.25 blocks, stopping 0.4 short of the target, at a height interpolated
        // from the ground to the target.
        for (double s = 0.25; s <= horizontal - 0.4; s += 0.25) {
            double x = start.x + ux * s;
            double z = start.z + uz * s;
            double y = groundY + (target.y - groundY) * s / horizontal;
            BlockPos body = BlockPos.containing(x, y + 0.6, z);
            BlockPos head = BlockPos.containing(x, y + 1.6, z);
            if (drake.worldAt(body) && drake.worldAt(head)) return false;
        }
        return true;
    }

    /** The drake's box along the scaled flight arc stays free of terrain. */
    private boolean arcClear(SnowDrakeMotion.Clip clip, Vec3 from, double fromY, Vec3 land, double landY,
                             double k, double top) {
        double peak = SnowDrakeUltMath.apexScale(k, top);
        // 13 samples, at u = 0.05, 0.125, ... 0.95, of the arc between take-off and landing, each
        // height from arcY with the clip's lift at that point.
        for (double u = 0.05; u < 0.96; u += 0.075) {
            double f = TAKEOFF + u * (FLIGHT_END - TAKEOFF);
            double y = SnowDrakeUltMath.arcY(fromY, landY, u, lift(clip, f), peak);
            Vec3 point = from.add(land.subtract(from).scale(u));
            AABB path = drake.getBoundingBox()
                    .move(point.x - drake.getX(), y + 0.1 - drake.getY(), point.z - drake.getZ())
                    .inflate(-0.1, -0.05, -0.1);
            if (drake.worldIn(path)) return false;
        }
        return true;
    }

    // -- vault L and R --------------------------------------------------------

    private void vault(SnowDrakeAction action, SnowDrakeMotion.Clip clip, double a, double b,
                       @Nullable LivingEntity target) {
        if (at(a, b, 0)) {
            // Every vault starts from its current height and unstretched; takeOff replans from
            // here.
            baseY = drake.getY();
            apexScale = 1;
            scale = 1;
        }

        // before take-off the drake turns onto the planned heading
        float turn = 0;
        // Turns of at most 6 degrees a tick from tick 3 to take-off bring the drake onto heading
        // plus the clip's yaw offset.
        if (a >= 3 && a < TAKEOFF)
            turn = toward(heading + (float) clip.root(a)[2], 6.0F);

        if (at(a, b, TAKEOFF)) takeOff(action, clip, a, target);

        double y = Double.NaN;
        // The arc height is written through tick 26. u clamps to 1 after landing, so from 24 to 26
        // only the lift track changes the height.
        if (b <= LIFT_END) {
            double u = Math.clamp((b - TAKEOFF) / (FLIGHT_END - TAKEOFF), 0.0, 1.0);
            if (b > 4.0) y = SnowDrakeUltMath.arcY(baseY, landY, u, lift(clip, b), apexScale);
        }

        // during the drift the drake turns toward where the rake will meet the target
        if (a >= DRIFT_FROM && a < DRIFT_TO && target != null)
            turn = driftTurn(clip, a, target, right, DRIFT_RATE);

        final boolean flight = a >= TAKEOFF && a < FLIGHT_END;
        Vec3 before = drake.position();
        // Outside the flight, y is NaN after tick 26, so move() lands the drake and walks it.
        move(clip, a, b, flight ? scale : 1.0, TAKEOFF, FLIGHT_END, turn, y);
        // The flight path is swept for bodies each tick from just before take-off to landing.
        if (a >= TAKEOFF - 1 && a <= FLIGHT_END) vaultSweep(before, drake.position());

        if (at(a, b, FLIGHT_END)) touchDown(clip, a);

        skidSounds(clip, a, b);

        // The vault's side carries straight into the rake.
        if (b >= clip.length()) next(right ? SnowDrakeAction.ULT_RAKE_L : SnowDrakeAction.ULT_RAKE_R);
    }

    private void takeOff(SnowDrakeAction action, SnowDrakeMotion.Clip clip, double a, @Nullable LivingEntity target) {
        Vec3 from = drake.position();
        baseY = drake.getY();
        double clipFlight = clip.root(FLIGHT_END)[0] - clip.root(TAKEOFF)[0];

        // replan from where the drake actually stands, keeping the chosen side
        if (target != null) {
            VaultPlan plan = planVault(clip, target, from, drake.getY());
            // The fresh plan is taken only when it keeps the chosen side. Otherwise the roar's
            // plan stands.
            if (plan != null && plan.right == right) {
                heading = plan.heading;
                flight = plan.flight;
                landY = plan.landY;
            }
        }
        drake.setYRot(heading + (float) clip.root(a)[2]);
        drake.yBodyRot = drake.getYRot();

        // The flight stretch is the planned length over the clip's flight, kept within 1..1.45. A
        // 17-block flight over a 13-block clip flight gives about 1.31.
        scale = Math.clamp(flight / Math.max(1.0, clipFlight), 1.0, 1.45);
        apexScale = SnowDrakeUltMath.apexScale(scale, maxLift(clip));

        double[] heel = clip.point("heels");
        Vec3 h = heel == null ? drake.position() : drake.clipPointAt(clip, a, heel[1], heel[2], 0);
        drake.burst(h, 30);
        drake.playAt(h, SnowDrakeSounds.SNOW_BURST.get(), 2.4F, 0.6F);
        drake.playSound(SoundEvents.RAVAGER_STEP, 2.6F, 0.42F);
        drake.playAt(drake.position().add(0, 2, 0), SnowDrakeSounds.WHOOSH.get(), 2.4F, 0.55F);
        log(action, target, String.format(java.util.Locale.ROOT,
                "takes off: flight %.1f (x%.2f), top %.2f", flight, scale, apexScale * maxLift(clip)));
    }

    private void touchDown(SnowDrakeMotion.Clip clip, double a) {
        double[] paw = clip.point("paws");
        Vec3 at = paw == null ? drake.position() : drake.clipPointAt(clip, a, paw[1], paw[2], 0);
        // bodies held by the ring take the damage without knockback
        for (LivingEntity e : drake.victims(at.add(0, 0.9, 0), 3.5)) {
            if (!beat("vault").add(e.getUUID())) continue;
            Vec3 out = flat(e.position().subtract(at));
            out = out.lengthSqr() < 1.0E-4 ? SnowDrakeTactics.offset(drake.getYRot(), 1, 0) : out.normalize();
            // Any body with a carry, held or still moving, gets no knockback.
            boolean held = carries.stream().anyMatch(c -> c.id.equals(e.getUUID()));
            drake.damage(e, 1.0F, held ? Vec3.ZERO : out.scale(0.4), held ? 0 : 0.2);
        }
        drake.burst(at, 34);
        drake.mediumSounds(at);
        drake.playSound(SoundEvents.RAVAGER_STEP, 2.8F, 0.4F);
    }

    /** Hits bodies along the flight path between two ticks. */
    private void vaultSweep(Vec3 before, Vec3 after) {
        Vec3 a = before.add(0, 1.2, 0);
        Vec3 b = after.add(0, 1.2, 0);
        double d = a.distanceTo(b);
        // Samples at most 0.35 blocks apart at height 1.2, so a fast flight leaves no gaps between
        // the 2.1-radius checks.
        int steps = Math.max(1, (int) Math.ceil(d / 0.35));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = a.lerp(b, i / (double) steps);
            for (LivingEntity e : drake.victims(p, 2.1)) {
                if (!beat("vault").add(e.getUUID())) continue;
                boolean held = carries.stream().anyMatch(c -> c.id.equals(e.getUUID()));
                Vec3 out = flat(e.position().subtract(drake.position())).normalize();
                drake.damage(e, 1.0F, held ? Vec3.ZERO : out.scale(0.35), held ? 0 : 0.15);
            }
        }
    }

    // -- rake L and R ---------------------------------------------------------

    private void rake(SnowDrakeAction action, SnowDrakeMotion.Clip clip, double a, double b,
                      @Nullable LivingEntity target) {
        boolean left = action == SnowDrakeAction.ULT_RAKE_L;

        if (at(a, b, 0)) planRake(clip, target, left);

        float turn = 0;
        // a short aim onto the rake line at the start, out of a limited budget
        if (a < BOUNDS_FROM && target != null && turnBudget > 0) {
            float want = SnowDrakeTactics.yawToward(target.getX() - drake.getX(), target.getZ() - drake.getZ())
                    + (left ? J3_BEARING : -J3_BEARING) + (float) clip.root(a)[2];
            float step = Math.clamp(SnowDrakeTactics.wrap(want - drake.getYRot()),
                    -Math.min(RAKE_AIM_RATE, turnBudget), Math.min(RAKE_AIM_RATE, turnBudget));
            turnBudget -= Math.abs(step);
            turn = step;
        }
        // the exit skid turns to face the target
        if (a >= BRAKE_FROM && a < BRAKE_TO && target != null)
            turn = faceAtEnd(clip, a, target, BRAKE_RATE);

        if (at(a, b, 13))
            drake.playAt(drake.position().add(0, 2, 0), SnowDrakeSounds.WHOOSH.get(), 2.0F, 0.8F);
        if (at(a, b, RAKE_CONTACT))
            drake.playAt(drake.position().add(SnowDrakeTactics.offset(drake.getYRot(), 4, 0)).add(0, 1.4, 0),
                    SnowDrakeSounds.ULT_SLASH.get(), 2.4F, 1.0F);

        strikes(clip, a, "rake", e -> {
            // hit() returns false when the damage did not land; such a body gets no lift or
            // effects but still counts as struck for this beat.
            if (!hit(e, RAKE_DAMAGE)) return;
            motion(e, Vec3.ZERO, 0.25);
            Vec3 at = e.position().add(0, 1.2, 0);
            level().sendParticles(com.quarevik.vfx.VfxParticleOptions.of(
                            com.quarevik.registry.ModParticles.VFX_SHARD, 0xA9DCEC, 1.0f),
                    at.x, at.y, at.z, 10, 0.3, 0.3, 0.3, 0.2);
            drake.playAt(at, SnowDrakeSounds.IMPACT.get(), 2.0F, 1.1F);
        });

        move(clip, a, b, scale, BOUNDS_FROM, BOUNDS_TO, turn, Double.NaN);
        skidSounds(clip, a, b);

        // From clip tick 23 the ring walls are let go; the carries follow at the clip's end.
        if (b >= 23) releaseWalls();
        if (b >= clip.length()) {
            releaseCarries();
            next(SnowDrakeAction.ULT_FLIP);
        }
    }

    /**
     * Fits the rake's stride to where the target will be at contact: the travel of
     * the steps between BOUNDS_FROM and BOUNDS_TO where at most one foot is down is
     * scaled so the rake reaches it.
     */
    private void planRake(SnowDrakeMotion.Clip clip, @Nullable LivingEntity target, boolean right) {
        scale = 1;
        turnBudget = RAKE_AIM;
        if (target == null) return;

        // The target is predicted at rake contact and placed in the clip's starting frame, the
        // drake's yaw minus the clip's current yaw offset.
        Vec3 goes = drake.predict(target, RAKE_CONTACT);
        var l = SnowDrakeTactics.local(goes.x - drake.getX(), goes.z - drake.getZ(),
                drake.getYRot() - (float) clip.root(0.0)[2]);

        double total = clip.root(BOUNDS_TO)[0] - clip.root(BOUNDS_FROM)[0];
        double live = 0;
        // live is the clip's forward travel over the steps with at most one foot down. Only these
        // steps are stretched.
        for (int c = BOUNDS_FROM; c < BOUNDS_TO; c++)
            if (light(clip, c)) live += clip.root(c + 1)[0] - clip.root(c)[0];

        // k fits the 9-block contact distance to the predicted forward distance over the window's
        // travel. Forward 11 over total 8 gives 1.25.
        double k = Math.clamp(1.0 + (l.forward() - 9.0) / Math.max(1.0, total), RAKE_MIN, RAKE_MAX);
        // only the light steps are stretched, so they carry the whole correction
        scale = live < 0.2 ? k : 1.0 + (k - 1.0) * total / live;

        log(right ? SnowDrakeAction.ULT_RAKE_L : SnowDrakeAction.ULT_RAKE_R, target,
                String.format(java.util.Locale.ROOT,
                        "rake: target %.1f ahead %.1f right, bounds x%.2f", l.forward(), l.right(), k));
    }

    /** Starts the rake without a vault, on the side the target is on. */
    private void rakeFromHere(LivingEntity target) {
        var l = SnowDrakeTactics.local(target.getX() - drake.getX(), target.getZ() - drake.getZ(), drake.getYRot());
        // A target on the drake's left sets right and begins the L rake; leadAim turns it onto the
        // rake line during the lead-in.
        right = l.right() < 0;
        leadAim = true;
        drake.begin(right ? SnowDrakeAction.ULT_RAKE_L : SnowDrakeAction.ULT_RAKE_R, 4, 0);
    }

    /** The yaw that puts the target on the rake's line. */
    private float rakeLine(LivingEntity target, boolean left) {
        float want = SnowDrakeTactics.yawToward(target.getX() - drake.getX(), target.getZ() - drake.getZ());
        return want + (left ? J3_BEARING : -J3_BEARING);
    }

    // -- flip -------------------------------------------------------------------

    private void flip(SnowDrakeMotion.Clip clip, double a, double b, @Nullable LivingEntity target) {
        // Each flip starts from its current height and forgets the previous thrown body and tail
        // points.
        if (at(a, b, 0)) {
            baseY = drake.getY();
            thrown = null;
            shielded = false;
            tailHit = false;
            seen.clear();
            tailLast.clear();
        }
        if (at(a, b, FLIP_PROP)) {
            double[] prop = clip.point("prop");
            Vec3 p = prop == null ? drake.position() : drake.clipPointAt(clip, a, prop[1], prop[2], 0);
            drake.burst(p, 16);
            drake.playAt(p, SnowDrakeSounds.RISE_SNOW.get(), 1.8F, 0.6F);
            drake.playAt(head(), SnowDrakeSounds.BREATH_INHALE.get(), 1.8F, 0.55F);
        }
        if (at(a, b, FLIP_TAKEOFF)) {
            double[] heels = clip.point("heels");
            Vec3 p = heels == null ? drake.position() : drake.clipPointAt(clip, a, heels[1], heels[2], 0);
            drake.burst(p, 28);
            drake.playSound(SoundEvents.RAVAGER_STEP, 2.6F, 0.45F);
        }
        if (at(a, b, 16))
            drake.playAt(drake.position().add(0, 3, 0), SnowDrakeSounds.WHOOSH.get(), 2.6F, 0.5F);
        if (at(a, b, FLIP_LAND)) {
            drake.burst(drake.position().add(SnowDrakeTactics.offset(drake.getYRot(), 2.0, 0)), 30);
            drake.mediumSounds(drake.position());
        }

        // the height follows the clip's lift track while it is off the ground
        double y = lift(clip, b) > 1.0E-3 || lift(clip, a) > 1.0E-3 ? baseY + lift(clip, b) : Double.NaN;

        move(clip, a, b, 1.0, 0, 0, 0, y);
        // Tail strikes stop after the first hit or a shield, so only one body is thrown.
        if (!tailHit && !shielded) tailStrikes(clip, b);
        watchThrown();

        if (b >= clip.length()) afterFlip();
    }

    private void tailStrikes(SnowDrakeMotion.Clip clip, double b) {
        Set<java.util.UUID> done = beat("tail");
        for (SnowDrakeMotion.Hit hit : clip.hits()) {
            SnowDrakeMotion.Sample s = SnowDrakeEntity.sample(hit, b);
            // Outside the hit's window its last point is forgotten, so the next window starts a
            // fresh sweep.
            if (s == null) {
                tailLast.remove(hit.label());
                continue;
            }
            Vec3 point = drake.clipPointAt(clip, b, s.forward(), s.right(), s.up());
            // sweep from the hit's previous point so the fast tail leaves no gaps
            Vec3 last = tailLast.put(hit.label(), point);
            for (LivingEntity e : drake.victims(last == null ? point : last, point, s.radius() + TAIL_REACH))
                if (done.add(e.getUUID())) throwUp(e, clip.length() - b);
        }
    }

    private void throwUp(LivingEntity e, double left) {
        // A blocking player still takes the hit but is not thrown. The shield ends the tail
        // strikes, and the hunt settles.
        if (e instanceof Player p && p.isBlocking()) {
            hit(e, TAIL_DAMAGE);
            shielded = true;
            drake.playAt(e.position().add(0, 1, 0), SoundEvents.SHIELD_BLOCK, 1.6F, 0.7F);
            return;
        }
        if (!hit(e, TAIL_DAMAGE)) return;

        Vec3 away = flat(e.position().subtract(drake.position()));
        away = away.lengthSqr() < 1.0E-4 ? SnowDrakeTactics.offset(drake.getYRot(), 1, 0) : away.normalize();
        // launched to reach the snatch height when the snatch meets it
        double ticks = left + 1.0 + ULT_SLOT / 85.0 + 8.0;
        // The body should rise to 4.3 blocks above the drake's starting height by then. launchFor
        // chooses the vertical speed within 1.1..1.5.
        double rise = baseY + MEET_FEET - e.getY();
        motion(e, away.scale(LAUNCH_OUT), SnowDrakeUltMath.launchFor(rise, ticks, LAUNCH_MIN, LAUNCH_MAX));
        e.fallDistance = 0;

        // The quarry replaces any earlier thrown body; another body is taken only when none is
        // tracked yet.
        if (thrown == null || e.getUUID().equals(quarry)) {
            thrown = e.getUUID();
            seen.clear();
            seen.add(e.position());
        }
        tailHit = true;

        Vec3 p = e.position().add(0, 1, 0);
        ServerLevel level = level();
        level.sendParticles(com.quarevik.vfx.VfxParticleOptions.of(
                        com.quarevik.registry.ModParticles.VFX_SHARD, 0xA9DCEC, 1.3f),
                p.x, p.y, p.z, 16, 0.35, 0.35, 0.35, 0.3);
        level.sendParticles(com.quarevik.vfx.VfxParticleOptions.of(
                        com.quarevik.registry.ModParticles.VFX_GLINT, 0xEEF7FA, 1.6f),
                p.x, p.y, p.z, 3, 0.2, 0.2, 0.2, 0);
        drake.playAt(p, SnowDrakeSounds.IMPACT.get(), 2.4F, 1.0F);
        drake.playAt(p, SnowDrakeSounds.CRACK.get(), 2.0F, 1.0F);
        drake.playAt(p, SoundEvents.PLAYER_ATTACK_SWEEP, 2.4F, 0.4F);
        log(SnowDrakeAction.ULT_FLIP, e, "the tail throws it up");
    }

    private void watchThrown() {
        if (thrown == null) return;
        // A thrown body that has left the level stops being tracked.
        Entity e = level().getEntity(thrown);
        if (e == null) {
            thrown = null;
            return;
        }
        seen.add(e.position());
        if (seen.size() > 64) seen.removeFirst();
    }

    private void afterFlip() {
        double[] meet = meeting();
        // Without a meeting the hunt settles on the spot.
        if (meet == null) {
            log(SnowDrakeAction.ULT_SETTLE, quarry(),
                    tailHit ? "no meeting in the air" : shielded ? "shielded" : "the tail missed");
            next(SnowDrakeAction.ULT_SETTLE);
            return;
        }
        baseY = drake.getY();
        snatchHit = false;
        snatchYaw = Float.NaN;
        scale = 1;
        next(SnowDrakeAction.ULT_SNATCH);
        // meet[0] becomes the clip rate only after next() has begun the snatch.
        drake.setUltRate((float) meet[0]);
        log(SnowDrakeAction.ULT_SNATCH, quarry(),
                String.format(java.util.Locale.ROOT,
                        "meets it: gather x%.2f, height off %.2f, contact in %.1f ticks", meet[0], meet[1], meet[2]));
    }

    /** The thrown body's fall, extrapolated from its last observed positions, or null
     * when it is not a free-falling body or its motion no longer fits the prediction. */
    @Nullable
    private SnowDrakeUltMath.Fall fall() {
        if (thrown == null || seen.size() < 2) return null;
        Entity e = level().getEntity(thrown);
        if (!(e instanceof LivingEntity l)) return null;
        // Only a living body falling freely qualifies. Grounded, riding, gliding, creative or
        // flying bodies return null.
        if (!l.isAlive() || l.isSpectator() || l.isPassenger() || l.isFallFlying() || l.onGround()) return null;
        if (l instanceof Player p && (p.isCreative() || p.getAbilities().flying)) return null;

        Vec3 end = seen.getLast();
        Vec3 step = end.subtract(seen.get(seen.size() - 2));
        // something else has moved the body: the samples no longer follow the drag model
        if (seen.size() >= 3) {
            Vec3 prev = seen.get(seen.size() - 3);
            // The last three samples are checked against one tick of horizontal drag of 0.91.
            // Vertical motion is left as is.
            Vec3 predicted = seen.get(seen.size() - 2).add(seen.get(seen.size() - 2).subtract(prev).multiply(0.91, 1, 0.91));
            if (predicted.distanceTo(end) > SEEN_SLIP) return null;
        }
        // The next tick's vertical speed uses a gravity of 0.08 and vertical drag of 0.98. A last
        // step of 0.5 gives (0.5 - 0.08) * 0.98 = 0.4116.
        double vy0 = (step.y - 0.08) * 0.98;
        return new SnowDrakeUltMath.Fall(end.x, end.y, end.z, step.x * 0.91, vy0, step.z * 0.91, 48);
    }

    /** The snatch's clip rate, height error and contact time, or null when it cannot meet the body. */
    @Nullable
    private double[] meeting() {
        if (!tailHit) return null;
        SnowDrakeUltMath.Fall fall = fall();
        if (fall == null) return null;

        double want = drake.getY() + MEET_FEET;
        // meetRate returns the clip rate, the height error and the contact time. A miss of more
        // than 0.8 blocks from 4.3 above the drake's feet is rejected.
        double[] r = SnowDrakeUltMath.meetRate(fall, 1.0, 3.0, 8.0, want, RATE_MIN, RATE_MAX);
        if (r[1] > MEET_ERROR) return null;

        // no meeting under a solid block
        double[] p = fall.at(r[2]);
        BlockPos above = BlockPos.containing(p[0], p[1] + 2.2, p[2]);
        if (!(drake.level().getBlockState(above)
                .getCollisionShape(drake.level(), above).isEmpty())) return null;
        return r;
    }

    // -- snatch ---------------------------------------------------------------

    private void snatch(SnowDrakeMotion.Clip clip, double a, double b) {
        // Aims twice: at the start and again at launch, with a newer fall.
        if (at(a, b, 0) || at(a, b, SNATCH_LAUNCH)) aimSnatch(clip, a);
        watchThrown();

        float turn = 0;
        // The turn toward the aim runs only before clip tick 6.
        if (!Float.isNaN(snatchYaw) && a < 6.0)
            turn = toward(snatchYaw + (float) clip.root(a)[2], SNATCH_TURN_RATE);

        if (at(a, b, SNATCH_LAUNCH)) {
            double[] heels = clip.point("heels");
            Vec3 p = heels == null ? drake.position() : drake.clipPointAt(clip, a, heels[1], heels[2], 0);
            drake.burst(p, 36);
            drake.playSound(SoundEvents.RAVAGER_STEP, 2.8F, 0.4F);
        }
        if (at(a, b, 6)) drake.playAt(drake.position().add(0, 3, 0), SnowDrakeSounds.WHOOSH.get(), 2.4F, 0.6F);

        // The strike stops after the first contact, landed or not.
        if (!snatchHit) strikes(clip, a, "snatch", this::snatched);

        // The drake follows the lift track through the whole snatch, so it flies without gravity
        // until land or move() lands it.
        double y = baseY + lift(clip, b);

        final boolean stretch = a >= SNATCH_STRETCH_FROM && a < SNATCH_STRETCH_TO;
        move(clip, a, b, stretch ? scale : 1.0, SNATCH_STRETCH_FROM, SNATCH_STRETCH_TO, turn, y);

        if (b >= clip.length()) {
            fallFrom = drake.getY();
            // The landing height is the ground 0.9 blocks ahead, or found by groundUnder's
            // downward search.
            landY = groundUnder(drake.position().add(
                    SnowDrakeTactics.offset(drake.getYRot(), 0.9, 0)), drake.getY());
            // Without a catch, the side is chosen by where the thrown body or the quarry is; with
            // one, snatched has already set it.
            if (!snatchHit) right = thrownRight();
            next(right ? SnowDrakeAction.ULT_LAND_L : SnowDrakeAction.ULT_LAND_R);
        }
    }

    /**
     * Aims the snatch at where the thrown body will be at contact: stretches the
     * light steps of the stretch so the jaws reach it and sets the yaw to turn to.
     */
    private void aimSnatch(SnowDrakeMotion.Clip clip, double a) {
        SnowDrakeUltMath.Fall fall = fall();
        double[] cross = clip.point("cross");
        if (fall == null || cross == null) return;

        double rate = drake.ultRate();
        // Ticks left until contact. Before launch that is the time to the launch at the current
        // rate plus 8; after it, the clip ticks to 11.
        double left = a < SNATCH_LAUNCH
                ? (SNATCH_LAUNCH - a) / rate + 8.0
                : SNATCH_CONTACT - a;
        double[] p = fall.at(left);

        double[] rb = clip.root(a);
        float frameYaw = drake.getYRot() - (float) rb[2];
        // The predicted body is placed in the clip's starting frame, like the rake's target.
        var l = SnowDrakeTactics.local(p[0] - drake.getX(), p[2] - drake.getZ(), frameYaw);

        double course = 0;
        for (int c = SNATCH_STRETCH_FROM; c < SNATCH_STRETCH_TO; c++) if (light(clip, c))
            course += clip.root(c + 1)[0] - clip.root(c)[0];

        double crossF = cross[1] - rb[0];
        double crossR = cross[2] - rb[1];
        double liftN = l.distance() * l.distance() - crossR * crossR;
        // How far forward the cross point must move to lie at the body's distance, given its
        // sideways offset. Distance 8, crossR 1 and crossF 4 give sqrt(63) - 4, about 3.94.
        double outward = Math.sqrt(Math.max(0.0, liftN)) - crossF;
        // Spread over the light travel: with 3.94 over a course of 3, 1 + 1.31 = 2.31, clamped to
        // 2.
        scale = Math.clamp(1.0 + outward / Math.max(0.5, course), SNATCH_MIN, SNATCH_MAX);

        // The turn is the bearing to the body minus the bearing of the stretched cross point,
        // capped at 25 degrees either way.
        double need = Math.toDegrees(Math.atan2(l.right(), l.forward()))
                - Math.toDegrees(Math.atan2(crossR, crossF + (scale - 1.0) * course));
        snatchYaw = frameYaw + (float) Math.clamp(need, -SNATCH_TURN, SNATCH_TURN);
    }

    private void snatched(LivingEntity e) {
        // The single try is used up whether or not the damage landed.
        if (!hit(e, SNATCH_DAMAGE)) {
            snatchHit = true;
            return;
        }
        snatchHit = true;
        right = sideOpen();

        // the caught body is flung back, to the landing side, and down
        Vec3 back = SnowDrakeTactics.offset(drake.getYRot(), -1, 0);
        Vec3 side = SnowDrakeTactics.offset(drake.getYRot(), 0, right ? 1 : -1);
        // The throw goes half a block back and to the landing side at 0.4 each, scaled by
        // knockback resistance, and down at 0.5.
        motion(e, back.scale(0.4).add(side.scale(0.4)), -0.5);

        Vec3 at = e.position().add(0, 1.1, 0);
        level().sendParticles(com.quarevik.vfx.VfxParticleOptions.of(
                com.quarevik.registry.ModParticles.VFX_DUST, 0xEEF7FA, 1.6f), at.x, at.y, at.z, 12, 0.4, 0.4, 0.4, 0.05);
        level().sendParticles(com.quarevik.vfx.VfxParticleOptions.of(
                com.quarevik.registry.ModParticles.VFX_SHARD, 0xA9DCEC, 1.2f), at.x, at.y, at.z, 14, 0.3, 0.3, 0.3, 0.28);
        level().sendParticles(com.quarevik.vfx.VfxParticleOptions.of(
                com.quarevik.registry.ModParticles.VFX_GLINT, 0xEEF7FA, 1.8f), at.x, at.y, at.z, 2, 0.1, 0.1, 0.1, 0);
        drake.playAt(at, SnowDrakeSounds.ULT_SNATCH.get(), 2.6F, 1.0F);
        drake.playAt(at, SnowDrakeSounds.ULT_SLASH.get(), 2.2F, 1.1F);
        drake.playAt(at, SnowDrakeSounds.IMPACT.get(), 2.4F, 0.9F);
        log(SnowDrakeAction.ULT_SNATCH, e, "caught in the air");
    }

    /** Whether to land to the right: the side with ground behind the drake, or toward the nest. */
    private boolean sideOpen() {
        // Ground is probed 2 blocks behind and 4 to each side. If exactly one side has ground,
        // that side wins; otherwise the nest's side.
        Vec3 slipR = drake.position().add(SnowDrakeTactics.offset(drake.getYRot(), -2.0, 4));
        Vec3 slipL = drake.position().add(SnowDrakeTactics.offset(drake.getYRot(), -2.0, -4));
        boolean ro = groundUnderOrNull(slipR) != null;
        boolean lo = groundUnderOrNull(slipL) != null;
        if (ro != lo) return ro;
        return towardMiddle(drake.position(), drake.getYRot());
    }

    /** Whether the thrown body (or the quarry) is on the drake's right. */
    private boolean thrownRight() {
        Entity e = thrown == null ? null : level().getEntity(thrown);
        // Falls back to the quarry, then to the nest's side.
        LivingEntity look = e instanceof LivingEntity l ? l : quarry();
        if (look == null) return towardMiddle(drake.position(), drake.getYRot());
        return SnowDrakeTactics.local(look.getX() - drake.getX(), look.getZ() - drake.getZ(),
                drake.getYRot()).right() >= 0;
    }

    // -- land L and R ---------------------------------------------------------

    private void land(SnowDrakeMotion.Clip clip, double a, double b, @Nullable LivingEntity target) {
        double y = Double.NaN;
        double drop = fallFrom - landY;
        // For drops of up to 3.2 blocks the clip's descent is scaled to the drop. lift(0) 4, drop
        // 2 and lift(b) 2 put the drake at landY + 1.
        if (lift(clip, a) > 1.0E-3 && drop > 0 && drop <= 3.2) {
            // the clip's descent is scaled to the actual drop
            y = landY + lift(clip, b) * drop / Math.max(0.01, lift(clip, 0));
        } else if (lift(clip, a) > 1.0E-3 && drop > 3.2 && flying) {
            // too high to follow the clip: fall under gravity instead
            land();
        }

        if (at(a, b, LAND_IMPACT)) {
            // At impact the drake is grounded in any case.
            if (flying) land();
            double[] paws = clip.point("paws");
            Vec3 at = paws == null ? drake.position() : drake.clipPointAt(clip, a, paws[1], paws[2], 0);
            drake.burst(at, 40);
            drake.mediumSounds(at);
            drake.playSound(SoundEvents.RAVAGER_STEP, 3.0F, 0.38F);
        }

        float turn = 0;
        // From tick 4 to 30 the drake turns to face the predicted target at the clip's end, at
        // most 3 degrees a tick, out of the 30 degree budget next() set.
        if (a >= LAND_DRIFT_FROM && a < LAND_DRIFT_TO && target != null && turnBudget > 0) {
            turn = faceAtEnd(clip, a, target, LAND_RATE);
            turn = Math.clamp(turn, -turnBudget, turnBudget);
            turnBudget -= Math.abs(turn);
        }

        if (at(a, b, 43) || at(a, b, 55))
            drake.playAt(head(), SnowDrakeSounds.ULT_EXHALE.get(), 1.6F, 0.6F);

        move(clip, a, b, 1.0, 0, 0, turn, y);
        skidSounds(clip, a, b);
        if (b >= clip.length()) finish("the hunt is over");
    }

    /** Without a meeting in the air the hunt ends with a settle on the spot. */
    private void settle(SnowDrakeMotion.Clip clip, double a, double b) {
        if (at(a, b, 18))
            drake.playSound(SoundEvents.RAVAGER_STEP, 2.8F, 0.4F);
        if (at(a, b, 33))
            drake.playAt(head(), SnowDrakeSounds.ULT_EXHALE.get(), 1.6F, 0.6F);
        move(clip, a, b, 1.0, 0, 0, 0, Double.NaN);
        skidSounds(clip, a, b);
        // The hunt ends here when the tail missed or the snatch could not meet the body.
        if (b >= clip.length()) finish(tailHit ? "the snatch could not meet it" : "the tail missed");
    }

    private void finish(String why) {
        // Logged before clear(), which leaves notes alone, then the drake is told the ultimate is
        // done.
        log(drake.getAction(), quarry(), "done: " + why);
        clear();
        drake.ultDone();
    }

    // -- motion -------------------------------------------------------------

    private void next(SnowDrakeAction action) {
        // Every move after the first begins with no lead-in. Only land moves reset the turn budget
        // here; rake and drift set their own.
        drake.begin(action, 0, 1.0);
        if (action == SnowDrakeAction.ULT_LAND_L || action == SnowDrakeAction.ULT_LAND_R)
            turnBudget = LAND_MAX;
    }

    /**
     * Moves the drake by the clip's root motion between a and b, in the drake's own
     * frame. Light steps between from and to are stretched; with a height y the drake
     * flies without gravity, otherwise it walks on the ground.
     */
    private void move(SnowDrakeMotion.Clip clip, double a, double b, double stretch,
                      int from, int to, float turn, double y) {
        double[] ra = clip.root(a);
        double[] rb = clip.root(b);
        // psi is the clip's yaw at a. The clip's root step is turned by it into the drake's
        // current frame, so root travel follows the clip's body rotation.
        double psi = Math.toRadians(ra[2]);
        double df = rb[0] - ra[0];
        double dr = rb[1] - ra[1];

        int c = (int) Math.floor(a);
        // Stretching applies only when the whole clip tick at a lies in [from, to) and has at most
        // one foot down.
        if (stretch != 1.0 && c >= from && c < to && light(clip, c)) {
            df *= stretch;
            dr *= stretch;
        }
        // With psi 90 degrees, df 1 and dr 0 give forward 0 and side -1.
        double forward = df * Math.cos(psi) + dr * Math.sin(psi);
        double side = -df * Math.sin(psi) + dr * Math.cos(psi);
        Vec3 horizontal = SnowDrakeTactics.offset(drake.getYRot(), forward, side);

        // Without a height the drake walks: gravity returns, horizontal speed is cleared and the
        // step goes through rootMove.
        if (Double.isNaN(y)) {
            if (flying) land();
            drake.setDeltaMovement(0, drake.getDeltaMovement().y, 0);
            drake.rootMove(horizontal);
        } else {
            // With a height the drake flies without gravity, and the vertical part of the step is
            // taken up to y.
            if (!flying) {
                flying = true;
                drake.setNoGravity(true);
            }
            // the drake's own ice in its path is burst before it moves through
            Vec3 leap = new Vec3(horizontal.x, y - drake.getY(), horizontal.z);
            drake.burstOwnIceIn(level(), drake.getBoundingBox().move(leap).inflate(0.35, 0, 0.35));
            drake.setDeltaMovement(Vec3.ZERO);
            drake.move(net.minecraft.world.entity.MoverType.SELF, leap);
            drake.fallDistance = 0;
        }
        // The clip's own yaw change and the corrective turn are both applied after the move.
        drake.setYRot(drake.getYRot() + (float) (rb[2] - ra[2]) + turn);
        drake.yBodyRot = drake.getYRot();
    }

    private void land() {
        flying = false;
        drake.setNoGravity(false);
        drake.fallDistance = 0;
    }

    /** Whether at most one foot is down at this tick of the clip (true without foot data). */
    private static boolean light(SnowDrakeMotion.Clip clip, int tick) {
        // The feet track holds three numbers per foot for four feet. A third value of 0.5 or more
        // marks a foot as down.
        double[] k = clip.track("feet", tick);
        if (k == null || k.length < 12) return true;
        int down = 0;
        for (int l = 0; l < 4; l++) if (k[3 * l + 2] >= 0.5) down++;
        return down <= 1;
    }

    /** The turn, limited to rate, that faces the predicted target from where and how the clip ends. */
    private float faceAtEnd(SnowDrakeMotion.Clip clip, double a, LivingEntity target, float rate) {
        // The end yaw and position assume the rest of the clip plays unchanged. The returned turn
        // only closes the error by rate per tick, so it corrects over several ticks.
        float endYaw = drake.getYRot() + (float) (clip.root(clip.length())[2] - clip.root(a)[2]);
        Vec3 end = endPosition(clip, a);
        Vec3 goes = drake.predict(target, Math.max(0, (int) (clip.length() - a)));
        float want = SnowDrakeTactics.yawToward(goes.x - end.x, goes.z - end.z);
        return Math.clamp(SnowDrakeTactics.wrap(want - endYaw), -rate, rate);
    }

    /** Like faceAtEnd, but onto the rake line and out of the drift's turn budget. */
    private float driftTurn(SnowDrakeMotion.Clip clip, double a, LivingEntity target, boolean preferRight,
                            float rate) {
        float endYaw = drake.getYRot() + (float) (clip.root(clip.length())[2] - clip.root(a)[2]);
        Vec3 end = endPosition(clip, a);
        Vec3 goes = drake.predict(target, Math.max(0, (int) (clip.length() - a)));
        float want = SnowDrakeTactics.yawToward(goes.x - end.x, goes.z - end.z)
                + (preferRight ? J3_BEARING : -J3_BEARING);
        // The 25 degree budget resets while a is under 24.5, so on the drift's first tick.
        if (a < 24.5) turnBudget = DRIFT_MAX;
        float step = Math.clamp(SnowDrakeTactics.wrap(want - endYaw), -Math.min(rate, turnBudget),
                Math.min(rate, turnBudget));
        turnBudget -= Math.abs(step);
        return step;
    }

    /** Where the drake ends up if the clip runs from a to its end unchanged. */
    private Vec3 endPosition(SnowDrakeMotion.Clip clip, double a) {
        double[] now = clip.root(a);
        double[] end = clip.root(clip.length());
        // The same rotation as move(), without stretch or turns.
        double psi = Math.toRadians(now[2]);
        double df = end[0] - now[0];
        double dr = end[1] - now[1];
        return drake.position().add(SnowDrakeTactics.offset(drake.getYRot(),
                df * Math.cos(psi) + dr * Math.sin(psi),
                -df * Math.sin(psi) + dr * Math.cos(psi)));
    }

    // -- hits ---------------------------------------------------------------

    private void strikes(SnowDrakeMotion.Clip clip, double a, String beat, Struck then) {
        // A body is hit once per beat for the whole ultimate, since struck is emptied only by
        // clear().
        Set<java.util.UUID> done = beat(beat);
        for (SnowDrakeMotion.Hit hit : clip.hits()) {
            SnowDrakeMotion.Sample s = SnowDrakeEntity.sample(hit, a);
            if (s == null) continue;
            Vec3 point = drake.clipPointAt(clip, a, s.forward(), s.right(), s.up());
            for (LivingEntity e : drake.victims(point, s.radius())) {
                if (!done.add(e.getUUID())) continue;
                then.hit(e);
            }
        }
    }

    private Set<java.util.UUID> beat(String key) {
        return struck.computeIfAbsent(key, k -> new HashSet<>());
    }

    private boolean hit(LivingEntity e, float multiplier) {
        // invulnerableTime is reset so hits in quick succession all land. The result of hurt is
        // returned.
        e.invulnerableTime = 0;
        return e.hurt(drake.damageSources().mobAttack(drake), drake.attackDamage() * multiplier);
    }

    private static void motion(LivingEntity e, Vec3 horizontal, double y) {
        // Horizontal speed is scaled by 1 - knockback resistance, never below 0: resistance 0.4
        // keeps 60%. The vertical speed is set as given.
        double keep = 1.0 - e.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE);
        keep = Math.max(0.0, keep);
        e.setDeltaMovement(horizontal.x * keep, y, horizontal.z * keep);
        e.hasImpulse = true;
        e.hurtMarked = true;
    }

    private boolean pushable(LivingEntity e) {
        // Excludes the drake itself, all snow drakes, dead bodies, spectators and creative
        // players.
        return e != drake && e.isAlive() && !e.isSpectator()
                && !(e instanceof SnowDrakeEntity)
                && !(e instanceof Player p && p.isCreative());
    }

    // -- sounds and particles -----------------------------------------------

    private void scrape(SnowDrakeMotion.Clip clip, double a, int... feet) {
        for (int i : feet) {
            Vec3 point = foot(clip, a, i);
            drake.burst(point, 6);
            drake.playAt(point, SnowDrakeSounds.COLD_LINE.get(), 1.4F, 0.9F);
        }
    }

    /** Skid sounds under the feet marked in the clip's skid windows, every fourth tick. */
    private void skidSounds(SnowDrakeMotion.Clip clip, double a, double b) {
        // Each skids row holds a start tick, an end tick and optional per-foot flags; a flag below
        // 0.5 leaves that foot silent. Sounds play only on whole clip ticks divisible by 4.
        double[][] windows = clip.tracks().get("skids");
        if (windows == null || (int) Math.floor(a) % 4 != 0) return;
        for (double[] w : windows) {
            if (a < w[0] || a >= w[1]) continue;
            for (int i = 0; i < 4; i++)
                if (w.length > 2 + i && !(w[2 + i] < 0.5))
                    drake.playAt(foot(clip, a, i), SnowDrakeSounds.ULT_SKID.get(), 1.3F, 0.8F + 0.1F * i);
        }
    }

    private void snowRing(Vec3 at, double radius, int count, double speed) {
        ServerLevel level = level();
        for (int i = 0; i < count; i++) {
            double a = Math.PI * 2 * i / count;
            double x = at.x + Math.cos(a) * radius;
            double z = at.z + Math.sin(a) * radius;
            // a zero count sends the offsets as the particle's velocity
            level.sendParticles(com.quarevik.vfx.VfxParticleOptions.of(
                            com.quarevik.registry.ModParticles.VFX_DUST, 0xEEF7FA, 1.1f),
                    x, at.y + 0.2, z, 0, Math.cos(a) * speed, 0.04, Math.sin(a) * speed, 1.0);
        }
        // A snowflake cloud over the ring, spread to 60% of its radius.
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
                at.x, at.y + 1, at.z, 40, radius * 0.6, 0.6, radius * 0.6, 0.12);
    }

    // -- geometry -----------------------------------------------------------

    @Nullable
    private LivingEntity quarry() {
        if (quarry == null) return null;
        // Re-checked on every call, so a quarry that left, died or broke the leash reads as null
        // to every move.
        return level().getEntity(quarry) instanceof LivingEntity e
                && drake.validTarget(e) && drake.withinEncounterLeash(e) ? e : null;
    }

    /** Takes the drake's current target as the quarry, if it is still a valid one. */
    @Nullable
    private LivingEntity retarget() {
        LivingEntity t = drake.getTarget();
        if (t == null || !drake.validTarget(t) || !drake.withinEncounterLeash(t)) return null;
        quarry = t.getUUID();
        return t;
    }

    @Nullable
    private Double groundUnderOrNull(Vec3 at) {
        BlockPos g = drake.groundAt(at);
        return g == null ? null : (double) g.getY();
    }

    private double groundUnder(Vec3 at, double fromY) {
        Double y = groundUnderOrNull(at);
        if (y != null) return y;
        // search up to twelve blocks down
        for (int dy = 0; dy < 12; dy++) {
            BlockPos p = BlockPos.containing(at.x, fromY - 1.0 - dy, at.z);
            if (!(drake.level().getBlockState(p).getCollisionShape(drake.level(), p).isEmpty()))
                return p.getY() + 1.0;
        }
        return fromY - 1.5;
    }

    // -- accessors ----------------------------------------------------------

    /** The clip's lift track, interpolated at the given time. */
    private static double lift(SnowDrakeMotion.Clip clip, double tick) {
        // Interpolated linearly between whole ticks. A missing track gives 0, and past the last
        // entry the last value holds.
        double t = Math.clamp(tick, 0.0, clip.length());
        int lo = (int) Math.floor(t);
        double[] a = clip.track("lift", lo);
        double[] b = clip.track("lift", lo + 1);
        if (a == null) return 0;
        double lo2 = a[0];
        double hi = b == null ? lo2 : b[0];
        return lo2 + (hi - lo2) * (t - lo);
    }

    /** The clip's highest lift, at least half a block. */
    private static double maxLift(SnowDrakeMotion.Clip clip) {
        double top = 0;
        // Sampled at whole ticks only. A clip that never rises still returns 0.5.
        for (int t = 0; t <= clip.length(); t++) top = Math.max(top, lift(clip, t));
        return Math.max(0.5, top);
    }

    /** Where the clip's root motion alone puts the drake at the given frame. */
    private Vec3 clipFromHere(SnowDrakeMotion.Clip clip, int at) {
        // Uses the clip's root offset in the drake's current yaw without the clip's rotation.
        // afterRoar uses it to plan from the take-off spot.
        double[] r = clip.root(at);
        return drake.position().add(SnowDrakeTactics.offset(drake.getYRot(), r[0], r[1]));
    }

    private Vec3 foot(SnowDrakeMotion.Clip clip, double a, int foot) {
        // Foot positions come from the feet track at the whole tick; without foot data the drake's
        // position is used.
        double[] k = clip.track("feet", (int) Math.floor(a));
        if (k == null || k.length < 12) return drake.position();
        return drake.clipPointAt(clip, a, k[3 * foot], k[3 * foot + 1], 0);
    }

    private Vec3 head() {
        // A fixed point 4.2 blocks ahead and 2.3 up, standing in for the head when playing sounds.
        return drake.position()
                .add(SnowDrakeTactics.offset(drake.getYRot(), 4.2, 0))
                .add(0, 2.3, 0);
    }

    private float toward(float want, float rate) {
        return Math.clamp(SnowDrakeTactics.wrap(want - drake.getYRot()), -rate, rate);
    }

    private static boolean at(double a, double b, double tick) {
        // True when tick lies in [a, b) with a small tolerance, so an event fires on the one tick
        // whose clip step passes it. a 24.6 and b 25.4 fire tick 25.
        return a <= tick + 1.0E-9 && tick < b - 1.0E-9;
    }

    private static Vec3 flat(Vec3 v) {
        return new Vec3(v.x, 0, v.z);
    }

    private ServerLevel level() {
        // The cast assumes the server side. Callers on the client would fail here.
        return (ServerLevel) drake.level();
    }
}
