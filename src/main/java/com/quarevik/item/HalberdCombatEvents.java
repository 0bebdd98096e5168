/*
 * Server-side Forge listeners that add crystal effects to halberd hits. An attack records which
 * entity the player clicked and on which tick, and `primary` uses that to tell the clicked target
 * from other entities hit on the same tick. On damage, a seeding blow adds an erosion stack, while
 * a shattering blow queues the target in `PENDING_FRACTURES`; at the end of the server tick
 * `fracture` applies the bonus damage with knockback cancelled through the shared `fracturing`
 * field. On a shield block, the same blow kinds seed or break crystals on the shield, and a break
 * queues the shield to be disabled on the holder's next entity tick.
 */
package com.quarevik.item;

import com.quarevik.combat.CrystalErosionService;
import com.quarevik.combat.CrystalErosionState;
import com.quarevik.combat.CrystalGrammar;
import com.quarevik.combat.DamageContactResolver;
import com.quarevik.combat.ErosionFractureFeedback;
import com.quarevik.combat.ShatterPipeline;
import com.quarevik.combat.ShieldCrystalService;
import com.quarevik.combat.ShieldCrystalState;
import com.quarevik.forge.attachment.AttachmentType;
import com.quarevik.forge.event.EntityTickEvent;
import com.quarevik.forge.event.LivingDamageEvent;
import com.quarevik.forge.event.LivingShieldBlockEvent;
import com.quarevik.registry.ModAttachments;
import com.quarevik.registry.ModDamageTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bestiary_unbound")
public final class HalberdCombatEvents {
    /**
     * Weak keys stop entities that drop out of the world from being held here; the value is the
     * shield item to disable or put on cooldown.
     */
    private static final Map<LivingEntity, Item> DISABLE_SHIELD = new WeakHashMap<>();
    /**
     * Maps a target to the first player whose shatter blow queued it this tick.
     */
    private static final Map<LivingEntity, Player> PENDING_FRACTURES = new WeakHashMap<>();
    private record Swing(Entity target, long gameTick) {
    }
    private static final Map<Player, Swing> SWINGS = new WeakHashMap<>();

    private HalberdCombatEvents() {
    }

    /**
     * Refuses null or self attackers, allies checked in both directions, pets owned by the
     * attacker and players barred by PvP rules; everything else may be harmed.
     */
    public static boolean canHarm(Entity attacker, LivingEntity target) {
        if (attacker == null || attacker == target || attacker.isAlliedTo(target) || target.isAlliedTo(attacker)) {
            return false;
        }
        if (target instanceof TamableAnimal tame
                && attacker.getUUID().equals(tame.getOwnerUUID())) {
            return false;
        }
        if (target instanceof OwnableEntity ownable
                && attacker.getUUID().equals(ownable.getOwnerUUID())) {
            return false;
        }
        return !(attacker instanceof Player player && target instanceof Player other)
                || player.canHarmPlayer(other);
    }

    /**
     * Returns null, which every handler treats as "skip", unless this is player-attack damage from
     * a player holding the halberd in the main hand.
     */
    private static Player attacker(DamageSource source) {
        return source.is(DamageTypes.PLAYER_ATTACK)
                && source.getEntity() instanceof Player player
                && player.getMainHandItem().getItem() instanceof LithaculeusHalberdItem
                        ? player : null;
    }

    @SubscribeEvent
    public static void swing(AttackEntityEvent event) {
        var player = event.getEntity();
        if (player.level().isClientSide) {
            return;
        }
        // A multipart entity's part is replaced by its parent, so it matches the entity the damage
        // events report.
        var target = event.getTarget() instanceof PartEntity<?> part ? part.getParent() : event.getTarget();
        SWINGS.put(player, new Swing(target, player.level().getGameTime()));
    }

    private static boolean primary(Player player, LivingEntity target) {
        var swing = SWINGS.get(player);
        // A target is secondary only when a swing was recorded on this exact tick at a different
        // entity, such as a sweep victim; with no record, or a stale one, every hit counts as
        // primary.
        return swing == null || swing.gameTick() != player.level().getGameTime() || swing.target() == target;
    }

    private static CrystalGrammar.Blow blow(Player player, LivingEntity target) {
        // The attack-strength scale and the primary flag decide the blow kind. Kinds other than
        // SHATTER and SEED have no effect in either handler.
        return CrystalGrammar.classify(player.getAttackStrengthScale(0.5F), primary(player, target));
    }

