/*
 * Starts the launcher, then checks the three trial values it leaves in the trial config and the
 * text saved to the config file, including a defense tick entry that keeps its range comment.
 */
package com.quarevik.pack;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevik.Launch;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class TrialConfigJobsTest {
    @Test
    void theStartCorrectsTheOwnersFileAndKeepsItsGoodValue() throws IOException {
        // The config values are read only after the launcher has started and written the file.
        Launch.main();
        assertEquals(10, DunereaverTrialConfig.HUNT_KILLS.get());
        assertEquals("minecraft:beef", DunereaverTrialConfig.OFFERING_ITEM.get());
        assertEquals(5, DunereaverTrialConfig.OFFERING_COUNT.get());
        // The corrections and the values the owner left out are saved, with their comments.
        String saved = Files.readString(Launch.TRIAL_CONFIG);
        assertTrue(saved.contains("hunt_kills = 10\n"), saved);
        assertTrue(saved.contains("offering_item = \"minecraft:beef\"\n"), saved);
        assertTrue(saved.contains("offering_pile_size = 5\n"), saved);
        assertTrue(saved.contains("# Range: 600 ~ 72000\ndefense_ticks = 12000\n"), saved);
    }
}
