/*
 * Records the drake model's bone poses during its normal render and replays them later as fading
 * translucent copies, and also draws standalone phantoms posed by the run clip. want() opens a
 * time window on a per-drake Trail, and capture(), called from the drake's render, snapshots every
 * bone into an Image at most once per `every` ticks. render(), at AFTER_PARTICLES, prunes old
 * images, writes each stored pose onto the model's live bones, draws it twice (shade then ghost
 * buffer), and finally restores the pose it copied beforehand. Phantoms share lastRenderer and
 * lastModel, which capture() or ensureModel() fill. Because the bones are the same objects the
 * normal render uses, every temporary pose must be followed by a restore.
 */
package com.quarevik.client.frost;

import com.quarevik.QuareVik;
import com.quarevik.client.DunereaverPoseSampler;
import com.quarevik.client.SnowDrakeDiscarded;
import com.quarevik.entity.SnowDrakeEntity;
import com.quarevik.entity.SnowDrakeMotion;
import com.quarevik.forge.client.RenderBridge;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.util.RenderUtil;

// The drake's afterimages: posed snapshots of its model captured from the
// normal render while a trail is wanted, then drawn after particles with the
// shade and ghost render types, fading out over their life.
public final class DrakeGhosts {

    /**
     * Texture bound by the shade render type for both trail images and phantoms.
     */
    static final ResourceLocation TEXTURE = QuareVik.id("textures/entity/snow_drake.png");

    private DrakeGhosts() {}

    /**
     * `v` holds rotX, rotY, rotZ, posX, posY, posZ, scaleX, scaleY, scaleZ in the order copy()
     * writes and set() reads, and `bone` is the live bone, so set() writes back into the model
     * itself.
     */
    private record Values(GeoBone bone, float[] v, boolean hidden, boolean hidingChildren) {}

    /**
     * One frozen frame: life and strength are copied from the trail at capture, so a later want()
     * with other values leaves images already taken unchanged; born is in fractional ticks.
     */
    static final class Image {
        final List<Values> pose;
        final Vec3 pos;
        final float yaw;
        final double born;
        final int life;
        final float strength;
        Image(List<Values> pose, Vec3 pos, float yaw, double born, int life, float strength) {
            this.pose = pose;
            this.pos = pos;
            this.yaw = yaw;
            this.born = born;
            this.life = life;
            this.strength = strength;
        }
    }

    /**
     * Per-drake state; renderer and model are refreshed on each capture, and captured at MIN_VALUE
     * means the first capture in a window is never throttled.
     */
    private static final class Trail {
        final ArrayDeque<Image> images = new ArrayDeque<>();
        GeoRenderer<SnowDrakeEntity> renderer;
        BakedGeoModel model;
        long wantUntil = Long.MIN_VALUE;
        long captured = Long.MIN_VALUE;
        int every = 2;
        int life = 7;
        float strength = 1F;
    }

    /**
     * Weak keys let an otherwise unreferenced drake drop its trail, and render() also prunes
     * removed drakes.
     */
    private static final Map<SnowDrakeEntity, Trail> TRAILS = new WeakHashMap<>();

    // Standalone phantoms: copies of the drake model that travel from a start
    // point along a horizontal direction, posed by the run clip and
    // dissolving in and out.
    private static final class Phantom {
        final Vec3 from;        // start point
        final Vec3 dir;         // horizontal heading
        final double speed;
        final double born;
        final int life;
        final float scale;
        final float strength;
        Phantom(Vec3 from, Vec3 dir, double speed, double born, int life, float scale, float strength) {
            this.from = from; this.dir = dir; this.speed = speed;
            this.born = born; this.life = life; this.scale = scale; this.strength = strength;
        }
        /**
         * Position is from plus dir times speed times age, with age held at zero before birth;
         * speed 0.5 at age 10 puts it 5 blocks out.
         */
        Vec3 at(double now) { return from.add(dir.scale(speed * Math.max(0D, now - born))); }
        /**
         * Ramp-in over 6 ticks times ramp-out over the last 14: with life 40, age 3 gives 0.5 and
         * age 33 gives 0.5, each times strength; a life under 14 never reaches full strength.
         */
        float fade(double now) {
            double a = now - born;
            if (a < 0 || a > life) return 0F;
            // swell in quick, hold, dissolve
            return (float) (Math.min(1D, a / 6D) * Math.min(1D, (life - a) / 14D) * strength);
        }
    }

