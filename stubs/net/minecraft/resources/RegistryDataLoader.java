// Stand-in for Minecraft's RegistryDataLoader: makes a data-pack registry entry from its file on the classpath.
package net.minecraft.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

public final class RegistryDataLoader {
    private RegistryDataLoader() {
    }

    /** {@code data/<ns>/worldgen/structure_set/<path>.json}: only its {@code random_spread} placement is read. */
    public static StructureSet structureSet(ResourceLocation id) {
        JsonObject placement = read(Registries.STRUCTURE_SET, id).getAsJsonObject("placement");
        ResourceLocation type = ResourceLocation.parse(placement.get("type").getAsString());
        if (!type.equals(ResourceLocation.withDefaultNamespace("random_spread")))
            throw new IllegalStateException("Unknown placement " + type + " of structure set " + id);
        return new StructureSet(new RandomSpreadStructurePlacement(placement.get("spacing").getAsInt(),
                placement.get("separation").getAsInt(), placement.get("salt").getAsInt()));
    }

    /** {@code data/<ns>/worldgen/structure/<path>.json}, decoded by the codec of its registered structure type. */
    public static Structure structure(ResourceLocation id) {
        JsonObject json = read(Registries.STRUCTURE, id);
        ResourceLocation typeId = ResourceLocation.parse(json.get("type").getAsString());
        StructureType<?> type = BuiltInRegistries.registry(Registries.STRUCTURE_TYPE).get(typeId);
        if (type == null) throw new IllegalStateException("Unknown structure type " + typeId + " of structure " + id);
        return type.codec().decode(JsonOps.INSTANCE, json).getOrThrow();
    }

    private static JsonObject read(ResourceKey<? extends Registry<?>> registry, ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/" + registry.location().getPath() + "/" + id.getPath() + ".json";
        try (InputStream in = RegistryDataLoader.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("No data file " + path);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + path, e);
        }
    }
}
