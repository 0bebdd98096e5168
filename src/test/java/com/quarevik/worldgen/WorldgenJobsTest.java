/*
 * Tests world generation against the launched server. Structure starts are generated on a fake
 * flat stone generator with template managers that hand out blank templates of the manifest's
 * sizes. Pieces are checked through a save and load, and drake nest admission is checked against a
 * stubbed ground. The dune territory claim and the alpha's spawn rule run in the main level. The
 * world tests add a one-biome level with a player through explorerIn and undo it with leave in a
 * finally block, so later tests do not tick that level's entities.
 */
package com.quarevik.worldgen;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.quarevik.Launch;
import com.quarevik.block.ResonanceNestBlockEntity;
import com.quarevik.QuareVik;
import com.quarevik.arena.DrakeNestSavedData;
import com.quarevik.arena.RuinedTempleEncounter;
import com.quarevik.arena.RuinedTempleSavedData;
import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.entity.SnowDrakeEntity;
import com.quarevik.entity.DunereaverEntity;
import com.quarevik.entity.ResonanceBirdEntity;
import com.quarevik.registry.ModEntities;
import com.quarevik.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/// The structure tests hand the structures a flat stone world at {@link #SURFACE} and templates of the manifest's
/// sizes; the world tests run the launcher's own generation in a level of one biome, as `--biome` makes it.
class WorldgenJobsTest {
    /**
     * Every test uses this server's level, registries, command dispatcher and tick.
     */
    private static final Main MAIN = Launch.main();
    /**
     * The top stone block of the flat world; the tests expect the temple entry, the nest origin
     * and the admitted origin to sit relative to SURFACE + 1, the first open block.
     */
    private static final int SURFACE = 80;
    /**
     * Borrows the running level's biome source, so biome lookups see real biomes, while the height
     * and column queries below make every column solid stone up to SURFACE.
     */
    private static final ChunkGenerator FLAT = new ChunkGenerator(MAIN.level.getChunkSource().getGenerator().getBiomeSource()) {
        @Override
        public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights,
                RandomState random) {
            // Each column reports the same height, so a structure's footprint is level wherever it
            // lands.
            return SURFACE;
        }

