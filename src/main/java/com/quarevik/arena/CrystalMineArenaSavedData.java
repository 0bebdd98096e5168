/*
 * Keeps a world-saved registry of crystal mine arenas in the level's data storage under FILE_ID.
 * Records are keyed by dimension id plus packed origin, so registering the same place twice
 * returns the existing record. The LinkedHashMap keeps registration order, and because save writes
 * in that order and load reinserts in it, the order survives reloads. Each record carries a claim
 * gate and an optional boss UUID. A record has no link back to this container, so code that claims
 * a record must call markDirty for the change to be written.
 */
package com.quarevik.arena;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class CrystalMineArenaSavedData extends SavedData {
    public static final String FILE_ID = "bestiary_unbound_crystal_mine_arenas";
    private static final String ARENAS_TAG = "Arenas";
    /**
     * The factory builds an empty instance when no saved file exists, and uses load when one does.
     */
    private static final SavedData.Factory<CrystalMineArenaSavedData> FACTORY = new SavedData.Factory<>(
            CrystalMineArenaSavedData::new, CrystalMineArenaSavedData::load, null);

    /**
     * Keys take the form "<dimension id>@<packed origin>", for example "minecraft:overworld@"
     * followed by BlockPos.asLong of the origin.
     */
    private final Map<String, ArenaRecord> arenas = new LinkedHashMap<>();

    public static CrystalMineArenaSavedData get(ServerLevel level) {
        // computeIfAbsent returns the cached instance if there is one. Otherwise it loads the file
        // or creates an empty instance.
        return level.getDataStorage().computeIfAbsent(FACTORY, FILE_ID);
    }

    private CrystalMineArenaSavedData() {}

    private static CrystalMineArenaSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        CrystalMineArenaSavedData data = new CrystalMineArenaSavedData();
        // Type id 10 selects compound entries, so a list stored with any other element type reads
        // as empty.
        ListTag listTag = tag.getList(ARENAS_TAG, 10);
        for (int i = 0; i < listTag.size(); i++) {
            ArenaRecord arena = ArenaRecord.load(listTag.getCompound(i));
            // If two saved entries share a key, the later one replaces the earlier.
            data.arenas.put(arena.key(), arena);
        }
        return data;
    }

    /**
     * Returns the existing record unchanged, without marking dirty, when the place is already
     * registered. A new record starts unclaimed with no boss and does mark the data dirty.
     */
    public ArenaRecord register(ResourceKey<Level> dimensionKey, BlockPos origin) {
        String key = ArenaRecord.key(dimensionKey, origin);
        ArenaRecord existing = arenas.get(key);
        if (existing != null) return existing;

        ArenaRecord arena = new ArenaRecord(dimensionKey.location().toString(), origin);
        arenas.put(key, arena);
        setDirty();
        return arena;
    }

    /**
     * Scans every record and compares string dimension ids. It returns a new mutable list in
     * registration order, which is empty when nothing matches.
     */
    public List<ArenaRecord> inDimension(ResourceKey<Level> dimensionKey) {
        List<ArenaRecord> result = new ArrayList<>();
        String dimensionId = dimensionKey.location().toString();
        for (ArenaRecord arena : arenas.values()) {
            if (arena.dimensionId().equals(dimensionId)) result.add(arena);
        }
        return result;
    }

    /** Immutable snapshot of all arena records. */
    public List<ArenaRecord> all() {
        // The list itself is immutable, but the records in it are the same mutable objects held in
        // the map.
        return List.copyOf(arenas.values());
    }

    /** Marks the data dirty after a record was changed from outside this class. */
    public void markDirty() {
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag listTag = new ListTag();
        arenas.values().forEach(arena -> listTag.add(arena.save(new CompoundTag())));
        tag.put(ARENAS_TAG, listTag);
        return tag;
    }

    /**
     * Holds one arena. Dimension and origin are fixed for its lifetime, the claimed flag lives in
     * ArenaTriggerGate, and the boss UUID changes only through a successful claim.
     */
    public static final class ArenaRecord {
        private final String dimensionId;
        private final BlockPos origin;
        private final ArenaTriggerGate triggerGate;
        private @Nullable UUID bossUuid;

        private ArenaRecord(String dimensionId, BlockPos origin) {
            this(dimensionId, origin, false, null);
        }

        private ArenaRecord(String dimensionId, BlockPos origin, boolean claimed, @Nullable UUID bossUuid) {
            this.dimensionId = dimensionId;
            // immutable() keeps a mutable BlockPos passed in by a caller from later shifting the
            // stored origin and its key.
            this.origin = origin.immutable();
            this.triggerGate = new ArenaTriggerGate(claimed);
            this.bossUuid = bossUuid;
        }

        public String dimensionId() {
            return dimensionId;
        }

        public BlockPos origin() {
            return origin;
        }

        public boolean claimed() {
            return triggerGate.claimed();
        }

        public @Nullable UUID bossUuid() {
            return bossUuid;
        }

        /**
         * The boss UUID is recorded only when the gate grants the claim. This does not mark the
         * container dirty; the caller must call markDirty.
         */
        public boolean claim(UUID bossUuid) {
            if (!triggerGate.tryClaim()) return false;
            this.bossUuid = bossUuid;
            return true;
        }

        /** True when the position lies in the trigger box on the arena's entry route. */
        public boolean isInsideTrigger(BlockPos playerPos) {
            // The trigger box is centred 36 blocks east of the origin. For origin (100,64,200) it
            // spans x 126..146, z 201..210 and y 65..73, which is 21 by 10 by 9 blocks.
            int routeX = origin.getX() + 36;
            int deltaX = Math.abs(playerPos.getX() - routeX);
            int deltaZ = playerPos.getZ() - origin.getZ();
            return deltaX <= 10
                    && deltaZ >= 1
                    && deltaZ <= 10
                    && playerPos.getY() >= origin.getY() + 1
                    && playerPos.getY() <= origin.getY() + 9;
        }

        private String key() {
            return key(dimensionId, origin);
        }

        private static String key(ResourceKey<Level> dimensionKey, BlockPos origin) {
            return key(dimensionKey.location().toString(), origin);
        }

        private static String key(String dimensionId, BlockPos origin) {
            // asLong packs all three coordinates into one long, so each dimension and position
            // pair maps to one key.
            return dimensionId + "@" + origin.asLong();
        }

        private CompoundTag save(CompoundTag tag) {
            tag.putString("Dimension", dimensionId);
            tag.putLong("Origin", origin.asLong());
            tag.putBoolean("Claimed", claimed());
            // A null boss is left out of the tag, and load reads that absence back as null.
            if (bossUuid != null) tag.putUUID("Boss", bossUuid);
            return tag;
        }

        private static ArenaRecord load(CompoundTag tag) {
            UUID bossUuid = tag.hasUUID("Boss") ? tag.getUUID("Boss") : null;
            return new ArenaRecord(
                    tag.getString("Dimension"),
                    BlockPos.of(tag.getLong("Origin")),
                    tag.getBoolean("Claimed"),
                    bossUuid);
        }
    }
}
