/*
 * Applies an arrow's on-hit side effects to the scorpion's parent entity once a hit has been
 * accepted. The shooter is credited, a stuck arrow is counted, enchantment knockback is pushed,
 * post-attack enchantment effects run, and then potion or glowing effects are applied. Nothing
 * happens unless the direct damager is an arrow and the level is on the server.
 */
package com.quarevik.combat;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;

public final class ScorpionMultipartArrowEffects {
    private ScorpionMultipartArrowEffects() {}

    public static void afterAcceptedHit(LivingEntity parent, DamageSource source) {
        if (!(source.getDirectEntity() instanceof AbstractArrow arrow)
                || !(parent.level() instanceof ServerLevel level)) return;
        if (arrow.getOwner() instanceof LivingEntity owner) owner.setLastHurtMob(parent);
        // Piercing arrows pass through, so only non-piercing ones add to the stuck-arrow count.
        if (arrow.getPierceLevel() <= 0) parent.setArrowCount(parent.getArrowCount() + 1);
        // Knockback comes solely from enchantments on the launching weapon, starting from 0; no
        // weapon means none.
        double knockback = arrow.getWeaponItem() == null ? 0.0 : EnchantmentHelper.modifyKnockback(
                level, arrow.getWeaponItem(), parent, source, 0.0F);
        if (knockback > 0.0) {
            double resistance = Math.max(0.0, 1.0 - parent.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            // Horizontal flight direction scaled by knockback × 0.6 × (1 - resistance): knockback
            // 1 with resistance 0.4 pushes 0.36, plus a fixed 0.1 upward.
            Vec3 push = arrow.getDeltaMovement().multiply(1.0, 0.0, 1.0).normalize()
                    .scale(knockback * 0.6 * resistance);
            // A straight-down arrow normalizes to zero, so no push is applied.
            if (push.lengthSqr() > 0.0) parent.push(push.x, 0.1, push.z);
        }
        EnchantmentHelper.doPostAttackEffectsWithItemSource(
                level, parent, source, arrow.getWeaponItem());
        Entity effectSource = arrow.getEffectSource();
        if (arrow instanceof Arrow) {
            PotionContents contents = arrow.getPickupItemStackOrigin().getOrDefault(
                    DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
            contents.potion().ifPresent(potion -> {
                for (MobEffectInstance effect : potion.value().getEffects()) {
                    // Base potion effects last an eighth as long, at least 1 tick (3600 becomes
                    // 450); custom effects below keep full duration.
                    parent.addEffect(new MobEffectInstance(effect.getEffect(),
                            Math.max(effect.mapDuration(duration -> duration / 8), 1),
                            effect.getAmplifier(), effect.isAmbient(), effect.isVisible()), effectSource);
                }
            });
            for (MobEffectInstance effect : contents.customEffects()) {
                parent.addEffect(new MobEffectInstance(effect), effectSource);
            }
        } else if (arrow instanceof SpectralArrow spectral) {
            // The glowing duration is read back from the arrow's saved "Duration" tag.
            CompoundTag saved = new CompoundTag();
            spectral.addAdditionalSaveData(saved);
            parent.addEffect(new MobEffectInstance(MobEffects.GLOWING, saved.getInt("Duration"), 0), effectSource);
        }
    }
}
