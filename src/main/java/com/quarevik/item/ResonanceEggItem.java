/*
 * Provides the resonance egg as a single-stack block item for its block, plus a factory that
 * records the game time it was taken in a data component, and a tooltip line.
 */
package com.quarevik.item;

import com.quarevik.registry.ModBlocks;
import com.quarevik.registry.ModDataComponents;
import com.quarevik.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class ResonanceEggItem extends BlockItem {

    public ResonanceEggItem() {
        super(ModBlocks.RESONANCE_EGG.get(), new Item.Properties().stacksTo(1));
    }

    /** 生成一个记录了拿起时刻的鸣晶蛋物品栈. */
    public static ItemStack taken(long gameTime) {
        // The taken time lives in a data component, so it travels with the stack.
        ItemStack stack = new ItemStack(ModItems.RESONANCE_EGG.get());
        stack.set(ModDataComponents.EGG_TAKEN_AT.get(), gameTime);
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.bestiary_unbound.resonance_egg.desc")
                .withStyle(ChatFormatting.GRAY));
    }
}
