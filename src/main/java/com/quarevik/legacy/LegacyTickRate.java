package com.quarevik.legacy;

import net.minecraft.world.entity.Entity;

/** Tick-rate stand-in that always runs normally and never freezes entities. */
public final class LegacyTickRate {
    public static final LegacyTickRate INSTANCE = new LegacyTickRate();

    private LegacyTickRate() {}

    public boolean runsNormally() {
        return true;
    }

    public boolean isFrozen() {
        return false;
    }

    public boolean isEntityFrozen(Entity ignored) {
        return false;
    }
}
