package com.quarevik.forge.mixin;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Write access to the client render properties an Item carries. */
@Mixin(Item.class)
public interface ItemRenderPropertiesAccessor {
    @Accessor("renderProperties")
    void bestiary$setRenderProperties(Object properties);
}