    /**
     * Kept in creation order, so trimming past MAX_PHANTOMS drops the oldest first.
     */
    private static final List<Phantom> PHANTOMS = new ArrayList<>();
    private static final int MAX_PHANTOMS = 10;
    // The most recently captured renderer and model, used to draw the phantoms.
    private static GeoRenderer<SnowDrakeEntity> lastRenderer;
    private static BakedGeoModel lastModel;
    /**
     * Weak so remembering the drake for the run clip does not keep it alive.
     */
    private static WeakReference<SnowDrakeEntity> lastDrake = new WeakReference<>(null);

    /**
     * Drops trails and phantoms only; the remembered renderer, model, drake and lent renderer
     * stay.
     */
    public static void clear() { TRAILS.clear(); PHANTOMS.clear(); }

    // Renderer lent for the phantoms when no drake render was captured yet.
    @Nullable
    private static GeoRenderer<SnowDrakeEntity> fallback;

    /**
     * Stored for ensureModel(); it is used only while no renderer has been captured from a real
     * drake render.
     */
    public static void lendRenderer(GeoRenderer<?> renderer) {
        fallback = (GeoRenderer<SnowDrakeEntity>) renderer;
    }

    /**
     * Both fields are filled only when the baked model and the lent renderer both exist; since
     * phantom() refuses while lastModel is null, calling this lets phantoms appear before any
     * drake has rendered.
     */
    public static void ensureModel() {
        // Fill in the model and renderer from the baked cache and the lent
        // renderer if nothing has been captured.
        if (lastModel != null && lastRenderer != null) return;
        BakedGeoModel baked = GeckoLibCache.getBakedModels().get(QuareVik.id("geo/snow_drake.geo.json"));
        if (baked != null && fallback != null) {
            if (lastModel == null) lastModel = baked;
            if (lastRenderer == null) lastRenderer = fallback;
        }
    }

    // The run clip the phantoms borrow — from the last renderer's model when a
    // drake has been seen, otherwise from the baked animation cache.
    @Nullable
    private static Animation runClip() {
        // The renderer's geo model needs a live drake as the animatable, so this path is taken
        // only while the weak reference still holds one.
        var drake = lastDrake.get();
        if (drake != null && lastRenderer != null && lastRenderer.getGeoModel() != null) {
            var anim = lastRenderer.getGeoModel().getAnimation(drake, "animation.snow_drake.run");
            if (anim != null) return anim;
        }
        BakedAnimations cached = GeckoLibCache.getBakedAnimations().get(QuareVik.id("animations/snow_drake.animation.json"));
        return cached == null ? null : cached.getAnimation("animation.snow_drake.run");
    }

    // A phantom rises at `from`, runs along `dir` at `speed`, dissolving over
    // `life` ticks.
    public static void phantom(Vec3 from, Vec3 dir, double speed, int life, float scale, float strength) {
        ClientLevel level = Minecraft.getInstance().level;
        // Requests made before any model is known are silently dropped.
        if (level == null || lastModel == null) return;
        // Only the horizontal heading counts; a straight-up or zero direction is rejected, since
        // normalizing it would give no usable heading.
        Vec3 horizontal = new Vec3(dir.x, 0, dir.z);
        if (horizontal.lengthSqr() < 1e-6) return;
        // Born at the whole game tick, unlike trail images, which include the partial tick.
        PHANTOMS.add(new Phantom(from, horizontal.normalize(), speed,
                level.getGameTime(), life, scale, strength));
        while (PHANTOMS.size() > MAX_PHANTOMS) PHANTOMS.removeFirst();
    }

    // Positions and headings of the still-visible phantoms.
    public static List<Vec3[]> phantoms() {
        ClientLevel level = Minecraft.getInstance().level;
        List<Vec3[]> out = new ArrayList<>();
        if (level == null) return out;
        double now = level.getGameTime();
        for (Phantom p : PHANTOMS)
            if (p.fade(now) > 0.05F) out.add(new Vec3[]{p.at(now), p.dir});
        return out;
    }

    // Begin (or extend) an afterimage trail on `drake` for `ticks`, capturing
    // a ghost every `every` ticks that lasts `life` ticks.
    public static void want(SnowDrakeEntity drake, int ticks, int every, int life, float strength) {
        // Repeated calls only ever extend the window: now 100 with ticks 20 sets 120, and a later
        // call at 110 with ticks 5 keeps 120; every is at least 1, life at least 2, and the last
        // call's values win.
        Trail t = TRAILS.computeIfAbsent(drake, x -> new Trail());
        long now = drake.level().getGameTime();
        t.wantUntil = Math.max(t.wantUntil, now + ticks);
        t.every = Math.max(1, every);
        t.life = Math.max(2, life);
        t.strength = strength;
    }

