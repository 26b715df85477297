// Stand-in for the host: net.minecraft.nbt.TagParser, reads SNBT text ({a:1b,b:"x",c:[I;1,2],...}).
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final SimpleCommandExceptionType ERROR = new SimpleCommandExceptionType(Component.m_237113_("Invalid NBT"));
    private static final Pattern DOUBLE_NS = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String text;
    private int cursor;

    private TagParser(String text) { this.text = text; }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.compound();
        p.skipSpace();
        if (p.cursor < text.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String why) {
        return new CommandSyntaxException(ERROR, Component.m_237113_(why), text, cursor);
    }

    private void skipSpace() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) cursor++;
    }

    private boolean peek(char c) {
        skipSpace();
        return cursor < text.length() && text.charAt(cursor) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        cursor++;
    }

    private Tag value() throws CommandSyntaxException {
        skipSpace();
        if (peek('{')) return compound();
        if (peek('[')) return list();
        if (peek('"') || peek('\'')) return StringTag.m_129297_(quoted());
        String word = unquoted();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private static Tag typed(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return FloatTag.m_128566_(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return ByteTag.m_128266_(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return LongTag.m_128882_(Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return ShortTag.m_129258_(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return IntTag.m_128679_(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s.substring(0, s.length() - 1)));
            if (DOUBLE_NS.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s));
        } catch (NumberFormatException ignored) {
            // out of range: kept as text, as the host does
        }
        if (s.equalsIgnoreCase("true")) return ByteTag.m_128266_((byte) 1);
        if (s.equalsIgnoreCase("false")) return ByteTag.m_128266_((byte) 0);
        return StringTag.m_129297_(s);
    }

    private String unquoted() {
        skipSpace();
        int start = cursor;
        while (cursor < text.length()) {
            char c = text.charAt(cursor);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+')) break;
            cursor++;
        }
        return text.substring(start, cursor);
    }

    private String quoted() throws CommandSyntaxException {
        char quote = text.charAt(cursor++);
        StringBuilder b = new StringBuilder();
        while (cursor < text.length()) {
            char c = text.charAt(cursor++);
            // Any character after a backslash is kept, so \n gives n; Brigadier's StringReader,
            // used by the host, allows only the quote or a backslash there.
            if (c == '\\') {
                if (cursor >= text.length()) break;
                b.append(text.charAt(cursor++));
            } else if (c == quote) {
                return b.toString();
            } else {
                b.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String key() throws CommandSyntaxException {
        skipSpace();
        // A quoted empty key such as "" is accepted here; the host fails with an expected-key
        // error.
        if (peek('"') || peek('\'')) return quoted();
        String k = unquoted();
        if (k.isEmpty()) throw error("Expected key");
        return k;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        while (!peek('}')) {
            String k = key();
            expect(':');
            tag.m_128365_(k, value());
            if (!peek(',')) break;
            cursor++;
        }
        expect('}');
        return tag;
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        skipSpace();
        // Whitespace after '[' is skipped before spotting B;, I; or L;, so "[ I;1]" is an int
        // array here; the host reads it as a list.
        if (cursor + 1 < text.length() && text.charAt(cursor + 1) == ';' && "BIL".indexOf(text.charAt(cursor)) >= 0) {
            char kind = text.charAt(cursor);
            cursor += 2;
            List<Long> values = new ArrayList<>();
            while (!peek(']')) {
                Tag t = value();
                // Any numeric element is narrowed to the array's type, so "[L;1,2]" gives longs 1
                // and 2; the host fails on the int 1.
                if (!(t instanceof NumericTag n)) throw error("Invalid array element");
                values.add(n.m_7046_());
                if (!peek(',')) break;
                cursor++;
            }
            expect(']');
            if (kind == 'B') {
                byte[] a = new byte[values.size()];
                for (int k = 0; k < a.length; k++) a[k] = values.get(k).byteValue();
                return new ByteArrayTag(a);
            }
            if (kind == 'I') return new IntArrayTag(values.stream().mapToInt(Long::intValue).toArray());
            return new LongArrayTag(values.stream().mapToLong(Long::longValue).toArray());
        }
        ListTag list = new ListTag();
        while (!peek(']')) {
            Tag t = value();
            try {
                list.add(t);
            } catch (UnsupportedOperationException e) {
                throw error("Can't insert a different type into a list");
            }
            if (!peek(',')) break;
            cursor++;
        }
        expect(']');
        return list;
    }
}
