/*
 * Connects the Vael'rime gear to the client at mod construction: `register` hooks item renderers,
 * the shield's "blocking" property, the player body layer, tick, render and logout listeners on
 * the Forge bus, and handlers for two network payloads. Both gear renderers are created lazily and
 * kept in static fields. The scythe instance is also handed to `DrakeGhosts` through `lendHounds`
 * before any ghost is drawn, so the item and the ghosts animate on the same object. On logout,
 * each listed veil and shield module is cleared so no client state carries over to the next
 * session.
 */
package com.quarevik.client.gear;

import com.quarevik.client.combat.EpicFightVeilLayerCompat;
import com.quarevik.client.frost.DrakeGhosts;
import com.quarevik.client.frost.VeilBodyLayer;
import com.quarevik.client.frost.VeilEyes;
import com.quarevik.client.frost.VeilGhosts;
import com.quarevik.client.frost.VeilLooks;
import com.quarevik.client.frost.VeilMist;
import com.quarevik.client.frost.VeilSight;
import com.quarevik.forge.client.ClientExtensions;
import com.quarevik.item.VaelrimeScytheItem;
import com.quarevik.item.VaelrimeShieldItem;
import com.quarevik.network.ModPayloads;
import com.quarevik.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client wiring for the Vael'rime gear: shared renderer instances, the shield's hand pose and
 * blocking property, the player body layer, and the event and payload hooks.
 */
public final class VaelrimeGearClient {

    private VaelrimeGearClient() {}

    /**
     * Stays null until Forge first asks for the shield's custom renderer, then keeps that one
     * instance.
     */
    private static VaelrimeGearRenderer<VaelrimeShieldItem> shieldRenderer;
    private static VaelrimeGearRenderer<VaelrimeScytheItem> scytheRenderer;

    /**
     * One scythe instance shared by the held item and the ghost hounds: GeckoLib keeps the current
     * frame on the live renderer, so two instances alternating within a frame would clobber each
     * other's animation.
     */
    static VaelrimeGearRenderer<VaelrimeScytheItem> scytheRenderer() {
        // Whichever caller comes first, item rendering or a hound lend, creates the instance;
        // every later call returns that same object.
        if (scytheRenderer == null) {
            scytheRenderer = VaelrimeGearRenderer.scythe();
        }
        return scytheRenderer;
    }

    /** Hands the shared scythe renderer to the drake ghosts. */
    public static void lendHounds() {
        // Called before a hound summon and before a veil cast so the ghosts never create their own
        // scythe renderer.
        DrakeGhosts.lendRenderer(scytheRenderer());
    }

    public static void register(IEventBus modBus) {
        EpicFightVeilLayerCompat.register(modBus);
        ClientExtensions.install(modBus, VaelrimeGearClient::extensions);
        modBus.addListener(VaelrimeGearClient::layers);

        // enqueueWork defers the property registration to the main thread after parallel setup.
        // The predicate compares by reference, so it returns 1.0 only while the entity is using
        // this exact stack and 0.0 for a null entity or any other stack.
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() ->
                ItemProperties.register(ModItems.VAELRIME_SHIELD.get(),
                        ResourceLocation.withDefaultNamespace("blocking"),
                        (stack, level, entity, seed) -> entity != null && entity.isUsingItem()
                                && entity.getUseItem() == stack ? 1.0f : 0.0f)));

        IEventBus forgeBus = MinecraftForge.EVENT_BUS;
        // pre tick: the bash takes the attack clicks before vanilla handles them.
        forgeBus.addListener((TickEvent.ClientTickEvent.Pre event) -> RimewallClient.beforeKeys(event));
        // Pre and Post are separate tick phases, so the bash hook above always runs before these
        // per-tick updates within the same tick.
        forgeBus.addListener((TickEvent.ClientTickEvent.Post event) -> RimewallClient.tick(event));
        forgeBus.addListener((TickEvent.ClientTickEvent.Post event) -> WhiteVeilClient.tick(event));
        forgeBus.addListener(WhiteVeilClient::fog);
        forgeBus.addListener(WhiteVeilClient::color);
        forgeBus.addListener(VeilMist::render);
        forgeBus.addListener(VeilSight::render);
        forgeBus.addListener(VeilSight::fov);
        forgeBus.addListener(VeilEyes::tick);
        forgeBus.addListener(VeilEyes::render);
        forgeBus.addListener(VeilGhosts::render);
        forgeBus.addListener(VeilLooks::tick);
        // Clears client-only state on logout, so effects, ghosts and looks from one world or
        // server do not appear in the next.
        forgeBus.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            RimewallClient.clear();
            WhiteVeilClient.clear();
            VeilSight.reset();
            VeilEyes.clear();
            VeilGhosts.clear();
            VeilLooks.clear();
        });
        ModPayloads.installWhiteVeilHandler(WhiteVeilClient::handle);
        // enqueueWork moves the handling onto the client main thread before the world or renderers
        // are touched.
        ModPayloads.installGearFxHandler((p, context) -> context.enqueueWork(() -> {
            // kind 3 is the veil cast; every other kind is a shield effect
            if (p.kind() == 3) {
                lendHounds();
                WhiteVeilClient.cast(p);
            } else {
                RimewallClient.bash(p);
            }
        }));
    }

    private static void extensions(ClientExtensions event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Created on first request and reused for every later shield render.
                if (shieldRenderer == null) shieldRenderer = VaelrimeGearRenderer.shield();
                return shieldRenderer;
            }

            @Override
            public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player,
                                                   HumanoidArm arm, ItemStack itemInHand,
                                                   float partialTick, float equipProcess,
                                                   float swingProcess) {
                // The shield's first-person pose is delegated entirely to RimewallClient, and its
                // boolean goes straight back to Forge, which uses it to decide whether the default
                // hand transform still applies.
                return RimewallClient.handTransform(poseStack, player, arm, itemInHand, partialTick, equipProcess, swingProcess);
            }
        }, ModItems.VAELRIME_SHIELD.get());

        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Uses the same shared scythe instance that is lent to the ghosts, not a second
                // renderer.
                return scytheRenderer();
            }
        }, ModItems.VAELRIME_SCYTHE.get());
    }

    private static void layers(EntityRenderersEvent.AddLayers event) {
        // Player renderers exist once per skin model, so the loop adds the layer to each variant,
        // for example both wide and slim arms.
        for (PlayerSkin.Model skin : event.getSkins()) {
            // the body layer belongs on the player model, so narrow the renderer to it.
            if (event.getPlayerSkin(skin) instanceof LivingEntityRenderer<?, ?> playerRenderer) {
                // The unchecked cast relies on player renderers drawing AbstractClientPlayer with
                // a PlayerModel, which VeilBodyLayer's constructor requires.
                @SuppressWarnings("unchecked")
                LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> players =
                        (LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>) playerRenderer;
                players.addLayer(new VeilBodyLayer(players));
            }
        }
    }
}
