/*
 * Links the dunereaver hunter armour item to GeckoLib. The renderer draws the item with
 * DunereaverHunterArmorModel, and the provider hands one lazily built instance to every caller,
 * whatever the wearer, stack, slot or original model passed in.
 */
package com.quarevik.client;

import com.quarevik.item.DunereaverHunterArmorItem;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/** GeckoLib armour renderer of the dunereaver hunter set. */
@OnlyIn(Dist.CLIENT)
public final class DunereaverHunterArmorRenderer extends GeoArmorRenderer<DunereaverHunterArmorItem> {
    public DunereaverHunterArmorRenderer() {
        super(new DunereaverHunterArmorModel());
    }

    /** Hands each wearer the one renderer, made on first use. */
    public static final class Provider implements GeoRenderProvider {
        /**
         * Each Provider holds its own renderer, which is built on the first request and not when
         * the provider is made.
         */
        private DunereaverHunterArmorRenderer renderer;

        @Override
        public <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(@Nullable T livingEntity,
                ItemStack itemStack, @Nullable EquipmentSlot equipmentSlot, @Nullable HumanoidModel<T> original) {
            // None of the call's arguments are read; the same instance is returned for every
            // wearer and slot.
            if (renderer == null) {
                renderer = new DunereaverHunterArmorRenderer();
            }
            return renderer;
        }
    }
}
