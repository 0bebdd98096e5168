/*
 * Draws the mount's health as vehicle heart sprites when the local player is alive, not
 * spectating, seeing through their own camera and steering a Dunereaver whose showVehicleHealth is
 * true. On the pre-render event for the vehicle-health layer it cancels that layer and gets a
 * heart count and a filled half-heart count from the two static helpers. It then stacks rows
 * upward from the shared right-side height in GuiMetrics, raising that height by 10 per row so
 * later right-side elements sit above the hearts.
 */
package com.quarevik.client;

import com.quarevik.entity.DunereaverEntity;
import com.quarevik.forge.client.gui.GuiMetrics;
import com.quarevik.forge.client.gui.RenderGuiLayerEvent;
import com.quarevik.forge.client.gui.VanillaGuiLayers;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces the vanilla vehicle hearts, up to thirty of them in rows of ten,
 * while the local player controls a Dunereaver.
 */
@Mod.EventBusSubscriber(modid = "bestiary_unbound", value = Dist.CLIENT)
public final class DunereaverMountHealth {
    private static final ResourceLocation EMPTY =
            ResourceLocation.withDefaultNamespace("hud/heart/vehicle_container");
    private static final ResourceLocation FULL =
            ResourceLocation.withDefaultNamespace("hud/heart/vehicle_full");
    private static final ResourceLocation HALF =
            ResourceLocation.withDefaultNamespace("hud/heart/vehicle_half");

    @SubscribeEvent
    public static void render(RenderGuiLayerEvent.Pre event) {
        // Every other GUI layer passes through untouched.
        if (!event.getName().equals(VanillaGuiLayers.VEHICLE_HEALTH)) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null
                || !player.isAlive()
                || player.isSpectator()
                || mc.options.hideGui
                || mc.getCameraEntity() != player
                || !(player.getVehicle() instanceof DunereaverEntity alpha)
                || !alpha.showVehicleHealth()
                || alpha.getControllingPassenger() != player) {
            return;
        }

        int hearts = hearts(alpha.getMaxHealth());
        // A zero count, from non-finite or non-positive max health, returns before cancelling, so
        // the vanilla layer still draws.
        if (hearts == 0) {
            return;
        }

        event.setCanceled(true);
        GuiGraphics graphics = event.getGuiGraphics();
        int filledHalves = filledHalves(alpha.getHealth(), alpha.getMaxHealth());
        // Right edge of the hotbar. Hearts run leftward from it, 9 pixels wide and 8 apart, so
        // neighbours overlap by one pixel.
        int right = graphics.guiWidth() / 2 + 91;
        int y = graphics.guiHeight() - GuiMetrics.rightHeight();

        RenderSystem.enableBlend();
        for (int row = 0; row < hearts; row += 10) {
            int columns = Math.min(10, hearts - row);
            for (int column = 0; column < columns; column++) {
                int x = right - column * 8 - 9;
                // Half-hearts left for this slot. With filledHalves 7, slot 3 gets 1 and draws a
                // half heart, and slot 4 gets -1 and shows only the container.
                int halves = filledHalves - (row + column) * 2;
                graphics.blitSprite(EMPTY, x, y, 9, 9);
                if (halves >= 2) {
                    graphics.blitSprite(FULL, x, y, 9, 9);
                } else if (halves == 1) {
                    graphics.blitSprite(HALF, x, y, 9, 9);
                }
            }
            // Each further row of up to ten sits 10 pixels higher.
            y -= 10;
            GuiMetrics.addRightHeight(10);
        }
        RenderSystem.disableBlend();
    }

    static int hearts(float maxHealth) {
        if (!Float.isFinite(maxHealth) || maxHealth <= 0.0F) {
            return 0;
        }
        // Rounds max health to the nearest integer, halves it and caps the result at 30. Max 41
        // gives (int) 41.5 = 41, then 41 / 2 = 20 hearts. Max 1.4 gives 0.
        return Math.min(30, (int) (maxHealth + 0.5F) / 2);
    }

    static int filledHalves(float health, float maxHealth) {
        if (!Float.isFinite(health) || !Float.isFinite(maxHealth) || maxHealth <= 0.0F) {
            return 0;
        }
        double ratio = Math.clamp((double) health / maxHealth, 0.0D, 1.0D);
        // Scales the clamped health fraction to the drawn heart count, so a capped bar still fills
        // proportionally. Rounding up shows any positive health as at least a half heart. Health
        // 0.5 of max 4 gives 0.125 * 2 * 2 = 0.5, which becomes 1 half.
        return (int) Math.ceil(ratio * hearts(maxHealth) * 2.0D);
    }

    private DunereaverMountHealth() {
    }
}
