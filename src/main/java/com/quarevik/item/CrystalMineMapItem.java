/*
 * Right-clicking this map starts a search for the player, but only on the server. It passes the
 * player and the stack in use to CrystalMineMapSearch.begin. Both sides then return sidedSuccess,
 * so the client plays the use swing and the server reports a consumed action.
 */
package com.quarevik.item;

import com.quarevik.worldgen.CrystalMineMapSearch;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

/** Explorer map to the nearest crystal mine; using it starts the survey that charts the entry. */
public final class CrystalMineMapItem extends Item {
    public CrystalMineMapItem() {
        super(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client's copy of the player is never a ServerPlayer, so the search starts once per
        // use, from the server's call.
        if (player instanceof ServerPlayer server) {
            CrystalMineMapSearch.begin(server, stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
