// Stand-in for Minecraft's CycleButton: only the members this mod calls; cycles through its values.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final Function<T, Component> valueStringifier;
    private final List<T> values;
    private final OnValueChange<T> onValueChange;
    private int index;

    CycleButton(int x, int y, int width, int height, Component message, Function<T, Component> valueStringifier,
            List<T> values, int index, OnValueChange<T> onValueChange) {
        super(x, y, width, height, message);
        this.name = message;
        this.valueStringifier = valueStringifier;
        this.values = values;
        this.index = index;
        this.onValueChange = onValueChange;
        showValue();
    }

    /** A click moves on to the next value. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        // Always steps forward here; Minecraft's CycleButton steps back one value when Shift is
        // held.
        index = (index + 1) % values.size();
        showValue();
        onValueChange.onValueChange(this, values.get(index));
    }

    /** Its message is its name and its value's text. */
    private void showValue() {
        setMessage(Component.literal("").append(name).append(Component.literal(": "))
                .append(valueStringifier.apply(values.get(index))));
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        private T initialValue;

        Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withInitialValue(T initialValue) {
            this.initialValue = initialValue;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component message,
                OnValueChange<T> onValueChange) {
            int index = Math.max(0, values.indexOf(initialValue));
            return new CycleButton<>(x, y, width, height, message, valueStringifier, values, index, onValueChange);
        }
    }
}
