/*
 * Keeps shield crystal stacks as a data component on a shield item stack and converts them into
 * shield durability loss. read, set, add and decay move state between the stack and
 * ShieldCrystalState, and removing the component is the only representation of zero stacks. A
 * blocked crystal contact decays the state and projects a new total, and a total of 3 or more
 * triggers a saturation overload that subtracts 3 stacks. recordBlockedCrystalContact writes the
 * result back, after which applySaturationOverload damages the active shield, ends its use and,
 * for players, adds a cooldown. Other helpers compute and apply fixed durability losses for
 * shatters and tail blocks, and tickInventory decays stored state across a player's inventory on
 * the server.
 */
package com.quarevik.combat;

import com.quarevik.registry.ModDataComponents;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ToolActions;

public final class ShieldCrystalService {
    /**
     * A shatter costs 40 durability per shield crystal stack, and a tail block costs 6 per
     * contact.
     */
    public static final int EXTRA_DURABILITY_PER_STACK = 40;
    public static final int TAIL_BLOCK_DURABILITY_PER_CONTACT = 6;
    public static final int SHIELD_DISABLE_TICKS = 100;
    public static final int SATURATION_STACK_THRESHOLD = 3;
    public static final int SATURATION_OVERLOAD_DURABILITY = 36;
    public static final int SATURATION_DISABLE_TICKS = 60;

    private ShieldCrystalService() {}

    /**
     * Outcome of blocking one crystal contact: the decayed state before, the state
     * after, and whether the contact overloaded the shield. An overload always
     * consumes {@code 3} stacks and charges {@code 36} extra durability.
     */
    public record BlockedCrystalContact(
            ShieldCrystalState before,
            ShieldCrystalState after,
            boolean overloaded,
            int consumedStacks,
            int customDurabilityDamage
    ) {
        /**
         * overloaded must match consumedStacks > 0, and an overload must carry exactly the 3
         * stacks and 36 durability, so no other combination can be constructed.
         */
        public BlockedCrystalContact {
            if (before == null || after == null
                    || consumedStacks < 0 || consumedStacks > 5
                    || customDurabilityDamage < 0
                    || overloaded != (consumedStacks > 0)) {
                throw new IllegalArgumentException("invalid blocked crystal contact");
            }
            if (overloaded && (consumedStacks != SATURATION_STACK_THRESHOLD
                    || customDurabilityDamage != SATURATION_OVERLOAD_DURABILITY)) {
                throw new IllegalArgumentException("invalid saturation overload");
            }
            if (!overloaded && customDurabilityDamage != 0) {
                throw new IllegalArgumentException("ordinary contact cannot overload");
            }
        }

        public static BlockedCrystalContact ordinary(ShieldCrystalState before,
                                                     ShieldCrystalState after) {
            return new BlockedCrystalContact(before, after, false, 0, 0);
        }
    }

    /** Missing is 0 and absence of the component is the empty field. */
    public static ShieldCrystalState read(ItemStack stack) {
        // A null or empty stack reads as the empty state, just like a stack without the component.
        if (stack == null || stack.isEmpty()) return ShieldCrystalState.empty();
        return stack.getOrDefault(ModDataComponents.SHIELD_CRYSTAL_STATE.get(),
                ShieldCrystalState.empty());
    }

    public static ShieldCrystalState set(ItemStack stack, ShieldCrystalState state) {
        if (stack == null || stack.isEmpty()) return ShieldCrystalState.empty();
        // A null state or zero stacks removes the component instead of storing an empty value,
        // which keeps "absent" the single form of empty.
        if (state == null || state.stacks() == 0) {
            stack.remove(ModDataComponents.SHIELD_CRYSTAL_STATE.get());
            return ShieldCrystalState.empty();
        }
        stack.set(ModDataComponents.SHIELD_CRYSTAL_STATE.get(), state);
        return state;
    }

    public static ShieldCrystalState add(ItemStack stack, int amount, long gameTime) {
        // The new state is written through set, so an add that leaves zero stacks removes the
        // component.
        ShieldCrystalState next = read(stack).add(amount, gameTime);
        return set(stack, next);
    }

    /**
     * Canonical blocked-contact transaction for the effective amount used for damage.
     * Decay first. A projected total ({@code old + amount}, capped at 5) of at least
     * {@code 3} stacks triggers a saturation overload.
     */
    public static BlockedCrystalContact resolveBlockedCrystalContact(
            ShieldCrystalState current, int amount, long gameTime) {
        if (current == null || amount <= 0 || amount > 5 || gameTime < 0L) {
            throw new IllegalArgumentException("invalid blocked crystal contact clock");
        }
        ShieldCrystalState settled = current.decayAt(gameTime);
        // If stacks already exist and were last hit on this same tick, the contact changes nothing
        // and cannot overload. This stops several contacts in one tick from stacking. A state
        // emptied by an earlier overload this tick has zero stacks, so it does not match this
        // check.
        if (settled.stacks() > 0 && settled.lastHit() == gameTime) {
            return BlockedCrystalContact.ordinary(settled, settled);
        }
        // For example, 2 settled stacks plus an amount of 2 project to 4. That overloads, leaving
        // 1 stack dated gameTime and charging 36 durability. With 0 settled and an amount of 2,
        // the projection is 2, which stays ordinary. With 4 settled and an amount of 5, the
        // projection caps at 5 and leaves 2 after the overload.
        int projected = Math.min(5, settled.stacks() + amount);
        if (projected < SATURATION_STACK_THRESHOLD) {
            return BlockedCrystalContact.ordinary(
                    settled, ShieldCrystalState.of(projected, gameTime));
        }
        int remaining = projected - SATURATION_STACK_THRESHOLD;
        ShieldCrystalState after = remaining == 0
                ? ShieldCrystalState.empty() : ShieldCrystalState.of(remaining, gameTime);
        return new BlockedCrystalContact(settled, after, true,
                SATURATION_STACK_THRESHOLD, SATURATION_OVERLOAD_DURABILITY);
    }

