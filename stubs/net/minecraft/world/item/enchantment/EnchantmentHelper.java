// Stand-in for Minecraft's EnchantmentHelper: only the members this mod calls; levels are those set on the stack.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantmentLevel(enchantment);
    }

    public static float modifyKnockback(ServerLevel level, ItemStack weapon, Entity target, DamageSource source,
            float knockback) {
        // Vanilla applies the weapon's knockback enchantment effects here; this stub returns the
        // input unchanged.
        return knockback;
    }

    public static void doPostAttackEffectsWithItemSource(ServerLevel level, Entity target, DamageSource source,
            ItemStack weapon) {
    }
}
