package com.quarevik.entity;

import java.util.UUID;

import com.quarevik.QuareVik;

import net.minecraft.resources.ResourceLocation;

/** Names the transient speed and jump modifiers with which one drake's spikes root a victim. */
public final class DrakeSpikeRestraint {
    private DrakeSpikeRestraint() {
    }

    /** One id per drake, so two drakes' roots never lift each other's. */
    public static ResourceLocation modifierId(UUID drakeId) {
        return QuareVik.id("drake_spike_restraint/" + drakeId);
    }
}
