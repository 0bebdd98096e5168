package com.quarevik.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * ### a ribbon of weapon-tip positions, deposited as the tip moves.
 *
 * <p>Each slice joins the previous tip/base pair to the current one, so the ribbon
 * follows the path the weapon actually swept.</p>
 *
 * <p>This class only keeps the chain and renders it: a caller deposits a
 * {@link #sample} per tick and calls {@link #render} to draw it.</p>
 */
public final class RibbonTrail {

    /** Minimum time between kept samples; closer samples replace the newest one. */
    private static final double SPACING = 0.2;

    /** A tip jump larger than this (squared) counts as a teleport and restarts the trail. */
    private static final double TELEPORT_SQR = 6.0 * 6.0;

    /** Hard cap on stored samples. */
    public static final int MAX_SAMPLES = 24;

    public record Sample(double time, Vec3 tip, Vec3 base) {}

    public record Style(int tipRgb, int glowRgb, float alpha, float glowWidth, int bodyRgb, float bodyAlpha) {}

    private final double life;
    private final List<Sample> samples = new ArrayList<>();

    public RibbonTrail(double life) {
        this.life = life;
    }

    /**
     * Deposit the tip/base observed at a playback time.
     */
    public void sample(double time, Vec3 tip, Vec3 base) {
        // A time rewind or a teleport-sized jump starts the trail over.
        if (!samples.isEmpty()) {
            Sample last = samples.getLast();
            if (time < last.time() || tip.distanceToSqr(last.tip()) > TELEPORT_SQR) {
                samples.clear();
            }
        }
        Sample next = new Sample(time, tip, base);
        int size = samples.size();
        if (size >= 2 && time - samples.get(size - 2).time() < SPACING) {
            // Too close in time: refresh the front in place instead of stacking another slice.
            samples.set(size - 1, next);
        } else {
            samples.add(next);
        }
        samples.removeIf(s -> time - s.time() > life);
        while (samples.size() > MAX_SAMPLES) {
            samples.removeFirst();
        }
    }

    /** The slices still alive at {@code time}. */
    public List<Sample> live(double time) {
        return samples.stream().filter(s -> time - s.time() <= life && s.time() <= time + 1e-6).toList();
    }

    /** Is there anything worth drawing? */
    public boolean isEmpty() {
        return samples.isEmpty();
    }

    /** The newest sample, or null. */
    public Sample head() {
        return samples.isEmpty() ? null : samples.getLast();
    }

    public void clear() {
        samples.clear();
    }

    /** A sample's age fade in {@code [0,1]}: full at the live edge, 0 by {@code life}. */
    public double fade(double age) {
        return Math.pow(Math.max(0, 1 - age / life), 1.4);
    }

    /**
     * Emit the ribbon: a body plane (base→tip) and a glow edge extending past the tip,
     * as quads across the chain, fading with age, camera-relative.
     *
     * @param style  colours, peak opacity, body opacity and how far past the tip the glow reaches
     */
    public void render(VertexConsumer out, PoseStack poses, Vec3 camera, double time, Style style) {
        List<Sample> points = live(time);
        if (points.size() < 2) {
            return;
        }
        float tr = ((style.tipRgb() >> 16) & 0xFF) / 255F;
        float tg = ((style.tipRgb() >> 8) & 0xFF) / 255F;
        float tb = (style.tipRgb() & 0xFF) / 255F;
        float gr = ((style.glowRgb() >> 16) & 0xFF) / 255F;
        float gg = ((style.glowRgb() >> 8) & 0xFF) / 255F;
        float gb = (style.glowRgb() & 0xFF) / 255F;
        float br = ((style.bodyRgb() >> 16) & 0xFF) / 255F;
        float bg = ((style.bodyRgb() >> 8) & 0xFF) / 255F;
        float bb = (style.bodyRgb() & 0xFF) / 255F;
        PoseStack.Pose pose = poses.last();

        for (int i = 1; i < points.size(); i++) {
            Sample a = points.get(i - 1);
            Sample b = points.get(i);
            // Fade by recency: the newest slices are crisp, the tail dissolves.
            float fa = (float) (style.alpha() * fade(time - a.time()));
            float fb = (float) (style.alpha() * fade(time - b.time()));
            if (fa <= 0.003F && fb <= 0.003F) {
                continue;
            }
            // The body plane: base → tip.
            vertex(out, pose, a.base(), camera, br, bg, bb, fa * style.bodyAlpha());
            vertex(out, pose, a.tip(), camera, tr, tg, tb, fa);
            vertex(out, pose, b.tip(), camera, tr, tg, tb, fb);
            vertex(out, pose, b.base(), camera, br, bg, bb, fb * style.bodyAlpha());
            // The glow edge, extended past the tip and fading out.
            Vec3 aOut = a.tip().add(a.tip().subtract(a.base()).scale(style.glowWidth()));
            Vec3 bOut = b.tip().add(b.tip().subtract(b.base()).scale(style.glowWidth()));
            vertex(out, pose, a.tip(), camera, gr, gg, gb, fa * 0.45F);
            vertex(out, pose, aOut, camera, gr, gg, gb, 0.0F);
            vertex(out, pose, bOut, camera, gr, gg, gb, 0.0F);
            vertex(out, pose, b.tip(), camera, gr, gg, gb, fb * 0.45F);
        }
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p, Vec3 camera,
                               float r, float g, float b, float a) {
        out.addVertex(pose, (float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z))
                .setColor(r, g, b, a);
    }
}
