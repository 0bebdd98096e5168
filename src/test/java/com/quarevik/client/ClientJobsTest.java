package com.quarevik.client;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.Launch;
import com.quarevik.block.DrakeIceBlockEntity;
import com.quarevik.client.combat.CrystalVfxClientEffects;
import com.quarevik.client.frost.FrostFx;
import com.quarevik.client.frost.FrostVisualObservation;
import com.quarevik.client.gear.VaelrimeGearRenderer;
import com.quarevik.entity.DunereaverAction;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.entity.ScorpionMortarEntity;
import com.quarevik.forge.network.Packets;
import com.quarevik.item.DunereaverHunterArmorItem;
import com.quarevik.item.DunereaverHunterGear;
import com.quarevik.network.CrystalVfxPayload;
import com.quarevik.network.DrakeChillPayload;
import com.quarevik.network.LithaculeusBossBarPayload;
import com.quarevik.network.TrialRecordPayload;
import com.quarevik.network.VaelrimeBossBarPayload;
import com.quarevik.network.VaelrimeGearFxPayload;
import com.quarevik.pack.DunereaverPacts;
import com.quarevik.pack.PackCommand;
import com.quarevik.pack.PackQuestState;
import com.quarevik.pack.PackState;
import com.quarevik.registry.ModBlockEntities;
import com.quarevik.registry.ModBlocks;
import com.quarevik.registry.ModEntities;
import com.quarevik.registry.ModItems;
import com.quarevik.registry.ModParticles;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;

class ClientJobsTest {
    private static final double X = -2600.5;

    /** The client's own player, which the launcher joined to the server, moved to this test's place. */
    private static LocalPlayer me() {
        LocalPlayer me = Minecraft.getInstance().player;
        me.setPos(X, 70.0, 0.5);
        return me;
    }

    /** A GUI that keeps what it is asked to draw: textures and text. */
    private static final class RecordingGui extends GuiGraphics {
        final List<String> drawn = new ArrayList<>();

        RecordingGui() {
            super(427, 240);
        }

        @Override
        public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth,
                int vHeight, int textureWidth, int textureHeight) {
            drawn.add(texture.toString());
        }

        @Override
        public void blit(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int width,
                int height, int textureWidth, int textureHeight) {
            drawn.add(texture.toString());
        }

