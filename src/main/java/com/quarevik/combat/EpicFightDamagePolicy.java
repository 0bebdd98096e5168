/*
 * Classifies damage sources with one static predicate: it reports whether a hit that bypasses the
 * invulnerability cooldown is one of the five mod crystal or halberd-dash damage types.
 */
package com.quarevik.combat;

import com.quarevik.registry.ModDamageTypes;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;

/** Decides which cooldown-bypassing crystal and halberd damage still needs Epic Fight defense. */
public final class EpicFightDamagePolicy {
    private EpicFightDamagePolicy() {}

    public static boolean needsDefenseDuringCooldown(DamageSource source) {
        // Both conditions must hold, so a listed type without the cooldown-bypass tag returns
        // false.
        return source.is(DamageTypeTags.BYPASSES_COOLDOWN)
                && (source.is(ModDamageTypes.CRYSTAL_CONTACT)
                || source.is(ModDamageTypes.CRYSTAL_BEAM)
                || source.is(ModDamageTypes.CRYSTAL_SHATTER)
                || source.is(ModDamageTypes.CRYSTAL_GROUND_BURST)
                || source.is(ModDamageTypes.HALBERD_DASH));
    }
}
