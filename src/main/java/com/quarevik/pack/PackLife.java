package com.quarevik.pack;

import com.quarevik.entity.DunereaverEntity;
import com.quarevik.entity.ResonanceBirdEntity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * A pack's untended life: idling near its anchor, and defending it.
 *
 * <p>The idle helpers look around, drift a few blocks and rest during the hot hours; the pack is
 * woken as soon as a finite action or a threat comes up. Defense covers any point (the host or
 * the anchor) against whatever threatens it.
 *
 * <p>Day roaming lives in {@link RoamGoal} (leader) and {@link MillGoal} (follower). Both yield to
 * combat, finite actions, panic, taming, trials and a rider.
 */
public final class PackLife {

    private PackLife() {}

    /** True during the hot part of the day, when the pack prefers to rest. */
    public static boolean restingHours(long dayTime) {
        long time = Math.floorMod(dayTime, 24_000L);
        return time >= 1_000L && time < 11_000L;
    }

    /** Hooks kill tracking for pack feasts. */
    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(PackLife::died);
    }

    public static final class RoamGoal extends Goal {
        private final DunereaverEntity mob;
        /** Next decision time: end of the walk or pause, or the end of a rest. */
        private long until;
        @Nullable private Vec3 destination;
        private boolean resting;

        public RoamGoal(DunereaverEntity mob) {
            this.mob = mob;
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        /** Leading means being the alpha or having no leader. */
        private static boolean leads(DunereaverEntity mob) {
            return mob.isAlpha() || mob.packLeader() == null;
        }

        @Override
        public boolean canUse() {
            return leads(mob) && PackLife.calm(mob);
        }

        @Override
        public boolean canContinueToUse() {
            return leads(mob) && PackLife.calm(mob);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void stop() {
            this.resting = false;
            this.destination = null;
            this.mob.setResting(false);
        }

        @Override
        public void tick() {
            if (!(this.mob.level() instanceof ServerLevel level)) return;
            long now = level.getGameTime();
            boolean heat = PackLife.restingHours(level.getDayTime());
            if (this.resting) {
                if (now < this.until) {
                    this.mob.getNavigation().stop(); // stay rooted while resting
                    return;
                }
                this.resting = false;
                this.mob.setResting(false);
                this.until = now + PackLife.pause(this.mob);
            }
            if (this.destination != null) {
                if (this.mob.getNavigation().isDone()
                        || now >= this.until
                        || this.mob.position().distanceToSqr(this.destination) <= 4.0) {
                    this.destination = null;
                    this.mob.getNavigation().stop();
                    this.until = now + PackLife.pause(this.mob);
                } else {
                    return;
                }
            }
            this.mob.observeAmbient(null);
            if (now < this.until) return;
            if (this.mob.getRandom().nextFloat() < (heat ? 0.55F : 0.15F)) {
                this.resting = true;
                this.until = now + (heat ? 600 : 300) + this.mob.getRandom().nextInt(600);
                this.mob.getNavigation().stop();
                this.mob.setResting(true);
                return;
            }
            Vec3 home = this.mob.packHome();
            double roam = heat ? 24.0 : 40.0;
            Vec3 center = this.mob.position().distanceToSqr(home) > roam * roam
                    ? home
                    : this.mob.position();
            this.destination = PackLife.ground(level, this.mob, center,
                    heat ? 5.0 : 9.0, heat ? 12.0 : 22.0);
            if (this.destination == null) {
                this.until = now + 40;
                return;
            }
            this.mob.getNavigation().moveTo(
                    this.destination.x, this.destination.y, this.destination.z, heat ? 0.5 : 0.62);
            this.until = now + 260;
        }
    }

    public static final class MillGoal extends Goal {
        private final DunereaverEntity mob;
        private long until;
        @Nullable private Vec3 spot;

        public MillGoal(DunereaverEntity mob) {
            this.mob = mob;
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        /** The pack leader, if it is calm enough to be followed. */
        @Nullable
        private DunereaverEntity alpha() {
            DunereaverEntity leader = this.mob.packLeader();
            return leader != null && leader.getTarget() == null && !leader.getAction().attack()
                    ? leader
                    : null;
        }

        @Override
        public boolean canUse() {
            DunereaverEntity leader = this.alpha();
            return !RoamGoal.leads(this.mob)
                    && PackLife.calm(this.mob)
                    && leader != null
                    && this.mob.distanceToSqr(leader) <= 81.0;
        }

        @Override
        public boolean canContinueToUse() {
            DunereaverEntity leader = this.alpha();
            return !RoamGoal.leads(this.mob)
                    && PackLife.calm(this.mob)
                    && leader != null
                    && this.mob.distanceToSqr(leader) <= 144.0;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void stop() {
            this.spot = null;
            this.mob.setResting(false);
        }

        @Override
        public void tick() {
            DunereaverEntity leader = this.alpha();
            if (leader == null || !(this.mob.level() instanceof ServerLevel level)) return;
            long now = level.getGameTime();
            if (leader.isResting()) {
                if (this.spot == null) {
                    // The resting leader gathers the pack: settle a few blocks off, on an id-fixed
                    // angle so the ring never collapses onto the leader
                    double angle = Math.floorMod(this.mob.getUUID().hashCode(), 360)
                            * Math.PI / 180.0;
                    this.spot = PackLife.ground(level, this.mob,
                            leader.position().add(Math.cos(angle) * 3.2, 0.0, Math.sin(angle) * 3.2),
                            0.0, 1.5);
                    if (this.spot == null) this.spot = this.mob.position();
                    this.mob.getNavigation().moveTo(this.spot.x, this.spot.y, this.spot.z, 0.5);
                }
                if (this.mob.position().distanceToSqr(this.spot) <= 1.6 * 1.6
                        || this.mob.getNavigation().isDone()) {
                    this.mob.getNavigation().stop();
                    this.mob.setResting(true);
                }
                return;
            }
            this.mob.setResting(false);
            if (this.spot != null && !this.mob.getNavigation().isDone() && now < this.until) return;
            if (this.spot != null) {
                this.spot = null;
                this.until = now + PackLife.pause(this.mob);
                this.mob.getNavigation().stop();
            }
            this.mob.observeAmbient(leader);
            if (now < this.until) return;
            this.spot = PackLife.ground(level, this.mob, leader.position(), 2.0, 5.5);
            this.until = now + 160;
            if (this.spot != null) {
                this.mob.getNavigation().moveTo(this.spot.x, this.spot.y, this.spot.z, 0.5);
            } else {
                this.until = now + 40;
            }
        }
    }

    /** A pack's fresh kill: where it lies, until when it can be eaten, and the meat shown while chewing. */
    private record Feast(Vec3 spot, long until, ItemStack meat) {}

    private static final Map<UUID, Feast> FEASTS = new HashMap<>();

    /** Game ticks a kill stays edible for the killer's pack — about ten seconds. */
    public static final int FEAST_TICKS = 200;

    /** Records an animal killed by an untamed pack so the pack can gather to eat it. */
    static void died(LivingDeathEvent event) {
        if (event.isCanceled()
                || !(event.getEntity().level() instanceof ServerLevel level)
                || !(event.getSource().getEntity() instanceof DunereaverEntity packmate)
                || packmate.isPackTamed()
                || DunereaverTrials.managesTargets(packmate)
                || !(event.getEntity() instanceof Animal || event.getEntity() instanceof ResonanceBirdEntity)) {
            return;
        }
        FEASTS.values().removeIf(feast -> feast.until() < level.getGameTime());
        FEASTS.put(DunereaverRecognition.packId(packmate),
                new Feast(event.getEntity().position(), level.getGameTime() + FEAST_TICKS, PackLife.meat(event.getEntity())));
    }

    /** True while this pack's kill can still be eaten. */
    public static boolean feasting(DunereaverEntity packmate) {
        Feast feast = FEASTS.get(DunereaverRecognition.packId(packmate));
        return feast != null && feast.until() > packmate.level().getGameTime();
    }

    /** The feast's meat: raw meat matching the prey, beef otherwise. */
    private static ItemStack meat(LivingEntity prey) {
        if (prey instanceof Sheep) return new ItemStack(Items.MUTTON);
        if (prey instanceof Pig) return new ItemStack(Items.PORKCHOP);
        if (prey instanceof Chicken) return new ItemStack(Items.CHICKEN);
        if (prey instanceof Rabbit) return new ItemStack(Items.RABBIT);
        if (prey instanceof Cow) return new ItemStack(Items.BEEF);
        return new ItemStack(Items.BEEF);
    }

    public static final class FeastGoal extends Goal {
        private final DunereaverEntity mob;
        private int chewed;

        public FeastGoal(DunereaverEntity mob) {
            this.mob = mob;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /** This pack's open feast, if it is still fresh and within reach. */
        @Nullable
        private Feast feast() {
            Feast feast = FEASTS.get(DunereaverRecognition.packId(this.mob));
            return feast != null
                    && feast.until() > this.mob.level().getGameTime()
                    && this.mob.distanceToSqr(feast.spot()) < 24 * 24
                    ? feast
                    : null;
        }

        @Override
        public boolean canUse() {
            return PackLife.calm(this.mob) && this.feast() != null;
        }

        @Override
        public boolean canContinueToUse() {
            return PackLife.calm(this.mob) && this.feast() != null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            this.chewed = 0;
            this.mob.setResting(false);
        }

        @Override
        public void stop() {
            this.mob.pactEating(false);
            this.mob.getNavigation().stop();
        }

        @Override
        public void tick() {
            Feast feast = this.feast();
            if (feast == null || !(this.mob.level() instanceof ServerLevel level)) return;
            // Gather beside the kill, on an id-fixed bearing so the pack rings it instead of
            // piling onto it
            double angle = Math.floorMod(this.mob.getUUID().hashCode(), 360) * Math.PI / 180.0;
            Vec3 place = feast.spot().add(Math.cos(angle) * 1.4, 0.0, Math.sin(angle) * 1.4);
            if (this.mob.position().distanceToSqr(place) > 1.8 * 1.8
                    && this.mob.distanceToSqr(feast.spot()) > 2.6 * 2.6) {
                this.mob.pactEating(false);
                if (this.mob.tickCount % 10 == 0 || this.mob.getNavigation().isDone()) {
                    this.mob.getNavigation().moveTo(place.x, place.y, place.z, 0.7);
                }
                return;
            }
            this.mob.getNavigation().stop();
            this.mob.pactEating(true);
            this.mob.getLookControl().setLookAt(feast.spot().x, feast.spot().y, feast.spot().z, 30.0F, 30.0F);
            if (++this.chewed % 16 == 0) { // ~0.8s: a bite's particles and sound
                Vec3 at = feast.spot();
                level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, feast.meat()),
                        at.x, at.y + 0.25, at.z, 5, 0.25, 0.08, 0.25, 0.02);
                this.mob.playSound(SoundEvents.GENERIC_EAT, 0.6F, 0.7F + this.mob.getRandom().nextFloat() * 0.2F);
            }
            if (this.chewed % 20 == 0) this.mob.heal(1.0F); // slow healing while eating
        }
    }

    /** Per-mob idle state: resting, strolling and the idle camp. */
    private static final class Idle {
        long until;
        long closer;
        boolean resting;
        boolean walking;
        double closest;
        Vec3 goal;
        Vec3 camp;
    }

    private static final double STROLL_SPEED = 0.55;
    private static final double STROLL_TRAVEL = 2.5;
    private static final double STROLL_ARRIVAL = 0.8;
    private static final Map<DunereaverEntity, Idle> IDLE = new WeakHashMap<>();

    /** Idle around the spot where the mob first idled. */
    public static void idleHere(DunereaverEntity mob, double radius, @Nullable Entity attention, boolean mayRest) {
        Idle state = IDLE.computeIfAbsent(mob, ignored -> new Idle());
        if (state.camp == null) state.camp = mob.position();
        PackLife.idle(mob, state.camp, radius, attention, mayRest);
    }

    /**
     * One tick of a waiting pack member: defend the anchor, else idle near a nearby living alpha,
     * else idle at the anchor.
     */
    public static void waitAround(DunereaverEntity mob, DunereaverPactData.PackRecord pack, @Nullable ServerPlayer challenger, boolean mayRest) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        Vec3 center = Vec3.atBottomCenterOf(pack.anchor);
        if (pack.anchor.equals(BlockPos.ZERO)) center = mob.position();
        if (PackLife.defend(mob, challenger, center, 12.0D)) {
            return;
        }
        if (!mob.isAlpha()
                && level.getEntity(pack.alphaId) instanceof DunereaverEntity leader
                && leader.isAlive() && leader.distanceToSqr(mob) < 32.0D * 32.0D) {
            PackLife.idle(mob, leader.position(), 6.0D, challenger != null ? challenger : leader, mayRest && leader.isResting());
            return;
        }
        PackLife.idle(mob, center, mob.isAlpha() ? 6.0D : 8.0D, challenger, mayRest);
    }

    /** Calm, observant presence within a radius of the anchor. */
    public static void idle(
            DunereaverEntity mob,
            Vec3 anchor,
            double radius,
            @Nullable Entity attention,
            boolean mayRest
    ) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        if (mob.getAction().finite()) {
            PackLife.wake(mob);
            mob.pactTickAction();
            return;
        }
        mob.setTarget(null);
        mob.setSprinting(false);
        final var state = IDLE.computeIfAbsent(mob, ignored -> new Idle());
        long now = level.getGameTime();
        double d = mob.position().subtract(anchor).horizontalDistance();
        if (d > radius + 2.0) {
            // Too far from the anchor: head back, running when far off
            state.resting = false;
            state.walking = false;
            mob.setResting(false);
            mob.setSprinting(d > radius + 10.0);
            TrialMovement.toward(mob, anchor, d > radius + 10.0 ? 1.0 : 0.7, Math.max(1.5, radius * 0.5));
            return;
        }
        if (state.resting) {
            // Keep resting until the time is up or resting is no longer allowed
            if (now < state.until && mayRest) {
                mob.getNavigation().stop(); // stay rooted while resting
                if (attention != null && mob.distanceToSqr(attention) < 100.0D) {
                    mob.getLookControl().setLookAt(attention, 8.0F, 8.0F);
                }
                return;
            }
            state.resting = false;
            mob.setResting(false);
            state.until = now + PackLife.pause(mob);
        }
        if (state.walking) {
            if (now < state.until && PackLife.strolling(mob, state, now)) return;
            state.walking = false; // arrived — or tired of trying; pause before deciding again
            mob.getNavigation().stop();
            state.until = now + PackLife.pause(mob);
        }
        mob.observeAmbient(attention);
        if (attention != null && mob.distanceToSqr(attention) < 12.0 * 12.0) {
            if (Math.floorMod(now + mob.getId(), 90L) < 30) {
                mob.getLookControl().setLookAt(attention, 10.0F, 10.0F);
            }
        }
        if (now < state.until) return;
        if (mayRest && mob.getRandom().nextFloat() < (PackLife.restingHours(level.getDayTime()) ? 0.45f : 0.2f)) {
            state.resting = true;
            state.until = now + 400 + mob.getRandom().nextInt(500);
            mob.getNavigation().stop();
            mob.setResting(true);
        } else {
            Vec3 goal = PackLife.stroll(level, mob, anchor, radius);
            if (goal == null) {
                state.until = now + 40; // nowhere worth walking — pause, ask again shortly
                return;
            }
            state.walking = true;
            state.goal = goal;
            state.until = now + 200; // the excursion's deadline
            state.closest = Double.MAX_VALUE; // progress baseline for strolling()
            state.closer = now;
            Path path = mob.getNavigation().createPath(BlockPos.containing(goal), 0);
            if (path != null) {
                mob.getNavigation().moveTo(path, PackLife.STROLL_SPEED);
            }
        }
    }

    /**
     * A walkable stroll target within {@code radius} of the anchor, at least a short walk away
     * from the mob, or null if none is found in 12 tries.
     */
    @Nullable
    private static Vec3 stroll(ServerLevel level, DunereaverEntity mob, Vec3 anchor, double radius) {
        double travel = Math.min(STROLL_TRAVEL, radius * 0.8);
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = mob.getRandom().nextDouble() * Math.PI * 2.0;
            double distance = mob.getRandom().nextDouble() * radius;
            double x = anchor.x + Math.cos(angle) * distance;
            double z = anchor.z + Math.sin(angle) * distance;
            if (!(Math.hypot(x - mob.getX(), z - mob.getZ()) < travel)) {
                BlockPos feet = TrialGround.walkingPlace(level, mob, BlockPos.containing(x, anchor.y, z),
                        BlockPos.containing(anchor), 3);
                if (feet != null) {
                    return Vec3.atBottomCenterOf(feet);
                }
            }
        }
        return null;
    }

    /** One stroll tick: true while the walk to the goal is still making progress. */
    private static boolean strolling(DunereaverEntity mob, Idle state, long now) {
        if (state.goal == null) return false;
        double left = mob.position().subtract(state.goal).horizontalDistance();
        if (left <= PackLife.STROLL_ARRIVAL) return false; // settled on its spot
        // Judge the stroll by progress toward the goal: no closer for 30 ticks ends it
        if (left < state.closest - 0.2) {
            state.closest = left;
            state.closer = now;
        } else if (now - state.closer > 30) {
            return false;
        }
        if (mob.getNavigation().isDone()) {
            if (left > 3.5) return false; // navigation ended far from the goal
            // Close the last stretch directly
            mob.getMoveControl().setWantedPosition(state.goal.x, state.goal.y, state.goal.z, PackLife.STROLL_SPEED);
        }
        return true;
    }

    /** Drops idle state and ends resting and strolling. */
    public static void wake(DunereaverEntity mob) {
        var state = IDLE.remove(mob);
        if (mob.isResting()) mob.setResting(false);
        if (state != null && state.walking) mob.getNavigation().stop();
    }

    /** A random pause of 60 to 179 ticks. */
    private static int pause(DunereaverEntity mob) {
        return 60 + mob.getRandom().nextInt(120);
    }

    /** A walkable ground spot in a ring around {@code center}, or null if none is found in 6 draws. */
    @Nullable
    private static Vec3 ground(ServerLevel level, DunereaverEntity mob, Vec3 center, double minR, double maxR) {
        for (int attempt = 0; attempt < 6; attempt++) {
            double theta = mob.getRandom().nextDouble() * Math.PI * 2.0;
            double radius = minR + mob.getRandom().nextDouble() * Math.max(0.0, maxR - minR);
            BlockPos place = BlockPos.containing(
                    center.x + Math.cos(theta) * radius,
                    center.y,
                    center.z + Math.sin(theta) * radius);
            place = TrialGround.walkingPlace(level, mob, place, BlockPos.containing(center), 3);
            if (place != null) return Vec3.atBottomCenterOf(place);
        }
        return null;
    }

    /**
     * Pack defense of {@code site}: keeps the current target while it is a threat, otherwise scans
     * every 10 ticks for the nearest one. Returns true while it is defending so the caller can
     * suppress idling.
     */
    public static boolean defend(DunereaverEntity mob, @Nullable ServerPlayer protectedPlayer, Vec3 site, double radius) {
        if (!(mob.level() instanceof ServerLevel level) || mob.getAction().incapacitated()) return false;
        // Keep fighting the current target while it is still a threat
        LivingEntity t = mob.getTarget();
        if (!PackLife.threat(mob, t, protectedPlayer, site, radius)) {
            t = null;
            if ((mob.tickCount + mob.getId()) % 10 == 0) {
                UUID pid = DunereaverRecognition.packId(mob);
                t = level.getEntitiesOfClass(LivingEntity.class,
                                mob.getBoundingBox().inflate(radius, 4.0, radius),
                                c -> {
                                    if (!PackLife.threat(mob, c, protectedPlayer, site, radius)) return false;
                                    if (c.distanceToSqr(mob) < 6.0 * 6.0 || c.distanceToSqr(site) < 6.0 * 6.0) {
                                        return true;
                                    }
                                    // Farther away, only mobs hunting the protected player or a
                                    // member of this pack count
                                    return c instanceof Mob rival
                                            && rival.getTarget() instanceof LivingEntity prey
                                            && (prey == protectedPlayer
                                            || (prey instanceof DunereaverEntity friend
                                            && pid.equals(DunereaverRecognition.packId(friend))));
                                }).stream()
                        .min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
            }
        }
        if (t == null) {
            if (mob.getTarget() != null) mob.setTarget(null);
            return false;
        }
        PackLife.wake(mob); // rest and idling stop the moment a threat surfaces
        mob.pactFight(t, false);
        return mob.getTarget() == t || mob.getAction().finite();
    }

    private static boolean threat(DunereaverEntity mob, @Nullable LivingEntity c,
            @Nullable ServerPlayer protectedPlayer, Vec3 site, double radius) {
        if (c == null || !c.isAlive() || c instanceof DunereaverEntity || c == protectedPlayer
                || c.distanceToSqr(site) > (radius + 8.0) * (radius + 8.0)) return false;
        // Hostile monsters other than creepers, or whatever non-player last hurt this mob
        boolean monster = c instanceof Enemy && !(c instanceof Creeper);
        boolean aggroedMe = c == mob.getLastHurtByMob() && !(c instanceof Player);
        return (monster || aggroedMe) && mob.canThreaten(c);
    }

    // ------------------------------------------------------------------
    // Owner stillness
    // ------------------------------------------------------------------

    /** A stretch of still standing: where and when it began, in which dimension. */
    private record Still(Vec3 position, long since, ResourceKey<Level> dimension) {}

    private static final Map<UUID, Still> STILL = new HashMap<>();

    /**
     * How many ticks this owner has stood within a small area in the same dimension; 0 when the
     * count restarts.
     */
    public static long ownerStillTicks(ServerPlayer owner) {
        long now = owner.serverLevel().getGameTime();
        Still s = STILL.get(owner.getUUID());
        if (s == null
                || s.dimension() != owner.level().dimension()
                || s.position().distanceToSqr(owner.position()) > 1.44
                || now < s.since()) { // a recorded future time restarts the count
            STILL.put(owner.getUUID(), new Still(owner.position(), now, owner.level().dimension()));
            return 0;
        }
        return now - s.since();
    }

    /** Free to roam: alive, unengaged, unafraid, untamed, not in a trial and not ridden. */
    private static boolean calm(DunereaverEntity mob) {
        return mob.isAlive() && mob.getTarget() == null && !mob.getAction().finite()
                && !mob.isPanicking() && !mob.isPackTamed() && !DunereaverTrials.managesTargets(mob)
                && !mob.isVehicle();
    }

}
