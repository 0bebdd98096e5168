package com.quarevik;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;

/** Starts the mod once for all tests, as the launcher does (with the client side, and Epic Fight beside the mod). */
public final class Launch {
    /// The server owner's trial config, written under the run's directory (surefire's working directory) before the
    /// start reads it: one value past its range, one item id the validator refuses, one good value.
    public static final Path TRIAL_CONFIG = Path.of("serverconfig", "bestiary_unbound-dunereaver-trials.toml");
    /**
     * One started game per test JVM. The method is synchronized so concurrent callers share it.
     */
    private static Main main;

    private Launch() {
    }

    public static synchronized Main main() {
        if (main == null) {
            try {
                // Written before the start because the start reads the file.
                Files.createDirectories(TRIAL_CONFIG.getParent());
                Files.writeString(TRIAL_CONFIG, """
                        [dunereaver_trials]
                        hunt_kills = 500
                        offering_item = "Not An Id!"
                        offering_pile_size = 5
                        """);
                main = Main.start(true, "minecraft:plains", "epicfight");
            } catch (Exception e) {
                // main stays null after a failure, so the next caller tries to start again.
                throw new IllegalStateException(e);
            }
        }
        return main;
    }
}
