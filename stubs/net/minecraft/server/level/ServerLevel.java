// Stand-in for Minecraft's ServerLevel: the in-memory Level of the server, with saved data, scheduled block ticks, its
// spawn, and its sounds, particles, entity and level events and block cracks sent to the players in range.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.gameevent.DynamicGameEventListener;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapIndex;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeBiomeModifiers;
import net.minecraftforge.registries.ForgeRegistries;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource;
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final StructureTemplateManager structureTemplates = new StructureTemplateManager();
    private final PoiManager poiManager = new PoiManager();
    private final List<DynamicGameEventListener<?>> gameEventListeners = new ArrayList<>();
    private BlockPos spawnPos = BlockPos.ZERO;
    private float spawnAngle;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureTemplateManager getStructureManager() {
        return structureTemplates;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public long getSeed() {
        return 0L;
    }

    /** The level's own tick, then the entity tracking, then the block ticks that fall due. */
    @Override
    public void tick(Consumer<Entity> ticker) {
        super.tick(ticker);
        chunkSource.tick(() -> true, true);
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick scheduled = it.next();
            if (scheduled.dueAt() <= getGameTime()) {
                due.add(scheduled);
                it.remove();
            }
        }
        for (ScheduledTick scheduled : due) {
            BlockState state = getBlockState(scheduled.pos());
            if (state.getBlock() == scheduled.block()) {
                state.tick(this, scheduled.pos(), random);
            }
        }
    }

    /** A block set here is sent to the clients at the end of the tick, as the game's block updates are. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!super.setBlock(pos, state, flags)) return false;
        chunkSource.blockChanged(pos);
        return true;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        chunkSource.blockChanged(pos);
    }

    /** The flat ground the level's generator lays, dressed as its biome (air above it and under the floor). */
    @Override
    protected BlockState generated(BlockPos pos) {
        return chunkSource.getGenerator().getBaseColumn(pos.getX(), pos.getZ(), this, chunkSource.randomState())
                .getBlock(pos.getY());
    }

    /** The generator's biome: the launcher's world is one biome. */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()), chunkSource.randomState().sampler());
    }

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, getGameTime() + delay));
    }

    private record ScheduledTick(BlockPos pos, Block block, long dueAt) {
    }

    /// A player leaving the server (or respawning) is taken out of the level and its tracking at once.
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        takeOut(player);
        chunkSource.removeEntity(player);
    }

    public BlockPos getSharedSpawnPos() {
        return spawnPos;
    }

    public float getSharedSpawnAngle() {
        return spawnAngle;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        spawnPos = pos.immutable();
        spawnAngle = angle;
    }

    /// A sound reaches the clients of the players in its range but {@code except}, as the game's sound packet does.
    @Override
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound,
            SoundSource source, float volume, float pitch) {
        server.getPlayerList().broadcast(except, x, y, z, sound.getRange(volume), dimension(),
                new PlaySound(dimension(), sound, source, x, y, z, volume, pitch));
    }

    /// The game's sound packet: the client's level of that dimension plays the sound there.
    private record PlaySound(ResourceKey<Level> dimension, SoundEvent sound, SoundSource source, double x, double y,
            double z, float volume, float pitch) implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener listener) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null && level.dimension() == dimension) {
                level.playLocalSound(x, y, z, sound, source, volume, pitch, false);
            }
        }
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    /** Every entity of the level, players included. */
    public Iterable<Entity> getAllEntities() {
        return entities();
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : players()) {
            if (filter.test(player)) {
                found.add(player);
            }
        }
        return found;
    }

    /** Forge's join event first (a cancel keeps the entity out), then the entity is told it was added. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this, false))) return false;
        if (!super.addFreshEntity(entity)) return false;
        entity.onAddedToWorld();
        chunkSource.addEntity(entity);
        entity.updateDynamicGameEventListener((listener, level) -> level.gameEventListeners.add(listener));
        return true;
    }

    /** An entity taken out takes its game-event listeners with it. */
    @Override
    protected void takeOut(Entity entity) {
        super.takeOut(entity);
        entity.updateDynamicGameEventListener((listener, level) -> level.gameEventListeners.remove(listener));
    }

    /**
     * A game event reaches each listener registered here (those of the entities in the level, which follow them)
     * that is within its listener radius of the event.
     */
    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
        for (DynamicGameEventListener<?> registered : List.copyOf(gameEventListeners)) {
            GameEventListener listener = registered.getListener();
            int radius = listener.getListenerRadius();
            if (listener.getListenerSource().getPosition(this).filter(at -> at.distanceToSqr(pos) <= radius * radius)
                    .isPresent()) {
                listener.handleGameEvent(this, event, context, pos);
            }
        }
    }

    /** The data of the map with that id, which the overworld keeps for every dimension, as the game does. */
    @Nullable
    public MapItemSavedData getMapData(MapId id) {
        return server.overworld().getDataStorage().get(MapItemSavedData.factory(), id.key());
    }

    public void setMapData(MapId id, MapItemSavedData data) {
        server.overworld().getDataStorage().set(id.key(), data);
    }

    /** The next map id, counted in the overworld's saved data. */
    public MapId getFreeMapId() {
        return server.overworld().getDataStorage().computeIfAbsent(MapIndex.factory(), "idcounts")
                .getFreeAuxValueForMap();
    }

    /** The entity with that id, or the part of a multipart entity that has it: what a player's click names. */
    @Nullable
    public Entity getEntityOrPart(int id) {
        Entity entity = getEntity(id);
        if (entity != null) return entity;
        return getPartEntities().stream().filter(part -> part.getId() == id).findFirst().orElse(null);
    }

    @Nullable
    public Entity getEntity(UUID id) {
        for (Entity entity : entities()) {
            if (entity.getUUID().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    /** The entities of a chunk are loaded with it: those the level holds at full status. */
    public boolean areEntitiesLoaded(long chunk) {
        return full.contains(chunk);
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return true;
    }

    /// The particle packet to each player of this level within 32 blocks; how many it reached.
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        Particles packet = new Particles(dimension(), particle, x, y, z, count, dx, dy, dz, speed);
        int reached = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (sendParticles(player, false, x, y, z, packet)) reached++;
        }
        return reached;
    }

    /// The particle packet to that player, when it is in this level within 32 blocks (512 when forced).
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return sendParticles(player, force, x, y, z, new Particles(dimension(), particle, x, y, z, count, dx, dy, dz,
                speed));
    }

    private boolean sendParticles(ServerPlayer player, boolean force, double x, double y, double z,
            Particles packet) {
        double range = force ? 512.0 : 32.0;
        if (player.level() != this || player.distanceToSqr(x, y, z) >= range * range) return false;
        player.connection.send(packet);
        return true;
    }

    /// The game's particle packet: the client's level adds {@code count} particles spread about the point by the
    /// offsets (a gaussian times each) with gaussian motions of {@code speed}; at count 0, one particle at the point
    /// whose motion is the offsets times the speed.
    private record Particles(ResourceKey<Level> dimension, ParticleOptions particle, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener listener) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null || level.dimension() != dimension) return;
            if (count == 0) {
                level.addParticle(particle, x, y, z, dx * speed, dy * speed, dz * speed);
                return;
            }
            RandomSource random = level.random;
            for (int i = 0; i < count; i++) {
                level.addParticle(particle, x + random.nextGaussian() * dx, y + random.nextGaussian() * dy,
                        z + random.nextGaussian() * dz, random.nextGaussian() * speed, random.nextGaussian() * speed,
                        random.nextGaussian() * speed);
            }
        }
    }

    /// To the clients that see the entity (and its own, for a player), whose copy handles the event.
    @Override
    public void broadcastEntityEvent(Entity entity, byte event) {
        chunkSource.broadcastAndSend(entity, new EntityEvent(dimension(), entity.getId(), event));
    }

    /// The game's entity-event packet.
    private record EntityEvent(ResourceKey<Level> dimension, int id, byte event)
            implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener listener) {
            ClientLevel level = Minecraft.getInstance().level;
            Entity copy = level == null || level.dimension() != dimension ? null : level.getEntity(id);
            if (copy != null) copy.handleEntityEvent(event);
        }
    }

    /// To the players of this level within 32 blocks of the block but the breaker, whose clients draw the crack.
    @Override
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        BlockDestruction packet = new BlockDestruction(dimension(), breakerId, pos.immutable(), progress);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == this && player.getId() != breakerId
                    && player.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()) < 1024.0) player.connection.send(packet);
        }
    }

    /// The game's block-destruction packet.
    private record BlockDestruction(ResourceKey<Level> dimension, int breakerId, BlockPos pos, int progress)
            implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener listener) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null && level.dimension() == dimension) level.destroyBlockProgress(breakerId, pos, progress);
        }
    }

    /// To the players within 64 blocks, whose client levels show the event.
    @Override
    public void levelEvent(int type, BlockPos pos, int data) {
        server.getPlayerList().broadcast(null, pos.getX(), pos.getY(), pos.getZ(), 64.0, dimension(),
                new LevelEventPacket(dimension(), type, pos.immutable(), data));
    }

    /// The game's level-event packet.
    private record LevelEventPacket(ResourceKey<Level> dimension, int type, BlockPos pos, int data)
            implements Packet<ClientGamePacketListener> {
        @Override
        public void handle(ClientGamePacketListener listener) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null && level.dimension() == dimension) level.levelEvent(type, pos, data);
        }
    }

    // ---- chunks as the game generates them: structure starts first, their pieces once a chunk is full ------------

    /** How far, in chunks, a structure reaches from the chunk of its start, as the game's references do. */
    private static final int STRUCTURE_REACH = 8;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Set<Long> started = new HashSet<>();
    private final Set<Long> full = new HashSet<>();
    private final StructureManager structureManager = new StructureManager();

    @Override
    public ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL);
    }

    /** The chunk with its structure starts; a full chunk also holds the pieces of every start that reaches it. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status) {
        ChunkPos pos = new ChunkPos(x, z);
        LevelChunk chunk = chunk(pos);
        if (started.add(pos.toLong())) createStarts(chunk, pos);
        if (status == ChunkStatus.FULL && full.add(pos.toLong())) {
            // Every start that may reach this chunk is made first, so each places its part here.
            for (StructureSet set : structureSets()) {
                RandomSpreadStructurePlacement placement = (RandomSpreadStructurePlacement) set.placement();
                int spacing = placement.spacing();
                for (int rx = Math.floorDiv(x - STRUCTURE_REACH, spacing); rx <= Math.floorDiv(x + STRUCTURE_REACH, spacing); rx++) {
                    for (int rz = Math.floorDiv(z - STRUCTURE_REACH, spacing); rz <= Math.floorDiv(z + STRUCTURE_REACH, spacing); rz++) {
                        ChunkPos start = placement.getPotentialStructureChunk(getSeed(), rx * spacing, rz * spacing);
                        if (Math.abs(start.x - x) <= STRUCTURE_REACH && Math.abs(start.z - z) <= STRUCTURE_REACH) {
                            getChunk(start.x, start.z, ChunkStatus.STRUCTURE_STARTS);
                        }
                    }
                }
            }
            // The chunk is decorated as the game does it, through a region over it and its neighbours.
            WorldGenRegion region = new WorldGenRegion(this, pos);
            BoundingBox box = new BoundingBox(pos.getMinBlockX(), getMinBuildHeight(), pos.getMinBlockZ(),
                    pos.getMinBlockX() + 15, getMaxBuildHeight() - 1, pos.getMinBlockZ() + 15);
            chunk.getAllReferences().forEach((structure, references) -> references.forEach((long reference) -> {
                StructureStart start = chunk(new ChunkPos(reference)).getStartForStructure(structure);
                if (start != null && start.isValid()) {
                    start.placeInChunk(region, structureManager, chunkSource.getGenerator(),
                            RandomSource.create(getSeed() ^ pos.toLong()), box, pos);
                }
            }));
            placeFeatures(region, pos);
        }
        return chunk;
    }

    /** The chunks held at full status are loaded: those around players, and those asked for since. */
    @Override
    public boolean hasChunk(int x, int z) {
        return full.contains(new ChunkPos(x, z).toLong());
    }

    /** The chunk at {@code x}, {@code z} when the level holds it at full status, or null. */
    @Nullable
    LevelChunk loadedChunk(int x, int z) {
        return hasChunk(x, z) ? chunk(new ChunkPos(x, z)) : null;
    }

    /** The chunk kept for {@code pos}: its block entities are the level's in it. */
    LevelChunk chunk(ChunkPos pos) {
        return chunks.computeIfAbsent(pos.toLong(), key -> new LevelChunk(Map.of()) {
            @Override
            public Map<BlockPos, BlockEntity> getBlockEntities() {
                return blockEntitiesIn(pos);
            }

            @Override
            public void removeBlockEntity(BlockPos at) {
                dropBlockEntity(at);
            }
        });
    }

    private List<StructureSet> structureSets() {
        var registry = registryAccess().registryOrThrow(Registries.STRUCTURE_SET);
        return registry.registryKeySet().stream().map(registry::get).toList();
    }

    /**
     * For each structure set whose placement picks this chunk, one of its structures (drawn by weight) runs its own
     * search here; a valid start stays on the chunk and every chunk its box covers gets a reference to it.
     */
    private void createStarts(LevelChunk chunk, ChunkPos pos) {
        for (StructureSet set : structureSets()) {
            if (!((RandomSpreadStructurePlacement) set.placement()).getPotentialStructureChunk(getSeed(), pos.x, pos.z)
                    .equals(pos) || set.structures().isEmpty()) continue;
            RandomSource random = RandomSource.create(getSeed() ^ pos.toLong());
            int draw = random.nextInt(set.structures().stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum());
            StructureSet.StructureSelectionEntry picked = set.structures().getFirst();
            for (StructureSet.StructureSelectionEntry entry : set.structures()) {
                picked = entry;
                if ((draw -= entry.weight()) < 0) break;
            }
            Structure structure = picked.structure().value();
            StructureStart start = structure.generate(registryAccess(), chunkSource.getGenerator(),
                    chunkSource.getGenerator().getBiomeSource(), chunkSource.randomState(), structureTemplates,
                    getSeed(), pos, 0, this, structure.biomes()::contains);
            if (!start.isValid()) continue;
            chunk.setStartForStructure(structure, start);
            BoundingBox box = start.getBoundingBox();
            for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
                for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                    chunk(new ChunkPos(cx, cz)).addReferenceForStructure(structure, pos.toLong());
                }
            }
        }
    }

    /** The features the data pack's Forge {@code add_features} modifiers add to the chunk's biome, each placed once. */
    private void placeFeatures(WorldGenRegion region, ChunkPos pos) {
        BlockPos corner = new BlockPos(pos.getMinBlockX(), 0, pos.getMinBlockZ());
        Holder<Biome> biome = getBiome(corner);
        var modifiers = registryAccess().registryOrThrow(ForgeRegistries.Keys.BIOME_MODIFIERS);
        RandomSource random = RandomSource.create(getSeed() ^ pos.toLong() ^ 0x5DEECE66DL);
        for (var key : modifiers.registryKeySet()) {
            if (modifiers.get(key) instanceof ForgeBiomeModifiers.AddFeaturesBiomeModifier features
                    && features.biomes().contains(biome)) {
                features.features().forEach(feature ->
                        feature.value().place(region, chunkSource.getGenerator(), random, corner));
            }
        }
    }
}
