// Stand-in for the host: net.minecraft.world.level.GameRules, the game rules with their vanilla defaults.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Function<GameRules, ? extends Value<?>>> TYPES = new LinkedHashMap<>();

    /**
     * Only these eight rules exist here. Any other key gives null from m_46170_, and m_46207_ then
     * throws. Minecraft defines every rule.
     */
    public static final Key<BooleanValue> f_46134_ = bool("doMobSpawning", true);
    public static final Key<BooleanValue> f_46139_ = bool("naturalRegeneration", true);
    public static final Key<BooleanValue> f_46140_ = bool("doDaylightCycle", true);
    public static final Key<BooleanValue> f_46150_ = bool("doWeatherCycle", true);
    public static final Key<BooleanValue> f_46153_ = bool("announceAdvancements", true);
    public static final Key<BooleanValue> f_46124_ = bool("doImmediateRespawn", false);
    public static final Key<BooleanValue> f_46125_ = bool("drowningDamage", true);
    public static final Key<BooleanValue> f_220347_ = bool("doWardenSpawning", true);

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        for (Map.Entry<Key<?>, Function<GameRules, ? extends Value<?>>> e : TYPES.entrySet()) {
            rules.put(e.getKey(), e.getValue().apply(this));
        }
    }

    private static Key<BooleanValue> bool(String id, boolean value) {
        Key<BooleanValue> key = new Key<>(id);
        TYPES.put(key, rules -> new BooleanValue(value));
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) { return (T) rules.get(key); }

    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); }

    public static final class Key<T extends Value<T>> {
        private final String id;

        Key(String id) { this.id = id; }

        @Override public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String m_5831_();

        @Override public String toString() { return m_5831_(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public boolean m_46223_() { return value; }

        /**
         * The server argument is ignored and no change callback runs. Minecraft notifies its
         * listeners after setting the value.
         */
        public void m_46246_(boolean value, @Nullable MinecraftServer server) { this.value = value; }

        @Override public String m_5831_() { return Boolean.toString(value); }
    }
}
