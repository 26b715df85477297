/*
 * Decodes a staff request from the admin overlay, checks the sender's permission, runs the chosen
 * action and replies through S2CAdminData with a translation key for the overlay's status line.
 * run first handles the actions that need no target: refresh, broadcast, text edits, text reload
 * and relayed commands. It then finds the target as an online player by name, or as an id from the
 * server's profile cache. Moderation goes through Moderation behind a rank check, and the
 * remaining actions grant currency, cosmetics, pets, passes, rods, ranks and prizes, or move and
 * heal players. A RuntimeException inside run is logged and answered with the failed note.
 */
package com.velvarix.net.c2s;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cosmetic.AppearanceSync;
import com.velvarix.cosmetic.Catalogue;
import com.velvarix.cosmetic.PetType;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.economy.Premium;
import com.velvarix.feed.FeedKind;
import com.velvarix.item.RodTier;
import com.velvarix.item.RodUpgrades;
import com.velvarix.location.SpawnZone;
import com.velvarix.net.s2c.S2CAdminData;
import com.velvarix.premium.FishPass;
import com.velvarix.registry.FCItems;
import com.velvarix.server.PlayerSync;
import com.velvarix.server.TextConfig;
import com.velvarix.server.db.Database;
import com.velvarix.social.Moderation;
import com.velvarix.social.Rank;
import com.velvarix.social.Ranks;
import com.mojang.authlib.GameProfile;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * A staff action out of the admin-only overlay.
 */
public class C2SAdmin {

    /**
     * Each action reads only the fields named in its note. The others still travel on the wire and
     * are ignored.
     */
    public enum Action {
        REFRESH,    // resend the data
        COINS,      // target, amount
        PEARLS,     // target, amount — the granter's name is recorded
        COSMETIC,   // target, arg (cosmetic id)
        PET,        // target, arg (pet type id — grants ownership AND equips)
        FISHPASS_DAYS,  // target, amount (days)
        FISHPASS_REVOKE,// target
        ROD,        // target, arg (RodTier name)
        RANK,       // target, arg (rank id)
        BROADCAST,  // arg (message)
        TO_SPAWN,   // target
        TP_TO,      // target — admin goes TO the target
        TP_HERE,    // target — target comes TO the admin
        HEAL,       // target
        WARN,       // target, arg = reason
        MUTE,       // target, arg = reason, amount = minutes
        UNMUTE,     // target
        KICK,       // target, arg = reason
        BAN,        // target, arg = reason, amount = minutes
        UNBAN,      // target
        PRIZE_FIRST,  // target
        PRIZE_SECOND_THIRD,  // target
        PRIZE_TOP_TEN,       // target
        PRIZE_TOP_TWENTY,    // target
        TEXT,       // target (key), arg (text; blank = reset)
        TEXT_RELOAD,// reload the texts and broadcast them
        RUN         // arg (command without the slash; only a listed few may run)
    }

    /** The commands the overlay may run. */
    private static final Set<String> RUNNABLE = Set.of(
            "velvarix admin status",
            "save-all flush",
            "velvarix admin backup all",
            "velvarix admin backup map",
            "velvarix admin backup players",
            "velvarix admin backup list",
            "velvarix admin spawn save",
            "velvarix admin npcs heart auto",
            "velvarix admin npcs heart replace",
            "velvarix admin npcs where",
            "velvarix admin wipe world",
            "velvarix admin wipe server confirm",
            "velvarix admin wipe full confirm",
            "stop");

    /**
     * encode and the buffer constructor both use this limit for target and arg, so the two sides
     * stay in step.
     */
    private static final int MAX_TEXT = 2048;

    public final Action action;
    public final String target;
    public final String arg;
    public final long amount;

    public C2SAdmin(Action action, String target, String arg, long amount) {
        this.action = action;
        // Nulls become empty strings, so encode always has text to write and run can call isBlank
        // and trim without null checks.
        this.target = target == null ? "" : target;
        this.arg = arg == null ? "" : arg;
        this.amount = amount;
    }

