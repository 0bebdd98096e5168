/*
 * Ammunition whose two factory methods each turn one item of a stack into a ResonanceArrowEntity.
 * createArrow builds a bow shot with its shooter and weapon. asProjectile builds a dispenser shot
 * from a position, with no shooter and no weapon. Neither method shrinks the source stack; that is
 * left to the caller.
 */
package com.quarevik.item;

import com.quarevik.entity.ResonanceArrowEntity;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileItem;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Resonance arrow: ammunition that flies as a ricocheting {@link ResonanceArrowEntity}. */
public final class ResonanceArrowItem extends ArrowItem implements ProjectileItem, GeoItem {
    /**
     * GeckoLib animation cache for this item, returned by getAnimatableInstanceCache;
     * registerControllers adds no controllers.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ResonanceArrowItem() {
        super(new Item.Properties());
    }

    /** The arrow a bow looses: one of the ammo stack, carrying the weapon that shot it. */
    public ResonanceArrowEntity createArrow(Level level, ItemStack ammo, LivingEntity shooter,
                                            @Nullable ItemStack weapon) {
        // Copying one item keeps the rest of the ammo stack untouched; weapon may be null, as the
        // dispenser path below shows.
        return new ResonanceArrowEntity(level, shooter, ammo.copyWithCount(1), weapon);
    }

    /** The arrow a dispenser fires; it can be picked up again. */
    @Override
    public Projectile asProjectile(Level level, Position pos, ItemStack stack, Direction direction) {
        ResonanceArrowEntity arrow = new ResonanceArrowEntity(level, pos.x(), pos.y(), pos.z(),
                stack.copyWithCount(1), null);
        // ALLOWED lets any player collect a dispensed arrow.
        arrow.pickup = AbstractArrow.Pickup.ALLOWED;
        return arrow;
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
