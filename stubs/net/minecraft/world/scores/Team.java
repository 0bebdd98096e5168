// Stand-in for Minecraft's Team: only the members this mod calls.
package net.minecraft.world.scores;

public abstract class Team {
    public boolean isAlliedTo(Team other) {
        return this == other;
    }
}
