// Stand-in for Mojang's RenderSystem: only the members this mod calls; the state is recorded, nothing is drawn.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static boolean blend;
    private static boolean depthTest;
    private static boolean depthMask = true;
    private static int depthFunc;
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final Matrix4f TEXTURE_MATRIX = new Matrix4f();

    private RenderSystem() {
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    /**
     * Sets no blend function here; the real call selects source-alpha blending, and
     * blendFuncSeparate sets the given factors.
     */
    public static void defaultBlendFunc() {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor sourceRgb, GlStateManager.DestFactor destRgb,
            GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthMask(boolean enabled) {
        depthMask = enabled;
    }

    public static void depthFunc(int function) {
        depthFunc = function;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static void setTextureMatrix(Matrix4f matrix) {
        TEXTURE_MATRIX.set(matrix);
    }

    public static void resetTextureMatrix() {
        TEXTURE_MATRIX.identity();
    }
}
