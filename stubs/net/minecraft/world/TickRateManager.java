// Stand-in for Minecraft's TickRateManager: the stand-in's game always runs at its normal rate.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;

public class TickRateManager {
    public boolean runsNormally() {
        return true;
    }

    public boolean isFrozen() {
        return false;
    }

    public boolean isEntityFrozen(Entity entity) {
        return false;
    }
}
