package com.quarevik.entity;

import com.quarevik.combat.PackHuntService;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.ResonanceRevealPayload;
import com.quarevik.registry.ModParticles;
import com.quarevik.registry.ResonanceBirdSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

/**
 * Periodic owner detection and locally displayed ESP reveals.
 */
public final class ResonanceDetection {

    /**
     * One class of life the bird can be taught to watch for.
     */
    public enum Category {
        HOSTILE(0xE8563A, 0.78f),
        ANIMAL(0xF2EEDD, 1.22f),
        PLAYER(0x4FD3C4, 1.42f),
        LARGE(0xA982F0, 0.60f),
        MARKED(0xFFC845, 1.00f);

        private final int color;
        private final float pitch;

        Category(int color, float pitch) {
            this.color = color;
            this.pitch = pitch;
        }

        public int bit() {
            // Each category takes the bit of its ordinal, so ALL and the masks depend on the
            // constants staying in this order.
            return 1 << ordinal();
        }

        public int color() {
            return color;
        }

        public float pitch() {
            return pitch;
        }
    }

    /**
     * Which category stands for a creature when several apply; earlier entries
     * win.
     */
    public static final List<Category> PRIORITY = List.of(Category.MARKED, Category.PLAYER, Category.LARGE,
        Category.HOSTILE, Category.ANIMAL);

    /** Every category, observed. */
    public static final int ALL = (1 << Category.values().length) - 1;

    /**
     * What an unconfigured bird watches: every category except animals.
     */
    public static final int DEFAULT_FILTER = Category.HOSTILE.bit() | Category.PLAYER.bit()
        | Category.LARGE.bit() | Category.MARKED.bit();

    /** The hostile, large and marked categories. */
    public static final int THREATS = Category.HOSTILE.bit() | Category.LARGE.bit()
        | Category.MARKED.bit();

    /**
     * How long before the bird will announce the same creature again.
     */
    public static final int REALERT = 400;

    /** Per-bird gap between announcements. */
    public static final int CALL_GAP = 60;
    /** Ticks between scans. */
    public static final int SCAN_EVERY = 10;
    /** How long an alert reveal lasts; also how long an observation stays fresh. */
    public static final int REVEAL_TICKS = 100;
    public static final int SWEEP_TICKS = 120;
    public static final int SWEEP_COOLDOWN = 300;
    public static final int MARK_MEMORY = 600;

    /** Within this distance even a crouching creature is felt. */
    public static final double CROUCH_FELT = 6;
    /** How close the owner must be to receive a reveal. */
    public static final double OWNER_HEARS = 64;
    /** How close a sleeping owner must be to be woken. */
    public static final double WAKE_OWNER = 32;
    /** How close a threat must be to the bird to wake the owner. */
    public static final double WAKE_THREAT = 16;

    /* The line between a nuisance and a thing worth waking for. */
    public static final double LARGE_VOLUME = 4;
    public static final double LARGE_HEALTH = 100;

    private final ResonanceBirdEntity bird;

    /** When each creature was last announced. */
    private final Map<UUID, Long> announced = new HashMap<>();
    private Map<Integer, Vec3> lastSeen = new HashMap<>();

    /**
     * Starting far in the past makes the first tick minus lastCall large and positive without
     * overflowing, so the first batch is never held back by CALL_GAP.
     */
    private long lastCall = Long.MIN_VALUE / 4;
    private long sweepReady;
    @Nullable
    private LivingEntity nearestThreat;
    private double threatDistance = Double.MAX_VALUE;
    @Nullable
    private UUID markedId;
    /**
     * Same far-past start, so nothing reads as recently marked before rememberMark has run.
     */
    private long markedAt = Long.MIN_VALUE / 4;

    /** A creature the bird sensed: where, when, and what it read as. */
    public record Observation(UUID id, Vec3 at, long atTick, int kinds) {
    }

    private final Map<UUID, Observation> sensed = new HashMap<>();
    /** The player the last reveal was sent to. */
    @Nullable
    private UUID lastRevealTo;

    ResonanceDetection(ResonanceBirdEntity host) {
        this.bird = host;
    }

    /** What a creature reads as, as a bit mask of categories. */
    public static int kinds(boolean player, boolean enemy, boolean large, boolean marked) {
        // Players never also read as hostile, animal or large; every creature that is not a player
        // reads as exactly one of hostile or animal, so the mask is never empty.
        int v = marked ? Category.MARKED.bit() : 0;
        if (player) return v | Category.PLAYER.bit();
        v |= enemy ? Category.HOSTILE.bit() : Category.ANIMAL.bit();
        return large ? v | Category.LARGE.bit() : v;
    }

