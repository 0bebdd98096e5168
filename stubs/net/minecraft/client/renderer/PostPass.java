// Stand-in for Minecraft's PostPass: only the members this mod calls.
package net.minecraft.client.renderer;

public class PostPass {
}
