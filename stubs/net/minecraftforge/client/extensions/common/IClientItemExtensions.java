// Stand-in for Forge's IClientItemExtensions: only the members this mod calls.
package net.minecraftforge.client.extensions.common;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    /** What an item without extensions of its own has: no custom renderer, no hand transform. */
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The client extensions registered for the stack's item, or {@link #DEFAULT}. */
    static IClientItemExtensions of(ItemStack stack) {
        return stack.getItem().getRenderPropertiesInternal() instanceof IClientItemExtensions extensions
                ? extensions : DEFAULT;
    }

    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    default boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm,
            ItemStack itemInHand, float partialTick, float equipProcess, float swingProcess) {
        return false;
    }
}
