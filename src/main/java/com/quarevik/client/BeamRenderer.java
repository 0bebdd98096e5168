/*
 * Gives the crystal scorpion's beam a render entry point that forwards the scorpion, pose, buffers
 * and partial tick to CrystalBeamVisual.render.
 */
package com.quarevik.client;

import com.quarevik.entity.CrystalScorpionEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

public final class BeamRenderer {
    private BeamRenderer() {
    }

    public static void render(CrystalScorpionEntity scorpion, PoseStack pose, MultiBufferSource buffers, int light,
            float partialTick) {
        CrystalBeamVisual.render(scorpion, pose, buffers, partialTick);
    }
}