    /**
     * Large means a boss, a big bounding volume, or a high maximum health.
     */
    public static boolean large(double width, double height, double health, boolean boss) {
        // Volume is width squared times height: a 1.4 by 2.1 box gives about 4.1, which counts as
        // large.
        return boss || width * width * height >= LARGE_VOLUME || health >= LARGE_HEALTH;
    }

    /** What to call a creature by: its highest-priority allowed category, or nothing. */
    @Nullable public static Category display(int kinds, int allowed) {
        for (Category r : PRIORITY)
            if ((kinds & allowed & r.bit()) != 0) return r;
        return null;
    }

    public static boolean selected(int filter, Category category) {
        return (filter & category.bit()) != 0;
    }

    /**
     * Whether any of a creature's kinds is in a watch mask.
     */
    public static boolean watched(int filter, int kinds) {
        return (filter & kinds) != 0;
    }

    /**
     * Flip one category in a filter.
     */
    public static int toggle(int filter, Category category) {
        // Toggling twice restores the filter; bits outside the category are untouched.
        return filter ^ category.bit();
    }

    /** Whether enough time has passed to announce a creature again. */
    public static boolean dueAgain(long reportedAt, long now) {
        return now - reportedAt >= REALERT;
    }

    /**
     * Whether movement is noticed: anything moving, but crouchers only up close.
     */
    public static boolean felt(double speedPerTick, boolean crouching, double dist) {
        return speedPerTick > 0.015 && (!crouching || dist <= CROUCH_FELT);
    }

    /** Monsters, untamed dunereavers and bosses count as enemies. */
    public static boolean enemy(LivingEntity target) {
        return target instanceof Enemy
            || target instanceof DunereaverEntity d && d.getOwnerUUID() == null
            || target.getType().is(Tags.EntityTypes.BOSSES);
    }

    public static boolean large(LivingEntity target) {
        var max = target.getAttribute(Attributes.MAX_HEALTH);
        // The base maximum health is used, so modifiers on the attribute do not make a creature
        // large.
        return large(target.getBbWidth(), target.getBbHeight(), max == null ? 0 : max.getBaseValue(),
            target.getType().is(Tags.EntityTypes.BOSSES));
    }

    public int kindsOf(LivingEntity target) {
        return kinds(target instanceof Player, enemy(target), large(target), recentlyMarked(target));
    }

    /** Held as a uuid rather than the entity. */
    void rememberMark(@Nullable LivingEntity prey, long gameTime) {
        if (prey == null) return;
        markedId = prey.getUUID();
        markedAt = gameTime;
    }

    boolean recentlyMarked(LivingEntity t) {
        // A null markedId never equals a uuid, so nothing reads as marked before the first mark.
        return t.getUUID().equals(markedId) && bird.level().getGameTime() - markedAt <= MARK_MEMORY;
    }

    @Nullable
    UUID recentMark() {
        return bird.level().getGameTime() - markedAt <= MARK_MEMORY ? markedId : null;
    }

    /** The nearest moving enemy from the last scan, if it is this close. */
    @Nullable
    LivingEntity nearestThreat(double within) {
        // Checked for life because the reference can be up to SCAN_EVERY ticks old.
        return nearestThreat != null && nearestThreat.isAlive() && threatDistance <= within
            ? nearestThreat : null;
    }

    /** The newest report about an entity, or null once it is stale. */
    @Nullable Observation observation(UUID id) {
        var o = sensed.get(id);
        return o != null && bird.level().getGameTime() - o.atTick() < REVEAL_TICKS ? o : null;
    }

    /** Whether the entity was sensed within the given number of ticks. */
    boolean recentlySensed(UUID id, int withinTicks) {
        var o = observation(id);
        return o != null && bird.level().getGameTime() - o.atTick() <= withinTicks;
    }

    /** The best sensed creature that passes the filter, or null. */
    @Nullable LivingEntity nearestSensed(int allowed, int withinTicks) {
        return nearestSensed(allowed, withinTicks, e -> true);
    }

    /**
     * The sensed creature of highest priority, nearest first among equals, that
     * is still alive, in range and eligible.
     */
    @Nullable LivingEntity nearestSensed(int allowed, int withinTicks, Predicate<LivingEntity> eligible) {
        if (!(bird.level() instanceof ServerLevel s)) return null;
        return sensed.values().stream()
            .filter(o -> watched(allowed, o.kinds())
                && s.getGameTime() - o.atTick() < withinTicks)
            .sorted(Comparator
                .comparingInt((Observation o) -> PRIORITY.indexOf(display(o.kinds(), allowed)))
                .thenComparingDouble(o -> o.at().distanceToSqr(bird.position())))
            .map(o -> s.getEntity(o.id())).filter(e -> e instanceof LivingEntity)
            .map(e -> (LivingEntity) e)
            .filter(e -> e.isAlive() && !e.isSpectator()
                && e.distanceTo(bird) <= ResonanceGrowth.detectionRadius(bird.stage()) && !excluded(e)
                && eligible.test(e))
            .findFirst().orElse(null);
    }

