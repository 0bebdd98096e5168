/*
 * Runs a server-side shield bash that either raises an ice rampart ahead of a player who is using
 * a VaelrimeShieldItem, or hurls the rampart that player already owns. Each player's progress
 * lives in a State in STATES: bash schedules a rise, and the server tick places the wall when its
 * time comes. The tick also clears walls that vanished and flights that ended, and drops idle
 * entries. RimewallCasts is the durable ledger kept alongside this map: every step (begin, risen,
 * hurled, finish) is recorded there, and recover rebuilds an empty State from it. Shield items in
 * inventories and on the ground are synchronized with that ledger each tick.
 */
package com.quarevik.gear;

import com.quarevik.entity.DrakeIceBox;
import com.quarevik.entity.DrakeIceField;
import com.quarevik.entity.DrakeIceSlideEntity;
import com.quarevik.forge.event.EntityTickEvent;
import com.quarevik.item.HalberdCombatEvents;
import com.quarevik.item.VaelrimeShieldItem;
import com.quarevik.network.DrakeIcePayload;
import com.quarevik.network.VaelrimeGearFxPayload;
import com.quarevik.registry.ModDamageTypes;
import com.quarevik.registry.ModDataComponents;
import com.quarevik.registry.SnowDrakeSounds;
import com.quarevik.registry.VaelrimeGearSounds;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bestiary_unbound")
public final class Rimewall {

    /** What a bash did. */
    public enum Outcome { RAISED, HURLED, FIZZLED, IGNORED }

    /**
     * Per-player working state, held only in memory; the ledger entry named by castId is what
     * persists.
     */
    private static final class State {
        /**
         * Compared by identity with the player's current level; a mismatch (including null on
         * first use) resets the rest of the state.
         */
        ServerLevel level;
        /** The valid wall this player owns (0 = none). */
        long wallId;
        /** Gametime the pending wall rises, or -1 when no raise is scheduled. */
        long riseAt = -1;
        /**
         * Anchor, yaw and seed are captured at raise time so that rise places exactly the box the
         * cold line previewed, with the same seed the clients received.
         */
        BlockPos riseAnchor;
        float riseYaw;
        int riseSeed;
        /** The durable cast tracking everything above. */
        @Nullable UUID castId;
        /** A wall in flight on the player's behalf. */
        @Nullable RimewallFlight flight;
        /** Gametime of the last bash, to ignore double-fires. */
        long lastBash = Long.MIN_VALUE;
    }

    /**
     * Keyed by player UUID and touched only from server event handlers; tick removes an entry once
     * it is idle and the player is no longer in that level.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private Rimewall() {}

    /**
     * Public entry point; delegates to bashOnce and logs the outcome at debug level.
     */
    public static Outcome bash(ServerPlayer player) {
        Outcome who = bashOnce(player);
        LogUtils.getLogger().debug("Rimewall bash by {}: {}", player.getGameProfile().getName(), who);
        return who;
    }

