/*
 * Gives GeckoLib the geometry, texture and animation locations for the Dunereaver hunter armor
 * item, each built by QuareVik.id. No method reads its animatable argument, so every instance
 * resolves to the same three assets.
 */
package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.item.DunereaverHunterArmorItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;

/**
 * Marked client-only, so dedicated servers never load this rendering model.
 */
@OnlyIn(Dist.CLIENT)
public final class DunereaverHunterArmorModel extends GeoModel<DunereaverHunterArmorItem> {
    @Override
    public ResourceLocation getModelResource(DunereaverHunterArmorItem animatable) {
        return QuareVik.id("geo/armor/dunereaver_hunter.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(DunereaverHunterArmorItem animatable) {
        return QuareVik.id("textures/armor/dunereaver_hunter.png");
    }

    @Override
    public ResourceLocation getAnimationResource(DunereaverHunterArmorItem animatable) {
        return QuareVik.id("animations/armor/dunereaver_hunter.animation.json");
    }
}