    public C2SAdmin(FriendlyByteBuf buf) {
        // Reads in exactly the order encode writes: action, target, arg, amount.
        this.action = buf.m_130066_(Action.class);
        this.target = buf.m_130136_(MAX_TEXT);
        this.arg = buf.m_130136_(MAX_TEXT);
        this.amount = buf.readLong();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130072_(target, MAX_TEXT);
        buf.m_130072_(arg, MAX_TEXT);
        buf.writeLong(amount);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // All work, including fetching the sender, runs inside the queued task. A null sender ends
        // it without a reply.
        ctx.get().enqueueWork(() -> {
            ServerPlayer op = ctx.get().getSender();
            if (op == null) return;
            if (!op.m_20310_(2)) {
                // Not staff: nothing answers but a refusal.
                op.m_5661_(Component.m_237115_("admin.velvarix.denied")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }
            String note;
            // run returns the status key. Any RuntimeException becomes the failed key, so the
            // overlay still gets a reply.
            try {
                note = run(op);
            } catch (RuntimeException e) {
                VelvaRix.LOGGER.warn("[VelvaRix] admin action {} failed", this.action, e);
                note = "admin.velvarix.note.failed";
            }
            // Text and relayed commands are sent back without a target.
            boolean words = this.action == Action.TEXT || this.action == Action.TEXT_RELOAD
                    || this.action == Action.RUN;
            S2CAdminData.send(op, note, words ? "" : this.target);
        });
        // The packet is marked handled right away, before the queued task has run.
        ctx.get().setPacketHandled(true);
    }

    /** Returns a translation key for the overlay's status line. */
    private String run(ServerPlayer op) {
        MinecraftServer server = op.f_8924_;
        // REFRESH does nothing itself. The empty key still reaches S2CAdminData.send in handle,
        // which is the whole point of a refresh.
        if (this.action == Action.REFRESH) return "";
        if (this.action == Action.BROADCAST) {
            // A blank message is refused rather than broadcasting an empty line.
            if (this.arg.isBlank()) return "admin.velvarix.note.empty";
            server.m_6846_().m_240416_(
                    Component.m_237113_(this.arg).m_130940_(ChatFormatting.YELLOW), false);
            return "admin.velvarix.note.broadcast";
        }
        if (this.action == Action.TEXT) {
            if (this.target.isBlank()) return "admin.velvarix.note.text_key";
            // Only the key is trimmed; the text is stored as sent. A blank text selects the
            // text_reset note.
            TextConfig.set(server, this.target.trim(), this.arg);
            log(op, "text " + this.target.trim() + " = " + this.arg);
            return this.arg.isBlank() ? "admin.velvarix.note.text_reset"
                    : "admin.velvarix.note.text";
        }
        if (this.action == Action.RUN) {
            // Only an exact match against RUNNABLE passes. For example, "save-all  flush" with two
            // spaces, or a listed command with an extra argument, returns the failed note.
            String command = this.arg.trim();
            if (!RUNNABLE.contains(command)) return "admin.velvarix.note.failed";
            log(op, "run " + command);
            // Runs with the staffer's own command source. Only the listed
            // housekeeping reaches this line.
            server.m_129892_().m_230957_(op.m_20203_(), command);
            return "admin.velvarix.note.run";
        }
        if (this.action == Action.TEXT_RELOAD) {
            // Loads first and broadcasts second, so players receive the freshly loaded texts.
            TextConfig.load();
            TextConfig.broadcast(server);
            return "admin.velvarix.note.text_reloaded";
        }

        // Every action below needs a target. The name is looked up among online players first,
        // then in the profile cache through offlineId.
        ServerPlayer online = server.m_6846_().m_11255_(this.target);
        UUID uuid = online != null ? online.m_20148_() : offlineId(server, this.target);
        if (uuid == null) return "admin.velvarix.note.no_player";
        // who takes the online player's profile name, and for an offline target the name as typed.
        // It is only used for logs, moderation records and announcements.
        String who = online != null ? online.m_36316_().getName() : this.target;
        String by = op.m_36316_().getName();

        switch (this.action) {
            // Moderation actions work on offline targets by uuid, except kick. Each returns from
            // this switch, so it never reaches the grants below.
            case WARN, MUTE, UNMUTE, KICK, BAN, UNBAN -> {
                CommandSourceStack source = op.m_20203_();
                Moderation.Target victim = new Moderation.Target(uuid, who);
                // The same rank check the slash commands apply.
                if (!Moderation.outranks(source, victim)) {
                    return "admin.velvarix.note.outranked";
                }
                // A blank reason is recorded as a single dash.
                String reason = this.arg.isBlank() ? "-" : this.arg;
                switch (this.action) {
                    case WARN -> Moderation.warn(source, victim, reason);
                    // amount is in minutes and is multiplied by 60,000 to get milliseconds; for
                    // example, 30 minutes becomes 1,800,000.
                    case MUTE -> Moderation.mute(source, victim,
                            this.amount * 60_000L, reason);
                    case UNMUTE -> {
                        // A false result returns the nothing note and skips both the log line and
                        // the punished note.
                        if (!Moderation.unmute(source, victim))
                            return "admin.velvarix.note.nothing";
                    }
                    case KICK -> {
                        // Kick needs the live player object, so an offline target is refused here.
                        if (online == null) return "admin.velvarix.note.needs_online";
                        Moderation.kick(source, online, reason);
                    }
                    case BAN -> Moderation.ban(source, victim,
                            this.amount * 60_000L, reason);
                    case UNBAN -> {
                        if (!Moderation.unban(source, victim))
                            return "admin.velvarix.note.nothing";
                    }
                    default -> { }
                }
                // The log line always carries amount in minutes, even for warn, kick, unmute and
                // unban, where amount plays no part.
                log(op, who + " " + this.action.name().toLowerCase(Locale.ROOT)
                        + " " + this.amount + "m " + reason);
                return "admin.velvarix.note.punished";
            }
            // Non-moderation actions fall through to the second switch.
            default -> { }
        }

        switch (this.action) {
            case COINS -> {
                // Coins live in the online player's capability, so offline targets are refused.
                // amount is passed as given, including its sign.
                if (online == null) return "admin.velvarix.note.needs_online";
                PlayerProgress p = FCCapabilities.get(online);
                p.addCoins(this.amount);
                FCCapabilities.sync(online, p);
                tell(online, Component.m_237110_("admin.velvarix.told.coins", this.amount));
                log(op, who + " coins " + this.amount);
                return "admin.velvarix.note.coins";
            }
            case PEARLS -> {
                // Without the database there are no pearls to grant.
                if (!Database.isOpen()) return "admin.velvarix.note.no_db";
                // Pearls are granted by uuid, so offline targets work, but zero or negative
                // amounts are refused. Only an online target is synced and told.
                if (this.amount <= 0) return "admin.velvarix.note.empty";
                Premium.grant(uuid, this.amount, "admin", by);
                if (online != null) {
                    FCCapabilities.sync(online);
                    tell(online, Component.m_237110_("message.velvarix.pearls_granted", this.amount));
                }
                log(op, who + " pearls " + this.amount);
                return "admin.velvarix.note.pearls";
            }
            case COSMETIC -> {
                if (Catalogue.get(this.arg) == null)
                    return "admin.velvarix.note.no_cosmetic";
                // grant's result chooses between the fresh note and the already-owned note.
                // Granting by uuid covers offline targets.
                boolean fresh = Wardrobe.grant(uuid, this.arg);
                if (online != null) {
                    AppearanceSync.broadcast(online);
                    tell(online, Component.m_237110_("admin.velvarix.told.cosmetic",
                            Component.m_237115_("cosmetic.velvarix." + this.arg)
                                    .m_130940_(ChatFormatting.GOLD)));
                }
                log(op, who + " cosmetic " + this.arg);
                return fresh ? "admin.velvarix.note.cosmetic"
                        : "admin.velvarix.note.cosmetic_had";
            }
            case PET -> {
                if (online == null) return "admin.velvarix.note.needs_online";
                PetType pet = PetType.byId(this.arg);
                if (pet == null) return "admin.velvarix.note.no_pet";
                PlayerProgress p = FCCapabilities.get(online);
                // A pet is not an item — no inventory to fill.
                if (p.grantPet(pet)) {
                    p.markDirty();
                    FCCapabilities.sync(online, p);
                }
                // Equipping and the appearance broadcast run whether or not the pet was new, so
                // the action also serves to switch pets.
                Wardrobe.setPet(online, pet);
                AppearanceSync.broadcast(online);
                tell(online, Component.m_237110_("message.velvarix.pet_bought",
                        Component.m_237115_(pet.translationKey())));
                log(op, who + " pet " + this.arg);
                return "admin.velvarix.note.pet";
            }
            case FISHPASS_DAYS -> {
                // Days must lie between 1 and 3650, which also makes the int cast below exact.
                if (this.amount <= 0 || this.amount > 3650) return "admin.velvarix.note.empty";
                int days = (int) this.amount;
                FishPass.grant(uuid, days, "admin:" + by);
                if (online != null) {
                    C2SFishPass.send(online);
                    tell(online, Component.m_237110_("admin.velvarix.told.fishpass", this.amount));
                }
                log(op, who + " fishpass +" + this.amount + "d");
                return "admin.velvarix.note.fishpass";
            }
            case FISHPASS_REVOKE -> {
                FishPass.revoke(uuid);
                if (online != null) C2SFishPass.send(online);
                log(op, who + " fishpass revoked");
                return "admin.velvarix.note.fishpass_revoked";
            }
            case ROD -> {
                if (online == null) return "admin.velvarix.note.needs_online";
                RodTier tier;
                try {
                    // arg is upper-cased before the lookup, so lower-case tier names match too. An
                    // unknown name becomes the no_rod note instead of an exception reaching
                    // handle.
                    tier = RodTier.valueOf(this.arg.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException bad) {
                    return "admin.velvarix.note.no_rod";
                }
                RodUpgrades.give(online,
                        new ItemStack(FCItems.RODS.get(tier).get()));
                log(op, who + " rod " + tier.getName());
                return "admin.velvarix.note.rod";
            }
            case RANK -> {
                Rank rank = Rank.byId(this.arg);
                Ranks.set(uuid, rank);
                if (online != null) {
                    tell(online, Component.m_237110_("message.velvarix.rank_set",
                            Component.m_237115_(rank.translationKey()).m_130940_(rank.colour())));
                }
                log(op, who + " rank " + rank.id());
                return "admin.velvarix.note.rank";
            }
            case TO_SPAWN -> {
                if (online == null) return "admin.velvarix.note.needs_online";
                SpawnZone.toSpawn(online);
                log(op, who + " to spawn");
                return "admin.velvarix.note.moved";
            }
            case TP_TO -> {
                if (online == null) return "admin.velvarix.note.needs_online";
                if (op.m_20159_()) op.m_8127_();
                op.m_8999_(online.m_284548_(), online.m_20185_(), online.m_20186_(),
                        online.m_20189_(), op.m_146908_(), op.m_146909_());
                // Each move of a player is followed by PlayerSync.resend for that player. TP_TO
                // writes no log line, unlike TP_HERE.
                PlayerSync.resend(op);
                return "admin.velvarix.note.teleported";
            }
            case TP_HERE -> {
                if (online == null) return "admin.velvarix.note.needs_online";
                if (online.m_20159_()) online.m_8127_();
                online.m_8999_(op.m_284548_(), op.m_20185_(), op.m_20186_(),
                        op.m_20189_(), online.m_146908_(), online.m_146909_());
                PlayerSync.resend(online);
                log(op, who + " teleported to admin");
                return "admin.velvarix.note.teleported";
            }
            case HEAL -> {
                if (online == null) return "admin.velvarix.note.needs_online";
                online.m_21153_(online.m_21233_());
                online.m_36324_().m_38705_(20);
                online.m_36324_().m_38717_(10f);
                online.m_20095_();
                PlayerSync.resend(online);
                log(op, who + " healed");
                return "admin.velvarix.note.healed";
            }
            // First place gets keeper_wings and 30 pass days, second and third get mooring_knot
            // and 30 days, the top ten get mooring_knot alone (0 days), and the top twenty get 7
            // days with no cosmetic.
            case PRIZE_FIRST -> { prize(server, op, online, uuid, who, "keeper_wings", 30); return "admin.velvarix.note.prize"; }
            case PRIZE_SECOND_THIRD -> { prize(server, op, online, uuid, who, "mooring_knot", 30); return "admin.velvarix.note.prize"; }
            case PRIZE_TOP_TEN -> { prize(server, op, online, uuid, who, "mooring_knot", 0); return "admin.velvarix.note.prize"; }
            case PRIZE_TOP_TWENTY -> { prize(server, op, online, uuid, who, null, 7); return "admin.velvarix.note.prize"; }
            default -> { return ""; }
        }
    }

    /**
     * Pays out a prize by hand: award, announce, and tell the winner through
     * their own feed. {@code days <= 0} grants the cosmetic alone.
     */
    private static void prize(MinecraftServer server, ServerPlayer op,
                              ServerPlayer online, UUID uuid, String who,
                              String cosmetic, int days) {
        // by labels the pass grant as "prize:" plus the staffer's name, which sets it apart from
        // the "admin:" grants made by FISHPASS_DAYS.
        String by = op.m_36316_().getName();
        // A null cosmetic means a pass-only prize. Grants go by uuid, so an offline winner still
        // receives them.
        if (cosmetic != null) {
            Wardrobe.grant(uuid, cosmetic);
            if (online != null) AppearanceSync.broadcast(online);
        }
        if (days > 0) {
            FishPass.grant(uuid, days, "prize:" + by);
            if (online != null) C2SFishPass.send(online);
        }
        // Picks the announced wording. It is pass_only with no cosmetic and both with a cosmetic
        // and days; otherwise it is just the gold cosmetic name, which is what PRIZE_TOP_TEN
        // (mooring_knot, 0 days) produces.
        Component what = cosmetic == null
                ? Component.m_237110_("admin.velvarix.prize.pass_only", days)
                : days > 0
                        ? Component.m_237110_("admin.velvarix.prize.both",
                                Component.m_237115_("cosmetic.velvarix." + cosmetic)
                                        .m_130940_(ChatFormatting.GOLD), days)
                        : Component.m_237115_("cosmetic.velvarix." + cosmetic)
                                .m_130940_(ChatFormatting.GOLD);
        // The announcement goes to every online player, while the winner also gets a personal line
        // in the reward feed when online.
        server.m_6846_().m_240416_(
                Component.m_237110_("admin.velvarix.prize.broadcast", who, what)
                        .m_130940_(ChatFormatting.GOLD), false);
        if (online != null) FeedKind.REWARD.send(online,
                Component.m_237110_("admin.velvarix.prize.told", what));
        // Logs a dash for a missing cosmetic. A cosmetic-only prize logs +0d.
        log(op, who + " prize " + (cosmetic == null ? "-" : cosmetic) + " +" + days + "d");
    }

    /** Looks up an offline player's id in the server's profile cache. */
    private static UUID offlineId(MinecraftServer server, String name) {
        // Blank names stop before the cache is touched. A missing cache or an unknown name also
        // yields null, which run turns into the no_player note.
        if (name == null || name.isBlank()) return null;
        GameProfileCache cache = server.m_129927_();
        if (cache == null) return null;
        return cache.m_10996_(name)
                .<UUID>map(GameProfile::getId)
                .orElse(null);
    }

    private static void tell(ServerPlayer player, Component what) {
        // Shared aqua styling for every message run sends straight to a target player.
        player.m_213846_(what.m_6881_().m_130940_(ChatFormatting.AQUA));
    }

    private static void log(ServerPlayer op, String what) {
        // Every line names the acting staffer first, then the action text built by the caller.
        VelvaRix.LOGGER.info("[VelvaRix] admin {}: {}", op.m_36316_().getName(), what);
    }

    /**
     * Sends the overlay its data with no status note and no target.
     */
    public static void sendAll(ServerPlayer op) {
        // Produces the same reply as a REFRESH through handle, but makes no permission check of
        // its own.
        S2CAdminData.send(op, "", "");
    }
}
