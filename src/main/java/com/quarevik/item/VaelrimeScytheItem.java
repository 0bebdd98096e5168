/*
 * A netherite-tier sword with GeckoLib animation support whose right click casts WhiteVeil. Its
 * attack damage and speed come from VaelrimeScytheTuning through SwordItem.createAttributes. use
 * acts only from the main hand and when the item is off cooldown. On the server it calls
 * WhiteVeil.cast and starts the tuning's cooldown only when the cast reports success. Blue ice
 * repairs it.
 */
package com.quarevik.item;

import com.quarevik.gear.VaelrimeScytheTuning;
import com.quarevik.gear.WhiteVeil;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Vaelrime scythe: a netherite-tier blade whose use casts the White Veil. */
public final class VaelrimeScytheItem extends SwordItem implements GeoItem {
    /**
     * GeckoLib animation cache for this item; registerControllers adds no controllers.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public VaelrimeScytheItem() {
        // createAttributes adds DAMAGE_BONUS to the netherite tier's damage and applies
        // SPEED_MODIFIER to attack speed.
        super(Tiers.NETHERITE, new Item.Properties().fireResistant().rarity(Rarity.EPIC)
                .attributes(SwordItem.createAttributes(Tiers.NETHERITE, VaelrimeScytheTuning.DAMAGE_BONUS,
                        VaelrimeScytheTuning.SPEED_MODIFIER)));
    }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player,
                                                            InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // pass rather than fail, so an off-hand use or a use on cooldown does nothing and the game
        // may go on to other handling.
        if (hand != InteractionHand.MAIN_HAND || player.getCooldowns().isOnCooldown(this)) {
            return InteractionResultHolder.pass(stack);
        }
        if (player instanceof ServerPlayer server) {
            // A failed cast returns fail and sets no cooldown, so the player can try again at
            // once.
            if (!WhiteVeil.cast(server)) return InteractionResultHolder.fail(stack);
            // Set on the server only; the server player's cooldown tracker tells the client, which
            // then shows it.
            player.getCooldowns().addCooldown(this, VaelrimeScytheTuning.COOLDOWN);
        }
        // The client reaches here without knowing whether the cast will work, and its success
        // still swings the arm.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override public boolean isValidRepairItem(ItemStack scythe, ItemStack material) {
        // Only blue ice counts as repair material.
        return material.is(Items.BLUE_ICE);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // One aqua tooltip line naming the skill, from the translation key.
        tooltip.add(Component.translatable("item.bestiary_unbound.vaelrime_scythe.skill")
                .withStyle(ChatFormatting.AQUA));
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