    /** Resolves and writes the one separated component transaction for a blocked hit. */
    public static BlockedCrystalContact recordBlockedCrystalContact(
            ItemStack stack, int amount, long gameTime) {
        // A null or empty stack short-circuits to an ordinary empty contact, before the amount and
        // clock checks in resolveBlockedCrystalContact run.
        if (stack == null || stack.isEmpty()) {
            return BlockedCrystalContact.ordinary(ShieldCrystalState.empty(), ShieldCrystalState.empty());
        }
        // The post-contact state is written before returning, so the stack already reflects any
        // overload when applySaturationOverload runs.
        BlockedCrystalContact result = resolveBlockedCrystalContact(read(stack), amount, gameTime);
        set(stack, result.after());
        return result;
    }

    /**
     * Applies saturation collapse against the active shield: extra durability damage,
     * stops its use, and puts the item on cooldown for players.
     */
    public static int applySaturationOverload(LivingEntity target, BlockedCrystalContact contact) {
        // Returns the durability actually charged: 0 for an ordinary contact or when no shield is
        // being used.
        if (target == null || contact == null || !contact.overloaded()) return 0;
        ItemStack shield = activeShield(target);
        if (shield.isEmpty()) return 0;
        // The item is captured before hurtAndBreak, which can break the stack and empty it, so the
        // cooldown still targets the shield item.
        Item cooldownItem = shield.getItem();
        shield.hurtAndBreak(contact.customDurabilityDamage(), target,
                LivingEntity.getSlotForHand(target.getUsedItemHand()));
        target.stopUsingItem();
        if (target instanceof Player player) player.getCooldowns().addCooldown(cooldownItem, SATURATION_DISABLE_TICKS);
        return contact.customDurabilityDamage();
    }

    public static ShieldCrystalState decay(ItemStack stack, long gameTime) {
        ShieldCrystalState current = read(stack);
        ShieldCrystalState next = current.decayAt(gameTime);
        // The stack is written only when decay changed the state, which avoids rewriting an
        // unchanged component.
        if (!current.equals(next)) set(stack, next);
        return next;
    }

    public static boolean isShieldItem(ItemStack stack) {
        // A shield is identified by its support for the SHIELD_BLOCK tool action rather than by
        // item class.
        return stack != null && !stack.isEmpty() && stack.canPerformAction(ToolActions.SHIELD_BLOCK);
    }

    public static boolean isBlocked(LivingEntity target, DamageSource mobSource) {
        if (target == null || mobSource == null || !target.isUsingItem()
                || !isShieldItem(target.getUseItem())) return false;
        // Beyond requiring an active shield, the final decision is left to the entity's own
        // blocking check for this damage source.
        return target.isDamageSourceBlocked(mobSource);
    }

    public static ItemStack activeShield(LivingEntity target) {
        if (target == null || !target.isUsingItem()) return ItemStack.EMPTY;
        ItemStack stack = target.getUseItem();
        return isShieldItem(stack) ? stack : ItemStack.EMPTY;
    }

    /** Extra durability loss for a shatter at the given shield crystal stacks. */
    public static int damageForShatter(int shieldStacks) {
        // For example, 5 stacks give 5 × 40 = 200 extra durability loss.
        if (shieldStacks < 0 || shieldStacks > 5) {
            throw new IllegalArgumentException("shield crystal stacks must be in [0, 5]");
        }
        return shieldStacks * EXTRA_DURABILITY_PER_STACK;
    }

    /** Tail fatigue: fixed durability loss per blocked contact. */
    public static int damageForTailBlock(int erosionContacts) {
        // For example, 5 contacts give 5 × 6 = 30 durability loss.
        if (erosionContacts < 0 || erosionContacts > 5) {
            throw new IllegalArgumentException("tail erosion contacts must be in [0, 5]");
        }
        return erosionContacts * TAIL_BLOCK_DURABILITY_PER_CONTACT;
    }

    public static int damageForTailBlock(LivingEntity target, int erosionContacts) {
        int amount = damageForTailBlock(erosionContacts);
        // A zero amount returns before touching the shield, so zero contacts never call
        // hurtAndBreak.
        if (amount == 0) return 0;
        ItemStack shield = activeShield(target);
        if (shield.isEmpty()) return 0;
        shield.hurtAndBreak(amount, target, LivingEntity.getSlotForHand(target.getUsedItemHand()));
        return amount;
    }

    public static int damageForShatter(LivingEntity target, int shieldStacks) {
        int amount = damageForShatter(shieldStacks);
        if (amount == 0) return 0;
        ItemStack shield = activeShield(target);
        if (shield.isEmpty()) return 0;
        shield.hurtAndBreak(amount, target, LivingEntity.getSlotForHand(target.getUsedItemHand()));
        return amount;
    }

    public static void tickInventory(Player player, long gameTime) {
        // Decay is only written on the server side; client-side calls return without doing
        // anything.
        if (player == null || player.level().isClientSide) return;
        player.getInventory().items.forEach(stack -> tickStack(stack, gameTime));
        player.getInventory().armor.forEach(stack -> tickStack(stack, gameTime));
        player.getInventory().offhand.forEach(stack -> tickStack(stack, gameTime));
    }

    private static void tickStack(ItemStack stack, long gameTime) {
        // Stacks without the component are skipped, so only items that carry crystal state are
        // decayed and rewritten.
        if (stack == null || stack.isEmpty()
                || !stack.has(ModDataComponents.SHIELD_CRYSTAL_STATE.get())) return;
        decay(stack, gameTime);
    }
}
