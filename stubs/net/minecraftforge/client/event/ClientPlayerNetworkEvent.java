// Stand-in for Forge's ClientPlayerNetworkEvent: only the members this mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * Carries no player or connection, unlike Forge's LoggingOut.
     */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
