/*
 * A Forge client extension for one mob effect that draws its icon from five textures, choosing one
 * by the effect's amplifier. The same 18-pixel draw is used in the inventory list and the HUD, and
 * only the position and the alpha differ between the two.
 */
package com.quarevik.client.combat;

import com.quarevik.QuareVik;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

/** Draws the crystal erosion icon for the effect's stack count (amplifier + 1) in the HUD and the inventory. */
public final class ErosionEffectIcons implements IClientMobEffectExtensions {
    private static final int ICON = 18;
    /**
     * Filled once in the static block below, so index 0 holds crystal_erosion_1 and index 4 holds
     * crystal_erosion_5.
     */
    private static final ResourceLocation[] ICONS = new ResourceLocation[5];

    static {
        for (int stacks = 1; stacks <= ICONS.length; stacks++) {
            ICONS[stacks - 1] = QuareVik.id("textures/mob_effect/crystal_erosion_" + stacks + ".png");
        }
    }

    private static ResourceLocation icon(int amplifier) {
        // Out-of-range amplifiers pick an end texture instead of failing: amplifier 7 picks index
        // 4, and a negative one picks index 0.
        return ICONS[Math.clamp(amplifier, 0, ICONS.length - 1)];
    }

    @Override
    public boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
            GuiGraphics graphics, int x, int y, int blitOffset) {
        // Centred in the 32-pixel-high inventory entry, after its 6-pixel border.
        draw(graphics, icon(instance.getAmplifier()), x + 6, y + (32 - ICON) / 2, 1.0F);
        // Returning true tells Forge that the icon is already drawn.
        return true;
    }

    @Override
    public boolean renderGuiIcon(MobEffectInstance instance, Gui gui, GuiGraphics graphics, int x, int y,
            float z, float alpha) {
        // Centred in the 24-pixel HUD frame, fading with the frame.
        draw(graphics, icon(instance.getAmplifier()), x + (24 - ICON) / 2, y + (24 - ICON) / 2, alpha);
        return true;
    }

    private static void draw(GuiGraphics graphics, ResourceLocation texture, int x, int y, float alpha) {
        // The colour is GUI-wide state, so the alpha here fades the blit below.
        graphics.setColor(1.0F, 1.0F, 1.0F, alpha);
        graphics.blit(texture, x, y, ICON, ICON, 0.0F, 0.0F, ICON, ICON, ICON, ICON);
        // Reset to opaque white so that later GUI draws do not inherit this icon's fade.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
