/*
 * Holds the most recently captured world view matrix and its inverse, and uses them to move
 * positions, normals and placement matrices between the camera-relative posed render frame and
 * absolute world coordinates. A world point maps to render space as view times (world minus
 * camera), and maps back as inverse view times the local point plus camera. Until captureLocalView
 * is called, both matrices are identity.
 */
package com.quarevik.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Active world render-view matrices retained for converting between render and world space. */
public final class WorldRenderSpace {

    private static Matrix4f view = new Matrix4f();
    private static Matrix4f inverseView = new Matrix4f();

    private WorldRenderSpace() {}

    /**
     * Stores copies, so later changes to the caller's matrix do not alter the captured view; the
     * inverse is computed once here rather than on every conversion.
     */
    public static void captureLocalView(Matrix4f localView) {
        view = new Matrix4f(localView);
        inverseView = new Matrix4f(localView).invert();
    }

    public static Matrix4f localView() {
        return new Matrix4f(view);
    }

    public static Vec3 toWorldPosition(Vec3 posedLocal, Vec3 camera) {
        return transform(inverseView, posedLocal, false).add(camera);
    }

    public static Vec3 toRenderPosition(Vec3 world, Vec3 camera) {
        return transform(view, world.subtract(camera), false);
    }

    public static Vec3 toWorldNormal(Vec3 posedLocal) {
        return transform(inverseView, posedLocal, true).normalize();
    }

    public static Vec3 toRenderNormal(Vec3 world) {
        return transform(view, world, true).normalize();
    }

    /**
     * Unlike the Vec3 overloads, this transforms the given vector in place and returns that same
     * instance.
     */
    public static Vector3f toWorldPosition(Vector3f posedLocal, Vec3 camera) {
        inverseView.transformPosition(posedLocal);
        return posedLocal.add((float) camera.x, (float) camera.y, (float) camera.z);
    }

    /** Maps one posed/model-local placement matrix into the world frame. */
    public static Matrix4f worldPlacement(Matrix4f posedLocal, Vec3 camera) {
        // Composes the camera translation, the inverse view and the local matrix; renderPlacement
        // with the same view and camera undoes this.
        return new Matrix4f()
                .translation((float) camera.x, (float) camera.y, (float) camera.z)
                .mul(inverseView)
                .mul(posedLocal);
    }

    /** Maps a world placement back into the active camera-relative render frame. */
    public static Matrix4f renderPlacement(Matrix4f worldPlaced, Vec3 camera) {
        return new Matrix4f(view)
                .translate((float) -camera.x, (float) -camera.y, (float) -camera.z)
                .mul(worldPlaced);
    }

    private static Vec3 transform(Matrix4f matrix, Vec3 value, boolean direction) {
        Vector3f vector = new Vector3f(
                (float) value.x, (float) value.y, (float) value.z);
        if (direction) {
            // transformDirection ignores the matrix translation, which is why the normal
            // conversions use it.
            matrix.transformDirection(vector);
        } else {
            matrix.transformPosition(vector);
        }
        return new Vec3(vector.x, vector.y, vector.z);
    }
}
