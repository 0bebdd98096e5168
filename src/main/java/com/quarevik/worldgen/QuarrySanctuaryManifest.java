/*
 * Loads the packaged Quarry sanctuary manifest and caches it only when its bounds match
 * TempleLayout, then checks its tiles against the loaded templates. A missing resource, a read or
 * parse error, a bounds mismatch, an absent template or a size mismatch each yields an empty
 * fallback manifest instead of an exception.
 */
package com.quarevik.worldgen;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Fail-closed loader for the Quarry sanctuary manifest. */
public final class QuarrySanctuaryManifest {
    /**
     * volatile so the unsynchronized fast path in packaged() sees a fully published manifest.
     */
    private static volatile TempleManifest packaged;

    private QuarrySanctuaryManifest() {
    }

    /** Parses and caches the packaged manifest, accepting it only with the expected bounds. */
    public static TempleManifest packaged() {
        TempleManifest result = packaged;
        if (result != null) {
            return result;
        }
        // Rechecks under the class lock so concurrent first calls parse only once. Failures return
        // without caching, so a later call tries again.
        synchronized (QuarrySanctuaryManifest.class) {
            if (packaged != null) {
                return packaged;
            }
            try (InputStream stream = QuarrySanctuaryManifest.class.getClassLoader()
                    .getResourceAsStream("data/bestiary_unbound/structure/ruined_temple_v3/manifest.json")) {
                if (stream == null) {
                    return empty();
                }
                try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                    result = TempleManifest.parse(reader, 3);
                }
                if (!result.bounds().min().equals(TempleLayout.QUARRY_BOUNDS_MIN)
                        || !result.bounds().maxExclusive().equals(TempleLayout.QUARRY_BOUNDS_MAX_EXCLUSIVE)) {
                    return empty();
                }
                packaged = result;
                return result;
            } catch (Exception ex) {
                return empty();
            }
        }
    }

    /** Returns the manifest only when every tile's template is available with the expected size. */
    public static TempleManifest load(StructureTemplateManager manager) {
        TempleManifest result = packaged();
        // A null manager or an empty packaged manifest skips the template checks.
        if (manager == null || result.isEmpty()) {
            return empty();
        }
        try {
            // Every tile must resolve, and the first absent template, or one whose size differs
            // from the tile's recorded size, rejects the whole manifest.
            for (TempleManifest.Tile tile : result.tiles()) {
                Optional<StructureTemplate> template = manager.get(tile.template());
                if (template.isEmpty() || !template.get().getSize().equals(tile.size())) {
                    return empty();
                }
            }
            return result;
        } catch (RuntimeException ex) {
            return empty();
        }
    }

    /**
     * A fallback with the expected bounds and no tiles, built fresh on each failure.
     */
    private static TempleManifest empty() {
        return new TempleManifest(
                1,
                new TempleManifest.Bounds(
                        TempleLayout.QUARRY_BOUNDS_MIN,
                        TempleLayout.QUARRY_BOUNDS_MAX_EXCLUSIVE),
                List.of());
    }
}
