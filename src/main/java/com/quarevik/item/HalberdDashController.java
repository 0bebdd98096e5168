/*
 * Runs the halberd's server-side dash: start validates the player and held stack, records a Dash
 * in ACTIVE, plants the first crystal, sets the cooldown and sends the client a payload carrying
 * the cast id, tick count and horizontal direction. Each server tick, advance measures how far the
 * player actually moved since the last tick, rejects implausible or blocked movement, damages
 * targets swept along that segment and plants crystals at fixed spacing. A dash ends through
 * finish, which arms the crystal trail in sequence, or through cancel, which discards the
 * crystals. Either way the client gets a zero-tick payload for the same cast id.
 */
package com.quarevik.item;

import com.quarevik.combat.CrystalErosionService;
import com.quarevik.combat.DamageContactResolver;
import com.quarevik.combat.ShieldCrystalService;
import com.quarevik.entity.GroundCrystalEntity;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.HalberdDashPayload;
import com.quarevik.registry.ModAttachments;
import com.quarevik.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bestiary_unbound")
public final class HalberdDashController {
    /**
     * Keys are held weakly, so an entry goes away once its player object is otherwise unreachable;
     * at most one dash per player.
     */
    private static final Map<ServerPlayer, Dash> ACTIVE = new WeakHashMap<>();
    private HalberdDashController() {}

    public static boolean canStart(Player player) {
        return player.isAlive() && !player.isSpectator() && !player.isPassenger()
                && !player.isFallFlying() && !player.isInWaterOrBubble() && !player.isInLava();
    }

