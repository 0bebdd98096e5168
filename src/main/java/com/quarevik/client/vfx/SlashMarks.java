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
 * ### DYNAMIC SLASH MARKS
 *
 * <p>Short tapered strokes drawn along a swing's direction. Each mark writes itself along its length
 * over {@link #REVEAL_TICKS}, then fades out over its life. The stroke lies along the swing projected
 * onto the plane facing the camera, bowed into an arc, and is drawn in the colours of a
 * {@link RibbonTrail.Style}.</p>
 */
public final class SlashMarks {

    /** Cap on live marks; the oldest are dropped first. */
    private static final int MAX_MARKS = 32;

    /** Resolution along the stroke. */
    private static final int SEGMENTS = 14;

    /**
     * swing holds a unit vector, since add normalizes it.
     */
    private record Mark(Vec3 centre, Vec3 swing, double length, int strokes, double spacing,
                        double width, double born, int life, RibbonTrail.Style style) {}

    private static final List<Mark> MARKS = new ArrayList<>();

    private static ClientLevel world;

    private SlashMarks() {}

    /**
     * Fire a stroke.
     *
     * @param centre   where the stroke sits (world space)
     * @param swing    the line the stroke lies along
     * @param length   how far the stroke reaches end to end
     * @param strokes  parallel strokes forming one mark
     * @param spacing  the gap between those parallel strokes
     * @param width    the core stroke's width
     * @param life     ticks from fully written to gone
     * @param style    the {@link RibbonTrail.Style} colours the mark wears
     */
    public static void add(ClientLevel level, Vec3 centre, Vec3 swing, double length, int strokes,
                           double spacing, double width, int life, RibbonTrail.Style style) {
        if (world != level) {
            MARKS.clear();
            world = level;
        }
        MARKS.add(new Mark(centre, swing.normalize(), length, strokes, spacing, width,
            level.getGameTime(), life, style));
        // Oldest marks are first in the list, so they go first.
        while (MARKS.size() > MAX_MARKS) {
            MARKS.removeFirst();
        }
    }

    public static void clear() {
        MARKS.clear();
        world = null;
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level) {
            clear();
            return;
        }
        if (MARKS.isEmpty()) {
            return;
        }
        double time = world.getGameTime() + (double) Minecraft.getInstance().getTimer()
            .getGameTimeDeltaPartialTick(false);
        // A mark lives REVEAL_TICKS plus its life; one stamped more than a tick ahead is dropped
        // too.
        MARKS.removeIf(m -> time - m.born() > m.life() + REVEAL_TICKS || time < m.born() - 1.0);

        Vec3 camera = event.getCamera().getPosition();
        Vec3 cameraUp = new Vec3(event.getCamera().getUpVector());
        Vec3 cameraLeft = new Vec3(event.getCamera().getLeftVector());
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(VfxRenderTypes.GLOW);
        PoseStack.Pose pose = RenderBridge.pose(event).last();

        for (Mark mark : MARKS) {
            double age = Math.max(0, time - mark.born());
            // Reveal reaches 1 after REVEAL_TICKS; at age 0.8 it is 0.5.
            double reveal = Math.min(1.0, age / REVEAL_TICKS);
            // Fade stays 1 while the mark writes itself, then eases to 0 over its life: life 10 at
            // age 6.6 gives 0.5^1.3 ≈ 0.41.
            double fade = Math.pow(Math.max(0, 1 - Math.max(0, age - REVEAL_TICKS) / mark.life()), 1.3);
            if (fade <= 0) {
                continue;
            }

            // Direction from the mark to the eye; a mark at the camera itself is skipped.
            Vec3 toCamera = camera.subtract(mark.centre());
            double distance = toCamera.length();
            if (distance < 0.001) {
                continue;
            }
            toCamera = toCamera.scale(1 / distance);

            // Pull the mark a little toward the camera so it sits in front of the body it marks.
            Vec3 centre = mark.centre().add(toCamera.scale(Math.min(0.6, distance * 0.30)));

            // Project the swing onto the plane facing the camera; a swing pointing along the view axis
            // would otherwise collapse to nothing.
            Vec3 axis = mark.swing().subtract(toCamera.scale(mark.swing().dot(toCamera)));
            // The swing is unit length, so 0.09 means a projected length under 0.3, a swing within
            // about 17° of the view axis.
            if (axis.lengthSqr() < 0.09) {
                // Too short after projection: fall back to a diagonal down-slash in screen space.
                axis = cameraUp.scale(-0.6).subtract(cameraLeft.scale(0.8));
            }
            axis = axis.normalize();
            // Perpendicular to both the stroke and the view, so the bow and the stroke spacing
            // both show on screen.
            Vec3 across = axis.cross(toCamera).normalize();
            Vec3 start = centre.subtract(axis.scale(mark.length() / 2));
            Vec3 end = centre.add(axis.scale(mark.length() / 2));
            // The stroke bows sideways at its middle, so it reads as an arc rather than a straight line.
            Vec3 bow = across.scale(mark.length() * 0.10);

            float alpha = (float) (mark.style().alpha() * fade);
            // The stroke thins to 55% of its width as it fades.
            double width = mark.width() * (0.55 + 0.45 * fade);
            for (int k = 0; k < mark.strokes(); k++) {
                // Strokes are centred on the mark: 3 strokes with spacing 0.2 sit at −0.2, 0 and
                // 0.2.
                Vec3 offset = across.scale(mark.spacing() * (k - (mark.strokes() - 1) / 2.0));
                // Wide body first, then the glow, then the bright core on top.
                stroke(out, pose, start, end, bow, offset, reveal, camera, width * 2.1,
                    mark.style().bodyRgb(), alpha * mark.style().bodyAlpha());
                stroke(out, pose, start, end, bow, offset, reveal, camera, width * mark.style().glowWidth() * 1.6,
                    mark.style().glowRgb(), alpha * 0.30F);
                stroke(out, pose, start, end, bow, offset, reveal, camera, width,
                    mark.style().tipRgb(), alpha);
            }
        }
        buffers.endBatch(VfxRenderTypes.GLOW);
    }

    /** Ticks a mark takes to write itself along its length before it starts to fade. */
    private static final double REVEAL_TICKS = 1.6;

    /**
     * One stroke as a ribbon, tapering to points.
     *
     * <p>The width follows a {@code sin} along the stroke, zero at both ends, so there are no end caps.
     * {@code reveal} from 0 to 1 draws the stroke along its own length.</p>
     */
    private static void stroke(VertexConsumer out, PoseStack.Pose pose, Vec3 start, Vec3 end, Vec3 bow,
                               Vec3 offset, double reveal, Vec3 camera, double width, int rgb, float alpha) {
        float r = ((rgb >> 16) & 0xFF) / 255F;
        float g = ((rgb >> 8) & 0xFF) / 255F;
        float b = (rgb & 0xFF) / 255F;

        Vec3 previous = null;
        double previousWidth = 0;
        for (int i = 0; i <= SEGMENTS; i++) {
            // u only runs up to reveal, so a partly written stroke packs every segment into its
            // written part; at reveal 0.5 they cover the first half.
            double u = reveal * i / SEGMENTS;
            Vec3 point = start.add(end.subtract(start).scale(u))
                .add(bow.scale(Math.sin(Math.PI * u)))
                .add(offset);
            // The taper is zero at u of 0 and 1; while still writing, the leading end keeps its
            // width.
            double w = width * Math.pow(Math.sin(Math.PI * u), 0.8);
            if (previous != null) {
                // Side is perpendicular to the segment and the eye ray, so the ribbon faces the
                // camera; at reveal 0 every point coincides and the check below skips the segment.
                Vec3 side = point.subtract(previous).cross(camera.subtract(point)).normalize();
                if (side.lengthSqr() > 1e-8) {
                    quad(out, pose, camera, previous, point, side, previousWidth, w, r, g, b, alpha);
                }
            }
            previous = point;
            previousWidth = w;
        }
    }

    private static void quad(VertexConsumer out, PoseStack.Pose pose, Vec3 camera, Vec3 a, Vec3 b, Vec3 side,
                             double wa, double wb, float r, float g, float bl, float alpha) {
        // Corners run a+, b+, b−, a−, one loop around the centreline with width wa at a and wb at
        // b.
        for (Vec3 p : new Vec3[]{ a.add(side.scale(wa)), b.add(side.scale(wb)),
            b.subtract(side.scale(wb)), a.subtract(side.scale(wa)) }) {
            out.addVertex(pose, (float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z))
                .setColor(r, g, bl, alpha);
        }
    }
}
