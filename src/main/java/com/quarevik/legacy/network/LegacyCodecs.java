/*
 * Provides FriendlyByteBuf stream codecs for resource locations, UUIDs and mob effect instances.
 * The first two pair a buffer write method with its matching read method; effect instances are
 * sent as NBT compounds.
 */
package com.quarevik.legacy.network;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;

public final class LegacyCodecs {
    private LegacyCodecs() {
    }

    public static final StreamCodec<FriendlyByteBuf, ResourceLocation> RESOURCE_LOCATION = StreamCodec.of(FriendlyByteBuf::m_130085_, FriendlyByteBuf::m_130281_);
    public static final StreamCodec<FriendlyByteBuf, UUID> UUID_CODEC = StreamCodec.of(FriendlyByteBuf::m_130077_, FriendlyByteBuf::m_130259_);
    public static final StreamCodec<FriendlyByteBuf, MobEffectInstance> MOB_EFFECT_INSTANCE = StreamCodec.of(
            (b, v) -> b.m_130079_(v.m_19555_(new CompoundTag())),
            b -> {
                CompoundTag tag = b.m_130260_();
                // A null compound, or one from which no effect can be built, throws
                // IllegalArgumentException, so the decoder never returns null.
                MobEffectInstance value = tag == null ? null : MobEffectInstance.m_19560_(tag);
                if (value == null) {
                    throw new IllegalArgumentException("Invalid legacy effect instance");
                }
                return value;
            });
}
