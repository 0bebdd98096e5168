/*
 * Subscribed on Forge's client bus for bestiary_unbound, it runs GuiMetrics.beginFrame before each
 * GUI render, re-posts each finished render as the mod's RenderGuiEvent.Post, and turns the hotbar
 * and mount-health overlay hooks into the mod's layer events.
 */
package com.quarevik.forge.client.gui;

/** Forwards Forge's GUI overlay hooks to the mod's own GUI events. */
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "bestiary_unbound",
        value = net.minecraftforge.api.distmarker.Dist.CLIENT)
public final class GuiEventBridge {
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void begin(net.minecraftforge.client.event.RenderGuiEvent.Pre event) {
        GuiMetrics.beginFrame();
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void after(net.minecraftforge.client.event.RenderGuiEvent.Post event) {
        // The unqualified RenderGuiEvent resolves to this package's type, rebuilt from the same
        // graphics and partial tick.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(event.getGuiGraphics(), event.getPartialTick()));
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void layer(net.minecraftforge.client.event.RenderGuiOverlayEvent.Pre event) {
        // This is fired from the hotbar's Pre hook, so CAMERA_OVERLAYS Post listeners run before
        // the hotbar is drawn.
        if (event.getOverlay().id().equals(net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.HOTBAR.id()))
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(
                    VanillaGuiLayers.CAMERA_OVERLAYS, event.getGuiGraphics(), event.getPartialTick()));
        // Cancelling the vehicle health layer event also cancels the vanilla mount health overlay.
        if (event.getOverlay().id().equals(net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.MOUNT_HEALTH.id())) {
            var legacy = new RenderGuiLayerEvent.Pre(VanillaGuiLayers.VEHICLE_HEALTH, event.getGuiGraphics(), event.getPartialTick());
            // Forge's post returns true when a listener cancelled the event.
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(legacy)) event.setCanceled(true);
        }
    }
}
