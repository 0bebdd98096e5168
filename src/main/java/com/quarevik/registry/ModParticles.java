/*
 * Registers the mod's particle types in a private deferred register, so other code reaches them
 * only through the public holders. Fourteen are parameterless SimpleParticleType instances. Seven
 * are built by VfxParticleOptions::newType, so spawning them requires a VfxParticleOptions value.
 * register only attaches the deferred register to the mod event bus and adds no listeners.
 */
package com.quarevik.registry;

import com.quarevik.forge.registry.DeferredHolder;
import com.quarevik.forge.registry.DeferredRegister;
import com.quarevik.vfx.VfxParticleOptions;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ModParticles {
    /**
     * The register is private, so nothing outside this class can add entries to it or attach it to
     * a bus.
     */
    private static final DeferredRegister<ParticleType<?>> TYPES = DeferredRegister.create(Registries.PARTICLE_TYPE, "bestiary_unbound");

    /**
     * CRYSTAL_BURST is the only simple type that passes false for SimpleParticleType's
     * override-limiter flag. The other thirteen pass true, which vanilla uses to skip its distance
     * and particle-setting checks when adding a particle. This one stays subject to those checks.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CRYSTAL_BURST =
            TYPES.register("crystal_burst", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RESONANCE_PULSE =
            TYPES.register("resonance_pulse", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RESONANCE_IMPACT =
            TYPES.register("resonance_impact", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RESONANCE_CHARGE =
            TYPES.register("resonance_charge", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RESONANCE_FLASH =
            TYPES.register("resonance_flash", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RESONANCE_GROUND =
            TYPES.register("resonance_ground", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RESONANCE_MARK =
            TYPES.register("resonance_mark", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RESONANCE_MARK_CHARGE =
            TYPES.register("resonance_mark_charge", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RESONANCE_ECHO =
            TYPES.register("resonance_echo", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RESONANCE_DEFLECT =
            TYPES.register("resonance_deflect", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RESONANCE_STREAK =
            TYPES.register("resonance_streak", () -> new SimpleParticleType(true));
    /**
     * The three hunt types share the true flag with the resonance group, so they are added
     * regardless of distance or reduced particle settings.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HUNT_SEAL =
            TYPES.register("hunt_seal", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HUNT_BURST =
            TYPES.register("hunt_burst", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HUNT_RUNE =
            TYPES.register("hunt_rune", () -> new SimpleParticleType(true));

    /**
     * All seven VFX types come from the same factory. Within this class they are told apart only
     * by their registry names, and each needs a VfxParticleOptions instance when spawned.
     */
    public static final DeferredHolder<ParticleType<?>, ParticleType<VfxParticleOptions>> VFX_DUST =
            TYPES.register("vfx_dust", VfxParticleOptions::newType);
    public static final DeferredHolder<ParticleType<?>, ParticleType<VfxParticleOptions>> VFX_GRAIN =
            TYPES.register("vfx_grain", VfxParticleOptions::newType);
    public static final DeferredHolder<ParticleType<?>, ParticleType<VfxParticleOptions>> VFX_EMBER =
            TYPES.register("vfx_ember", VfxParticleOptions::newType);
    public static final DeferredHolder<ParticleType<?>, ParticleType<VfxParticleOptions>> VFX_SHARD =
            TYPES.register("vfx_shard", VfxParticleOptions::newType);
    public static final DeferredHolder<ParticleType<?>, ParticleType<VfxParticleOptions>> VFX_GLINT =
            TYPES.register("vfx_glint", VfxParticleOptions::newType);
    public static final DeferredHolder<ParticleType<?>, ParticleType<VfxParticleOptions>> VFX_MOTE =
            TYPES.register("vfx_mote", VfxParticleOptions::newType);
    public static final DeferredHolder<ParticleType<?>, ParticleType<VfxParticleOptions>> VFX_FEATHER =
            TYPES.register("vfx_feather", VfxParticleOptions::newType);

    private ModParticles() {
    }

    /**
     * This call only attaches the register. Client-side rendering for these types is not set up
     * here.
     */
    public static void register(IEventBus modEventBus) {
        TYPES.register(modEventBus);
    }
}
