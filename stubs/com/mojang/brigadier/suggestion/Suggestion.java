// Stand-in for the host: com.mojang.brigadier.suggestion.Suggestion, one completion for a span of the line.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public class Suggestion {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() { return range; }
    public String getText() { return text; }
    public Message getTooltip() { return tooltip; }

    /**
     * Gives only the text; Brigadier's Suggestion prints its range, text and tooltip.
     */
    @Override
    public String toString() { return text; }
}
