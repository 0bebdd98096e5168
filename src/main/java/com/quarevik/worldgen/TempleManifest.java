/*
 * Loads a JSON manifest that lists temple tiles, each with a template id, a local offset and a
 * size, inside a bounding box. parse rejects the whole manifest and returns an empty one if any
 * part is malformed, so callers only need to check isEmpty. load(ResourceManager) reads the
 * manifest from resources. load(StructureTemplateManager) starts from the copy on the classpath
 * and keeps it only if every tile's template exists with exactly the listed size. Each loader
 * caches its result for the last manager instance it saw, guarded by one shared lock, and
 * clearCache empties every cache.
 */
package com.quarevik.worldgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.slf4j.Logger;

public final class TempleManifest {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final ResourceLocation RESOURCE_ID = ResourceLocation.fromNamespaceAndPath(
            "bestiary_unbound",
            "structure/ruined_temple/manifest.json"
    );
    /**
     * Path prefix that legacy-layout tiles must use; it is also used to filter the templates the
     * template manager reports.
     */
    private static final String TEMPLATE_PREFIX = "ruined_temple/tile_";
    private static final Object CACHE_LOCK = new Object();
    /**
     * The volatile fields are read without the lock on fast paths and written only while
     * CACHE_LOCK is held. Each cache is matched by manager identity (==), so a different manager
     * instance replaces the cached entry.
     */
    private static volatile ResourceManager cachedResourceManager;
    private static volatile TempleManifest cachedResourceManifest;
    private static volatile StructureTemplateManager cachedTemplateManager;
    private static volatile TempleManifest cachedTemplateManifest;
    private static volatile TempleManifest packagedManifest;

    private final int format;
    private final Bounds bounds;
    private final List<Tile> tiles;

