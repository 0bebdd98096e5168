// Stand-in for Minecraft's DispenserBlock: the stand-in has no dispensers, so registering a behaviour does nothing.
package net.minecraft.world.level.block;

import net.minecraft.world.level.ItemLike;

public final class DispenserBlock {
    private DispenserBlock() {
    }

    public static void registerProjectileBehavior(ItemLike item) {
    }
}
