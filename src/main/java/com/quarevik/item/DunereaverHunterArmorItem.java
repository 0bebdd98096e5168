/*
 * A GeckoLib-animated armour item: it keeps its own animatable instance cache, registers no
 * animation controllers, and on the client supplies the Dunereaver hunter armour renderer
 * provider.
 */
package com.quarevik.item;

import com.quarevik.client.DunereaverHunterArmorRenderer;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class DunereaverHunterArmorItem extends ArmorItem implements GeoItem {
    /**
     * One cache per item instance, built from `this`, and handed back by
     * `getAnimatableInstanceCache`.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DunereaverHunterArmorItem(Holder<ArmorMaterial> material, ArmorItem.Type type, Item.Properties properties) {
        super(material, type, properties);
    }

    /**
     * Left empty, so no animation controllers drive this armour.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Client-only, which keeps the renderer class out of dedicated-server code paths.
     */
    @OnlyIn(Dist.CLIENT)
    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new DunereaverHunterArmorRenderer.Provider());
    }
}
