/*
 * Keeps a per-level record of quarry sites, keyed by each centre's packed block position, and
 * stores it in the level's saved-data file. Callers obtain the single instance through get, add
 * sites with register, look them up with at or entries, and move each Entry through its phase
 * counter with arm and then commitBoss. Any change that goes through register calls setDirty so
 * the next save writes the list. load and save mirror each other field for field under the
 * "Quarries" list tag.
 */
package com.quarevik.arena;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.saveddata.SavedData;

public final class FreshQuarrySavedData extends SavedData {
    public static final String FILE_ID = "bestiary_unbound_fresh_quarries";

    /**
     * The constructor creates an empty store for new worlds and load rebuilds one from disk; no
     * data-fixer type is supplied.
     */
    private static final Factory<FreshQuarrySavedData> FACTORY = new Factory<>(
            FreshQuarrySavedData::new,
            FreshQuarrySavedData::load,
            null
    );

    /**
     * LinkedHashMap keeps insertion order, so entries() and save list sites in the order they were
     * first registered or loaded.
     */
    private final Map<Long, Entry> records = new LinkedHashMap<>();

    public static FreshQuarrySavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, FILE_ID);
    }

    public Collection<Entry> entries() {
        return records.values();
    }

    /**
     * An existing site is kept as it is and the rotation argument is then ignored, yet setDirty
     * still runs on every call.
     */
    public Entry register(BlockPos center, Rotation rotation) {
        Entry entry = records.computeIfAbsent(center.asLong(), key -> new Entry(center, rotation));
        setDirty();
        return entry;
    }

    public Entry at(BlockPos center) {
        return records.get(center.asLong());
    }

    /**
     * Accepts y from 0 to 4 inclusive and a horizontal distance of at most 18 blocks, since 18
     * squared is 324; for example x=10, z=15 gives 325 and is rejected.
     */
    static boolean insideTrigger(double x, double y, double z) {
        return y >= 0.0D && y <= 4.0D && x * x + z * z <= 324.0D;
    }

    static FreshQuarrySavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        FreshQuarrySavedData data = new FreshQuarrySavedData();
        ListTag list = tag.getList("Quarries", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag quarryTag = list.getCompound(i);
            // Records without a long "Center" are dropped.
            if (!quarryTag.contains("Center", Tag.TAG_LONG)) continue;
            Rotation rotation;
            try {
                // An unrecognised rotation name falls back to NONE rather than failing the whole
                // load.
                rotation = Rotation.valueOf(quarryTag.getString("Rotation"));
            } catch (IllegalArgumentException exception) {
                rotation = Rotation.NONE;
            }
            Entry entry = new Entry(BlockPos.of(quarryTag.getLong("Center")), rotation);
            // Phase is clamped to 0..3 and prelude ticks to at least 0, so a stored phase of 7
            // loads as 3.
            entry.phase = Math.max(0, Math.min(3, quarryTag.getInt("Phase")));
            entry.preludeTicks = Math.max(0, quarryTag.getInt("PreludeTicks"));
            entry.shattered = quarryTag.getBoolean("Shattered");
            entry.boss = quarryTag.hasUUID("Boss") ? quarryTag.getUUID("Boss") : null;
            // If two records share a centre, the later one replaces the earlier.
            data.records.put(entry.center.asLong(), entry);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Entry entry : records.values()) {
            CompoundTag quarryTag = new CompoundTag();
            quarryTag.putLong("Center", entry.center.asLong());
            quarryTag.putString("Rotation", entry.rotation.name());
            quarryTag.putInt("Phase", entry.phase);
            quarryTag.putInt("PreludeTicks", entry.preludeTicks);
            quarryTag.putBoolean("Shattered", entry.shattered);
            if (entry.boss != null) quarryTag.putUUID("Boss", entry.boss);
            list.add(quarryTag);
        }
        tag.put("Quarries", list);
        return tag;
    }

    public static final class Entry {
        public final BlockPos center;
        public final Rotation rotation;
        public int phase;
        public int preludeTicks;
        public UUID boss;
        public boolean shattered;

        Entry(BlockPos center, Rotation rotation) {
            this.center = center.immutable();
            this.rotation = rotation;
        }

        /**
         * Only the first call from phase 0 succeeds and moves the entry to phase 1.
         */
        public boolean arm() {
            if (phase != 0) return false;
            phase = 1;
            return true;
        }

        /**
         * Binds a boss only in phase 1 and only once, then advances to phase 2; a null UUID
         * changes nothing.
         */
        public boolean commitBoss(UUID uuid) {
            if (uuid == null || phase != 1 || boss != null) return false;
            boss = uuid;
            phase = 2;
            return true;
        }

        /**
         * Built from the centre, e.g. (10, 64, -5) gives "fresh_quarry_10_64_-5".
         */
        public String bossTag() {
            return "fresh_quarry_" + center.getX() + "_" + center.getY() + "_" + center.getZ();
        }
    }
}
