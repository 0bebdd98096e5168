/*
 * Replaces the vanilla boss-bar row with a framed, capsule-shaped Vaelrime bar for each boss event
 * whose id the bindings hold. Server payloads fill the bindings through handle, and render draws
 * from them using geometry from VaelrimeHudLayout. Logging out, or any client tick without a
 * level, empties them. The bindings and the last-render summary are static state shared by all
 * these listeners and read back by debugStatus.
 */
package com.quarevik.client.combat;

import com.quarevik.QuareVik;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.network.ModPayloads;
import com.quarevik.network.VaelrimeBossBarPayload;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Draws Vaelrime's custom boss bar in place of the vanilla row for every boss
 * bar the server has bound to Vaelrime, and drops those bindings when the
 * client leaves the world.
 */
public final class VaelrimeBossHud {

    /**
     * Written by handle, checked by render against each boss event's id, and emptied by clear.
     */
    private static final LithaculeusHudBindings BINDINGS = new LithaculeusHudBindings();
    private static final ResourceLocation FRAME =
            QuareVik.id("textures/gui/boss/vaelrime.png");
    private static final ResourceLocation FILL =
            QuareVik.id("textures/gui/boss/vaelrime_fill.png");

    /**
     * Summary of the most recent completed draw for debugStatus; clear resets it so geometry from
     * a closed world is not reported.
     */
    private static String lastRender = "not rendered";

    private VaelrimeBossHud() {
    }

    /**
     * Must run once on the client before payloads arrive, otherwise handle is never installed and
     * no bar is ever bound.
     */
    public static void register() {
        ModPayloads.installVaelrimeHudHandler(VaelrimeBossHud::handle);
        MinecraftForge.EVENT_BUS.addListener(VaelrimeBossHud::render);
        MinecraftForge.EVENT_BUS.addListener(
                (ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        MinecraftForge.EVENT_BUS.addListener(
                (TickEvent.ClientTickEvent.Post event) -> {
                    // Fires on every tick while there is no level, so bindings are dropped even
                    // when a world closes without a logout event.
                    if (Minecraft.getInstance().level == null) {
                        clear();
                    }
                });
    }

    public static void handle(VaelrimeBossBarPayload payload,
                              PayloadContext context) {
        // The update is queued on the context rather than applied inside the handler, so the
        // bindings change only when that queued work runs.
        context.enqueueWork(() -> BINDINGS.update(
                payload.barId(), payload.bossId(), payload.tracking()));
    }

    public static void clear() {
        BINDINGS.clear();
        lastRender = "not rendered";
    }

    public static void render(CustomizeGuiOverlayEvent.BossEventProgress event) {
        Minecraft mc = Minecraft.getInstance();
        // Unbound bars return before the event is cancelled, so vanilla draws them as usual.
        if (mc.level == null
                || !BINDINGS.contains(event.getBossEvent().getId())) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        VaelrimeHudLayout.Layout layout =
                VaelrimeHudLayout.at(graphics.guiWidth(), event.getY());
        int filledWidth = VaelrimeHudLayout.filledWidth(
                event.getBossEvent().getProgress(), layout.wellWidth());

        // Replace the vanilla row and advance by the custom bar's height.
        event.setCanceled(true);
        // The increment is the bar's height plus 12; on a 480-wide screen that is 37 + 12 = 49
        // pixels before the next bar.
        event.setIncrement(layout.increment());

        // Blend stays on for frame, fill and title, and the finally turns it off even if a draw
        // throws.
        RenderSystem.enableBlend();
        try {
            graphics.blit(FRAME,
                    layout.x(), layout.y(), layout.width(), layout.height(),
                    VaelrimeHudLayout.SOURCE_X,
                    VaelrimeHudLayout.SOURCE_Y,
                    VaelrimeHudLayout.SOURCE_WIDTH,
                    VaelrimeHudLayout.SOURCE_HEIGHT,
                    VaelrimeHudLayout.TEXTURE_WIDTH,
                    VaelrimeHudLayout.TEXTURE_HEIGHT);

            if (filledWidth > 0) {
                // Each well row is drawn through its own one-pixel-high scissor so endInset can
                // trim both ends into rounded caps; a five-row well gets insets 2, 1, 0, 1, 2.
                for (int row = 0; row < layout.wellHeight(); row++) {
                    int inset = VaelrimeHudLayout.endInset(
                            row, layout.wellHeight());
                    // The right edge also stops at the row's inset, so even a full bar keeps
                    // rounded right ends; with wellWidth 197 and fill 98, row 0 spans columns 2 to
                    // 98.
                    int filledForRow = Math.min(
                            filledWidth, layout.wellWidth() - inset);
                    // Skips rows where the fill does not yet reach past the left cap.
                    if (filledForRow > inset) {
                        graphics.enableScissor(
                                layout.wellX() + inset,
                                layout.wellY() + row,
                                layout.wellX() + filledForRow,
                                layout.wellY() + row + 1);
                        try {
                            // The whole fill texture is stretched over the well on every row; only
                            // the scissored row shows.
                            graphics.blit(FILL,
                                    layout.wellX(), layout.wellY(),
                                    layout.wellWidth(), layout.wellHeight(),
                                    VaelrimeHudLayout.SOURCE_X + 70.0F,
                                    VaelrimeHudLayout.SOURCE_Y + 111.0F,
                                    1_982, 98, 2_172, 724);
                        } finally {
                            graphics.disableScissor();
                        }
                    }
                }
            }

            String title = event.getBossEvent().getName().getString();
            // A title wider than the screen minus 24 is cut to the screen minus 34, which leaves
            // room for the appended ellipsis.
            if (mc.font.width(title) > graphics.guiWidth() - 24) {
                title = mc.font.plainSubstrByWidth(
                        title, graphics.guiWidth() - 34) + "\u2026";
            }
            graphics.drawString(mc.font, title,
                    (graphics.guiWidth() - mc.font.width(title)) / 2,
                    layout.titleY(), 0xE9F7FF, true);
        } finally {
            RenderSystem.disableBlend();
        }
        // Reached only when every draw above finished without throwing.
        lastRender = "singleFrame=true, width=" + layout.width()
                + ", fill=" + filledWidth + '/' + layout.wellWidth();
    }

    public static String debugStatus() {
        return "bindings=" + BINDINGS.size() + ", " + lastRender;
    }
}
