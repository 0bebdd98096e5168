package com.quarevik.legacy.client;

import com.mojang.blaze3d.vertex.PoseStack;

/** Scales the pose stack unless the model is being re-rendered. */
public final class LegacyEntityRenderScale {
    private LegacyEntityRenderScale() {}

    public static void apply(PoseStack poses, float scale, boolean reRender) {
        if (!reRender) poses.m_85841_(scale, scale, scale);
    }
}
