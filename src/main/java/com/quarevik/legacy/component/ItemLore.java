/*
 * Holds lore lines in an unmodifiable copy, and List.copyOf rejects null lines.
 */
package com.quarevik.legacy.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
    public ItemLore {
        lines = List.copyOf(lines);
    }
}
