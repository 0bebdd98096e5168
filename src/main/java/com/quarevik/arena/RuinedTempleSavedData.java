/*
 * Keeps a per-level saved registry of temple records, keyed by dimension id and packed entry
 * position, stored under FILE_ID. get loads or creates the instance through FACTORY, register adds
 * a record only when its key is free, and save and load convert the map to and from a list of
 * compound tags. Callers mutate TempleRecord objects in place, and the record mutators never mark
 * the data dirty, so a caller must call markDirty after a change or it may not be written.
 */
package com.quarevik.arena;

import com.quarevik.worldgen.TempleLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.saveddata.SavedData;

/** Durable registry of generated ruined temples and their one-way boss encounter state. */
public final class RuinedTempleSavedData extends SavedData {
    public static final String FILE_ID = "bestiary_unbound_ruined_temple_encounters";
    private static final String TEMPLES_TAG = "Temples";
    /**
     * The null third argument gives the factory no data fixer type.
     */
    private static final Factory<RuinedTempleSavedData> FACTORY = new Factory<>(
            RuinedTempleSavedData::new, RuinedTempleSavedData::load, null);

    /**
     * LinkedHashMap keeps insertion order, so status listings and the saved list follow the order
     * records were added or loaded.
     */
    private final Map<String, TempleRecord> temples = new LinkedHashMap<>();

