/*
 * A trident that is held back and then thrown as a NetheriteTridentEntity. use only starts the
 * hold, and it refuses a stack one point from breaking. When the button is released the game calls
 * releaseUsing. That method checks the hold time, spends durability and spawns the thrown entity
 * on the server. asProjectile gives dispensers their own entity. The 72,000-tick use duration is a
 * ceiling from which the held time is derived.
 */
package com.quarevik.item;

import com.quarevik.entity.NetheriteTridentEntity;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/** Netherite trident: held back and thrown like the vanilla one, harder and fire-proof. */
public final class NetheriteTridentItem extends TridentItem implements ProjectileItem {
    /** Ticks of holding back before a release throws. */
    public static final int THROW_TICKS = 10;
    /**
     * Speed passed to shootFromRotation, with an inaccuracy of 1.0.
     */
    public static final float THROW_VELOCITY = 2.5F;

    public NetheriteTridentItem() {
        super(new Item.Properties().durability(500).fireResistant().rarity(Rarity.EPIC));
    }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player,
                                                            InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A throw costs one point of durability, so a stack at getMaxDamage() - 1 cannot be
        // raised; with a maximum of 500, damage 499 fails here and 498 may start the hold.
        if (stack.getDamageValue() >= stack.getMaxDamage() - 1) {
            return InteractionResultHolder.fail(stack);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override public void releaseUsing(ItemStack stack, Level level, LivingEntity user,
                                       int remaining) {
        // Held time is the use duration minus the ticks remaining: remaining 71,995 gives 5 ticks,
        // under THROW_TICKS, so nothing is thrown. Users that are not players are also ignored.
        if (!(user instanceof Player player)
                || getUseDuration(stack, user) - remaining < THROW_TICKS) return;
        if (level.isClientSide) return;
        stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
        // If the durability cost broke the stack, nothing is thrown.
        if (stack.isEmpty()) return;
        // The copy is made after the damage, so the thrown trident carries the reduced durability.
        NetheriteTridentEntity trident = new NetheriteTridentEntity(level, player, stack.copyWithCount(1));
        trident.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, THROW_VELOCITY, 1.0F);
        // In creative the held stack is not shrunk below, so the thrown copy may only be picked up
        // by creative players.
        if (player.isCreative()) trident.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
        level.addFreshEntity(trident);
        level.playSound(null, trident.getX(), trident.getY(), trident.getZ(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
        // Survival players lose the held trident; the thrown copy takes its place.
        if (!player.isCreative()) stack.shrink(1);
    }

    /** The trident a dispenser fires; it can be picked up again. */
    @Override
    public Projectile asProjectile(Level level, Position pos, ItemStack stack, Direction direction) {
        NetheriteTridentEntity trident = new NetheriteTridentEntity(level, pos.x(), pos.y(), pos.z(),
                stack.copyWithCount(1));
        // No creative case applies to dispensers, so a dispensed trident can always be picked up.
        trident.pickup = AbstractArrow.Pickup.ALLOWED;
        return trident;
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // The large value acts as an open-ended hold; releaseUsing subtracts the remaining count
        // from it to get the ticks held.
        return 72_000;
    }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.SPEAR; }
}
