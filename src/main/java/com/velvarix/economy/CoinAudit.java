/*
 * Tallies every coin credit per player, both per calling source and in total, in memory only, so
 * the figures start from zero at each server start. record runs for each credit: it works out the
 * source from the call stack, logs large single credits, and warns each time a player's running
 * total passes another million. report prints a player's largest sources, looked up by name. The
 * login, respawn and dimension-change handlers pass each player's uuid and name to the player's
 * capability.
 */
package com.velvarix.economy;

import com.velvarix.VelvaRix;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.common.Mod;

/**
 * Учёт начисленных монет по игрокам и источникам с момента запуска сервера.
 * Источник определяется по стеку вызовов.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class CoinAudit {
    /** Разовые начисления от этой суммы пишутся в лог. */
    private static final long LOG_FROM = 20_000L;
    /** Шаг суммарного дохода, при пересечении которого пишется предупреждение. */
    private static final long WARN_EVERY = 1_000_000L;

    private static final Map<UUID, Map<String, Long>> BY_SOURCE = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> TOTAL = new ConcurrentHashMap<>();
    // Ник -> uuid запоминается в момент начисления, чтобы /fc admin money
    // находил игрока по нику.
    private static final Map<String, UUID> BY_NAME = new ConcurrentHashMap<>();

    private static final StackWalker WALKER = StackWalker.getInstance();

    private CoinAudit() {}

    public static void record(UUID id, String name, long amount, long balance) {
        // Null ids and amounts of zero or less are ignored, so only positive credits are counted.
        if (id == null || amount <= 0) return;
        String source = source();
        BY_SOURCE.computeIfAbsent(id, u -> new ConcurrentHashMap<>()).merge(source, amount, Long::sum);
        // Names are lowercased with the root locale, as report does, so lookups ignore case. A
        // name points to the uuid it was last credited under.
        if (name != null) BY_NAME.put(name.toLowerCase(java.util.Locale.ROOT), id);
        long before = TOTAL.getOrDefault(id, 0L);
        long after = before + amount;
        TOTAL.put(id, after);

        if (amount >= LOG_FROM) {
            // This log line is the only place the balance argument is used.
            VelvaRix.LOGGER.info("[VelvaRix] coins +{} to {} from {} (balance {})",
                    amount, name, source, balance);
        }
        // Предупреждение при пересечении каждого очередного порога WARN_EVERY.
        if (after / WARN_EVERY > before / WARN_EVERY) {
            // Example: a total going from 990,000 to 1,010,000 gives 1 > 0 and warns. A single
            // credit that crosses two millions at once still warns only once.
            VelvaRix.LOGGER.warn("[VelvaRix] {} has earned {} coins since the server started"
                    + " - /fc admin money {}", name, after, name);
        }
    }

    /**
     * Ближайший по стеку фрейм вне этого класса, пакета capability и
     * лямбд, в виде {@code Класс.метод}.
     */
    private static String source() {
        // Frames are walked from the innermost call outward, so the result is the nearest caller
        // outside the excluded classes. If every frame is excluded, the source is "?".
        return WALKER.walk(frames -> frames
                .filter(f -> {
                    String c = f.getClassName();
                    return !c.equals(CoinAudit.class.getName())
                            && !c.startsWith("com.velvarix.capability.")
                            && !c.contains("$$Lambda");
                })
                .findFirst()
                .map(f -> {
                    String c = f.getClassName();
                    // Drops the package: com.velvarix.x.Shop.sell becomes Shop.sell.
                    return c.substring(c.lastIndexOf('.') + 1) + "." + f.getMethodName();
                })
                .orElse("?"));
    }

    // При входе, возрождении и смене измерения capability получает uuid и ник владельца.
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        own(e.getEntity());
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onRespawn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent e) {
        own(e.getEntity());
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onDimension(net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent e) {
        own(e.getEntity());
    }

    private static void own(net.minecraft.world.entity.player.Player entity) {
        // Client-side players and players without a profile are skipped.
        if (entity.m_9236_().m_5776_() || entity.m_36316_() == null) return;
        com.velvarix.capability.FCCapabilities.of(entity).ifPresent(p -> p.owner(
                entity.m_20148_(),
                entity.m_36316_().getName()));
    }

    /**
     * Выводит до 15 крупнейших источников монет игрока с запуска сервера;
     * возвращает число источников.
     */
    public static int report(CommandSourceStack source, String name) {
        UUID id = BY_NAME.get(name.toLowerCase(java.util.Locale.ROOT));
        Map<String, Long> sums = id == null ? null : BY_SOURCE.get(id);
        // Unknown names and players with no recorded credits get the same grey message and a
        // result of 0.
        if (sums == null || sums.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Монет игроку " + name
                    + " с запуска сервера не начислялось (учёт идёт с последнего"
                    + " запуска; раньше только в логе сервера).")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 0;
        }

        long total = TOTAL.getOrDefault(id, 0L);
        source.m_288197_(() -> Component.m_237113_("Монеты " + name
                + " с запуска сервера: " + total + ". Откуда:")
                .m_130940_(ChatFormatting.GOLD), false);
        // Copying the concurrent map gives a stable snapshot to sort while new credits may still
        // arrive.
        Map<String, Long> copy = new HashMap<>(sums);
        copy.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .limit(15)
                .forEach(e -> {
                    // Shares are rounded against the full total, so 250 of 1,000 coins shows 25%.
                    // Because at most 15 rows are shown, the listed shares can add up to less than
                    // 100%.
                    long pct = total <= 0 ? 0 : Math.round(e.getValue() * 100.0 / total);
                    source.m_288197_(() -> Component.m_237113_(" • " + e.getKey()
                            + ": " + e.getValue() + " (" + pct + "%)")
                            .m_130940_(ChatFormatting.WHITE), false);
                });
        // Counts every distinct source, including those beyond the 15 printed.
        return copy.size();
    }
}
