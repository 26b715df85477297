// Stand-in for the host: a config spec built from paths, comments and values with defaults, kept in a TOML file.
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgeConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger("ForgeConfigSpec");

    private final List<ConfigValue<?>> values;
    private final Map<String, String[]> sectionComments;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<String, String[]> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    public boolean isLoaded() {
        return file != null;
    }

    /** Reads the file (values that are missing or invalid keep their defaults) and writes it back complete. */
    public synchronized void load(Path path) {
        Map<String, Object> read = new LinkedHashMap<>();
        if (Files.exists(path)) {
            try {
                read = Toml.read(Files.readAllLines(path, StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Could not read config {}, using defaults", path, e);
            }
        }
        for (ConfigValue<?> v : values) {
            Object raw = read.get(String.join(".", v.path));
            if (!v.load(raw) && raw != null) LOGGER.warn("Config {}: value {} of {} is invalid, using the default", path, raw, v.path);
        }
        file = path;
        save();
    }

    public synchronized void save() {
        // Forge throws when saving a spec that has no loaded config; here the call does nothing
        // until load has run.
        if (file == null) return;
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.write(file, Toml.write(values, sectionComments), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Could not write config {}", file, e);
        }
    }

    public static class Builder {
        private final Deque<String> path = new ArrayDeque<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, String[]> sectionComments = new LinkedHashMap<>();
        private String[] comment = new String[0];

        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        public Builder push(String name) {
            for (String part : name.split("\\.")) path.addLast(part);
            if (comment.length > 0) sectionComments.put(String.join(".", path), comment);
            comment = new String[0];
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > path.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + path);
            for (int i = 0; i < count; i++) path.removeLast();
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }

        private List<String> at(String name) {
            List<String> full = new ArrayList<>(path);
            full.addAll(Arrays.asList(name.split("\\.")));
            return full;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(at(name), comment, () -> defaultValue, raw -> type.isInstance(raw) ? raw : null));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(at(name), comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(at(name), comment, defaultValue, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(at(name), comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(at(name), comment, defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
        }

        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
            T o = consumer.apply(this);
            return Pair.of(o, build());
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final String[] comment;
        private final Supplier<T> defaultSupplier;
        private final Function<Object, ?> check;
        ForgeConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, String[] comment, Supplier<T> defaultSupplier, Function<Object, ?> check) {
            this.path = List.copyOf(path);
            this.comment = comment;
            this.defaultSupplier = defaultSupplier;
            this.check = check;
        }

        /** Takes the value read from the file (null: none); false when it is not valid, leaving the default. */
        @SuppressWarnings("unchecked")
        boolean load(Object raw) {
            value = raw == null ? null : (T) check.apply(raw);
            return value != null;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            // Forge's get throws before the config is loaded; here it falls back to the default.
            return value != null ? value : defaultSupplier.get();
        }

        /**
         * Forge's set throws without a loaded config; here the value is only kept in memory, and a
         * later load overwrites it, with null when the file lacks the key.
         */
        public void set(T newValue) {
            value = newValue;
        }

        public void save() {
            if (spec != null) spec.save();
        }

        String[] comment() {
            return comment;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String[] comment, boolean defaultValue) {
            super(path, comment, () -> defaultValue, raw -> raw instanceof Boolean ? raw : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String[] comment, int defaultValue, int min, int max) {
            super(path, comment, () -> defaultValue, raw -> raw instanceof Number n && n.doubleValue() == n.longValue()
                    && n.longValue() >= min && n.longValue() <= max ? (Object) n.intValue() : null);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, String[] comment, long defaultValue, long min, long max) {
            super(path, comment, () -> defaultValue, raw -> raw instanceof Number n && n.doubleValue() == n.longValue()
                    && n.longValue() >= min && n.longValue() <= max ? (Object) n.longValue() : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String[] comment, double defaultValue, double min, double max) {
            super(path, comment, () -> defaultValue, raw -> raw instanceof Number n
                    && n.doubleValue() >= min && n.doubleValue() <= max ? (Object) n.doubleValue() : null);
        }
    }

    /** The small part of TOML the config files need: sections, comments, scalars and one-line arrays. */
    private static final class Toml {
        /**
         * A TOML parser reports bad lines and repeated keys; here a line with no equals sign is
         * skipped, and a repeated key keeps its last value.
         */
        static Map<String, Object> read(List<String> lines) {
            Map<String, Object> out = new LinkedHashMap<>();
            String section = "";
            for (String line : lines) {
                String t = stripComment(line).trim();
                if (t.isEmpty()) continue;
                if (t.startsWith("[") && t.endsWith("]")) {
                    section = t.substring(1, t.length() - 1).trim();
                    continue;
                }
                int eq = t.indexOf('=');
                if (eq < 0) continue;
                String key = t.substring(0, eq).trim();
                if (key.startsWith("\"") && key.endsWith("\"") && key.length() >= 2) key = key.substring(1, key.length() - 1);
                out.put(section.isEmpty() ? key : section + "." + key, parse(t.substring(eq + 1).trim()));
            }
            return out;
        }

        private static String stripComment(String line) {
            boolean quoted = false;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\\' && quoted) i++;
                else if (c == '"') quoted = !quoted;
                else if (c == '#' && !quoted) return line.substring(0, i);
            }
            return line;
        }

        private static Object parse(String v) {
            if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) return unescape(v.substring(1, v.length() - 1));
            if (v.equals("true") || v.equals("false")) return Boolean.parseBoolean(v);
            if (v.startsWith("[") && v.endsWith("]")) {
                List<Object> list = new ArrayList<>();
                for (String part : splitList(v.substring(1, v.length() - 1))) {
                    if (!part.isBlank()) list.add(parse(part.trim()));
                }
                return list;
            }
            try {
                // TOML allows underscores in floats, and hex, octal, binary, inf and nan; here
                // underscores are stripped only for integers, so 1_000.5, 0x1F and inf come back
                // as plain strings.
                return v.contains(".") || v.contains("e") || v.contains("E") ? (Object) Double.parseDouble(v) : (Object) Long.parseLong(v.replace("_", ""));
            } catch (NumberFormatException e) {
                return v;
            }
        }

        private static List<String> splitList(String body) {
            List<String> parts = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < body.length(); i++) {
                char c = body.charAt(i);
                if (c == '\\' && quoted && i + 1 < body.length()) {
                    cur.append(c).append(body.charAt(++i));
                    continue;
                }
                if (c == '"') quoted = !quoted;
                if (c == ',' && !quoted) {
                    parts.add(cur.toString());
                    cur.setLength(0);
                } else {
                    cur.append(c);
                }
            }
            parts.add(cur.toString());
            return parts;
        }

        private static String unescape(String s) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\' && i + 1 < s.length()) {
                    char n = s.charAt(++i);
                    // TOML also defines escapes such as backslash-r, backslash-b and backslash-u;
                    // here any escape other than n and t yields only its next character, so
                    // backslash-r reads as the letter r.
                    b.append(switch (n) {
                        case 'n' -> '\n';
                        case 't' -> '\t';
                        default -> n;
                    });
                } else {
                    b.append(c);
                }
            }
            return b.toString();
        }

        private static String format(Object v) {
            if (v instanceof String s) return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
            if (v instanceof Enum<?> e) return "\"" + e.name() + "\"";
            if (v instanceof List<?> list) {
                List<String> parts = new ArrayList<>();
                for (Object o : list) parts.add(format(o));
                return "[" + String.join(", ", parts) + "]";
            }
            return String.valueOf(v);
        }

        static List<String> write(List<ConfigValue<?>> values, Map<String, String[]> sectionComments) {
            List<String> out = new ArrayList<>();
            String section = null;
            for (ConfigValue<?> v : values) {
                List<String> p = v.getPath();
                String sec = String.join(".", p.subList(0, p.size() - 1));
                if (!sec.equals(section)) {
                    section = sec;
                    if (!out.isEmpty()) out.add("");
                    if (!sec.isEmpty()) {
                        for (String c : sectionComments.getOrDefault(sec, new String[0])) out.add("#" + c);
                        out.add("[" + sec + "]");
                    }
                }
                for (String c : v.comment()) out.add("\t#" + c);
                // TOML needs quotes around a key with characters other than letters, digits,
                // underscore and hyphen, and this writer never adds them.
                out.add((sec.isEmpty() ? "" : "\t") + p.get(p.size() - 1) + " = " + format(v.get()));
            }
            return out;
        }
    }
}
