/*
 * Registers ResonanceNestFeature as the resonance_nest feature; RESONANCE_NEST resolves only after
 * register has attached the deferred register to the mod event bus.
 */
package com.quarevik.worldgen;

import com.quarevik.forge.registry.DeferredHolder;
import com.quarevik.forge.registry.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ModNestFeatures {
    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "bestiary_unbound");
    public static final DeferredHolder<Feature<?>, ResonanceNestFeature> RESONANCE_NEST =
            FEATURES.register("resonance_nest", ResonanceNestFeature::new);

    private ModNestFeatures() {
    }

    public static void register(IEventBus bus) {
        FEATURES.register(bus);
    }
}
