package com.quarevik.vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves the vanilla map colour under an entity into a muted dust tone the
 * movement effects can wear, so dust and rubble match the ground you run on.
 */
public final class GroundTint {
    private static final int HAZE = 0xE8DCC6;

    private GroundTint() {
    }

    public static int tone(int mapRgb) {
        if ((mapRgb & 0xFFFFFF) == 0) {
            return VfxPalette.DUST_FALLBACK;
        }
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            double channel = ((mapRgb >> shift) & 0xFF) * 0.75
                    + ((HAZE >> shift) & 0xFF) * 0.25;
            out |= (int) Math.round(Math.clamp(Math.max(channel, 40.0), 0.0, 255.0)) << shift;
        }
        return out;
    }

    public static int below(BlockGetter level, Vec3 feet) {
        BlockPos pos = BlockPos.containing(feet.x, feet.y - 0.05, feet.z);
        for (int i = 0; i < 3; i++) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                return tone(state.getMapColor(level, pos).col);
            }
            pos = pos.below();
        }
        return VfxPalette.DUST_FALLBACK;
    }
}
