/*
 * On use the whistle plays its sound, then on the server calls both ResonanceCompanion.recallAll
 * and PackCommands.recall for the player and sums the counts they return. When the sum is zero the
 * player gets an action-bar message. Both sides then start a 40-tick cooldown on the item.
 */
package com.quarevik.item;

import com.quarevik.entity.ResonanceCompanion;
import com.quarevik.pack.PackCommands;
import com.quarevik.registry.ResonanceBirdSounds;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Recall whistle: calls the owner's resonance birds and Dunereaver packs back. */
public final class ResonanceWhistleItem extends Item {
    public static final int COOLDOWN_TICKS = 40;

    public ResonanceWhistleItem() {
        super(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // With a null player the server sends the sound to everyone nearby, the user included; the
        // same call on the client plays nothing, so the whistle is heard once.
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                ResonanceBirdSounds.WHISTLE.get(), SoundSource.PLAYERS, 1.5F, 1.0F);
        if (player instanceof ServerPlayer server) {
            // The addition evaluates both calls, so birds and packs are recalled even when the
            // first returns a count.
            int answered = ResonanceCompanion.recallAll(server) + PackCommands.recall(server);
            // Zero means nothing answered; the true flag shows the text on the action bar rather
            // than in chat.
            if (answered == 0) {
                server.displayClientMessage(
                        Component.translatable("message.bestiary_unbound.resonance_whistle.none"), true);
            }
        }
        // Both sides set the cooldown, so the client also blocks reuse for 40 ticks, two seconds
        // at 20 ticks per second.
        player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.bestiary_unbound.resonance_whistle.desc")
                .withStyle(ChatFormatting.GRAY));
    }
}
