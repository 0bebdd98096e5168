// Stand-in for Minecraft's DataFixTypes: only the members this mod calls.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_MAP_DATA,
    SAVED_DATA_MAP_INDEX
}
