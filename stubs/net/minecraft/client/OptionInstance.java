// Stand-in for Minecraft's OptionInstance: only the members this mod calls; holds one value.
package net.minecraft.client;

public class OptionInstance<T> {
    private final T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
