// Stand-in for Minecraft's MapDecorations: the marks a map stack carries by id, at world coordinates.
package net.minecraft.world.item.component;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;

public record MapDecorations(Map<String, Entry> decorations) {
    public static final MapDecorations EMPTY = new MapDecorations(Map.of());

    public MapDecorations withDecoration(String id, Entry entry) {
        Map<String, Entry> decorations = new HashMap<>(this.decorations);
        decorations.put(id, entry);
        return new MapDecorations(Map.copyOf(decorations));
    }

    public record Entry(Holder<MapDecorationType> type, double x, double z, float rotation) {
    }
}
