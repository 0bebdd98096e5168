// Stand-in for Epic Fight's DefaultEventSubscription: only the members this mod looks up reflectively.
package yesman.epicfight.api.event.subscription;

import yesman.epicfight.api.event.Event;

public interface DefaultEventSubscription<E extends Event> {
    void fire(E event);
}
