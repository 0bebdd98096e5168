// Stand-in for Minecraft's Gui (with Forge's GUI overlays): only the members this mod calls; the HUD posts Forge's GUI
// events around its overlays, the boss bars among them.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;

public class Gui {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    /** Forge's HUD: the pre event (a cancel draws nothing), each overlay a mod may cancel, then the post event. */
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(guiGraphics, deltaTracker))) return;
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(guiGraphics, deltaTracker,
                    new NamedGuiOverlay(overlay.id())))) continue;
            if (overlay == VanillaGuiOverlay.BOSS_EVENT_PROGRESS) bossOverlay.render(guiGraphics);
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(guiGraphics, deltaTracker));
    }
}