    // Called from the drake's render: take a ghost frame if this drake owes it one.
    public static void capture(SnowDrakeEntity drake, GeoRenderer<SnowDrakeEntity> renderer,
                               BakedGeoModel model, float partialTick) {
        // Remembered even for drakes with no trail, so phantoms always use the most recent
        // renderer.
        lastRenderer = renderer;
        lastModel = model;
        lastDrake = new WeakReference<>(drake);
        Trail t = TRAILS.get(drake);
        if (t == null) return;
        t.renderer = renderer;
        t.model = model;

        long now = drake.level().getGameTime();
        // The window includes the wantUntil tick itself.
        if (now > t.wantUntil) return;
        // With every 2 and a capture at tick 100, the next is at 102; further frames in the same
        // tick are skipped because the difference is 0 and every is at least 1.
        if (t.captured != Long.MIN_VALUE && now - t.captured < t.every) return;
        // An invisible drake leaves no ghost.
        if (drake.isInvisible()) return;
        t.captured = now;

        List<Values> pose = new ArrayList<>();
        // Depth-first, parent before children, covering bones under hidden parents too.
        for (GeoBone top : model.topLevelBones()) copy(top, pose);
        // Interpolated with the same partial tick as the frame being drawn, so the ghost lines up
        // with what was on screen.
        Vec3 at = new Vec3(
                Mth.lerp(partialTick, drake.xo, drake.getX()),
                Mth.lerp(partialTick, drake.yo, drake.getY()),
                Mth.lerp(partialTick, drake.zo, drake.getZ()));
        float yaw = Mth.rotLerp(partialTick, drake.yBodyRotO, drake.yBodyRot);
        t.images.addLast(new Image(pose, at, yaw,
                now + (double) partialTick, t.life, t.strength));
        // Cap the number of live images per drake.
        while (t.images.size() > 7) t.images.removeFirst();
    }

    /**
     * Records rotation, position, scale and both hidden flags for the bone, then recurses into
     * every child.
     */
    private static void copy(GeoBone bone, List<Values> out) {
        out.add(new Values(bone, new float[]{
                bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                bone.getPosX(), bone.getPosY(), bone.getPosZ(),
                bone.getScaleX(), bone.getScaleY(), bone.getScaleZ()
        }, bone.isHidden(), bone.isHidingChildren()));
        for (GeoBone child : bone.getChildBones()) copy(child, out);
    }

