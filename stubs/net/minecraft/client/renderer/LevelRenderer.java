// Stand-in for Minecraft's LevelRenderer: only the members this mod calls; it draws the client's level into the
// recording buffers: its entities, its block entities, the cracks on its blocks and its particles, with Forge's stage
// events; it shows the level events the client is sent.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;

public class LevelRenderer {
    /** The places of the block entities the client's level holds, as its changed blocks told. */
    private final Set<BlockPos> blockEntities = new LinkedHashSet<>();

    /** The crack stage (0 to 9) shown on a block, by the id of the one breaking it. */
    private final Map<Integer, Crack> cracks = new HashMap<>();

    private record Crack(BlockPos pos, int stage) {
    }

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

    /** A progress of 0 to 9 shows that crack stage on the block; any other clears the breaker's crack. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        if (progress < 0 || progress >= 10) {
            cracks.remove(breakerId);
        } else {
            cracks.put(breakerId, new Crack(pos.immutable(), progress));
        }
    }

    /**
     * The events the client shows: a block broken (2001, its state's id as data) plays its break sound and breaks
     * into pieces.
     */
    public void levelEvent(int type, BlockPos pos, int data) {
        if (type != LevelEvent.PARTICLES_DESTROY_BLOCK) return;
        Minecraft minecraft = Minecraft.getInstance();
        BlockState state = Block.stateById(data);
        if (state.isAir()) return;
        SoundType sound = state.getSoundType(minecraft.level, pos, null);
        minecraft.level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound.getBreakSound(),
                SoundSource.BLOCKS, (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F, false);
        minecraft.particleEngine.destroy(pos, state);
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
        cracks.values().forEach(crack -> renderCrack(level, crack, eye, buffers));
        minecraft.particleEngine.render(lightTexture, camera, partialTick);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, camera, frustum);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, camera, frustum);
        buffers.endBatch();
    }

    /** The cracked block's cube, drawn as its breaking texture, in the crumbling render type of its stage. */
    private static void renderCrack(ClientLevel level, Crack crack, Vec3 eye, MultiBufferSource buffers) {
        BlockState state = level.getBlockState(crack.pos());
        if (state.isAir()) return;
        VertexConsumer buffer = buffers.getBuffer(RenderType.crumbling(
                ResourceLocation.withDefaultNamespace("textures/block/destroy_stage_" + crack.stage() + ".png")));
        PoseStack pose = new PoseStack();
        pose.translate(crack.pos().getX() - eye.x, crack.pos().getY() - eye.y, crack.pos().getZ() - eye.z);
        Minecraft.getInstance().getBlockRenderer().renderBreakingTexture(state, crack.pos(), level, pose, buffer,
                ModelData.EMPTY);
    }

    private static void stage(RenderLevelStageEvent.Stage stage, Camera camera, Frustum frustum) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, camera, frustum));
    }
}
