// Stand-in for Minecraft's SoundInstance: only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation getLocation();

    Sound getSound();

    SoundSource getSource();

    double getX();

    double getY();

    double getZ();

    float getVolume();

    float getPitch();

    Attenuation getAttenuation();

    boolean isRelative();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
