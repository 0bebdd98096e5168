package com.quarevik.entity;

import com.quarevik.block.ResonanceNestBlock;
import com.quarevik.block.ResonanceNestBlockEntity;
import com.quarevik.combat.PackHuntService;
import com.quarevik.forge.event.LivingDamageEvent;
import com.quarevik.pack.TrialGround;
import com.quarevik.registry.ModParticles;
import com.quarevik.registry.ResonanceBirdSounds;
import com.quarevik.vfx.VfxParticleOptions;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

/**
 * The companion behaviour of a resonance bird: which {@link Mode order} it holds, the
 * {@link Stance} it fights by, the recall that brings it back, and the follow/stay/guard/scout/track
 * errands it runs for its owner.
 * <p>
 * The {@link ResonanceBirdEntity entity} is the body; this class decides what that body should do
 * for the owner. It runs from the entity's server tick rather than as a goal.
 */
public final class ResonanceCompanion {
    public enum Mode { FOLLOW, STAY, GUARD, SCOUT, TRACK }
    public enum Stance { PASSIVE, DEFEND_OWNER, AGGRESSIVE }

    /**
     * Beyond this distance the bird is placed next to its owner instead of walking.
     */
    static final double REJOIN = 32.0;
    /**
     * Beyond this distance a following bird hurries.
     */
    static final double GUARD = 12.0;
    /**
     * Radius around a hurt owner in which birds take up the fight.
     */
    static final double ASSIST = 24.0;
    /**
     * Beyond this distance a bird returning to its spot hurries.
     */
    static final double HOME_NEST = 8.0;
    static final double STAY_ROAM = 8.0;

    /** Ticks the owner must have been away before the bird greets their return. */
    public static final int GREET_AWAY_TICKS = 1200;

    /** Client hook that opens the bird's screen. */
    public static volatile Consumer<ResonanceBirdEntity> openScreen = b -> {};

    private final ResonanceBirdEntity bird;
    private Mode mode = Mode.FOLLOW;
    private Stance stance = Stance.DEFEND_OWNER;
    private boolean guardHome;
    /** Where STAY and GUARD stand; set when the order is given. */
    @Nullable private BlockPos post;
    /** The owner's nest this bird keeps as home, if any. */
    @Nullable private BlockPos homeNest;
    /** Set while the bird walks back to the spot it holds. */
    private boolean walkingBack;
    /** Ticks spent settling onto the spot up close; past 80 it counts as arrived. */
    private int settling;
    /** Set while a recall is under way. */
    private boolean recalling;
    /** Whether the recalled bird has answered the call yet. */
    private boolean answered;
    private long recallStarted;
    private long recallUntil;
    /** SCOUT only: the bird has listened and is walking back to its owner. */
    private boolean returning;
    /** SCOUT only: the bird has listened at its point. */
    private boolean listened;
    /** TRACK only: the next echo should show the owner the quarry. */
    private boolean repingPending;
    /** SCOUT's point, or TRACK's last known quarry position. */
    @Nullable private Vec3 destination;
    /** The stretch of the TRACK route currently walked. */
    @Nullable private Vec3 legGoal;
    /** TRACK's quarry. */
    @Nullable private UUID tracked;
    /** Game time the current order was given; bounds a scout's errand. */
    private long errandStarted;
    /** When the quarry in {@link #tracked} was last seen. */
    private long trackSeen;
    /** Earliest tick for the next track call. */
    private long nextTrackCall;
    /** Earliest tick the owner may be shown the quarry again. */
    private long nextReping;
    /** Since when the tracking bird has waited for its owner, or -1. */
    private long waitingSince = -1L;
    /** The threat a guarding bird is standing against. */
    @Nullable private UUID threat;
    /** When the current alert began. */
    private long alertSince = -1L;
    /** Last tick {@link #threat} was sensed. */
    private long lastThreatSeen = -1L;
    /** Earliest tick the guard warning may repeat. */
    private long nextWarn;
    /** The entity this bird fights or was provoked by. */
    @Nullable private UUID foe;
    /**
     * Provocation expiry, 200 ticks after setFoe.
     */
    private long foeUntil;
    /** Since when the owner has been out of range, so a return can be greeted. */
    private long awaySince = -1L;
    private long nextDistress;
    private long rejoinRetry;
    private long nextCue;
    /** Earliest tick another pack-hunt contribution may count. */
    private long nextContribution;
    /**
     * Where the last real progress was made, or null while not watched; progressAt is when.
     */
    @Nullable private Vec3 lastProgress;
    private long progressAt;
    /**
     * Earliest tick errandPath may plan a new path.
     */
    private long nextPath;

    ResonanceCompanion(ResonanceBirdEntity bird) {
        this.bird = bird;
    }

    public Mode mode() {
        return mode;
    }

    public Stance stance() {
        return stance;
    }

    public boolean guardHome() {
        return guardHome;
    }

    public boolean returning() {
        return returning;
    }

    public boolean recalling() {
        return recalling;
    }

    public boolean alerted() {
        return threat != null;
    }

    @Nullable
    public UUID tracked() {
        return tracked;
    }

    @Nullable
    public Vec3 destination() {
        return destination;
    }

    @Nullable
    public BlockPos post() {
        return post;
    }

    @Nullable
    public BlockPos homeNest() {
        return homeNest;
    }

    @Nullable
    public UUID foe() {
        return foe;
    }

