package com.quarevik.entity;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.BodyRotationControl;

/**
 * Body rotation control for the Crystal Scorpion.
 *
 * <p>On the server it keeps vanilla behaviour. On the client it does not slew the body
 * and head separately: both are set directly to the entity's yaw.</p>
 */
final class ScorpionBodyRotationControl extends BodyRotationControl {
    private final Mob mob;

    ScorpionBodyRotationControl(Mob mob) {
        super(mob);
        this.mob = mob;
    }

    @Override
    public void clientTick() {
        if (!mob.level().isClientSide) {
            super.clientTick();
            return;
        }

        float authoritativeYaw = mob.getYRot();
        mob.yBodyRot = authoritativeYaw;
        // Head yaw is locked to the body so the head never turns on its own.
        mob.yHeadRot = authoritativeYaw;
    }
}
