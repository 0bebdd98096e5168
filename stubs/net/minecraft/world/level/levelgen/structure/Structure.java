// Stand-in for Minecraft's Structure: finds where a structure goes and builds its pieces.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /** Decodes a structure's data file: its settings (only {@code biomes}, a {@code #tag} of biomes), then the kind. */
    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, T map) {
                // Only a "#tag" string is taken for biomes and all other settings are ignored,
                // while Minecraft also accepts biome lists and reads step, spawn overrides and
                // terrain adaptation.
                return ops.get(map, "biomes").flatMap(ops::getStringValue).flatMap(biomes -> biomes.startsWith("#")
                        ? DataResult.success(factory.apply(new StructureSettings(biomeTag(biomes.substring(1)))))
                        : DataResult.error(() -> "Biomes are not a tag: " + biomes));
            }

            @Override
            public <T> T encode(S input, DynamicOps<T> ops, T map) {
                // Always throws here, while Minecraft's structure codecs can encode as well.
                throw new UnsupportedOperationException("Structures are only read from data files");
            }
        };
    }

    private static HolderSet<Biome> biomeTag(String id) {
        TagKey<Biome> tag = TagKey.create(Registries.BIOME, ResourceLocation.parse(id));
        return biome -> biome != null && biome.is(tag);
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    public abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** The structure's own search, kept only when the biome at the point it found is one the structure allows. */
    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        return findGenerationPoint(context).filter(stub -> context.validBiome().test(context.chunkGenerator()
                .getBiomeSource().getNoiseBiome(QuartPos.fromBlock(stub.position().getX()),
                        QuartPos.fromBlock(stub.position().getY()), QuartPos.fromBlock(stub.position().getZ()),
                        context.randomState().sampler())));
    }

    /** Runs the search at {@code chunk} and collects the pieces of the stub it finds. */
    public StructureStart generate(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomes,
            RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos chunk, int references,
            LevelHeightAccessor heights, Predicate<Holder<Biome>> validBiome) {
        // Seeded from seed XOR chunk, not with Minecraft's large-feature seeding, so the same seed
        // finds other spots than in the game.
        RandomSource random = RandomSource.create(seed ^ chunk.toLong());
        Optional<GenerationStub> stub = findValidGenerationPoint(new GenerationContext(generator, randomState,
                templates, random, chunk, heights, validBiome));
        if (stub.isEmpty()) {
            return new StructureStart(null, java.util.List.of());
        }
        StructurePiecesBuilder pieces = new StructurePiecesBuilder();
        stub.get().generator().accept(pieces);
        // The references count is ignored, while Minecraft's StructureStart keeps it.
        return new StructureStart(this, pieces.build());
    }

    public record StructureSettings(HolderSet<Biome> biomes) {
    }

    public record GenerationContext(ChunkGenerator chunkGenerator, RandomState randomState,
            StructureTemplateManager structureTemplateManager, RandomSource random, ChunkPos chunkPos,
            LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }
}
