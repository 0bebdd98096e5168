// Stand-in for Epic Fight's PatchedLivingEntityRenderer: only the members this mod looks up reflectively.
package yesman.epicfight.client.renderer.patched.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;

public class PatchedLivingEntityRenderer extends PatchedEntityRenderer {
    private final Map<Class<?>, PatchedLayer> patchedLayers = new LinkedHashMap<>();

    public void addPatchedLayer(Class<?> originalLayer, PatchedLayer patchedLayer) {
        patchedLayers.put(originalLayer, patchedLayer);
    }
}
