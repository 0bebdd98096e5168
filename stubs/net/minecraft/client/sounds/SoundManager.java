// Stand-in for Minecraft's SoundManager: only the members this mod and the stand-in's client call; it plays no audio.
package net.minecraft.client.sounds;

import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundManager {
    /** How far a sound is heard by default, in blocks. */
    private static final int ATTENUATION_DISTANCE = 16;

    /** The sound resolves to one of its event's sounds, which starts on a source: Forge's event says so. */
    public void play(SoundInstance sound) {
        if (sound.resolve(this) != null) MinecraftForge.EVENT_BUS.post(new PlaySoundSourceEvent(sound));
    }

    /**
     * The sounds of an event. No sound definitions are shipped (the game's and the mod's sound files are art), so each
     * event has the one sound a definition naming only the event would give: the file of its own name, heard to 16
     * blocks.
     */
    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        return new WeighedSoundEvents(List.of(new Sound(ResourceLocation.fromNamespaceAndPath(location.getNamespace(),
                "sounds/" + location.getPath() + ".ogg"), ATTENUATION_DISTANCE)));
    }
}
