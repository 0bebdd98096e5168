// Stand-in for Minecraft's GroundPathNavigation: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    /** A walker finds its way from the ground, or where it is carried. */
    @Override
    protected boolean canUpdatePath() {
        return mob.onGround() || mob.isPassenger();
    }
}
