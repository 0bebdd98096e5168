// Stand-in for GeckoLib's GeckoLibCache: only the members this mod calls.
package software.bernie.geckolib.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.keyframe.BoneAnimation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Baked models and animations by resource, read once from every {@code assets/<namespace>/geo/**} and
 * {@code assets/<namespace>/animations/**} file on the class path. Bones keep their parents, pivots and rotations;
 * cubes and keyframes are not read, as nothing is drawn.
 */
public final class GeckoLibCache {
    private static final Map<ResourceLocation, BakedGeoModel> MODELS = new HashMap<>();
    private static final Map<ResourceLocation, BakedAnimations> ANIMATIONS = new HashMap<>();

    static {
        // The files are read once, when the class loads, and only from the class path. GeckoLib
        // fills its cache on each resource reload, so files changed or supplied by a resource pack
        // are never seen here.
        try {
            for (URL url : Collections.list(GeckoLibCache.class.getClassLoader().getResources("assets"))) {
                URI uri = url.toURI();
                Path assets = "jar".equals(uri.getScheme())
                        ? FileSystems.newFileSystem(uri, Map.of()).getPath("/assets") : Path.of(uri);
                try (Stream<Path> files = Files.walk(assets)) {
                    for (Path file : files.filter(path -> path.toString().endsWith(".json")).toList())
                        load(assets.relativize(file), file);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the GeckoLib resources", e);
        }
    }

    private GeckoLibCache() {
    }

    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() {
        return MODELS;
    }

    public static Map<ResourceLocation, BakedAnimations> getBakedAnimations() {
        return ANIMATIONS;
    }

    private static void load(Path relative, Path file) throws IOException {
        String kind = relative.getNameCount() < 3 ? "" : relative.getName(1).toString();
        if (!kind.equals("geo") && !kind.equals("animations")) return;
        List<String> path = new ArrayList<>();
        relative.subpath(1, relative.getNameCount()).forEach(part -> path.add(part.toString()));
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(relative.getName(0).toString(),
                String.join("/", path));
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (kind.equals("geo")) MODELS.put(location, bakeModel(json));
            else ANIMATIONS.put(location, bakeAnimations(json));
        }
    }

    private static BakedGeoModel bakeModel(JsonObject json) {
        JsonObject geometry = json.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        Map<String, JsonObject> bones = new LinkedHashMap<>();
        if (geometry.has("bones")) for (var bone : geometry.getAsJsonArray("bones"))
            bones.put(bone.getAsJsonObject().get("name").getAsString(), bone.getAsJsonObject());
        Map<String, GeoBone> baked = new HashMap<>();
        List<GeoBone> top = new ArrayList<>();
        for (String name : bones.keySet()) bakeBone(name, bones, baked, top);
        return new BakedGeoModel(top);
    }

    /** Bakes a bone after its parent, whatever their order in the file. */
    private static GeoBone bakeBone(String name, Map<String, JsonObject> bones, Map<String, GeoBone> baked,
            List<GeoBone> top) {
        GeoBone done = baked.get(name);
        if (done != null) return done;
        JsonObject json = bones.get(name);
        GeoBone parent = json.has("parent") ? bakeBone(json.get("parent").getAsString(), bones, baked, top) : null;
        float[] pivot = triple(json, "pivot");
        float[] rotation = triple(json, "rotation");
        // Bedrock pivots are mirrored on X, and rotations are degrees with X and Y turned the other way.
        GeoBone bone = new GeoBone(parent, name, -pivot[0], pivot[1], pivot[2]);
        bone.setRotX((float) Math.toRadians(-rotation[0]));
        bone.setRotY((float) Math.toRadians(-rotation[1]));
        bone.setRotZ((float) Math.toRadians(rotation[2]));
        if (parent == null) top.add(bone);
        baked.put(name, bone);
        return bone;
    }

    private static float[] triple(JsonObject json, String key) {
        JsonArray values = json.has(key) ? json.getAsJsonArray(key) : null;
        return values == null ? new float[3]
                : new float[] {values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat()};
    }

    /** Each animation by name, its length turned from seconds into ticks. */
    private static BakedAnimations bakeAnimations(JsonObject json) {
        Map<String, Animation> animations = new LinkedHashMap<>();
        if (json.has("animations")) for (var entry : json.getAsJsonObject("animations").entrySet()) {
            JsonObject clip = entry.getValue().getAsJsonObject();
            // A clip without animation_length gets length 0 here, so a play-once stage ends at
            // once. GeckoLib takes that length from the clip's last keyframe.
            double seconds = clip.has("animation_length") ? clip.get("animation_length").getAsDouble() : 0;
            animations.put(entry.getKey(), new Animation(entry.getKey(), seconds * 20, new BoneAnimation[0]));
        }
        return new BakedAnimations(animations);
    }
}
