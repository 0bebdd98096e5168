/*
 * Mixed into LivingEntity, it multiplies the returned jump power and scale by the entity's legacy
 * attribute values whenever f_20943_ reports them through m_22171_. At the start of each tick it
 * calls m_6210_ whenever m_6134_ differs from the value seen on the previous tick.
 */
package com.quarevik.forge.mixin;

import com.quarevik.legacy.LegacyAttributes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies the legacy scale and jump strength attributes to living entities. */
@Mixin(LivingEntity.class)
public abstract class LegacyLivingAttributesMixin {
    @Shadow @Final private AttributeMap f_20943_;
    /**
     * Starts as NaN, which compares unequal to every float, so the first tick with SCALE present
     * always triggers m_6210_.
     */
    @Unique private float bestiary$previousScale = Float.NaN;

    @Inject(method = "getJumpPower", at = @At("RETURN"), cancellable = true)
    private void bestiary$jump(CallbackInfoReturnable<Float> result) {
        // Scales the value already returned rather than replacing it: a return of 0.42 with an
        // attribute value of 1.5 becomes 0.63.
        if (f_20943_ != null && f_20943_.m_22171_(LegacyAttributes.JUMP_STRENGTH))
            result.setReturnValue(result.getReturnValueF() * (float) f_20943_.m_22181_(LegacyAttributes.JUMP_STRENGTH));
    }

    @Inject(method = "getScale", at = @At("RETURN"), cancellable = true)
    private void bestiary$scale(CallbackInfoReturnable<Float> result) {
        if (f_20943_ != null && f_20943_.m_22171_(LegacyAttributes.SCALE))
            result.setReturnValue(result.getReturnValueF() * (float) f_20943_.m_22181_(LegacyAttributes.SCALE));
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void bestiary$refreshSyncedScale(CallbackInfo callback) {
        // Entities without SCALE skip the check, so previousScale keeps its last value until SCALE
        // is seen again.
        if (f_20943_ == null || !f_20943_.m_22171_(LegacyAttributes.SCALE)) return;
        LivingEntity entity = (LivingEntity)(Object)this;
        float scale = entity.m_6134_();
        if (scale != bestiary$previousScale) {
            bestiary$previousScale = scale;
            entity.m_6210_();
        }
    }
}