        @Override
        public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
            drawn.add(sprite.toString());
        }

        @Override
        public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
            drawn.add(text);
            return super.drawString(font, text, x, y, color, shadow);
        }

        @Override
        public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
            drawn.add(text.getString());
            return super.drawString(font, text, x, y, color, shadow);
        }
    }

    private static int worldDrawn() {
        return Minecraft.getInstance().renderBuffers().bufferSource().takeDrawn().values().stream()
                .mapToInt(Integer::intValue).sum();
    }

    private static RenderLevelStageEvent afterParticles() {
        return new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new Camera(), null);
    }

    @Test
    void clientStartRegistersRenderersParticlesKeysAndReloadListeners() {
        Main main = Launch.main();
        var renderers = new EntityRenderersEvent.RegisterRenderers();
        main.modBus.post(renderers);
        assertTrue(renderers.entityRenderers().keySet().containsAll(List.of(ModEntities.CRYSTAL_SCORPION.get(),
                ModEntities.SNOW_DRAKE.get(), ModEntities.DUNEREAVER.get(), ModEntities.DUNEREAVER_ALPHA.get(),
                ModEntities.RESONANCE_BIRD.get(), ModEntities.RESONANCE_ARROW.get(), ModEntities.GROUND_CRYSTAL.get(),
                ModEntities.SCORPION_MORTAR.get(), ModEntities.NETHERITE_TRIDENT.get(),
                ModEntities.DRAKE_ICE_SLIDE.get(), ModEntities.DUNEREAVER_FEEDING_PLATTER.get())));
        assertTrue(renderers.blockEntityRenderers().keySet().containsAll(List.of(
                ModBlockEntities.DRAKE_ICE.get(), ModBlockEntities.STRAW_FEEDING_PLATTER.get())));
        var particles = new RegisterParticleProvidersEvent();
        main.modBus.post(particles);
        assertTrue(particles.spriteSets().keySet().containsAll(List.of(ModParticles.CRYSTAL_BURST.get(),
                ModParticles.HUNT_SEAL.get(), ModParticles.RESONANCE_STREAK.get(), ModParticles.RESONANCE_PULSE.get())));
        var keys = new RegisterKeyMappingsEvent();
        main.modBus.post(keys);
        assertTrue(keys.keyMappings().stream().map(k -> k.getKey())
                .toList().containsAll(List.of(new InputConstants.Key(InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R),
                        new InputConstants.Key(InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B))));
        var reload = new RegisterClientReloadListenersEvent();
        main.modBus.post(reload);
        assertTrue(reload.listeners().size() >= 5, "reload listeners: " + reload.listeners().size());

        // Each player renderer the client made carries the veil body layer.
        var other = new AbstractClientPlayer(new ClientLevel(Level.OVERWORLD), new GameProfile(UUID.randomUUID(), "Other")) {
        };
        FrostVisualObservation.observe(true);
        try {
            long layers = FrostVisualObservation.snapshot().playerLayers();
            Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(other)
                    .render(other, 0.0F, 0.0F, new PoseStack(), new MultiBufferSource.BufferSource(), 0xF000F0);
            assertEquals(layers + 1, FrostVisualObservation.snapshot().playerLayers());
        } finally {
            FrostVisualObservation.observe(false);
        }
    }

    @Test
    void bossHudsDrawTheirOwnBarsOnly() {
        Main main = Launch.main();
        me();
        UUID lith = UUID.randomUUID();
        UUID vael = UUID.randomUUID();
        Packets.sendToPlayer(main.player, new LithaculeusBossBarPayload(lith, UUID.randomUUID(), true));
        Packets.sendToPlayer(main.player, new VaelrimeBossBarPayload(vael, UUID.randomUUID(), true));

        RecordingGui gui = new RecordingGui();
        var row = new CustomizeGuiOverlayEvent.BossEventProgress(gui, new LerpingBossEvent(lith,
                Component.literal("Lithaculeus"), 0.1F, BossEvent.BossBarColor.PURPLE,
                BossEvent.BossBarOverlay.PROGRESS), 12, 19);
        MinecraftForge.EVENT_BUS.post(row);
        assertTrue(row.isCanceled(), "the vanilla row is replaced");
        assertTrue(gui.drawn.contains("bestiary_unbound:textures/gui/boss/lithaculeus_240_2.png"), gui.drawn.toString());
        assertTrue(gui.drawn.contains("Lithaculeus"));

        gui = new RecordingGui();
        row = new CustomizeGuiOverlayEvent.BossEventProgress(gui, new LerpingBossEvent(vael,
                Component.literal("Vaelrime"), 1.0F, BossEvent.BossBarColor.BLUE,
                BossEvent.BossBarOverlay.PROGRESS), 12, 19);
        MinecraftForge.EVENT_BUS.post(row);
        assertTrue(row.isCanceled());
        assertTrue(gui.drawn.stream().anyMatch(t -> t.contains("vaelrime")), gui.drawn.toString());

        // Another boss's bar, or one the server stopped tracking, stays vanilla.
        Packets.sendToPlayer(main.player, new LithaculeusBossBarPayload(lith, UUID.randomUUID(), false));
        for (UUID bar : List.of(lith, UUID.randomUUID())) {
            row = new CustomizeGuiOverlayEvent.BossEventProgress(new RecordingGui(), new LerpingBossEvent(bar,
                    Component.literal("Wither"), 1.0F, BossEvent.BossBarColor.PURPLE,
                    BossEvent.BossBarOverlay.PROGRESS), 12, 19);
            MinecraftForge.EVENT_BUS.post(row);
            assertFalse(row.isCanceled());
        }
        Packets.sendToPlayer(main.player, new VaelrimeBossBarPayload(vael, UUID.randomUUID(), false));
    }

    @Test
    void trialOverlayShowsWhatTheServerSent() {
        Main main = Launch.main();
        LocalPlayer me = me();
        // Newer than every record the server sent this client before (the client keeps the newest).
        Packets.sendToPlayer(main.player, new TrialRecordPayload(UUID.randomUUID(), me.getId(),
                "minecraft:overworld", Long.MAX_VALUE, 1, 0, 0, 3, 0, 0, "", 0, 0, 1, "hunt_start", 0));
        main.run("tick 12");
        RecordingGui gui = new RecordingGui();
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui, new DeltaTracker()));
        assertFalse(gui.drawn.isEmpty(), "the trial card is drawn" + gui.drawn);
    }

    @Test
    void entityRenderersDrawTheirModels() {
        Main main = Launch.main();
        me();
        var renderers = new EntityRenderersEvent.RegisterRenderers();
        main.modBus.post(renderers);
        @SuppressWarnings("unchecked")
        var provider = (EntityRendererProvider<ScorpionMortarEntity>) renderers.entityRenderers()
                .get(ModEntities.SCORPION_MORTAR.get());
        EntityRenderer<ScorpionMortarEntity> renderer = provider.create(new EntityRendererProvider.Context());
        ScorpionMortarEntity mortar = ModEntities.SCORPION_MORTAR.get().create(Minecraft.getInstance().level);
        mortar.setPos(X, 72, 3);
        mortar.setDeltaMovement(new Vec3(0.2, -0.4, 0.1));
        var buffers = new MultiBufferSource.BufferSource();
        renderer.render(mortar, 0.0F, 0.5F, new PoseStack(), buffers, 0xF000F0);
        var drawn = buffers.takeDrawn();
        assertTrue(drawn.entrySet().stream().anyMatch(entry -> entry.getValue() > 0 && entry.getKey().toString()
                .equals("RenderType[entity_translucent:bestiary_unbound:textures/entity/crystal_scorpion.png]")),
                drawn.toString());
    }

    /** Whether the model and animation files the renderer names for the animatable are baked. */
    private static <T extends GeoAnimatable> boolean baked(GeoRenderer<T> renderer, T animatable) {
        GeoModel<T> model = renderer.getGeoModel();
        return GeckoLibCache.getBakedModels().containsKey(model.getModelResource(animatable, renderer))
                && GeckoLibCache.getBakedAnimations().containsKey(model.getAnimationResource(animatable));
    }

    /** Whether the mod's bone work left a bone of the model off its initial pose. */
    private static boolean moved(GeoRenderer<?> renderer) {
        return renderer.getGeoModel().getAnimationProcessor().getRegisteredBones().stream().anyMatch(bone ->
                bone.getRotX() != 0 || bone.getRotY() != 0 || bone.getRotZ() != 0 || bone.getPosX() != 0
                        || bone.getScaleX() != 1);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void geoRenderersRunTheModsBoneWork() {
        Main main = Launch.main();
        me();
        var renderers = new EntityRenderersEvent.RegisterRenderers();
        main.modBus.post(renderers);
        var buffers = new MultiBufferSource.BufferSource();
        for (EntityType<?> type : List.of(ModEntities.CRYSTAL_SCORPION.get(), ModEntities.SNOW_DRAKE.get(),
                ModEntities.DUNEREAVER_ALPHA.get(), ModEntities.RESONANCE_BIRD.get())) {
            var renderer = (GeoEntityRenderer) ((EntityRendererProvider<?>) renderers.entityRenderers().get(type))
                    .create(new EntityRendererProvider.Context());
            var mob = (LivingEntity) type.create(Minecraft.getInstance().level);
            mob.setPos(X, 70, 3);
            mob.yHeadRot = 40;
            assertTrue(baked(renderer, (GeoAnimatable) mob), type.toString());
            // Two frames: what follows the look lags behind it from the first.
            renderer.render(mob, 0, 0.2F, new PoseStack(), buffers, 0xF000F0);
            renderer.render(mob, 0, 0.8F, new PoseStack(), buffers, 0xF000F0);
            assertTrue(moved(renderer), type.toString());
        }
        // A drake ice wall the server calls a little chilled: its first growth bones scale in.
        var ice = new DrakeIceBlockEntity(BlockPos.containing(X, 70, 6), ModBlocks.DRAKE_ICE.get().defaultBlockState());
        ice.setFormation(77L, true, 0, Direction.Axis.X, 0, 1);
        Packets.sendToPlayer(main.player, new DrakeChillPayload(List.of(
                new DrakeChillPayload.Formation(77L, 0.15F, (byte) 0, 0, 0)), List.of()));
        var walls = (DrakeIceRenderer) ((BlockEntityRendererProvider<DrakeIceBlockEntity>) renderers
                .blockEntityRenderers().get(ModBlockEntities.DRAKE_ICE.get()))
                .create(new BlockEntityRendererProvider.Context());
        assertTrue(baked(walls, ice));
        walls.render(ice, 0.5F, new PoseStack(), buffers, 0xF000F0, 0);
        assertTrue(moved(walls), "the wall's growth bones");
        var bow = new PackHuntBowRenderer();
        Map<GeoItemRenderer, Item> items = Map.of(bow, ModItems.PACK_HUNT_BOW.get(),
                new ResonanceArrowItemRenderer(), ModItems.RESONANCE_ARROW.get(),
                new LithaculeusHalberdRenderer(), ModItems.LITHACULEUS_HALBERD.get(),
                VaelrimeGearRenderer.shield(), ModItems.VAELRIME_SHIELD.get(),
                VaelrimeGearRenderer.scythe(), ModItems.VAELRIME_SCYTHE.get());
        items.forEach((renderer, item) -> {
            assertTrue(baked(renderer, (GeoAnimatable) item), item.toString());
            renderer.renderByItem(new ItemStack(item), ItemDisplayContext.GUI, new PoseStack(), buffers, 0xF000F0, 0);
        });
        assertTrue(moved(bow), "the bow's limbs, string and arrow");
        // Named beyond these renderers: the armour, the scorpion's shell, the other ice looks and the lances.
        var armor = (DunereaverHunterArmorItem) DunereaverHunterGear.HUNTER_HOOD.get();
        armor.createGeoRenderer(provider -> assertTrue(baked((GeoRenderer) provider.getGeoArmorRenderer(null,
                new ItemStack(armor), EquipmentSlot.HEAD, null), armor)));
        var models = GeckoLibCache.getBakedModels().keySet();
        assertTrue(models.contains(ScorpionModel.SHELL_MODEL));
        for (int look = 0; look < 4; look++)
            assertTrue(models.contains(DrakeIceLooks.model(look))
                    && GeckoLibCache.getBakedAnimations().containsKey(DrakeIceLooks.animation(look)));
        for (String lance : List.of("lance_small", "lance", "lance_tall", "lance_shackle"))
            assertNotNull(BakedGeoDraw.model("geo/block/drake_ice_" + lance + ".geo.json"), lance);
    }

    @Test
    void frostVisualsAndCameraShakeFollowTheirPayloads() {
        Main main = Launch.main();
        LocalPlayer me = me();
        long now = Minecraft.getInstance().level.getGameTime();
        // The White Veil cast blooms frost on the ground, drawn with the world.
        worldDrawn();
        FrostFx.render(afterParticles());
        int before = worldDrawn();
        Packets.sendToPlayer(main.player, new VaelrimeGearFxPayload(VaelrimeGearFxPayload.CAST, me.getId(),
                new Vec3(X, 70, 0), 0, 0, now));
        main.run("tick 3");
        FrostFx.render(afterParticles());
        assertTrue(worldDrawn() > before, "the veil bloom is drawn");

        // A shell burst shakes the camera (from the next frame of this world on).
        CrystalVfxClientEffects.onCameraAngles(new ViewportEvent.ComputeCameraAngles(new Camera(), 0.5, 0, 0, 0));
        Packets.sendToPlayer(main.player, new CrystalVfxPayload(CrystalVfxPayload.VfxEvent.SHELL_BURST, 94311,
                0, 1, 0, 3));
        var angles = new ViewportEvent.ComputeCameraAngles(new Camera(), 0.5, 0.0F, 0.0F, 0.0F);
        CrystalVfxClientEffects.onCameraAngles(angles);
        assertTrue(angles.getYaw() != 0.0F || angles.getPitch() != 0.0F, "the camera shakes");
    }

    @Test
    void mountedKeysSendTheirPackControls() {
        Main main = Launch.main();
        LocalPlayer me = me();
        // The same tamed alpha on both sides: the server's and the client's copy, each ridden by its owner.
        var server = (DunereaverEntity) ModEntities.DUNEREAVER_ALPHA.get().create(main.level);
        var client = (DunereaverEntity) ModEntities.DUNEREAVER_ALPHA.get().create(Minecraft.getInstance().level);
        server.setPos(X, 70, 0.5);
        client.setPos(X, 70, 0.5);
        main.level.addFreshEntity(server);
        Minecraft.getInstance().level.addFreshEntity(client);
        Vec3 home = main.player.position();
        main.player.setPos(X, 70, 0.5);
        try {
            // The server keeps the pact in its pack record; the client's copy has what the server synced.
            var pack = DunereaverPacts.record(server);
            pack.ownerId = main.player.getUUID();
            pack.state = PackState.TAMED;
            DunereaverPacts.track(server);
            client.syncPact(main.player.getUUID(), PackCommand.FOLLOW, PackQuestState.TAMED);
            // The owner mounts by right click, as the game does for a player's use on an entity.
            server.interact(main.player, InteractionHand.MAIN_HAND);
            assertSame(main.player, server.getControllingPassenger());
            assertTrue(me.startRiding(client));
            KeyMapping.click(new InputConstants.Key(InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R));
            main.tick();
            assertEquals(DunereaverAction.BITE, server.getAction(), "the bite key makes the ridden alpha bite");
        } finally {
            main.player.stopRiding();
            me.stopRiding();
            server.discard();
            client.discard();
            main.player.setPos(home.x, home.y, home.z);
        }
    }
}
