// Stand-in for Minecraft's ModelManager: only what the renderers are made with; no models are baked.
package net.minecraft.client.resources.model;

public class ModelManager {
}
