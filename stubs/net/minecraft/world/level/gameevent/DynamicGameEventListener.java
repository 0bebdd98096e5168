// Stand-in for Minecraft's DynamicGameEventListener: a listener that moves with its owner.
package net.minecraft.world.level.gameevent;

public class DynamicGameEventListener<T extends GameEventListener> {
    private final T listener;

    public DynamicGameEventListener(T listener) {
        this.listener = listener;
    }

    public T getListener() {
        return listener;
    }
}
