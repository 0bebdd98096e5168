package com.quarevik.forge.mixin;

import net.minecraft.world.effect.MobEffect;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Write access to the client render properties a MobEffect carries. */
@Mixin(MobEffect.class)
public interface EffectRenderPropertiesAccessor {
    @Accessor("renderProperties")
    void bestiary$setRenderProperties(Object properties);
}
