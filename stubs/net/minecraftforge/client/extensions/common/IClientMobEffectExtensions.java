// Stand-in for Forge's IClientMobEffectExtensions: only the members this mod calls.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.world.effect.MobEffectInstance;

public interface IClientMobEffectExtensions {
    /** What an effect without extensions of its own has: shown, drawn as the game draws it. */
    IClientMobEffectExtensions DEFAULT = new IClientMobEffectExtensions() {
    };

    /** The client extensions registered for the instance's effect, or {@link #DEFAULT}. */
    static IClientMobEffectExtensions of(MobEffectInstance instance) {
        return instance.getEffect().value().getEffectRendererInternal() instanceof IClientMobEffectExtensions extensions
                ? extensions : DEFAULT;
    }

    default boolean isVisibleInInventory(MobEffectInstance instance) {
        return true;
    }

    default boolean isVisibleInGui(MobEffectInstance instance) {
        return true;
    }

    default boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
            GuiGraphics graphics, int x, int y, int blitOffset) {
        return false;
    }

    default boolean renderGuiIcon(MobEffectInstance instance, Gui gui, GuiGraphics graphics, int x, int y, float z,
            float alpha) {
        return false;
    }
}
