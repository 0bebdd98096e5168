/*
 * Network payload that tells clients to play a crystal visual effect. It carries an event kind, a
 * non-negative source entity id, a finite position, a stack count from 0 to 5 and a preserve flag.
 * The stream codec writes the fields in declaration order and decode reads them back in the same
 * order. Decode builds the record through its validating constructor.
 */
package com.quarevik.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CrystalVfxPayload(VfxEvent event, int sourceEntityId, double x, double y, double z,
                                int stackCount, boolean preserve) implements CustomPacketPayload {
    public static final Type<CrystalVfxPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
        "bestiary_unbound", "crystal_vfx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CrystalVfxPayload> STREAM_CODEC =
        StreamCodec.of((buffer, payload) -> encode(buffer, payload), CrystalVfxPayload::decode);

    /**
     * Shorthand for a single-stack, non-preserved effect.
     */
    public CrystalVfxPayload(VfxEvent event, int sourceEntityId, double x, double y, double z) {
        this(event, sourceEntityId, x, y, z, 1, false);
    }

    public CrystalVfxPayload {
        // Locally built and decoded payloads both pass through this check, so bad values fail at
        // construction; a stack count of 6 or a NaN coordinate throws.
        if (event == null || sourceEntityId < 0 || !Double.isFinite(x) || !Double.isFinite(y)
            || !Double.isFinite(z) || stackCount < 0 || stackCount > 5) {
            throw new IllegalArgumentException("invalid crystal vfx payload");
        }
    }

    public CrystalVfxPayload(VfxEvent event, int sourceEntityId, double x, double y, double z, int stackCount) {
        this(event, sourceEntityId, x, y, z, stackCount, false);
    }

    /**
     * Alias accessors for the record components: stacks, intensity and stackIntensity all return
     * stackCount, and preserved and preserveMode return preserve.
     */
    public boolean preserved() { return preserve; }
    public int stacks() { return stackCount; }
    public int intensity() { return stackCount; }
    public int stackIntensity() { return stackCount; }
    public boolean preserveMode() { return preserve; }

    private static void encode(RegistryFriendlyByteBuf buffer, CrystalVfxPayload payload) {
        // Events travel as their explicit id rather than their ordinal, so reordering the
        // constants does not change the wire format.
        buffer.writeVarInt(payload.event.id());
        buffer.writeVarInt(payload.sourceEntityId);
        buffer.writeDouble(payload.x);
        buffer.writeDouble(payload.y);
        buffer.writeDouble(payload.z);
        buffer.writeVarInt(payload.stackCount);
        buffer.writeBoolean(payload.preserve);
    }

    private static CrystalVfxPayload decode(RegistryFriendlyByteBuf buffer) {
        return new CrystalVfxPayload(VfxEvent.byId(buffer.readVarInt()), buffer.readVarInt(),
            buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readVarInt(),
            buffer.readBoolean());
    }

    @Override public Type<CrystalVfxPayload> type() { return TYPE; }

    public enum VfxEvent {
        TAIL_EROSION(0), CLAW_SHATTER(1), SHIELD_EROSION(2), SHIELD_SHATTER(3), SHELL_BURST(4),
        GROUND_IMPACT(5), ROAR_WAVE(6), ULTIMATE_PULSE(7), MORTAR_IMPACT(8),
        ULTIMATE_SECOND_PULSE(9), EMERGENCE_IMPACT(10), EMERGENCE_ROAR(11),
        QUARRY_RUPTURE(12), QUARRY_EMERGENCE_IMPACT(13), QUARRY_EMERGENCE_ROAR(14),
        EROSION_FRACTURE(15);
        private final int id;
        VfxEvent(int id) { this.id = id; }
        public int id() { return id; }
        /**
         * Linear scan over the sixteen constants. An id with no match, such as 16, throws, and the
         * exception propagates out of decode.
         */
        public static VfxEvent byId(int id) {
            for (VfxEvent event : values()) if (event.id == id) return event;
            throw new IllegalArgumentException("unknown crystal vfx event id " + id);
        }
    }
}
