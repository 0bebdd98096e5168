// Stand-in for Minecraft's Gui (with Forge's GUI overlays): only the members this mod calls; the HUD posts Forge's GUI
// events around its overlays, the boss bars and the effect icons among them.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;

public class Gui {
    private static final ResourceLocation EFFECT_BACKGROUND = ResourceLocation.withDefaultNamespace(
            "hud/effect_background");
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
            if (overlay == VanillaGuiOverlay.POTION_ICONS) renderEffects(guiGraphics, deltaTracker);
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(guiGraphics, deltaTracker));
    }

    /**
     * The player's effect icons at the top right, right to left: the beneficial ones in the top row, the others in the
     * row below. Each that shows its icon and that its client extension shows in the HUD gets its frame, then its icon,
     * drawn by the extension or, where it draws none, the effect's own texture.
     */
    protected void renderEffects(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        int beneficial = 0;
        int other = 0;
        for (MobEffectInstance instance : player.getActiveEffects()) {
            IClientMobEffectExtensions extensions = IClientMobEffectExtensions.of(instance);
            if (!instance.showIcon() || !extensions.isVisibleInGui(instance)) continue;
            boolean good = instance.getEffect().value().isBeneficial();
            int x = guiGraphics.guiWidth() - 25 * (good ? ++beneficial : ++other);
            int y = good ? 1 : 27;
            guiGraphics.blitSprite(EFFECT_BACKGROUND, x, y, 24, 24);
            if (extensions.renderGuiIcon(instance, this, guiGraphics, x, y, 0.0F, 1.0F)) continue;
            instance.getEffect().unwrapKey().ifPresent(key -> guiGraphics.blit(ResourceLocation.fromNamespaceAndPath(
                    key.location().getNamespace(), "textures/mob_effect/" + key.location().getPath() + ".png"),
                    x + 3, y + 3, 18, 18, 0.0F, 0.0F, 18, 18, 18, 18));
        }
    }
}
