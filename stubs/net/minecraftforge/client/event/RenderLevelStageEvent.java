// Stand-in for Forge's RenderLevelStageEvent: only the members this mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.util.Mth;
import net.minecraftforge.eventbus.api.Event;

import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Camera camera;
    private final Frustum frustum;

    public RenderLevelStageEvent(Stage stage, Camera camera, Frustum frustum) {
        this.stage = stage;
        this.camera = camera;
        this.frustum = frustum;
    }

    public Stage getStage() {
        return stage;
    }

    public Camera getCamera() {
        return camera;
    }

    public Frustum getFrustum() {
        return frustum;
    }

    /** The level's view: turned as the camera looks. */
    public PoseStack getPoseStack() {
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(camera.rotation().conjugate(new org.joml.Quaternionf()));
        return poseStack;
    }

    /** The game's perspective: 70 degrees over the 427 by 240 screen, from 0.05 to its far plane. */
    public Matrix4f getProjectionMatrix() {
        return new Matrix4f().perspective(70.0F * Mth.DEG_TO_RAD, 427.0F / 240.0F, 0.05F, 1024.0F);
    }

    public enum Stage {
        AFTER_ENTITIES,
        AFTER_PARTICLES,
        AFTER_LEVEL
    }
}
