// Stand-in for Epic Fight's PatchedEntityRenderer: only the members this mod looks up reflectively.
package yesman.epicfight.client.renderer.patched.entity;

public class PatchedEntityRenderer {
}
