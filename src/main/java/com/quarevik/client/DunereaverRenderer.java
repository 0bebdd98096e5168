/*
 * Sets up the GeckoLib renderer for the Dunereaver. The alpha variant gets a larger scale and
 * shadow, and two extra render layers are added. worldTransform turns the current pose-stack
 * matrix into a world-space matrix for other code to place effects on the model.
 */
package com.quarevik.client;

import com.quarevik.entity.DunereaverEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class DunereaverRenderer extends GeoEntityRenderer<DunereaverEntity> {
    public DunereaverRenderer(EntityRendererProvider.Context context, boolean alpha) {
        super(context, new DunereaverModel());
        withScale(alpha ? 0.78F : 0.6F);
        shadowRadius = alpha ? 1.05F : 0.8F;
        addRenderLayer(new DunereaverFrenzyLayer(this));
        addRenderLayer(new DunereaverTrailLayer(this));
    }

    @Override
    protected float getDeathMaxRotation(DunereaverEntity dunereaver) {
        // No death tip-over rotation.
        return 0.0F;
    }

    /**
     * Rebuilds the world-space transform of the current pose by undoing the
     * renderer's entity translations and placing the result at the
     * interpolated entity position.
     */
    Matrix4f worldTransform(PoseStack poses, DunereaverEntity dunereaver,
                            float partialTick) {
        // This reads the entityRenderTranslations field. The result therefore lines up with poses
        // only when both come from the same render of this entity.
        Matrix4f localToRoot = new Matrix4f(this.entityRenderTranslations)
                .invert()
                .mul(poses.last().pose());
        // Pass the partialTick used for rendering so the translation matches the drawn position.
        var position = dunereaver.getPosition(partialTick);
        return new Matrix4f()
                .translation((float) position.x, (float) position.y, (float) position.z)
                .mul(localToRoot);
    }
}
