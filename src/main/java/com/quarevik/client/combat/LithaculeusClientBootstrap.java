/*
 * Connects the Lithaculeus fight's client code to the game: payload handlers, the scorpion's
 * animation controller factory, render buffer and shield renderer registrations, and render and
 * tick listeners. Client-side fight state is reset in three cases: logout clears the HUD, a
 * resource reload resets atmosphere, world effects and erosion visuals and reloads the crystal
 * texture, and any tick with no level clears everything.
 */
package com.quarevik.client.combat;

import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.forge.client.ClientExtensions;
import com.quarevik.forge.client.RenderBuffersRegistration;
import com.quarevik.network.ModPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/** Wiring for the Lithaculeus fight's client-only handlers, render phases and cleanup listeners. */
public final class LithaculeusClientBootstrap {
    private LithaculeusClientBootstrap() {}

    /**
     * Takes the mod event bus because reload-listener, buffer and renderer registration events
     * fire there, while render and tick events go to the Forge bus.
     */
    public static void register(IEventBus modEventBus) {
        ModPayloads.installClientHandler(CrystalVfxClientHandler::handle);
        ModPayloads.installFractureHandler(QuarryFractureRenderer::handle);
        ModPayloads.installBossHudHandler(LithaculeusBossHud::handle);
        CrystalScorpionEntity.installClientControllerFactory(EpochAnimationController::new);
        RenderBuffersRegistration.install(modEventBus, ErosionVisuals::registerBuffers);
        ClientExtensions.install(modEventBus, ShieldCrystalClientRegistration::registerShieldRenderer);
        MinecraftForge.EVENT_BUS.addListener(ErosionVisuals::render);
        MinecraftForge.EVENT_BUS.addListener(CrystalVfxClientEffects::onCameraAngles);
        MinecraftForge.EVENT_BUS.addListener(ScorpionWorldEffects::render);
        MinecraftForge.EVENT_BUS.addListener(QuarryFractureRenderer::render);
        MinecraftForge.EVENT_BUS.addListener(ScorpionAtmosphere::render);
        MinecraftForge.EVENT_BUS.addListener(LithaculeusBossHud::render);
        MinecraftForge.EVENT_BUS.addListener(LithaculeusBeamSparks::tick);
        // Logout clears only the HUD here; the other effects are cleared by the tick listener once
        // the level becomes null.
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) ->
                LithaculeusBossHud.clear());
        modEventBus.addListener((RegisterClientReloadListenersEvent event) ->
                event.registerReloadListener((ResourceManagerReloadListener) manager ->
                        Minecraft.getInstance().execute(() -> {
                            ScorpionAtmosphere.reset();
                            ScorpionWorldEffects.clear();
                            ErosionVisuals.clear();
                            ErosionCrystalTexture.reload();
                        })));
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent.Post event) -> {
            // Runs on every post-tick while no level is loaded, such as at the title screen, so
            // these clears repeat each tick.
            if (Minecraft.getInstance().level == null) {
                LithaculeusBossHud.clear();
                ScorpionAtmosphere.reset();
                ScorpionWorldEffects.clear();
                ErosionVisuals.clear();
                CrystalVfxClientEffects.clear();
                LithaculeusBeamSparks.clear();
            }
        });
    }
}
