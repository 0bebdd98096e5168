package com.quarevik.client.gear;

import com.quarevik.QuareVik;
import com.quarevik.item.VaelrimeScytheItem;
import com.quarevik.item.VaelrimeShieldItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renderer for the gear models {@code vaelrime_shield} and
 * {@code vaelrime_scythe}.
 * <p>
 * <b>The pivot.</b> For GUI, item frame and ground displays the model is moved
 * so its centre point sits at the origin; for every other display it is moved
 * so its grip sits there instead.
 * <p>
 * <b>The glow.</b> An emissive layer redraws the model fullbright, tinted by
 * the level the {@link Glow} gives for this frame.
 */
public final class VaelrimeGearRenderer<T extends Item & GeoAnimatable> extends GeoItemRenderer<T> {

    /** Where the pivot has to go for this model to be held in a fist. */
    private final double[] grip;

    /** Where the pivot goes for the GUI, item frame and ground displays. */
    private final double[] centre;

    private final Glow glow;

    private VaelrimeGearRenderer(String name, double[] grip, double[] centre, Glow glow) {
        super(new GeoModel<T>() {
            @Override
            public ResourceLocation getModelResource(T item) {
                return QuareVik.id("geo/item/" + name + ".geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(T item) {
                return QuareVik.id("textures/item/" + name + ".png");
            }

            @Override
            public ResourceLocation getAnimationResource(T item) {
                return QuareVik.id("animations/item/" + name + ".animation.json");
            }

            @Override
            public RenderType getRenderType(T item, ResourceLocation texture) {
                return RenderType.entityCutout(texture);
            }
        });
        this.grip = grip;
        this.centre = centre;
        this.glow = glow;

        // Fullbright is not a texture setting, so it has to be a layer: redraw
        // the model with the emissive map at full light.
        ResourceLocation emissive = QuareVik.id("textures/item/" + name + "_emissive.png");
        addRenderLayer(new GeoRenderLayer<>(this) {
            @Override
            public void render(PoseStack pose, T item, BakedGeoModel model, RenderType type,
                    MultiBufferSource buffers, VertexConsumer vertex, float partial, int light, int overlay) {
                float level = glow.of(VaelrimeGearRenderer.this, partial);
                if (level <= 0.01F) {
                    return;
                }
                int c = Math.clamp((int) (255.0F * Math.min(1.0F, level)), 0, 255);
                RenderType eyes = RenderType.eyes(emissive);
                getRenderer().reRender(model, pose, buffers, item, eyes,
                        buffers.getBuffer(eyes), partial, 15728880, overlay, 0xFF000000 | c << 16 | c << 8 | c);
            }
        });
    }

    /** The shield renderer. */
    public static VaelrimeGearRenderer<VaelrimeShieldItem> shield() {
        return new VaelrimeGearRenderer<>(
                "vaelrime_shield",
                new double[] { 0.0, 38.5, -4.87 },
                new double[] { 0.00, 35.40, 0.00 },
                (r, partial) -> RimewallClient.glow(r.getCurrentItemStack(), partial));
    }

    /** The scythe renderer. */
    public static VaelrimeGearRenderer<VaelrimeScytheItem> scythe() {
        return new VaelrimeGearRenderer<>(
                "vaelrime_scythe",
                new double[] { 0.00, 40.00, 0.00 },
                new double[] { 0.00, 48.00, 0.00 },
                (r, partial) -> WhiteVeilClient.scytheGlow(r.renderPerspective));
    }

    @Override
    public void preRender(PoseStack pose, T item, BakedGeoModel model, MultiBufferSource buffers,
            VertexConsumer vertex, boolean reRender, float partial, int light, int overlay, int color) {
        super.preRender(pose, item, model, buffers, vertex, reRender, partial, light, overlay, color);

        // The re-render (emissive layer) reuses the pose of the main pass, so
        // the offset is only applied once.
        if (reRender) {
            return;
        }

        boolean centred = renderPerspective == ItemDisplayContext.GUI
                || renderPerspective == ItemDisplayContext.FIXED
                || renderPerspective == ItemDisplayContext.GROUND;

        double[] at = centred ? centre : grip;
        pose.translate(-at[0] / 16.0, -at[1] / 16.0, -at[2] / 16.0);
    }

    /** How this piece is being displayed. */
    public ItemDisplayContext perspective() {
        return renderPerspective;
    }

    /** Client game time plus the partial tick, or zero without a level. */
    static float time(float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0.0F : level.getGameTime() + partial;
    }

    @FunctionalInterface
    public interface Glow {

        float of(VaelrimeGearRenderer<?> renderer, float partial);
    }
}
