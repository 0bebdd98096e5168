/*
 * Exposes world render matrices from RenderLevelStageEvent and keeps a static copy of the last
 * pair given to capture. The matrix accessors each return a new Matrix4f, so callers can change it
 * without affecting the event's or the stored matrices.
 */
package com.quarevik.forge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class RenderBridge {
    private record Frame(Matrix4f modelView, Matrix4f projection) {}
    private static Frame frame;
    private RenderBridge() {}

    public static void capture(Matrix4f modelView, Matrix4f projection) {
        // Copies both matrices so later changes by the caller do not alter the stored frame.
        frame = new Frame(new Matrix4f(modelView), new Matrix4f(projection));
    }

    public static PoseStack pose(RenderLevelStageEvent event) { return new PoseStack(); }
    public static Matrix4f modelView(RenderLevelStageEvent event) { return new Matrix4f(event.getPoseStack().last().pose()); }
    public static Matrix4f projection(RenderLevelStageEvent event) { return new Matrix4f(event.getProjectionMatrix()); }
    /**
     * Stays false until capture has been called at least once.
     */
    public static boolean hasFrame() { return frame != null; }

    private static Frame requireFrame() {
        if (frame == null) throw new IllegalStateException("World render matrices have not been captured");
        return frame;
    }
}
