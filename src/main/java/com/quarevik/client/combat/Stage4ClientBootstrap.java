package com.quarevik.client.combat;

import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.network.ModPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Wiring for Stage 4 client-only handlers, render phases and cleanup listeners. */
public final class Stage4ClientBootstrap {
    private Stage4ClientBootstrap() {}

    public static void register(IEventBus modEventBus) {
        ModPayloads.installClientHandler(CrystalVfxClientHandler::handle);
        ModPayloads.installFractureHandler(QuarryFractureRenderer::handle);
        ModPayloads.installBossHudHandler(LithaculeusBossHud::handle);
        CrystalScorpionEntity.installClientControllerFactory(EpochAnimationController::new);
        modEventBus.addListener(ErosionVisuals::registerBuffers);
        NeoForge.EVENT_BUS.addListener(ErosionVisuals::render);
        NeoForge.EVENT_BUS.addListener(CrystalVfxClientEffects::onCameraAngles);
        NeoForge.EVENT_BUS.addListener(ScorpionWorldEffects::render);
        NeoForge.EVENT_BUS.addListener(QuarryFractureRenderer::render);
        NeoForge.EVENT_BUS.addListener(ScorpionAtmosphere::render);
        NeoForge.EVENT_BUS.addListener(LithaculeusBossHud::render);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) ->
                LithaculeusBossHud.clear());
        modEventBus.addListener((RegisterClientReloadListenersEvent event) ->
                event.registerReloadListener((ResourceManagerReloadListener) manager ->
                        Minecraft.getInstance().execute(() -> {
                            ScorpionAtmosphere.reset();
                            ScorpionWorldEffects.clear();
                            ErosionVisuals.clear();
                            ErosionCrystalTexture.reload();
                        })));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            if (Minecraft.getInstance().level == null) {
                LithaculeusBossHud.clear();
                ScorpionAtmosphere.reset();
                ScorpionWorldEffects.clear();
                ErosionVisuals.clear();
                CrystalVfxClientEffects.clear();
            }
        });
    }
}