    public static RuinedTempleSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, FILE_ID);
    }

    RuinedTempleSavedData() {
    }

    /**
     * Entries that TempleRecord.load rejects are dropped, and when two entries share a key the
     * later one replaces the earlier.
     */
    static RuinedTempleSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        RuinedTempleSavedData data = new RuinedTempleSavedData();
        ListTag list = tag.getList(TEMPLES_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            TempleRecord record = TempleRecord.load(list.getCompound(i));
            if (record != null) {
                data.temples.put(record.key(), record);
            }
        }
        return data;
    }

    /** Registers metadata only. This never enumerates, clears, rebuilds, or scans the structure footprint. */
    public TempleRecord register(ResourceKey<Level> dimension, BlockPos entry, Rotation rotation) {
        return register(dimension, entry, rotation, 1);
    }

    /**
     * First registration wins: an existing record at this key is returned unchanged even when
     * rotation or version differ, and nothing is marked dirty; callers detect this by comparing
     * the returned version. A null rotation is stored as NONE, while a null dimension or entry
     * throws.
     */
    public TempleRecord register(ResourceKey<Level> dimension, BlockPos entry, Rotation rotation, int layoutVersion) {
        if (dimension == null || entry == null) {
            throw new IllegalArgumentException("temple dimension and entry are required");
        }
        Rotation normalizedRotation = rotation == null ? Rotation.NONE : rotation;
        String key = TempleRecord.key(dimension, entry);
        TempleRecord existing = temples.get(key);
        if (existing != null) {
            return existing;
        }
        TempleRecord created = new TempleRecord(dimension.location().toString(), entry,
                normalizedRotation, false, null, layoutVersion);
        temples.put(key, created);
        setDirty();
        return created;
    }

    /** Overload that registers the entry without rotation. */
    public TempleRecord register(ResourceKey<Level> dimension, BlockPos entry) {
        return register(dimension, entry, Rotation.NONE);
    }

    /**
     * Returns a new list matched by dimension id string, in map order; a null dimension yields an
     * empty list.
     */
    public List<TempleRecord> inDimension(ResourceKey<Level> dimension) {
        List<TempleRecord> result = new ArrayList<>();
        if (dimension == null) {
            return result;
        }
        String dimensionId = dimension.location().toString();
        for (TempleRecord record : temples.values()) {
            if (record.dimensionId().equals(dimensionId)) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * The copy is unmodifiable, but its records are the live objects from the map.
     */
    public List<TempleRecord> all() {
        return List.copyOf(temples.values());
    }

    /** Marks the saved data as changed after a record was mutated. */
    public void markDirty() {
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        temples.values().forEach(record -> list.add(record.save(new CompoundTag())));
        tag.put(TEMPLES_TAG, list);
        return tag;
    }

    /**
     * The claim flag lives in an ArenaTriggerGate while the boss UUID is held here; preludeTicks
     * is -1 until armed and then stays within 0..48, and crystalCursor only grows.
     */
    public static final class TempleRecord {
        private final String dimensionId;
        private final BlockPos entry;
        private Rotation rotation;
        private final ArenaTriggerGate triggerGate;
        private UUID bossUuid;
        private final int layoutVersion;
        private int preludeTicks = -1;
        private int crystalCursor;

        private TempleRecord(String dimensionId, BlockPos entry, Rotation rotation, boolean claimed,
                             UUID bossUuid, int layoutVersion) {
            this.dimensionId = dimensionId;
            this.entry = entry.immutable();
            this.rotation = rotation == null ? Rotation.NONE : rotation;
            this.triggerGate = new ArenaTriggerGate(claimed);
            this.bossUuid = bossUuid;
            this.layoutVersion = TempleLayout.normalizeVersion(layoutVersion);
        }

        public int layoutVersion() { return layoutVersion; }
        public int preludeTicks() { return preludeTicks; }
        public int crystalCursor() { return crystalCursor; }

        /**
         * Returns true only once per record, refusing non-sanctuary layouts, claimed records and
         * any prelude already at 0 or more.
         */
        public boolean armPrelude() {
            if (!TempleLayout.isSanctuary(layoutVersion) || claimed() || preludeTicks >= 0) {
                return false;
            }
            preludeTicks = 0;
            return true;
        }

        /**
         * Saturates at 48: 47 becomes 48 and 48 stays 48.
         */
        public void advancePrelude() {
            preludeTicks = Math.min(48, preludeTicks + 1);
        }

        /**
         * Never moves backwards: with the cursor at 5, next = 3 leaves 5 and next = 8 sets 8.
         */
        public void advanceCrystalCursor(int next) {
            crystalCursor = Math.max(crystalCursor, next);
        }

        public String dimensionId() { return dimensionId; }
        public BlockPos entry() { return entry; }
        public Rotation rotation() { return rotation; }
        public boolean claimed() { return triggerGate.claimed(); }
        public UUID bossUuid() { return bossUuid; }

        /**
         * A null UUID, or one different from an already reserved boss, is refused before the gate
         * is touched; the UUID is stored only after tryClaim succeeds, so a failed gate leaves
         * bossUuid as it was.
         */
        public synchronized boolean claim(UUID bossUuid) {
            if (bossUuid == null || (this.bossUuid != null && !this.bossUuid.equals(bossUuid))) {
                return false;
            }
            if (!triggerGate.tryClaim()) {
                return false;
            }
            this.bossUuid = bossUuid;
            return true;
        }

        /** Adopts an existing boss UUID and claims the gate if it is not claimed yet. */
        public synchronized boolean reconcileExistingBoss(UUID existingBossUuid) {
            if (existingBossUuid == null || (bossUuid != null && !bossUuid.equals(existingBossUuid))) {
                return false;
            }
            boolean changed = false;
            if (bossUuid == null) {
                bossUuid = existingBossUuid;
                changed = true;
            }
            if (!triggerGate.claimed()) {
                changed |= triggerGate.tryClaim();
            }
            return changed;
        }

        /** Clears an unclaimed boss reservation; a completed claim is left untouched. */
        public synchronized boolean clearUnclaimedBoss() {
            if (claimed() || bossUuid == null) {
                return false;
            }
            bossUuid = null;
            return true;
        }

        private String key() {
            return key(dimensionId, entry);
        }

        private static String key(ResourceKey<Level> dimension, BlockPos entry) {
            return key(dimension.location().toString(), entry);
        }

        /**
         * Gives dimension id, @, then BlockPos.asLong; position 0,0,0 in minecraft:overworld gives
         * "minecraft:overworld@0". register and load build the same key, so the duplicate check
         * holds across restarts.
         */
        private static String key(String dimensionId, BlockPos entry) {
            return dimensionId + "@" + entry.asLong();
        }

        private CompoundTag save(CompoundTag tag) {
            tag.putString("Dimension", dimensionId);
            tag.putLong("Entry", entry.asLong());
            tag.putString("Rotation", rotation.name());
            tag.putBoolean("Claimed", claimed());
            tag.putInt("LayoutVersion", layoutVersion);
            tag.putInt("PreludeTicks", preludeTicks);
            tag.putInt("CrystalCursor", crystalCursor);
            if (bossUuid != null) {
                tag.putUUID("Boss", bossUuid);
            }
            return tag;
        }

        /**
         * Returns null when the dimension is blank or Entry is not a long. A missing LayoutVersion
         * reads as 0 before normalizeVersion, preludeTicks is clamped into -1..48 with -1 when
         * absent, and a negative crystal cursor becomes 0.
         */
        private static TempleRecord load(CompoundTag tag) {
            String dimension = tag.getString("Dimension");
            if (dimension.isBlank() || !tag.contains("Entry", Tag.TAG_LONG)) {
                return null;
            }
            Rotation rotation = parseRotation(tag.getString("Rotation"));
            UUID boss = tag.hasUUID("Boss") ? tag.getUUID("Boss") : null;
            TempleRecord record = new TempleRecord(dimension, BlockPos.of(tag.getLong("Entry")),
                    rotation, tag.getBoolean("Claimed"), boss, tag.getInt("LayoutVersion"));
            record.preludeTicks = tag.contains("PreludeTicks", Tag.TAG_ANY_NUMERIC)
                    ? Math.max(-1, Math.min(48, tag.getInt("PreludeTicks"))) : -1;
            record.crystalCursor = Math.max(0, tag.getInt("CrystalCursor"));
            return record;
        }

        /**
         * Reverses save's enum name; blank or unknown names fall back to NONE instead of failing
         * the load.
         */
        private static Rotation parseRotation(String encoded) {
            if (encoded == null || encoded.isBlank()) {
                return Rotation.NONE;
            }
            try {
                return Rotation.valueOf(encoded.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return Rotation.NONE;
            }
        }
    }
}
