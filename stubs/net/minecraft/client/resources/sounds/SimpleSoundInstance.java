// Stand-in for Minecraft's SimpleSoundInstance: only the members this mod calls; holds what it is given.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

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

    private SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, double x,
            double y, double z, Attenuation attenuation, boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
        this.attenuation = attenuation;
        this.relative = relative;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.getLocation(), null, volume, pitch, 0.0, 0.0, 0.0,
                Attenuation.NONE, true);
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public Sound getSound() {
        return null;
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
