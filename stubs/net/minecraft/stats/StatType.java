// Stand-in for the host: a kind of statistic, holding one Stat per value it counts.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

public class StatType<T> {
    private final String name;
    private final Function<T, String> keyOf;
    private final Function<String, T> parse;
    private final Map<T, Stat<T>> map = new IdentityHashMap<>();

    public StatType(String name, Function<T, String> keyOf, Function<String, T> parse) {
        this.name = name;
        this.keyOf = keyOf;
        this.parse = parse;
    }

    /** get */
    public Stat<T> m_12902_(T value) { return map.computeIfAbsent(value, v -> new Stat<>(this, v)); }

    public String name() { return name; }

    String keyOf(T value) { return keyOf.apply(value); }

    /** The stat saved under that key, or null. */
    Stat<T> byKey(String key) {
        T value = parse.apply(key);
        return value == null ? null : m_12902_(value);
    }
}
