/*
 * Renders the bird through a GeckoLib model at 0.65 scale, with a shadow of 0.9 times the bird's
 * own scale and no tilt on death.
 */
package com.quarevik.client;

import com.quarevik.entity.ResonanceBirdEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class ResonanceBirdRenderer extends GeoEntityRenderer<ResonanceBirdEntity> {
    public ResonanceBirdRenderer(EntityRendererProvider.Context context) {
        super(context, new ResonanceBirdModel());
        withScale(0.65f);
        shadowRadius = 0.9f;
    }

    @Override
    protected float getDeathMaxRotation(ResonanceBirdEntity bird) {
        // Zero keeps a dying bird upright instead of rolling it over.
        return 0.0f;
    }

    @Override
    protected float getShadowRadius(ResonanceBirdEntity bird) {
        return super.getShadowRadius(bird) * bird.getScale();
    }
}
