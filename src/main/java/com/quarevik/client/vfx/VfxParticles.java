/*
 * Wires each of seven registered particle types to a sprite-set provider, so that every spawn of
 * that type passes its options, position and velocity to the matching particle constructor. The
 * register method has to run when Forge fires the provider-registration event; nothing else is
 * shared between the registrations.
 */
package com.quarevik.client.vfx;

import com.quarevik.registry.ModParticles;

import net.minecraftforge.client.event.RegisterParticleProvidersEvent;

/**
 * Registra los 7 tipos de partícula del VFX kit. Cada provider recibe los
 * parámetros como {@link com.quarevik.vfx.VfxParticleOptions} (`options`) y
 * crea la instancia concreta de su clase `Vfx*Particle`.
 */
public final class VfxParticles {

    /**
     * Private, so the class is only used through its static method.
     */
    private VfxParticles() {}

    public static void register(RegisterParticleProvidersEvent event) {
        // The outer lambda gets the type's sprite set once at registration; the inner factory runs
        // per spawn and reorders its arguments, moving the options after the velocity to fit the
        // constructor.
        event.registerSpriteSet(ModParticles.VFX_DUST.get(), sprites -> (opts, level, x, y, z, xd, yd, zd) ->
                new VfxDustParticle(level, x, y, z, xd, yd, zd, opts, sprites));
        event.registerSpriteSet(ModParticles.VFX_GRAIN.get(), sprites -> (opts, level, x, y, z, xd, yd, zd) ->
                new VfxGrainParticle(level, x, y, z, xd, yd, zd, opts, sprites));
        event.registerSpriteSet(ModParticles.VFX_EMBER.get(), sprites -> (opts, level, x, y, z, xd, yd, zd) ->
                new VfxEmberParticle(level, x, y, z, xd, yd, zd, opts, sprites));
        event.registerSpriteSet(ModParticles.VFX_SHARD.get(), sprites -> (opts, level, x, y, z, xd, yd, zd) ->
                new VfxShardParticle(level, x, y, z, xd, yd, zd, opts, sprites));
        event.registerSpriteSet(ModParticles.VFX_GLINT.get(), sprites -> (opts, level, x, y, z, xd, yd, zd) ->
                new VfxGlintParticle(level, x, y, z, xd, yd, zd, opts, sprites));
        event.registerSpriteSet(ModParticles.VFX_MOTE.get(), sprites -> (opts, level, x, y, z, xd, yd, zd) ->
                new VfxMoteParticle(level, x, y, z, xd, yd, zd, opts, sprites));
        // Each line pairs one registry type with one particle class.
        event.registerSpriteSet(ModParticles.VFX_FEATHER.get(), sprites -> (opts, level, x, y, z, xd, yd, zd) ->
                new VfxFeatherParticle(level, x, y, z, xd, yd, zd, opts, sprites));
    }
}
