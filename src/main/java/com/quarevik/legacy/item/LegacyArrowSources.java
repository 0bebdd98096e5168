/*
 * Records which item launched an arrow and reads it back when the arrow hits. Arrows implementing
 * Source keep the weapon themselves; any other arrow stores it as a compound in its persistent
 * data under WEAPON. capture must run before weapon() can return anything. knockback and
 * postAttack then apply hit effects, with postAttack using the recovered weapon in place of the
 * owner's main hand.
 */
package com.quarevik.legacy.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;

public final class LegacyArrowSources {
    private static final String WEAPON = "bestiary_unbound:launch_weapon";

    private LegacyArrowSources() {
    }

    public static void capture(AbstractArrow arrow, ItemStack weapon) {
        if (arrow instanceof Source source) {
            source.setLegacyWeapon(weapon);
        } else if (weapon != null && !weapon.m_41619_()) {
            // The weapon is stored as a serialized compound, so weapon() builds a new ItemStack
            // from it rather than returning the original.
            arrow.getPersistentData().m_128365_(WEAPON, weapon.m_255036_(1).m_41739_(new CompoundTag()));
        } else {
            // A null or empty weapon removes the key, so weapon() returns null instead of an
            // earlier stack.
            arrow.getPersistentData().m_128473_(WEAPON);
        }
    }

    public static ItemStack weapon(AbstractArrow arrow) {
        if (arrow instanceof Source source) {
            return source.getWeaponItem();
        }
        CompoundTag data = arrow.getPersistentData();
        // Type id 10 is the NBT compound type; a missing key or a different tag type yields null.
        return data.m_128425_(WEAPON, 10) ? ItemStack.m_41712_(data.m_128469_(WEAPON)) : null;
    }

    public static void knockback(AbstractArrow arrow, LivingEntity target) {
        // Clamps 1 minus the target's attribute at 0, so 0.4 gives 0.6 and values of 1 or more
        // give 0.
        double resistance = Math.max(0, 1 - target.m_21133_(Attributes.f_22278_));
        Vec3 push = arrow.m_20184_().m_82542_(1, 0, 1).m_82541_().m_82490_(arrow.m_150123_() * 0.6 * resistance);
        // Zero length occurs when resistance is 0 or the arrow has no horizontal motion; skipping
        // the call then avoids a zero push.
        if (push.m_82556_() > 0) {
            // Horizontal components follow the arrow's flight, and the vertical component is
            // always 0.1.
            target.m_5997_(push.f_82479_, 0.1, push.f_82481_);
        }
    }

    public static void postAttack(LivingEntity owner, Entity victim, ItemStack weapon) {
        // With no recorded weapon, falls back to EnchantmentHelper.m_44896_ on owner and victim.
        if (weapon == null) {
            EnchantmentHelper.m_44896_(owner, victim);
            return;
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // The main-hand slot is replaced by the launch weapon, so its enchantments apply even
            // if the owner now holds something else.
            ItemStack item = slot == EquipmentSlot.MAINHAND ? weapon : owner.m_6844_(slot);
            if (!item.m_41619_()) {
                item.getAllEnchantments().forEach((enchantment, level) -> enchantment.m_7677_(owner, victim, level));
            }
        }
    }

    public interface Source {
        ItemStack getWeaponItem();

        void setLegacyWeapon(ItemStack weapon);
    }
}
