/*
 * Defines a single-constant armor material whose values are fixed per armor slot or constant, with
 * its repair ingredient taken from DunereaverHunterGear.HIDE.
 */
package com.quarevik.legacy.item;

import com.quarevik.item.DunereaverHunterGear;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public enum HunterArmorMaterial implements ArmorMaterial {
    INSTANCE;

    @Override
    public int m_266425_(ArmorItem.Type type) {
        // Multiplies a per-slot base by 22, so a chestplate gives 16 × 22 = 352 and boots give 11
        // × 22 = 242.
        return switch (type) {
            case HELMET -> 13;
            case CHESTPLATE -> 16;
            case LEGGINGS -> 15;
            case BOOTS -> 11;
        } * 22;
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        return switch (type) {
            // Helmet and boots share the value 2; the switch has no default, so it must list every
            // ArmorItem.Type constant.
            case HELMET, BOOTS -> 2;
            case CHESTPLATE -> 6;
            case LEGGINGS -> 5;
        };
    }

    @Override
    public int m_6646_() {
        return 14;
    }

    @Override
    public SoundEvent m_7344_() {
        return SoundEvents.f_11678_;
    }

    @Override
    public Ingredient m_6230_() {
        // Calls HIDE.get() on each invocation instead of caching the item.
        return Ingredient.m_43929_(DunereaverHunterGear.HIDE.get());
    }

    @Override
    public String m_6082_() {
        return "bestiary_unbound:dunereaver_hunter";
    }

    @Override
    public float m_6651_() {
        return 0;
    }

    @Override
    public float m_6649_() {
        return 0;
    }
}
