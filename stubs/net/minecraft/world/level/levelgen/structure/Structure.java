// Stand-in for Minecraft's Structure: finds where a structure goes and builds its pieces.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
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

    /** No structure data is decoded in the stand-in, so no codec is built. */
    @Nullable
    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return null;
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    public abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** Runs the search at {@code chunk} and collects the pieces of the stub it finds. */
    public StructureStart generate(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomes,
            RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos chunk, int references,
            LevelHeightAccessor heights, Predicate<Holder<Biome>> validBiome) {
        RandomSource random = RandomSource.create(seed ^ chunk.toLong());
        Optional<GenerationStub> stub = findGenerationPoint(new GenerationContext(generator, randomState, templates,
                random, chunk, heights, validBiome));
        if (stub.isEmpty()) {
            return new StructureStart(null, java.util.List.of());
        }
        StructurePiecesBuilder pieces = new StructurePiecesBuilder();
        stub.get().generator().accept(pieces);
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
