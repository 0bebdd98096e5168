// Stand-in for Minecraft's WeighedSoundEvents: the sounds one sound event may play, one picked a time.
package net.minecraft.client.sounds;

import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final List<Sound> sounds;

    public WeighedSoundEvents(List<Sound> sounds) {
        this.sounds = sounds;
    }

    public Sound getSound(RandomSource random) {
        return sounds.get(random.nextInt(sounds.size()));
    }
}
