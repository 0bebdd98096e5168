package com.quarevik.client.vfx;

import com.quarevik.forge.client.RenderBridge;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * ### WORLD-SPACE SHOCKWAVE RINGS
 *
 * Flat rings lying in the horizontal plane that expand from an origin and fade out.
 *
 * <p>Each ring draws as a band of quads: a bright rim at the leading radius, a wake fading inward
 * and a thin front fading outward, easing out as it grows.</p>
 */
public final class GroundRings {

    /**
     * Cap on live rings; once exceeded, the oldest are dropped first.
     */
    private static final int MAX_RINGS = 24;

    /** Enough segments that a ring reads as round once it is metres across. */
    private static final int SEGMENTS = 48;

    /** One expanding ring: origin, ground radius, birth tick, life, hue, and peak opacity. */
    private record Ring(Vec3 centre, double radius, double born, int life, int rgb, float alpha) {}

    /**
     * Kept in insertion order, so the first entry is always the oldest ring.
     */
    private static final List<Ring> RINGS = new ArrayList<>();

    private static ClientLevel world;

    private GroundRings() {}

    /** Launch a ring that grows to {@code radius} over {@code life} ticks (at least 4). */
    public static void add(ClientLevel level, Vec3 centre, double radius, int life, int rgb, float alpha) {
        // Birth ticks come from this level's clock, so rings from another level are dropped before
        // a new one joins.
        if (world != level) {
            RINGS.clear();
            world = level;
        }
        // Life is floored at 4 ticks, which also keeps the age division in render off zero; a life
        // of 0 or -5 becomes 4.
        RINGS.add(new Ring(centre, radius, level.getGameTime(), Math.max(4, life), rgb, alpha));
        while (RINGS.size() > MAX_RINGS) {
            RINGS.removeFirst();
        }
    }

    public static void clear() {
        RINGS.clear();
        world = null;
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();

        // Rings are stamped with a tick; a different world's ticks would make them instantaneous or immortal, so a
        // world change drops them rather than render them.
        if (world != mc.level) {
            clear();
            return;
        }
        if (RINGS.isEmpty()) {
            return;
        }

        // The partial tick lets a ring grow smoothly between game ticks.
        double time = world.getGameTime() + (double) Minecraft.getInstance().getTimer()
            .getGameTimeDeltaPartialTick(false);
        // Drops rings past their life, and any stamped more than a tick ahead of the current time.
        RINGS.removeIf(r -> time - r.born() > r.life() || time < r.born() - 1.0);

        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(VfxRenderTypes.GLOW);
        PoseStack.Pose pose = RenderBridge.pose(event).last();

        for (Ring ring : RINGS) {
            double age = (time - ring.born()) / ring.life();
            // A ring up to one tick ahead has a negative age; the clamp holds it at its starting
            // size.
            double p = Math.clamp(age, 0.0, 1.0);

            // The radius grows fast and then settles; the wake behind it is wider than the front ahead of it,
            // and both narrow as the ring ages.
            double radius = 0.15 + ring.radius() * (1.0 - Math.pow(1.0 - p, 3.0));
            double wake = 0.35 + ring.radius() * 0.16 * (1.0 - p);
            double front = 0.08 + 0.06 * (1.0 - p);

            // The rim fades out over the ring's life, reaching zero at the end.
            float alpha = (float) (ring.alpha() * Math.pow(1.0 - p, 1.4));
            float r = ((ring.rgb() >> 16) & 0xFF) / 255.0F;
            float g = ((ring.rgb() >> 8) & 0xFF) / 255.0F;
            float b = (ring.rgb() & 0xFF) / 255.0F;
            // The rim is the ring's own hue brightened halfway toward white.
            float rr = 0.5F + r * 0.5F;
            float rg = 0.5F + g * 0.5F;
            float rb = 0.5F + b * 0.5F;

            // Lifted 0.045 above the origin so the ring sits just over the surface rather than in
            // it.
            double y = ring.centre().y + 0.045 - camera.y;

            for (int i = 0; i < SEGMENTS; i++) {
                double a0 = Math.PI * 2 * i / SEGMENTS;
                double a1 = Math.PI * 2 * (i + 1) / SEGMENTS;
                double c0 = Math.cos(a0), s0 = Math.sin(a0);
                double c1 = Math.cos(a1), s1 = Math.sin(a1);
                // Early on the wake is wider than the radius, so the inner edge stops at the
                // centre and the band fills a disc.
                double inner = Math.max(0.0, radius - wake);
                double outer = radius + front;
                double cx = ring.centre().x - camera.x;
                double cz = ring.centre().z - camera.z;

                // Wake: transparent at the inner edge, rising to the rim.
                out.addVertex(pose, (float) (cx + c0 * inner), (float) y, (float) (cz + s0 * inner))
                    .setColor(r, g, b, 0.0F);
                out.addVertex(pose, (float) (cx + c0 * radius), (float) y, (float) (cz + s0 * radius))
                    .setColor(rr, rg, rb, alpha);
                out.addVertex(pose, (float) (cx + c1 * radius), (float) y, (float) (cz + s1 * radius))
                    .setColor(rr, rg, rb, alpha);
                out.addVertex(pose, (float) (cx + c1 * inner), (float) y, (float) (cz + s1 * inner))
                    .setColor(r, g, b, 0.0F);
                // Leading edge: from the rim out to a transparent outer edge.
                out.addVertex(pose, (float) (cx + c0 * radius), (float) y, (float) (cz + s0 * radius))
                    .setColor(rr, rg, rb, alpha);
                out.addVertex(pose, (float) (cx + c0 * outer), (float) y, (float) (cz + s0 * outer))
                    .setColor(r, g, b, 0.0F);
                out.addVertex(pose, (float) (cx + c1 * outer), (float) y, (float) (cz + s1 * outer))
                    .setColor(r, g, b, 0.0F);
                out.addVertex(pose, (float) (cx + c1 * radius), (float) y, (float) (cz + s1 * radius))
                    .setColor(rr, rg, rb, alpha);
            }
        }
        // Flushes now so the rings draw at this stage.
        buffers.endBatch(VfxRenderTypes.GLOW);
    }
}
