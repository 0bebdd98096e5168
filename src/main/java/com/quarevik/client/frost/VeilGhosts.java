/*
 * Records short-lived afterimages of moving white-veil holders and draws them as two additive
 * layers. capture() is rate-limited to one image every EVERY ticks per player. It stores an image
 * only when the player moved more than 0.1 blocks since the last capture or is swinging, and the
 * image holds the placement matrix, every model part's pose and visibility, and an optional posed
 * mesh. render() first runs captureFirstPerson and prunes removed players and expired images. For
 * each owner it then loads every image's poses onto the shared player model, draws a skin-textured
 * shade and a scrolling ghost layer, and restores the live poses. TRAILS and the FrostRenderTypes
 * scroll offsets are shared static state.
 */
package com.quarevik.client.frost;

import com.quarevik.client.WorldRenderSpace;
import com.quarevik.client.combat.PosedMeshSnapshot;
import com.quarevik.client.gear.WhiteVeilClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Spectral afterimage trail for white-veil holders.
 *
 * Each ghost keeps its own copy of the model part poses (or a posed mesh)
 * captured at its moment, plus the placement transform, and ages
 * independently. Two visible layers: additive streaks and a faint body shade.
 * In first person with epicfight loaded, ghosts are captured from a posed mesh
 * snapshot during level rendering.
 */
public final class VeilGhosts {
    /**
     * Minimum ticks between captures, checked in both capture() and captureFirstPerson().
     */
    private static final int EVERY = 2;
    /**
     * Images older than this many ticks are removed in render(), and their fade reaches zero at
     * the same age.
     */
    private static final int LIFE = 7;
    /**
     * Hard cap on stored images per player; the oldest is dropped first.
     */
    private static final int MAX = 6;
    private static final float STRENGTH = 0.60f;

    /** One frozen frame: the way the model stood at that instant, plus the
     *  posed mesh when one was captured. */
    private record Image(Matrix4f placed,
                         Vec3 eyeAnchor,
                         Matrix3f normal,
                         List<PartPose> poses, boolean[] visible, PosedMeshSnapshot mesh, double born) {
    }

    /**
     * model and skin are overwritten on every capture call, even a rate-limited one. last is the
     * player position at the last accepted capture, not at the last frame.
     */
    private static final class Trail {
        final ArrayDeque<Image> images = new ArrayDeque<>();
        PlayerModel<AbstractClientPlayer> model;
        ResourceLocation skin;
        long captured = Long.MIN_VALUE;
        Vec3 last;
    }

    /**
     * Weak keys let unloaded players drop out; render() also prunes removed and other-level
     * players.
     */
    private static final Map<AbstractClientPlayer, Trail> TRAILS = new WeakHashMap<>();

    private VeilGhosts() {
    }

    public static void clear() {
        TRAILS.clear();
    }

    /**
     * Index i in every Image's poses and visible arrays refers to this fixed order, so capture and
     * render must both use this list.
     */
    private static List<ModelPart> parts(PlayerModel<?> m) {
        return List.of(m.head, m.hat, m.body, m.rightArm, m.leftArm, m.rightLeg, m.leftLeg,
                m.jacket, m.leftSleeve, m.rightSleeve, m.leftPants, m.rightPants);
    }

