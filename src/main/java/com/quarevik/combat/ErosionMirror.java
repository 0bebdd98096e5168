/*
 * Keeps a visible mob effect in step with the stored crystal erosion state and plays erosion sound
 * cues. sync sets the effect's duration to the time until the next decay plus slack and its
 * amplifier to stacks minus one. It re-applies the effect only when the current one has drifted,
 * and removes it at zero stacks. gained and faded both route through cue, which splits the sound
 * between a player target and nearby listeners.
 */
package com.quarevik.combat;

import com.quarevik.registry.ModEffects;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class ErosionMirror {
    static final int SLACK_TICKS = 2;

    private ErosionMirror() {}

    public static int duration(CrystalErosionState state, long now) {
        if (state.stacks() == 0) return 0;
        // The remaining time is clamped to at least 1 and kept below int max so that adding slack
        // cannot overflow. For example, decay at tick 120 with now at 100 gives 20 + 2 = 22.
        return (int) Math.max(1L, Math.min(2147483645L, state.nextDecayGameTime() - now)) + SLACK_TICKS;
    }

    public static boolean mirrors(int amplifier, int remaining, CrystalErosionState state, long now) {
        return state.stacks() > 0
                && amplifier == state.stacks() - 1
                && Math.abs(remaining - duration(state, now)) <= 1;
    }

    public static void sync(LivingEntity entity, CrystalErosionState state, long now) {
        if (entity.level().isClientSide) return;
        Holder<MobEffect> effect = ModEffects.CRYSTAL_EROSION.getHolder();
        MobEffectInstance current = entity.getEffect(effect);
        if (state.stacks() == 0) {
            if (current != null) entity.removeEffect(effect);
            return;
        }
        if (current != null && mirrors(current.getAmplifier(), current.getDuration(), state, now)) return;
        entity.forceAddEffect(new MobEffectInstance(
                effect, duration(state, now), state.stacks() - 1, true, false, true), null);
    }

    /** Plays the cue for a gained erosion stack; pitch rises with the stack count. */
    static void gained(LivingEntity entity, int stacks) {
        float pitch = gainPitch(stacks);
        cue(entity, SoundEvents.AMETHYST_BLOCK_HIT, 1.1F, 0.35F, pitch);
        cue(entity, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.8F, 0.25F, pitch);
        if (stacks >= 5) cue(entity, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.3F, 0.45F, 1.2F);
    }

    static void faded(LivingEntity entity) {
        cue(entity, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.75F, 0.25F, 0.6F);
    }

    public static float gainPitch(int stacks) {
        // Stacks are clamped to 1..5, so pitch runs from 0.75 to 1.35 in steps of 0.15. For
        // example, 3 stacks give 1.05.
        return 0.75F + 0.15F * (Math.max(1, Math.min(5, stacks)) - 1);
    }

    private static void cue(LivingEntity entity, SoundEvent sound, float own, float around, float pitch) {
        ServerPlayer self = entity instanceof ServerPlayer player ? player : null;
        if (self != null) self.playNotifySound(sound, SoundSource.PLAYERS, own, pitch);
        // A player target hears the private notify sound and is passed as the excluded listener
        // here. Non-player targets use the hostile category at 80% volume.
        entity.level().playSound(self, entity.getX(), entity.getY() + entity.getBbHeight() * 0.6, entity.getZ(),
                sound, self != null ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                self != null ? around : own * 0.8F, pitch);
    }
}
