/*
 * Fixed four-wave defense schedule of 5, 6, 5 and 1 spawns, with checks that decide from the
 * spawned and killed UUID sets when the next wave may start and when the defense is won.
 */
package com.quarevik.pack.legacy;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public final class DunereaverDefenseRules {
    public static final int WAVES = 4;
    private static final int[] SIZES = {5, 6, 5, 1};

    private DunereaverDefenseRules() {}

    public static int waveSize(int wave) {
        if (wave < 1 || wave > WAVES) throw new IllegalArgumentException("Invalid defense wave " + wave);
        return SIZES[wave - 1];
    }

    public static int countThrough(int wave) {
        var total = 0;
        // countThrough(0) is 0 and countThrough(4) is 17; a wave above 4 throws from waveSize.
        for (var index = 1; index <= wave; index++) total += waveSize(index);
        return total;
    }

    public static boolean mayAdvance(int completedWave, Set<UUID> spawned, Set<UUID> responseDeaths) {
        if (completedWave < 1 || completedWave >= WAVES || spawned.size() != countThrough(completedWave)) {
            return false;
        }
        // Advance once at most a fifth of the latest wave is still alive.
        var ordered = new ArrayList<>(spawned);
        var missing = 0;
        // Entries past the earlier waves' total, in the set's iteration order, count as the latest
        // wave; wave 2 (size 6) advances with one survivor (5 <= 6) but not two.
        for (var index = countThrough(completedWave - 1); index < ordered.size(); index++) {
            if (!responseDeaths.contains(ordered.get(index))) missing++;
        }
        return missing * 5 <= waveSize(completedWave);
    }

    public static boolean complete(int wave, Set<UUID> spawned, Set<UUID> deaths) {
        return wave == WAVES && spawned.size() == countThrough(WAVES) && deaths.containsAll(spawned);
    }
}
