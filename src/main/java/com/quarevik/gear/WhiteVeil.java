/*
 * Runs the White Veil on the server. Veils live in per-level State objects: cast adds or refreshes
 * one, and the level tick expires veils, keeps the caster's speed buffs on and rebroadcasts. Every
 * living entity's tick checks whether a hostile veil covers it, then applies or removes a slow,
 * adds frost and can make a chasing mob drop its target. The touched set records who carries the
 * slow so clean can strip it when veils end. The observers set records which players last got a
 * non-empty payload so they get one empty clear. Logout, leaving a level, dimension change, unload
 * and server stop each tear state down.
 */
package com.quarevik.gear;

import com.quarevik.QuareVik;
import com.quarevik.entity.DrakeFrostFog;
import com.quarevik.forge.event.EntityTickEvent;
import com.quarevik.forge.network.Packets;
import com.quarevik.item.HalberdCombatEvents;
import com.quarevik.network.VaelrimeGearFxPayload;
import com.quarevik.network.WhiteVeilPayload;
import com.quarevik.registry.SnowDrakeSounds;
import com.quarevik.registry.VaelrimeGearSounds;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * White Veil server authority.
 *
 * <p>A veil is a sphere around its caster that slows and chills hostile entities
 * inside it, lowers the caster's visibility to them, and buffs the caster's attack
 * and movement speed. Active veils are mirrored to nearby clients per level.
 */
@Mod.EventBusSubscriber(modid = "bestiary_unbound")
public final class WhiteVeil {
    private static final ResourceLocation SLOW_ID = QuareVik.id("white_veil_slow");

