// Stand-in for Minecraft's TagLoader: reads tag files from the classpath, lazily, one tag at a time.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/**
 * Tag membership is computed on first use and cached per tag: a built-in id list is merged with
 * every matching tag file on the classpath, and nested tags are resolved recursively.
 */
public final class TagLoader {
    private static final Map<TagKey<?>, Set<ResourceLocation>> TAGS = new HashMap<>();
    /** Vanilla tags the mod's rules and the stand-in's own read: host data, which the game's own data pack holds. */
    private static final Map<TagKey<?>, List<String>> HOST = Map.of(
            BlockTags.SAND, List.of("sand", "red_sand", "suspicious_sand"),
            BlockTags.DIRT, List.of("dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt",
                    "moss_block", "mud", "muddy_mangrove_roots"),
            DamageTypeTags.BYPASSES_ARMOR, List.of("fall", "freeze", "generic_kill"),
            BlockTags.BASE_STONE_OVERWORLD, List.of("stone", "granite", "diorite", "andesite", "tuff", "deepslate"),
            ItemTags.MEAT, List.of("beef", "chicken", "cooked_beef", "cooked_chicken", "cooked_mutton",
                    "cooked_porkchop", "cooked_rabbit", "mutton", "porkchop", "rabbit", "rotten_flesh"),
            TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("is_mountain")), List.of("meadow",
                    "frozen_peaks", "jagged_peaks", "stony_peaks", "snowy_slopes", "cherry_grove"),
            TagKey.create(Registries.GAME_EVENT, ResourceLocation.withDefaultNamespace("vibrations")), List.of(
                    "block_destroy", "block_place", "entity_damage", "entity_die", "projectile_land",
                    "projectile_shoot", "step"),
            TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("water_on_map_outlines")), List.of(
                    "ocean", "deep_ocean", "cold_ocean", "deep_cold_ocean", "lukewarm_ocean", "deep_lukewarm_ocean",
                    "warm_ocean", "frozen_ocean", "deep_frozen_ocean", "river", "frozen_river", "swamp",
                    "mangrove_swamp"));

    private TagLoader() {
    }

    /** Whether the element {@code id} of the tag's registry is in the tag. */
    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        return load(tag, new HashSet<>()).contains(id);
    }

    /**
     * The host's ids of the tag, then those of {@code data/<namespace>/tags/<registry path>/<name>.json} from every
     * such file on the classpath, with {@code #ns:tag} entries resolved; a tag with neither is empty.
     */
    private static synchronized Set<ResourceLocation> load(TagKey<?> tag, Set<TagKey<?>> loading) {
        Set<ResourceLocation> ids = TAGS.get(tag);
        if (ids != null) return ids;
        if (!loading.add(tag)) throw new IllegalStateException("Tag " + tag.location() + " includes itself");
        ids = new HashSet<>();
        for (String id : HOST.getOrDefault(tag, List.of())) ids.add(ResourceLocation.withDefaultNamespace(id));
        String path = "data/" + tag.location().getNamespace() + "/tags/" + tag.registry().location().getPath() + "/"
                + tag.location().getPath() + ".json";
        try {
            for (URL url : Collections.list(TagLoader.class.getClassLoader().getResources(path))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    if (root.has("replace") && root.get("replace").getAsBoolean()) ids.clear();
                    for (JsonElement value : root.getAsJsonArray("values")) {
                        // An object entry yields only its id, with its required flag ignored, and
                        // no entry is checked against the registry, unlike the game's loader,
                        // which skips or rejects entries whose element is missing.
                        String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString()
                                : value.getAsString();
                        if (entry.startsWith("#")) {
                            ids.addAll(load(new TagKey<>(tag.registry(), ResourceLocation.parse(entry.substring(1))),
                                    loading));
                        } else {
                            ids.add(ResourceLocation.parse(entry));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read tag " + path, e);
        }
        ids = Set.copyOf(ids);
        TAGS.put(tag, ids);
        return ids;
    }
}
