/*
 * Draws crystals growing on living entities near the camera, plus falling shard fragments and
 * burst particles. Each frame, render reads an entity's erosion stacks and eases a per-entity
 * Growth amount toward that count. It then renders the entity's model again through a capturing
 * consumer, with coatingPass set, to collect surface anchors, and puts three crystal meshes on
 * each anchor up to clusters(amount). The world-space anchors from the latest frame are kept so
 * that shed and fracture can start fragments where crystals stood. Fragments share one list, which
 * the adders cap at 192, and each lasts 18 ticks.
 */
package com.quarevik.client.combat;

import com.quarevik.client.WorldRenderSpace;
import com.quarevik.combat.CrystalErosionState;
import com.quarevik.forge.attachment.ForgeAttachments;
import com.quarevik.forge.client.RenderBridge;
import com.quarevik.forge.client.RenderBuffersRegistration;
import com.quarevik.network.CrystalVfxPayload;
import com.quarevik.registry.ModAttachments;
import com.quarevik.registry.ModParticles;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

public final class ErosionVisuals {
    /**
     * Translucent type shared by the anchored crystal meshes and the flying fragments.
     */
    private static final RenderType TYPE =
            RenderType.entityTranslucent(ErosionCrystalTexture.ID);

    /**
     * One coating type per stack level; registerBuffers asks for levels 1 to 5, and render never
     * passes less than 1.
     */
    private static RenderType coatingType(int stacks) {
        return ErosionRenderType.coating(ErosionCrystalTexture.texture(stacks));
    }
    /**
     * Weak keys let entries go once an entity is no longer referenced; render also removes an
     * entry once its amount fades out with zero stacks.
     */
    private static final Map<LivingEntity, Growth> GROWTH = new WeakHashMap<>();
    private static final List<Fragment> FRAGMENTS = new ArrayList<>();
    /**
     * True only while render is drawing an entity's model a second time, so the entity's own
     * renderers can ask isCoatingPass which pass they are in.
     */
    private static boolean coatingPass;
    private static int lastCoated;
    private static int lastCrystals;

    /**
     * amount is the eased coverage in stack units, time is the last frame's tick plus partial, and
     * anchors are world-space positions from the last coating pass.
     */
    private static final class Growth {
        float amount;
        double time;
        int stacks;
        List<ErosionSurfaceCapture.Anchor> anchors = List.of();
    }

    /**
     * Rates are in stack units per tick, so a rise from 0 to 3 stacks takes about 3 / 0.35, or 8.6
     * ticks, to fully grow.
     */
    static final float GROW_PER_TICK = 0.35F;
    static final float RECEDE_PER_TICK = 0.22F;

    // Pure mapping from the continuous covered fraction to how many of the
    // capturable body-surface anchors should be crystalised at once.
    static int clusters(float amount) {
        // The small epsilon stops a float barely above a whole number from adding a cluster:
        // 2.00005 gives 2, while 2.3 gives 3, and the result is clamped to 0..5.
        return Math.max(0, Math.min(5, (int) Math.ceil(amount - 1.0e-4)));
    }

    // Maximum stacks glow subtly rather than blink; below max they are steady.
    static double pulse(int stacks, double time) {
        // At five stacks the scale swings between 0.91 and 1.09 over roughly 14 ticks.
        return stacks >= 5 ? 1.0 + 0.09 * Math.sin(time * 0.45) : 1.0;
    }

    /**
     * Origin and velocity are in world space, and each frame the position is worked out from the
     * age since born.
     */
    private record Fragment(Vec3 origin, Vec3 normal, Vec3 velocity, long born, double length, int seed) {
    }

    private ErosionVisuals() {
    }

    public static boolean isCoatingPass() {
        return coatingPass;
    }

    public static String debugStatus() {
        return "coated=" + lastCoated + ", growingCrystals=" + lastCrystals + ", fragments=" + FRAGMENTS.size();
    }

    public static void registerBuffers(RenderBuffersRegistration event) {
        for (int stacks = 1; stacks <= 5; stacks++) {
            event.registerRenderBuffer(coatingType(stacks));
        }
        event.registerRenderBuffer(TYPE);
    }

