package com.quarevik.forge.network;

/** Receives a decoded payload on the side it was sent to. */
@FunctionalInterface
public interface PayloadHandler<T> {
    void handle(T payload, PayloadContext context);
}
