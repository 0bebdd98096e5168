// Stand-in for Minecraft's GameRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final float depthFar = 1024.0F;

    public Camera getMainCamera() {
        return mainCamera;
    }

    public float getDepthFar() {
        return depthFar;
    }
}
