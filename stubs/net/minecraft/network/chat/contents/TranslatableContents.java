// Stand-in for the host: net.minecraft.network.chat.contents.TranslatableContents, a translation key with arguments
// resolved through the current Language (%s, %d, %n$s and %% filled; an untranslated key shows with its arguments).
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([-#+ 0,(]*\\d*(?:\\.\\d+)?)([A-Za-z%])");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String m_237508_() { return key; }

    public String m_264577_() { return fallback; }

    public Object[] m_237523_() { return args; }

    private List<FormattedText> decompose() {
        Language language = Language.m_128107_();
        boolean known = language.m_6722_(key);
        String format = known ? language.m_118919_(key, key) : fallback != null ? fallback : key;
        // The real class formats the key itself when it is untranslated and has no fallback, so a
        // key without placeholders shows alone; here it shows as key[arg, arg].
        if (!known && fallback == null && args.length > 0) return untranslated();
        List<FormattedText> parts = new ArrayList<>();
        Matcher m = FORMAT.matcher(format);
        int at = 0, next = 0;
        while (m.find()) {
            if (m.start() > at) parts.add(FormattedText.m_130775_(format.substring(at, m.start())));
            at = m.end();
            String conv = m.group(3), flags = m.group(2);
            if (conv.equals("%")) {
                parts.add(FormattedText.m_130775_("%"));
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) return List.of(FormattedText.m_130775_(format));
            Object arg = args[index];
            // Flags and conversions other than plain %s go through String.format here; the real
            // class accepts only %s, %n$s and %%, and shows the whole string unformatted for
            // anything else.
            if ((conv.equals("s") || conv.equals("d")) && flags.isEmpty()) parts.add(argument(arg));
            else {
                try {
                    parts.add(FormattedText.m_130775_(String.format("%" + flags + conv, arg instanceof Component c ? c.getString() : arg)));
                } catch (IllegalFormatException e) {
                    parts.add(argument(arg));
                }
            }
        }
        if (at < format.length()) parts.add(FormattedText.m_130775_(format.substring(at)));
        return parts;
    }

    /** An untranslated key: the key, then its arguments in brackets. */
    private List<FormattedText> untranslated() {
        List<FormattedText> parts = new ArrayList<>();
        parts.add(FormattedText.m_130775_(key + "["));
        for (int k = 0; k < args.length; k++) {
            if (k > 0) parts.add(FormattedText.m_130775_(", "));
            parts.add(argument(args[k]));
        }
        parts.add(FormattedText.m_130775_("]"));
        return parts;
    }

    private static FormattedText argument(Object arg) {
        return arg instanceof FormattedText t ? t : FormattedText.m_130775_(String.valueOf(arg));
    }

    @Override
    public <T> Optional<T> m_5655_(FormattedText.ContentConsumer<T> c) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.m_5655_(c);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> c, Style s) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.m_7451_(c, s);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override public int hashCode() { return 31 * key.hashCode() + Arrays.hashCode(args); }

    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