    /**
     * Used both to pose a stored frame and to put the live pose back afterwards.
     */
    private static void set(Values values) {
        GeoBone b = values.bone;
        float[] v = values.v;
        b.setRotX(v[0]); b.setRotY(v[1]); b.setRotZ(v[2]);
        b.setPosX(v[3]); b.setPosY(v[4]); b.setPosZ(v[5]);
        b.setScaleX(v[6]); b.setScaleY(v[7]); b.setScaleZ(v[8]);
        b.setHidden(values.hidden);
        b.setChildrenHidden(values.hidingChildren);
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (TRAILS.isEmpty() && PHANTOMS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // Phantoms first: they need no trail, only the remembered model.
        renderPhantoms(event, mc);

        if (TRAILS.isEmpty()) return;
        // Removing through keySet removes the map entries, dropping drakes that are removed or
        // belong to an earlier level.
        TRAILS.keySet().removeIf(d -> d.isRemoved() || d.level() != mc.level);
        // Fractional ticks, on the same clock as Image.born.
        double now = mc.level.getGameTime() + (double) Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();

        boolean any = false;
        for (Trail t : TRAILS.values()) {
            // Expire by age — clocks can jump (rejoin, lag), so the sanity cap
            // catches any image captured "in the future" that can't reach zero.
            t.images.removeIf(img -> now - img.born > img.life || now < img.born - 40);
            // Drawing goes ahead only if some trail has images and a renderer to draw them with.
            any |= !t.images.isEmpty() && t.renderer != null;
        }
        if (!any) return;

        // Scroll offsets grow with time: at now 50, ghostU is 0.55 and ghostV is -0.15, since
        // Java's remainder keeps the sign.
        FrostRenderTypes.ghostU = (float) ((now * 0.011) % 1.0);
        FrostRenderTypes.ghostV = (float) ((-now * 0.023) % 1.0);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack poses = RenderBridge.pose(event);
        RenderType shade = FrostRenderTypes.shade(TEXTURE);
        RenderType ghost = FrostRenderTypes.ghost(FrostFx.SPIRIT);

        for (Trail t : TRAILS.values()) {
            if (t.images.isEmpty() || t.renderer == null || t.model == null) continue;
            // Live pose saved before any ghost pose is written and restored at the end of this
            // trail, otherwise the model's bones would keep the last ghost's pose.
            List<Values> live = new ArrayList<>();
            for (GeoBone top : t.model.topLevelBones()) copy(top, live);
            for (Image img : t.images) {
                double age = now - img.born;
                // Happens when an image captured at a later partial tick is drawn in an earlier
                // frame.
                if (age < 0) continue;                       // not born yet
                // Strength times (1 - age/life)^1.6: with life 7 and age 3.5, 0.5^1.6 is about
                // 0.33.
                float fade = (float) (img.strength * Math.pow(1D - (age / img.life), 1.6D));
                if (fade <= 0.01F) continue;
                for (Values v : img.pose) set(v);
                // At fade 0.33, glow is 30, giving streak colour opaque with red 10, green 23,
                // blue 30, while body alpha is 7 over a fixed tint.
                int glow = Math.clamp((int) (fade * 92F), 0, 255);
                int streaks = 0xFF000000
                        | ((int) (glow * 0.36F) << 16)
                        | ((int) (glow * 0.78F) << 8)
                        | glow;
                int body = (Math.clamp((int) (fade * 22F), 0, 255) << 24) | 0x00BFE6FF;
                // Each image goes twice, a faint body in the shade buffer and bright streaks in
                // the ghost buffer.
                draw(poses, cam, img, t, buffers.getBuffer(shade), body);
                draw(poses, cam, img, t, buffers.getBuffer(ghost), streaks);
            }
            for (Values v : live) set(v);
        }
        // Flushed once after all trails so every image shares one batch per render type.
        buffers.endBatch(shade);
        buffers.endBatch(ghost);
    }

    private static void renderPhantoms(RenderLevelStageEvent event, Minecraft mc) {
        double now = mc.level.getGameTime() + (double) Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(false);
        // Same expiry rule as trail images: past life, or born more than 40 ticks ahead.
        PHANTOMS.removeIf(p -> now - p.born > p.life || now < p.born - 40);
        if (PHANTOMS.isEmpty() || lastRenderer == null || lastModel == null) return;
        // The run clip poses every phantom.
        Animation run = runClip();
        if (run == null) return;
        SnowDrakeMotion.Clip runClip = SnowDrakeMotion.clip("run");
        // Falls back to 0.45 blocks per tick when the motion clip is missing or has no positive
        // speed.
        double runSpeed = runClip == null || runClip.speedPerTick() <= 0.0 ? 0.45 : runClip.speedPerTick();
        Vec3 cam = event.getCamera().getPosition();
        FrostRenderTypes.ghostU = (float) ((now * 0.011) % 1.0);
        FrostRenderTypes.ghostV = (float) ((-now * 0.023) % 1.0);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack poses = RenderBridge.pose(event);
        RenderType shade = FrostRenderTypes.shade(TEXTURE);
        RenderType ghost = FrostRenderTypes.ghost(FrostFx.SPIRIT);
        List<Values> live = new ArrayList<>();
        for (GeoBone top : lastModel.topLevelBones()) copy(top, live);
        // Rest pose per bone name: the initial snapshot's rotation, zero position offset and unit
        // scale, saving a snapshot first if the bone has none.
        Map<String, float[]> rest = new HashMap<>();
        for (Values v : live) {
            if (v.bone().getInitialSnapshot() == null) v.bone().saveInitialSnapshot();
            BoneSnapshot b = v.bone().getInitialSnapshot();
            rest.put(v.bone().getName(),
                    new float[]{b.getRotX(), b.getRotY(), b.getRotZ(), 0F, 0F, 0F, 1F, 1F, 1F});
        }

        for (Phantom p : PHANTOMS) {
            float fade = p.fade(now);
            Vec3 at = p.at(now);
            fade *= FrostFx.distanceFade(at.distanceTo(cam), 40D, 72D);
            // Also hides phantoms near the camera: 0 within 2.5 blocks, 1 from 7.5, and 0.5 at 5
            // blocks.
            fade *= (float) Math.clamp((at.distanceTo(cam) - 2.5D) / 5D, 0D, 1D);
            if (fade <= 0.01F) continue;
            // run the stride at the pace of its own displacement
            double clipTime = ((now - p.born) * p.speed / (runSpeed * p.scale / 0.5D)) % run.length();
            Map<String, float[]> pose = DunereaverPoseSampler.fresh(rest);
            DunereaverPoseSampler.apply(pose, rest, run, clipTime);
            for (Values v : live) {
                // Only bones with an entry in the sampled pose are overwritten; others keep
                // whatever was last set on them.
                float[] q = pose.get(v.bone().getName());
                if (q != null) set(new Values(v.bone(), q, v.hidden(), v.hidingChildren()));
            }
            Vec3 ground = FrostFx.ground(at.add(0, 1.5, 0), 3D); // snap to the ground below
            // Heading to yaw: dir (0,0,1) gives 0 degrees and dir (1,0,0) gives -90.
            float yaw = (float) Math.toDegrees(Math.atan2(-p.dir.x, p.dir.z));
            int glow = Math.clamp((int) (fade * 190F), 0, 255);
            int streaks = 0xFF000000
                    | ((int) (glow * 0.24F) << 16)
                    | ((int) (glow * 0.64F) << 8)
                    | glow;
            int body = (Math.clamp((int) (fade * 26F), 0, 255) << 24) | 0x008FCBFF;
            // Carries only position and yaw; drawScaled reads nothing else from it.
            Image img = new Image(List.of(), ground, yaw, now, 1, 1F);
            drawScaled(poses, cam, img, lastModel, lastRenderer,
                    buffers.getBuffer(shade), body, p.scale);
            drawScaled(poses, cam, img, lastModel, lastRenderer,
                    buffers.getBuffer(ghost), streaks, p.scale);
        }
        // Restores the live pose once, after all phantoms have been drawn.
        for (Values v : live) set(v);
        buffers.endBatch(shade);
        buffers.endBatch(ghost);
    }

    private static void drawScaled(PoseStack poses, Vec3 cam, Image img, BakedGeoModel model,
                                   GeoRenderer<SnowDrakeEntity> renderer, VertexConsumer buffer,
                                   int colour, float scale) {
        poses.pushPose();
        // Positions are offset by the camera position before the model transform.
        poses.translate(img.pos.x - cam.x, img.pos.y - cam.y, img.pos.z - cam.z);
        poses.scale(scale, scale, scale);
        // Rotates by 180 minus the yaw, then lifts the model 0.01 blocks.
        poses.mulPose(Axis.YP.rotationDegrees(180F - img.yaw));
        poses.translate(0F, 0.01F, 0F);
        for (GeoBone top : model.topLevelBones()) bone(poses, top, renderer, buffer, colour);
        poses.popPose();
    }

    private static void draw(PoseStack poses, Vec3 cam, Image img, Trail t,
                             VertexConsumer buffer, int colour) {
        poses.pushPose();
        poses.translate(img.pos.x - cam.x, img.pos.y - cam.y, img.pos.z - cam.z);
        // Trail images use a fixed half scale, whereas phantoms pass their own.
        poses.scale(0.5F, 0.5F, 0.5F);
        poses.mulPose(Axis.YP.rotationDegrees(180F - img.yaw));
        poses.translate(0F, 0.01F, 0F);
        for (GeoBone top : t.model.topLevelBones()) bone(poses, top, t.renderer, buffer, colour);
        poses.popPose();
    }

    /**
     * Recursive draw at full-bright packed light (0xF000F0); a bone skipped by name takes its
     * whole subtree with it, and children are also skipped while the bone hides them.
     */
    private static void bone(PoseStack poses, GeoBone bone, GeoRenderer<SnowDrakeEntity> renderer,
                             VertexConsumer buffer, int colour) {
        // Discarded bones get no ghost either.
        if (SnowDrakeDiscarded.has(bone.getName())) return;
        poses.pushPose();
        RenderUtil.prepMatrixForBone(poses, bone);
        renderer.renderCubesOfBone(poses, bone, buffer, 0xF000F0,
                OverlayTexture.NO_OVERLAY, colour);
        if (!bone.isHidingChildren()) {
            for (GeoBone child : bone.getChildBones()) bone(poses, child, renderer, buffer, colour);
        }
        poses.popPose();
    }
}
