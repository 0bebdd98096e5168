/*
 * A GeckoLib render layer that, as each bone is drawn, turns points near claw toes and the tail
 * tip into world positions and records them into the swing trails. It acts only on bones in the
 * swing trail slot table, and only while swinging reports the part inside its window for the
 * current action and animation tick. The owning renderer supplies the model-to-world matrix, and
 * each bone writes two points per frame into the ribbon at its slot index.
 */
package com.quarevik.client;

import com.quarevik.client.vfx.RibbonTrail;
import com.quarevik.entity.DunereaverEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Feeds the swing trails with world-space claw and tail points as the bones render. */
final class DunereaverTrailLayer extends GeoRenderLayer<DunereaverEntity> {
    private final DunereaverRenderer owner;

    DunereaverTrailLayer(DunereaverRenderer owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    public void renderForBone(PoseStack poseStack, DunereaverEntity animatable, GeoBone bone,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
            float partialTick, int packedLight, int packedOverlay) {
        // Dead or invisible entities add no samples.
        if (!animatable.isAlive() || animatable.isInvisible()) {
            return;
        }
        DunereaverSwingTrails.Slot slot = DunereaverSwingTrails.slotFor(bone.getName());
        if (slot == null || !DunereaverSwingTrails.swinging(slot.part(),
                animatable.getAction(), animatable.animationTick(partialTick))) {
            return;
        }
        // This is the same game time plus partial tick clock that render and freshTip compare
        // against.
        double now = animatable.level().getGameTime() + (double) partialTick;
        // This matrix from the owning renderer maps model units to world coordinates, and point
        // applies it.
        Matrix4f world = owner.worldTransform(poseStack, animatable, partialTick);
        // The first sample creates the entity's state, which registers it for drawing.
        var trails = DunereaverSwingTrails.state(animatable).of(slot.part());
        RibbonTrail trail = trails[slot.ribbon()];
        // Two points per sample, offset from the bone pivot in model pixels.
        switch (slot.part()) {
            // The claw points differ by 0.9 in y and 1.6 in z, giving a short ribbon edge. The
            // tail points differ by 3.5 in y and 9 in z, giving a wider one.
            case LEFT_CLAW, RIGHT_CLAW -> trail.sample(now,
                    point(world, bone, 0.0F, -0.6F, -6.4F),
                    point(world, bone, 0.0F, 0.3F, -4.8F));
            case TAIL -> trail.sample(now,
                    point(world, bone, 0.0F, 1.0F, 3.0F),
                    point(world, bone, 0.0F, -2.5F, -6.0F));
        }
    }

    private static Vec3 point(Matrix4f world, GeoBone bone, float x, float y, float z) {
        // Pivot plus offset is divided by 16 to turn model pixels into blocks: pivot y 4 with
        // offset -0.6 gives 3.4 / 16 = 0.2125.
        Vector3f local = new Vector3f(
                (bone.getPivotX() + x) / 16.0F,
                (bone.getPivotY() + y) / 16.0F,
                (bone.getPivotZ() + z) / 16.0F);
        // transformPosition applies translation as well as rotation, writing into local and
        // returning it.
        Vector3f world2 = world.transformPosition(local);
        return new Vec3(world2.x, world2.y, world2.z);
    }
}
