/*
 * Keeps at most one boost per type for each player in memory, mirrored in the fc_boost table keyed
 * on uuid and boost id. load fills a player's map from the table, and unload drops it. grant
 * updates the map and then writes through with an upsert. bonus adds worn cosmetic perks to the
 * boost that is still live, caps the sum per type, and deletes an expired entry from both the map
 * and the table when it reads one. Expiry is checked against wall-clock milliseconds at read time;
 * nothing expires on a timer.
 */
package com.velvarix.economy;

import com.velvarix.cosmetic.Catalogue;
import com.velvarix.cosmetic.CosmeticDef;
import com.velvarix.cosmetic.CosmeticSlot;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.server.db.Database;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Активные разгоны игроков, по одной записи на тип. Срок считается по
 * системным часам и хранится в таблице fc_boost.
 */
public final class Boosts {
    public record Active(BoostType type, float magnitude, long expiresAt, String source) {
        public boolean expired() { return System.currentTimeMillis() >= expiresAt; }
        /**
         * Integer division drops partial seconds, and the clamp keeps expired entries at 0 instead
         * of going negative.
         */
        public long secondsLeft() { return Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000L); }
    }

    private static final Map<UUID, Map<BoostType, Active>> ACTIVE = new ConcurrentHashMap<>();

    private Boosts() {}

    public static void load(UUID uuid) {
        // With the database closed nothing is read, and any cached map for this uuid is left as it
        // was.
        if (!Database.isOpen()) return;
        // Expired rows are loaded like any other and are only removed later, by bonus.
        Map<BoostType, Active> fresh = Database.get().readForLogin(conn -> {
            Map<BoostType, Active> map = new EnumMap<>(BoostType.class);
            try (var ps = conn.prepareStatement(
                    "SELECT boost, magnitude, expires_at, source FROM fc_boost WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (var rs = ps.executeQuery()) {
                    while (rs.next()) {
                        BoostType t = BoostType.byId(rs.getString(1));
                        if (t == null) continue;
                        map.put(t, new Active(t, rs.getFloat(2), rs.getLong(3), rs.getString(4)));
                    }
                }
            }
            return map;
        });
        // Replaces any earlier cache for this player. A null read result becomes an empty map.
        ACTIVE.put(uuid, fresh == null ? new EnumMap<>(BoostType.class) : fresh);
    }

    public static void unload(UUID uuid) {
        ACTIVE.remove(uuid);
    }

    /** Сколько бонуса этого типа у игрока сейчас, не выше
     *  {@link BoostType#maxMagnitude()}. */
    public static float bonus(UUID uuid, BoostType type) {
        // Бонус носимой косметики складывается с активным разгоном.
        float source = worn(uuid, type);
        Map<BoostType, Active> map = ACTIVE.get(uuid);
        if (map != null) {
            Active a = map.get(type);
            if (a != null && a.expired()) {
                // Протухшая запись вычищается при первом же чтении.
                map.remove(type);
                clear(uuid, type);
            } else if (a != null) {
                source += a.magnitude();
            }
        }
        // The cap applies to the sum. For LUCK, a 0.20 cosmetic perk plus a 0.30 boost gives 0.50,
        // which is cut to 0.45.
        return Math.min(type.maxMagnitude(), source);
    }

    private static float worn(UUID uuid, BoostType type) {
        var look = Wardrobe.appearance(uuid);
        if (look == null) return 0F;
        float sum = 0F;
        // Every slot is checked, so perks of the same type on several worn items add up. Ids
        // missing from the catalogue and items without a perk add nothing.
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            String id = look.worn(slot);
            if (id == null) continue;
            CosmeticDef def = Catalogue.get(id);
            if (def != null && def.perk() != null && def.perk().type() == type) {
                sum += def.perk().magnitude();
            }
        }
        return sum;
    }

    public static float bonus(ServerPlayer player, BoostType type) {
        return bonus(player.m_20148_(), type);
    }

    public static Map<BoostType, Active> active(UUID uuid) {
        Map<BoostType, Active> map = ACTIVE.get(uuid);
        if (map == null) return Map.of();
        Map<BoostType, Active> live = new LinkedHashMap<>();
        // Builds a new map that leaves out expired entries without removing them from the cache.
        // An unloaded player gets an empty immutable map.
        map.forEach((t, a) -> { if (!a.expired()) live.put(t, a); });
        return live;
    }

    /**
     * Выдать разгон. Разгон того же типа заменяет запись, а не
     * накладывается: берётся большая из сил, а если прежняя запись ещё
     * не истекла, длительность добавляется к её окончанию.
     */
    public static void grant(UUID uuid, BoostType type, float magnitude, long durationMillis, String source) {
        Map<BoostType, Active> map = ACTIVE.computeIfAbsent(uuid, u -> new EnumMap<>(BoostType.class));
        Active prev = map.get(type);
        // Example: a 0.20 boost with 10 minutes left, granted 0.15 for 30 minutes, becomes 0.20
        // ending 40 minutes from now. If the old boost had expired, the new one starts now at
        // 0.15. Either way, the new source replaces the old one.
        long base = prev != null && !prev.expired() ? prev.expiresAt() : System.currentTimeMillis();
        float combined = prev != null && !prev.expired()
                ? Math.max(prev.magnitude(), magnitude) : magnitude;
        // The stored magnitude is clamped to the type's cap, so even a single grant cannot exceed
        // it.
        Active fresh = new Active(type, Math.min(type.maxMagnitude(), combined), base + durationMillis, source);
        map.put(type, fresh);
        persist(uuid, fresh);
    }

    private static void persist(UUID uuid, Active a) {
        if (!Database.isOpen()) return;
        var d = Database.get().dialect();
        // Builds an insert-or-update on the (uuid, boost) key through the dialect, so the conflict
        // syntax matches the backend. The five parameters follow the columns uuid, boost,
        // magnitude, expires_at, source.
        String sql = d.upsert("fc_boost", "uuid, boost",
                "magnitude, expires_at, source", "?, ?, ?, ?, ?",
                "magnitude = " + d.excluded("magnitude")
                        + ", expires_at = " + d.excluded("expires_at")
                        + ", source = " + d.excluded("source"));
        Database.get().write(conn -> {
            try (var ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, a.type().id());
                ps.setFloat(3, a.magnitude());
                ps.setLong(4, a.expiresAt());
                ps.setString(5, a.source());
                ps.executeUpdate();
            }
            return null;
        });
    }

    private static void clear(UUID uuid, BoostType type) {
        if (!Database.isOpen()) return;
        Database.get().write(conn -> {
            try (var ps = conn.prepareStatement("DELETE FROM fc_boost WHERE uuid = ? AND boost = ?")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, type.id());
                ps.executeUpdate();
            }
            return null;
        });
    }
}