    // Applied to the caster while the veil lasts.
    private static final ResourceLocation ATTACK_ID = QuareVik.id("white_veil_attack_speed");
    private static final ResourceLocation MOVE_ID = QuareVik.id("white_veil_move_speed");
    /**
     * About -0.1 as a total multiplier, so an affected entity's final speed becomes roughly 0.9 of
     * its value.
     */
    private static final AttributeModifier SLOW = new AttributeModifier(SLOW_ID,
            -0.09999999999999998,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final AttributeModifier ATTACK = new AttributeModifier(ATTACK_ID,
            VaelrimeScytheTuning.ATTACK_SPEED_BONUS, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final AttributeModifier MOVE = new AttributeModifier(MOVE_ID,
            VaelrimeScytheTuning.MOVE_SPEED_BONUS, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    /** One active veil. */
    public record Veil(UUID owner, int entity, long started, long ends) {
        /**
         * Ticks elapsed since the cast; contains passes it to the sphere test.
         */
        public long age(long now) {
            return now - started;
        }
    }

    private static final class State {
        final Map<UUID, Veil> veils = new HashMap<>();
        /** Entities currently carrying the slow modifier (for clean removal). */
        final Set<UUID> touched = new HashSet<>();
        /** Players the payload was last sent to, to push the final clear. */
        final Set<UUID> observers = new HashSet<>();
    }

    /**
     * Weak keys let an unloaded level be collected; unload also removes it explicitly.
     */
    private static final Map<ServerLevel, State> LEVELS = new WeakHashMap<>();

    private WhiteVeil() {
    }

    /** Grant or refresh a caster's veil. Returns false when the caster is dead or spectating. */
    public static boolean cast(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return false;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // Putting a veil under the same owner replaces any existing one, so a recast restarts the
        // 600-tick span from now.
        State state = LEVELS.computeIfAbsent(level, ignored -> new State());
        state.veils.put(player.getUUID(), new Veil(player.getUUID(), player.getId(),
                now, now + 600L));
        LogUtils.getLogger().info("White Veil cast by {} at {} (tick {})",
                player.getGameProfile().getName(), player.blockPosition(), now);
        buff(player, true);
        // Sent at once so clients don't wait for the next 20-tick broadcast.
        send(level, state);
        // The last two arguments are the horizontal facing from the yaw: yaw 0 gives (0, 1), i.e.
        // +Z, and yaw 90 gives (-1, 0).
        VaelrimeGearFxPayload.sendNear(level, player.position(),
                VaelrimeGearFxPayload.bash(player, 3,
                        player.position(), -Math.sin(Math.toRadians(player.getYRot())),
                        Math.cos(Math.toRadians(player.getYRot()))));
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                VaelrimeGearSounds.VEIL_CAST.get(), SoundSource.PLAYERS, 1.6F, 1.0F);
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                SnowDrakeSounds.ULT_EXHALE.get(), SoundSource.PLAYERS, 1.2F, 1.35F);
        return true;
    }

    /** The active veil owned by this player, or null. */
    @Nullable
    public static Veil veil(Player player) {
        // Client levels never enter LEVELS, so a client-side call always gets null.
        if (!(player.level() instanceof ServerLevel level)) return null;
        State state = LEVELS.get(level);
        return state == null ? null : state.veils.get(player.getUUID());
    }

    public static boolean active(Player player) {
        return veil(player) != null;
    }

    /** End a caster's veil early. */
    public static void end(ServerPlayer player) {
        State state = LEVELS.get(player.serverLevel());
        // Nothing happens unless a veil was actually removed.
        if (state == null || state.veils.remove(player.getUUID()) == null) return;
        buff(player, false);
        // clean runs after removal so entities no longer under any hostile veil lose the slow; the
        // following send delivers the clear to former observers.
        clean(player.serverLevel(), state);
        send(player.serverLevel(), state);
    }

    /** Whether a world point is inside a veil's sphere centred on its player. */
    public static boolean contains(Veil veil, Player caster, Vec3 at, long now) {
        return WhiteVeilMath.contains(caster.getX(), caster.getY(), caster.getZ(),
                at.x, at.y, at.z, veil.age(now));
    }

    /** The first veil owned by another player that contains this entity and whose
     *  caster can harm it, or null. */
    @Nullable
    private static Veil hostileVeilAt(ServerLevel level, State state, LivingEntity body, long now) {
        // HashMap order, so when several veils qualify, which one counts as first is unspecified.
        for (Veil veil : state.veils.values()) {
            if (veil.owner.equals(body.getUUID())) continue; // a caster is never affected by their own veil
            Player caster = level.getPlayerByUUID(veil.owner);
            if (caster == null || !contains(veil, caster, body.position(), now)) continue;
            if (!HalberdCombatEvents.canHarm(caster, body)) continue;
            return veil;
        }
        return null;
    }

    private static void buff(Player player, boolean on) {
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_SPEED);
        AttributeInstance move = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (on) {
            // addOrUpdate makes repeated calls from the level tick replace the modifier rather
            // than stack it.
            if (attack != null) attack.addOrUpdateTransientModifier(ATTACK);
            if (move != null) move.addOrUpdateTransientModifier(MOVE);
        } else {
            if (attack != null) attack.removeModifier(ATTACK_ID);
            if (move != null) move.removeModifier(MOVE_ID);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent.Post event) {
        // Skipped while the level's tick manager isn't running normally, such as when ticks are
        // frozen, so veils neither expire nor rebroadcast then.
        if (!(event.level instanceof ServerLevel level) || !level.tickRateManager().runsNormally()) return;
        State state = LEVELS.get(level);
        if (state == null) return;
        long now = level.getGameTime();
        boolean changed = false;
        Iterator<Veil> it = state.veils.values().iterator();
        while (it.hasNext()) {
            Veil veil = it.next();
            Player caster = level.getPlayerByUUID(veil.owner);
            // A caster who can't be found in this level ends the veil without buff removal or
            // sound, since there is no entity to act on.
            if (caster == null || !caster.isAlive() || caster.isSpectator()
                    || now >= veil.ends) {
                it.remove();
                changed = true;
                if (caster != null) {
                    buff(caster, false);
                    level.playSound(null, caster.getX(), caster.getY() + 1.0, caster.getZ(),
                            VaelrimeGearSounds.VEIL_FADE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                continue;
            }
            // Re-apply the caster buff each tick while the veil lasts.
            buff(caster, true);
        }
        if (changed) clean(level, state);
        // Besides changes, a broadcast every 20 ticks refreshes each player's list, which depends
        // on distance and harm rules.
        if (changed || now % 20L == 0L) send(level, state);
        // Checked after send, which has already delivered any clear and trimmed observers, so a
        // state is dropped only once nobody still awaits one.
        if (state.veils.isEmpty() && state.touched.isEmpty()
                && state.observers.isEmpty()) {
            LEVELS.remove(level);
        }
    }

    // --- Exposure of entities to hostile veils. ---------------------------

    @SubscribeEvent
    public static void livingTick(EntityTickEvent.Pre event) {
        // Players are excluded here and handled by playerTick instead.
        if (event.getEntity() instanceof LivingEntity living && !(living instanceof Player)) {
            expose(living);
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent.Pre event) {
        expose(event.player);
    }

    private static void expose(LivingEntity living) {
        if (!(living.level() instanceof ServerLevel level)
                || !level.tickRateManager().runsNormally()) return;
        State state = LEVELS.get(level);
        if (state == null) return;
        long now = level.getGameTime();
        // Dead, spectating and creative entities count as uncovered, which strips a slow they
        // still carry.
        boolean eligible = living.isAlive() && !living.isSpectator()
                && !(living instanceof Player p && p.isCreative());
        Veil veil = eligible && !state.veils.isEmpty()
                ? hostileVeilAt(level, state, living, now) : null;
        AttributeInstance speed = living.getAttribute(Attributes.MOVEMENT_SPEED);
        if (veil == null) {
            // The modifier is removed only when the UUID was in touched, so untouched entities do
            // no attribute work.
            if (state.touched.remove(living.getUUID()) && speed != null) speed.removeModifier(SLOW_ID);
            return;
        }
        state.touched.add(living.getUUID());
        if (speed != null) speed.addOrUpdateTransientModifier(SLOW);
        // Chill the entity, capped just above its frost ceiling.
        int ceiling = DrakeFrostFog.frostCeiling(living);
        // Adds 3 frozen ticks per tick, capped at ceiling + 2: with ceiling 140 and 141 frozen it
        // becomes min(142, 144) = 142, after which the check fails. Powder snow is skipped.
        if (living.canFreeze() && !living.isInPowderSnow && !living.getInBlockState().is(Blocks.POWDER_SNOW)
                && living.getTicksFrozen() < ceiling + 2) {
            living.setTicksFrozen(Math.min(ceiling + 2, living.getTicksFrozen() + 3));
        }
        // A mob chasing a veiled caster that can harm it drops the target once
        // the caster is beyond 80% of its follow range.
        if (living instanceof Mob mob
                && mob.getTarget() instanceof Player chaseCaster) {
            Veil chased = state.veils.get(chaseCaster.getUUID());
            if (chased != null && contains(chased, chaseCaster, living.position(), now)
                    && HalberdCombatEvents.canHarm(chaseCaster, living)) {
                // E.g. follow range 16 gives reach 12.8 (163.84 squared); a caster 13 blocks away
                // (169) exceeds it and the target is dropped.
                double reach = mob.getAttributeValue(Attributes.FOLLOW_RANGE) * 0.8;
                if (mob.distanceToSqr(chaseCaster) > reach * reach) {
                    mob.setTarget(null);
                    // Brain-driven mobs keep their target in the ATTACK_TARGET memory, so clearing
                    // only setTarget would leave them chasing.
                    if (mob.getBrain().checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)) {
                        mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                    }
                }
            }
        }
    }

    /** Hostile onlookers inside the caster's veil see the caster less well. */
    @SubscribeEvent
    public static void visibility(LivingEvent.LivingVisibilityEvent event) {
        if (!(event.getEntity() instanceof Player caster)
                || !(event.getLookingEntity() instanceof LivingEntity looker)) return;
        if (!(caster.level() instanceof ServerLevel level)) return;
        State state = LEVELS.get(level);
        Veil veil = state == null ? null : state.veils.get(caster.getUUID());
        // Only onlookers inside the caster's own veil are affected.
        if (veil == null || !contains(veil, caster, looker.position(), level.getGameTime())) return;
        if (HalberdCombatEvents.canHarm(caster, looker)) {
            // Multiplies the visibility factor by 0.8 for onlookers the caster can harm.
            event.modifyVisibility(0.8);
        }
    }

    private static void clean(ServerLevel level, State state) {
        long now = level.getGameTime();
        // Iterates a copy because entries are removed from touched inside the loop.
        for (UUID id : new ArrayList<>(state.touched)) {
            if (level.getEntity(id) instanceof LivingEntity living) {
                if (hostileVeilAt(level, state, living, now) != null) continue;
                AttributeInstance speed = living.getAttribute(Attributes.MOVEMENT_SPEED);
                if (speed != null) speed.removeModifier(SLOW_ID);
                state.touched.remove(id);
            } else {
                state.touched.remove(id); // entity gone
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) end(player);
    }

    @SubscribeEvent
    public static void leftLevel(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)) return;
        AttributeInstance speed = living.getAttribute(Attributes.MOVEMENT_SPEED);
        // The slow is removed unconditionally, since the entity may not be in touched for this
        // level.
        if (speed != null) speed.removeModifier(SLOW_ID);
        State state = LEVELS.get(level);
        if (state != null) {
            state.touched.remove(living.getUUID());
            state.observers.remove(living.getUUID());
        }
        // A caster leaving the level loses their veil.
        if (living instanceof ServerPlayer player) end(player);
    }

    /** A dimension change ends the caster's veil in every level. */
    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Scans every level, since after the change the player's current level is the destination,
        // not where the veil was kept.
        for (Map.Entry<ServerLevel, State> e : LEVELS.entrySet()) {
            if (e.getValue().veils.remove(player.getUUID()) != null) {
                buff(player, false);
                send(e.getKey(), e.getValue());
            }
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) LEVELS.remove(level);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        LEVELS.clear();
    }

    // --- Payload: nearby veils per player. ---------------------------------

    private static void send(ServerLevel level, State state) {
        for (ServerPlayer player : level.players()) {
            // Only clients with the veil channel receive the payload.
            if (!Packets.hasChannel(player, WhiteVeilPayload.TYPE)) continue;
            List<WhiteVeilPayload.Entry> near = new ArrayList<>();
            for (Veil veil : state.veils.values()) {
                Player caster = level.getPlayerByUUID(veil.owner);
                // Only casters within 160 blocks.
                if (caster == null || caster.distanceToSqr(player) > 160.0 * 160.0) continue;
                // Flag veils whose caster can harm this player.
                boolean hostile = !caster.getUUID().equals(player.getUUID())
                        && HalberdCombatEvents.canHarm(caster, player);
                near.add(new WhiteVeilPayload.Entry(veil.owner, veil.entity,
                        veil.started, veil.ends, hostile));
                // At most 32 veils go into one player's payload.
                if (near.size() == 32) break;
            }
            // Send when non-empty, and once more (empty) when this player had
            // veils that just vanished, the clear.
            if (near.isEmpty() && !state.observers.contains(player.getUUID())) continue;
            Packets.sendToPlayer(player,
                    new WhiteVeilPayload(level.dimension().location(), near));
            if (near.isEmpty()) state.observers.remove(player.getUUID());
            else state.observers.add(player.getUUID());
        }
        // Drops observers no longer in this level, who could not receive a clear here.
        state.observers.removeIf(id -> level.getPlayerByUUID(id) == null);
    }
}
