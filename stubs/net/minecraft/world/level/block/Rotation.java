// Stand-in for Minecraft's Rotation: the four quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum Rotation implements StringRepresentable {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    private static final Direction[] CLOCKWISE = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    public static Rotation getRandom(RandomSource random) {
        return values()[random.nextInt(values().length)];
    }

    /** Turns a horizontal direction by this rotation; up and down stay. */
    public Direction rotate(Direction direction) {
        for (int i = 0; i < CLOCKWISE.length; i++) {
            if (CLOCKWISE[i] == direction) {
                return CLOCKWISE[(i + ordinal()) % CLOCKWISE.length];
            }
        }
        return direction;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
