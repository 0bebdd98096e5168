package com.quarevik.forge.loot;

import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Registration of the mod's Forge global loot modifiers, first on the mod bus. The mod ships no loot
 * modifier yet, so there is nothing to register.
 */
public final class ForgeLootModifiers {
    private ForgeLootModifiers() {
    }

    public static void register(IEventBus modBus) {
    }
}
