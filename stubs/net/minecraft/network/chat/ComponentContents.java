// Stand-in for the host: net.minecraft.network.chat.ComponentContents, what a component holds before its siblings.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    ComponentContents f_237124_ = new ComponentContents() {
        @Override public String toString() { return "empty"; }
    };

    default <T> Optional<T> m_5655_(FormattedText.ContentConsumer<T> consumer) { return Optional.empty(); }

    default <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style) { return Optional.empty(); }
}
