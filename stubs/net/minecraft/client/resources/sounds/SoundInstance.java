// Stand-in for Minecraft's SoundInstance: only the members this mod and the stand-in's sound manager call.
package net.minecraft.client.resources.sounds;

import javax.annotation.Nullable;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation getLocation();

    /** Picks the sound to play from the manager's sounds for this one's event; null when the event is unknown. */
    @Nullable
    WeighedSoundEvents resolve(SoundManager manager);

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
