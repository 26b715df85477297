// Stand-in for the host: com.mojang.brigadier.suggestion.Suggestions, the completions for one span.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class Suggestions {
    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    /** Puts completions over one span, sorted by text without case. */
    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) return new Suggestions(StringRange.at(0), List.of());
        int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
        for (Suggestion s : suggestions) {
            start = Math.min(start, s.getRange().getStart());
            end = Math.max(end, s.getRange().getEnd());
        }
        StringRange range = new StringRange(start, end);
        // Duplicates are dropped by text alone, keeping the first tooltip; Brigadier compares
        // range, text and tooltip, so equal texts with different tooltips both stay there.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        List<Suggestion> out = new ArrayList<>();
        for (Suggestion s : suggestions) {
            String text = command.substring(start, s.getRange().getStart()) + s.getText()
                    + command.substring(Math.min(s.getRange().getEnd(), command.length()), Math.min(end, command.length()));
            if (seen.add(text)) out.add(new Suggestion(range, text, s.getTooltip()));
        }
        out.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(range, out);
    }
}
