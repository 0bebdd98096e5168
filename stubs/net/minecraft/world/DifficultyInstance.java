// Stand-in for Minecraft's DifficultyInstance: the difficulty at a place; the mod only passes it on.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty difficulty;

    public DifficultyInstance(Difficulty difficulty) {
        this.difficulty = difficulty;
    }
}
