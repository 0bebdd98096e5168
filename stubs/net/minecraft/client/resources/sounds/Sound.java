// Stand-in for Minecraft's Sound: only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation path;
    private final int attenuationDistance;

    public Sound(ResourceLocation path, int attenuationDistance) {
        this.path = path;
        this.attenuationDistance = attenuationDistance;
    }

    /**
     * Returned as stored; the game derives a file path.
     */
    public ResourceLocation getPath() {
        return path;
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }
}
