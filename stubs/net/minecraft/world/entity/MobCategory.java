// Stand-in for Minecraft's MobCategory: only the members this mod calls, and those the natural spawner reads.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER(70, false, false),
    CREATURE(10, true, true),
    MISC(-1, true, true);

    private final int max;
    private final boolean isFriendly;
    private final boolean isPersistent;

    MobCategory(int max, boolean isFriendly, boolean isPersistent) {
        this.max = max;
        this.isFriendly = isFriendly;
        this.isPersistent = isPersistent;
    }

    /** The natural spawner's cap for the category, per 17 x 17 chunks about players; below 0, none spawn. */
    public int getMaxInstancesPerChunk() {
        return max;
    }

    /** Friendly mobs spawn in peaceful too. */
    public boolean isFriendly() {
        return isFriendly;
    }

    /** Persistent mobs stay, so the natural spawner tries them only every 400 ticks. */
    public boolean isPersistent() {
        return isPersistent;
    }
}
