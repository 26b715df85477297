// Stand-in for the host: net.minecraft.network.chat.FormattedText, text visited piece by piece with styles.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public interface FormattedText {
    /** Feeds each piece of text in order; stops at the first non-empty result. */
    <T> Optional<T> m_5655_(ContentConsumer<T> consumer);

    /** Feeds each piece with its style resolved over style. */
    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder b = new StringBuilder();
        m_5655_(text -> {
            b.append(text);
            return Optional.empty();
        });
        return b.toString();
    }

    static FormattedText m_130775_(String text) { return m_130762_(text, Style.f_131099_); }

    static FormattedText m_130762_(String text, Style style) {
        return new FormattedText() {
            @Override public <T> Optional<T> m_5655_(ContentConsumer<T> c) { return c.m_130809_(text); }

            @Override public <T> Optional<T> m_7451_(StyledContentConsumer<T> c, Style s) { return c.m_7164_(style.m_131146_(s), text); }

            @Override public String toString() { return text; }
        };
    }

    static FormattedText m_130773_(FormattedText... parts) { return m_130768_(Arrays.asList(parts)); }

    static FormattedText m_130768_(List<? extends FormattedText> parts) {
        List<FormattedText> copy = List.copyOf(parts);
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_5655_(ContentConsumer<T> c) {
                for (FormattedText p : copy) {
                    Optional<T> r = p.m_5655_(c);
                    if (r.isPresent()) return r;
                }
                return Optional.empty();
            }

            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> c, Style s) {
                for (FormattedText p : copy) {
                    Optional<T> r = p.m_7451_(c, s);
                    if (r.isPresent()) return r;
                }
                return Optional.empty();
            }
        };
    }

    interface ContentConsumer<T> {
        Optional<T> m_130809_(String text);
    }

    interface StyledContentConsumer<T> {
        Optional<T> m_7164_(Style style, String text);
    }
}
