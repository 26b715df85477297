// Stand-in for the host: net.minecraft.util.FormattedCharSequence, styled text fed code point by code point.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

import java.util.List;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    boolean m_13731_(FormattedCharSink sink);

    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int k = 0; k < text.length(); ) {
                // A lone surrogate reaches the sink unchanged here; vanilla's StringDecomposer
                // sends U+FFFD instead.
                int cp = text.codePointAt(k);
                if (!sink.m_6411_(k, style, cp)) return false;
                k += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence m_13722_(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts) if (!part.m_13731_(sink)) return false;
            return true;
        };
    }
}