    /** Registers the listener that lets owned birds defend an owner who takes damage. */
    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(
                ResonanceCompanion::fightsAround);
    }

    /** Main-hand interaction for callers outside the entity. */
    public InteractionResult interactFor(Player player) {
        return interact(player, InteractionHand.MAIN_HAND);
    }

    /**
     * The owner feeds with meat; with an empty main hand, sneaking opens the bird's screen and
     * otherwise toggles between STAY and FOLLOW.
     */
    InteractionResult interact(Player player, InteractionHand hand) {
        if (!bird.isAlive() || !player.getUUID().equals(bird.getOwnerUUID())) return InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);
        if (held.is(ItemTags.MEAT)) return feed(player, held);
        // Meat feeds from either hand. The other actions need an empty main hand.
        if (hand != InteractionHand.MAIN_HAND || !held.isEmpty()) return InteractionResult.PASS;
        if (player.isShiftKeyDown()) {
            if (bird.level().isClientSide) openScreen.accept(bird);
            return InteractionResult.sidedSuccess(bird.level().isClientSide);
        }
        if (bird.level().isClientSide) return InteractionResult.SUCCESS;
        // Any order but STAY toggles to STAY.
        setMode(mode == Mode.STAY ? Mode.FOLLOW : Mode.STAY);
        return InteractionResult.CONSUME;
    }

    public void setMode(Mode next) {
        if (!bird.isAlive() || bird.level().isClientSide || next == null) return;
        // A chick can only stay or follow; every other order becomes FOLLOW.
        if (bird.stage() == ResonanceGrowth.Stage.CHICK && next != Mode.STAY) next = Mode.FOLLOW;
        if (mode == next) return;
        order(next, true);
    }

    /**
     * Applies an order: clears errand, alert and combat state, stops movement, and sets the post
     * for STAY and GUARD. {@code acknowledge} lets the bird acknowledge any order but STAY.
     */
    private void order(Mode next, boolean acknowledge) {
        mode = next;
        foe = null;
        threat = null;
        alertSince = -1L;
        recalling = false;
        answered = false;
        returning = false;
        listened = false;
        repingPending = false;
        tracked = null;
        destination = null;
        legGoal = null;
        waitingSince = -1L;
        walkingBack = false;
        settling = 0;
        bird.cancelCompanionCombat();
        stopNavigation();
        // A bird already seated keeps sitting when told to stay.
        boolean staysSeated = next == Mode.STAY
                && bird.getAction().seated();
        // Any other bird drops its current idle action when an order lands.
        if (bird.isAlive() && !staysSeated) bird.interruptLife();
        long now = bird.level().getGameTime();
        errandStarted = now;
        // Track calls and owner showings may fire at once under the new order.
        nextTrackCall = now;
        nextReping = now;
        nextPath = 0L;
        if (next == Mode.STAY || next == Mode.GUARD) {
            post = bird.blockPosition();
            // An existing home nest is kept when none stands within 8 blocks of the new post.
            BlockPos nearby = ownersNest(post);
            if (nearby != null) homeNest = nearby;
            // With no home nest, a stayed bird sits down where it is.
            if (next == Mode.STAY && bird.isAlive() && homeNest == null) bird.sitDown();
        } else {
            post = null;
        }
        if (acknowledge && next != Mode.STAY && bird.isAlive()) bird.acknowledge();
        bird.syncCompanion();
    }

    public void setStance(Stance next) {
        if (!bird.isAlive() || bird.level().isClientSide || next == null || stance == next) return;
        stance = next;
        foe = null;
        bird.cancelCompanionCombat();
        bird.syncCompanion();
    }

    /** Switches GUARD between guarding its post or home nest and guarding beside the owner. */
    public void setGuardHome(boolean useHome) {
        if (bird.level().isClientSide || guardHome == useHome) return;
        guardHome = useHome;
        threat = null;
        alertSince = -1L;
        walkingBack = false;
        // A guarding bird needs a post to fall back to.
        if (mode == Mode.GUARD && post == null) post = bird.blockPosition();
        bird.syncCompanion();
    }

    private InteractionResult feed(Player player, ItemStack held) {
        if (!bird.isAlive()) return InteractionResult.PASS;
        // A bird at full health and fully grown refuses food, and the meat is kept.
        boolean hungry = bird.getHealth() < bird.getMaxHealth() || bird.growth() < 1f;
        if (!hungry) return InteractionResult.PASS;
        if (bird.level().isClientSide) return InteractionResult.SUCCESS;
        // Copied before shrinking so the crumbs still show the item when the last one is eaten.
        ItemStack piece = held.copyWithCount(1);
        if (!player.getAbilities().instabuild) held.shrink(1);
        ServerLevel level = (ServerLevel) bird.level();
        Vec3 mouth = bird.mouthPosition(0f);
        // Item crumbs at the beak.
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, piece),
                mouth.x, mouth.y, mouth.z, 6, 0.1, 0.06, 0.1, 0.03);
        level.sendParticles(ParticleTypes.HEART, bird.getX(), bird.getY() + bird.getBbHeight() * 0.8, bird.getZ(),
                2, 0.3, 0.2, 0.3, 0);
        bird.playSound(ResonanceBirdSounds.EAT.get(), 0.8f, 1.1f);
        bird.setGrowthAge(ResonanceGrowth.fedAge(bird.growthAge()));
        // Heals a fifth of maximum health, e.g. 4 of 20.
        bird.heal(bird.getMaxHealth() * 0.2f);
        if (!bird.getAction().finite()) bird.act(ResonanceBirdAction.EAT);
        return InteractionResult.CONSUME;
    }

    /** Run every tick from the entity's server tick: owner defence, chick hiding, recall, or the commanded mode. */
    void tick() {
        ServerLevel level = (ServerLevel) bird.level();
        long now = level.getGameTime();
        // A finished path ends progress watching, so the next errand or recall walk starts its 80-
        // or 60-tick no-progress window afresh.
        if (bird.getNavigation().isDone()) lastProgress = null;
        if (!bird.isAlive()) return;
        ServerPlayer owner = owner(level);
        greet(owner, now);
        LivingEntity target = foe(level, now, owner);
        if (target != null) {
            threat = null;
            alertSince = -1L;
            bird.interruptLife();
            // A seated bird stands up before it fights.
            if (bird.getAction().seated()) {
                bird.rise();
                return;
            }
            bird.fight(target, true, null, target.position());
            return;
        }
        bird.cancelCompanionCombat();
        // A frightened chick hides by its owner instead of following orders.
        if (bird.stage() == ResonanceGrowth.Stage.CHICK && hide(owner, now)) return;
        if (recalling) {
            recallTick(level, owner, now);
            return;
        }
        switch (mode) {
            case FOLLOW -> {
                if (owner == null) stay(level);
                else follow(level, now, owner, false);
            }
            case STAY -> stay(level);
            case GUARD -> guard(level, now, owner);
            case SCOUT -> scout(level, now, owner);
            case TRACK -> track(level, now, owner);
        }
    }

    private void follow(ServerLevel level, long now, ServerPlayer owner, boolean close) {
        boolean chick = bird.stage() == ResonanceGrowth.Stage.CHICK;
        double distance = bird.distanceTo(owner);
        // Movement hysteresis: an adult sets off beyond 8 blocks and, once moving, keeps on until
        // within 3.5. Beside a guarding owner the pair is 4 and 2.5; a chick uses 4 and 2.
        double start = close || chick ? 4.0 : 8.0;
        double near = close ? 2.5 : chick ? 2.0 : 3.5;
        // Beyond 32 blocks the bird is placed 2.5 to 4.5 blocks from the owner on its own side,
        // but only while the owner stands on ground.
        if (distance > REJOIN && owner.onGround() && !owner.isSpectator()
                && rejoin(level, owner, now, false)) return;
        if (chick && distance > 4.0 * 4.0 && now >= nextDistress) {
            bird.playSound(ResonanceBirdSounds.CHICK_DISTRESS.get(), 0.8f, 1f);
            nextDistress = now + 50L + bird.getRandom().nextInt(40);
        }
        boolean going = !bird.getNavigation().isDone();
        if (distance > start || (going && distance > near)) {
            bird.interruptLife();
            if (bird.getAction().seated()) {
                bird.rise();
                return;
            }
            if (bird.getAction().finite()) return;
            if (bird.tickCount % 10 == 0 || bird.getNavigation().isDone())
                bird.getNavigation().moveTo(owner, distance > GUARD ? 1.35 : 1.0);
            bird.getLookControl().setLookAt(owner, 20f, 20f);
            return;
        }
        stopNavigation();
        if (close) {
            // Guarding beside the owner: stand and keep watch.
            if (bird.getAction().seated()) {
                bird.rise();
                return;
            }
            watchfulIdle(owner);
            return;
        }
        if (ResonanceSensePolicy.sleepingHours(level.getDayTime())
                && (owner.isSleeping() || owner.getDeltaMovement().horizontalDistanceSqr() < 1.0E-4)) {
            bird.keepSleeping();
            return;
        }
        if (bird.getAction() == ResonanceBirdAction.SLEEP) bird.wakeUp(false);
        bird.live(false);
        if (!bird.getAction().finite() && bird.getRandom().nextInt(60) == 0)
            bird.getLookControl().setLookAt(owner, 10f, 10f);
    }

    /**
     * Holds the post, or the home nest when the bird is within 48 blocks of it: walks back when
     * it has drifted, sleeps at night, and otherwise sits at the nest or idles.
     */
    private void stay(ServerLevel level) {
        // Forget a nest that no longer stands; the post takes over.
        if (homeNest != null && !nestStands(level)) homeNest = null;
        if (post == null) post = bird.blockPosition();
        boolean home = homeNest != null
                && homeNest.distSqr(bird.blockPosition()) <= 2304.0;
        BlockPos spot = home ? homeNest : post;
        // A nest allows no roaming, so any drift beyond 0.35 blocks sends the bird back. A post
        // lets it wander 8 blocks.
        if (!atSpot(level, spot, home, home ? 0 : STAY_ROAM)) return;
        stopNavigation();
        if (ResonanceSensePolicy.sleepingHours(level.getDayTime())) {
            bird.keepSleeping();
            return;
        }
        if (bird.getAction() == ResonanceBirdAction.SLEEP) bird.wakeUp(false);
        // At its nest it sits; elsewhere it idles.
        if (home && !bird.getAction().finite()) bird.sitDown();
        else bird.live(home);
    }

    /**
     * Walks back to a spot the bird should hold and reports whether it is there. Once the bird has
     * strayed past {@code roam}, it keeps walking until it settles at the centre.
     */
    private boolean atSpot(ServerLevel level, BlockPos spot, boolean nest, double roam) {
        Vec3 center = Vec3.atBottomCenterOf(spot);
        double distance = Math.sqrt(bird.position().subtract(center).horizontalDistanceSqr());
        // A nest needs the bird nearly on its centre; an open post allows some slack.
        double settle = nest ? 0.35 : 1.5;
        if (distance <= settle) {
            walkingBack = false;
            settling = 0;
            return true;
        }
        // Hysteresis: walking back starts only beyond roam, but once started it goes on until the
        // bird is within the settle radius.
        if (walkingBack || distance > roam) {
            walkingBack = true;
            bird.interruptLife();
            if (bird.getAction().seated()) { bird.rise(); return false; }
            if (bird.getAction().finite()) return false;
            // An unloaded or far-off spot is not walked to; the bird holds where it is.
            if (!level.hasChunkAt(spot) || distance > 48.0) { walkingBack = false; return true; }
            // Up close, steer straight onto the centre; after 80 ticks of trying it counts as there.
            if (distance <= 2.6 && Math.abs(bird.getY() - center.y) < 1.2) {
                stopNavigation();
                bird.getMoveControl().setWantedPosition(center.x, center.y + (nest ? 0.1875 : 0), center.z, 0.8);
                if (++settling > 80) {
                    walkingBack = false;
                    settling = 0;
                    return true;
                }
                return false;
            }
            settling = 0;
            if (bird.tickCount % 10 == 0 || bird.getNavigation().isDone())
                bird.getNavigation().moveTo(center.x, center.y, center.z,
                        distance > HOME_NEST ? 1.35 : 0.9);
            return false;
        }
        walkingBack = false;
        settling = 0;
        return true;
    }

    /**
     * Guards beside the owner, or — with guard-home set or no owner around — at the home nest or
     * the post, standing against any threat near that anchor.
     */
    private void guard(ServerLevel level, long now, @Nullable ServerPlayer owner) {
        if (homeNest != null && !nestStands(level)) homeNest = null;
        boolean atOwner = !guardHome && owner != null;
        if (post == null) post = bird.blockPosition();
        BlockPos spot = homeNest != null && guardHome ? homeNest : post;
        Vec3 anchor = atOwner ? owner.position() : Vec3.atBottomCenterOf(spot);
        LivingEntity danger = guardThreat(anchor);
        if (danger != null) {
            standGuard(now, owner, danger);
            return;
        }
        if (threat != null) {
            // Hold the alert briefly after the threat was last sensed, then relax.
            if (now - lastThreatSeen < 40L) {
                stopNavigation();
                ResonanceBirdAction action = bird.getAction();
                if (!action.finite() || action.interruptible())
                    bird.holdAlert();
                if (owner != null && ResonanceCompanionPolicy.glanceAtOwner(now - alertSince))
                    bird.getLookControl().setLookAt(owner, 12f, 30f);
                return;
            }
            relax();
        }
        if (atOwner) {
            follow(level, now, owner, true);
            return;
        }
        if (!atSpot(level, spot, spot.equals(homeNest), 1.5)) return;
        stopNavigation();
        if (bird.getAction().seated()) {
            bird.rise();
            return;
        }
        watchfulIdle(owner);
    }

    /** The held threat while it stays within 16 blocks of the anchor, else the nearest sensed threat within 12. */
    @Nullable private LivingEntity guardThreat(Vec3 anchor) {
        ResonanceDetection detection = bird.detection();
        if (threat != null && bird.level() instanceof ServerLevel level
                && level.getEntity(threat) instanceof LivingEntity held && held.isAlive()
                && !held.isSpectator() && !detection.excluded(held)
                && held.position().distanceTo(anchor) <= 16.0) {
            detection.remember(held, level.getGameTime());
            return held;
        }
        return detection.nearestSensed(ResonanceDetection.THREATS, 60,
                entity -> (ResonanceDetection.enemy(entity)
                        || ResonanceDetection.large(entity)
                        || detection.recentlyMarked(entity)) && entity.position().distanceTo(anchor) <= 12.0);
    }

    private void standGuard(long now, @Nullable ServerPlayer owner, LivingEntity danger) {
        boolean fresh = !danger.getUUID().equals(threat);
        threat = danger.getUUID();
        lastThreatSeen = now;
        stopNavigation();
        ResonanceBirdAction action = bird.getAction();
        if (action.seated()) {
            bird.rise();
            return;
        }
        // The warning plays only when the current action can give way to it.
        boolean free = !action.finite() || action.interruptible()
                || action == ResonanceBirdAction.GUARD_ALERT;
        if (fresh) {
            // alertSince keeps the start of the whole alert when one threat replaces another. The
            // owner-glance timing counts from there.
            if (alertSince < 0L) alertSince = now;
            if (free) {
                bird.guardWarn(danger.position());
                nextWarn = now + 100L + bird.getRandom().nextInt(60);
            }
            if (owner != null && owner.distanceTo(bird) <= 64.0)
                showOwner(owner, danger, 80);
            return;
        }
        // Let a running warning play out.
        if (action == ResonanceBirdAction.GUARD_WARN) return;
        // Repeat warnings come every 100 to 159 ticks, and only while the danger is within 20
        // blocks.
        if (now >= nextWarn && free && danger.distanceTo(bird) < 20.0) {
            bird.guardWarn(danger.position());
            nextWarn = now + 100L + bird.getRandom().nextInt(60);
            if (owner != null && owner.distanceTo(bird) <= 64.0) showOwner(owner, danger, 80);
            return;
        }
        if (action != ResonanceBirdAction.GUARD_ALERT) {
            if (!free) return;
            bird.holdAlert();
        }
        bird.turnBodyTowards(danger.position(), 4f);
        // The body keeps facing the danger; only the head glances at a nearby owner now and then.
        if (owner != null && owner.distanceTo(bird) < 32f
                && ResonanceCompanionPolicy.glanceAtOwner(now - alertSince))
            bird.getLookControl().setLookAt(owner, 12f, 30f);
        else
            bird.getLookControl().setLookAt(danger, 12f, 30f);
    }

    private void relax() {
        threat = null;
        alertSince = -1L;
        lastThreatSeen = -1L;
        ResonanceBirdAction action = bird.getAction();
        if (action == ResonanceBirdAction.GUARD_ALERT
                || action == ResonanceBirdAction.GUARD_WARN) bird.act(ResonanceBirdAction.CALM);
    }

    /** Idle while on watch: now and then listen, look at the owner, or look around. */
    private void watchfulIdle(@Nullable ServerPlayer owner) {
        if (bird.getAction().finite()) return;
        RandomSource random = bird.getRandom();
        if (random.nextInt(140) == 0) {
            bird.listenTowards(null);
            return;
        }
        if (owner != null && random.nextInt(160) == 0) {
            bird.getLookControl().setLookAt(owner, 10f, 20f);
        } else if (random.nextInt(50) == 0) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            bird.getLookControl().setLookAt(bird.getX() + Math.cos(angle) * 8.0, bird.getEyeY(),
                    bird.getZ() + Math.sin(angle) * 8.0);
        }
    }

    /**
     * Points the bird at the closest sensed creature, unless it is attacking, recalled, on an
     * errand, or guarding against a threat.
     */
    void felt(LivingEntity closest, ResonanceDetection.Category loudest) {
        if (!bird.isAlive() || closest == null || !closest.isAlive()
                || closest.level() != bird.level()
                || bird.getAction().attack() || recalling) return;
        // Tracking and scouting birds keep their attention on the errand.
        if (mode == Mode.TRACK || mode == Mode.SCOUT) return;
        if (mode == Mode.GUARD && (threat != null
                || (loudest.bit() & ResonanceDetection.THREATS) != 0)) return;
        bird.pointAt(closest.position());
    }

    // ------------------------------------------------------------------ recall

    /** Calls this bird back to wherever its owner stands now; any order becomes FOLLOW. */
    public void recall(ServerPlayer owner) {
        if (bird.level().isClientSide || owner.level() != bird.level()
                || !owner.getUUID().equals(bird.getOwnerUUID())) return;
        // order clears recalling and answered, so the recall flags must be set after it.
        order(Mode.FOLLOW, false);
        if (!bird.isAlive()) return;
        long now = bird.level().getGameTime();
        recalling = true;
        answered = false;
        recallStarted = now;
        // For 100 ticks after a recall, foe() and canFight refuse all fighting, even once the
        // recall has ended.
        recallUntil = now + 100L;
        rejoinRetry = 0L;
        nextPath = 0L;
        lastProgress = null;
        bird.syncCompanion();
    }

    /** Recalls every living bird of this owner within 128 blocks and returns how many answered. */
    public static int recallAll(ServerPlayer owner) {
        int answered = 0;
        for (ResonanceBirdEntity bird : owner.serverLevel().getEntitiesOfClass(
                ResonanceBirdEntity.class, owner.getBoundingBox().inflate(128.0),
                b -> owner.getUUID().equals(b.getOwnerUUID()) && b.isAlive())) {
            bird.companion().recall(owner);
            answered++;
        }
        return answered;
    }

    private void recallTick(ServerLevel level, @Nullable ServerPlayer owner, long now) {
        // A recall gives up without an owner or after 400 ticks. The bird stays in FOLLOW.
        if (owner == null || now - recallStarted > 400L) {
            recalling = false;
            return;
        }
        double distance = bird.distanceTo(owner);
        ResonanceBirdAction action = bird.getAction();
        // The bird must answer the call before arrival counts, so even a bird already close plays
        // its answer first.
        if (distance <= 3.5 && answered) {
            recalling = false;
            stopNavigation();
            if (!action.finite() || action.interruptible()) bird.greet();
            return;
        }
        if (action.seated()) { bird.rise(); return; }
        if (action.finite() && !action.interruptible()) return;
        // answered is set even while the cue is cooling down. Then the bird skips the sound and
        // starts walking at once.
        if (!answered) {
            answered = true;
            stopNavigation();
            bird.getLookControl().setLookAt(owner, 30f, 30f);
            // Answer the call at most once every 60 ticks.
            if (now >= nextCue) {
                bird.answerCall(owner.position());
                nextCue = now + 60L;
                return;
            }
        }
        // Too far away: rejoin the owner directly.
        if (distance > REJOIN && rejoin(level, owner, now, true)) {
            lastProgress = null;
            return;
        }
        // No progress for 60 ticks while still far: rejoin as well.
        if (lastProgress != null && now - progressAt > 60L && distance > 12.0
                && rejoin(level, owner, now, true)) {
            lastProgress = null;
            return;
        }
        if (bird.tickCount % 10 == 0 || bird.getNavigation().isDone())
            bird.getNavigation().moveTo(owner, 1.8);
        // The progress anchor moves only after more than 1 block of travel. This feeds the 60-tick
        // stuck check above.
        if (lastProgress == null || bird.position().distanceToSqr(lastProgress) > 1.0) {
            lastProgress = bird.position();
            progressAt = now;
        }
        bird.getLookControl().setLookAt(owner, 20f, 20f);
        // A moving recalled bird leaves a trail.
        if (bird.getDeltaMovement().horizontalDistanceSqr() > 1.0E-3) trail(level, now);
    }

    private void trail(ServerLevel level, long now) {
        // Adding the entity id staggers birds so their trails do not pulse in step. Marks fall
        // every 5 ticks and motes every 2.
        long beat = now + bird.getId();
        if (beat % 5 == 0)
            level.sendParticles(ModParticles.RESONANCE_MARK.get(), bird.getX(), bird.getY() + 0.05,
                    bird.getZ(), 0, 0.0, 1.0, 0.0, 1.0);
        if (beat % 2 == 0) {
            RandomSource random = bird.getRandom();
            double spread = bird.getBbWidth() * 0.35;
            level.sendParticles(VfxParticleOptions.of(ModParticles.VFX_MOTE, 0xFFB347,
                            2.6f + bird.getScale()),
                    bird.getX() + (random.nextDouble() - 0.5) * spread,
                    bird.getY() + 0.2 + random.nextDouble() * 0.5,
                    bird.getZ() + (random.nextDouble() - 0.5) * spread, 1, 0, 0.02, 0, 0.01);
        }
    }

    // ------------------------------------------------------------------ scout

    private void scout(ServerLevel level, long now, @Nullable ServerPlayer owner) {
        if (owner == null) {
            order(Mode.STAY, false);
            return;
        }
        ResonanceBirdAction action = bird.getAction();
        if (returning) {
            double gap = bird.distanceTo(owner);
            if (gap <= 4.0) {                                      // came home: drop to FOLLOW
                order(Mode.FOLLOW, false);
                return;
            }
            if (action.seated()) {                                 // stand up before walking back
                bird.rise();
                return;
            }
            if (action.finite()) return;
            if (gap > REJOIN && rejoin(level, owner, now, true)) return;
            // A return path that fails while the owner is more than 12 blocks off ends with the
            // bird placed behind them.
            if (!errandPath(level, owner.position(), 1.5, now) && gap > 12.0)
                rejoin(level, owner, now, true);
            return;
        }
        if (destination == null) {
            // Pick a point ahead of where the owner is facing.
            destination = scoutPoint(level, owner);
            if (destination == null) {
                bird.shakeHead();
                returning = true;                                  // nowhere to go: walk home
                return;
            }
        }
        if (action.seated()) {                                     // stand up before setting off
            bird.rise();
            return;
        }
        if (action.finite()) return;
        // Reached only when no finite action is playing, so the return starts after the listen has
        // finished.
        if (listened) {
            returning = true;
            stopNavigation();
            return;
        }
        boolean there = Math.sqrt(bird.position().subtract(destination).horizontalDistanceSqr()) <= 2.5;
        // Give up after 600 ticks so a blocked errand still ends in a listen.
        boolean late = now - errandStarted > 12L * 50L;
        // Arrival, timeout, an owner more than 32 blocks away, or a failed path all end the
        // outbound walk in the same listen.
        if (there || late || bird.distanceTo(owner) > REJOIN || !errandPath(level, destination, 1.5, now)) {
            stopNavigation();
            bird.scoutListen();
            listened = true;
        }
    }

    /**
     * A walkable point 16, 12 or 8 blocks ahead of the owner's flat facing (the bird's own heading
     * when the owner looks straight up or down), or null when none is found.
     */
    @Nullable private Vec3 scoutPoint(ServerLevel level, ServerPlayer owner) {
        // Flattened to the horizontal. A near-vertical look leaves almost nothing, hence the
        // fallback to the bird's own heading.
        Vec3 look = owner.getLookAngle().multiply(1, 0, 1);
        if (look.lengthSqr() < 1.0E-3) look = Vec3.directionFromRotation(0f, bird.getYRot());
        look = look.normalize();
        // The farthest point is tried first; nearer ones are fallbacks.
        for (double reach : new double[] { 16.0, 12.0, 8.0 }) {
            Vec3 desired = owner.position().add(look.scale(reach));
            BlockPos ground = TrialGround.walkingPlace(level, bird,
                    BlockPos.containing(desired), owner.blockPosition(), 4);
            if (ground != null) return Vec3.atBottomCenterOf(ground);
        }
        return null;
    }

    /**
     * The scout's listen: senses creatures within 16 blocks, shows them to a nearby owner, and
     * hums when nothing was found or sounds an alarm pitched for the loudest category.
     */
    void scoutStomp() {
        if (mode != Mode.SCOUT || !(bird.level() instanceof ServerLevel level)) return;
        List<LivingEntity> found = bird.detection().listen(bird.position(), 16.0);
        level.sendParticles(ModParticles.RESONANCE_GROUND.get(), bird.getX(), bird.getY() + 0.06,
                bird.getZ(), 0, 0.0, 1.0, 0.0, 1.0);
        ServerPlayer owner = owner(level);
        if (owner != null && owner.distanceTo(bird) <= 64.0 && !found.isEmpty())
            showOwner(owner, found, 120);
        if (found.isEmpty()) {
            bird.playSound(ResonanceBirdSounds.HUM.get(), 0.8f, 1.15f);
            return;
        }
        int filter = bird.detectionFilter();
        // The loudest category is the one earliest in PRIORITY. ANIMAL stands in when none of the
        // found creatures maps to a shown category.
        ResonanceDetection.Category loudest = found.stream()
                .map(e -> ResonanceDetection.display(bird.detection().kindsOf(e), filter))
                .filter(Objects::nonNull)
                .min(Comparator.comparingInt(ResonanceDetection.PRIORITY::indexOf))
                .orElse(ResonanceDetection.Category.ANIMAL);
        bird.playSound(ResonanceBirdSounds.ALARM.get(), 1.8f, loudest.pitch());
    }

    // ------------------------------------------------------------------ track

    private void track(ServerLevel level, long now, @Nullable ServerPlayer owner) {
        if (owner == null) {
            order(Mode.STAY, false);
            return;
        }
        LivingEntity quarry = quarry(level, now, owner);
        // No quarry position, or none seen for 300 ticks: the hunt is over.
        if (destination == null || now - trackSeen > 300L) {
            giveUp();
            return;
        }
        // The owner is shown the quarry again only when they cannot see it, at most every 80
        // ticks.
        if (quarry != null && now >= nextReping && !ownerSees(owner, quarry)) reping(owner, quarry, now);
        ResonanceBirdAction action = bird.getAction();
        if (action.seated()) {
            bird.rise();
            return;
        }
        if (action.finite()) return;
        // The owner is close to the quarry: point it out and return to following.
        if (quarry != null && owner.distanceTo(quarry) <= 8.0) {
            bird.pointAt(quarry.position());
            order(Mode.FOLLOW, false);
            return;
        }
        Vec3 goal = destination;
        double toGoal = Math.sqrt(bird.position().subtract(goal).horizontalDistanceSqr());
        double ownerGap = bird.distanceTo(owner);
        // Arrived at the quarry's position: face it and point it out now and then.
        if (toGoal <= 5.0) {
            stopNavigation();
            legGoal = null;
            waitingSince = -1L;
            bird.turnBodyTowards(goal, 8f);
            if (quarry != null) bird.getLookControl().setLookAt(quarry, 20f, 30f);
            if (now >= nextTrackCall) {
                bird.pointAt(goal);
                if (quarry != null && owner.distanceTo(bird) <= 64.0) showOwner(owner, quarry, 60);
                nextTrackCall = now + 70L + bird.getRandom().nextInt(30);
            }
            return;
        }
        // While the bird waits for its owner it stands still facing the goal instead of walking
        // on.
        if (ResonanceCompanionPolicy.trackWaits(ownerGap,
                Math.sqrt(owner.position().subtract(goal).horizontalDistanceSqr()), toGoal)) {
            stopNavigation();
            legGoal = null;
            if (waitingSince < 0L) waitingSince = now;
            // Give up after waiting 1200 ticks, or once the owner is more than 48 blocks away.
            if (now - waitingSince > 1200L || ownerGap > 48.0) {
                giveUp();
                return;
            }
            bird.turnBodyTowards(goal, 6f);
            if (ResonanceCompanionPolicy.glanceAtOwner(now - waitingSince))
                bird.getLookControl().setLookAt(owner, 12f, 30f);
            else
                bird.getLookControl().setLookAt(goal.x, goal.y + 1.0, goal.z);
            return;
        }
        waitingSince = -1L;
        if (legGoal == null) {
            // No leg planned: call toward the goal; the echo plans the next leg.
            if (now < nextTrackCall) return;
            stopNavigation();
            bird.trackCall(goal);
            // Calls toward the goal are at least 50 ticks apart.
            nextTrackCall = now + 50L;
            return;
        }
        boolean legDone = Math.sqrt(bird.position().subtract(legGoal).horizontalDistanceSqr()) <= 1.4;
        if (legDone || !errandPath(level, legGoal, 1.35, now)) {
            stopNavigation();
            legGoal = null;
        }
    }

    /**
     * The creature to track right now: the owner's pack-hunt target first, then the held quarry,
     * else a recently marked or the nearest sensed creature. Newer observations of the quarry
     * update the destination.
     */
    @Nullable private LivingEntity quarry(ServerLevel level, long now, ServerPlayer owner) {
        ResonanceDetection detection = bird.detection();
        LivingEntity marked = PackHuntService.target(owner);
        // The owner's pack-hunt target always wins. A change of target drops the current leg so
        // the next echo plans toward the new quarry.
        if (trackable(marked, owner)) {
            if (!marked.getUUID().equals(tracked)) {
                tracked = marked.getUUID();
                legGoal = null;
            }
            destination = marked.position();
            trackSeen = now;
            return marked;
        }
        // With no quarry yet, the owner's most recent mark is preferred over the nearest sensed
        // creature. Its recorded position and tick seed the 300-tick freshness check in track.
        if (tracked == null) {
            LivingEntity chosen = null;
            UUID recent = detection.recentMark();
            if (recent != null && level.getEntity(recent) instanceof LivingEntity living
                    && trackable(living, owner)) chosen = living;
            if (chosen == null) chosen = detection.nearestSensed(bird.detectionFilter(), 100,
                    candidate -> trackable(candidate, owner));
            if (chosen == null) return null;
            tracked = chosen.getUUID();
            ResonanceDetection.Observation observed = detection.observation(tracked);
            destination = observed != null ? observed.at() : chosen.position();
            trackSeen = observed != null ? observed.atTick() : now;
            return chosen;
        }
        ResonanceDetection.Observation observed = detection.observation(tracked);
        // Only an observation newer than the last sighting moves the destination; older ones never
        // pull the bird back.
        if (observed != null && observed.atTick() > trackSeen) {
            destination = observed.at();
            trackSeen = observed.atTick();
        }
        // An unloaded quarry keeps its id and last destination so the hunt can go on. A loaded one
        // that is no longer trackable ends it.
        if (level.getEntity(tracked) instanceof LivingEntity living) {
            if (trackable(living, owner)) return living;
            tracked = null;
            destination = null;
        }
        return null;
    }

    /** Whether a creature may be tracked: alive, in this level, not allied, excluded, an armor stand or a creative player, and within 64 blocks of the owner. */
    private boolean trackable(@Nullable LivingEntity target, @Nullable ServerPlayer owner) {
        return target != null && target != bird && target.isAlive() && !target.isSpectator()
                && target.level() == bird.level() && !bird.isAlliedTo(target)
                && !bird.detection().excluded(target)
                && !(target instanceof ArmorStand)
                && (!(target instanceof Player player) || !player.isCreative())
                && (owner == null || owner.distanceTo(target) <= 64f);
    }

    /**
     * The tracking ping: an echo toward the destination, a fresh sighting of the quarry when it is
     * within detection range, a pending showing to the owner, and the next leg toward the goal.
     */
    void trackEcho() {
        if (mode != Mode.TRACK || !(bird.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        Vec3 aim = destination != null
                ? destination.subtract(bird.position()).multiply(1, 0, 1) : Vec3.ZERO;
        // With no destination, or one within 0.01 blocks horizontally, the echo goes along the
        // bird's own heading.
        aim = aim.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0f, bird.getYRot()) : aim.normalize();
        Vec3 mouth = bird.mouthPosition(0f);
        level.sendParticles(ModParticles.RESONANCE_ECHO.get(), mouth.x, mouth.y, mouth.z, 0,
                aim.x, 0.12, aim.z, 1.0);
        bird.playSound(ResonanceBirdSounds.ECHO_PING.get(), 1.4f,
                1.05f + bird.getRandom().nextFloat() * 0.08f);
        ServerPlayer owner = owner(level);
        LivingEntity quarry = tracked != null && level.getEntity(tracked) instanceof LivingEntity living
                && living.isAlive() ? living : null;
        // Only a quarry inside the bird's detection radius counts as freshly seen.
        if (quarry != null && quarry.distanceTo(bird) <= ResonanceGrowth.detectionRadius(bird.stage())) {
            bird.detection().remember(quarry, now);        // a fresh sighting from this ping
            destination = quarry.position();
            trackSeen = now;
        }
        if (repingPending && owner != null && quarry != null) showOwner(owner, quarry, 60);
        // A pending showing is dropped even when owner or quarry is absent, so it never fires on a
        // later echo.
        repingPending = false;
        legGoal = destination == null ? null : planLeg(destination);
    }

    /**
     * The next stretch toward the goal: the path node where the leg length
     * ({@link ResonanceCompanionPolicy#trackLeg}) is used up or the goal is within 5 blocks, or a
     * straight line when there is no path. Null once the goal is within 5 blocks.
     */
    @Nullable private Vec3 planLeg(Vec3 goal) {
        double gap = Math.sqrt(bird.position().subtract(goal).horizontalDistanceSqr());
        if (gap <= 5.0) return null;
        double leg = ResonanceCompanionPolicy.trackLeg(gap);
        Path route = bird.level().hasChunkAt(BlockPos.containing(goal))
                ? bird.getNavigation().createPath(BlockPos.containing(goal), 1) : null;
        // No path is planned into an unloaded chunk, and a route with fewer than two nodes gives
        // nothing to measure, so the leg then runs in a straight line. The goal is more than 5
        // blocks off here, so the direction is never zero.
        if (route == null || route.getNodeCount() < 2) {
            Vec3 ahead = goal.subtract(bird.position()).multiply(1, 0, 1).normalize();
            return bird.position().add(ahead.scale(leg));
        }
        // Sums the horizontal length of each path step from the bird onward. With a 10-block leg
        // and steps of 4, 4 and 4 blocks, the third node at 12 blocks walked is returned, since it
        // is the first to reach the leg.
        double walked = 0.0;
        Vec3 previous = bird.position();
        for (int i = route.getNextNodeIndex(); i < route.getNodeCount(); i++) {
            Vec3 at = route.getEntityPosAtNode(bird, i);
            walked += Math.sqrt(at.subtract(previous).horizontalDistanceSqr());
            previous = at;
            if (walked >= leg || Math.sqrt(at.subtract(goal).horizontalDistanceSqr()) <= 5.0)
                return at;
        }
        // The whole route fits inside the leg.
        return previous;
    }

    /** Shows the owner the quarry: through a track call when the bird is free, else directly. */
    private void reping(ServerPlayer owner, LivingEntity quarry, long now) {
        // The 80-tick cooldown starts here on both branches.
        nextReping = now + 80L;
        if (bird.getAction().finite()) showOwner(owner, quarry, 60);
        else {
            stopNavigation();
            legGoal = null;
            repingPending = true;
            bird.trackCall(quarry.position());
        }
    }

    /** Whether the owner is within 48 blocks of the quarry and has line of sight to it. */
    private static boolean ownerSees(ServerPlayer owner, LivingEntity quarry) {
        return owner.distanceTo(quarry) <= 48f && owner.hasLineOfSight(quarry);
    }

    private void giveUp() {
        bird.shakeHead();
        order(Mode.FOLLOW, false);
    }

    /** Lets the owner's living birds within 48 blocks notice a creature the owner marked. */
    public static void onOwnerMark(ServerPlayer shooter, LivingEntity prey) {
        for (ResonanceBirdEntity bird : shooter.serverLevel().getEntitiesOfClass(
                ResonanceBirdEntity.class, shooter.getBoundingBox().inflate(48.0),
                b -> shooter.getUUID().equals(b.getOwnerUUID()) && b.isAlive())) {
            bird.companion().markNoticed(shooter, prey);
        }
    }

    void markNoticed(ServerPlayer owner, LivingEntity prey) {
        // Chicks ignore owner marks.
        if (!bird.isAlive() || bird.stage() == ResonanceGrowth.Stage.CHICK
                || !(bird.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        bird.detection().rememberMark(prey, now);
        bird.detection().remember(prey, now);
        // Only a bird already tracking switches its hunt to the marked creature.
        if (mode == Mode.TRACK) {
            tracked = prey.getUUID();
            destination = prey.position();
            trackSeen = now;
            legGoal = null;
            nextTrackCall = now;
            waitingSince = -1L;
        }
        ResonanceBirdAction action = bird.getAction();
        // The bird points only when free and standing. A recalled bird keeps its attention on the
        // owner.
        if (!recalling && (!action.finite() || action.interruptible()) && !action.seated())
            bird.pointAt(prey.position());
        bird.playSound(ResonanceBirdSounds.ALARM.get(), 1.4f, ResonanceDetection.Category.MARKED.pitch());
        showOwner(owner, prey, 50);
    }

    void struck(LivingEntity victim) {
        // Counts toward the pack hunt only when the victim is the owner's current target.
        if (!(bird.level() instanceof ServerLevel level)) return;
        ServerPlayer owner = owner(level);
        long now = level.getGameTime();
        // Only a strike on the owner's current pack-hunt target, at most one every 30 ticks,
        // counts. The cooldown starts only when the contribution was accepted.
        if (owner == null || now < nextContribution
                || PackHuntService.target(owner) != victim) return;
        if (PackHuntService.contribute(owner, victim)) nextContribution = now + 30L;
    }

    /** Reveals the creatures to the owner and marks each with a particle sent to the owner. */
    private void showOwner(ServerPlayer owner, List<LivingEntity> creatures, int ticks) {
        bird.detection().reveal(owner, creatures, ticks);
        ServerLevel level = (ServerLevel) bird.level();
        for (LivingEntity creature : creatures) {
            level.sendParticles(owner, ModParticles.RESONANCE_MARK.get(), true,
                    creature.getX(), creature.getY() + 0.1, creature.getZ(), 0, 0.0, 1.0, 0.0, 1.0);
        }
    }

    private void showOwner(ServerPlayer owner, LivingEntity creature, int ticks) {
        showOwner(owner, List.of(creature), ticks);
    }

    private void stopNavigation() {
        bird.getNavigation().stop();
        lastProgress = null;
    }

    /**
     * Paths toward a point for an errand. Returns false when the point is unloaded, more than 48
     * blocks away or unreachable, or when the bird made no progress for 80 ticks; paths are
     * replanned at most every 20 ticks.
     */
    private boolean errandPath(ServerLevel level, Vec3 at, double speed, long now) {
        PathNavigation navigation = bird.getNavigation();
        // Progress watchdog: only a move of more than about 0.7 blocks (squared distance 0.5)
        // resets the clock. Eighty ticks without one fails the errand, and replanning waits 20
        // ticks.
        if (lastProgress != null) {
            if (bird.position().distanceToSqr(lastProgress) > 0.5) {
                lastProgress = bird.position();
                progressAt = now;
            } else if (now - progressAt > 80L) {
                stopNavigation();
                nextPath = now + 20L;
                return false;
            }
        }
        // Between replans the bird keeps the running path and reports success, so a scout or
        // tracker is not failed mid-walk.
        if (now < nextPath && !navigation.isDone()) return true;
        nextPath = now + 20L;
        if (!level.hasChunkAt(BlockPos.containing(at)) || at.distanceTo(bird.position()) > 48.0) {
            stopNavigation();
            return false;
        }
        Path path = navigation.createPath(BlockPos.containing(at), 1);
        if (path != null && navigation.moveTo(path, speed)) {
            // The watchdog starts with the first path that is accepted. It then runs until
            // stopNavigation clears it.
            if (lastProgress == null) {
                lastProgress = bird.position();
                progressAt = now;
            }
            return true;
        }
        stopNavigation();
        return false;
    }

    /** Moves toward a combat target, repathing every 10 ticks or when idle. */
    void approach(LivingEntity target) {
        if (bird.tickCount % 10 == 0 || bird.getNavigation().isDone())
            bird.getNavigation().moveTo(target, 1.1);
    }

    /**
     * Places the bird on free ground near the owner — behind them, or on the bird's own side — facing
     * the owner. On failure it waits 20 ticks before trying again.
     */
    private boolean rejoin(ServerLevel level, ServerPlayer owner, long now, boolean behind) {
        // After a failed search, no rejoin is tried for 20 ticks, so the 12-place search does not
        // repeat every tick.
        if (now < rejoinRetry) return false;
        // Angles here are atan2 radians in the X/Z plane; owner yaw minus 90° points straight
        // behind the owner in that frame. Otherwise the start is the owner's bearing toward the
        // bird, so the bird lands on the side it already stands on.
        double start = behind ? Math.toRadians(owner.getYRot() - 90F)
                : Math.atan2(bird.getZ() - owner.getZ(), bird.getX() - owner.getX());
        double base = behind ? 11.0 : 2.5;
        for (int attempt = 0; attempt < 12; attempt++) {
            // Candidate angles fan out from the start, alternating sides in 30° steps, and the
            // radius cycles base, base+1, base+2. Behind the owner (base 11), attempts 0–3 are 0°
            // at 11, 0° at 12, +30° at 13 and −30° at 11; the last, attempt 11, is −150° at 13.
            // Twelve tries in all.
            double angle = start + (attempt % 2 == 0 ? 1 : -1) * (attempt / 2) * Math.PI / 6.0;
            double radius = base + attempt % 3;
            BlockPos horizontal = BlockPos.containing(owner.getX() + Math.cos(angle) * radius, owner.getY(),
                    owner.getZ() + Math.sin(angle) * radius);
            BlockPos feet = TrialGround.place(level, bird, horizontal, owner.blockPosition(), 3);
            if (feet == null) continue;
            stopNavigation();
            bird.standNow();
            // Face the owner with body and head.
            float yaw = (float) Math.toDegrees(Math.atan2(
                    owner.getZ() - (feet.getZ() + 0.5),
                    owner.getX() - (feet.getX() + 0.5))) - 90.0F;
            bird.moveTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, yaw, bird.getXRot());
            bird.setYBodyRot(yaw);
            bird.setYHeadRot(yaw);
            return true;
        }
        rejoinRetry = now + 20L;
        return false;
    }

    /**
     * Greets the owner on return: absence starts beyond 24 blocks and ends within 8, and only an
     * absence of at least {@link #GREET_AWAY_TICKS} earns a greeting.
     */
    private void greet(@Nullable ServerPlayer owner, long now) {
        double distance = owner == null ? Double.MAX_VALUE : bird.distanceTo(owner);
        if (distance > 24.0) {
            if (awaySince < 0L) awaySince = now;
            return;
        }
        // Absence starts beyond 24 blocks and ends within 8. Between the two nothing changes. A
        // missing owner counts as away.
        if (distance < 8.0 && awaySince >= 0L) {
            // A busy bird lets this reunion pass without a greeting.
            if (now - awaySince >= GREET_AWAY_TICKS && !bird.getAction().finite())
                bird.greet();
            // The absence is cleared even when no greeting played.
            awaySince = -1L;
        }
    }

    /** The owner's nest heart within 8 blocks of a position, if any. */
    @Nullable private BlockPos ownersNest(BlockPos around) {
        Level level = bird.level();
        UUID owner = bird.getOwnerUUID();
        for (BlockPos pos : BlockPos.betweenClosed(around.offset(-8, -2, -8), around.offset(8, 2, 8))) {
            if (!level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (!ResonanceNestBlock.isHeart(state)) continue;
            if (!(level.getBlockEntity(pos) instanceof ResonanceNestBlockEntity nest)) continue;
            // The scanned box is 17×5×17, but only hearts within 8 blocks count. The first match
            // in scan order is returned, not the nearest.
            if (owner != null && owner.equals(nest.ownerId()) && pos.distSqr(around) <= 64.0)
                return pos.immutable();
        }
        return null;
    }

    /** Whether the home nest is still the owner's nest heart; an unloaded chunk counts as standing. */
    private boolean nestStands(ServerLevel level) {
        // An unloaded nest counts as standing, so the home is not forgotten just because its chunk
        // unloaded.
        return !level.hasChunkAt(homeNest)
                || (ResonanceNestBlock.isHeart(level.getBlockState(homeNest))
                && level.getBlockEntity(homeNest) instanceof ResonanceNestBlockEntity nest
                && bird.getOwnerUUID().equals(nest.ownerId()));
    }

    @Nullable private ServerPlayer owner(ServerLevel level) {
        UUID id = bird.getOwnerUUID();
        ServerPlayer owner = id == null ? null : level.getServer().getPlayerList().getPlayer(id);
        // An owner offline, in another level, dead or spectating counts as absent.
        return owner == null || owner.level() != level || !owner.isAlive() || owner.isSpectator() ? null : owner;
    }

    /**
     * The fight an adult, non-passive bird should fight now: its remembered foe while it may still
     * be fought, or for an aggressive bird the nearest sensed enemy.
     */
    @Nullable private LivingEntity foe(ServerLevel level, long now, @Nullable ServerPlayer owner) {
        // Chicks and juveniles, passive birds, and birds recalling, just recalled or returning
        // from a scout never fight; any remembered foe is dropped.
        if (!bird.isAlive() || bird.stage() != ResonanceGrowth.Stage.ADULT
                || stance == Stance.PASSIVE || now < recallUntil || recalling || returning) {
            foe = null;
            return null;
        }
        if (foe != null) {
            LivingEntity known = level.getEntity(foe) instanceof LivingEntity living ? living : null;
            if (known != null && canFight(known)) return known;
            foe = null;
        }
        // Only an aggressive bird seeks out enemies on its own.
        if (stance != Stance.AGGRESSIVE) return null;
        // Only hostile and large categories are searched, and each hit must also be an enemy and
        // fightable.
        LivingEntity sensed = bird.detection().nearestSensed(
                ResonanceDetection.Category.HOSTILE.bit() | ResonanceDetection.Category.LARGE.bit(), 40,
                entity -> ResonanceDetection.enemy(entity) && canFight(entity));
        if (sensed != null) {
            foe = sensed.getUUID();
            return sensed;
        }
        return null;
    }

    /**
     * Whether this target may be fought. A bird held to its post or nest fights only within 12
     * blocks of it; the rest is decided by {@link ResonanceCompanionPolicy#canAttack}.
     */
    boolean canFight(LivingEntity target) {
        if (!fightable(target) || returning || recalling || bird.level().getGameTime() < recallUntil) return false;
        ServerPlayer owner = owner((ServerLevel) bird.level());
        // A bird is held to a spot when staying, or when guarding home or guarding with no owner
        // around. Otherwise it ranges around the owner.
        boolean fixed = mode == Mode.STAY || (mode == Mode.GUARD && (guardHome || owner == null));
        Vec3 anchor = anchor(owner, fixed);
        double anchorDistance = target.position().distanceTo(anchor);
        // Both the target and the bird must be within 12 blocks of the anchor. A held bird neither
        // chases out nor fights from afar.
        if (fixed && Math.max(anchorDistance, bird.position().distanceTo(anchor))
                > 12.0) return false;
        boolean perceived = ResonanceDetection.enemy(target)
                && bird.detection().recentlySensed(target.getUUID(), 40);
        // A provocation counts for 200 ticks after setFoe.
        boolean provoked = target.getUUID().equals(foe)
                && bird.level().getGameTime() < foeUntil;
        // The distance handed on is the largest of target-to-anchor, bird-to-anchor and
        // bird-to-target.
        return ResonanceCompanionPolicy.canAttack(stance, bird.stage() == ResonanceGrowth.Stage.ADULT,
                !bird.isAlive(), bird.isAlliedTo(target), perceived, provoked,
                Math.max(Math.max(anchorDistance, bird.position().distanceTo(anchor)),
                        bird.distanceTo(target)));
    }

    /** The point this bird is held to in combat: its spot when fixed, otherwise the owner. */
    private Vec3 anchor(@Nullable ServerPlayer owner, boolean fixed) {
        if (fixed) {
            BlockPos spot = mode == Mode.GUARD && guardHome && homeNest != null ? homeNest
                    : post != null ? post : bird.blockPosition();
            return Vec3.atBottomCenterOf(spot);
        }
        return owner != null ? owner.position() : bird.position();
    }

    /** Whether the bird may strike its current target. */
    boolean mayStrike(LivingEntity target) {
        return bird.getTarget() == target && canFight(target);
    }

    private boolean fightable(LivingEntity target) {
        // Players are fought only where PvP is on and the owner could harm them; an absent owner
        // rules players out.
        if (target instanceof Player player && bird.level() instanceof ServerLevel level) {
            ServerPlayer owner = owner(level);
            if (!level.getServer().isPvpAllowed() || owner == null || !owner.canHarmPlayer(player)) return false;
        }
        // Creepers and armor stands are never fought.
        return bird.validTarget(target) && !(target instanceof Creeper)
                && !(target instanceof ArmorStand)
                && target.level() == bird.level();
    }

    void setFoe(LivingEntity target, long now) {
        // Only DEFEND_OWNER adults record provocations. A passive or aggressive bird ignores
        // setFoe, and so ignores who hurt it or its owner.
        if (bird.stage() != ResonanceGrowth.Stage.ADULT || !bird.isAlive()
                || stance != Stance.DEFEND_OWNER || now < recallUntil || !fightable(target)) return;
        foe = target.getUUID();
        foeUntil = now + 200L;
    }

    void hurtBy(@Nullable LivingEntity attacker) {
        if (attacker == null || attacker.getUUID().equals(bird.getOwnerUUID())) return;
        setFoe(attacker, bird.level().getGameTime());
    }

    /** When an owner takes damage, their living birds within 24 blocks take the attacker as foe. */
    static void fightsAround(LivingDamageEvent.Post event) {
        // Zero damage, or damage on the client, sets no foe.
        if (event.getNewDamage() <= 0f || !(event.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity victim = event.getEntity();
        long now = level.getGameTime();
        // Only a player victim with a living attacker other than themselves is defended.
        if (victim instanceof ServerPlayer owner && event.getSource().getEntity() instanceof LivingEntity attacker
                && attacker != owner) for (ResonanceBirdEntity bird : owned(level, owner))
            bird.companion().setFoe(attacker, now);
    }

    private static List<ResonanceBirdEntity> owned(ServerLevel level, ServerPlayer owner) {
        return level.getEntitiesOfClass(ResonanceBirdEntity.class, owner.getBoundingBox().inflate(ASSIST),
                bird -> owner.getUUID().equals(bird.getOwnerUUID()) && bird.isAlive());
    }

    /** A frightened chick overrides ordinary commands and stays close to its owner, away from the danger. */
    private boolean hide(@Nullable ServerPlayer owner, long now) {
        LivingEntity danger = bird.detection().nearestThreat(10.0);
        // A chick hides only from a threat within 10 blocks, and only with its owner within 24.
        if (owner == null || danger == null || owner.distanceTo(bird) > 24F) return false;
        // Aim at the owner's side facing away from the threat.
        Vec3 away = owner.position().subtract(danger.position()).multiply(1, 0, 1);
        // When owner and danger share a spot, an arbitrary X-axis side is used.
        if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
        Vec3 spot = owner.position().add(away.normalize().scale(1.6));
        if (bird.getAction().seated()) {
            bird.rise();
            return true;
        }
        if (!bird.getAction().finite() && (bird.tickCount % 10 == 0 || bird.getNavigation().isDone()))
            bird.getNavigation().moveTo(spot.x, spot.y, spot.z, 1.45);
        if (now >= nextDistress) {
            bird.playSound(ResonanceBirdSounds.CHICK_DISTRESS.get(), 0.8f, 1.1f);
            nextDistress = now + 40L + bird.getRandom().nextInt(30);
        }
        return true;
    }

    // ------------------------------------------------------------------ persistence

    void save(CompoundTag tag) {
        // SCOUT and TRACK are errands, not saved; they are stored as FOLLOW.
        tag.putString("CompanionMode", (mode == Mode.SCOUT || mode == Mode.TRACK ? Mode.FOLLOW : mode).name());
        tag.putString("CompanionStance", stance.name());
        tag.putBoolean("CompanionGuardHome", guardHome);
        // Keys no longer used are removed.
        tag.remove("CompanionExcursionOrigin");
        // Absent positions remove the key so a stale value is not loaded back.
        if (post != null) tag.putLong("CompanionPost", post.asLong());
        else tag.remove("CompanionPost");
        if (homeNest != null) tag.putLong("CompanionNest", homeNest.asLong());
        else tag.remove("CompanionNest");
        tag.remove("DownedFor");
    }

    void load(CompoundTag tag) {
        mode = ResonanceCompanionPolicy.readMode(tag.getString("CompanionMode"));
        // SCOUT and TRACK are turned into FOLLOW on load as well.
        if (mode == Mode.SCOUT || mode == Mode.TRACK) mode = Mode.FOLLOW;
        stance = ResonanceCompanionPolicy.readStance(tag.getString("CompanionStance"));
        guardHome = tag.getBoolean("CompanionGuardHome");
        post = tag.contains("CompanionPost") ? BlockPos.of(tag.getLong("CompanionPost")) : null;
        homeNest = tag.contains("CompanionNest") ? BlockPos.of(tag.getLong("CompanionNest")) : null;
        // Transient errand, combat and path state always starts cleared after loading.
        recalling = returning = false;
        tracked = null;
        destination = null;
        legGoal = null;
        foe = null;
        threat = null;
        alertSince = -1L;
        lastProgress = null;
        nextPath = 0L;
        walkingBack = false;
    }
}
