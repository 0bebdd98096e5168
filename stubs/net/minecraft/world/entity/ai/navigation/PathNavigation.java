// Stand-in for Minecraft's PathNavigation: only the members this mod calls. No pathfinding: it records requests.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;
    @Nullable
    private Vec3 target;
    private float maxVisitedNodesMultiplier = 1.0F;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    @Nullable
    public Path createPath(double x, double y, double z, int accuracy) {
        return null;
    }

    @Nullable
    public Path createPath(BlockPos pos, int accuracy) {
        return null;
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.target = new Vec3(x, y, z);
        this.speedModifier = speedModifier;
        return true;
    }

    public boolean moveTo(Entity entity, double speedModifier) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speedModifier);
    }

    public boolean moveTo(@Nullable Path path, double speedModifier) {
        this.path = path;
        this.speedModifier = speedModifier;
        return path != null;
    }

    public void setSpeedModifier(double speedModifier) {
        this.speedModifier = speedModifier;
    }

    public void setMaxVisitedNodesMultiplier(float multiplier) {
        this.maxVisitedNodesMultiplier = multiplier;
    }

    public boolean isDone() {
        return target == null && path == null;
    }

    public boolean isStuck() {
        return false;
    }

    public void stop() {
        target = null;
        path = null;
    }

    public void tick() {
        if (path != null) followThePath();
    }

    protected void followThePath() {
    }

    protected Vec3 getTempMobPos() {
        return mob.position();
    }

    protected void doStuckDetection(Vec3 pos) {
    }
}
