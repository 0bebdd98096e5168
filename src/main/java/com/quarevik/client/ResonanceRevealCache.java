/*
 * Maps entity ids to a reveal color and an expiry game time, scoped to one world object. Ticking
 * with a different world wipes all entries and rebinds the cache to that world, and ticking also
 * drops expired entries.
 */
package com.quarevik.client;

import java.util.HashMap;
import java.util.Map;

final class ResonanceRevealCache {
    private record Reveal(int color, long until) {}

    private final Map<Integer, Reveal> entries = new HashMap<>();
    private Object world;

    void tick(Object currentWorld, long now) {
        if (world != currentWorld) {
            entries.clear();
            world = currentWorld;
        }
        // An entry whose until equals now is already gone, so a reveal lasts exactly until minus
        // its start ticks.
        entries.values().removeIf(reveal -> now >= reveal.until());
    }

    void remember(int id, int color, long until) {
        entries.put(id, new Reveal(color, until));
    }

    boolean belongsTo(Object currentWorld) {
        return world == currentWorld;
    }

    Integer color(int id) {
        Reveal reveal = entries.get(id);
        return reveal == null ? null : reveal.color();
    }

    void forget(int id) {
        entries.remove(id);
    }

    void clear() {
        entries.clear();
        world = null;
    }
}