    public TempleManifest(int format, Bounds bounds, List<Tile> tiles) {
        this.format = format;
        this.bounds = Objects.requireNonNull(bounds, "bounds");
        // Takes a copy and wraps it as unmodifiable; a null bounds or tiles argument throws
        // NullPointerException.
        this.tiles = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(tiles, "tiles")));
    }

    public int format() {
        return format;
    }

    public Bounds bounds() {
        return bounds;
    }

    public List<Tile> tiles() {
        return tiles;
    }

    public boolean isEmpty() {
        return tiles.isEmpty();
    }

    public static TempleManifest load(ResourceManager resourceManager) {
        // A null manager gets a new empty manifest that is not cached.
        if (resourceManager == null) {
            return empty();
        }

        TempleManifest cached = cachedResourceManifest;
        if (cachedResourceManager == resourceManager && cached != null) {
            return cached;
        }

        synchronized (CACHE_LOCK) {
            // Checks again under the lock because another thread may have filled the cache after
            // the unlocked check.
            if (cachedResourceManager == resourceManager && cachedResourceManifest != null) {
                return cachedResourceManifest;
            }

            // An empty result is cached as well, so a missing or bad resource is not read again
            // until clearCache runs or a different manager arrives.
            TempleManifest parsed = readResource(resourceManager).orElseGet(TempleManifest::empty);
            cachedResourceManager = resourceManager;
            cachedResourceManifest = parsed;
            return parsed;
        }
    }

    public static TempleManifest load(StructureTemplateManager templateManager) {
        if (templateManager == null) {
            return empty();
        }

        TempleManifest cached = cachedTemplateManifest;
        if (cachedTemplateManager == templateManager && cached != null) {
            return cached;
        }

        synchronized (CACHE_LOCK) {
            if (cachedTemplateManager == templateManager && cachedTemplateManifest != null) {
                return cachedTemplateManifest;
            }

            TempleManifest parsed = packaged();
            // When the packaged manifest is empty there is nothing to verify, so the empty result
            // is cached as it is.
            if (parsed.isEmpty()) {
                cachedTemplateManager = templateManager;
                cachedTemplateManifest = parsed;
                return parsed;
            }

            try {
                Set<ResourceLocation> available = new HashSet<>();
                // Gathers every registered template in the mod namespace whose path carries the
                // legacy tile prefix.
                templateManager.listTemplates()
                        .filter(id -> "bestiary_unbound".equals(id.getNamespace()))
                        .filter(id -> id.getPath().startsWith(TEMPLATE_PREFIX))
                        .forEach(available::add);
                Set<ResourceLocation> required = new HashSet<>();
                for (Tile tile : parsed.tiles) {
                    required.add(tile.template);
                }

                // Requires at least one matching template plus every id the manifest names; extra
                // templates on disk are allowed.
                boolean complete = !available.isEmpty() && available.containsAll(required);
                if (complete) {
                    // Then checks that each template loads and that its size matches the manifest,
                    // stopping at the first mismatch.
                    for (Tile tile : parsed.tiles) {
                        Optional<StructureTemplate> template = templateManager.get(tile.template);
                        if (template.isEmpty() || !template.get().getSize().equals(tile.size)) {
                            complete = false;
                            break;
                        }
                    }
                }

                if (!complete) {
                    parsed = empty();
                }
            } catch (RuntimeException ex) {
                LOGGER.debug("Unable to enumerate ruined temple templates", ex);
                parsed = empty();
            }

            cachedTemplateManager = templateManager;
            cachedTemplateManifest = parsed;
            return parsed;
        }
    }

    public static TempleManifest parse(Reader reader) {
        return parse(reader, TempleLayout.LEGACY_VERSION);
    }

    /**
     * The layout version only decides which template path prefix tiles must carry.
     */
    public static TempleManifest parse(Reader reader, int layoutVersion) {
        if (reader == null) {
            return empty();
        }

        try {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) {
                return empty();
            }

            JsonObject object = root.getAsJsonObject();
            // The format must be present and equal to 1; a value that is not a number throws and
            // is caught below.
            if (!object.has("format") || object.get("format").getAsInt() != 1) {
                return empty();
            }

            // A "bounds" entry that is not an object throws a cast exception, which the catch
            // turns into an empty manifest.
            Bounds bounds = parseBounds(object.getAsJsonObject("bounds"));
            if (bounds == null) {
                return empty();
            }

            JsonArray tileArray = object.getAsJsonArray("tiles");
            if (tileArray == null) {
                return empty();
            }

            List<Tile> tiles = new ArrayList<>(tileArray.size());
            Set<ResourceLocation> seenTemplates = new HashSet<>();
            // Version 3 uses the v3 tile prefix, version 2 the v2 prefix, and any other value the
            // legacy prefix.
            for (JsonElement element : tileArray) {
                Tile tile = parseTile(element, layoutVersion == TempleLayout.QUARRY_VERSION ? "ruined_temple_v3/tile_"
                        : layoutVersion == TempleLayout.SANCTUARY_VERSION ? "ruined_temple_v2/tile_" : TEMPLATE_PREFIX);
                // One bad tile, one tile outside the bounds, or one repeated template id rejects
                // the whole manifest; Set.add returns false when the id was already present.
                if (tile == null || !insideBounds(tile, bounds) || !seenTemplates.add(tile.template)) {
                    return empty();
                }
                tiles.add(tile);
            }

            // A manifest that lists no tiles counts as invalid even if the rest of it is well
            // formed.
            if (tiles.isEmpty()) {
                return empty();
            }

            return new TempleManifest(1, bounds, tiles);
        } catch (RuntimeException ex) {
            LOGGER.debug("Ignoring malformed ruined temple manifest", ex);
            return empty();
        }
    }

    public static void clearCache() {
        synchronized (CACHE_LOCK) {
            cachedResourceManager = null;
            cachedResourceManifest = null;
            cachedTemplateManager = null;
            cachedTemplateManifest = null;
            packagedManifest = null;
        }
    }

    /**
     * A missing resource, a read error and a manifest that parses to empty all give
     * Optional.empty. The resource is always parsed with the legacy prefix.
     */
    private static Optional<TempleManifest> readResource(ResourceManager manager) {
        try {
            Optional<Resource> resource = manager.getResource(RESOURCE_ID);
            if (resource.isEmpty()) {
                return Optional.empty();
            }

            // The try-with-resources block closes the resource stream even when parsing throws.
            try (Reader reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
                TempleManifest parsed = parse(reader);
                return parsed.isEmpty() ? Optional.empty() : Optional.of(parsed);
            }
        } catch (IOException | RuntimeException ex) {
            LOGGER.debug("Unable to read ruined temple manifest {}", RESOURCE_ID, ex);
            return Optional.empty();
        }
    }

    /**
     * Reads the classpath manifest once with the legacy prefix and keeps it, empty or not, until
     * clearCache; this uses the same double-checked pattern as the load methods.
     */
    private static TempleManifest packaged() {
        TempleManifest cached = packagedManifest;
        if (cached != null) {
            return cached;
        }

        synchronized (CACHE_LOCK) {
            if (packagedManifest == null) {
                try (Reader reader = new InputStreamReader(
                        TempleManifest.class.getClassLoader().getResourceAsStream("data/bestiary_unbound/structure/ruined_temple/manifest.json"),
                        StandardCharsets.UTF_8)) {
                    packagedManifest = reader == null ? empty() : parse(reader);
                } catch (IOException | RuntimeException ex) {
                    LOGGER.debug("Unable to read packaged ruined temple manifest", ex);
                    packagedManifest = empty();
                }
            }
            return packagedManifest;
        }
    }

    /**
     * The maximum must be greater than the minimum on every axis. Example: min [0,0,0] with
     * maxExclusive [1,1,1] is a single block and is accepted; maxExclusive [0,5,5] is rejected.
     */
    private static Bounds parseBounds(JsonObject object) {
        if (object == null) {
            return null;
        }
        int[] min = parseVector(object.get("min"));
        int[] maxExclusive = parseVector(object.get("maxExclusive"));
        if (min == null || maxExclusive == null || maxExclusive[0] <= min[0] || maxExclusive[1] <= min[1] || maxExclusive[2] <= min[2]) {
            return null;
        }
        return new Bounds(new BlockPos(min[0], min[1], min[2]), new BlockPos(maxExclusive[0], maxExclusive[1], maxExclusive[2]));
    }

    /**
     * A missing "template" key throws NullPointerException and an invalid id throws during
     * parsing; the catch turns both into null. Offsets may be any values, but every size component
     * must be positive.
     */
    private static Tile parseTile(JsonElement element, String templatePrefix) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }

        try {
            JsonObject object = element.getAsJsonObject();
            String encoded = object.get("template").getAsString();
            ResourceLocation template = ResourceLocation.parse(encoded);
            if (!"bestiary_unbound".equals(template.getNamespace()) || !template.getPath().startsWith(templatePrefix)) {
                return null;
            }

            int[] offset = parseVector(object.get("offset"));
            int[] size = parseVector(object.get("size"));
            if (offset == null || size == null || size[0] <= 0 || size[1] <= 0 || size[2] <= 0) {
                return null;
            }
            return new Tile(template, new BlockPos(offset[0], offset[1], offset[2]), new Vec3i(size[0], size[1], size[2]));
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Accepts only an array of exactly three elements; an element that cannot be read as an int
     * gives null.
     */
    private static int[] parseVector(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            return null;
        }
        JsonArray array = element.getAsJsonArray();
        if (array.size() != 3) {
            return null;
        }
        try {
            return new int[]{array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt()};
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * The tile covers [offset, offset + size), so its far edge may equal maxExclusive. Example:
     * offset x 40 with size x 12 reaches 52, which fits the legacy limit of 52. The sums are
     * computed in long so that a large offset plus size cannot overflow.
     */
    private static boolean insideBounds(Tile tile, Bounds bounds) {
        BlockPos min = tile.offset;
        long maxX = (long) min.getX() + tile.size.getX();
        long maxY = (long) min.getY() + tile.size.getY();
        long maxZ = (long) min.getZ() + tile.size.getZ();
        return min.getX() >= bounds.min.getX()
                && min.getY() >= bounds.min.getY()
                && min.getZ() >= bounds.min.getZ()
                && maxX <= bounds.maxExclusive.getX()
                && maxY <= bounds.maxExclusive.getY()
                && maxZ <= bounds.maxExclusive.getZ();
    }

    /**
     * Each call builds a new empty manifest whose bounds are the legacy temple bounds.
     */
    private static TempleManifest empty() {
        return new TempleManifest(1, new Bounds(TempleLayout.BOUNDS_MIN, TempleLayout.BOUNDS_MAX_EXCLUSIVE), List.of());
    }

    /**
     * Stores immutable copies of both corners so mutable positions passed in cannot change later.
     */
    public record Bounds(BlockPos min, BlockPos maxExclusive) {
        public Bounds {
            min = Objects.requireNonNull(min, "min").immutable();
            maxExclusive = Objects.requireNonNull(maxExclusive, "maxExclusive").immutable();
        }
    }

    /**
     * The template and size are kept as given; only the offset is made immutable.
     */
    public record Tile(ResourceLocation template, BlockPos offset, Vec3i size) {
        public Tile {
            template = Objects.requireNonNull(template, "template");
            offset = Objects.requireNonNull(offset, "offset").immutable();
            size = Objects.requireNonNull(size, "size");
        }
    }
}
