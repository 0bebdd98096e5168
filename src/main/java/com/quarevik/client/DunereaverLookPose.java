package com.quarevik.client;

import net.minecraft.util.Mth;

/** How far the neck and head turn toward the look direction, as a bone yaw. */
public final class DunereaverLookPose {
    /** Matches the entity's head turn limit, in degrees. */
    private static final float LIMIT = 85.0F;

    private DunereaverLookPose() {}

    /** The head's yaw relative to the body, wrapped and clamped, in radians. */
    public static float yaw(float headYaw, float bodyYaw) {
        return Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -LIMIT, LIMIT) * Mth.DEG_TO_RAD;
    }
}
