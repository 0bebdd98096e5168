package com.quarevik.client.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Which boss bars the server has bound to a custom-drawn boss, keyed by bar id. */
final class LithaculeusHudBindings {
    private final Map<UUID, UUID> bossByBar = new HashMap<>();

    /** Binds the bar to the boss while the server tracks it; drops the binding otherwise. */
    void update(UUID bar, UUID boss, boolean tracking) {
        if (bar == null) return;
        if (tracking && boss != null) {
            bossByBar.put(bar, boss);
        } else {
            bossByBar.remove(bar);
        }
    }

    boolean contains(UUID bar) {
        return bar != null && bossByBar.containsKey(bar);
    }

    int size() {
        return bossByBar.size();
    }

    void clear() {
        bossByBar.clear();
    }
}
