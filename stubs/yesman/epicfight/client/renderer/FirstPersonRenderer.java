// Stand-in for Epic Fight's FirstPersonRenderer: only the members this mod looks up reflectively.
package yesman.epicfight.client.renderer;

import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;

public class FirstPersonRenderer extends PatchedLivingEntityRenderer {
}
