// Stand-in for Minecraft's FormattedCharSink: takes the characters of a formatted text, one at a time.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** One character (a code point) at its place, in its style; false stops the walk. */
    boolean accept(int positionInCurrentSequence, Style style, int codePoint);
}