    public static void clear() {
        GROWTH.clear();
        FRAGMENTS.clear();
        lastCrystals = 0;
        lastCoated = 0;
    }

    // Drawn after entities. The coating pass renders the real model again through a capturing
    // consumer, which yields the surface anchors the crystals grow from.
    public static void render(RenderLevelStageEvent event) {
        // Skips every stage but after-entities, and does nothing while a coating pass is already
        // under way.
        if (coatingPass || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !CrystalVfxClientEffects.isEffectsEnabled()) {
            return;
        }
        PoseStack pose = RenderBridge.pose(event);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        int rendered = 0;
        int shardCount = 0;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living) || !living.isAlive() || living.isInvisible()
                    || living.isSpectator() || living.distanceToSqr(camera) > 48 * 48
                    || living == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
                continue;
            }
            CrystalErosionState erosion = ForgeAttachments.getExistingDataOrNull(living,
                    ModAttachments.CRYSTAL_EROSION.get());
            int stacks = erosion == null ? 0 : erosion.stacks();
            Growth growth = GROWTH.get(living);
            // An entity that is already tracked goes on with zero stacks so that its crystals can
            // recede instead of vanishing.
            if (stacks == 0 && growth == null) {
                continue;
            }
            EntityRenderer<? super LivingEntity> renderer = mc.getEntityRenderDispatcher().getRenderer(living);
            if (!renderer.shouldRender(living, event.getFrustum(), camera.x, camera.y, camera.z)) {
                continue;
            }
            float partial = Minecraft.getInstance().getTimer()
                    .getGameTimeDeltaPartialTick(!mc.level.tickRateManager().isEntityFrozen(living));
            double now = mc.level.getGameTime() + (double) partial;
            if (growth == null) {
                growth = new Growth();
                // Starting one tick in the past gives the first frame a delta of 1.
                growth.time = now - 1;
                GROWTH.put(living, growth);
            }
            // Clamping to 0..2 ticks stops a long frame gap from jumping the growth, and a
            // negative gap from reversing it.
            float delta = (float) Math.max(0, Math.min(2, now - growth.time));
            growth.time = now;
            // A drop of exactly one stack, while the amount is still more than half a stack above
            // it, sheds the top cluster. For example, going from 3 to 2 stacks with amount 3.0
            // sheds anchor index 2 and snaps the amount to 2.
            if (stacks == growth.stacks - 1 && growth.amount > stacks + 0.5F) {
                shed(growth, stacks, mc.level.getGameTime());
                growth.amount = stacks;
            }
            growth.stacks = stacks;
            // With delta 1, 4 stacks and amount 1, the gap of 3 is clamped to 0.35, so amount
            // becomes 1.35.
            growth.amount += Mth.clamp(stacks - growth.amount,
                    -delta * RECEDE_PER_TICK, delta * GROW_PER_TICK);
            // Nothing is drawn at this level; the entry is dropped only when no stacks remain.
            if (growth.amount < 0.01F) {
                if (stacks == 0) GROWTH.remove(living);
                continue;
            }
            // Interpolated the same way the entity renderer places the entity, so the captured
            // surface lines up with the visible model.
            Vec3 position = new Vec3(Mth.lerp(partial, living.xOld, living.getX()),
                    Mth.lerp(partial, living.yOld, living.getY()), Mth.lerp(partial, living.zOld, living.getZ()));
            Vec3 offset = renderer.getRenderOffset(living, partial);
            int packedLight = mc.getEntityRenderDispatcher().getPackedLightCoords(living, partial);
            VertexConsumer out = buffers.getBuffer(TYPE);
            // Falls back to the level-1 coating while a zero-stack entity is still receding.
            ErosionSurfaceCapture capture = new ErosionSurfaceCapture(
                    buffers.getBuffer(coatingType(Math.max(1, stacks))), growth.amount, living.getUUID().hashCode());
            pose.pushPose();
            // The finally block clears coatingPass and pops the pose even if the model renderer
            // throws.
            try {
                pose.translate(position.x - camera.x + offset.x, position.y - camera.y + offset.y,
                        position.z - camera.z + offset.z);
                coatingPass = true;
                renderer.render(living, Mth.rotLerp(partial, living.yRotO, living.getYRot()), partial,
                        pose, capture, packedLight);
            } finally {
                coatingPass = false;
                pose.popPose();
            }
            List<ErosionSurfaceCapture.Anchor> anchors = capture.finish();
            // Stored in world space because shed and fracture run outside the frame; the local
            // list stays in render space for drawing now.
            growth.anchors = anchors.stream().map(anchor -> new ErosionSurfaceCapture.Anchor(
                    WorldRenderSpace.toWorldPosition(anchor.position(), camera),
                    WorldRenderSpace.toWorldNormal(anchor.normal()),
                    anchor.order(), anchor.area())).toList();
            int count = Math.min(anchors.size(), clusters(growth.amount));
            // Scale follows bounding-box height relative to 1.8, clamped to 0.5..1.8, so a
            // 0.9-tall mob gets 0.5, then the pulse is applied.
            double scale = Math.min(1.8, Math.max(0.5, living.getBbHeight() / 1.8)) * pulse(stacks, now);
            for (int i = 0; i < count; i++) {
                ErosionSurfaceCapture.Anchor anchor = anchors.get(i);
                // A newly classified cluster grows in from covered flesh instead of popping in size.
                double emergence = Mth.clamp(growth.amount - i, 0.0F, 1.0F);
                // Bits of order set the shape: the low 10 bits give the lean angle around the
                // normal, bits 10 to 17 give a slant of 0.45..0.9, and the low 5 bits scale the
                // length by 0.85..1.24.
                double angle = (anchor.order() & 1023) * Math.PI * 2 / 1024.0;
                Vec3 tangent = anchor.u().normalize().scale(Math.cos(angle))
                        .add(anchor.v().normalize().scale(Math.sin(angle))).normalize();
                Vec3 bitangent = anchor.normal().cross(tangent).normalize();
                double slant = 0.45 + ((anchor.order() >>> 10) & 255) / 255.0 * 0.45;
                Vec3 direction = anchor.normal().add(tangent.scale(slant)).normalize();
                // For amount 3, scale 1, full emergence and low bits 0: (0.09 + 0.054) * 0.85 =
                // 0.1224.
                double length = (0.09 + growth.amount * 0.018) * scale * emergence
                        * (0.85 + (anchor.order() & 31) / 80.0);
                // Sunk by 18% of its length so the base sits inside the surface.
                Vec3 rooted = anchor.position().subtract(anchor.normal().scale(length * 0.18));
                // The main shard follows the slanted direction, and two smaller ones at 0.58 and
                // 0.44 of its length lean out along the bitangent on either side, with seeds
                // order, +1 and +2.
                ErosionCrystalMesh.render(out, rooted, direction, length, anchor.order(),
                        packedLight, 0.97F);
                ErosionCrystalMesh.render(out, rooted.add(bitangent.scale(length * 0.16)),
                        anchor.normal().add(bitangent.scale(0.55)).subtract(tangent.scale(0.2)).normalize(),
                        length * 0.58, anchor.order() + 1, packedLight, 0.97F);
                ErosionCrystalMesh.render(out, rooted.subtract(bitangent.scale(length * 0.14)),
                        anchor.normal().subtract(bitangent.scale(0.6)).add(tangent.scale(0.15)).normalize(),
                        length * 0.44, anchor.order() + 2, packedLight, 0.97F);
                shardCount += 3;
            }
            rendered++;
        }
        long now = mc.level.getGameTime();
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // Drops fragments after 18 ticks, or ones born later than the current time, as happens
        // when game time goes backwards.
        FRAGMENTS.removeIf(fragment -> now - fragment.born >= 18 || now < fragment.born);
        for (Fragment f : FRAGMENTS) {
            double age = now - f.born + partial;
            // Ballistic path: origin plus velocity times age, minus 0.014 times age squared on the
            // vertical axis.
            Vec3 p = WorldRenderSpace.toRenderPosition(f.origin.add(f.velocity.scale(age)).add(0, -0.014 * age * age, 0), camera);
            // Length shrinks over the last 6 ticks and alpha fades over the last 5, drawn with a
            // fixed light value.
            ErosionCrystalMesh.render(buffers.getBuffer(TYPE), p,
                    WorldRenderSpace.toRenderNormal(f.normal.add(0.10 * Math.sin(age), 0.07 * age, 0.10 * Math.cos(age)).normalize()),
                    f.length * Math.min(1, (18 - age) / 6), f.seed,
                    0xD000D0, (float) Math.min(1, (18 - age) / 5));
        }
        lastCoated = rendered;
        lastCrystals = shardCount;
    }

    /**
     * Three fragments leave the given cluster's anchor at angles spaced 341/1024 of a turn, about
     * 120 degrees, with lengths 0.09, 0.075 and 0.06. Nothing is added if that anchor was not
     * captured or the list already holds 192.
     */
    private static void shed(Growth growth, int cluster, long now) {
        if (cluster >= growth.anchors.size() || FRAGMENTS.size() >= 192) return;
        ErosionSurfaceCapture.Anchor anchor = growth.anchors.get(cluster);
        for (int i = 0; i < 3; i++) {
            double angle = (anchor.order() + i * 341) % 1024 * Math.PI * 2 / 1024.0;
            Vec3 drift = new Vec3(Math.cos(angle), 0, Math.sin(angle)).scale(0.035);
            FRAGMENTS.add(new Fragment(anchor.position(), anchor.normal(),
                    anchor.normal().scale(0.05).add(drift).add(0, 0.04, 0), now, 0.09 - i * 0.015, anchor.order() + i));
        }
    }

    /**
     * Spawns 12 + 8 × stacks burst particles around the payload centre. The first 12 also become
     * fragments, placed on the entity's last captured anchors when there are enough of them.
     */
    public static void fracture(CrystalVfxPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity entity = mc.level.getEntity(payload.sourceEntityId());
        Vec3 center = new Vec3(payload.x(), payload.y(), payload.z());
        // Payloads centred more than 64 blocks from the camera are ignored.
        if (mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(center) > 64 * 64) return;
        long now = mc.level.getGameTime();
        Growth growth = entity instanceof LivingEntity living ? GROWTH.get(living) : null;
        RandomSource random = mc.level.random;
        int count = 12 + payload.stacks() * 8;
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // The vertical part is picked from -0.4..1.0 before normalising, which biases the
            // spray upward.
            Vec3 direction = new Vec3(Math.cos(angle), random.nextDouble() * 1.4 - 0.4, Math.sin(angle)).normalize();
            // If the entity is not found on the client, the spread falls back to radius 0.4 and
            // height 1.0.
            double radius = entity == null ? 0.4 : entity.getBbWidth() * 0.5;
            double height = entity == null ? 1.0 : entity.getBbHeight();
            Vec3 p = center.add(direction.x * radius, (random.nextDouble() - 0.5) * height, direction.z * radius);
            mc.level.addParticle(ModParticles.CRYSTAL_BURST.get(), p.x, p.y, p.z,
                    direction.x * 0.28, direction.y * 0.25 + 0.12, direction.z * 0.28);
            if (i < 12 && FRAGMENTS.size() < 192) {
                Vec3 normal = direction;
                if (growth != null && i < growth.anchors.size()) {
                    ErosionSurfaceCapture.Anchor anchor = growth.anchors.get(i);
                    p = anchor.position();
                    normal = anchor.normal();
                }
                FRAGMENTS.add(new Fragment(p, normal,
                        normal.scale(0.13 + random.nextDouble() * 0.13).add(0, 0.12, 0), now, 0.13 + payload.stacks() * 0.035, i));
            }
        }
        // Resetting the amount makes the crystals grow back from nothing at whatever stack count
        // the next render reads.
        if (growth != null) growth.amount = 0;
    }
}
