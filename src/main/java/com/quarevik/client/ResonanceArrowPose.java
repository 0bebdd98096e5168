package com.quarevik.client;

import org.joml.Quaternionf;

/** Orients the arrow model along its flight direction from yaw and pitch. */
public final class ResonanceArrowPose {
    private ResonanceArrowPose() {}

    public static Quaternionf rotation(float yawDegrees, float pitchDegrees) {
        return new Quaternionf()
                .rotationY((float) Math.toRadians(yawDegrees))
                .rotateX((float) Math.toRadians(90.0F - pitchDegrees));
    }
}