    /**
     * The stack must be the main-hand instance itself, so a copy or an off-hand halberd is
     * refused.
     */
    public static boolean start(ServerPlayer player, ItemStack stack) {
        if (!(stack.getItem() instanceof LithaculeusHalberdItem) || stack != player.getMainHandItem()
                || !canStart(player) || ACTIVE.containsKey(player)
                || player.getCooldowns().isOnCooldown(stack.getItem())) return false;
        Vec3 look = player.getLookAngle();
        // Only the horizontal part of the look vector is kept; looking almost straight up or down
        // leaves a short vector that the next check rejects.
        Vec3 dir = new Vec3(look.x, 0, look.z).normalize();
        if (dir.lengthSqr() < .5) return false;
        Dash dash = new Dash(player.serverLevel(), stack, dir, player.position());
        ACTIVE.put(player, dash);
        // The first crystal goes at the starting position, so it counts toward MAX_CRYSTALS before
        // any movement.
        plant(player, dash, player.position());
        player.getCooldowns().addCooldown(stack.getItem(), HalberdTuning.COOLDOWN_TICKS);
        stack.hurtAndBreak(3, player, EquipmentSlot.MAINHAND);
        Packets.sendToPlayer(player, new HalberdDashPayload(dash.castId,
                HalberdTuning.DASH_TICKS, dir.x, dir.z));
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 1, .80F);
        return true;
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent.Post event) {
        // Iterates a copy because advance can remove entries through cancel or finish while the
        // loop runs.
        for (ServerPlayer player : List.copyOf(ACTIVE.keySet())) {
            if (player.serverLevel().getServer() == event.getServer()) advance(player);
        }
    }

    private static void advance(ServerPlayer player) {
        Dash dash = ACTIVE.get(player);
        if (dash == null) return;
        // Changing level, swapping the held stack, mounting or dying ends the dash and removes its
        // crystals.
        if (!player.isAlive() || player.isSpectator() || player.serverLevel() != dash.level
                || player.getMainHandItem() != dash.stack || player.isPassenger()) {
            cancel(player);
            return;
        }
        Vec3 start = dash.previous;
        Vec3 end = player.position();
        double step = end.subtract(start).horizontalDistance();
        // The total budget is DASH_SPEED × DASH_TICKS = 10.8 blocks; remaining is what is still
        // unspent.
        double remaining = HalberdTuning.DASH_SPEED * HalberdTuning.DASH_TICKS - dash.travelled;
        // Movement more than 0.6 past the budget, a vertical jump over 6 blocks, an unloaded chunk
        // or a blocked path cancels the dash instead of clipping it.
        if (step > remaining + .6 || Math.abs(end.y - start.y) > 6
                || !dash.level.hasChunkAt(player.blockPosition())
                || !clearMovementSegment(player, start, end)) { cancel(player); return; }
        // Slight overshoot is clipped to the budget: remaining 1.0 with step 1.4 gives ratio about
        // 0.714, so end moves back and step becomes 1.0.
        if (step > remaining && step > 0) {
            double ratio = Math.max(0, remaining) / step;
            end = start.lerp(end, ratio);
            step = Math.max(0, remaining);
        }
        if (step > .001) hitAlongSegment(player, dash, start, end);
        // The first crystal falls at the distance still owed since the last one; with sinceCrystal
        // 0.5 and step 3, one crystal is planted at 1.5 and the next would fall at 3.5, past the
        // segment.
        for (double d = HalberdTuning.CRYSTAL_SPACING - dash.sinceCrystal; d <= step + 1.0e-6
                && dash.crystals.size() < HalberdTuning.MAX_CRYSTALS;
                d += HalberdTuning.CRYSTAL_SPACING) {
            plant(player, dash, start.lerp(end, d / step));
        }
        // Carries the leftover forward; in the example above (0.5 + 3) % 2 = 1.5, which is the
        // distance from the crystal at 1.5 to the segment end.
        dash.sinceCrystal = (dash.sinceCrystal + step) % HalberdTuning.CRYSTAL_SPACING;
        dash.travelled += step;
        // Uses the real position, not the clipped end, as the start of the next segment.
        dash.previous = player.position();
        // Ends after 40 ticks, on a client completion report, or once the budget is used up within
        // 0.001.
        if (++dash.ticks >= 40
                || dash.complete || dash.travelled >= HalberdTuning.DASH_SPEED
                * HalberdTuning.DASH_TICKS - .001) finish(player, dash);
    }

    private static boolean clearMovementSegment(ServerPlayer player, Vec3 start,
                                                Vec3 end) {
        // Samples about every 0.35 blocks but only at interior points; a 1.35-block segment gives
        // 4 steps and checks 3 positions.
        int steps = Math.max(1, (int)Math.ceil(start.distanceTo(end) / .35));
        for (int i = 1; i < steps; i++) {
            // Moves the current box to the sample point and shrinks it slightly so boxes that
            // merely touch blocks still pass.
            AABB box = player.getBoundingBox()
                    .move(start.lerp(end, (double)i / steps).subtract(player.position()))
                    .deflate(.04);
            if (!player.serverLevel().noCollision(player, box)) return false;
        }
        return true;
    }

    private static void hitAlongSegment(ServerPlayer player, Dash dash, Vec3 start,
                                        Vec3 end) {
        // Widens by half the player's width plus 0.35 so targets brushing the player's side are
        // caught.
        double expand = player.getBbWidth() * .5 + .35;
        AABB sweep = new AABB(start, end).inflate(expand, player.getBbHeight() + .1, expand);
        for (LivingEntity target : dash.level.getEntitiesOfClass(LivingEntity.class, sweep,
                entity -> entity.isAlive() && !entity.isSpectator()
                        && HalberdCombatEvents.canHarm(player, entity))) {
            if (dash.hitTargets.contains(target.getUUID())) continue;
            AABB body = target.getBoundingBox();
            // Growing the target box by the player's size turns the test into a segment test on
            // the player's feet position: the segment hitting this box means the bodies
            // overlapped.
            AABB expanded = new AABB(body.minX - expand, body.minY - player.getBbHeight() - .1,
                    body.minZ - expand, body.maxX + expand, body.maxY + .1, body.maxZ + expand);
            // If the segment already starts inside, the hit is at start; otherwise it is where the
            // segment first enters the box.
            Vec3 hit = expanded.contains(start) ? start
                    : expanded.clip(start, end).orElse(null);
            if (hit == null) continue;
            Vec3 source = hit.add(0, player.getBbHeight() * .5, 0);
            Vec3 center = target.getBoundingBox().getCenter();
            // Requires clear line of sight from the player's mid-height at the hit point to the
            // target's centre; any solid block stops the hit.
            if (dash.level.clip(new ClipContext(source, center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType()
                    != HitResult.Type.MISS) continue;
            DamageSource damage = ModDamageTypes.dashSource(dash.level, player, source);
            if (target.isInvulnerableTo(damage)) continue;
            var contact = DamageContactResolver.hurt(target, damage,
                    HalberdTuning.DASH_DAMAGE);
            if (!contact.accepted()) continue;
            boolean shieldBlocked = contact.shieldBlocked();
            // Recorded only once damage was accepted, so a rejected hit may be tried again on a
            // later tick, but each target takes damage at most once per dash.
            dash.hitTargets.add(target.getUUID());
            if (shieldBlocked) {
                var shield = ShieldCrystalService.activeShield(target);
                if (!shield.isEmpty()) {
                    ShieldCrystalService.applySaturationOverload(target,
                            ShieldCrystalService.recordBlockedCrystalContact(
                                    shield, 1, dash.level.getGameTime()));
                }
            } else if (target.isAlive()) {
                CrystalErosionService.applyTail(target,
                        ModAttachments.CRYSTAL_EROSION.get(), dash.level.getGameTime(), 1);
            }
        }
    }

    private static void plant(ServerPlayer player, Dash dash, Vec3 position) {
        GroundCrystalEntity crystal = GroundCrystalEntity.createWeaponTrail(dash.level,
                player.getUUID(), position, dash.level.getGameTime());
        // The crystal is tracked only if it was created and actually added to the level.
        if (crystal != null && dash.level.addFreshEntity(crystal)) dash.crystals.add(crystal);
    }

    private static void finish(ServerPlayer player, Dash dash) {
        ACTIVE.remove(player); stopClient(player, dash);
        // Arming is staggered by CHAIN_INTERVAL: six crystals arm at now, +2, +4, +6, +8 and +10
        // ticks, in the order they were planted.
        for (int i = 0; i < dash.crystals.size(); i++) {
            dash.crystals.get(i).armWeaponTrail(dash.level.getGameTime()
                    + i * HalberdTuning.CHAIN_INTERVAL);
        }
    }

    private static void cancel(ServerPlayer player) {
        // Safe to call twice or for a player with no dash; the second call finds no entry and
        // returns.
        Dash dash = ACTIVE.remove(player);
        if (dash == null) return;
        dash.crystals.forEach(Entity::discard);
        stopClient(player, dash);
    }

    private static void stopClient(ServerPlayer player, Dash dash) {
        // Skips the stop message once the connection is closed, as on logout.
        if (player.connection != null && player.connection.getConnection().isConnected()) {
            Packets.sendToPlayer(player, new HalberdDashPayload(dash.castId, 0, 0, 0));
        }
    }

    /**
     * Ignores a report whose cast id belongs to an earlier dash, so an old message cannot end a
     * newer one.
     */
    public static void complete(ServerPlayer player, UUID castId) {
        Dash dash = ACTIVE.get(player);
        if (dash != null && dash.castId.equals(castId)) dash.complete = true;
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    private static final class Dash {
        final ServerLevel level; final ItemStack stack; final Vec3 direction;
        final UUID castId = UUID.randomUUID();
        final List<GroundCrystalEntity> crystals = new ArrayList<>();
        final Set<UUID> hitTargets = new HashSet<>();
        int ticks; double sinceCrystal; double travelled; boolean complete; Vec3 previous;
        Dash(ServerLevel level, ItemStack stack, Vec3 direction, Vec3 position) {
            this.level = level; this.stack = stack; this.direction = direction; previous = position;
        }
    }
}
