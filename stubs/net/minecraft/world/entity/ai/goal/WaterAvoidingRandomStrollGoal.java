// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/**
 * The game's idle stroll: a mob without a rider starts it at one chance in its interval (120 ticks) a tick, walking
 * to a random spot it can reach within 10 blocks across and 7 up or down, on the ground and out of water, until its
 * path is done. (With its probability the game may pick a spot in water; the stand-in's world holds no water.)
 */
public class WaterAvoidingRandomStrollGoal extends Goal {
    private static final int INTERVAL = 120;
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected final float probability;
    @Nullable
    private Path path;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this(mob, speedModifier, 0.001F);
    }

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier, float probability) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.probability = probability;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.isVehicle() || mob.getRandom().nextInt(INTERVAL) != 0) return false;
        path = reachableSpot();
        return path != null;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone() && !mob.isVehicle();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(path, speedModifier);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        path = null;
    }

    /**
     * Up to 10 tries of a random spot: lifted out of what is solid there, lowered onto the ground below, kept where
     * no fluid is and a path reaches it exactly.
     */
    @Nullable
    private Path reachableSpot() {
        Level level = mob.level();
        BlockPos at = mob.blockPosition();
        for (int attempt = 0; attempt < 10; attempt++) {
            BlockPos spot = at.offset(mob.getRandom().nextInt(21) - 10, mob.getRandom().nextInt(15) - 7,
                    mob.getRandom().nextInt(21) - 10);
            while (solid(level, spot) && spot.getY() < at.getY() + 7) spot = spot.above();
            while (!solid(level, spot.below()) && spot.getY() > at.getY() - 7) spot = spot.below();
            if (solid(level, spot) || !solid(level, spot.below()) || !level.getFluidState(spot).isEmpty()) continue;
            Path found = mob.getNavigation().createPath(spot, 0);
            if (found != null && found.canReach() && found.getNodeCount() > 1) return found;
        }
        return null;
    }

    private static boolean solid(Level level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }
}
