// Stand-in for Epic Fight's EventHook: only the members this mod looks up reflectively.
package yesman.epicfight.api.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import yesman.epicfight.api.event.subscription.DefaultEventSubscription;

public class EventHook<E extends Event> {
    private record Entry<E extends Event>(DefaultEventSubscription<E> subscription, String name, int priority) {
    }

    private final List<Entry<E>> entries = new ArrayList<>();

    public void registerEvent(DefaultEventSubscription<E> subscription, String name, int priority) {
        entries.add(new Entry<>(subscription, name, priority));
        entries.sort(Comparator.comparingInt((Entry<E> entry) -> entry.priority()).reversed());
    }

    /** Fires the event at each subscription, highest priority first; returns whether it was canceled. */
    public boolean post(E event) {
        for (Entry<E> entry : entries) {
            entry.subscription().fire(event);
        }
        return event.isCanceled();
    }
}
