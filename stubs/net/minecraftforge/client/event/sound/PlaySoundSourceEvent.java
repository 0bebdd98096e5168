// Stand-in for Forge's PlaySoundSourceEvent: only the members this mod calls.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.eventbus.api.Event;

public class PlaySoundSourceEvent extends Event {
    private final SoundInstance sound;

    public PlaySoundSourceEvent(SoundInstance sound) {
        this.sound = sound;
    }

    public SoundInstance getSound() {
        return sound;
    }
}
