// Stand-in for Minecraft's MoveControl: only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speedModifier) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speedModifier;
        this.operation = Operation.MOVE_TO;
    }

    /**
     * Steps toward the wanted position: turns toward it (90 degrees a tick at most), sets the speed from the wanted
     * speed and the movement-speed attribute, and jumps where the spot is higher than a step and near or blocked.
     */
    public void tick() {
        boolean jump = false;
        if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX();
            double dy = wantedY - mob.getY();
            double dz = wantedZ - mob.getZ();
            double flat = dx * dx + dz * dz;
            if (flat + dy * dy < 2.5E-7) {
                mob.setZza(0.0F);
            } else {
                float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
                mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
                mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
                jump = dy > mob.maxUpStep() && (flat < Math.max(1.0F, mob.getBbWidth()) || mob.horizontalCollision);
            }
        } else {
            mob.setZza(0.0F);
        }
        mob.setJumping(jump);
    }

    protected float rotlerp(float source, float target, float maximum) {
        float delta = Math.clamp(Mth.wrapDegrees(target - source), -maximum, maximum);
        float result = source + delta;
        if (result < 0.0F) result += 360.0F;
        else if (result > 360.0F) result -= 360.0F;
        return result;
    }

    public enum Operation {
        WAIT,
        MOVE_TO
    }
}
