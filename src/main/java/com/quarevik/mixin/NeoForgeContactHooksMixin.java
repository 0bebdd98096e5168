/*
 * Empty mixin on NeoForge's CommonHooks; it adds nothing to that class.
 */
package com.quarevik.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Pseudo lets this load even where CommonHooks is absent.
 */
@Pseudo
@Mixin(targets = "net.neoforged.neoforge.common.CommonHooks", remap = false)
public abstract class NeoForgeContactHooksMixin {
}
