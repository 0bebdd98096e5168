// Stand-in for Minecraft's FormattedCharSequence: only the members this mod calls; styled characters in order.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Hands each character to the sink in order, while it takes them; whether it took them all. */
    boolean accept(FormattedCharSink sink);

    /** The text's characters, front to back, each in the style. */
    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
                if (!sink.accept(i, style, text.codePointAt(i))) return false;
            }
            return true;
        };
    }
}