        @Override
        public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights, RandomState random) {
            // The column runs from the minimum build height through SURFACE inclusive; with a
            // minimum of -64 that is 80 + 1 + 64 = 145 stone states, and index 0 stands at the
            // minimum height.
            BlockState[] column = new BlockState[SURFACE + 1 - heights.getMinBuildHeight()];
            Arrays.fill(column, Blocks.STONE.defaultBlockState());
            return new NoiseColumn(heights.getMinBuildHeight(), column);
        }
    };

    /**
     * Runs a structure's own placement against FLAT with a fresh RandomState, seed 0 and reference
     * count 0; the biome predicate accepts every biome, so only the structure's own checks can
     * reject the start.
     */
    private static StructureStart generate(Structure structure, StructureTemplateManager templates, ChunkPos chunk) {
        return structure.generate(MAIN.level.registryAccess(), FLAT, FLAT.getBiomeSource(), new RandomState(),
                templates, 0L, chunk, 0, MAIN.level, biome -> true);
    }

    /**
     * A template manager that knows only the manifest's tiles: each tile's id yields a blank
     * template of the tile's declared size, except the first tile, which gets firstTileSize so a
     * test can make one template disagree with the manifest; unknown ids give an empty Optional.
     */
    private static StructureTemplateManager templates(Vec3i firstTileSize) {
        return new StructureTemplateManager() {
            @Override
            public Optional<StructureTemplate> get(ResourceLocation id) {
                var tiles = QuarrySanctuaryManifest.packaged().tiles();
                return tiles.stream().filter(tile -> tile.template().equals(id)).findFirst().map(tile ->
                        new StructureTemplate(tile == tiles.getFirst() ? firstTileSize : tile.size()));
            }
        };
    }

    @Test
    void ruinedTempleLaysOneSavedPiecePerManifestTile() {
        var manifest = QuarrySanctuaryManifest.packaged();
        assertFalse(manifest.isEmpty());
        StructureTemplateManager templates = templates(manifest.tiles().getFirst().size());
        // The chunk lies far from the origin.
        StructureStart start = generate(new RuinedTempleStructure(null), templates, new ChunkPos(400, 400));
        assertTrue(start.isValid());
        // One piece is laid for each manifest tile.
        assertEquals(manifest.tiles().size(), start.getPieces().size());
        TemplePiece first = (TemplePiece) start.getPieces().getFirst();
        // The entry sits one block above the surface, lowered by the quarry offset; an offset of
        // 20 would give 80 + 1 - 20 = 61.
        assertEquals(SURFACE + 1 - TempleLayout.QUARRY_SURFACE_OFFSET, first.entry().getY());
        assertEquals(TempleLayout.QUARRY_VERSION, first.layoutVersion());
        assertEquals(manifest.tiles().getFirst().offset(), first.localOffset());
        // Every piece shares the first piece's entry, so the tiles are placed from one anchor by
        // their local offsets.
        assertTrue(start.getPieces().stream().allMatch(piece -> ((TemplePiece) piece).entry().equals(first.entry())));

        CompoundTag tag = new CompoundTag();
        first.addAdditionalSaveData(new StructurePieceSerializationContext(), tag);
        // The temple piece type needs the template manager to rebuild a piece from its tag.
        var loader = (StructurePieceType.StructureTemplateType) ModTempleStructures.TEMPLE_PIECE.get();
        TemplePiece loaded = (TemplePiece) loader.load(templates, tag);
        assertEquals(first.entry(), loaded.entry());
        assertEquals(first.rotation(), loaded.rotation());
        assertEquals(first.localOffset(), loaded.localOffset());
        assertEquals(TempleLayout.QUARRY_VERSION, loaded.layoutVersion());
    }

    @Test
    void ruinedTempleIsNotPlacedWhenATemplateHasTheWrongSize() {
        // The first tile's template is 1 × 1 × 1, which no longer matches its manifest size, and
        // the start comes back invalid.
        StructureStart start = generate(new RuinedTempleStructure(null), templates(new Vec3i(1, 1, 1)),
                new ChunkPos(400, 400));
        assertFalse(start.isValid());
    }

    @Test
    void drakeNestCarvesItsBowlAndItsPieceSurvivesSaving() {
        ChunkPos chunk = new ChunkPos(550, 200);
        // A plain template manager is passed; the nest piece loads below without one, through a
        // contextless piece type.
        StructureStart start = generate(new DrakeNestStructure(null), new StructureTemplateManager(), chunk);
        assertTrue(start.isValid());
        DrakeNestPiece piece = (DrakeNestPiece) start.getPieces().getFirst();
        assertEquals(SURFACE + 1, piece.origin().getY());
        BlockPos center = piece.center();
        // Shifting by 4 turns block coordinates into chunk coordinates, rounding down for negative
        // values.
        ChunkPos bowl = new ChunkPos(center.getX() >> 4, center.getZ() >> 4);
        // The clip covers only the chunk holding the center, over the piece's full height, so
        // postProcess carves just that chunk.
        BoundingBox clip = new BoundingBox(bowl.getMinBlockX(), piece.getBoundingBox().minY(), bowl.getMinBlockZ(),
                bowl.getMinBlockX() + 15, piece.getBoundingBox().maxY(), bowl.getMinBlockZ() + 15);
        try {
            piece.postProcess(MAIN.level, null, FLAT, RandomSource.create(0L), clip, bowl, center);
            // The assertions treat the shape's column (0, 0) as the one under the center; its top
            // is relative to the origin's y.
            var column = piece.shape(MAIN.level, FLAT, new RandomState()).column(0, 0);
            int top = piece.origin().getY() + column.top();
            // The bowl floor at the center is solid and the block above it is open.
            assertFalse(MAIN.level.getBlockState(new BlockPos(center.getX(), top, center.getZ())).isAir());
            assertTrue(MAIN.level.getBlockState(new BlockPos(center.getX(), top + 1, center.getZ())).isAir());

            CompoundTag tag = new CompoundTag();
            piece.addAdditionalSaveData(new StructurePieceSerializationContext(), tag);
            var loaded = (DrakeNestPiece) ((StructurePieceType.ContextlessType) ModDrakeStructures.PIECE.get()).load(tag);
            assertEquals(piece.origin(), loaded.origin());
            assertEquals(piece.rotation(), loaded.rotation());
            // A piece saved by the current code loads back as not legacy.
            assertFalse(loaded.legacy());
        } finally {
            // Whatever the test did, the clipped region is set back to air; flag 2 updates clients
            // without neighbour updates.
            BlockPos.betweenClosed(clip.minX(), clip.minY(), clip.minZ(), clip.maxX(), clip.maxY(), clip.maxZ())
                    .forEach(pos -> MAIN.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2));
        }
    }

    @Test
    void drakeNestAdmissionRefusesWarmWetOrLowGround() {
        // A stub ground that gives the same height, dryness and coldness everywhere.
        record Ground(int height, boolean isDry, boolean isCold) implements DrakeNestStructure.Ground {
            public int top(int x, int z) { return height; }
            public boolean dry(int x, int z, int top) { return isDry; }
            public boolean cold(int x, int y, int z) { return isCold; }
        }
        // Sea level is passed as 63. Each of the first three cases fails a single condition: warm
        // ground is refused as "anchor_biome", wet ground as "wet_route", and height 62 as
        // "below_sea".
        assertEquals("anchor_biome", DrakeNestStructure.admit(new Ground(SURFACE, true, false), 0, 0, Rotation.NONE,
                MAIN.level, 63).reason());
        assertEquals("wet_route", DrakeNestStructure.admit(new Ground(SURFACE, false, true), 0, 0, Rotation.NONE,
                MAIN.level, 63).reason());
        assertEquals("below_sea", DrakeNestStructure.admit(new Ground(62, true, true), 0, 0, Rotation.NONE,
                MAIN.level, 63).reason());
        // When the ground passes every check, rotating the nest 90 degrees clockwise puts its
        // origin 8 blocks along x from the anchor at (0, 0), one block above the surface.
        assertEquals(new BlockPos(8, SURFACE + 1, 0), DrakeNestStructure.admit(new Ground(SURFACE, true, true), 0, 0,
                Rotation.CLOCKWISE_90, MAIN.level, 63).origin());
    }

    @Test
    void naturalAlphaHoldsItsDuneTerritoryUntilItLeavesThenTheSiteRests() {
        long seed = MAIN.level.getSeed();
        // The anchor of dune cell (16, 3) under the world's seed.
        BlockPos site = new BlockPos(HabitatPolicy.anchorX(seed, 16, 3), 64, HabitatPolicy.anchorZ(seed, 16, 3));
        DunereaverTerritories territories = DunereaverTerritories.get(MAIN.level);
        DunereaverEntity first = natural(site);
        // The second alpha stands 20 blocks from the anchor, where it meets the first alpha's
        // claim.
        DunereaverEntity second = natural(site.offset(20, 0, 0));
        try {
            assertTrue(MAIN.level.addFreshEntity(first));
            assertFalse(territories.available(site, MAIN.level.getGameTime()));
            // addFreshEntity returns false when the spawn is refused.
            assertFalse(MAIN.level.addFreshEntity(second), "a second natural alpha is kept out of a held dune");
            first.discard();
            // After the alpha leaves, a tick passes; the site then stays unavailable until
            // RESPAWN_TICKS have gone by.
            MAIN.tick();
            long now = MAIN.level.getGameTime();
            assertFalse(territories.available(site, now));
            assertTrue(territories.available(site, now + DunereaverTerritories.RESPAWN_TICKS));
            // A save and load round trip keeps the resting time: the reloaded territories refuse
            // the site now and let a new alpha claim it after the rest.
            DunereaverTerritories reloaded = DunereaverTerritories.load(territories.save(new CompoundTag(), null), null);
            assertFalse(reloaded.available(site, now));
            assertTrue(reloaded.canClaim(site, UUID.randomUUID(), now + DunereaverTerritories.RESPAWN_TICKS));
        } finally {
            // Both alphas are discarded even if an assertion failed; the second was never added.
            first.discard();
            second.discard();
        }
    }

    @Test
    void alphaSpawnRuleAsksForSandUnderOpenSky() {
        // A block far from the other tests' sites.
        BlockPos pos = new BlockPos(9000, 64, 9000);
        try {
            MAIN.level.setBlock(pos.below(), Blocks.SAND.defaultBlockState(), 2);
            assertTrue(SpawnPlacements.checkSpawnRules(ModEntities.DUNEREAVER_ALPHA.get(), MAIN.level,
                    MobSpawnType.STRUCTURE, pos, RandomSource.create(0L)));
            MAIN.level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 2);
            assertFalse(SpawnPlacements.checkSpawnRules(ModEntities.DUNEREAVER_ALPHA.get(), MAIN.level,
                    MobSpawnType.STRUCTURE, pos, RandomSource.create(0L)));
        } finally {
            // Grass is left under the position afterwards.
            MAIN.level.setBlock(pos.below(), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
        }
    }

    /**
     * Builds an alpha at the centre of the block and runs finalizeSpawn as a natural spawn with no
     * group data; the caller decides whether to add it to the level.
     */
    private static DunereaverEntity natural(BlockPos pos) {
        DunereaverEntity alpha = ModEntities.DUNEREAVER_ALPHA.get().create(MAIN.level);
        alpha.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        alpha.finalizeSpawn(MAIN.level, MAIN.level.getCurrentDifficultyAt(pos), MobSpawnType.NATURAL, null);
        return alpha;
    }

    @Test
    void desertWorldChartsAGeneratedTempleWhoseEntryIsRecordedAndWhoseHallWakesTheBoss() throws Exception {
        ServerPlayer explorer = explorerIn(Biomes.DESERT);
        ServerLevel desert = explorer.serverLevel();
        try {
            // Sand at sea level shows that the level was generated as one desert biome.
            assertTrue(desert.getBlockState(new BlockPos(0, 63, 0)).is(Blocks.SAND));
            ItemStack map = new ItemStack(ModItems.CRYSTAL_MINE_MAP.get());
            explorer.setItemInHand(InteractionHand.MAIN_HAND, map);
            map.getItem().use(desert, explorer, InteractionHand.MAIN_HAND);
            // Charting can take ticks, so the server ticks up to 100 times until the hand holds a
            // filled map.
            for (int tick = 0; tick < 100 && !explorer.getMainHandItem().is(Items.FILLED_MAP); tick++) MAIN.tick();
            CompoundTag charted = explorer.getMainHandItem().get(DataComponents.CUSTOM_DATA).tag();
            // The temple entry is read from the filled map's custom data as a packed block
            // position.
            BlockPos entry = BlockPos.of(charted.getLong("CrystalMineEntry"));
            assertFalse(charted.contains("WorldSeed"), "the map's data, sent to the client, carries no world seed");

            explorer.setPos(Vec3.atBottomCenterOf(entry));
            // The explorer stands at the entry for 10 ticks before the status command is run.
            MAIN.run("tick 10");
            // The command source sits at the explorer's position with permission level 4.
            CommandSourceStack source = new CommandSourceStack(desert, explorer.position(), 4);
            MAIN.dispatcher.execute("bestiary_unbound temple_status", source);
            // The third line the command sent must start with the charted entry.
            assertTrue(source.sent().get(2).message().getString().startsWith("entry=" + entry), source.sent().toString());
            var temple = RuinedTempleSavedData.get(desert).inDimension(desert.dimension()).getFirst();

            // The blank template holds no hall: clear it as the temple's blocks would leave it.
            BlockPos center = RuinedTempleEncounter.hallCenter(temple);
            // Clears a 19 × 15 × 19 box around the hall centre, from the centre's level up 14
            // blocks.
            BlockPos.betweenClosed(center.offset(-9, 0, -9), center.offset(9, 14, 9))
                    .forEach(pos -> desert.setBlock(pos, Blocks.AIR.defaultBlockState(), 2));
            // The temple-local position (0, -60, 136) is turned into a world position through the
            // entry and the temple's rotation; standing there for 100 ticks wakes the boss.
            explorer.setPos(Vec3.atBottomCenterOf(TempleLayout.worldPos(entry, temple.rotation(), 0, -60, 136)));
            MAIN.run("tick 100");
            // The boss id the temple saved names a crystal scorpion in the level.
            assertInstanceOf(CrystalScorpionEntity.class, desert.getEntity(temple.bossUuid()));
        } finally {
            leave(explorer);
        }
    }

    @Test
    void snowyWorldGeneratesADrakeNestThatRecordsTheWalkerAndWakesTheDrake() {
        ServerPlayer explorer = explorerIn(Biomes.SNOWY_PLAINS);
        ServerLevel snowy = explorer.serverLevel();
        try {
            // The nest's structure set uses random spread placement, so its potential chunk for
            // region (0, 0) follows from the world's seed.
            var placement = (RandomSpreadStructurePlacement) snowy.registryAccess()
                    .registryOrThrow(Registries.STRUCTURE_SET).get(QuareVik.id("drake_nest")).placement();
            ChunkPos at = placement.getPotentialStructureChunk(snowy.getSeed(), 0, 0);
            Structure structure = snowy.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ModDrakeStructures.KEY);
            // Loading the chunk to the structure starts status is enough to read the nest's start
            // and first piece.
            var nest = (DrakeNestPiece) snowy.getChunk(at.x, at.z, ChunkStatus.STRUCTURE_STARTS)
                    .getStartForStructure(structure).getPieces().getFirst();

            // The explorer stands 12 blocks east of the nest centre, and after 40 ticks the nest
            // is recorded with its drake.
            explorer.setPos(Vec3.atBottomCenterOf(nest.center().offset(12, 0, 0)));
            MAIN.run("tick 40");
            var recorded = DrakeNestSavedData.get(snowy).nests().iterator().next();
            assertEquals(nest.center(), recorded.center());
            assertInstanceOf(SnowDrakeEntity.class, snowy.getEntity(recorded.state().boss()));
        } finally {
            leave(explorer);
        }
    }

    @Test
    void mountainWorldGeneratesNestsWhoseMotherAndFamilyAppearForANearbyPlayerAndPlainsNone() {
        ServerPlayer explorer = explorerIn(Biomes.MEADOW);
        ServerPlayer walker = explorerIn(Biomes.PLAINS);
        ServerLevel meadow = explorer.serverLevel();
        try {
            // One tick lets the start chunks of both levels fill in before the nests are counted.
            MAIN.tick();
            List<ResonanceNestBlockEntity> nests = nests(meadow);
            assertTrue(nests.size() > 1, "the meadow's high ground holds nests near and far");
            assertTrue(nests(walker.serverLevel()).isEmpty(), "none in plains");
            // The nest farthest from the explorer, so at first no player is near it.
            ResonanceNestBlockEntity far = nests.stream().max(Comparator.comparingDouble(
                    nest -> nest.getBlockPos().distSqr(explorer.blockPosition()))).orElseThrow();
            MAIN.run("tick 20");
            assertNull(far.motherId(), "no player near: nobody appears");

            // Moving 20 blocks east of that nest brings a player near it, and within 20 ticks a
            // mother appears for it.
            explorer.setPos(Vec3.atBottomCenterOf(far.getBlockPos().offset(20, 0, 0)));
            MAIN.run("tick 20");
            ResonanceBirdEntity mother = (ResonanceBirdEntity) meadow.getEntity(far.motherId());
            assertTrue(mother.hasNestHome());
            // The family is every other resonance bird within 8 blocks of the nest; none of them
            // has an owner.
            List<ResonanceBirdEntity> family = meadow.getEntitiesOfClass(ResonanceBirdEntity.class,
                    new AABB(far.getBlockPos()).inflate(8), bird -> bird != mother);
            assertFalse(family.isEmpty());
            assertTrue(family.stream().allMatch(bird -> bird.getOwnerUUID() == null));
            // The main level's biome registry adds resonance birds to the meadow's creatures and
            // the alpha to the desert's monsters, and leaves plains with no monsters at all.
            var biomes = MAIN.level.registryAccess().registryOrThrow(Registries.BIOME);
            assertTrue(biomes.get(Biomes.MEADOW).getMobSettings().getMobs(MobCategory.CREATURE).unwrap().stream()
                    .anyMatch(spawner -> spawner.type == ModEntities.RESONANCE_BIRD.get()));
            assertTrue(biomes.get(Biomes.DESERT).getMobSettings().getMobs(MobCategory.MONSTER).unwrap().stream()
                    .anyMatch(spawner -> spawner.type == ModEntities.DUNEREAVER_ALPHA.get()));
            assertTrue(biomes.get(Biomes.PLAINS).getMobSettings().getMobs(MobCategory.MONSTER).unwrap().isEmpty());
        } finally {
            leave(explorer);
            leave(walker);
        }
    }

    /// The nests in the chunks loaded around the world's start.
    private static List<ResonanceNestBlockEntity> nests(ServerLevel world) {
        List<ResonanceNestBlockEntity> nests = new ArrayList<>();
        // Chunk coordinates from -8 to 8 on both axes, 17 × 17 = 289 chunks; the y of 0 is not
        // used.
        for (BlockPos chunk : BlockPos.betweenClosed(-8, 0, -8, 8, 0, 8)) {
            world.getChunkSource().getChunkNow(chunk.getX(), chunk.getZ()).getBlockEntities().values().forEach(
                    entity -> { if (entity instanceof ResonanceNestBlockEntity nest) nests.add(nest); });
        }
        return nests;
    }

    /// A level of the launcher's server made of one biome, as `--biome` makes the overworld, with a player in it.
    private static ServerPlayer explorerIn(ResourceKey<Biome> biome) {
        // The level is created under the overworld key with a generator whose biome source returns
        // the one given biome everywhere.
        ServerLevel world = new ServerLevel(MAIN.server, Level.OVERWORLD, new ChunkGenerator(new FixedBiomeSource(
                MAIN.level.registryAccess().registryOrThrow(Registries.BIOME).getHolder(biome).orElseThrow())));
        // It is registered under a dimension key named after the biome, so each biome's level gets
        // its own entry on the server.
        MAIN.server.addLevel(ResourceKey.create(Registries.DIMENSION, biome.location()), world);
        ServerPlayer explorer = new ServerPlayer(MAIN.server, world, new GameProfile(UUID.randomUUID(), "Explorer"));
        // The connection wraps a bare Connection so the player has a packet listener.
        explorer.connection = new ServerGamePacketListenerImpl(new Connection(), explorer);
        // The explorer stands on the world surface height at (0, 0).
        explorer.setPos(0.5, world.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0), 0.5);
        // Adding the explorer to the player list lets the server count it among its online
        // players.
        MAIN.server.getPlayerList().getPlayers().add(explorer);
        world.addFreshEntity(explorer);
        return explorer;
    }

    /// The explorer leaves its world, which then holds nobody and nothing that ticks.
    private static void leave(ServerPlayer explorer) {
        // The explorer is taken off the player list first, then every entity within 1000 blocks of
        // it is discarded, the explorer included.
        MAIN.server.getPlayerList().getPlayers().remove(explorer);
        explorer.serverLevel().getEntitiesOfClass(Entity.class, new AABB(explorer.blockPosition()).inflate(1000))
                .forEach(Entity::discard);
    }
}
