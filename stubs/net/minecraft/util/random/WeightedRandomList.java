// Stand-in for Minecraft's WeightedRandomList: a list of weighted entries.
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;

public class WeightedRandomList<E extends WeightedEntry> {
    private final List<E> items;
    private final int totalWeight;

    private WeightedRandomList(List<E> items) {
        this.items = List.copyOf(items);
        this.totalWeight = items.stream().mapToInt(item -> item.getWeight().asInt()).sum();
    }

    public static <E extends WeightedEntry> WeightedRandomList<E> create(List<E> items) {
        return new WeightedRandomList<>(items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** An entry drawn by weight: each as likely as its share of the total; none from an empty list. */
    public Optional<E> getRandom(RandomSource random) {
        if (totalWeight == 0) return Optional.empty();
        int draw = random.nextInt(totalWeight);
        for (E item : items) {
            if ((draw -= item.getWeight().asInt()) < 0) return Optional.of(item);
        }
        return Optional.empty();
    }

    public List<E> unwrap() {
        return items;
    }
}
