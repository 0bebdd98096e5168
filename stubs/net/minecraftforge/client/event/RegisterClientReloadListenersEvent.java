// Stand-in for Forge's RegisterClientReloadListenersEvent: only the members this mod calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Keeps the reload listeners registered, in order. */
public class RegisterClientReloadListenersEvent extends Event {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    /**
     * Only stores the listener; Forge's adds it to the client resource manager.
     */
    public void registerReloadListener(ResourceManagerReloadListener reloadListener) {
        listeners.add(reloadListener);
    }

    public List<ResourceManagerReloadListener> listeners() {
        return listeners;
    }
}
