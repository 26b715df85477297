/*
 * Names the three chat channels, each with a one-letter tag, an accent colour and a body colour
 * packed as ints with a 0xFF top byte. byTag maps a tag back to its channel.
 */
package com.velvarix.social;

import java.util.Locale;

/** Where a line of chat travels. */
public enum ChatChannel {
    GLOBAL("g", 0xFF6FD0DD, 0xFFB9DCEA),
    LOCAL("l", 0xFF8FD6B4, 0xFFBFD4C9),
    CLAN("c", 0xFFF2C75C, 0xFFEBDDB0);

    ChatChannel(String tag, int accent, int body) {
        this.tag = tag;
        this.accent = accent;
        this.body = body;
    }

    private final String tag;
    private final int accent;
    private final int body;

    public String tag() {
        return tag;
    }

    public int accent() {
        return accent;
    }

    /** Colour of the message text itself. */
    public int body() {
        return body;
    }

    /** Radius used by {@link #LOCAL}. */
    public static final double LOCAL_RANGE = 120.0;

    public String translationKey() {
        return "chat.velvarix.channel." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching ignores case, and an unknown or null tag yields LOCAL rather than null.
     */
    public static ChatChannel byTag(String tag) {
        for (ChatChannel c : values()) {
            if (c.tag.equalsIgnoreCase(tag)) return c;
        }
        return LOCAL;
    }
}
