/*
 * Defines a netherite halberd item with an added reach modifier that charges its dash while the
 * use button is held. use starts item use only from the main hand, when no shield is in the off
 * hand and the halberd is off cooldown. onUseTick gives a sound and particle cue at the charge
 * threshold, and releaseUsing hands the stack to HalberdDashController.start if the hold lasted
 * long enough.
 */
package com.quarevik.item;

import com.quarevik.QuareVik;
import com.quarevik.registry.ModParticles;
import com.quarevik.vfx.VfxParticleOptions;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ToolActions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Netherite reach halberd with a right-click weapon-hold dash skill. */
public final class LithaculeusHalberdItem extends SwordItem implements GeoItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    public LithaculeusHalberdItem() {
        super(Tiers.NETHERITE, new Item.Properties().fireResistant().rarity(Rarity.EPIC)
                .attributes(attributes()));
    }

    private static ItemAttributeModifiers attributes() {
        // Base sword attributes for the netherite tier with damage offset 5 and speed -2.7, plus
        // 1.5 blocks of entity interaction range while in the main hand.
        return SwordItem.createAttributes(Tiers.NETHERITE, 5, -2.7F)
                .withModifierAdded(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(
                        QuareVik.id("halberd_reach"), 1.5, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND);
    }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player,
                                                            InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Passing here lets the off-hand shield's own use run, so blocking takes priority over
        // charging.
        if (hand != InteractionHand.MAIN_HAND
                || player.getOffhandItem().canPerformAction(ToolActions.SHIELD_BLOCK)) {
            return InteractionResultHolder.pass(stack);
        }
        if (player.getCooldowns().isOnCooldown(this)
                || !HalberdDashController.canStart(player)) {
            return InteractionResultHolder.fail(stack);
        }
        // Starts the hold; the dash itself begins only when use is released.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override public void releaseUsing(ItemStack stack, Level level, LivingEntity user,
                                       int remaining) {
        // Charge time is the full use duration minus ticks remaining; releasing before
        // CHARGE_TICKS (20) does nothing, and only the server side starts a dash.
        if (user instanceof ServerPlayer player
                && getUseDuration(stack, user) - remaining >= HalberdTuning.CHARGE_TICKS) {
            HalberdDashController.start(player, stack);
        }
    }

    @Override public void onUseTick(Level level, LivingEntity user, ItemStack stack,
                                    int remaining) {
        int used = getUseDuration(stack, user) - remaining;
        // Equality makes the cue fire once, on the tick the hold reaches the threshold, and only
        // on the server.
        if (level instanceof ServerLevel server && used == HalberdTuning.CHARGE_TICKS) {
            server.playSound(null, user.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 1, 1.5F);
            server.sendParticles(VfxParticleOptions.of(ModParticles.VFX_GLINT, 0x7FF3FF, 1),
                    user.getX(), user.getY() + 1, user.getZ(), 10, .4, .5, .4, 0);
            server.sendParticles(VfxParticleOptions.of(ModParticles.VFX_SHARD, 0x7FF3FF, .8F),
                    user.getX(), user.getY() + 1, user.getZ(), 8, .3, .4, .3, .1);
        }
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // A very long duration so the hold lasts until release, and used = 72000 − remaining
        // counts ticks held.
        return 72_000;
    }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.SPEAR; }

    @Override public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                          List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.bestiary_unbound.lithaculeus_halberd.skill")
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("item.bestiary_unbound.lithaculeus_halberd.fracture")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
