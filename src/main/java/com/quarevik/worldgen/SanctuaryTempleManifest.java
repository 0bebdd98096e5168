/*
 * Reads the temple manifest JSON from the classpath once, rejects it unless its bounds equal the
 * sanctuary layout bounds, and caches only an accepted result. load then checks that every tile's
 * template exists and matches the tile's size. A failure at either stage returns a new empty
 * manifest with the layout bounds instead of throwing.
 */
package com.quarevik.worldgen;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Loads the packaged sanctuary temple manifest and checks it against the layout bounds
 * and the available structure templates.
 */
public final class SanctuaryTempleManifest {
    /**
     * Set only after the bounds check passes, so a missing, unreadable or rejected resource leaves
     * it null and the next call tries again.
     */
    private static volatile TempleManifest packaged;

    private SanctuaryTempleManifest() {}

    public static TempleManifest packaged() {
        TempleManifest result = packaged;
        if (result != null) return result;
        // The volatile read above is the fast path; rechecking under the lock keeps two threads
        // from both parsing.
        synchronized (SanctuaryTempleManifest.class) {
            if (packaged != null) return packaged;
            try (InputStream input = SanctuaryTempleManifest.class.getClassLoader().getResourceAsStream(
                    "data/bestiary_unbound/structure/ruined_temple_v2/manifest.json")) {
                if (input == null) return empty();
                try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                    result = TempleManifest.parse(reader, 2);
                }
                if (!result.bounds().min().equals(TempleLayout.SANCTUARY_BOUNDS_MIN)
                        || !result.bounds().maxExclusive().equals(TempleLayout.SANCTUARY_BOUNDS_MAX_EXCLUSIVE)) {
                    return empty();
                }
                packaged = result;
                return result;
            } catch (Exception ignored) {
                return empty();
            }
        }
    }

    public static TempleManifest load(StructureTemplateManager templates) {
        TempleManifest result = packaged();
        if (templates == null || result.isEmpty()) return empty();
        try {
            for (TempleManifest.Tile tile : result.tiles()) {
                Optional<StructureTemplate> template = templates.get(tile.template());
                // One missing template or size mismatch rejects the whole manifest, not just that
                // tile.
                if (template.isEmpty() || !template.get().getSize().equals(tile.size())) return empty();
            }
        } catch (RuntimeException ignored) {
            return empty();
        }
        return result;
    }

    /**
     * Builds a new instance on each call; it is never cached.
     */
    private static TempleManifest empty() {
        return new TempleManifest(
                1,
                new TempleManifest.Bounds(TempleLayout.SANCTUARY_BOUNDS_MIN,
                        TempleLayout.SANCTUARY_BOUNDS_MAX_EXCLUSIVE),
                List.of());
    }

}
