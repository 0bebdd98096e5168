/*
 * Draws block-breaking crack textures over the outer cells of the sanctuary crystal, laid out from
 * a centre and rotation that the server sends in a payload. The payload handler only records the
 * level, centre, rotation and stage in static fields. The world-render hook reads those fields
 * each frame at the after-particles stage and draws one crack overlay per matching cell. The
 * surface cell list is worked out from the ledger on first use and then reused.
 */
package com.quarevik.client.combat;

import com.quarevik.arena.SanctuaryCrystalLedger;
import com.quarevik.forge.client.RenderBridge;
import com.quarevik.forge.network.PayloadContext;
import com.quarevik.network.QuarryFracturePayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;

/** Crack overlay on the sanctuary crystal's exposed cells while it fractures; stage -1 ends it. */
public final class QuarryFractureRenderer {
    /**
     * Squared, so it compares directly with distanceToSqr and needs no square root; the overlay is
     * drawn within 112 blocks.
     */
    private static final double RANGE_SQR = 112.0 * 112.0;
    /**
     * Built lazily by surface() and never reset, not even by clear().
     */
    private static List<SanctuaryCrystalLedger.Cell> surface;
    /**
     * The level the last payload arrived in. render compares it by identity with the current level
     * to drop stale state.
     */
    private static ClientLevel world;
    private static BlockPos center;
    private static Rotation rotation = Rotation.NONE;
    /**
     * Negative means no overlay; stages above 9 are drawn as 9.
     */
    private static int stage = -1;

    private QuarryFractureRenderer() {
    }

    public static void handle(QuarryFracturePayload payload, PayloadContext context) {
        // The fields are assigned through the context's work queue rather than directly in the
        // handler.
        context.enqueueWork(() -> {
            world = Minecraft.getInstance().level;
            center = payload.center();
            rotation = payload.rotation();
            stage = payload.stage();
        });
    }

    private static void clear() {
        world = null;
        center = null;
        // Rotation and the cached surface are left as they are; a stage of -1 alone stops drawing.
        stage = -1;
    }

    // Cells with at least one face open to the air; the inner ones never show.
    private static List<SanctuaryCrystalLedger.Cell> surface() {
        // Only the first call walks the ledger.
        if (surface != null) return surface;
        Set<BlockPos> occupied = new HashSet<>();
        // A set of offsets makes each neighbour test below a hash lookup.
        for (var cell : SanctuaryCrystalLedger.cells()) occupied.add(cell.offset());
        List<SanctuaryCrystalLedger.Cell> exposed = new ArrayList<>();
        for (var cell : SanctuaryCrystalLedger.cells()) {
            for (Direction direction : Direction.values()) {
                // One open neighbour out of the six is enough, and the break keeps a cell from
                // being added once per open face. In a 3×3×3 block of cells, only the centre one
                // is left out, leaving 26.
                if (!occupied.contains(cell.offset().relative(direction))) {
                    exposed.add(cell);
                    break;
                }
            }
        }
        return surface = List.copyOf(exposed);
    }

    public static void render(RenderLevelStageEvent event) {
        // Every other render stage is ignored, so the cracks are drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        // After a level change the old payload's state is wiped, and nothing is drawn that frame.
        if (world != mc.level) {
            clear();
            return;
        }
        if (world == null || center == null || stage < 0) return;
        Vec3 cam = event.getCamera().getPosition();
        if (center.getCenter().distanceToSqr(cam) > RANGE_SQR) return;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // DESTROY_TYPES holds ten crack stages, 0 to 9, so a stage of 12 draws as 9.
        RenderType cracks = ModelBakery.DESTROY_TYPES.get(Math.min(9, stage));
        PoseStack pose = RenderBridge.pose(event);
        for (var cell : surface()) {
            // Ledger offsets are turned by the payload's rotation before they are added to the
            // centre.
            BlockPos pos = center.offset(cell.offset().rotate(rotation));
            BlockState state = world.getBlockState(pos);
            // Only cells still standing as the ledger expects carry cracks.
            if (!state.equals(cell.expected().rotate(rotation))) continue;
            pose.pushPose();
            // The pose is camera-relative, so each block is moved by its position minus the
            // camera.
            pose.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
            VertexConsumer out = new SheetedDecalTextureGenerator(buffers.getBuffer(cracks), pose.last(), 1.0F);
            mc.getBlockRenderer().renderBreakingTexture(state, pos, world, pose, out, ModelData.EMPTY);
            pose.popPose();
        }
        // Flushes the crack render type now, within this stage, instead of leaving it for a later
        // flush.
        buffers.endBatch(cracks);
    }
}
