// Stand-in for Minecraft's SimpleSoundInstance: only the members this mod and the stand-in's client call; holds what it
// is given and the sound it resolves to.
package net.minecraft.client.resources.sounds;

import javax.annotation.Nullable;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final double x;
    private final double y;
    private final double z;
    private final Attenuation attenuation;
    private final boolean relative;
    private final RandomSource random;
    @Nullable
    private Sound sound;

    private SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch,
            RandomSource random, double x, double y, double z, Attenuation attenuation, boolean relative) {
        this.location = location;
        this.random = random;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
        this.attenuation = attenuation;
        this.relative = relative;
    }

    /** A sound in the world, fading with distance. */
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
            double x, double y, double z) {
        this(sound.getLocation(), source, volume, pitch, random, x, y, z, Attenuation.LINEAR, false);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.getLocation(), SoundSource.MASTER, volume, pitch, RandomSource.create(),
                0.0, 0.0, 0.0, Attenuation.NONE, true);
    }

    /** The sound manager's sounds for this one's event, one of which it is to play. */
    @Override
    @Nullable
    public WeighedSoundEvents resolve(SoundManager manager) {
        WeighedSoundEvents events = manager.getSoundEvent(location);
        // An unknown event leaves the sound null here, whereas Minecraft sets its shared empty
        // sound instead.
        sound = events == null ? null : events.getSound(random);
        return events;
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    @Nullable
    public Sound getSound() {
        return sound;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    @Override
    public float getVolume() {
        // The given volume is returned as is, and the same holds for getPitch; Minecraft
        // multiplies each by a sample of the resolved sound's own volume or pitch.
        return volume;
    }

    @Override
    public float getPitch() {
        return pitch;
    }

    @Override
    public Attenuation getAttenuation() {
        return attenuation;
    }

    @Override
    public boolean isRelative() {
        return relative;
    }
}
