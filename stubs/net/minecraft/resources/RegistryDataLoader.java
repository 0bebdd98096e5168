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

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.common.world.ForgeBiomeModifiers;
import net.minecraftforge.registries.ForgeRegistries;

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
        // Only spacing, separation and salt are read; Minecraft's random_spread also has fields
        // such as frequency and spread_type, which are ignored here, and its concentric_rings
        // placements are refused.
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

    /** {@code data/<ns>/worldgen/configured_feature/<path>.json}: its registered feature type with its config. */
    public static ConfiguredFeature<?, ?> configuredFeature(ResourceLocation id) {
        JsonObject json = read(Registries.CONFIGURED_FEATURE, id);
        ResourceLocation typeId = ResourceLocation.parse(json.get("type").getAsString());
        Feature<?> feature = BuiltInRegistries.registry(Registries.FEATURE).get(typeId);
        if (feature == null) throw new IllegalStateException("Unknown feature " + typeId + " of " + id);
        return feature.configuredCodec().decode(JsonOps.INSTANCE, json).getOrThrow();
    }

    /**
     * {@code data/<ns>/worldgen/placed_feature/<path>.json}: its configured feature and placement, of the modifiers
     * the stand-in knows: {@code rarity_filter} (one chunk in {@code chance}), {@code in_square} (anywhere in the
     * chunk), {@code heightmap} (on the ground the heightmap gives) and {@code biome} (the biome was chosen already).
     */
    public static PlacedFeature placedFeature(ResourceLocation id) {
        JsonObject json = read(Registries.PLACED_FEATURE, id);
        List<PlacementModifier> placement = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("placement")) {
            JsonObject modifier = element.getAsJsonObject();
            String type = ResourceLocation.parse(modifier.get("type").getAsString()).toString();
            placement.add(switch (type) {
                // Same odds as Minecraft's filter, which draws a float below 1/chance, but a
                // different draw, so one seed need not pick the same chunks.
                case "minecraft:rarity_filter" -> modifier((context, random, pos) ->
                        random.nextInt(modifier.get("chance").getAsInt()) == 0 ? Stream.of(pos) : Stream.empty());
                case "minecraft:in_square" -> modifier((context, random, pos) ->
                        Stream.of(pos.offset(random.nextInt(16), 0, random.nextInt(16))));
                case "minecraft:heightmap" -> modifier((context, random, pos) -> Stream.of(new BlockPos(pos.getX(), context.getHeight(
                        Heightmap.Types.valueOf(modifier.get("heightmap").getAsString()), pos.getX(), pos.getZ()),
                        pos.getZ())));
                // Lets every position through; Minecraft's biome filter drops a position whose
                // biome does not list this placed feature.
                case "minecraft:biome" -> modifier((context, random, pos) -> Stream.of(pos));
                default -> throw new IllegalStateException("Unknown placement " + type + " of " + id);
            });
        }
        ResourceKey<ConfiguredFeature<?, ?>> feature = ResourceKey.create(Registries.CONFIGURED_FEATURE,
                ResourceLocation.parse(json.get("feature").getAsString()));
        return new PlacedFeature(BuiltInRegistries.registry(Registries.CONFIGURED_FEATURE).getHolder(feature)
                .orElseThrow(), placement);
    }

    private interface Placement {
        Stream<BlockPos> positions(PlacementContext context, RandomSource random, BlockPos pos);
    }

    private static PlacementModifier modifier(Placement placement) {
        return new PlacementModifier() {
            @Override
            public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
                return placement.positions(context, random, pos);
            }
        };
    }

    /** {@code data/<ns>/forge/biome_modifier/<path>.json}: Forge's {@code add_features} or {@code add_spawns}. */
    public static BiomeModifier biomeModifier(ResourceLocation id) {
        JsonObject json = read(ForgeRegistries.Keys.BIOME_MODIFIERS, id);
        String type = json.get("type").getAsString();
        HolderSet<Biome> biomes = biomes(json.get("biomes"));
        // Features are read as ids only, so a #tag, which Forge accepts, fails to parse, and the
        // step field Forge uses for the generation stage is not read.
        if (type.equals("forge:add_features")) {
            List<Holder<PlacedFeature>> features = new ArrayList<>();
            for (JsonElement feature : list(json.get("features"))) {
                features.add(BuiltInRegistries.registry(Registries.PLACED_FEATURE).getHolder(ResourceKey.create(
                        Registries.PLACED_FEATURE, ResourceLocation.parse(feature.getAsString()))).orElseThrow());
            }
            return new ForgeBiomeModifiers.AddFeaturesBiomeModifier(biomes, features);
        }
        if (type.equals("forge:add_spawns")) {
            List<MobSpawnSettings.SpawnerData> spawners = new ArrayList<>();
            for (JsonElement element : list(json.get("spawners"))) {
                JsonObject spawner = element.getAsJsonObject();
                spawners.add(new MobSpawnSettings.SpawnerData(BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(
                        spawner.get("type").getAsString())), spawner.get("weight").getAsInt(),
                        spawner.get("minCount").getAsInt(), spawner.get("maxCount").getAsInt()));
            }
            return new ForgeBiomeModifiers.AddSpawnsBiomeModifier(biomes, spawners);
        }
        // Forge's other modifier types, such as remove_features or none, are refused here.
        throw new IllegalStateException("Unknown biome modifier " + type + " of " + id);
    }

    /** A biome list as data files write it: {@code #tag}, one id, or a list of ids. */
    private static HolderSet<Biome> biomes(JsonElement element) {
        if (element.isJsonPrimitive() && element.getAsString().startsWith("#")) {
            TagKey<Biome> tag = TagKey.create(Registries.BIOME, ResourceLocation.parse(element.getAsString().substring(1)));
            return biome -> biome.is(tag);
        }
        List<ResourceKey<Biome>> keys = new ArrayList<>();
        for (JsonElement id : list(element)) {
            keys.add(ResourceKey.create(Registries.BIOME, ResourceLocation.parse(id.getAsString())));
        }
        return biome -> keys.stream().anyMatch(biome::is);
    }

    private static List<JsonElement> list(JsonElement element) {
        return element.isJsonArray() ? element.getAsJsonArray().asList() : List.of(element);
    }

    private static JsonObject read(ResourceKey<? extends Registry<?>> registry, ResourceLocation id) {
        String folder = registry.location().getNamespace().equals("minecraft") ? registry.location().getPath()
                : registry.location().getNamespace() + "/" + registry.location().getPath();
        String path = "data/" + id.getNamespace() + "/" + folder + "/" + id.getPath() + ".json";
        // Reads the first file of that path the class loader finds; Minecraft loads entries from
        // the enabled data packs, a later pack overriding an earlier one.
        try (InputStream in = RegistryDataLoader.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("No data file " + path);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + path, e);
        }
    }
}