    @SubscribeEvent
    public static void melee(LivingDamageEvent.Post event) {
        var player = attacker(event.getSource());
        var target = event.getEntity();
        // Blocked, zero-damage and lethal hits do nothing here; shield blocks are handled by
        // `shield`.
        if (player == null
                || !(target.level() instanceof ServerLevel level)
                || event.getNewDamage() <= 0.0F
                || event.getBlockedDamage() > 0.0F
                || !target.isAlive()
                || !canHarm(player, target)) {
            return;
        }
        AttachmentType<CrystalErosionState> attachment = ModAttachments.CRYSTAL_EROSION.get();
        switch (blow(player, target)) {
            case SHATTER -> {
                // A target with no erosion stacks is not queued. `putIfAbsent` keeps the first
                // attacker when several shatter it in one tick.
                if (CrystalErosionService.read(target, attachment).stacks() > 0) {
                    PENDING_FRACTURES.putIfAbsent(target, player);
                }
            }
            // Adds one tail stack, stamped with the current game time.
            case SEED -> CrystalErosionService.applyTail(
                    target, attachment, level.getGameTime(), 1);
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void finishFractures(TickEvent.ServerTickEvent.Post event) {
        if (PENDING_FRACTURES.isEmpty()) {
            return;
        }
        // Snapshotting and clearing before iterating means targets queued while fractures resolve
        // are kept for the next tick instead of changing the map mid-loop.
        var pending = new HashMap<LivingEntity, Player>(PENDING_FRACTURES);
        PENDING_FRACTURES.clear();
        pending.forEach(HalberdCombatEvents::fracture);
    }

    private static void fracture(LivingEntity target, Player player) {
        // A tick has passed since queuing, so life, presence, shared level and harm rules are
        // checked again.
        if (!target.isAlive() || player.isRemoved() || target.level() != player.level()
                || !(target.level() instanceof ServerLevel level)
                || !canHarm(player, target)) {
            return;
        }
        AttachmentType<CrystalErosionState> attachment = ModAttachments.CRYSTAL_EROSION.get();
        var before = CrystalErosionService.read(target, attachment);
        ShatterPipeline.Result result = ShatterPipeline.resolve(before, level.getGameTime(), 0.0D,
                ShatterPipeline.Mode.CONSUME);
        // No bonus damage means nothing happens and the erosion state is left as it was.
        if (result.bonusDamage() <= 0.0D) {
            return;
        }
        fracturing = target;
        boolean hurt;
        try {
            hurt = DamageContactResolver.hurt(target,
                    ModDamageTypes.source(level, player), (float) result.bonusDamage()).accepted();
        } finally {
            fracturing = null;
        }
        // The consumed state is written only when the damage was accepted and the target is
        // eligible; otherwise the stacks survive.
        if (hurt && DamageContactResolver.eligible(target)) {
            CrystalErosionService.setState(target, attachment, result.stateAfter());
        }
    }

    /**
     * A single static slot, set only inside `fracture`.
     */
    private static LivingEntity fracturing;

    @SubscribeEvent
    public static void noSecondShove(LivingKnockBackEvent event) {
        if (fracturing != null && event.getEntity() == fracturing) {
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST priority lets this listener see the blocked flag and blocked damage after other
     * listeners have set them.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void shield(LivingShieldBlockEvent event) {
        var player = attacker(event.getDamageSource());
        var target = event.getEntity();
        if (player == null || target.level().isClientSide || !event.getBlocked()
                || event.getBlockedDamage() <= 0.0F || !canHarm(player, target)) {
            return;
        }
        ItemStack shield = ShieldCrystalService.activeShield(target);
        if (shield.isEmpty()) {
            return;
        }
        long now = target.level().getGameTime();
        switch (blow(player, target)) {
            case SHATTER -> {
                // Brings the shield's crystal state up to now; a shield with no stacks gets no
                // extra damage.
                ShieldCrystalState before = ShieldCrystalService.decay(shield, now);
                if (before.stacks() == 0) {
                    return;
                }
                // Adds shatter damage scaled by the stack count to the shield's durability loss,
                // plays feedback, empties the shield's crystals and queues the disable for the
                // holder's next tick.
                event.setShieldDamage(event.shieldDamage()
                        + ShieldCrystalService.damageForShatter(before.stacks()));
                ErosionFractureFeedback.emit(target, before.stacks());
                ShieldCrystalService.set(shield, ShieldCrystalState.empty());
                DISABLE_SHIELD.put(target, shield.getItem());
            }
            case SEED -> {
                // Records one blocked crystal contact, then lets the service apply overload if
                // saturation is reached.
                var state = ShieldCrystalService.recordBlockedCrystalContact(shield, 1, now);
                ShieldCrystalService.applySaturationOverload(target, state);
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void finishShield(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity target)
                || target.level().isClientSide
                || DISABLE_SHIELD.isEmpty()) {
            return;
        }
        // `remove` makes each queued disable run once.
        var shield = DISABLE_SHIELD.remove(target);
        if (shield == null) {
            return;
        }
        // A player still raising the same shield item gets the vanilla shield disable. Otherwise
        // the use is stopped, and players get a 100-tick cooldown on that item, while non-players
        // are only made to stop using it.
        if (target instanceof Player player
                && player.isUsingItem() && player.getUseItem().is(shield)) {
            player.disableShield();
            return;
        }
        target.stopUsingItem();
        if (target instanceof Player player) {
            player.getCooldowns().addCooldown(shield, 100);
        }
    }
}
