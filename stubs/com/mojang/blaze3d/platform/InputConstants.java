// Stand-in for Mojang's InputConstants: only the members this mod calls.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM,
        MOUSE
    }

    public record Key(Type type, int value) {
    }
}
