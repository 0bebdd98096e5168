/*
 * Defines a GeckoLib item renderer for the halberd, with its model, texture and animation paths
 * all built from NAME. An extra render layer draws the baked model a second time, using an eyes
 * render type over HalberdCrystalGlow.TEXTURE at full light. The parts that texture covers
 * therefore show bright whatever the surrounding light.
 */
package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.item.LithaculeusHalberdItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** The halberd's GeckoLib model, with its crystals redrawn fullbright from {@link HalberdCrystalGlow}. */
public final class LithaculeusHalberdRenderer extends GeoItemRenderer<LithaculeusHalberdItem> {
    /**
     * The asset base name shared by the model, texture and animation paths.
     */
    private static final String NAME = "lithaculeus_halberd";

    public LithaculeusHalberdRenderer() {
        // An anonymous GeoModel that builds each resource id again on every call, from NAME and
        // its fixed folders.
        super(new GeoModel<LithaculeusHalberdItem>() {
            @Override
            public ResourceLocation getModelResource(LithaculeusHalberdItem item) {
                return QuareVik.id("geo/item/" + NAME + ".geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(LithaculeusHalberdItem item) {
                return QuareVik.id("textures/item/" + NAME + ".png");
            }

            @Override
            public ResourceLocation getAnimationResource(LithaculeusHalberdItem item) {
                return QuareVik.id("animations/item/" + NAME + ".animation.json");
            }
        });
        // The layer receives the already baked model and redraws it with its own render type.
        addRenderLayer(new GeoRenderLayer<>(this) {
            @Override
            public void render(PoseStack pose, LithaculeusHalberdItem item, BakedGeoModel model, RenderType type,
                    MultiBufferSource buffers, VertexConsumer vertex, float partial, int light, int overlay) {
                // The eyes render type ignores world lighting, which makes the redrawn texels look
                // emissive.
                RenderType glow = RenderType.eyes(HalberdCrystalGlow.TEXTURE);
                // Redraws the same baked model into the glow buffer at packed full-brightness
                // light, with an opaque white tint so the glow texture's colours pass through
                // unchanged; the incoming overlay is kept.
                getRenderer().reRender(model, pose, buffers, item, glow, buffers.getBuffer(glow), partial,
                        15728880, overlay, 0xFFFFFFFF);
            }
        });
    }
}
