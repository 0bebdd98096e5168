// Stand-in for Minecraft's LevelRenderer: only the members this mod calls; it draws the client's level into the
// recording buffers: its entities, its block entities and its particles, with Forge's stage events.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;

public class LevelRenderer {
    /** The places of the block entities the client's level holds, as its changed blocks told. */
    private final Set<BlockPos> blockEntities = new LinkedHashSet<>();

    public static int getLightColor(Level level, BlockPos pos) {
        return 0;
    }

    public void blockChanged(BlockGetter level, BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (level.getBlockEntity(pos) != null) {
            blockEntities.add(pos.immutable());
        } else {
            blockEntities.remove(pos);
        }
    }

    /**
     * One frame of the level seen from the camera: each entity through its renderer (not the camera's own body in
     * first person), the block entities, then the particles, with the stage events after each.
     */
    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera,
            GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Vec3 eye = camera.getPosition();
        Frustum frustum = new Frustum();
        PoseStack poseStack = new PoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        EntityRenderDispatcher entities = minecraft.getEntityRenderDispatcher();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == camera.getEntity() && !camera.isDetached()
                    || !entities.shouldRender(entity, frustum, eye.x, eye.y, eye.z)) continue;
            MultiBufferSource source = buffers;
            if (entity.isCurrentlyGlowing()) { // drawn through the outline source, outlined in its team colour
                OutlineBufferSource outline = minecraft.renderBuffers().outlineBufferSource();
                int color = entity.getTeamColor();
                outline.setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, 255);
                source = outline;
            }
            entities.render(entity, Mth.lerp(partialTick, entity.xOld, entity.getX()) - eye.x,
                    Mth.lerp(partialTick, entity.yOld, entity.getY()) - eye.y,
                    Mth.lerp(partialTick, entity.zOld, entity.getZ()) - eye.z,
                    Mth.lerp(partialTick, entity.yRotO, entity.getYRot()), partialTick, poseStack, source,
                    entities.getPackedLightCoords(entity, partialTick));
        }
        stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, camera, frustum);
        for (BlockPos pos : List.copyOf(blockEntities)) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity == null || blockEntity.isRemoved()) continue;
            poseStack.pushPose();
            poseStack.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
            minecraft.getBlockEntityRenderDispatcher().render(blockEntity, partialTick, poseStack, buffers);
            poseStack.popPose();
        }
        minecraft.particleEngine.render(lightTexture, camera, partialTick);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, camera, frustum);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, camera, frustum);
        buffers.endBatch();
    }

    private static void stage(RenderLevelStageEvent.Stage stage, Camera camera, Frustum frustum) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, camera, frustum));
    }
}
