// Stand-in for Minecraft's Style: only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color) {
    public static final Style EMPTY = new Style(null);

    public Style withColor(TextColor color) {
        return new Style(color);
    }

    /**
     * Sets colour only, unlike Minecraft's, which also handles bold, italic and reset.
     */
    Style applyFormat(ChatFormatting format) {
        return format.getColor() == null ? this : withColor(TextColor.fromRgb(format.getColor()));
    }
}
