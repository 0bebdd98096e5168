// Stand-in for Minecraft's MapIndex: the last map id given out, kept in the overworld's saved data.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public class MapIndex extends SavedData {
    private int lastMapId = -1;

    public static SavedData.Factory<MapIndex> factory() {
        return new SavedData.Factory<>(MapIndex::new, MapIndex::load, DataFixTypes.SAVED_DATA_MAP_INDEX);
    }

    public static MapIndex load(CompoundTag tag, HolderLookup.Provider registries) {
        MapIndex index = new MapIndex();
        index.lastMapId = tag.contains("map") ? tag.getInt("map") : -1;
        return index;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("map", lastMapId);
        return tag;
    }

    /** The next map's id: one past the last given out, the first 0. */
    public MapId getFreeAuxValueForMap() {
        lastMapId++;
        setDirty();
        return new MapId(lastMapId);
    }
}
