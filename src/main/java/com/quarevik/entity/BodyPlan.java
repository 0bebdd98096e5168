package com.quarevik.entity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A body with its outward direction, the wall it is placed against, and its offset. */
record BodyPlan(LivingEntity body, Vec3 outward, SnowDrakeUltimate.Wall wall, Vec3 offset) {
}
