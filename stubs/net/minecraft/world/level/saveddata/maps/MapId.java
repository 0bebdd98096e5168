// Stand-in for Minecraft's MapId: a map's number, which names its saved data.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
    /** The name of the map's saved data. */
    public String key() {
        return "map_" + id;
    }
}
