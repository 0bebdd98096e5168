/*
 * Registers a client item extension for the vanilla shield whose custom renderer is a single
 * ShieldCrystalRenderer, built the first time a renderer is requested rather than at registration.
 */
package com.quarevik.client.combat;

import com.quarevik.forge.client.ClientExtensions;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Items;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class ShieldCrystalClientRegistration {
    private static volatile ShieldCrystalRenderer renderer;

    private ShieldCrystalClientRegistration() {
    }

    public static void registerShieldRenderer(ClientExtensions event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer
                    getCustomRenderer() {
                return renderer();
            }
        }, Items.SHIELD);
    }

    /**
     * This uses double-checked locking on a volatile field. The common path reads the field
     * without locking, and the synchronized re-check ensures that only one renderer is created,
     * even when several threads ask first at the same time.
     */
    private static ShieldCrystalRenderer renderer() {
        ShieldCrystalRenderer current = renderer;
        if (current != null) return current;
        synchronized (ShieldCrystalClientRegistration.class) {
            current = renderer;
            if (current == null) {
                current = ShieldCrystalRenderer.createFromMinecraft();
                renderer = current;
            }
            return current;
        }
    }
}
