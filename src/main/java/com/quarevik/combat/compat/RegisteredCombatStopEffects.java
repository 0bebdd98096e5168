/*
 * Builds, on first use, an identity set of mob effects read from static Supplier fields of two
 * optional addon registry classes, and answers membership queries against it. The set lives in a
 * nested holder class, so resolution runs when contains is first called rather than when the outer
 * class loads. An absent registry class contributes nothing. A present one whose fields are
 * missing, are not Suppliers, or do not yield a MobEffect fails with IllegalStateException.
 */
package com.quarevik.combat.compat;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.world.effect.MobEffect;

/**
 * Resolves the combat-stop mob effects registered by optional addon mods,
 * when those mods are present.
 */
public final class RegisteredCombatStopEffects {
    private RegisteredCombatStopEffects() {
    }

    public static boolean contains(MobEffect effect) {
        return Registered.effects.contains(effect);
    }

    private static final class Registered {
        private static final Set<MobEffect> effects = resolve();

        private static Set<MobEffect> resolve() {
            // Membership is by object reference, matching the exact instances the suppliers
            // returned.
            var effects = Collections.newSetFromMap(new IdentityHashMap<MobEffect, Boolean>());
            add(effects, "com.hm.efn.registries.EFNMobEffectRegistry", "STOP", "STUN", "HEAVY_RAIN_STUN");
            add(effects, "com.guhao.efn_enhance.register.EFNEEffects", "THUNDER");
            return Collections.unmodifiableSet(effects);
        }

        private static void add(Set<MobEffect> effects, String registryClass, String... fields) {
            final Class<?> registry;
            try {
                registry = Class.forName(registryClass, false,
                        RegisteredCombatStopEffects.class.getClassLoader());
            } catch (ClassNotFoundException absent) {
                return;
            }
            try {
                for (var fieldName : fields) {
                    var registered = registry.getField(fieldName).get(null);
                    // The cast assumes each field holds a Supplier; any other type throws
                    // ClassCastException, which is reported below as an unsupported registry API.
                    var value = ((Supplier<?>) registered).get();
                    if (!(value instanceof MobEffect effect)) {
                        throw new IllegalStateException(registryClass + "." + fieldName
                                + " does not supply a MobEffect");
                    }
                    effects.add(effect);
                }
            } catch (ReflectiveOperationException | ClassCastException failure) {
                throw new IllegalStateException(
                        "Unsupported native combat-stop registry API: " + registryClass, failure);
            }
        }
    }
}
