/*
 * Runs structure surveys for players across server ticks and then swaps the item that started each
 * survey for an explorer map marking what was found. begin queues one Job per player UUID in a
 * shared map. Each server tick takes jobs out in turn, runs a few steps within a shared time
 * budget, and puts unfinished jobs back. A Job builds its list of candidate chunks once, from the
 * structure set's random-spread placement, with the nearest first. Each step tests one candidate:
 * it predicts a structure start, confirms it by loading the chunk to STRUCTURE_STARTS, and takes
 * the first piece that gives a marker.
 */
package com.quarevik.worldgen;

import com.quarevik.QuareVik;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Finds a real placed structure piece and charts its marker on an explorer map.
 *
 * <p>Structure generation is throttled in per-player tick jobs so a survey
 * never synchronously forces a large chunk radius on the server thread.</p>
 */
@Mod.EventBusSubscriber(modid = "bestiary_unbound")
public final class CrystalMineMapSearch {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Insertion order matters: tick removes each job and re-puts unfinished ones, which moves them
     * to the end, so jobs skipped when the budget runs out go first on the next tick.
     */
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();
    /**
     * A radius of 48 regions gives (2*48+1)^2 = 9409 candidate chunks per job.
     */
    private static final int REGION_RADIUS = 48;

    private CrystalMineMapSearch() {
    }

    public enum Destination {
        CRYSTAL_MINE("ruined_temple", "crystal_mine", "CrystalMineEntry"),
        DRAKE_NEST("drake_nest", "drake_nest", "DrakeNestEntry");

        final String structureId;
        final String mapId;
        final String entryKey;

        Destination(String structureId, String mapId, String entryKey) {
            this.structureId = structureId;
            this.mapId = mapId;
            this.entryKey = entryKey;
        }

        /**
         * Returns null for pieces of any other type, and the step's non-null filter then skips
         * them.
         */
        BlockPos marker(StructurePiece piece) {
            return switch (this) {
                case CRYSTAL_MINE -> piece instanceof TemplePiece temple ? temple.entry() : null;
                case DRAKE_NEST -> piece instanceof DrakeNestPiece nest ? nest.center() : null;
            };
        }
    }

    public static void begin(ServerPlayer player, ItemStack source) {
        begin(player, source, Destination.CRYSTAL_MINE);
    }

    /**
     * While a player already has a job, another call only repeats the searching message; the new
     * source stack is ignored.
     */
    public static void begin(ServerPlayer player, ItemStack source, Destination destination) {
        if (player.level().dimension() != Level.OVERWORLD) {
            message(player, "overworld", destination);
            return;
        }
        if (JOBS.containsKey(player.getUUID())) {
            message(player, "searching", destination);
            return;
        }
        JOBS.put(player.getUUID(), new Job(player, source, destination));
        message(player, "searching", destination);
    }

    /**
     * For DRAKE_NEST, the searching and ready keys send nothing, and other keys go to chat under
     * drake_map keys. For the crystal mine, keys go to the action bar, and an unmapped key throws.
     */
    private static void message(ServerPlayer player, String key, Destination destination) {
        if (destination == Destination.DRAKE_NEST) {
            if (!key.equals("searching") && !key.equals("ready")) {
                player.sendSystemMessage(Component.translatable("message.bestiary_unbound.drake_map." + key));
            }
            return;
        }
        player.displayClientMessage(Component.translatable(switch (key) {
            case "overworld" -> "message.bestiary_unbound.map.overworld";
            case "searching" -> "message.bestiary_unbound.map.searching";
            case "failed" -> "message.bestiary_unbound.map.failed";
            case "not_found" -> "message.bestiary_unbound.map.not_found";
            case "ready" -> "message.bestiary_unbound.map.ready";
            default -> throw new IllegalArgumentException("Unknown survey message: " + key);
        }), true);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops jobs bound to the stopped server so they do not keep its ServerLevel references.
        JOBS.values().removeIf(job -> job.level.getServer() == event.getServer());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent.Post event) {
        // Surveys pause while the tick rate manager is not running normally, such as when ticking
        // is frozen.
        if (JOBS.isEmpty() || !event.getServer().tickRateManager().runsNormally()) {
            return;
        }
        // One budget of 4,000,000 ns (4 ms) is shared by every job this tick, not given to each
        // job.
        long deadline = System.nanoTime() + 4_000_000L;
        // Iterates over a copy of the keys because the loop removes and re-puts entries in JOBS.
        for (UUID id : new ArrayList<>(JOBS.keySet())) {
            Job job = JOBS.remove(id);
            if (job == null) {
                continue;
            }
            // A job from another server is put back unchanged, which moves it to the end of the
            // order.
            if (job.level.getServer() != event.getServer()) {
                JOBS.put(id, job);
                continue;
            }
            boolean done = false;
            try {
                // Each step checks one candidate, so a job advances at most eight candidates per
                // tick and fewer once the deadline passes.
                for (int i = 0; i < 8; i++) {
                    if (job.step()) {
                        done = true;
                        break;
                    }
                    if (System.nanoTime() >= deadline) {
                        break;
                    }
                }
            } catch (RuntimeException ex) {
                // Any runtime failure in a step ends the job; the owner gets the failed message
                // only if online.
                LOGGER.warn("Structure map survey failed: {}", job.destination, ex);
                if (job.player() != null) {
                    message(job.player(), "failed", job.destination);
                }
                done = true;
            }
            if (!done) {
                JOBS.put(id, job);
            }
            // Once the budget is spent, the remaining jobs stay in the map untouched and keep
            // their place.
            if (System.nanoTime() >= deadline) {
                break;
            }
        }
    }

