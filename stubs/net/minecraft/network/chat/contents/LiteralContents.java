// Stand-in for the host: net.minecraft.network.chat.contents.LiteralContents, plain text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.Optional;

public record LiteralContents(String text) implements ComponentContents {
    @Override public <T> Optional<T> m_5655_(FormattedText.ContentConsumer<T> c) { return c.m_130809_(text); }

    @Override public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> c, Style s) { return c.m_7164_(s, text); }

    @Override public String toString() { return "literal{" + text + "}"; }
}
