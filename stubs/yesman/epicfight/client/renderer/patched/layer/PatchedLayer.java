// Stand-in for Epic Fight's PatchedLayer: only the members this mod looks up reflectively.
package yesman.epicfight.client.renderer.patched.layer;

public class PatchedLayer {
}
