/*
 * Replaces the standard boss bar with a custom themed bar for the boss events listed in a shared
 * binding set. Network payloads add or change entries through handle, render reads them for each
 * boss-bar overlay event, and clear drops them together with the debug summary. render picks a
 * fill stage and a size variant from the event's progress and the screen width. It then draws a
 * frame texture, a clipped fill, a foreground texture and the name, in that order. Textures are
 * resolved once, when the class loads.
 */
package com.quarevik.client.combat;

import com.quarevik.QuareVik;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.network.LithaculeusBossBarPayload;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;

// Owns Lithaculeus' boss bar bindings and custom bar drawing.
public final class LithaculeusBossHud {
    /**
     * Shared binding set: handle writes to it through queued work, render checks each event's id
     * against it, and clear empties it.
     */
    private static final LithaculeusHudBindings BINDINGS = new LithaculeusHudBindings();
    /**
     * Indexed as [variant][stage]. For example, [1][2] resolves to "lithaculeus_240_2", and the
     * matching FOREGROUNDS entry is "lithaculeus_240_2_foreground".
     */
    private static final ResourceLocation[][] FRAMES = new ResourceLocation[3][3];
    private static final ResourceLocation[][] FOREGROUNDS = new ResourceLocation[3][3];
    private static final ResourceLocation[] FILLS = new ResourceLocation[3];
    /**
     * Set only after a complete draw, so it describes the most recent bar actually drawn.
     */
    private static String lastRender = "not rendered";

    static {
        // The array order sets the variant index that layout.variant() selects from.
        int[] widths = {300, 240, 192};
        for (int variant = 0; variant < widths.length; variant++) {
            String prefix = "lithaculeus_" + widths[variant] + "_";
            FILLS[variant] = texture(prefix + "fill");
            for (int stage = 0; stage < 3; stage++) {
                FRAMES[variant][stage] = texture(prefix + stage);
                FOREGROUNDS[variant][stage] = texture(prefix + stage + "_foreground");
            }
        }
    }

    private LithaculeusBossHud() {
    }

    private static ResourceLocation texture(String name) {
        return QuareVik.id("textures/gui/boss/" + name + ".png");
    }

    // Applies network-supplied bar bindings via the payload context's work queue.
    public static void handle(LithaculeusBossBarPayload payload, PayloadContext context) {
        // The update is deferred to the context's work queue instead of running inside the packet
        // callback.
        context.enqueueWork(() -> BINDINGS.update(payload.barId(), payload.bossId(), payload.tracking()));
    }

    // Releases per-world GUI state.
    public static void clear() {
        BINDINGS.clear();
        lastRender = "not rendered";
    }

    // Cancels vanilla boss-bar rendering only for Lithaculeus and draws the themed GUI assets.
    public static void render(CustomizeGuiOverlayEvent.BossEventProgress event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returning without cancelling leaves the standard bar to draw any boss event that has no
        // binding.
        if (minecraft.level == null || !BINDINGS.contains(event.getBossEvent().getId())) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        float health = LithaculeusHudLayout.progress(event.getBossEvent().getProgress());
        // The stage comes from health alone and picks both the frame and the foreground texture.
        int stage = LithaculeusHudLayout.frame(health);
        LithaculeusHudLayout.Layout layout = LithaculeusHudLayout.at(
                graphics.guiWidth(), event.getY(), stage);
        int fillWidth = LithaculeusHudLayout.filledWidth(health, layout.wellWidth());

        event.setCanceled(true);
        // Cancelling hides the standard bar, and the increment sets the vertical spacing to the
        // next boss bar.
        event.setIncrement(layout.increment());
        // Blend is turned off in the finally block, so a failing draw still restores render state.
        RenderSystem.enableBlend();
        try {
            drawFrame(graphics, FRAMES[layout.variant()][stage], layout);
            if (fillWidth > 0) {
                // Clip the full fill texture to the filled part of the well.
                graphics.enableScissor(layout.wellX(), layout.wellY(),
                        layout.wellX() + fillWidth, layout.wellY() + layout.wellHeight());
                try {
                    // The whole fill texture is drawn, but the scissor shows only fillWidth
                    // pixels. With a 300-wide well and fillWidth 150, only the left half appears.
                    graphics.blit(FILLS[layout.variant()], layout.wellX(), layout.wellY(),
                            layout.wellWidth(), layout.wellHeight(), 0.0F, 0.0F,
                            layout.wellWidth(), layout.wellHeight(),
                            layout.wellWidth(), layout.wellHeight());
                } finally {
                    graphics.disableScissor();
                }
            }
            // The foreground is drawn after the fill so it overlaps the fill's edges.
            drawFrame(graphics, FOREGROUNDS[layout.variant()][stage], layout);
            drawName(graphics, minecraft, event.getBossEvent().getName(), graphics.guiWidth() / 2, layout);
        } finally {
            RenderSystem.disableBlend();
        }
        lastRender = "frame=" + stage + ", width=" + layout.width() + ", fill=" + fillWidth
                + "/" + layout.wellWidth() + ", health=" + health
                + ", titleY=" + layout.titleY() + ", beamY=" + layout.beamY()
                + ", nativePixels=true";
    }

    private static void drawFrame(
            GuiGraphics graphics, ResourceLocation texture, LithaculeusHudLayout.Layout layout) {
        // Drawn at the texture's own size, one texel per GUI pixel.
        graphics.blit(texture, layout.x(), layout.y(), layout.width(), layout.height(),
                0.0F, 0.0F, layout.width(), layout.height(), layout.width(), layout.height());
    }

    private static void drawName(GuiGraphics graphics, Minecraft minecraft,
            Component name, int centerX, LithaculeusHudLayout.Layout layout) {
        // If the layout asks for a short name, or the text is wider than the well less 8 pixels,
        // the name is replaced with a fixed translation key.
        if (layout.shortName() || minecraft.font.width(name) > layout.wellWidth() - 8) {
            name = Component.translatable("entity.bestiary_unbound.crystal_scorpion");
        }
        // The x position subtracts half the text width so the name is centred on centerX.
        graphics.drawString(minecraft.font, name,
                centerX - minecraft.font.width(name) / 2, layout.titleY(), 0xE9F7FF, true);
    }

    // Reports client presentation state for debugging.
    public static String debugStatus() {
        return "bindings=" + BINDINGS.size() + ", " + lastRender;
    }
}
