package com.quarevik.item;

import com.quarevik.combat.PackHuntService;
import com.quarevik.entity.ResonanceArrowEntity;
import com.quarevik.registry.ModDataComponents;
import com.quarevik.registry.ModItems;
import com.quarevik.registry.ResonanceBirdSounds;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Pack-hunt bow: shoots resonance arrows that mark their quarry. The first hit of one of its arrows
 * earns the draw reward ({@link PackHuntService#readyUntil}); while it lasts the bow draws faster.
 */
public final class PackHuntBowItem extends BowItem implements GeoItem {
    /** Ticks to a full draw. */
    public static final int DRAW_TICKS = 20;
    /** Ticks to a full draw while the draw reward is ready. */
    public static final int READY_DRAW_TICKS = 12;
    public static final float VELOCITY = 3.0F;
    /** Releases seen on this client, until the renderer takes them. */
    private static final Map<LivingEntity, ItemStack> CLIENT_RELEASES = new WeakHashMap<>();

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public PackHuntBowItem() {
        super(new Item.Properties().durability(465).rarity(Rarity.EPIC));
    }

    /** Ticks this bow needs for a full draw in the holder's hands. */
    public static int drawTicks(ItemStack stack, LivingEntity holder) {
        long readyUntil = stack.getOrDefault(ModDataComponents.PACK_HUNT_READY_UNTIL.get(), 0L);
        return readyUntil > holder.level().getGameTime() ? READY_DRAW_TICKS : DRAW_TICKS;
    }

    /** Whether the holder loosed this bow since the last call, on this client; the release is used up. */
    public static boolean consumeClientRelease(ItemStack stack, LivingEntity holder) {
        return CLIENT_RELEASES.remove(holder, stack);
    }

    /** Draw power in [0, 1] after {@code ticks} of a draw needing {@code full}. */
    public static float power(int ticks, int full) {
        float f = Math.min(1.0F, ticks / (float) full);
        return Math.min(1.0F, (f * f + f * 2.0F) / 3.0F);
    }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player,
                                                            InteractionHand hand) {
        ItemStack bow = player.getItemInHand(hand);
        if (!player.isCreative() && ammo(player).isEmpty()) {
            return InteractionResultHolder.fail(bow);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(bow);
    }

    @Override public void releaseUsing(ItemStack stack, Level level, LivingEntity user,
                                       int remaining) {
        if (!(user instanceof Player player)) return;
        float power = power(getUseDuration(stack, user) - remaining, drawTicks(stack, user));
        ItemStack ammo = ammo(player);
        boolean infinite = player.isCreative();
        if (power < 0.1F || (ammo.isEmpty() && !infinite)) return;
        if (level.isClientSide) {
            CLIENT_RELEASES.put(user, stack);
            return;
        }
        ItemStack shot = ammo.isEmpty() ? new ItemStack(ModItems.RESONANCE_ARROW.get()) : ammo;
        ResonanceArrowEntity arrow = ModItems.RESONANCE_ARROW.get().createArrow(level, shot, player, stack);
        arrow.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, power * VELOCITY, 1.0F);
        arrow.setCritArrow(power >= 1.0F);
        arrow.enablePackHunt(power >= 1.0F);
        arrow.armRicochet(player);
        if (infinite) arrow.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
        level.addFreshEntity(arrow);
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                ResonanceBirdSounds.FIRE.get(), SoundSource.PLAYERS, 1.0F, 0.9F + power * 0.2F);
        if (!infinite) ammo.shrink(1);
        stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
    }

    /** Keeps the draw reward on the stack, so the holder's client draws as fast as the server. */
    @Override public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot,
                                        boolean selected) {
        if (level.isClientSide || !(entity instanceof LivingEntity living)) return;
        long until = PackHuntService.readyUntil(living);
        if (until != stack.getOrDefault(ModDataComponents.PACK_HUNT_READY_UNTIL.get(), 0L)) {
            if (until <= 0L) stack.remove(ModDataComponents.PACK_HUNT_READY_UNTIL.get());
            else stack.set(ModDataComponents.PACK_HUNT_READY_UNTIL.get(), until);
        }
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72_000;
    }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BOW; }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.bestiary_unbound.pack_hunt_bow.desc")
                .withStyle(ChatFormatting.GRAY));
    }

    /** Resonance arrows in the off hand first, then anywhere in the inventory. */
    private static ItemStack ammo(Player player) {
        if (player.getOffhandItem().is(ModItems.RESONANCE_ARROW.get())) return player.getOffhandItem();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(ModItems.RESONANCE_ARROW.get())) return stack;
        }
        return ItemStack.EMPTY;
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
