// Stand-in for Mojang's GlStateManager: only the members this mod calls.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    public enum SourceFactor {
        ZERO,
        ONE
    }

    public enum DestFactor {
        ZERO,
        ONE_MINUS_SRC_COLOR
    }
}
