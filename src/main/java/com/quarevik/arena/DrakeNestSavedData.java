/*
 * Keeps a per-level map of drake nests keyed by packed structure origin. Each nest holds its
 * rotation and a mutable DrakeNestState, and the map is saved as an NBT list under "Nests". State
 * changes happen inside DrakeNestState, so callers must call setDirty themselves, as
 * DrakeNestEncounters does after each change that reports true.
 */
package com.quarevik.arena;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists drake nests keyed by structure origin.
 */
public final class DrakeNestSavedData extends SavedData {
    private static final String FILE_ID = "bestiary_unbound_drake_nests";

    private static final SavedData.Factory<DrakeNestSavedData> FACTORY = new SavedData.Factory<>(
            DrakeNestSavedData::new,
            DrakeNestSavedData::load,
            null);

    /**
     * Keyed by origin.asLong(). Insertion order is kept through save and load.
     */
    private final Map<Long, Nest> nests = new LinkedHashMap<>();

    public static DrakeNestSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, FILE_ID);
    }

    /**
     * A known origin returns the existing nest and ignores the rotation passed in.
     */
    public Nest register(BlockPos origin, Rotation rotation) {
        Nest existing = nests.get(origin.asLong());
        if (existing != null) return existing;

        Nest nest = new Nest(origin.immutable(), rotation, new DrakeNestState());
        nests.put(origin.asLong(), nest);
        setDirty();
        return nest;
    }

    public Collection<Nest> nests() {
        // Returns the map's live values view, not a copy.
        return nests.values();
    }

    public record Nest(BlockPos origin, Rotation rotation, DrakeNestState state) {
        public BlockPos center() {
            // Rotates the local offset (0,0,8) with the nest. Example: origin (100,64,200) gives
            // centre (100,64,208) with NONE and (92,64,200) with CLOCKWISE_90.
            return origin.offset(new BlockPos(0, 0, 8).rotate(rotation));
        }

        public String bossTag() {
            // The tag is unique per origin, so a spawned boss can be matched back to its nest.
            return "drake_nest_" + origin.asLong();
        }
    }

    public static DrakeNestSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        DrakeNestSavedData data = new DrakeNestSavedData();
        ListTag list = tag.getList("Nests", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            // Type 4 is a long tag; rows without a long Origin are skipped.
            if (!row.contains("Origin", 4)) continue;
            BlockPos origin = BlockPos.of(row.getLong("Origin"));
            Rotation rotation;
            try {
                // Any name that is not a Rotation constant falls back to NONE instead of failing
                // the whole load.
                rotation = Rotation.valueOf(row.getString("Rotation"));
            } catch (IllegalArgumentException ignored) {
                rotation = Rotation.NONE;
            }
            // restore normalises inconsistent combinations, such as defeated without a boss.
            DrakeNestState state = DrakeNestState.restore(new DrakeNestState.Snapshot(
                    row.hasUUID("Boss") ? row.getUUID("Boss") : null,
                    row.getBoolean("ConfirmedDead"),
                    row.getLong("ReadyAt"),
                    row.getBoolean("Departed")));
            // For duplicate origins the first row wins.
            data.nests.putIfAbsent(origin.asLong(), new Nest(origin, rotation, state));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Nest nest : nests.values()) {
            CompoundTag row = new CompoundTag();
            DrakeNestState.Snapshot state = nest.state().snapshot();
            row.putLong("Origin", nest.origin().asLong());
            row.putString("Rotation", nest.rotation().name());
            // A null boss is left out of the row, and load reads that absence back as null.
            if (state.boss() != null) row.putUUID("Boss", state.boss());
            row.putBoolean("ConfirmedDead", state.defeated());
            row.putLong("ReadyAt", state.readyAt());
            row.putBoolean("Departed", state.departed());
            list.add(row);
        }
        tag.put("Nests", list);
        return tag;
    }
}
