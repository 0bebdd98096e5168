// Stand-in for Minecraft's WeightedEntry: what a weighted list draws from.
package net.minecraft.util.random;

public interface WeightedEntry {
    Weight getWeight();
}
