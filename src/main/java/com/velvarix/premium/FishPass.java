package com.velvarix.premium;

import com.velvarix.FCConfig;
import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.combat.GearGate;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.BoostType;
import com.velvarix.economy.Discount;
import com.velvarix.economy.Premium;
import com.velvarix.fish.FishRoller;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.FishStack;
import com.velvarix.item.PassVoucherItem;
import com.velvarix.registry.FCItems;
import com.velvarix.server.db.Database;
import com.velvarix.server.db.Dialect;
import com.velvarix.social.Ranks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * FISHPASS — a timed premium pass with a periodic hold, a weekly kit and a reserved
 * server slot, plus the cheaper slot pass. The server owns the expiry dates. Price,
 * duration and whether sales are open come from the site when it has sent them
 * ({@link #takeSiteSettings}), otherwise from the config.
 */
public final class FishPass {
    private FishPass() {
    }

    private static final Map<UUID, Long> UNTIL = new ConcurrentHashMap<>();
    /** Slot pass expiry of the players loaded at login. */
    private static final Map<UUID, Long> SLOT_UNTIL = new ConcurrentHashMap<>();
    private static volatile int[] liteSite;

    /** @return the slot pass's end (0 = none). A FISHPASS implies a slot pass for its whole term. */
    public static long slotUntil(UUID player) {
        // A FISHPASS counts as a slot pass: the later of the two ends wins, and an end already
        // past reads as 0.
        long u = Math.max(SLOT_UNTIL.getOrDefault(player, 0L), until(player));
        return u > System.currentTimeMillis() ? u : 0L;
    }

    public static boolean slotActive(UUID player) {
        return slotUntil(player) > 0L;
    }

    /**
     * Stamp a slot pass: stack after what the player holds, at least {@code minUntil}.
     * Returns the new end.
     */
    public static long grantSlot(UUID player, int days, String source, long minUntil) {
        boolean held = SLOT_UNTIL.containsKey(player);
        // For a player loaded at login the cached end is used; for anyone else the stored row is
        // read, so a grant to an offline player still stacks on what they hold.
        long now = held ? SLOT_UNTIL.get(player) : storedSlot(player);
        // Days stack after the current end when it is still in the future, else after now. For
        // example, 5 days left plus a 30-day grant gives 35 days from now. The cast to long in
        // 86_400_000L keeps days times milliseconds from overflowing int.
        long end = Math.max(System.currentTimeMillis(), now) + days * 86_400_000L;
        // minUntil is a floor, never a cap; pass 0 for a plain grant.
        end = Math.max(end, minUntil);
        // The cache is touched only for players loaded at login, so a grant to an offline player
        // does not leave an entry that unload would never clear.
        if (held) {
            SLOT_UNTIL.put(player, end);
        }
        writeSlot(player, end, source);
        return end;
    }

    private static long storedSlot(UUID player) {
        if (!Database.isOpen()) {
            return 0L;
        }
        // readForLogin may yield null when the read fails; that is treated like a missing row,
        // which means no slot pass.
        Long v = Database.get().readForLogin(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT until FROM fc_slotpass WHERE uuid = ?")) {
                ps.setString(1, player.toString());
                try (ResultSet r = ps.executeQuery()) {
                    return r.next() ? r.getLong(1) : 0L;
                }
            }
        });
        return v == null ? 0L : v;
    }

    private static void writeSlot(UUID player, long until, String source) {
        if (!Database.isOpen()) {
            return;
        }
        Database.get().transaction(c -> {
            Dialect d = Database.get().dialect();
            // On conflict only until and source are overwritten, so since keeps the time of the
            // first stamp.
            String sql = d.upsert("fc_slotpass", "uuid", "until, since, source", "?, ?, ?, ?",
                "until = " + d.excluded("until") + ", source = " + d.excluded("source"));
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, player.toString());
                ps.setLong(2, until);
                ps.setLong(3, System.currentTimeMillis());
                ps.setString(4, source == null ? "unknown" : source);
                ps.executeUpdate();
            }
            return null;
        });
    }

    /** Buys a slot pass of {@link #liteDays} days for {@link #litePrice} pearls (before discount). */
    public static Purchase buyLite(ServerPlayer player) {
        if (!enabled()) {
            return Purchase.CLOSED;
        }
        // Without a database the grant could not be stored, so nothing is sold and no pearls are
        // taken.
        if (!Database.isOpen()) {
            return Purchase.NO_DATABASE;
        }
        // The discounted price is charged before anything is granted; when spend refuses, nothing
        // is stamped.
        if (!Premium.spend(player, Discount.price(player, litePrice()), "slotpass", Integer.toString(liteDays()))) {
            return Purchase.NO_FUNDS;
        }
        grantSlot(player.m_20148_(), liteDays(), "purchase", 0L);
        return Purchase.OK;
    }

    private static volatile int[] site;
    public static final int TERMS = 4;

    /** Voucher lengths in days, and their price as a share of the full pass price. */
    private static final int[] TERM_DAYS = { 1, 3, 7, 14 };
    /**
     * These shares are ordered like TERM_DAYS: 1 day costs 6% of the base price, up to 14 days for
     * 55%. Longer terms cost less per day.
     */
    private static final float[] TERM_PRICE = { 0.06f, 0.15f, 0.30f, 0.55f };

    /**
     * The term is clamped to 0..TERMS-1, so an out-of-range term gets the nearest length rather
     * than throwing. The lite flag does not change the days.
     */
    public static int termDays(boolean lite, int term) {
        return TERM_DAYS[Math.max(0, Math.min(TERMS - 1, term))];
    }

    public static long termPrice(boolean lite, int term) {
        long base = lite ? litePrice() : price();
        float f = TERM_PRICE[Math.max(0, Math.min(TERMS - 1, term))];
        // The price is at least 1 pearl. For example, a 500-pearl slot band at the 1-day share is
        // round(500*0.06) = 30.
        return Math.max(1, Math.round(base * f));
    }

    /** Sell a pass voucher item ({@link #TERMS} lengths). */
    public static Purchase buyVoucher(ServerPlayer player, boolean lite) {
        // With no term given, the longest voucher is sold.
        return buyVoucher(player, lite, TERMS - 1);
    }

    /**
     * Unlike the direct purchases, this works without a database, since the voucher is an item and
     * no expiry is written here.
     */
    public static Purchase buyVoucher(ServerPlayer player, boolean lite, int term) {
        if (!enabled()) {
            return Purchase.CLOSED;
        }
        int t = Math.max(0, Math.min(TERMS - 1, term));
        int days = termDays(lite, t);
        long cost = Discount.price(player, termPrice(lite, t));
        if (!Premium.spend(player, cost, lite ? "slotpass_item" : "fishpass_item", Integer.toString(days))) {
            return Purchase.NO_FUNDS;
        }
        ItemStack v = PassVoucherItem.of(lite, days);
        ItemHandlerHelper.giveItemToPlayer(player, v);
        return Purchase.OK;
    }

    public static boolean enabled() {
        // The array is read once into a local, so all four fields come from one snapshot even
        // while takeSiteSettings swaps it.
        int[] s = site;
        return s != null ? s[0] == 1 : FCConfig.COMMON.fishpassEnabled.get();
    }

    public static long price() {
        int[] s = site;
        return s != null ? s[1] : FCConfig.COMMON.fishpassPrice.get();
    }

    public static int days() {
        int[] s = site;
        return s != null ? s[2] : FCConfig.COMMON.fishpassDays.get();
    }

    public static int holdHours() {
        int[] s = site;
        return s != null ? s[3] : FCConfig.COMMON.fishpassHoldHours.get();
    }

    /**
     * The panel's terms as this server reads them.
     *
     * @param enabled whether purchases are open
     */
    public static void takeSiteSettings(boolean enabled, long price, int days, int holdHours) {
        // A settings push with a value of zero or less is dropped as a whole, and the terms in
        // force stay as they were.
        if (price <= 0 || days <= 0 || holdHours <= 0) {
            return; // malformed; keep whatever was in force
        }
        // Values are capped: price at 1,000,000, days at 3650 and hold hours at 720. This keeps
        // the narrowing to int and later products such as holdHours * 3_600_000L in range.
        int[] next = { enabled ? 1 : 0,
            (int) Math.min(price, 1_000_000L), Math.min(days, 3650), Math.min(holdHours, 720) };
        int[] before = site;
        site = next;
        // The log line is written only on the first push or when the terms change, so repeated
        // identical pushes stay quiet.
        if (before == null || !Arrays.equals(before, next)) {
            VelvaRix.LOGGER.info("[VelvaRix] FISHPASS terms from the site: {} pearls, {} days, hold every {} h{}",
                next[1], next[2], next[3], enabled ? "" : " (sales closed)");
        }
    }

    /** Forget the panel's terms; the config answers again. */
    public static void forgetSiteSettings() {
        // Clearing the lite terms here too means the slot band falls back to its defaults together
        // with the main terms.
        site = null;
        liteSite = null;
    }

    /** The panel's slot-band terms; ignored when the price or the days are not positive. */
    public static void takeLiteSettings(long price, int days) {
        if (price <= 0 || days <= 0) {
            return;
        }
        // This uses the same caps as the main pass, with the whole array replaced at once.
        liteSite = new int[] { (int) Math.min(price, 1_000_000L), Math.min(days, 3650) };
    }

    /** The slot-band price: the panel's word, else the shipped default. */
    public static long litePrice() {
        int[] s = liteSite;
        return s != null ? s[0] : 500;
    }

    /** The slot-band length in days: the panel's word, else 30. */
    public static int liteDays() {
        int[] s = liteSite;
        return s != null ? s[1] : 30;
    }

    // ---------------------------------------------------------------- load

    /** Read the stored date at login (a missing row is "no pass ever held"). */
    public static void load(UUID uuid) {
        if (!Database.isOpen()) {
            return;
        }
        // Pass expiry, last hold and last kit in one read.
        long[] read = Database.get().readForLogin(c -> {
            long until = 0L, hold = 0L, kit = 0L;
            try (PreparedStatement ps = c.prepareStatement("SELECT until FROM fc_fishpass WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet r = ps.executeQuery()) {
                    if (r.next()) {
                        until = r.getLong(1);
                    }
                }
            }
            // MAX(at) over the hold log gives the latest hold. With no rows it returns SQL NULL,
            // which getLong reads as 0, meaning the hold is open.
            try (PreparedStatement ps = c.prepareStatement("SELECT MAX(at) FROM fc_fishpass_hold WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet r = ps.executeQuery()) {
                    if (r.next()) {
                        hold = r.getLong(1);
                    }
                }
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT at FROM fc_fishpass_kit WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet r = ps.executeQuery()) {
                    if (r.next()) {
                        kit = r.getLong(1);
                    }
                }
            }
            return new long[] { until, hold, kit };
        });
        // Every map gets an entry here, even a zero one. grant, grantSlot and adopt treat the
        // presence of an entry as "this player is loaded".
        UNTIL.put(uuid, read == null ? 0L : read[0]);
        SLOT_UNTIL.put(uuid, storedSlot(uuid));
        LAST_HOLD.put(uuid,  read == null ? 0L : read[1]);
        LAST_KIT.put(uuid,   read == null ? 0L : read[2]);
    }

    private static long stored(UUID uuid) {
        if (!Database.isOpen()) {
            return 0L;
        }
        Long v = Database.get().readForLogin(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT until FROM fc_fishpass WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet r = ps.executeQuery()) {
                    return r.next() ? r.getLong(1) : 0L;
                }
            }
        });
        return v == null ? 0L : v;
    }

    /**
     * All four caches are dropped together, so later grants for this player go back to the stored
     * rows.
     */
    public static void unload(UUID uuid) {
        UNTIL.remove(uuid);
        SLOT_UNTIL.remove(uuid);
        LAST_HOLD.remove(uuid);
        LAST_KIT.remove(uuid);
    }

    // ------------------------------------------------------------------ scuba kit

    /** The kit can be opened once per week. */
    public static final long KIT_PERIOD_MS = 7L * 24 * 60 * 60_000;
    private static final Map<UUID, Long> LAST_KIT = new ConcurrentHashMap<>();

    /** @return the moment the next box opens (0 = open now). */
    public static long kitReadyAt(UUID uuid) {
        long last = LAST_KIT.getOrDefault(uuid, 0L);
        // A zero timestamp means no kit was ever opened, so the kit is ready right away.
        if (last == 0L) {
            return 0L;
        }
        long next = last + KIT_PERIOD_MS;
        return next > System.currentTimeMillis() ? next : 0L;
    }

    /**
     * Open the kit: armour and a weapon of the grade the gear gate allows, supplies and a
     * random enchanted book. Returns null without a pass or while the kit is not ready.
     */
    public static List<ItemStack> openKit(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        if (!active(uuid) || kitReadyAt(uuid) != 0L) {
            return null;
        }
        // The cooldown is stamped in memory and in the store before any item is made. A second
        // call at once sees kitReadyAt as non-zero and gets null.
        long now = System.currentTimeMillis();
        LAST_KIT.put(uuid, now);
        if (Database.isOpen()) {
            Database.get().transaction(c -> {
                Dialect d = Database.get().dialect();
                String sql = d.upsert("fc_fishpass_kit", "uuid", "at", "?, ?",
                    "at = " + d.excluded("at"));
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.setString(1, uuid.toString());
                    ps.setLong(2, now);
                    ps.executeUpdate();
                }
                return null;
            });
        }
        // Armour set by the allowed gear grade, capped at 4.
        List<ItemStack> out = new ArrayList<>();
        Enchantment protection = Enchantments.f_44965_;
        // GearGate.allowed is capped at 4. Any value below 2, including 0 or a negative one, gets
        // the default set.
        int tier = Math.min(4, GearGate.allowed(FCCapabilities.get(player)));
        Item[] set;
        switch (tier) {
            case 2 -> set = new Item[] { Items.f_42464_, Items.f_42465_, Items.f_42466_, Items.f_42467_ };
            case 3 -> set = new Item[] { Items.f_42468_, Items.f_42469_, Items.f_42470_, Items.f_42471_ };
            case 4 -> set = new Item[] { Items.f_42472_, Items.f_42473_, Items.f_42474_, Items.f_42475_ };
            default -> set = new Item[] { Items.f_42407_, Items.f_42408_, Items.f_42462_, Items.f_42463_ };
        }
        for (Item piece : set) {
            ItemStack s = new ItemStack(piece);
            // The armour and weapon enchantments are applied directly at level 2.
            s.m_41663_(protection, 2);
            out.add(s);
        }
        ItemStack weapon = new ItemStack(tier >= 4 ? Items.f_42388_ : tier == 3 ? Items.f_42383_ : Items.f_42425_);
        weapon.m_41663_(Enchantments.f_44977_, 2);
        out.add(weapon);
        out.add(new ItemStack(Items.f_42436_, 8));
        out.add(new ItemStack(Items.f_42612_, 16));
        // A random enchanted book for the box's package.
        var pool = new EnchantmentInstance[] {
            new EnchantmentInstance(protection, 3),
            new EnchantmentInstance(Enchantments.f_44977_, 3),
            new EnchantmentInstance(Enchantments.f_44986_, 3),
            new EnchantmentInstance(Enchantments.f_44962_, 1) };
        // One of the four books is picked with equal odds, using the player's random source.
        out.add(EnchantedBookItem.m_41161_(pool[player.m_217043_().m_188503_(pool.length)]));
        // The player receives copies, so the returned list stays unchanged for showing what was
        // given.
        for (ItemStack s : out) {
            ItemHandlerHelper.giveItemToPlayer(player, s.m_41777_());
        }
        return out;
    }

    public static long until(UUID uuid) {
        long u = UNTIL.getOrDefault(uuid, 0L);
        return u > System.currentTimeMillis() ? u : 0L;
    }

    // ------------------------------------------------------------------ slot reserve

    /**
     * On a dedicated server, keeps {@code fishpassReservedSlots} slots for slot pass
     * holders: once the public slots are taken, a joining player without a slot pass
     * who is not an operator is disconnected.
     */
    public static void guardSlots(ServerPlayer player) {
        MinecraftServer srv = player.m_20194_();
        // The reservation applies only when the server reports the check at m_6982_ as true;
        // otherwise every join is left alone.
        if (srv == null || !srv.m_6982_()) {
            return;
        }
        int reserved = FCConfig.COMMON.fishpassReservedSlots.get();
        if (reserved <= 0) {
            return;
        }
        int open = srv.m_7418_() - reserved;
        // This returns early when reserving would leave no public slots, or when the player count
        // is still within the public slots.
        if (open <= 0 || srv.m_7416_() <= open) {
            return;
        }
        if (slotActive(player.m_20148_()) || srv.m_6846_().m_11303_(player.m_36316_())) {
            return;
        }
        // The disconnect is queued on the server thread rather than done inside the join handling.
        srv.execute(() -> player.f_8906_.m_9942_(
            Component.m_237110_("fishpass.velvarix.server_full", open)));
    }

    public static boolean active(UUID uuid) {
        return until(uuid) > 0L;
    }

    public static int daysLeft(UUID uuid) {
        long until = until(uuid);
        if (until == 0L) {
            return 0;
        }
        // The days are rounded up, with at least 1 while the pass is active. For example, 25 hours
        // left shows 2 days.
        return (int) Math.max(1, (until - System.currentTimeMillis() + 86_399_999) / 86_400_000L);
    }

    // ---------------------------------------------------------------- grant

    /** Stack days on whatever is active — a purchase near the end is never lost. */
    public static long grant(UUID uuid, int days, String source) {
        return grant(uuid, days, source, 0L);
    }

    /** Like {@link #grant} but never ending before {@code minUntil}. */
    public static long grant(UUID uuid, int days, String source, long minUntil) {
        boolean cached = UNTIL.containsKey(uuid);
        // As with grantSlot, an offline player's stored date is used as the base, and the cache is
        // updated only when an entry exists.
        long base = cached ? UNTIL.get(uuid) : stored(uuid);
        long now = System.currentTimeMillis();
        long until = Math.max(now, base) + days * 86_400_000L;
        until = Math.max(until, minUntil);
        if (cached) {
            UNTIL.put(uuid, until);
        }
        write(uuid, until, source);
        // Ranks are refreshed after every change to the expiry, so rank perks follow the pass.
        Ranks.refreshOnline(uuid);
        return until;
    }

    /**
     * Follow the site's date when it is more than a minute later than the cached one
     * and still in the future: first the cache, then the store.
     *
     * @return whether anything moved.
     */
    public static boolean adopt(UUID uuid, long siteUntil) {
        Long have = UNTIL.get(uuid);
        // Only loaded players are adjusted. The site's date must be more than a minute later than
        // the cached one, so small clock differences do not cause repeated writes. The site can
        // only extend a pass here, never shorten one.
        if (have == null || siteUntil <= have + 60_000L || siteUntil <= System.currentTimeMillis()) {
            return false;
        }
        UNTIL.put(uuid, siteUntil);
        write(uuid, siteUntil, "site_clock");
        Ranks.refreshOnline(uuid);
        return true;
    }

    public static void revoke(UUID uuid) {
        // Zero is cached rather than removing the entry, so the player still counts as loaded for
        // later grants.
        UNTIL.put(uuid, 0L);
        write(uuid, 0L, "revoked");
        Ranks.refreshOnline(uuid);
    }

    private static void write(UUID uuid, long until, String source) {
        if (!Database.isOpen()) {
            return;
        }
        Database.get().transaction(c -> {
            Dialect d = Database.get().dialect();
            String sql = d.upsert("fc_fishpass", "uuid", "until, since, source", "?, ?, ?, ?",
                "until = " + d.excluded("until") + ", source = " + d.excluded("source"));
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ps.setLong(2, until);
                ps.setLong(3, System.currentTimeMillis());
                ps.setString(4, source == null ? "unknown" : source);
                ps.executeUpdate();
            }
            return null;
        });
    }

    public enum Purchase {
        OK, CLOSED, NO_FUNDS, NO_DATABASE
    }

    /**
     * Buy the pass. Without a database nothing is sold, since the grant could not be
     * stored.
     */
    public static Purchase buy(ServerPlayer player) {
        if (!enabled()) {
            return Purchase.CLOSED;
        }
        if (!Database.isOpen()) {
            return Purchase.NO_DATABASE;
        }
        if (!Premium.spend(player, Discount.price(player, price()), "fishpass", Integer.toString(days()))) {
            return Purchase.NO_FUNDS;
        }
        grant(player.m_20148_(), days(), "purchase");
        return Purchase.OK;
    }

    // ------------------------------------------------------------------ daily hold

    /** What the hold can haul up, each with its drop weight. */
    public enum Reward {
        /**
         * The weights add up to 100, so each weight is the percentage chance, for example 26 means
         * 26%.
         */
        ABYSS_CACHE("abyss_cache", 26),
        VOID_BAIT("void_bait", 20),
        HULL_SHARD("hull_shard", 16),
        BONE_FLOUNDER("bone_flounder", 12),
        MOON_EEL("moon_eel", 9),
        PEARLS_HANDFUL("pearls_handful", 9),
        ABYSS_TOKEN("abyss_token", 5),
        TRENCH_CHART("trench_chart", 2),
        LEVIATHAN_SCALE("leviathan_scale", 1);

        private final String id;
        private final int weight;

        Reward(String id, int weight) {
            this.id = id;
            this.weight = weight;
        }

        public String id() {
            return id;
        }

        public String nameKey() {
            return "fishpass.velvarix.loot." + id;
        }

        public String hintKey() {
            return "fishpass.velvarix.loot." + id + ".hint";
        }

        public static Reward byId(String s) {
            for (Reward r : values()) {
                if (r.id.equals(s)) {
                    return r;
                }
            }
            return null;
        }

        public int weight() {
            return weight;
        }

        public static int totalWeight() {
            int t = 0;
            for (Reward r : values()) {
                t += r.weight;
            }
            return t;
        }

        /** Base drop chance in tenths of a percent, for the table. */
        public int chancePerMille() {
            // For example, MOON_EEL gives round(9*1000/100) = 90 per mille, which is 9.0%.
            return Math.round(weight * 1000f / totalWeight());
        }
    }

    /** When each player last opened the hold. */
    private static final Map<UUID, Long> LAST_HOLD = new ConcurrentHashMap<>();

    public record Haul(Reward reward, long pearls, ItemStack shown) {
    }

    /** @return the moment the next hold opens (0 = open now). */
    public static long holdReadyAt(UUID uuid) {
        long last = LAST_HOLD.getOrDefault(uuid, 0L);
        if (last == 0L) {
            return 0L;
        }
        // The product is taken in long; holdHours is at most 720 when it comes from the site.
        long next = last + holdHours() * 3_600_000L;
        return next > System.currentTimeMillis() ? next : 0L;
    }

    /**
     * Open the hold — `null` when there is none to open (no pass, or the clock is
     * still running).
     */
    public static Haul openHold(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        if (!active(uuid)) {
            return null;
        }
        if (holdReadyAt(uuid) != 0L) {
            return null;
        }
        long now = System.currentTimeMillis();
        // The cooldown is stamped before the roll, so a repeated request cannot open the hold
        // twice.
        LAST_HOLD.put(uuid, now);

        // The ticket is in 0..totalWeight-1; roll walks the cumulative weights in declaration
        // order.
        Reward reward = roll(player.m_217043_().m_188503_(Reward.totalWeight()));
        long pearls = 0L;
        ItemStack shown = ItemStack.f_41583_;
        switch (reward) {
            case ABYSS_CACHE -> {
                shown = give(player, new ItemStack(FCItems.SALVAGE.get(), 6));
                give(player, new ItemStack(FCItems.GROUNDBAIT_RICH.get(), 2));
            }
            case VOID_BAIT -> {
                shown = give(player, new ItemStack(FCItems.GROUNDBAIT_RICH.get(), 8));
            }
            case HULL_SHARD -> {
                shown = give(player, new ItemStack(FCItems.SALVAGE.get(), 12));
            }
            case BONE_FLOUNDER -> shown = givePremiumFish(player, "bone_flounder");
            case MOON_EEL -> shown = givePremiumFish(player, "moon_eel");
            case PEARLS_HANDFUL -> {
                // The handful is 40 to 120 pearls, inclusive. It is credited as currency, so shown
                // stays empty.
                pearls = 40 + player.m_217043_().m_188503_(81);
                Premium.grant(uuid, pearls, "fishpass_hold", reward.id());
            }
            case ABYSS_TOKEN -> {
                shown = give(player, new ItemStack(FCItems.ABYSSAL_ESSENCE.get(), 8));
            }
            case TRENCH_CHART -> shown = give(player, new ItemStack(FCItems.SUNKEN_TREASURE.get()));
            case LEVIATHAN_SCALE -> {
                shown = give(player, new ItemStack(FCItems.BOOSTS.get(BoostType.TREASURE).get()));
                give(player, new ItemStack(FCItems.ABYSSAL_ESSENCE.get(), 16));
            }
        }
        record(uuid, now, reward, pearls);
        return new Haul(reward, pearls, shown);
    }

    private static Reward roll(int ticket) {
        for (Reward r : Reward.values()) {
            if (ticket < r.weight) {
                return r;
            }
            ticket -= r.weight;
        }
        // This is reached only if the ticket is at least totalWeight; it falls back to the most
        // common reward.
        return Reward.ABYSS_CACHE;
    }

    private static ItemStack give(ServerPlayer player, ItemStack stack) {
        ItemHandlerHelper.giveItemToPlayer(player, stack.m_41777_());
        return stack;
    }

    /**
     * A premium fish of the given species with a rolled weight and a high quality,
     * valued like a caught one.
     */
    private static ItemStack givePremiumFish(ServerPlayer player, String species) {
        FishSpecies sp = VelvaRixData.species(new ResourceLocation("velvarix", species)).orElse(null);
        if (sp == null) {
            // Unknown species: fall back to salvage.
            return give(player, new ItemStack(FCItems.SALVAGE.get(), 8));
        }
        PlayerProgress prog = FCCapabilities.get(player);
        float w = sp.minWeight() + player.m_217043_().m_188501_() * (sp.maxWeight() - sp.minWeight());
        // The weight is rounded to two decimal places before it is valued, so the value and the
        // stored weight agree.
        w = Math.round(w * 100f) / 100f;
        int q = 55 + player.m_217043_().m_188503_(41); // quality 55..95
        int value = FishRoller.computeValue(sp, w, q, prog, null);
        return give(player, FishStack.create(sp, w, q, value,
            player.m_36316_().getName(), null));
    }

    public static long lastHold(UUID uuid) {
        return LAST_HOLD.getOrDefault(uuid, 0L);
    }

    /** A hold taken on the site: moves the cooldown forward and records it. */
    public static void recordSiteHold(UUID uuid, long at, Reward reward, long pearls) {
        // merge with max means a hold reported late from the site never moves the cooldown
        // backwards.
        LAST_HOLD.merge(uuid, at, Math::max);
        // An unknown reward from the site is logged as ABYSS_CACHE, so the reward column is never
        // null.
        record(uuid, at, reward == null ? Reward.ABYSS_CACHE : reward, pearls);
    }

    private static void record(UUID uuid, long at, Reward reward, long pearls) {
        if (!Database.isOpen()) {
            return;
        }
        Database.get().transaction(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO fc_fishpass_hold (uuid, at, reward, pearls) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, uuid.toString());
                ps.setLong(2, at);
                ps.setString(3, reward.id());
                ps.setLong(4, pearls);
                ps.executeUpdate();
            }
            return null;
        });
    }

    public record Entry(long at, Reward reward, long pearls) {
    }

    /** Recent holds, newest first. */
    public static CompletableFuture<List<Entry>> history(UUID uuid, int limit) {
        if (!Database.isOpen()) {
            return CompletableFuture.completedFuture(List.of());
        }
        return Database.get().read(c -> {
            List<Entry> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                "SELECT at, reward, pearls FROM fc_fishpass_hold WHERE uuid = ? ORDER BY at DESC LIMIT ?")) {
                ps.setString(1, uuid.toString());
                ps.setInt(2, limit);
                try (ResultSet r = ps.executeQuery()) {
                    while (r.next()) {
                        // Rows whose reward id no longer matches an enum constant are skipped
                        // rather than failing the whole history.
                        Reward reward = Reward.byId(r.getString(2));
                        if (reward != null) {
                            out.add(new Entry(r.getLong(1), reward, r.getLong(3)));
                        }
                    }
                }
            }
            return out;
        });
    }

    public static int holders() {
        int n = 0;
        long now = System.currentTimeMillis();
        // Only players currently loaded are counted, not every stored pass.
        for (long u : UNTIL.values()) {
            if (u > now) {
                n++;
            }
        }
        return n;
    }
}