    /**
     * Checks run in a fixed order: use of the shield, debounce, ledger dimension, state reset,
     * recovery, then hurl or raise.
     */
    private static Outcome bashOnce(ServerPlayer player) {
        // The bash only means something with the hand up.
        if (!player.isAlive() || player.isSpectator() || !player.isUsingItem()) return Outcome.IGNORED;
        ItemStack shield = player.getUseItem();
        if (!(shield.getItem() instanceof VaelrimeShieldItem)) return Outcome.IGNORED;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // Sync the held shield with the cast ledger first.
        RimewallCasts.synchronize(shield, level);
        // Created on demand, so even a bash that ends up ignored or fizzled leaves an entry
        // behind.
        State s = STATES.computeIfAbsent(player.getUUID(), u -> new State());
        // The sentinel test avoids now - Long.MIN_VALUE overflowing to a negative value that would
        // pass as "too soon". Example: lastBash 100 ignores a bash at 104 (gap 4) and accepts one
        // at 105; an ignored bash does not move lastBash.
        if (s.lastBash != Long.MIN_VALUE && now - s.lastBash < 5L) return Outcome.IGNORED;
        s.lastBash = now;
        RimewallCasts.Cast savedCast = RimewallCasts.get(level.getServer()).active(player.getUUID());
        // A cast recorded in another dimension fizzles the bash before the local state is reset.
        if (savedCast != null && !savedCast.dimension.equals(level.dimension())) return fizzle(player);
        if (s.level != level) {
            // Dimension crossing: the old wall's ice lives there; just forget it.
            s.level = level;
            s.wallId = 0;
            s.riseAt = -1;
            s.flight = null;
            s.castId = null;
        }
        // Recovery comes after the reset so that a fresh State can adopt the ledger's cast; the
        // ledger is then read again because recover may have begun a cast.
        recover(player, s);
        savedCast = RimewallCasts.get(level.getServer()).active(player.getUUID());
        // The ledger says a wall is flying but no flight is tracked in memory, so nothing can be
        // hurled or raised.
        if (savedCast != null && savedCast.flying && s.flight == null) return fizzle(player);

        DrakeIceField field = DrakeIceField.get(level);
        DrakeIceField.Formation wall = s.wallId == 0 ? null : field.formation(s.wallId);
        // A formation owned by another player is treated as no wall at all.
        if (wall != null && !wall.owner.equals(player.getUUID())) wall = null;

        // Already flying (or about to rise): the bash is inert.
        if (s.flight != null || s.riseAt >= 0) return fizzle(player);

        if (wall != null) {
            // Hurl: it must still stand and be within reach of your hand.
            if (!wall.standing() || distanceTo(wall.box(), player) > 6.0) {
                return fizzle(player);
            }
            return hurl(player, s, wall) ? Outcome.HURLED : fizzle(player);
        }
        // Raise: needs the shield's cooldown closed and a legal spot ahead.
        s.wallId = 0;
        RimewallCasts casts = RimewallCasts.get(level.getServer());
        if (savedCast != null && savedCast.wallId != 0L) {
            casts.finish(savedCast.id, now + 240L);
            RimewallCasts.synchronize(shield, level);
        }
        // Readiness is judged on the resynced shield against the current game time.
        if (!VaelrimeShieldItem.ready(shield, now)) return fizzle(player);
        return raise(player, s, shield) ? Outcome.RAISED : fizzle(player);
    }

    /** The live wall this player owns, or null. */
    @Nullable
    public static DrakeIceField.Formation wall(ServerPlayer player) {
        // Fills in the level on first use so recover has a dimension to match; the null return
        // covers the other-dimension case and the no-wall case.
        State s = STATES.computeIfAbsent(player.getUUID(), id -> new State());
        if (s.level == null) s.level = player.serverLevel();
        recover(player, s);
        if (s.level != player.serverLevel() || s.wallId == 0L) return null;
        return DrakeIceField.get(player.serverLevel()).formation(s.wallId);
    }