    /** Records a ghost image of the player, at most once every EVERY ticks,
     *  while they move or swing. */
    static void capture(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
                        PoseStack poses, float partial, PosedMeshSnapshot mesh) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        long now = mc.level.getGameTime();
        Trail t = TRAILS.computeIfAbsent(player, p -> new Trail());
        t.model = model;
        t.skin = player.getSkin().texture();
        Vec3 at = player.getPosition(partial);
        // Only moving or swinging players leave ghosts.
        boolean moving = t.last != null && t.last.distanceToSqr(at) > 0.1 * 0.1 || player.swinging;
        if (t.captured != Long.MIN_VALUE && now - t.captured < EVERY)
            return; // rate limit
        t.captured = now;
        Vec3 before = t.last;
        t.last = at;
        // The first accepted capture only records a position, so no image appears until the
        // second.
        if (moving && before != null) {
            Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            // Without a mesh, the current pose matrix is converted to a camera-independent
            // placement; with a mesh, it is a plain translation to the player position.
            Matrix4f placed = mesh == null
                    ? WorldRenderSpace.worldPlacement(poses.last().pose(), cam)
                    : new Matrix4f().translation((float) at.x, (float) at.y, (float) at.z);
            Vec3 eyeAnchor = null;
            if (mesh != null) {
                // Samples one skin texture coordinate on the mesh and falls back to the player eye
                // position, so eyeAnchor is non-null whenever a mesh exists.
                var eye = mesh.sampleSkinUv(10.5f / 64f, 12.5f / 64f);
                eyeAnchor = eye != null ? eye.position() : player.getEyePosition(partial);
            }
            List<PartPose> pose = new ArrayList<>();
            List<ModelPart> list = parts(model);
            boolean[] visible = new boolean[list.size()];
            for (int i = 0; i < list.size(); i++) {
                pose.add(list.get(i).storePose());
                visible[i] = list.get(i).visible;
            }
            t.images.addLast(new Image(placed,
                    eyeAnchor, new Matrix3f(placed).invert().transpose(), pose, visible, mesh, now + (double) partial));
            FrostVisualObservation.ghostCapture(mesh != null);
            while (t.images.size() > MAX)
                t.images.removeFirst();
        }
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        // Runs before the empty check so the first-person trail can be started here.
        captureFirstPerson(mc, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false),
                event.getCamera().getPosition());
        if (TRAILS.isEmpty())
            return;
        TRAILS.keySet().removeIf(p -> p.isRemoved() || p.level() != mc.level);
        // Partial-tick time so ghosts age smoothly between ticks.
        double now = mc.level.getGameTime() + (double) Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        boolean any = false;
        for (Trail t : TRAILS.values()) {
            // Also drops images born more than 40 ticks in the future, which happens if game time
            // moves backwards.
            t.images.removeIf(img -> now - img.born > LIFE || now < img.born - 40.0);
            any |= !t.images.isEmpty() && t.model != null;
        }
        if (!any)
            return;
        // Scroll the ghost texture, once per frame
        FrostRenderTypes.ghostU = (float) ((now * 0.011) % 1.0);
        FrostRenderTypes.ghostV = (float) ((-now * 0.023) % 1.0);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType ghost = FrostRenderTypes.ghost(FrostFx.SPIRIT);
        // A fresh stack whose top matrices are overwritten per image, so nothing from the event
        // pose leaks in.
        PoseStack poses = new PoseStack();
        for (var e : TRAILS.entrySet()) {
            Trail t = e.getValue();
            if (t.images.isEmpty() || t.model == null)
                continue;
            List<ModelPart> list = parts(t.model);
            // Live pose snapshot: ghost drawing loads images over the model and
            // must leave the owner looking as they did before render()
            List<PartPose> live = new ArrayList<>();
            boolean[] liveVisible = new boolean[list.size()];
            for (int i = 0; i < list.size(); i++) {
                live.add(list.get(i).storePose());
                liveVisible[i] = list.get(i).visible;
            }
            RenderType shade = FrostRenderTypes.shade(t.skin);
            for (Image img : t.images) {
                double age = now - img.born;
                if (age < 0)
                    continue;
                // Fade is 0.6 at age 0, about 0.2 at age 3.5 (0.5^1.6 ≈ 0.33), and 0 at age 7.
                float fade = (float) (STRENGTH * Math.pow(1.0 - age / LIFE, 1.6));
                if (fade <= 0.01f)
                    continue;
                // Skip ghosts whose eyes (or origin) are too close to the camera.
                Vector3 c = Vector3.of(img.placed);
                double nearEyes = img.eyeAnchor == null
                        ? cam.distanceToSqr(c.x, c.y, c.z)
                        : cam.distanceToSqr(img.eyeAnchor);
                // Stops a ghost from filling the view, mainly the first-person player's own recent
                // images.
                if (nearEyes < 1.1 * 1.1) { // ~1.1 block
                    FrostVisualObservation.nearEyeGhostCull();
                    continue;
                }
                FrostVisualObservation.ghostDraw();
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).loadPose(img.poses.get(i));
                    list.get(i).visible = img.visible[i];
                }
                poses.pushPose();
                poses.last().pose().set(WorldRenderSpace.renderPlacement(img.placed, cam));
                poses.last().normal().set(new Matrix3f(WorldRenderSpace.localView()).mul(img.normal));
                // At fade 0.6, glow is 72, giving streak channels of red 25, green 57 and blue 72
                // with full alpha; additive streaks carry their fade in brightness.
                int glow = Math.clamp((int) (fade * 120), 0, 255);
                int streaks = 0xFF000000 | ((int) (glow * 0.36f) << 16)
                        | ((int) (glow * 0.80f) << 8) | glow;
                // The body shade's fade lives in the vertex alpha
                int body = (Math.clamp((int) (fade * 34), 0, 255) << 24) | 0xBFE6FF;
                if (img.mesh != null) {
                    // Mesh images draw through the mesh's own emit with a world-to-render matrix,
                    // so the pose stack above only serves the model path.
                    Matrix4f worldToRender = WorldRenderSpace.renderPlacement(new Matrix4f(), cam);
                    img.mesh.emit(buffers.getBuffer(shade), worldToRender, body, 0xF000F0);
                    VertexConsumer ghostBuffer = buffers.getBuffer(ghost);
                    FrostVisualObservation.buffer(true, ghostBuffer);
                    img.mesh.emit(ghostBuffer, worldToRender, streaks, 0xF000F0);
                } else {
                    t.model.renderToBuffer(poses, buffers.getBuffer(shade),
                            0xF000F0, OverlayTexture.NO_OVERLAY, body);
                    t.model.renderToBuffer(poses, buffers.getBuffer(ghost),
                            0xF000F0, OverlayTexture.NO_OVERLAY, streaks);
                }
                poses.popPose();
            }
            // Restores the poses and visibility taken before the loop, leaving the model as normal
            // rendering expects.
            for (int i = 0; i < list.size(); i++) {
                list.get(i).loadPose(live.get(i));
                list.get(i).visible = liveVisible[i];
            }
            // Flush this owner's shade before the next owner's skin
            buffers.endBatch(shade);
        }
        buffers.endBatch(ghost);
    }

    /**
     * Only the local player in first person, visible and wearing an active veil, with the
     * epicfight mod loaded, is captured here; the caller has already checked mc.level.
     */
    private static void captureFirstPerson(Minecraft mc, float partial, Vec3 camera) {
        LocalPlayer player = mc.player;
        if (player == null || player.isInvisible() || !mc.options.getCameraType().isFirstPerson()
                || !WhiteVeilClient.active(player) || !ModList.get().isLoaded("epicfight"))
            return;
        Trail trail = TRAILS.get(player);
        // Repeats capture()'s rate limit so that a mesh snapshot is not built on ticks where it
        // would be thrown away.
        if (trail != null && mc.level.getGameTime() - trail.captured < EVERY)
            return;
        EntityRenderer<? super LocalPlayer> entityRenderer = mc.getEntityRenderDispatcher().getRenderer(player);
        // The cast to Object permits the pattern test against PlayerRenderer despite the wildcard
        // generic type.
        if (!((Object) entityRenderer instanceof PlayerRenderer renderer))
            return;
        PosedMeshSnapshot mesh = PosedMeshSnapshot.capture(player, partial, camera, WorldRenderSpace.localView());
        if (mesh != null)
            capture(player, renderer.getModel(), new PoseStack(), partial, mesh);
    }

    private record Vector3(double x, double y, double z) {
        static Vector3 of(Matrix4f m) {
            // In a JOML matrix, m30, m31 and m32 are the translation components.
            return new Vector3(m.m30(), m.m31(), m.m32());
        }
    }
}
