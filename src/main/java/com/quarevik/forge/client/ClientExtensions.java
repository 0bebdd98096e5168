/*
 * Assigns client render extensions to items and mob effects by writing them through mixin accessor
 * interfaces. During client setup, install queues the registrar callback and hands it a fresh
 * instance. Its methods set the given extensions object on every item or effect passed.
 */
package com.quarevik.forge.client;

import com.quarevik.forge.mixin.EffectRenderPropertiesAccessor;
import com.quarevik.forge.mixin.ItemRenderPropertiesAccessor;

import java.util.function.Consumer;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class ClientExtensions {
    public static void install(IEventBus bus, Consumer<ClientExtensions> registrar) {
        // enqueueWork defers the callback to the main thread instead of running it on the parallel
        // setup worker.
        bus.addListener((FMLClientSetupEvent event) ->
                event.enqueueWork(() -> registrar.accept(new ClientExtensions())));
    }

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            ((ItemRenderPropertiesAccessor) item).bestiary$setRenderProperties(extensions);
        }
    }

    public void registerMobEffect(IClientMobEffectExtensions extensions, MobEffect... effects) {
        for (MobEffect effect : effects) {
            ((EffectRenderPropertiesAccessor) effect).bestiary$setRenderProperties(extensions);
        }
    }
}