    /**
     * Rebuild this player's state from the cast ledger, adopting a legacy rampart
     * as a new cast when none is recorded.
     */
    private static void recover(ServerPlayer player, State s) {
        // A pending rise or live flight means the in-memory state is newer than the ledger, so it
        // is kept as is.
        if (s.riseAt >= 0 || s.flight != null) return;
        RimewallCasts casts = RimewallCasts.get(player.server);
        RimewallCasts.Cast cast = casts.active(player.getUUID());
        if (cast == null) {
            // Legacy adoption: with no cast on record, the first rampart the player occupies is
            // taken over.
            var legacy = DrakeIceField.get(player.serverLevel()).occupying(player.getUUID()).stream()
                    .filter(w -> w.kind == DrakeIceField.Kind.RAMPART)
                    .findFirst().orElse(null);
            if (legacy == null) return;
            // A shield counts as the original only if it has no cast component and its ready time
            // equals expiry + 240 exactly; otherwise the cast begins with a null shield.
            long reservation = legacy.expiresAt() + 240L;
            ItemStack original = null;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.getItem() instanceof VaelrimeShieldItem
                        && !stack.has(ModDataComponents.RIMEWALL_CAST.get())
                        && VaelrimeShieldItem.readyAt(stack) == reservation) {
                    original = stack;
                    break;
                }
            }
            // Begun with -1 as the rise time because the wall already stands, then marked risen
            // with the legacy wall's id.
            cast = casts.begin(player.getUUID(), player.serverLevel(), original, -1L, reservation);
            casts.risen(cast.id, legacy.id);
        }
        // A cast in another dimension leaves the State untouched.
        if (!cast.dimension.equals(player.serverLevel().dimension())) return;
        s.level = player.serverLevel();
        s.castId = cast.id;
        s.wallId = cast.wallId;
    }

    /** True while a wall the player hurled is still mid-flight. */
    public static boolean inFlight(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        return s != null && s.flight != null && !s.flight.ended();
    }

    /** Distance to the wall box from a point at half the player's (or the wall's, if lower) height. */
    private static double distanceTo(DrakeIceBox box, Player player) {
        // Example: for a 1.8-tall player and a 3-tall wall the point is 0.9 above the feet; a
        // 1-tall wall lowers it to 0.5.
        Vec3 eye = player.position().add(0, Math.min(player.getBbHeight(), box.height()) * 0.5, 0);
        return box.closest(eye).distanceTo(eye);
    }

    // Raise

    private static boolean raise(ServerPlayer player, State s, ItemStack shield) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        DrakeIceField field = DrakeIceField.get(level);
        float yaw = RimewallMath.rampartYaw(player.getYRot());
        // f holds the x and z components of the facing direction, used to step out along it.
        double[] f = RimewallMath.facing(player.getYRot());
        // Offsets are tried in order and the first legal one wins; if none fits, raise returns
        // false and the caller fizzles.
        for (double d : VaelrimeShieldTuning.WALL_OFFSETS) {
            BlockPos anchor = ground(level, new Vec3(
                    player.getX() + f[0] * d, player.getY(), player.getZ() + f[1] * d));
            // Ground more than 2.6 blocks above or below the player's feet is skipped.
            if (anchor == null || Math.abs(anchor.getY() - player.getY()) > 2.6) continue;
            DrakeIceBox box = DrakeIceField.box(DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X, yaw);
            // A box that would overlap the player (with a 0.05 margin) is skipped, so the wall
            // never rises inside its caster.
            if (box.bounds().inflate(0.05).intersects(player.getBoundingBox())) continue;
            // Expiry covers the 3-tick rise delay plus the 200-tick life, matching the now + 200
            // that rise later passes as the expiry.
            long expiry = now + 3L + 200L;
            if (!field.canPlace(player.getUUID(), DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X,
                    yaw, player.blockPosition(), expiry, true)) continue;
            // Legal: put up the visible line from the rim now, raise the wall as it lands.
            s.riseAt = now + 3L;
            s.riseAnchor = anchor.immutable();
            s.riseYaw = yaw;
            s.riseSeed = level.random.nextInt();
            // The rim point sits 0.8 blocks ahead at foot height; effects and sounds start there.
            Vec3 rim = new Vec3(player.getX() + f[0] * 0.8, player.getY(), player.getZ() + f[1] * 0.8);
            // Sent to clients within 64 blocks with riseAt and the seed, so the preview line lands
            // when the server places the wall.
            DrakeIcePayload.sendNear(level, rim, 64,
                    DrakeIcePayload.coldLine(DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X, rim, s.riseAt, s.riseSeed)
                            .withYaw(yaw));
            VaelrimeGearFxPayload.sendNear(level, rim,
                    VaelrimeGearFxPayload.bash(player, 0, rim, f[0], f[1]));
            // The reservation is the wall's life plus its cooldown. Example: at now = 1000, riseAt
            // = 1003 and the shield is reserved until 1443.
            s.castId = RimewallCasts.get(level.getServer()).begin(
                    player.getUUID(), level, shield,
                    s.riseAt, s.riseAt + 200L + 240L).id;
            play(level, rim, VaelrimeGearSounds.BASH.get(), 1.2f, 0.9f);
            play(level, rim, SnowDrakeSounds.COLD_LINE.get(), 1.4f, 1.2f);
            return true;
        }
        return false;
    }

    /** The first air or snow cell over a sturdy floor, searched from two above to three below. */
    @Nullable
    static BlockPos ground(ServerLevel level, Vec3 at) {
        // The column is sampled half a block above the given height, then the loop checks six
        // cells from two above to three below; a cell is skipped when it or the one beneath it is
        // in an unloaded chunk.
        BlockPos column = BlockPos.containing(at.x, at.y + 0.5, at.z);
        for (int y = 2; y >= -3; y--) {
            BlockPos cell = column.offset(0, y, 0);
            if (!level.hasChunkAt(cell) || !level.hasChunkAt(cell.below())) continue;
            BlockState surface = level.getBlockState(cell);
            if ((surface.isAir() || surface.is(Blocks.SNOW))
                    && level.getBlockState(cell.below()).isFaceSturdy(level, cell.below(), Direction.UP)) {
                return cell.immutable();
            }
        }
        return null;
    }

    /** The scheduled rise time has come: the wall is placed now. */
    private static void rise(ServerPlayer player, State s) {
        // Uses the level stored at raise time rather than the player's current level.
        ServerLevel level = s.level;
        long now = level.getGameTime();
        BlockPos anchor = s.riseAnchor;
        float yaw = s.riseYaw;
        // Cleared first so that tick cannot retrigger the rise, whether or not placement succeeds.
        s.riseAt = -1;
        DrakeIceBox box = DrakeIceField.box(DrakeIceField.Kind.RAMPART, anchor, Direction.Axis.X, yaw);
        // The rising face shoves whoever stands in its path.
        Vec3 away = box.across();
        // After the flip, away has a non-negative dot product with the vector from the player to
        // the base, so it points from the caster through the wall.
        if (away.dot(box.base().subtract(player.position())) < 0) away = away.scale(-1);
        // Only horizontal padding is added; the local-space test below then trims the candidates
        // to the box's length and thickness.
        AABB on = box.bounds().inflate(0.35, 0.0, 0.35);
        for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class, on,
                e -> e.isAlive() && !e.isSpectator())) {
            double[] l = box.local(body.position());
            if (Math.abs(l[0]) > box.halfLength() + 0.4 || Math.abs(l[2]) > box.halfThick() + 0.45) continue;
            // A foe is anyone except the caster whom canHarm allows, excluding creative or
            // spectator players.
            boolean foe = !body.getUUID().equals(player.getUUID())
                    && HalberdCombatEvents.canHarm(player, body)
                    && !(body instanceof Player p && (p.isCreative() || p.isSpectator()));
            // Foes are thrown away from the caster; everyone else, the caster included, is pushed
            // out the side of the wall they stand on.
            Vec3 out = foe ? away : box.across().scale(l[2] >= 0 ? 1 : -1);
            // Example: knockback resistance 0.4 gives keep = 0.6, so the horizontal push is 0.7 ×
            // 0.6 = 0.42; resistance of 1 or more leaves only the vertical lift.
            double keep = Math.max(0, 1 - body.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            if (foe) {
                // Reset so the 4 damage lands even if the target was hit moments ago.
                body.invulnerableTime = 0;
                body.hurt(ModDamageTypes.rampartSource(level, player, box.base()), 4f);
            }
            body.setDeltaMovement(out.x * 0.7 * keep, foe ? 0.55 : 0.3, out.z * 0.7 * keep);
            // Marks the velocity change so it is sent to clients.
            body.hurtMarked = true;
            body.hasImpulse = true;
        }
        DrakeIceField field = DrakeIceField.get(level);
        DrakeIceField.Formation formation = field.placeFormation(player.getUUID(), DrakeIceField.Kind.RAMPART,
                anchor, Direction.Axis.X, yaw, player.blockPosition(), -1L, now + 200L,
                s.riseSeed, 8);
        Vec3 base = box.base();
        // Placement failed: clients get a FAILED collapse, and the cast is finished at now with no
        // cooldown added.
        if (formation == null) {
            DrakeIcePayload.sendNear(level, base, 64, DrakeIcePayload.collapse(0L, DrakeIceField.Kind.RAMPART,
                    anchor, Direction.Axis.X, DrakeIceField.Cause.FAILED.ordinal(), s.riseSeed).withYaw(yaw));
            play(level, base.add(0, 1, 0), SnowDrakeSounds.COLLAPSE.get(), 1.4f, 1.1f);
            RimewallCasts.get(level.getServer()).finish(s.castId, now);
            return;
        }
        s.wallId = formation.id;
        // The ledger learns the wall id so that recover can restore it later.
        RimewallCasts.get(level.getServer()).risen(s.castId, formation.id);
        play(level, base.add(0, 1, 0), SnowDrakeSounds.RISE.get(), 2.2f, 0.95f);
        play(level, base.add(0, 1.5, 0), SnowDrakeSounds.RISE_CRYSTAL.get(), 1.6f, 1.0f);
        play(level, base, SnowDrakeSounds.RISE_SNOW.get(), 1.4f, 1.0f);
    }

    // Hurl

    private static boolean hurl(ServerPlayer player, State s, DrakeIceField.Formation wall) {
        ServerLevel level = player.serverLevel();
        Vec3 c = wall.base();
        Vec3 look = player.getLookAngle();
        // The launch direction combines the wall's yaw, the player's horizontal look and the
        // offset from player to wall base.
        double[] dir = RimewallMath.launch(wall.yaw, look.x, look.z,
                c.x - player.getX(), c.z - player.getZ());
        Vec3 heading = new Vec3(dir[0], 0, dir[1]);
        // The flight carries the castId so that flightEnded can match it against the owner's
        // current cast.
        RimewallFlight flight = new RimewallFlight(player, s.castId);
        DrakeIceBox box = wall.box();
        // The struck point is the wall's closest point to 1.1 blocks above the player's feet, used
        // only for effects.
        Vec3 struck = box.closest(player.position().add(0, 1.1, 0));
        DrakeIceSlideEntity slide = DrakeIceSlideEntity.hurl(level, player, wall, heading,
                1.25, flight);
        // A null slide leaves wallId and flight untouched, and the caller fizzles.
        if (slide == null) return false;
        flight.track(slide);
        // The wall is no longer standing and owned; from here only the flight tracks it.
        s.wallId = 0;
        s.flight = flight;
        RimewallCasts.get(level.getServer()).hurled(s.castId);
        VaelrimeGearFxPayload.sendNear(level, struck,
                VaelrimeGearFxPayload.bash(player, 1, struck, heading.x, heading.z));
        play(level, struck, VaelrimeGearSounds.HURL.get(), 1.6f, 1.0f);
        play(level, struck, SnowDrakeSounds.IMPACT.get(), 2.0f, 0.9f);
        play(level, struck, SnowDrakeSounds.CRACK.get(), 1.6f, 1.1f);
        return true;
    }

    /**
     * The hurled wall's flight is over: clear it from the owner's state and finish
     * the cast with the rebound cooldown.
     */
    static void flightEnded(UUID owner, ServerLevel level, @Nullable UUID castId) {
        State s = STATES.get(owner);
        // The flight is cleared only when its cast is still the current one, so a stale flight
        // cannot wipe a newer cast's state; the ledger is finished with the 240-tick rebound
        // either way.
        if (s != null && Objects.equals(s.castId, castId)) s.flight = null;
        if (castId != null) RimewallCasts.get(level.getServer()).finish(castId, level.getGameTime() + 240);
    }

    // Fizzle

    private static Outcome fizzle(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        double[] f = RimewallMath.facing(player.getYRot());
        // Effects play 0.8 blocks ahead at chest height; bash payload types 0, 1 and 2 are sent by
        // raise, hurl and fizzle respectively.
        Vec3 at = player.position().add(f[0] * 0.8, 1.0, f[1] * 0.8);
        VaelrimeGearFxPayload.sendNear(level, at,
                VaelrimeGearFxPayload.bash(player, 2, at, f[0], f[1]));
        play(level, at, VaelrimeGearSounds.FIZZLE.get(), 0.9f, 1.0f);
        return Outcome.FIZZLED;
    }

    /**
     * A null player in playSound means every nearby client hears it, the caster included.
     */
    private static void play(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // Pitch jittered by up to 5% either way.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume,
                pitch * (0.95F + level.random.nextFloat() * 0.1F));
    }

    // Ticks

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent.Post event) {
        RimewallCasts casts = RimewallCasts.get(event.getServer());
        Iterator<Map.Entry<UUID, State>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, State> e = it.next();
            State s = e.getValue();
            // States without a level, or from a different server instance, are left alone.
            if (s.level == null || s.level.getServer() != event.getServer()) continue;
            // Frozen or stepped tick rates pause rises and cleanup, since game time is not
            // advancing normally.
            if (!s.level.tickRateManager().runsNormally()) continue;
            long now = s.level.getGameTime();
            // getPlayerByUUID searches only this level, so a player who is offline or in another
            // dimension reads as null.
            ServerPlayer player = s.level.getPlayerByUUID(e.getKey()) instanceof ServerPlayer p ? p : null;
            if (s.riseAt >= 0 && now >= s.riseAt) {
                // A rise due for a dead or absent player is cancelled, and its cast is finished at
                // now without a cooldown.
                if (player != null && player.isAlive()) rise(player, s);
                else {
                    s.riseAt = -1;
                    casts.finish(s.castId, now);
                }
            }
            // A wall that left the field (decayed or broken) starts the 240-tick cooldown.
            if (s.wallId != 0 && DrakeIceField.get(s.level).formation(s.wallId) == null) {
                s.wallId = 0;
                casts.finish(s.castId, now + 240L);
            }
            // The slide is gone but the flight never reported an end, so it is told it was lost.
            if (s.flight != null && !s.flight.ended() && !s.flight.alive()) {
                s.flight.lost();
            }
            if (s.flight != null && s.flight.ended()) s.flight = null;
            // Only fully idle entries whose player is absent from the level are dropped.
            if (s.wallId == 0 && s.riseAt < 0 && s.flight == null && player == null) it.remove();
        }
        // The predicate reports which cast ids still have a pending rise or a live flight in
        // memory.
        casts.reconcile(event.getServer(), id -> STATES.values().stream().anyMatch(s ->
                id.equals(s.castId) && (s.riseAt >= 0 || s.flight != null && !s.flight.ended())));
        // Every shield in every online inventory is resynced each tick, so held items follow
        // ledger changes.
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.getItem() instanceof VaelrimeShieldItem) RimewallCasts.synchronize(stack, player.serverLevel());
            }
        }
    }

    @SubscribeEvent
    public static void droppedTick(EntityTickEvent.Pre event) {
        // Only dropped shields that carry a cast component are synchronized.
        if (event.getEntity() instanceof ItemEntity item
                && item.level() instanceof ServerLevel level
                && item.getItem().getItem() instanceof VaelrimeShieldItem
                && item.getItem().has(ModDataComponents.RIMEWALL_CAST.get())) {
            // Synchronized on a copy; setItem is called only when components changed, which avoids
            // needless item updates.
            ItemStack updated = item.getItem().copy();
            RimewallCasts.synchronize(updated, level);
            if (!ItemStack.isSameItemSameComponents(item.getItem(), updated)) item.setItem(updated);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A wall that is mid-rise does not survive logging out; it just never comes.
        // The wall that already stands is left to decay on its own.
        State s = STATES.get(event.getEntity().getUUID());
        // The cast is finished at current game time, with no cooldown added.
        if (s != null && s.riseAt >= 0) {
            s.riseAt = -1;
            if (s.level != null) RimewallCasts.get(s.level.getServer()).finish(s.castId, s.level.getGameTime());
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // STATES is static and outlives the server, so it is emptied when the server stops.
        STATES.clear();
    }
}
