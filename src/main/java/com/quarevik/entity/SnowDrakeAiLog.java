/*
 * Appends one tab-separated line per snow drake AI event to the file named by a system property.
 * The file is opened lazily on the first event, which also writes a header. on() gates event(),
 * and the open and every write share one lock on the class.
 */
package com.quarevik.entity;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/**
 * Developer-only behaviour log. Enabled by the JVM argument {@code -Dbestiary.drakeAi=run/drake-ai.tsv}; when
 * disabled each event costs one static check. Logging stops after the first write failure.
 */
final class SnowDrakeAiLog {
    /**
     * Read once at class load, so setting the property later has no effect.
     */
    private static final String FILE = System.getProperty("bestiary.drakeAi");
    private static @Nullable BufferedWriter out;
    private static boolean failed;

    private SnowDrakeAiLog() {}

    static boolean on() {
        return FILE != null && !failed;
    }

    static void event(SnowDrakeEntity drake, String event, SnowDrakeAction action, @Nullable LivingEntity target, String note) {
        if (!on()) return;
        // The line is formatted outside the lock, and Locale.ROOT keeps a '.' decimal point. A
        // distance of 3.14159 becomes "3.14", and a null target becomes "-".
        String line = String.format(Locale.ROOT, "%d\t%d\t%s\t%s\t%s\t%d\t%s",
                drake.level().getGameTime(), drake.getId(), event, action.name(),
                target == null ? "-" : String.format(Locale.ROOT, "%.2f", drake.distanceTo(target)),
                drake.actionAge(), note);
        synchronized (SnowDrakeAiLog.class) {
            try {
                if (out == null) {
                    Path path = Path.of(FILE);
                    if (path.getParent() != null) Files.createDirectories(path.getParent());
                    out = Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    // Appending to an existing file adds one more header line for each JVM run.
                    out.write("# tick\tdrake\tevent\taction\tdistance\tage\tnote\n");
                }
                out.write(line);
                out.write('\n');
                // Flushing each line keeps the file current if the process stops.
                out.flush();
            } catch (IOException e) {
                // From now on on() returns false, so later events return at their first check.
                failed = true;
            }
        }
    }
}
