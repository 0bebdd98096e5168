package com.quarevik;

import net.minecraft.server.Main;

/** Starts the mod once for all tests, as the launcher does (with the client side). */
public final class Launch {
    private static Main main;

    private Launch() {
    }

    public static synchronized Main main() {
        if (main == null) {
            try {
                main = Main.start(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return main;
    }
}
