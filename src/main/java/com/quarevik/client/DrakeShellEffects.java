/*
 * Keeps a client cache of ice shells keyed by entity id, filled from DrakeChillPayload bodies and
 * wiped whenever the client level changes. Each client tick drops shells not refreshed within
 * STALE ticks, shells stamped more than STALE ticks in the future, and shells whose entity is
 * gone. During the AFTER_PARTICLES stage, every cached shell with frozen ticks is drawn as a
 * translucent box around its entity, growing fainter as breakout rises. accept, tick and render
 * each compare the stored world with the current level, so shells from an old level are never
 * drawn.
 */
package com.quarevik.client;

import com.quarevik.QuareVik;
import com.quarevik.forge.client.RenderBridge;
import com.quarevik.network.DrakeChillPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;

/**
 * The ice shell around each frozen body, as the server last described it: drawn over the body's
 * box, thinning as the body breaks out, and gone when the server clears it or stops refreshing it.
 */
public final class DrakeShellEffects {
    /**
     * A plain white texture; the shell's colour comes from the DrakeIceEffects.BODY vertex tint.
     */
    private static final ResourceLocation WHITE = QuareVik.id("textures/effect/drake_ice_white.png");
    /** Ticks a shell is kept without a refresh; the server refreshes every ten. */
    private static final int STALE = 40;
    /** How far the shell stands off the body's box. */
    private static final double MARGIN = 0.12;

    /**
     * received is the client game time when the state arrived, and the staleness checks in tick
     * use it.
     */
    private record Shell(int frozenTicks, int breakout, long received) {
    }

    /**
     * A concurrent map, so the removeIf in tick and the iteration in render do not throw
     * ConcurrentModificationException while entries are put or removed.
     */
    private static final Map<Integer, Shell> SHELLS = new ConcurrentHashMap<>();
    /**
     * The level the cached shells belong to; null after clear().
     */
    private static ClientLevel world;

    private DrakeShellEffects() {}

    /** Stores each body's state; a body with nothing left is forgotten. */
    static void accept(List<DrakeChillPayload.Body> bodies) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded, the payload is dropped.
        if (level == null) {
            return;
        }
        // The first payload in a new level discards every shell from the old one.
        if (world != level) {
            clear();
            world = level;
        }
        for (DrakeChillPayload.Body body : bodies) {
            // A body is forgotten only when both stacks and frozen ticks are zero or less. A body
            // with stacks but no frozen ticks is kept, but render skips it.
            if (body.stacks() <= 0 && body.frozenTicks() <= 0) {
                SHELLS.remove(body.entity());
            } else {
                SHELLS.put(body.entity(), new Shell(body.frozenTicks(), body.breakout(), level.getGameTime()));
            }
        }
    }

    public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        if (world != mc.level) {
            clear();
            world = mc.level;
            // Right after a level switch, pruning waits until the next tick.
            return;
        }
        long now = mc.level.getGameTime();
        // Example: received at 100 and now 141 gives 41 > 40, so the shell is dropped. The second
        // test drops stamps more than 40 ticks ahead of now, for example after game time runs
        // backwards.
        SHELLS.entrySet().removeIf(e -> now - e.getValue().received() > STALE
                || now < e.getValue().received() - STALE || mc.level.getEntity(e.getKey()) == null);
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The stored world must be set and match the current level; otherwise nothing is drawn.
        if (world != mc.level || world == null || SHELLS.isEmpty()) {
            return;
        }
        // The partial tick used to interpolate each body's position between game ticks.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack poses = RenderBridge.pose(event);
        poses.pushPose();
        // Shifts the pose so that world coordinates become positions relative to the camera.
        poses.translate(-camera.x, -camera.y, -camera.z);
        VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
        for (Map.Entry<Integer, Shell> entry : SHELLS.entrySet()) {
            Shell shell = entry.getValue();
            Entity body = world.getEntity(entry.getKey());
            if (shell.frozenTicks() <= 0 || body == null) {
                continue;
            }
            Vec3 at = body.getPosition(partial);
            // The bounding box sits at the body's last tick position, so it is shifted by the
            // interpolated offset and then enlarged by MARGIN on every side.
            AABB box = body.getBoundingBox().move(at.subtract(body.position())).inflate(MARGIN);
            // Breakout is capped at 100. Example: 0 gives alpha 170; 50 gives 170 × 0.7 = 119; 100
            // or more gives 170 × 0.4 = 68.
            int alpha = (int) (170 * (1.0 - 0.6 * Math.min(100, shell.breakout()) / 100.0));
            // Light is sampled once at the box centre and used for all six faces.
            int light = LevelRenderer.getLightColor(world, BlockPos.containing(box.getCenter()));
            box(out, poses.last(), box, DrakeIceEffects.BODY, alpha, light);
        }
        // Flushes this render type now, so the shells draw in this stage and do not wait until the
        // shared buffer source is next ended.
        buffers.endBatch(RenderType.entityTranslucent(WHITE));
        poses.popPose();
    }

    /**
     * Also nulls world, so the next accept or tick adopts whatever level is current.
     */
    public static void clear() {
        SHELLS.clear();
        world = null;
    }

    /**
     * Six quads, each with an outward unit normal, in this order: top, bottom, +x, −x, +z, −z.
     */
    private static void box(VertexConsumer out, PoseStack.Pose pose, AABB b, int rgb, int alpha, int light) {
        float x0 = (float) b.minX, y0 = (float) b.minY, z0 = (float) b.minZ;
        float x1 = (float) b.maxX, y1 = (float) b.maxY, z1 = (float) b.maxZ;
        face(out, pose, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0, rgb, alpha, light);
        face(out, pose, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0, rgb, alpha, light);
        face(out, pose, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0, rgb, alpha, light);
        face(out, pose, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0, rgb, alpha, light);
        face(out, pose, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1, rgb, alpha, light);
        face(out, pose, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1, rgb, alpha, light);
    }

    /**
     * The four corners get UVs (0,1), (0,0), (1,0) and (1,1), so the whole texture stretches over
     * each face.
     */
    private static void face(VertexConsumer out, PoseStack.Pose pose,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, int rgb, int alpha, int light) {
        vertex(out, pose, ax, ay, az, rgb, alpha, 0, 1, light, nx, ny, nz);
        vertex(out, pose, bx, by, bz, rgb, alpha, 0, 0, light, nx, ny, nz);
        vertex(out, pose, cx, cy, cz, rgb, alpha, 1, 0, light, nx, ny, nz);
        vertex(out, pose, dx, dy, dz, rgb, alpha, 1, 1, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z, int rgb,
                               int alpha, float u, float v, int light, float nx, float ny, float nz) {
        // Unpacks 0xRRGGBB into its three channels; alpha is passed in separately.
        out.addVertex(pose, x, y, z).setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }
}
