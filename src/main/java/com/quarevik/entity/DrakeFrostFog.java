/*
 * Keeps frost mist areas per server level, one per drake UUID, and applies their effects each
 * tick. start adds an area, and clear or the level tick removes it. The level tick also drops
 * areas whose owner is gone or dead, heals owners, and calls send after changes and every 20
 * ticks. Each living entity's tick runs expose, which slows and chills entities inside any area
 * and records them in touched. When areas vanish, cleanSlows uses touched to strip the slow. A
 * level's state is discarded once it has no areas.
 */
package com.quarevik.entity;

import com.quarevik.QuareVik;
import com.quarevik.forge.event.EntityTickEvent;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.DrakeFrostFogPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side frost mist areas, kept per level and synced to nearby players. */
@Mod.EventBusSubscriber(modid = "bestiary_unbound")
public final class DrakeFrostFog {
    /**
     * Speed multiplier a drake gets while standing inside its own area.
     */
    public static final double HASTE = 1.15;
    public static final double SLOW = 0.90;
    /**
     * Fraction of an entity's ticks-required-to-freeze that exposure may build up to; see
     * frostCeiling.
     */
    public static final double FROST_SHARE = 0.45;
    /**
     * One shared ID, so expose and cleanSlows always add, update and remove the same modifier.
     */
    private static final ResourceLocation SLOW_ID = QuareVik.id("drake_fog_slow");
    /**
     * Amount is SLOW - 1.0 = -0.10 with ADD_MULTIPLIED_TOTAL, which scales total movement speed by
     * 0.90.
     */
    private static final AttributeModifier SLOW_MODIFIER = new AttributeModifier(
            SLOW_ID,
            SLOW - 1.0,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    /**
     * Weak keys let an unloaded level be collected; unload and stop also remove entries
     * explicitly.
     */
    private static final Map<ServerLevel, State> LEVELS = new WeakHashMap<>();
    /**
     * Reports no drake as inside until a predicate is installed; only the client branch of
     * speedMultiplier reads it.
     */
    private static Predicate<SnowDrakeEntity> clientInside = drake -> false;

    /**
     * origin is where the drake stood at start, center.y serves as the floor height, and started
     * is the game time treated as age zero.
     */
    public record Area(UUID owner, Vec3 origin, Vec3 center, long started) {
        /**
         * Rejecting null or non-finite vectors keeps NaN and infinity out of the distance math.
         */
        public Area {
            if (owner == null || origin == null || center == null
                    || !finite(origin) || !finite(center)) {
                throw new IllegalArgumentException("Invalid frost fog area");
            }
        }

        /**
         * True only within the vertical band and inside both the arena disc and the grown disc; a
         * time before started gives a negative age, so false.
         */
        public boolean contains(Vec3 at, long now) {
            return DrakeFrostFogMath.within(center.y, at.y)
                    && DrakeFrostFogMath.contains(origin.x, origin.z, center.x, center.z,
                            DrakeFrostFogMath.ARENA_RADIUS, at.x, at.z, now - started);
        }

        /**
         * Horizontal edge fade times vertical column fade, returning 0 early outside the band.
         */
        public double density(Vec3 at, long now) {
            double column = DrakeFrostFogMath.column(center.y, at.y);
            if (column <= 0) {
                return 0.0;
            }
            return DrakeFrostFogMath.density(origin.x, origin.z, center.x, center.z,
                    DrakeFrostFogMath.ARENA_RADIUS, at.x, at.z, now - started) * column;
        }

        private static boolean finite(Vec3 v) {
            return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
        }
    }

    /**
     * touched holds entities that may still carry the slow; observers holds players whose last
     * packet listed at least one area.
     */
    private static final class State {
        final Map<UUID, Area> areas = new HashMap<>();
        final Set<UUID> touched = new HashSet<>();
        final Set<UUID> observers = new HashSet<>();
    }

    private DrakeFrostFog() {
    }

    /** Sets the client-side test for whether a drake stands inside the fog. */
    public static void installClientInside(Predicate<SnowDrakeEntity> predicate) {
        clientInside = predicate;
    }

    /**
     * putIfAbsent keeps an existing area, so a repeated start neither moves the origin nor
     * restarts growth, and packets go out only when an area was added.
     */
    public static void start(SnowDrakeEntity drake, Vec3 center) {
        if (!(drake.level() instanceof ServerLevel level) || !drake.isAlive()) {
            return;
        }

        State state = LEVELS.computeIfAbsent(level, ignored -> new State());
        if (state.areas.putIfAbsent(drake.getUUID(), new Area(
                drake.getUUID(), drake.position(), center, level.getGameTime())) == null) {
            send(level, state);
        }
    }

    /**
     * The area is removed before cleanSlows so entities are tested against the remaining areas
     * only. LEVELS is emptied after send because snapshot reads state through LEVELS.
     */
    public static void clear(SnowDrakeEntity drake) {
        if (!(drake.level() instanceof ServerLevel level)) {
            return;
        }
        State state = LEVELS.get(level);
        if (state != null && state.areas.remove(drake.getUUID()) != null) {
            cleanSlows(level, state);
            send(level, state);
            if (state.areas.isEmpty()) {
                LEVELS.remove(level);
            }
        }
    }

    /**
     * On the server HASTE applies only inside the drake's own area, not another drake's.
     */
    public static double speedMultiplier(SnowDrakeEntity drake) {
        if (drake.level().isClientSide) {
            return clientInside.test(drake) ? HASTE : 1.0;
        }
        if (drake.level() instanceof ServerLevel level) {
            State state = LEVELS.get(level);
            Area area = state == null ? null : state.areas.get(drake.getUUID());
            return area != null && area.contains(drake.position(), level.getGameTime()) ? HASTE : 1.0;
        }
        return 1.0;
    }

    /**
     * Keeps areas whose center is within 128 blocks, nearest first, capped at 32, so each packet
     * stays bounded.
     */
    public static List<Area> snapshot(ServerLevel level, Vec3 observer) {
        State state = LEVELS.get(level);
        if (state == null) {
            return List.of();
        }

        return state.areas.values().stream()
                .filter(a -> a.center.distanceToSqr(observer) <= 128.0 * 128.0)
                .sorted(Comparator.comparingDouble(a -> a.center.distanceToSqr(observer)))
                .limit(32)
                .toList();
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent.Post event) {
        // While the tick rate manager isn't running normally, areas are neither pruned nor
        // refreshed.
        if (!(event.level instanceof ServerLevel level) || !level.tickRateManager().runsNormally()) {
            return;
        }

        State state = LEVELS.get(level);
        if (state == null) {
            return;
        }

        boolean changed = false;
        long now = level.getGameTime();
        // An explicit iterator is needed to remove areas while walking the map's values.
        Iterator<Area> it = state.areas.values().iterator();
        while (it.hasNext()) {
            Area area = it.next();
            Entity owner = level.getEntity(area.owner);
            if (!(owner instanceof SnowDrakeEntity drake) || !drake.isAlive()) {
                it.remove();
                changed = true;
            } else if (now % 20 == 0 && area.contains(drake.position(), now)) {
                drake.heal(0.5f);
            }
        }

        if (changed) {
            cleanSlows(level, state);
        }
        // The periodic send lets players who move into or out of snapshot range catch up without a
        // change.
        if (changed || now % 20 == 0) {
            send(level, state);
        }
        if (state.areas.isEmpty()) {
            LEVELS.remove(level);
        }
    }

    @SubscribeEvent
    public static void livingTick(EntityTickEvent.Pre event) {
        // Players are left to playerTick.
        if (event.getEntity() instanceof LivingEntity living && !(living instanceof Player)) {
            expose(living);
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent.Pre event) {
        expose(event.player);
    }

    /**
     * Evaluated from scratch each tick: dead entities, spectators, drakes and creative players are
     * never inside, so any slow they carry is removed.
     */
    private static void expose(LivingEntity living) {
        if (!(living.level() instanceof ServerLevel level) || !level.tickRateManager().runsNormally()) {
            return;
        }
        State state = LEVELS.get(level);
        boolean eligible = living.isAlive()
                && !living.isSpectator()
                && !(living instanceof SnowDrakeEntity)
                && !(living instanceof Player player && player.isCreative());
        boolean inside = eligible && state != null && state.areas.values().stream()
                .anyMatch(a -> a.contains(living.position(), level.getGameTime()));

        // removeModifier also runs when the level has no state, clearing a leftover slow.
        AttributeInstance speed = living.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            if (inside) {
                speed.addOrUpdateTransientModifier(SLOW_MODIFIER);
            } else {
                speed.removeModifier(SLOW_ID);
            }
        }
        // Outside entities leave touched, keeping it limited to entities that may be slowed.
        if (!inside) {
            if (state != null) {
                state.touched.remove(living.getUUID());
            }
            return;
        }

        // state is non-null here because inside requires it.
        state.touched.add(living.getUUID());
        // Frozen ticks rise by 3 per call and stop at ceiling + 2; powder snow is left to its own
        // freezing. Example: 140 ticks required gives ceiling 63, cap 65.
        int ceiling = frostCeiling(living);
        if (living.canFreeze() && !living.isInPowderSnow && !living.getInBlockState().is(Blocks.POWDER_SNOW)
                && living.getTicksFrozen() < ceiling + 2) {
            living.setTicksFrozen(Math.min(ceiling + 2, living.getTicksFrozen() + 3));
        }
    }

    /**
     * Rounded share of the freeze threshold; 100 required gives round(45.0) = 45.
     */
    public static int frostCeiling(LivingEntity living) {
        return (int) Math.round(living.getTicksRequiredToFreeze() * FROST_SHARE);
    }

    private static void cleanSlows(ServerLevel level, State state) {
        // Loops over a copy because it removes from touched. Entities no longer found are
        // forgotten; those outside every remaining area lose the slow.
        for (UUID id : new ArrayList<>(state.touched)) {
            Entity entity = level.getEntity(id);
            if (!(entity instanceof LivingEntity living)) {
                state.touched.remove(id);
                continue;
            }
            boolean inside = state.areas.values().stream()
                    .anyMatch(a -> a.contains(living.position(), level.getGameTime()));
            if (!inside) {
                AttributeInstance speed = living.getAttribute(Attributes.MOVEMENT_SPEED);
                if (speed != null) {
                    speed.removeModifier(SLOW_ID);
                }
                state.touched.remove(id);
            }
        }
    }

    private static void send(ServerLevel level, State state) {
        for (ServerPlayer player : level.players()) {
            if (!Packets.hasChannel(player, DrakeFrostFogPayload.TYPE)) {
                continue;
            }
            List<Area> areas = snapshot(level, player.position());
            // A player with no areas in range gets one empty payload if its previous packet was
            // non-empty, then nothing until areas come back into range.
            if (areas.isEmpty() && !state.observers.contains(player.getUUID())) {
                continue;
            }
            Packets.sendToPlayer(player, new DrakeFrostFogPayload(level.dimension().location(), areas));
            if (areas.isEmpty()) {
                state.observers.remove(player.getUUID());
            } else {
                state.observers.add(player.getUUID());
            }
        }
        // Forgets observers no longer in this level.
        state.observers.removeIf(id -> level.getPlayerByUUID(id) == null);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            LEVELS.remove(level);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        LEVELS.clear();
    }
}
