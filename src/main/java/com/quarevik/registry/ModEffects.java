/*
 * Registers the mod's status effects, most of which change attack damage, movement speed or jump
 * strength through attribute modifiers attached at construction. Every modifier uses
 * ADD_MULTIPLIED_TOTAL, which scales the final attribute value by one plus the amount, so amounts
 * read as fractions of the total. Two private MobEffect subclasses supply the concrete classes,
 * and MirrorEffect also returns an empty curative item list.
 */
package com.quarevik.registry;

import com.quarevik.QuareVik;
import com.quarevik.forge.registry.DeferredHolder;
import com.quarevik.forge.registry.DeferredRegister;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ModEffects {
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "bestiary_unbound");

    /**
     * For example, with base attack damage 4 the roar gives 4 × 1.2 = 4.8, and movement speed 0.1
     * becomes 0.1 × 1.15 = 0.115.
     */
    public static final DeferredHolder<MobEffect, MobEffect> PACK_ROAR = EFFECTS.register("pack_roar",
            () -> new RoarEffect(MobEffectCategory.BENEFICIAL, 0xE39A3B)
                    .addAttributeModifier(Attributes.ATTACK_DAMAGE, QuareVik.id("effect.pack_roar_attack"), 0.2,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                    .addAttributeModifier(Attributes.MOVEMENT_SPEED, QuareVik.id("effect.pack_roar_speed"), 0.15,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));

    /**
     * Negative amounts shrink the totals: attack 8 becomes 8 × 0.75 = 6, and speed drops by a
     * tenth.
     */
    public static final DeferredHolder<MobEffect, MobEffect> COWED = EFFECTS.register("cowed",
            () -> new RoarEffect(MobEffectCategory.HARMFUL, 0x6E5B47)
                    .addAttributeModifier(Attributes.ATTACK_DAMAGE, QuareVik.id("effect.cowed_attack"), -0.25,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                    .addAttributeModifier(Attributes.MOVEMENT_SPEED, QuareVik.id("effect.cowed_speed"), -0.1,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));

    // Uses MirrorEffect so no item can cure it.
    public static final DeferredHolder<MobEffect, MobEffect> CRYSTAL_EROSION = EFFECTS.register("crystal_erosion",
            () -> new MirrorEffect(MobEffectCategory.HARMFUL, 0x5FD6E0));

    /**
     * Adds no attribute modifiers, so it changes no attributes on its own.
     */
    public static final DeferredHolder<MobEffect, MobEffect> DRAKE_CHILL = EFFECTS.register("drake_chill",
            () -> new RoarEffect(MobEffectCategory.HARMFUL, 0xBFE6F2));

    /**
     * An amount of -1.0 multiplies by zero, so movement speed and jump strength both end at 0
     * while the effect lasts. DRAKE_ROOTED below carries the same modifiers under different ids
     * and a different color.
     */
    public static final DeferredHolder<MobEffect, MobEffect> DRAKE_FROZEN = EFFECTS.register("drake_frozen",
            () -> new RoarEffect(MobEffectCategory.HARMFUL, 0x8FD0E8)
                    .addAttributeModifier(Attributes.MOVEMENT_SPEED, QuareVik.id("effect.drake_frozen_speed"), -1.0,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                    .addAttributeModifier(Attributes.JUMP_STRENGTH, QuareVik.id("effect.drake_frozen_jump"), -1.0,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));

    public static final DeferredHolder<MobEffect, MobEffect> DRAKE_ROOTED = EFFECTS.register("drake_rooted",
            () -> new RoarEffect(MobEffectCategory.HARMFUL, 0xBFE6F2)
                    .addAttributeModifier(Attributes.MOVEMENT_SPEED, QuareVik.id("effect.drake_rooted_speed"), -1.0,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                    .addAttributeModifier(Attributes.JUMP_STRENGTH, QuareVik.id("effect.drake_rooted_jump"), -1.0,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));

    public static void register(IEventBus bus) {
        EFFECTS.register(bus);
    }

    /**
     * Adds nothing to MobEffect; it serves as a concrete class that any effect here can be built
     * from.
     */
    private static class RoarEffect extends MobEffect {
        RoarEffect(MobEffectCategory category, int color) {
            super(category, color);
        }
    }

    /** Effect that no item can cure. */
    private static final class MirrorEffect extends MobEffect {
        MirrorEffect(MobEffectCategory category, int color) {
            super(category, color);
        }

        /**
         * Returns an immutable empty list on every call.
         */
        public List<ItemStack> getCurativeItems() {
            return List.of();
        }
    }

    private ModEffects() {
    }
}
