// Stand-in for Minecraft's GameRenderer: only the members this mod calls; a frame is the camera with Forge's view
// events, the level, the held items in first person, then the GUI.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;

public class GameRenderer {
    /** The game's default view distance, in blocks, and field of view, in degrees. */
    private static final float VIEW_DISTANCE = 192.0F;
    private static final double FOV = 70.0;

    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private final float depthFar = 1024.0F;

    public Camera getMainCamera() {
        return mainCamera;
    }

    public float getDepthFar() {
        return depthFar;
    }

    /**
     * One frame: the camera at the camera entity's eyes, turned and widened by Forge's camera events, the fog's
     * colour and distances, the level, the held items, then the GUI over it and the open screen over that.
     */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        Minecraft minecraft = Minecraft.getInstance();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        if (renderLevel && minecraft.level != null && minecraft.getCameraEntity() != null) {
            mainCamera.setup(minecraft.level, minecraft.getCameraEntity(),
                    !minecraft.options.getCameraType().isFirstPerson(), minecraft.options.getCameraType().isMirrored(),
                    partialTick);
            var angles = new ViewportEvent.ComputeCameraAngles(mainCamera, partialTick, mainCamera.getYRot(),
                    mainCamera.getXRot(), 0.0F);
            MinecraftForge.EVENT_BUS.post(angles);
            mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
            MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(mainCamera, partialTick, FOV, true));
            float sky = minecraft.level.getSkyDarken(partialTick);
            MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(mainCamera, partialTick, 0.75F * sky,
                    0.85F * sky, sky));
            MinecraftForge.EVENT_BUS.post(new ViewportEvent.RenderFog(mainCamera, partialTick,
                    mainCamera.getFluidInCamera(), VIEW_DISTANCE, VIEW_DISTANCE * 0.9F, FogShape.SPHERE));
            minecraft.levelRenderer.renderLevel(deltaTracker, false, mainCamera, this, lightTexture, new Matrix4f(),
                    new Matrix4f());
            renderItemInHand(mainCamera, partialTick);
        }
        GuiGraphics graphics = new GuiGraphics(427, 240);
        minecraft.gui.render(graphics, deltaTracker);
        // The open screen over the HUD, the mouse where the game puts it as a screen opens: at the middle.
        if (minecraft.screen != null) {
            minecraft.screen.render(graphics, graphics.guiWidth() / 2, graphics.guiHeight() / 2, partialTick);
        }
    }

    /**
     * The player's hands in first person, as the game's item-in-hand renderer draws them: each hand's stack, turned by
     * its client extension's hand transform where it has one, drawn in the hand's first-person display context.
     */
    private void renderItemInHand(Camera camera, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (camera.isDetached() || camera.getEntity() != player || player.isSleeping()) return;
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        int light = minecraft.getEntityRenderDispatcher().getPackedLightCoords(player, partialTick);
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.isEmpty()) continue;
            boolean right = hand == InteractionHand.MAIN_HAND == (player.getMainArm() == HumanoidArm.RIGHT);
            HumanoidArm arm = right ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            ItemDisplayContext context = right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
            PoseStack poseStack = new PoseStack();
            IClientItemExtensions.of(stack).applyForgeHandTransform(poseStack, player, arm, stack, partialTick, 0.0F,
                    0.0F);
            minecraft.getItemRenderer().renderStatic(player, stack, context, !right, poseStack,
                    buffers, player.level(), light, OverlayTexture.NO_OVERLAY, player.getId() + context.ordinal());
        }
        buffers.endBatch();
    }
}
