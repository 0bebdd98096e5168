/*
 * Works like the crystal mine map, but calls the three-argument CrystalMineMapSearch.begin with
 * Destination.DRAKE_NEST. One search class therefore serves both maps, with this item choosing
 * only the destination.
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

/** Explorer map to the nearest snow drake nest; using it starts the survey that charts the nest. */
public final class DrakeNestMapItem extends Item {
    public DrakeNestMapItem() {
        super(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server player starts the search; on the client this branch is skipped and the
        // method just reports success so the arm swings.
        if (player instanceof ServerPlayer server) {
            CrystalMineMapSearch.begin(server, stack, CrystalMineMapSearch.Destination.DRAKE_NEST);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
