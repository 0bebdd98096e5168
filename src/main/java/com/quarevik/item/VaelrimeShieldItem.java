/*
 * Defines a shield item with 1200 durability that stores its next ready tick in a data component
 * on the stack. readyAt, ready and setReadyAt read and write that tick. Every inventory tick on
 * the server hands the stack to RimewallCasts.synchronize.
 */
package com.quarevik.item;

import com.quarevik.gear.RimewallCasts;
import com.quarevik.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class VaelrimeShieldItem extends ShieldItem implements GeoItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    public VaelrimeShieldItem() {
        super(new Item.Properties().durability(1_200).fireResistant().rarity(Rarity.EPIC));
    }

    public static long readyAt(ItemStack stack) {
        // A stack without the component reads as 0, so it counts as ready at any non-negative game
        // time.
        return stack.getOrDefault(ModDataComponents.RIMEWALL_READY_AT.get(), 0L);
    }
    public static boolean ready(ItemStack stack, long now) { return readyAt(stack) <= now; }
    public static void setReadyAt(ItemStack stack, long tick) {
        // Zero or negative removes the component instead of storing it, so the stack goes back to
        // the ready default.
        if (tick <= 0L) stack.remove(ModDataComponents.RIMEWALL_READY_AT.get());
        else stack.set(ModDataComponents.RIMEWALL_READY_AT.get(), tick);
    }

    @Override public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot,
                                        boolean selected) {
        super.inventoryTick(stack, level, entity, slot, selected);
        // Runs for every carried copy on each server tick, not only the selected one.
        if (level instanceof ServerLevel server)
            RimewallCasts.synchronize(stack, server);
    }

    @Override public boolean isValidRepairItem(ItemStack shield, ItemStack material) {
        return material.is(Items.BLUE_ICE);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack,
                                               boolean slotChanged) {
        // Component changes such as a new ready tick on the same item in the same slot do not
        // replay the equip animation.
        return slotChanged || !ItemStack.isSameItem(oldStack, newStack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.bestiary_unbound.vaelrime_shield.skill")
                .withStyle(ChatFormatting.AQUA));
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
