/*
 * Maps string keys to decorations with a type, x, z and rotation, held in an unmodifiable
 * Map.copyOf copy that rejects nulls.
 */
package com.quarevik.legacy.component;

import java.util.Map;

import net.minecraft.world.level.saveddata.maps.MapDecoration;

public record MapDecorations(Map<String, MapDecorations.Entry> decorations) {
    public MapDecorations {
        decorations = Map.copyOf(decorations);
    }
    public record Entry(MapDecoration.Type type, double x, double z, float rotation) {}
}
