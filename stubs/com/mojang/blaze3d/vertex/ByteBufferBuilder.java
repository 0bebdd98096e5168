// Stand-in for Mojang's ByteBufferBuilder: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }
}
