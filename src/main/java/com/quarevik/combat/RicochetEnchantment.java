/*
 * Works out how many extra ricochet bounces a weapon stack grants, based on its level of the mod's
 * ricochet enchantment.
 */
package com.quarevik.combat;

import com.quarevik.QuareVik;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

public final class RicochetEnchantment {

    public static final ResourceKey<Enchantment> KEY = ResourceKey.create(
            Registries.ENCHANTMENT,
            QuareVik.id("ricochet")
    );

    private RicochetEnchantment() {}

    public static int extraBounces(final Level level, final ItemStack weapon) {
        if (weapon == null || weapon.isEmpty()) {
            return 0;
        }

        // The enchantment is looked up through the level's registry access, so an unregistered key
        // gives an empty holder and the result is 0. The level is clamped to 0..3, so a level 5
        // enchantment yields 3.
        return level.registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT)
                .getHolder(KEY)
                .map(enchantment -> Math.clamp(
                        EnchantmentHelper.getItemEnchantmentLevel(enchantment, weapon),
                        0,
                        3
                ))
                .orElse(0);
    }
}