    /**
     * Remember the latest observation without touching the announce cooldown;
     * at most 256 creatures are kept.
     */
    void remember(LivingEntity e, long tick) {
        // Once 256 creatures are held, new ones are skipped, but those already held still get
        // updated.
        if (sensed.size() < 256 || sensed.containsKey(e.getUUID()))
            sensed.put(e.getUUID(), new Observation(e.getUUID(), e.position(), tick, kindsOf(e)));
    }
    void tick(@Nullable ServerPlayer owner) {
        ServerLevel level = (ServerLevel) bird.level();
        // Adding the entity id staggers birds so they do not all scan on the same tick; each bird
        // still scans once every SCAN_EVERY ticks.
        if ((bird.tickCount + bird.getId()) % SCAN_EVERY != 0) return;
        long tick = level.getGameTime();
        // Refreshed every scan from the owner's hunt target; a null target keeps the previous mark
        // until it ages out.
        if (owner != null) rememberMark(PackHuntService.target(owner), tick);
        // Stale observations are pruned before the scan so the 256 cap counts only fresh ones.
        sensed.values().removeIf(o -> tick - o.atTick() >= REVEAL_TICKS);

        ResonanceGrowth.Stage stage = bird.stage();
        double range = ResonanceGrowth.detectionRadius(stage);
        int allowed = bird.detectionFilter();
        Map<Integer, Vec3> seen = new HashMap<>();
        List<LivingEntity> report = new ArrayList<>();
        nearestThreat = null;
        threatDistance = Double.MAX_VALUE;

        for (var entity : level.getEntitiesOfClass(LivingEntity.class, bird.getBoundingBox().inflate(range),
            e -> e != bird && e.isAlive() && !e.isSpectator())) {
            double distance = entity.distanceTo(bird);
            if (distance > range || excluded(entity)) continue;
            Vec3 before = lastSeen.get(entity.getId());
            seen.put(entity.getId(), entity.position());
            if (before == null) continue; // a first sighting has no speed in it
            // Speed is blocks per tick over one scan interval: moving 0.2 blocks in 10 ticks gives
            // 0.02, which clears the 0.015 threshold in felt.
            double speed = entity.position().subtract(before).length() / SCAN_EVERY;
            if (!felt(speed, entity.isCrouching(), distance)) continue;

            int kinds = kindsOf(entity);
            remember(entity, tick);
            // The nearest threat ignores the watch filter and the chick stage; only moving enemies
            // are counted.
            if (enemy(entity) && distance < threatDistance) {
                nearestThreat = entity;
                threatDistance = distance;
            }
            // Chicks still sense, remember and track threats, but never announce.
            if (stage == ResonanceGrowth.Stage.CHICK
                || !watched(allowed, kinds)) continue;
            Long reported = announced.get(entity.getUUID());
            if (reported == null || dueAgain(reported, tick)) report.add(entity);
        }
        // Only creatures within range this scan are kept, so one that leaves and returns counts as
        // a first sighting again and needs another scan before it is felt.
        lastSeen = seen;
        // 1200 ticks is well past REALERT, so any dropped entry would already be due again; this
        // only keeps the map from growing.
        announced.values().removeIf(reported -> tick - reported > 1200L);

        // A batch held back by CALL_GAP is dropped without touching announced, so the same
        // creatures qualify again on a later scan.
        if (report.isEmpty() || tick - lastCall < CALL_GAP || !bird.isAlive()) return;
        alert(level, owner, report, tick);
    }

    /**
     * Announce a batch: one chime, a populated ESP reveal, and a possible sleep
     * disturbance.
     */
    private void alert(ServerLevel level, @Nullable ServerPlayer owner, List<LivingEntity> report, long tick) {
        lastCall = tick;
        int allowed = bird.detectionFilter();
        for (var e : report) announced.put(e.getUUID(), tick);
        LivingEntity nearest = report.stream()
            .min(Comparator.comparingDouble(bird::distanceToSqr)).orElseThrow();
        Category loudest = report.stream()
            .map(e -> display(kindsOf(e), allowed))
            .filter(Objects::nonNull)
            .min(Comparator.comparingInt(PRIORITY::indexOf))
            .orElse(Category.ANIMAL);
        bird.companion().felt(nearest, loudest);
        bird.playSound(ResonanceBirdSounds.ALARM.get(), 1.6F, loudest.pitch());
        Vec3 mouth = bird.mouthPosition(0);
        // With a count of 0, Minecraft takes the offsets as a direction, so this sends one
        // particle moving upward at speed 1.
        level.sendParticles(ModParticles.RESONANCE_ECHO.get(), mouth.x, mouth.y, mouth.z, 0, 0, 1, 0, 1);

        if (owner != null && owner.distanceTo(bird) <= OWNER_HEARS)
            reveal(owner, report, REVEAL_TICKS);

        // Wake a sleeping owner only for a close hostile threat.
        if (owner != null && owner.isSleeping()
            && owner.distanceTo(bird) <= WAKE_OWNER
            && report.stream().anyMatch(e -> {
                var c = display(kindsOf(e), allowed);
                // The && binds tighter than ||: a large creature wakes the owner only if it is
                // also an enemy. A creature shown as MARKED or PLAYER never wakes the owner, even
                // when hostile.
                return (c == Category.HOSTILE || c == Category.LARGE && enemy(e))
                    && e.distanceTo(bird) <= WAKE_THREAT;
            }))
            owner.stopSleepInBed(true, true);
    }

