package com.velvarix.social;

import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CRanks;
import com.velvarix.premium.FishPass;
import com.velvarix.server.db.Database;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server side authority for ranks: granted ranks, the tags built from
 * them for the tab list, chat and the player card, and their sync to
 * clients.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Ranks {

    /**
     * Granted ranks only, keyed by player; a missing key means no grant, so the rank falls back to
     * op level, FishPass or PLAYER in of().
     */
    private static final Map<UUID, Rank> GRANTED = new ConcurrentHashMap<>();
    /**
     * Grant time in epoch milliseconds, kept beside GRANTED; the two maps are filled and cleared
     * together so betaUntil never pairs a rank with another grant's time.
     */
    private static final Map<UUID, Long> GRANTED_AT = new ConcurrentHashMap<>();

    /** how long after a BETA grant its perk lasts */
    public static final long BETA_DISCOUNT_MS = 7L * 24 * 60 * 60 * 1000;

    /** clan tag colour */
    public static final int CLAN_COLOUR = 0x6FD0DD;

    private Ranks() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players carry a rank; client side copies of the event are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Load the granted rank now, everything else runs on the server thread.
        load(player.m_20148_());
        // The work below is queued onto the server thread, so the load above has already run by
        // the time it does.
        final MinecraftServer server = player.f_8924_;
        server.execute(() -> {
            // The player may have disconnected before the queued task runs; refreshing them then
            // would broadcast a rank for someone no longer in the list.
            if (player.m_9232_()) return;
            // perks, tab name and rank to everyone, then the roster to the newcomer
            refresh(player);
            // The roster goes after refresh so the newcomer's own entry in it already reflects the
            // loaded grant.
            sendAllTo(player);
        });
    }

    /** Decorates the display name with the player's chosen prefix, if any. */
    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Appearance look = Wardrobe.appearance(player.m_20148_());
        if (!Prefixes.has(look)) return;
        event.setDisplayname(Prefixes.decorate(look, player.m_20148_(), event.getDisplayname()));
    }

    /** Tab list name: prefix, name and a LIVE mark while streaming. */
    @SubscribeEvent
    public static void onTabName(PlayerEvent.TabListNameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Component prefix = prefix(player);
        boolean onAir = com.velvarix.social.Streams.isLive(player.m_36316_().getName());
        // With no prefix and no stream the event is left alone, so the default tab name stays in
        // place.
        if (prefix.getString().isEmpty() && !onAir) return;
        MutableComponent name = Component.m_237119_().m_7220_(prefix)
            .m_7220_(Component.m_237113_(player.m_36316_().getName()));
        if (onAir) {
            // a streamer on air gets a red LIVE mark
            name.m_7220_(Component.m_237113_(" \u25CF LIVE")
                .m_130938_(s -> s.m_178520_(0xFF4D5E)));
        }
        event.setDisplayName(name);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Both maps are cleared on logout so a later login always reloads from the database
        // instead of reading a stale grant.
        GRANTED.remove(player.m_20148_());
        GRANTED_AT.remove(player.m_20148_());
        Whispers.forget(player.m_20148_());
    }

    /** Loads the granted rank from the database. */
    public static void load(UUID uuid) {
        // With no database the cached grant is left as it is, so a rank set this session survives.
        if (!Database.isOpen()) return;
        Object[] row = Database.get().readForLogin(connection -> {
            try (var stmt = connection.prepareStatement(
                 "SELECT rank_id, granted_at FROM fc_rank WHERE uuid = ?")) {
                stmt.setString(1, uuid.toString());
                try (var rs = stmt.executeQuery()) {
                    return rs.next()
                        ? new Object[]{rs.getString(1), rs.getLong(2)} : null;
                }
            }
        });
        // No row means the grant was removed elsewhere; clearing both maps keeps a stale in-memory
        // rank from outliving it.
        if (row == null) {
            GRANTED.remove(uuid);
            GRANTED_AT.remove(uuid);
        } else {
            GRANTED.put(uuid, Rank.byId((String) row[0]));
            com.velvarix.server.TestEconomy.rankChanged(
                uuid, Rank.byId((String) row[0]));
            // Stored as read, so a granted_at of zero or below turns off the BETA window in
            // betaUntil.
            GRANTED_AT.put(uuid, (Long) row[1]);
        }
    }

    /** A granted rank wins; otherwise op level, then FishPass, then player. */
    public static Rank of(ServerPlayer player) {
        // A granted rank overrides everything, including op level, so a granted rank can show an
        // op as something lower than OWNER.
        Rank granted = GRANTED.get(player.m_20148_());
        if (granted != null) return granted;
        // Level 4 is checked before level 2 because a level 4 op also passes the level 2 check.
        if (player.m_20310_(4)) return Rank.OWNER;
        if (player.m_20310_(2)) return Rank.ADMIN;
        if (FishPass.active(player.m_20148_())) return Rank.FISHPASS;
        return Rank.PLAYER;
    }

    /**
     * The rank as everyone else sees it. FishPass shows as PLAYER; the
     * pass is marked separately.
     */
    public static Rank shown(ServerPlayer player) {
        Rank rank = of(player);
        // Only the displayed rank changes; of() still returns FISHPASS for checks that need it.
        return rank == Rank.FISHPASS ? Rank.PLAYER : rank;
    }

    /** Whether the player has an active FishPass. */
    public static boolean pass(ServerPlayer player) {
        return FishPass.active(player.m_20148_());
    }

    /** The tag everyone sees: rank badge, pass mark, chosen prefix, clan tag. */
    public static Component prefix(ServerPlayer player) {
        Rank rank = shown(player);
        boolean pass = pass(player);
        MutableComponent out = Component.m_237119_();
        // the plain player shows no badge at all; FishPass is the
        // exception and shows its own badge then
        if (rank != Rank.PLAYER) out.m_7220_(rank.badge());
        if (pass) {
            // Only a pass holder with no other rank gets the full FishPass badge; others get the
            // small mark.
            if (rank == Rank.PLAYER) {
                out.m_7220_(Rank.FISHPASS.badge());
            } else {
                // next to a real rank it is a mark, not a word
                out.m_7220_(PassMark.chat()).m_7220_(Component.m_237113_(" "));
            }
        }
        // the player's chosen prefix
        com.velvarix.cosmetic.Appearance look = com.velvarix.cosmetic.Wardrobe.appearance(player.m_20148_());
        if (com.velvarix.social.Prefixes.has(look)) {
            out.m_7220_(com.velvarix.social.Prefixes.tag(look, player.m_20148_())).m_7220_(Component.m_237113_(" "));
        }
        // the company name as a clan tag
        Company company = Companies.get(player.f_8924_).of(player);
        // Each piece that is added ends in a space so the name appended after the prefix does not
        // run into it.
        if (company != null) out.m_7220_(clanTag(company.name())).m_7220_(Component.m_237113_(" "));
        return out;
    }

    /**
     * The compact tag ahead of a chat line: short badge, pass mark,
     * clan tag, chosen prefix.
     */
    public static Component chatPrefix(ServerPlayer player) {
        Rank rank = shown(player);
        boolean pass = pass(player);
        MutableComponent out = Component.m_237119_();
        // The order here differs from prefix(): the clan tag comes before the chosen prefix.
        if (rank != Rank.PLAYER) out.m_7220_(rank.shortBadge());
        if (pass) out.m_7220_(PassMark.small()).m_7220_(Component.m_237113_(" "));
        Company company = Companies.get(player.f_8924_).of(player);
        if (company != null) {
            out.m_7220_(Prefixes.clanTagCompact(company.name(), company.style(), player.m_20148_()))
                .m_7220_(Component.m_237113_(" "));
        }
        com.velvarix.cosmetic.Appearance look = com.velvarix.cosmetic.Wardrobe.appearance(player.m_20148_());
        if (com.velvarix.social.Prefixes.has(look)) {
            out.m_7220_(com.velvarix.social.Prefixes.tag(look, player.m_20148_())).m_7220_(Component.m_237113_(" "));
        }
        return out;
    }

    /** The player card: name, rank, pass and clan. */
    public static Component card(ServerPlayer player) {
        MutableComponent out = Component.m_237113_(player.m_36316_().getName()).m_130940_(net.minecraft.ChatFormatting.WHITE);
        Rank rank = shown(player);
        if (rank != Rank.PLAYER) {
            out.m_130946_("\n").m_7220_(Component.m_237115_(rank.translationKey()).m_130940_(rank.colour()));
        }
        if (pass(player)) {
            out.m_130946_("\n").m_7220_(Component.m_237115_("rank.velvarix.fishpass")
                .m_130940_(net.minecraft.ChatFormatting.AQUA));
        }
        Company company = Companies.get(player.f_8924_).of(player);
        if (company != null) {
            out.m_130946_("\n").m_7220_(Component
                .m_237110_("chat.velvarix.card_clan", company.name(), company.level())
                .m_130938_(s -> s.m_178520_(CLAN_COLOUR)));
        }
        return out;
    }

    /** The clan piece of a tag: [Name] in the clan colour. */
    public static MutableComponent clanTag(String name) {
        return Component.m_237113_("[" + name + "]")
            .m_130938_(style -> style.m_178520_(CLAN_COLOUR));
    }

    /** Refreshes the player if online. */
    public static void refreshOnline(java.util.UUID uuid) {
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        // Returns quietly when no server is running.
        if (server == null) return;
        net.minecraft.server.level.ServerPlayer player = server.m_6846_().m_11259_(uuid);
        if (player != null) refresh(player);
    }

    /** End of the week after a BETA grant, zero for everyone else. */
    public static long betaUntil(UUID uuid) {
        // Any rank other than BETA yields zero, so a player promoted out of BETA loses the window
        // at once.
        if (GRANTED.get(uuid) != Rank.BETA) return 0L;
        Long at = GRANTED_AT.get(uuid);
        // Example: granted at 1,000,000 ms gives 1,000,000 + 604,800,000 = 605,800,000 ms.
        return at == null || at <= 0 ? 0L : at + BETA_DISCOUNT_MS;
    }

    /**
     * Mirrors the BETA window and the TESTER flag into the progress
     * capability. Syncs only when something changed.
     */
    private static void perks(ServerPlayer player) {
        com.velvarix.capability.PlayerProgress progress =
            com.velvarix.capability.FCCapabilities.get(player);
        long until = betaUntil(player.m_20148_());
        boolean tester = GRANTED.get(player.m_20148_()) == Rank.TESTER;
        // The comparison avoids a capability sync packet on every refresh when nothing changed.
        if (progress.betaUntil() == until && progress.tester() == tester) return;
        progress.setBetaUntil(until);
        progress.setTester(tester);
        com.velvarix.capability.FCCapabilities.sync(player, progress);
    }

    /**
     * Updates perks, tab list name and command tree, and sends the
     * player's rank to everyone.
     */
    public static void refresh(ServerPlayer player) {
        perks(player);
        player.refreshTabListName();
        // The command tree is resent because commands visible to the player may depend on their
        // rank.
        player.f_8924_.m_129892_().m_82095_(player);
        FCNetwork.toAll(player.f_8924_,
            S2CRanks.single(player.m_20148_(), shown(player), pass(player)));
    }

    /** Full roster for a freshly joined player. */
    public static void sendAllTo(ServerPlayer receiver) {
        Map<UUID, S2CRanks.Entry> all = new LinkedHashMap<>();
        // Includes the receiver itself, so the client gets its own entry too.
        for (ServerPlayer each : receiver.f_8924_.m_6846_().m_11314_()) {
            all.put(each.m_20148_(), new S2CRanks.Entry(shown(each).id(), pass(each)));
        }
        // The true flag marks this as a full roster, unlike the single-entry packet sent from
        // refresh.
        FCNetwork.toPlayer(receiver, new S2CRanks(all, true));
    }

    public static Rank granted(UUID uuid) {
        return GRANTED.get(uuid);
    }

    /**
     * Stores the granted rank, refreshes the player if online and
     * persists it. The grant time is kept while the rank stays the same.
     */
    public static void set(UUID uuid, Rank rank) {
        // PLAYER is stored as the absence of a grant, never as a row or map entry.
        if (rank == Rank.PLAYER) {
            GRANTED.remove(uuid);
            GRANTED_AT.remove(uuid);
        } else {
            // A new time is stamped only when the rank changes or none is recorded, so re-granting
            // the same rank keeps the BETA window from restarting.
            if (GRANTED.get(uuid) != rank || !GRANTED_AT.containsKey(uuid)) {
                GRANTED_AT.put(uuid, System.currentTimeMillis());
            }
            GRANTED.put(uuid, rank);
        }
        com.velvarix.server.TestEconomy.rankChanged(uuid, rank);
        // Refresh runs before the database write, so online players see the change even when the
        // write fails or the database is closed.
        refreshOnline(uuid);
        if (!Database.isOpen()) return;
        if (rank == Rank.PLAYER) {
            Database.get().write(connection -> {
                try (var stmt = connection.prepareStatement(
                     "DELETE FROM fc_rank WHERE uuid = ?")) {
                    stmt.setString(1, uuid.toString());
                    stmt.executeUpdate();
                }
                return null;
            });
            return;
        }
        String id = rank.id();
        // Uses the time kept in memory so the stored row matches the in-memory window.
        long now = GRANTED_AT.getOrDefault(uuid, System.currentTimeMillis());
        // upsert in the database's own dialect
        com.velvarix.server.db.Dialect dialect = Database.get().dialect();
        // On conflict the existing row takes both the new rank and the new time, keeping the row's
        // two columns consistent.
        String sql = dialect.upsert("fc_rank", "uuid", "rank_id, granted_at", "?, ?, ?",
            "rank_id = " + dialect.excluded("rank_id")
                + ", granted_at = " + dialect.excluded("granted_at"));
        Database.get().write(connection -> {
            try (var stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, uuid.toString());
                stmt.setString(2, id);
                stmt.setLong(3, now);
                stmt.executeUpdate();
            }
            return null;
        });
    }
}
