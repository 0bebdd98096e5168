package com.quarevik.client;

import com.quarevik.QuareVik;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

/**
 * The model of a pack-hunt weapon, named by its asset; the item and the flying projectile share it.
 * The model's texture is the {@code _3d} sheet beside the flat item icon.
 */
public final class HuntWeaponGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation model;
    private final ResourceLocation texture;
    private final ResourceLocation animation;

    public HuntWeaponGeoModel(String asset) {
        this.model = QuareVik.id("geo/item/" + asset + ".geo.json");
        this.texture = QuareVik.id("textures/item/" + asset + "_3d.png");
        this.animation = QuareVik.id("animations/item/" + asset + ".animation.json");
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return model;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texture;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return animation;
    }
}
