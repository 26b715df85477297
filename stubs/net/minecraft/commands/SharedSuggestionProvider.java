// Stand-in for the host: net.minecraft.commands.SharedSuggestionProvider, suggestion helpers for command sources.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    Collection<String> m_5982_();

    boolean m_6761_(int level);

    /** Whether a candidate fits what is typed: its start, or the start of a part after '_', '.', '/' or ':'. */
    private static boolean matches(String typed, String candidate) {
        for (int at = 0; !candidate.startsWith(typed, at); at++) {
            int next = -1;
            for (char c : new char[] {'_', '.', '/', ':'}) {
                int i = candidate.indexOf(c, at);
                if (i >= 0 && (next < 0 || i < next)) next = i;
            }
            if (next < 0) return false;
            at = next;
        }
        return true;
    }

    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (matches(typed, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) {
        return m_82970_(candidates::iterator, builder);
    }

    static CompletableFuture<Suggestions> m_82967_(String[] candidates, SuggestionsBuilder builder) {
        return m_82970_(Arrays.asList(candidates), builder);
    }
}
