// Stand-in for the host: net.minecraft.world.level.GameRules, the game rules with their vanilla defaults.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Function<GameRules, ? extends Value<?>>> TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> f_46131_ = bool("doFireTick", true);
    public static final Key<BooleanValue> f_46132_ = bool("mobGriefing", true);
    public static final Key<BooleanValue> f_46133_ = bool("keepInventory", false);
    public static final Key<BooleanValue> f_46134_ = bool("doMobSpawning", true);
    public static final Key<BooleanValue> f_46135_ = bool("doMobLoot", true);
    public static final Key<BooleanValue> f_46136_ = bool("doTileDrops", true);
    public static final Key<BooleanValue> f_46137_ = bool("doEntityDrops", true);
    public static final Key<BooleanValue> f_46138_ = bool("commandBlockOutput", true);
    public static final Key<BooleanValue> f_46139_ = bool("naturalRegeneration", true);
    public static final Key<BooleanValue> f_46140_ = bool("doDaylightCycle", true);
    public static final Key<BooleanValue> f_46141_ = bool("logAdminCommands", true);
    public static final Key<BooleanValue> f_46142_ = bool("showDeathMessages", true);
    public static final Key<IntegerValue> f_46143_ = integer("randomTickSpeed", 3);
    public static final Key<BooleanValue> f_46144_ = bool("sendCommandFeedback", true);
    public static final Key<BooleanValue> f_46145_ = bool("reducedDebugInfo", false);
    public static final Key<BooleanValue> f_46146_ = bool("spectatorsGenerateChunks", true);
    public static final Key<IntegerValue> f_46147_ = integer("spawnRadius", 10);
    public static final Key<BooleanValue> f_46148_ = bool("disableElytraMovementCheck", false);
    public static final Key<IntegerValue> f_46149_ = integer("maxEntityCramming", 24);
    public static final Key<BooleanValue> f_46150_ = bool("doWeatherCycle", true);
    public static final Key<BooleanValue> f_46151_ = bool("doLimitedCrafting", false);
    public static final Key<IntegerValue> f_46152_ = integer("maxCommandChainLength", 65536);
    public static final Key<BooleanValue> f_46153_ = bool("announceAdvancements", true);
    public static final Key<BooleanValue> f_46154_ = bool("disableRaids", false);
    public static final Key<BooleanValue> f_46155_ = bool("doInsomnia", true);
    public static final Key<BooleanValue> f_46124_ = bool("doImmediateRespawn", false);
    public static final Key<BooleanValue> f_46125_ = bool("drowningDamage", true);
    public static final Key<BooleanValue> f_46126_ = bool("fallDamage", true);
    public static final Key<BooleanValue> f_46127_ = bool("fireDamage", true);
    public static final Key<BooleanValue> f_46128_ = bool("doPatrolSpawning", true);
    public static final Key<BooleanValue> f_46129_ = bool("doTraderSpawning", true);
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

    private static Key<IntegerValue> integer(String id, int value) {
        Key<IntegerValue> key = new Key<>(id);
        TYPES.put(key, rules -> new IntegerValue(value));
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) { return (T) rules.get(key); }

    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); }

    public int m_46215_(Key<IntegerValue> key) { return m_46170_(key).m_46288_(); }

    public static final class Key<T extends Value<T>> {
        private final String id;

        Key(String id) { this.id = id; }

        public String m_46328_() { return id; }

        @Override public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String m_5831_();

        protected abstract void m_7377_(String value);

        @Override public String toString() { return m_5831_(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public boolean m_46223_() { return value; }

        public void m_46246_(boolean value, @Nullable MinecraftServer server) { this.value = value; }

        @Override public String m_5831_() { return Boolean.toString(value); }

        @Override protected void m_7377_(String value) { this.value = Boolean.parseBoolean(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) { this.value = value; }

        public int m_46288_() { return value; }

        public void m_151489_(int value, @Nullable MinecraftServer server) { this.value = value; }

        @Override public String m_5831_() { return Integer.toString(value); }

        @Override protected void m_7377_(String value) {
            try {
                this.value = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
