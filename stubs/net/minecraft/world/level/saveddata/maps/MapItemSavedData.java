// Stand-in for Minecraft's MapItemSavedData: the stand-in draws no maps, so a target mark is not kept.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;

public final class MapItemSavedData {
    private MapItemSavedData() {
    }

    public static void addTargetDecoration(ItemStack map, BlockPos target, String id, Holder<MapDecorationType> type) {
    }
}
