package com.quarevik;

import net.minecraft.server.Main;

/** Starts the mod once for all tests, as the launcher does (with the client side, and Epic Fight beside the mod). */
public final class Launch {
    private static Main main;

    private Launch() {
    }

    public static synchronized Main main() {
        if (main == null) {
            try {
                main = Main.start(true, "minecraft:plains", "epicfight");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return main;
    }
}
