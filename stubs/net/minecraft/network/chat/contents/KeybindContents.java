// Stand-in for the host: net.minecraft.network.chat.contents.KeybindContents, the label of a key mapping.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.Optional;

public class KeybindContents implements ComponentContents {
    private final String name;

    public KeybindContents(String name) { this.name = name; }

    public String m_237356_() { return name; }

    /**
     * Applies the current resolver on every visit, unlike the real class, which keeps the supplier
     * from its first lookup.
     */
    private FormattedText label() { return KeybindResolver.keyResolver.apply(name).get(); }

    @Override public <T> Optional<T> m_5655_(FormattedText.ContentConsumer<T> c) { return label().m_5655_(c); }

    @Override public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> c, Style s) { return label().m_7451_(c, s); }

    @Override public boolean equals(Object o) { return o instanceof KeybindContents k && k.name.equals(name); }

    @Override public int hashCode() { return name.hashCode(); }

    @Override public String toString() { return "keybind{" + name + "}"; }
}
