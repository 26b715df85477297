// Stand-in for the host: one statistic: a stat type and the value it counts.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> m_12859_() { return type; }

    /** The saved key: type then value, as "minecraft:custom" / "minecraft:play_time". */
    public String key() { return type.keyOf(value); }

    @Override
    public String toString() { return "Stat{name=" + type.name() + ":" + key() + "}"; }
}
