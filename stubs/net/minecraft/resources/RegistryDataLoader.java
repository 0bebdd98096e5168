// Stand-in for Minecraft's RegistryDataLoader: makes a data-pack registry entry from its file on the classpath.
package net.minecraft.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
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

    /** {@code data/<ns>/worldgen/structure_set/<path>.json}: its structures and its {@code random_spread} placement. */
    public static StructureSet structureSet(ResourceLocation id) {
        JsonObject json = read(Registries.STRUCTURE_SET, id);
        List<StructureSet.StructureSelectionEntry> structures = new ArrayList<>();
        for (JsonElement entry : json.getAsJsonArray("structures")) {
            ResourceKey<Structure> structure = ResourceKey.create(Registries.STRUCTURE,
                    ResourceLocation.parse(entry.getAsJsonObject().get("structure").getAsString()));
            structures.add(new StructureSet.StructureSelectionEntry(BuiltInRegistries.registry(Registries.STRUCTURE)
                    .getHolder(structure).orElseThrow(), entry.getAsJsonObject().get("weight").getAsInt()));
        }
        JsonObject placement = json.getAsJsonObject("placement");
        ResourceLocation type = ResourceLocation.parse(placement.get("type").getAsString());
        if (!type.equals(ResourceLocation.withDefaultNamespace("random_spread")))
            throw new IllegalStateException("Unknown placement " + type + " of structure set " + id);
        return new StructureSet(structures, new RandomSpreadStructurePlacement(placement.get("spacing").getAsInt(),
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
