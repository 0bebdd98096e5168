/*
 * Marks packet payloads, each of which reports a Type identified by a ResourceLocation; Type
 * rejects a null id with NullPointerException.
 */
package com.quarevik.legacy.network;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
        public Type {
            Objects.requireNonNull(id, "payload id");
        }
    }
}
