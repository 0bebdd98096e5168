/*
 * Wires the client side of the mod when the constructor runs with the mod loading bus. It adds
 * mod-bus listeners for entity and block-entity renderers, item and effect client extensions,
 * particle providers, shaders, item property predicates and resource reload hooks. It installs the
 * client handlers for network payloads on ModPayloads and fills static callback slots on common
 * classes such as ResonanceCompanion, DrakeFrostFog and DrakeIceBlockEntity. Per-frame and
 * per-tick visual effects subscribe to the Forge game bus. One logout listener clears their static
 * state so nothing carries into the next session. TRIDENT_RENDERER is a single instance used both
 * as a reload listener and as the trident's item renderer.
 */
package com.quarevik.client;

import com.quarevik.block.DrakeIceBlockEntity;
import com.quarevik.client.combat.ErosionEffectIcons;
import com.quarevik.client.combat.LithaculeusClientBootstrap;
import com.quarevik.client.combat.VaelrimeBossHud;
import com.quarevik.client.frost.DrakeEyes;
import com.quarevik.client.frost.DrakeGhosts;
import com.quarevik.client.frost.DrakeLooks;
import com.quarevik.client.frost.FrostFx;
import com.quarevik.client.frost.FrostHaze;
import com.quarevik.client.frost.FrostShaders;
import com.quarevik.client.frost.VeilSight;
import com.quarevik.client.gear.VaelrimeGearClient;
import com.quarevik.client.trial.DuelBoundaryRenderer;
import com.quarevik.client.trial.TrialOverlay;
import com.quarevik.client.vfx.GroundRings;
import com.quarevik.client.vfx.SlashMarks;
import com.quarevik.client.vfx.VfxParticles;
import com.quarevik.entity.DrakeFrostFog;
import com.quarevik.entity.ResonanceCompanion;
import com.quarevik.forge.client.ClientExtensions;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.item.PackHuntBowItem;
import com.quarevik.network.ModPayloads;
import com.quarevik.registry.ModBlockEntities;
import com.quarevik.registry.ModEffects;
import com.quarevik.registry.ModEntities;
import com.quarevik.registry.ModItems;
import com.quarevik.registry.ModParticles;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class QuareVikClient {
    /**
     * All registration happens right here, so each construction adds a full extra set of listeners
     * to both buses.
     */
    public QuareVikClient(IEventBus modEventBus) {
        // A supplier rather than the player itself, because the local player is null until a world
        // is joined and changes between sessions.
        PayloadContext.installClientPlayer(() -> Minecraft.getInstance().player);
        DunereaverControls.register(modEventBus);
        modEventBus.addListener(QuareVikClient::onRegisterRenderers);
        ClientExtensions.install(modEventBus, QuareVikClient::onItemExtensions);
        modEventBus.addListener(QuareVikClient::onParticles);
        modEventBus.addListener(FrostShaders::register);
        // enqueueWork runs the property registration on the main thread after the client setup
        // event.
        modEventBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(QuareVikClient::registerPackHuntBowProperties));
        // The == check matches only the exact stack in use, so another trident stack on the same
        // entity reports 0.
        modEventBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> net.minecraft.client.renderer.item.ItemProperties.register(
                ModItems.NETHERITE_TRIDENT.get(),
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("throwing"),
                (stack, level, entity, seed) -> entity != null && entity.isUsingItem()
                        && entity.getUseItem() == stack ? 1.0F : 0.0F)));
        // Registering the shared instance lets a resource reload refresh the same object that
        // getCustomRenderer hands out for the trident.
        modEventBus.addListener((RegisterClientReloadListenersEvent event) -> event.registerReloadListener(TRIDENT_RENDERER));
        // The cast picks ResourceManagerReloadListener as the functional interface the method
        // reference implements.
        modEventBus.addListener((RegisterClientReloadListenersEvent event) -> event.registerReloadListener(
                (net.minecraft.server.packs.resources.ResourceManagerReloadListener) HalberdCrystalGlow::reload));
        // Minecraft.execute queues the reset on the client thread instead of calling it inside the
        // listener.
        modEventBus.addListener((RegisterClientReloadListenersEvent event) -> event.registerReloadListener(
                (net.minecraft.server.packs.resources.ResourceManagerReloadListener) manager ->
                        Minecraft.getInstance().execute(FrostHaze::reset)));
        modEventBus.addListener((RegisterClientReloadListenersEvent event) -> event.registerReloadListener(
                (net.minecraft.server.packs.resources.ResourceManagerReloadListener) manager ->
                        Minecraft.getInstance().execute(() -> VeilSight.reloadResources(manager))));
        LithaculeusClientBootstrap.register(modEventBus);
        VaelrimeGearClient.register(modEventBus);
        VaelrimeBossHud.register();
        // Payload handlers decode on the network side and pass each payload to these client effect
        // methods.
        ModPayloads.installHuntMarkHandler(HuntMarkRenderer::handle);
        ModPayloads.installTrialRecordHandler(TrialOverlay::handle);
        ModPayloads.installDuelBoundaryHandler(DuelBoundaryRenderer::handle);
        ModPayloads.installResonanceRevealHandler(ResonanceRevealClient::handle);
        // The common entity class holds only a callback, so opening the screen stays in client
        // code.
        ResonanceCompanion.openScreen = bird -> Minecraft.getInstance().setScreen(new ResonanceBirdScreen(bird));
        MinecraftForge.EVENT_BUS.addListener(DuelBoundaryRenderer::render);
        MinecraftForge.EVENT_BUS.addListener(HuntMarkRenderer::render);
        // Hunt marks get their own logout listener; the other effect systems are cleared together
        // in the larger one below.
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> HuntMarkRenderer.clear());
        MinecraftForge.EVENT_BUS.addListener(ResonanceBirdVisuals::camera);
        MinecraftForge.EVENT_BUS.addListener(DunereaverVisuals::camera);
        MinecraftForge.EVENT_BUS.addListener(DunereaverVisuals::fov);
        MinecraftForge.EVENT_BUS.addListener(DunereaverFrenzyEffects::render);
        MinecraftForge.EVENT_BUS.addListener(GroundRings::render);
        MinecraftForge.EVENT_BUS.addListener(DrakeIceEffects::render);
        MinecraftForge.EVENT_BUS.addListener(DrakeIceEffects::tick);
        MinecraftForge.EVENT_BUS.addListener(DrakeBreathEffects::render);
        MinecraftForge.EVENT_BUS.addListener(DrakeBreathEffects::tick);
        MinecraftForge.EVENT_BUS.addListener(DrakeSpikeEffects::render);
        MinecraftForge.EVENT_BUS.addListener(DrakeSpikeEffects::tick);
        MinecraftForge.EVENT_BUS.addListener(DrakeChillLooks::tick);
        MinecraftForge.EVENT_BUS.addListener(DrakeShellEffects::render);
        MinecraftForge.EVENT_BUS.addListener(DrakeShellEffects::tick);
        MinecraftForge.EVENT_BUS.addListener(SnowDrakeTrails::render);
        MinecraftForge.EVENT_BUS.addListener(SnowDrakeUltLooks::tick);
        MinecraftForge.EVENT_BUS.addListener(SnowDrakeUltLooks::render);
        MinecraftForge.EVENT_BUS.addListener(SnowDrakeUltLooks::camera);
        MinecraftForge.EVENT_BUS.addListener(SnowDrakeUltLooks::fov);
        MinecraftForge.EVENT_BUS.addListener(SnowDrakeUltLooks::screen);
        MinecraftForge.EVENT_BUS.addListener(DrakeFrostFogClient::tick);
        MinecraftForge.EVENT_BUS.addListener(DrakeFrostFogClient::render);
        MinecraftForge.EVENT_BUS.addListener(DrakeFrostFogClient::fog);
        MinecraftForge.EVENT_BUS.addListener(DrakeFrostFogClient::color);
        // Gives the common fog entity a client-side check for whether something is inside it.
        DrakeFrostFog.installClientInside(DrakeFrostFogClient::inside);
        MinecraftForge.EVENT_BUS.addListener(FrostFx::tick);
        MinecraftForge.EVENT_BUS.addListener(FrostFx::render);
        MinecraftForge.EVENT_BUS.addListener(DrakeEyes::tick);
        MinecraftForge.EVENT_BUS.addListener(DrakeEyes::render);
        MinecraftForge.EVENT_BUS.addListener(DrakeLooks::tick);
        MinecraftForge.EVENT_BUS.addListener(DrakeGhosts::render);
        MinecraftForge.EVENT_BUS.addListener(FrostHaze::render);
        ModPayloads.installDrakeFogHandler(DrakeFrostFogClient::handle);
        // Read once at construction; enabling SoundTimeline later does not attach the listener.
        if (SoundTimeline.enabled()) {
            MinecraftForge.EVENT_BUS.addListener(SoundTimeline::onSound);
        }
        ModPayloads.installDrakeIceHandler(DrakeIceEffects::handle);
        ModPayloads.installDrakeBreathHandler(DrakeBreathEffects::handle);
        ModPayloads.installDrakeSpikeHandler(DrakeSpikeEffects::handle);
        ModPayloads.installDrakeChillHandler(DrakeChillLooks::handle);
        // The block entity looks up its asset through this client index instead of referencing
        // client classes.
        DrakeIceBlockEntity.asset = DrakeIceLooks::index;
        MinecraftForge.EVENT_BUS.addListener(DunereaverSwingTrails::render);
        MinecraftForge.EVENT_BUS.addListener(SlashMarks::render);
        MinecraftForge.EVENT_BUS.addListener(DunereaverActionVfx::tick);
        MinecraftForge.EVENT_BUS.addListener(ResonanceBirdActionVfx::tick);
        // Clears static effect state on logout; a new effect system that keeps static state needs
        // a clear call added here, or its state survives into the next world.
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            DunereaverFrenzyEffects.clear();
            GroundRings.clear();
            DunereaverSwingTrails.clear();
            DunereaverActionVfx.clear();
            SlashMarks.clear();
            ResonanceBirdActionVfx.clear();
            DrakeIceEffects.clear();
            DrakeBreathEffects.clear();
            DrakeSpikeEffects.clear();
            DrakeChillLooks.clear();
            DrakeShellEffects.clear();
            SnowDrakeTrails.clear();
            SnowDrakeUltLooks.clear();
            DrakeFrostFogClient.clear();
            FrostFx.clear();
            DrakeEyes.clear();
            DrakeLooks.clear();
            DrakeGhosts.clear();
            FrostHaze.reset();
            ResonanceRevealClient.clear();
            DuelBoundaryRenderer.clear();
        });
        // The dash payload is deferred with context.enqueueWork so HalberdDashClient.receive runs
        // on the main thread.
        ModPayloads.installDashHandler((payload, context) -> context.enqueueWork(() -> HalberdDashClient.receive(payload)));
    }

    /**
     * Bow model predicates: pulling is 1 only while this exact stack is in use, and pull is ticks
     * used over drawTicks, clamped to 1, so 10 ticks used with drawTicks 20 gives 0.5.
     */
    private static void registerPackHuntBowProperties() {
        PackHuntBowItem bow = ModItems.PACK_HUNT_BOW.get();
        ItemProperties.register(bow, net.minecraft.resources.ResourceLocation.withDefaultNamespace("pulling"),
                (stack, level, entity, seed) -> entity != null && entity.isUsingItem() && entity.getUseItem() == stack ? 1.0F : 0.0F);
        ItemProperties.register(bow, net.minecraft.resources.ResourceLocation.withDefaultNamespace("pull"),
                (stack, level, entity, seed) -> entity != null && entity.isUsingItem() && entity.getUseItem() == stack
                        ? Math.min(1.0F, (float) (stack.getUseDuration(entity) - entity.getUseItemRemainingTicks())
                        / PackHuntBowItem.drawTicks(stack, entity)) : 0.0F);
    }

    /**
     * Both reaver types share one renderer class, and the boolean tells it which of the two it
     * draws.
     */
    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.DUNEREAVER.get(), context -> new DunereaverRenderer(context, false));
        event.registerEntityRenderer(ModEntities.DUNEREAVER_ALPHA.get(), context -> new DunereaverRenderer(context, true));
        event.registerEntityRenderer(ModEntities.DUNEREAVER_FEEDING_PLATTER.get(),
                DunereaverFeedingPlatterRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.STRAW_FEEDING_PLATTER.get(),
                StrawFeedingPlatterRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.DRAKE_ICE.get(), DrakeIceRenderer::new);
        event.registerEntityRenderer(ModEntities.RESONANCE_ARROW.get(), ResonanceArrowRenderer::new);
        event.registerEntityRenderer(ModEntities.RESONANCE_BIRD.get(), ResonanceBirdRenderer::new);
        event.registerEntityRenderer(ModEntities.SNOW_DRAKE.get(), SnowDrakeRenderer::new);
        event.registerEntityRenderer(ModEntities.DRAKE_ICE_SLIDE.get(), DrakeIceSlideRenderer::new);
        event.registerEntityRenderer(ModEntities.CRYSTAL_SCORPION.get(), ScorpionRenderer::new);
        event.registerEntityRenderer(ModEntities.GROUND_CRYSTAL.get(), GroundCrystalRenderer::new);
        event.registerEntityRenderer(ModEntities.SCORPION_MORTAR.get(), ScorpionMortarRenderer::new);
        event.registerEntityRenderer(ModEntities.NETHERITE_TRIDENT.get(), NetheriteTridentRenderer::new);
    }

    /**
     * Static so the reload listener and the trident item extension share one object, created when
     * the class initialises, before the constructor body runs.
     */
    private static final NetheriteTridentItemRenderer TRIDENT_RENDERER = new NetheriteTridentItemRenderer();

    /**
     * Each anonymous extension builds its item renderer on the first getCustomRenderer call and
     * then returns that same instance.
     */
    private static void onItemExtensions(ClientExtensions event) {
        event.registerItem(new IClientItemExtensions() {
            private PackHuntBowRenderer renderer;

            // Forge skips its default first-person hand transform when this returns true, so
            // PackHuntBowHandTransform decides whether vanilla positioning still applies.
            @Override
            public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm,
                    ItemStack stack, float partialTick, float equipProgress, float swingProgress) {
                return PackHuntBowHandTransform.apply(pose, player, arm, stack, partialTick,
                        equipProgress, swingProgress);
            }

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new PackHuntBowRenderer();
                }
                return renderer;
            }
        }, ModItems.PACK_HUNT_BOW.get());
        event.registerItem(new IClientItemExtensions() {
            private ResonanceArrowItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new ResonanceArrowItemRenderer();
                return renderer;
            }
        }, ModItems.RESONANCE_ARROW.get());
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() { return TRIDENT_RENDERER; }
        }, ModItems.NETHERITE_TRIDENT.get());
        event.registerItem(new IClientItemExtensions() {
                    private LithaculeusHalberdRenderer renderer;

                    @Override
                    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        if (renderer == null) {
                            renderer = new LithaculeusHalberdRenderer();
                        }
                        return renderer;
                    }
                }, ModItems.LITHACULEUS_HALBERD.get());
        // Crystal erosion gets custom icon rendering from ErosionEffectIcons.
        event.registerMobEffect(new ErosionEffectIcons(), ModEffects.CRYSTAL_EROSION.get());
        // The three drake effects stay active but are hidden from both the inventory list and the
        // HUD.
        event.registerMobEffect(new net.minecraftforge.client.extensions.common.IClientMobEffectExtensions() {
            @Override
            public boolean isVisibleInInventory(net.minecraft.world.effect.MobEffectInstance instance) { return false; }

            @Override
            public boolean isVisibleInGui(net.minecraft.world.effect.MobEffectInstance instance) { return false; }
        }, ModEffects.DRAKE_CHILL.get(), ModEffects.DRAKE_FROZEN.get(), ModEffects.DRAKE_ROOTED.get());
    }

    /**
     * Most ring particle types reuse ResonanceRingParticle.Provider with a different integer
     * argument. HUNT_RUNE uses the streak provider with its flag set, and RESONANCE_STREAK uses
     * the sprite-only constructor.
     */
    private static void onParticles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.HUNT_SEAL.get(),
                sprites -> new ResonanceRingParticle.Provider(sprites, 9));
        event.registerSpriteSet(ModParticles.HUNT_BURST.get(),
                sprites -> new ResonanceRingParticle.Provider(sprites, 10));
        event.registerSpriteSet(ModParticles.HUNT_RUNE.get(),
                sprites -> new ResonanceStreakParticle.Provider(sprites, true));
        event.registerSpriteSet(ModParticles.RESONANCE_STREAK.get(), ResonanceStreakParticle.Provider::new);
        event.registerSpriteSet(ModParticles.RESONANCE_DEFLECT.get(),
                sprites -> new ResonanceRingParticle.Provider(sprites, 8));
        event.registerSpriteSet(ModParticles.RESONANCE_MARK.get(),
                sprites -> new ResonanceRingParticle.Provider(sprites, 5));
        event.registerSpriteSet(ModParticles.RESONANCE_MARK_CHARGE.get(),
                sprites -> new ResonanceRingParticle.Provider(sprites, 6));
        event.registerSpriteSet(ModParticles.RESONANCE_ECHO.get(),
                sprites -> new ResonanceRingParticle.Provider(sprites, 7));
        event.registerSpriteSet(ModParticles.RESONANCE_PULSE.get(),
                sprites -> new ResonanceRingParticle.Provider(sprites, 0));
        event.registerSpriteSet(ModParticles.RESONANCE_IMPACT.get(),
                sprites -> new ResonanceRingParticle.Provider(sprites, 1));
        event.registerSpriteSet(ModParticles.RESONANCE_CHARGE.get(),
                sprites -> new ResonanceRingParticle.Provider(sprites, 2));
        event.registerSpriteSet(ModParticles.RESONANCE_FLASH.get(),
                sprites -> new ResonanceRingParticle.Provider(sprites, 3));
        event.registerSpriteSet(ModParticles.RESONANCE_GROUND.get(),
                sprites -> new ResonanceRingParticle.Provider(sprites, 4));
        event.registerSpriteSet(ModParticles.CRYSTAL_BURST.get(), CrystalBurstParticle.Provider::new);
        // VfxParticles then registers its own providers on the same event.
        VfxParticles.register(event);
    }
}