    /**
     * Starts a sweep if the bird is past the chick stage, alive and off
     * cooldown.
     */
    public boolean sweep() {
        long tick = bird.level().getGameTime();
        if (bird.stage() == ResonanceGrowth.Stage.CHICK || tick < sweepReady || !bird.isAlive()) return false;
        // The cooldown starts when the sweep starts, and a refused sweep leaves it unchanged.
        sweepReady = tick + SWEEP_COOLDOWN;
        return true;
    }

    /**
     * Listen across the bird's detection radius and reveal what was found to a
     * nearby owner.
     */
    void sweepCall(@Nullable ServerPlayer owner) {
        // listen marks everything it finds as announced, so the periodic scan stays quiet about
        // them for REALERT ticks.
        var pack = listen(bird.position(), ResonanceGrowth.detectionRadius(bird.stage()));
        if (owner != null && owner.distanceTo(bird) <= OWNER_HEARS && !pack.isEmpty())
            reveal(owner, pack, SWEEP_TICKS);
    }

    /**
     * Everything this bird watches for within reach of a position; each is
     * marked as announced and remembered.
     */
    List<LivingEntity> listen(Vec3 position, double reach) {
        var level = (ServerLevel) bird.level();
        int allowed = bird.detectionFilter();
        var nearby = level.getEntitiesOfClass(LivingEntity.class,
            new AABB(position, position).inflate(reach),
            e -> e != bird && e.isAlive() && !e.isSpectator() && e.position().distanceTo(position) <= reach && !excluded(e)
                && watched(allowed, kindsOf(e)));
        long tick = level.getGameTime();
        for (var e : nearby) {
            announced.put(e.getUUID(), tick);
            remember(e, tick);
        }
        return nearby;
    }

    public long sweepReadyAt() {
        return sweepReady;
    }

    /**
     * Send the owner a reveal of these entities and remember the recipient and
     * the IDs that were sent.
     */
    void reveal(ServerPlayer owner, List<LivingEntity> entities, int lifetimeTicks) {
        int allowed = bird.detectionFilter();
        // At most 64 targets per reveal.
        int count = Math.min(entities.size(), 64);
        int[] ids = new int[count],
            colors = new int[count];
        for (int i = 0; i < count; i++) {
            var e = entities.get(i);
            // Fall back to the full mask if the filter selects none of its kinds.
            var rank = display(kindsOf(e), allowed);
            // With ALL this cannot be null, since every kinds mask has at least one bit.
            if (rank == null) rank = display(kindsOf(e), ALL);
            ids[i] = e.getId();
            colors[i] = rank.color();
        }

        lastRevealTo = owner.getUUID();
        // Recorded even when no packet goes out because the client lacks the channel.
        lastRevealed = ids;
        if (owner.connection != null && Packets.hasChannel(owner, ResonanceRevealPayload.TYPE))
            Packets.sendToPlayer(owner, new ResonanceRevealPayload(ids, colors, lifetimeTicks));
    }

    private int[] lastRevealed = new int[0];

    @Nullable public UUID lastRevealTo() { return lastRevealTo; }
    /**
     * A copy, so callers cannot alter the stored ids.
     */
    public int[] lastRevealed() { return lastRevealed.clone(); }

    /**
     * Whether a creature is never reported: armor stands, the owner, the
     * owner's pets and the owner's allies.
     */
    boolean excluded(LivingEntity target) {
        UUID ownerId = bird.getOwnerUUID();
        // Armor stands are left out even for a bird with no owner; the other exclusions need an
        // owner id.
        if (target instanceof ArmorStand) return true;
        if (ownerId == null) return false;
        if (ownerId.equals(target.getUUID())) return true;
        if (target instanceof OwnableEntity ownable && ownerId.equals(ownable.getOwnerUUID())) return true;
        Player owner = bird.level().getPlayerByUUID(ownerId);
        return owner != null && owner.isAlliedTo(target);
    }
}