    public static ItemStack chart(ServerLevel level, BlockPos entry) {
        return chart(level, entry, Destination.CRYSTAL_MINE);
    }

    public static ItemStack chart(ServerLevel level, BlockPos entry, Destination destination) {
        // The map is centred on the marker's X and Z at scale 2, with position tracking and
        // unlimited tracking on.
        ItemStack map = MapItem.create(level, entry.getX(), entry.getZ(), (byte) 2, true, true);
        MapItem.renderBiomePreviewMap(level, map);
        MapItemSavedData.addTargetDecoration(map, entry, destination.mapId, MapDecorationTypes.RED_X);
        String name = "item.bestiary_unbound." + destination.mapId + "_explorer_map";
        map.set(DataComponents.CUSTOM_NAME, Component.translatable(name));
        map.set(DataComponents.LORE,
                new ItemLore(List.of(Component.translatable(name + ".desc"))));
        CompoundTag data = new CompoundTag();
        // Stores the marker as a packed BlockPos long under the destination's own key, so the two
        // destinations use separate keys.
        data.putLong(destination.entryKey, entry.asLong());
        map.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return map;
    }

    private static final class Job {
        final ServerLevel level;
        final UUID owner;
        final ItemStack source;
        final Destination destination;
        final Structure structure;
        final List<ChunkPos> candidates = new ArrayList<>();
        /**
         * Index of the next candidate to test; each step that gets past the early checks advances
         * it by one.
         */
        int index;

        Job(ServerPlayer player, ItemStack source, Destination destination) {
            this.level = player.serverLevel();
            this.owner = player.getUUID();
            this.source = source;
            this.destination = destination;
            this.structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                    .get(ResourceKey.create(Registries.STRUCTURE,
                            QuareVik.id(destination.structureId)));
            StructureSet structureSet = level.registryAccess()
                    .registryOrThrow(Registries.STRUCTURE_SET)
                    .get(QuareVik.id(destination.structureId));
            // The set is looked up by the same id as the structure, and its placement must be a
            // RandomSpreadStructurePlacement for this cast.
            var placement = (RandomSpreadStructurePlacement) structureSet.placement();
            ChunkPos origin = player.chunkPosition();
            int spacing = placement.spacing();
            // floorDiv rounds toward negative infinity, so with spacing 32 chunk -1 is in region
            // -1, not 0.
            int regionX = Math.floorDiv(origin.x, spacing);
            int regionZ = Math.floorDiv(origin.z, spacing);
            for (int x = -REGION_RADIUS; x <= REGION_RADIUS; x++) {
                for (int z = -REGION_RADIUS; z <= REGION_RADIUS; z++) {
                    // Each region's corner chunk yields that region's one potential start chunk
                    // for this seed.
                    candidates.add(placement.getPotentialStructureChunk(level.getSeed(),
                            (regionX + x) * spacing, (regionZ + z) * spacing));
                }
            }
            // Survey the nearest candidate chunks first.
            candidates.sort(Comparator.comparingLong(p -> {
                // Long arithmetic keeps squared distances from overflowing int when sorting.
                long dx = p.x - origin.x;
                long dz = p.z - origin.z;
                return dx * dx + dz * dz;
            }));
        }

        ServerPlayer player() {
            // Looks the owner up by UUID on each call, so it is null while offline and finds the
            // player again after they rejoin.
            return level.getServer().getPlayerList().getPlayer(owner);
        }

        boolean step() {
            ServerPlayer player = player();
            if (player == null || player.serverLevel() != level) {
                // Drop the job once the player is gone or has left the level.
                return true;
            }
            // Finds the source by identity (==), so the job ends quietly once that exact stack
            // object is no longer in the inventory.
            int slot = -1;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                if (player.getInventory().getItem(i) == source) {
                    slot = i;
                    break;
                }
            }
            if (slot < 0) {
                return true;
            }
            // All candidates were tested without finding a marker, so the survey ends as not
            // found.
            if (index >= candidates.size()) {
                message(player, "not_found", destination);
                return true;
            }
            // Repeats the searching message at index 0, 64, 128 and so on, about every eight ticks
            // at full speed.
            if (index % 64 == 0) {
                message(player, "searching", destination);
            }
            ChunkPos chunk = candidates.get(index++);
            ChunkGenerator generator = level.getChunkSource().getGenerator();
            // Predicts a start from the generator and the biome check without loading the chunk,
            // which rules out most candidates cheaply.
            StructureStart predicted = structure.generate(level.registryAccess(),
                    generator, generator.getBiomeSource(), level.getChunkSource().randomState(),
                    level.getStructureManager(), level.getSeed(), chunk, 0, level, structure.biomes()::contains);
            if (!predicted.isValid()) {
                return false;
            }
            // Exercise the normal loading/start path for real structures instead of trusting prediction alone.
            StructureStart actual = level.getChunk(chunk.x, chunk.z, ChunkStatus.STRUCTURE_STARTS)
                    .getStartForStructure(structure);
            // A chunk whose loaded start is missing or invalid is skipped even if the prediction
            // was valid.
            if (actual == null || !actual.isValid()) {
                return false;
            }
            // Takes the first piece, in the start's piece order, whose marker is not null.
            Optional<BlockPos> entry = actual.getPieces().stream()
                    .map(destination::marker)
                    .filter(Objects::nonNull).findFirst();
            if (entry.isEmpty()) {
                return false;
            }
            // Puts the map into the slot where the source stack was found, replacing it.
            player.getInventory().setItem(slot, chart(level, entry.get(), destination));
            player.getInventory().setChanged();
            message(player, "ready", destination);
            return true;
        }
    }
}
