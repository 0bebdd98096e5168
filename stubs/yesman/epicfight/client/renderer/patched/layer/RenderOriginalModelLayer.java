// Stand-in for Epic Fight's RenderOriginalModelLayer: only the members this mod looks up reflectively.
package yesman.epicfight.client.renderer.patched.layer;

import yesman.epicfight.api.utils.math.Vec3f;

public class RenderOriginalModelLayer extends PatchedLayer {
    private final String joint;
    private final Vec3f translation;
    private final Vec3f rotation;

    public RenderOriginalModelLayer(String joint, Vec3f translation, Vec3f rotation) {
        this.joint = joint;
        this.translation = translation;
        this.rotation = rotation;
    }
}
