/*
 * Carries a packed 0xRRGGBB colour and a scale as particle options, together with a particle type
 * whose stored-data and network codecs rebuild values bound to that same type instance. newType
 * creates the type, and its codecs capture it so that decoded options report it from getType. red,
 * green and blue unpack the colour into 0–1 floats.
 */
package com.quarevik.vfx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Colour-carrying particle payload shared by VFX-only particle bursts. */
public record VfxParticleOptions(ParticleType<VfxParticleOptions> type, int rgb, float scale)
        implements ParticleOptions {
    public static ParticleType<VfxParticleOptions> newType() {
        return new ParticleType<>(false) {
            // Passing this ties every decoded value to this exact type object, so getType returns
            // the instance that built the codec.
            private final MapCodec<VfxParticleOptions> codec = VfxParticleOptions.codec(this);
            private final StreamCodec<ByteBuf, VfxParticleOptions> stream = VfxParticleOptions.streamCodec(this);

            @Override
            public MapCodec<VfxParticleOptions> codec() {
                return this.codec;
            }

            @Override
            public StreamCodec<? super RegistryFriendlyByteBuf, VfxParticleOptions> streamCodec() {
                return this.stream;
            }
        };
    }

    public static MapCodec<VfxParticleOptions> codec(ParticleType<VfxParticleOptions> type) {
        // rgb is required in stored data, while a missing "scale" falls back to 1.0.
        return RecordCodecBuilder.mapCodec(instance -> instance.group(
                        Codec.INT.fieldOf("rgb").forGetter(VfxParticleOptions::rgb),
                        Codec.FLOAT.optionalFieldOf("scale", 1.0F).forGetter(VfxParticleOptions::scale))
                .apply(instance, (rgb, scale) -> new VfxParticleOptions(type, rgb, scale)));
    }

    public static StreamCodec<ByteBuf, VfxParticleOptions> streamCodec(ParticleType<VfxParticleOptions> type) {
        // The network form is rgb then scale, four bytes each; the type itself is not written but
        // comes from the captured argument.
        return StreamCodec.composite(
                ByteBufCodecs.INT, VfxParticleOptions::rgb,
                ByteBufCodecs.FLOAT, VfxParticleOptions::scale,
                (rgb, scale) -> new VfxParticleOptions(type, rgb, scale));
    }

    public static VfxParticleOptions of(Supplier<? extends ParticleType<VfxParticleOptions>> type, int rgb, float scale) {
        // The supplier is read on each call, so it must already be able to supply the type.
        return new VfxParticleOptions(type.get(), rgb, scale);
    }

    @Override
    public ParticleType<VfxParticleOptions> getType() {
        return this.type;
    }

    public float red() {
        // Only the low 24 bits count; for example 0xFF8000 gives red 1.0, green 128/255 (about
        // 0.502) and blue 0.
        return ((this.rgb >> 16) & 0xFF) / 255.0F;
    }

    public float green() {
        return ((this.rgb >> 8) & 0xFF) / 255.0F;
    }

    public float blue() {
        return (this.rgb & 0xFF) / 255.0F;
    }
}
