// Stand-in for Minecraft's Weight: an entry's weight in a weighted draw.
package net.minecraft.util.random;

public final class Weight {
    private final int value;

    private Weight(int value) {
        this.value = value;
    }

    public static Weight of(int value) {
        return new Weight(value);
    }

    public int asInt() {
        return value;
    }
}
