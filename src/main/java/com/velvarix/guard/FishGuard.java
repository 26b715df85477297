package com.velvarix.guard;

import com.velvarix.guard.check.CombatCheck;
import com.velvarix.guard.check.FlyCheck;
import com.velvarix.guard.check.NoFallCheck;
import com.velvarix.guard.check.ScaffoldCheck;
import com.velvarix.guard.check.SpeedCheck;
import com.velvarix.guard.check.XRayCheck;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SGuardReport;
import com.velvarix.net.s2c.S2CGuardScreenshot;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FishGuard, the server-side anti-cheat. Registered on the Forge bus by VelvaRix.
 *
 * Runs the checks of {@code guard.check} on the events they need (movement every player tick,
 * combat on attacks, x-ray on breaks, scaffold on placements), keeps a {@link PlayerRecord} per
 * online player and hands the points to {@link ViolationTracker}. Reports from the client's own
 * guard arrive through {@link #onNativeViolation}. A closed session is written as one line
 * {@code code|player|uuid|detail|time} to the violations file (on a client, the file
 * GuardNotice reads on the next title screen).
 *
 * HWIDs reported by clients are kept in config/FishGuard, where staff can ban them with
 * {@code /fishguard hwidban <player>}; {@code /fishguard screenshot <player>} asks a client for a
 * picture of its game, which goes to the Discord webhook.
 */
public final class FishGuard {
    private FishGuard() {}

    /**
     * Package-visible so ViolationTracker logs under the same logger name.
     */
    static final Logger LOG = LoggerFactory.getLogger("FishGuard");

    /** Every this many ticks each player's points drop by one per type. */
    private static final int DECAY_TICKS = 100;
    /**
     * Local time to the second, with no zone, for the last field of a violations line.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * One record per online player: a login replaces it and a logout removes it, so nothing
     * carries over between sessions.
     */
    private static final Map<UUID, PlayerRecord> RECORDS = new ConcurrentHashMap<>();
    /** FishGuard's own server tick count; the checks' timers run on it. */
    private static long tick;
    /**
     * Set in onServerStarting; guardDir resolves against whatever this holds at the time.
     */
    private static Path serverDir = Paths.get("");

    /** Last HWID seen per player, and the name it came with. */
    private static final Map<UUID, String> HWIDS = new ConcurrentHashMap<>();
    /**
     * Filled together with HWIDS and persisted with it in hwids.txt; logouts leave both maps as
     * they are.
     */
    private static final Map<UUID, String> NAMES = new ConcurrentHashMap<>();
    /** Banned HWID → {player name, admin}. */
    private static final Map<String, String[]> BANS = new ConcurrentHashMap<>();
    /** Players asked for a screenshot whose answer has not come yet. */
    private static final Set<UUID> SHOTS_ASKED = ConcurrentHashMap.newKeySet();

    // ── Records ───────────────────────────────────────────────────────────────

    /** The player's record, made on first use (a player already online when FishGuard starts). */
    static PlayerRecord record(ServerPlayer player) {
        return RECORDS.computeIfAbsent(player.m_20148_(), id -> new PlayerRecord());
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Must come before loadHwids, which reads from guardDir under this folder.
        serverDir = event.getServer().m_6237_().toPath();
        DiscordAlert.load(serverDir);
        loadHwids();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The event fires for START and END; counting only END makes tick advance once per server
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        tick++;
        // At 20 ticks a second, one point per type drains every 5 s, so a type at 10 points takes
        // 1000 ticks (50 s) to clear.
        if (tick % DECAY_TICKS == 0) ViolationTracker.decay();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players get records; other entities on this event are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A fresh record: the join grace starts again on every login.
        RECORDS.put(player.m_20148_(), new PlayerRecord());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Everything kept per session goes here: record, points, pending screenshot and queued
        // client reports. HWIDS and NAMES stay, because bans are looked up in them later.
        UUID uuid = player.m_20148_();
        RECORDS.remove(uuid);
        ViolationTracker.clear(uuid);
        SHOTS_ASKED.remove(uuid);
        C2SGuardReport.clearPlayer(uuid);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawn moves the player with no walking in between; onTeleport starts the grace and
        // forgets lastPos so SpeedCheck does not measure the jump.
        if (event.getEntity() instanceof ServerPlayer player) record(player).onTeleport(tick);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Same as a respawn: the dimension change is a server move, not movement.
        if (event.getEntity() instanceof ServerPlayer player) record(player).onTeleport(tick);
    }

    // ── Checks ────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // END only, so the checks see the position after this tick's movement.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        PlayerRecord r = record(player);
        // Counted here and nowhere else; the join grace in the movement checks runs on it.
        r.ticksSinceJoin++;
        // Speed runs first: a jump it reads as a teleport starts the grace FlyCheck then sees.
        int speed = SpeedCheck.check(player, r, tick);
        if (speed > 0) ViolationTracker.add(player, "SPEED", speed);
        if (player.m_9232_()) return; // kicked by the points just added
        int fly = FlyCheck.check(player, r, tick);
        if (fly > 0) ViolationTracker.add(player, "FLY", fly);
        if (player.m_9232_()) return;
        // NoFallCheck returns no points, so nothing is added here.
        NoFallCheck.tick(player, r, tick);
    }

    /** Runs on cancelled attacks too: the check is about the attack packet, not the hit. */
    @SubscribeEvent(receiveCanceled = true)
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CombatCheck.onAttack(player, event.getTarget(), record(player));
        }
    }

    /** Lowest priority, so a break another handler cancels never counts as mined. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            XRayCheck.onBlockBreak(player, event.getPos(), event.getState(), record(player));
        }
    }

    /**
     * Like breaks: it runs last, and without receiveCanceled a placement cancelled by another
     * handler never reaches the check.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ScaffoldCheck.onPlace(player, record(player), tick);
        }
    }

    /** Damage can throw a player about; the movement checks give it a grace window. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Stamped with FishGuard's tick, the same clock the movement checks compare against.
        if (event.getEntity() instanceof ServerPlayer player) record(player).lastDamageTick = tick;
    }

    // ── Client reports ────────────────────────────────────────────────────────

    /** A detection by the client's own guard: reported, and the session is closed. */
    public static void onNativeViolation(ServerPlayer player, String code, String detail) {
        // Reports still queued when the session was already closed are dropped.
        if (player.m_9232_()) return;
        // A null detail becomes "" for Discord and for the file.
        String name = player.m_36316_().getName();
        LOG.warn("[FishGuard] native violation from {}: {} {}", name, code, detail);
        DiscordAlert.nativeViolation(name, player.m_20148_(), code, detail == null ? "" : detail);
        // The current total is shown, but a native report closes the session at any total.
        closeSession(player, code, detail == null ? "" : detail, ViolationTracker.total(player.m_20148_()));
    }

    /** The client's hardware id. A banned one closes the session; one shared with other accounts is reported. */
    public static void onHwid(ServerPlayer player, String hwid) {
        // Blank reports are ignored and leave the stored HWID as it is.
        if (hwid == null || hwid.isBlank()) return;
        // hwids.txt and hwid-bans.txt are tab-separated, one entry per line, so tabs and line
        // breaks inside the id would shift or split fields.
        hwid = hwid.trim().replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
        UUID uuid = player.m_20148_();
        String name = player.m_36316_().getName();
        // Saved on every report, so a player can still be banned by name once offline or after a
        // restart.
        HWIDS.put(uuid, hwid);
        NAMES.put(uuid, name);
        saveHwids();

        // The match is exact, on the trimmed and cleaned string.
        String[] ban = BANS.get(hwid);
        if (ban != null) {
            LOG.warn("[FishGuard] {} joined with banned HWID (banned with {} by {})", name, ban[0], ban[1]);
            DiscordAlert.hwidBan(name, uuid);
            // The detail field is the name the ban was made under, not the current name.
            writeViolation("HWID_BAN", name, uuid, ban[0]);
            // Banned players are not also checked for shared HWIDs.
            player.f_8906_.m_9942_(Component.m_237115_("guard.velvarix.hwid_banned"));
            return;
        }
        // A linear scan over every known HWID; a match whose name is unknown is listed by uuid.
        List<String> others = new ArrayList<>();
        for (Map.Entry<UUID, String> e : HWIDS.entrySet()) {
            if (!e.getKey().equals(uuid) && e.getValue().equals(hwid)) others.add(NAMES.getOrDefault(e.getKey(), e.getKey().toString()));
        }
        // Sent on every report of a shared id, not only the first.
        if (!others.isEmpty()) DiscordAlert.info(name, uuid, "HWID: " + String.join(", ", others));
    }

    /** A screenshot the client sent; only one staff asked for is passed on. */
    public static void onScreenshot(ServerPlayer player, byte[] jpeg) {
        // The mark is removed before the checks, so an unrequested, null or empty picture is
        // dropped, and each request lets exactly one answer through. An empty answer still uses up
        // the request.
        if (!SHOTS_ASKED.remove(player.m_20148_()) || jpeg == null || jpeg.length == 0) return;
        DiscordAlert.screenshot(player.m_36316_().getName(), jpeg);
    }

    /** Asks the player's client for a picture of its game; the answer goes to Discord. */
    public static void requestScreenshot(ServerPlayer player) {
        // Marked before the request goes out, so the answer always finds the mark.
        SHOTS_ASKED.add(player.m_20148_());
        FCNetwork.toPlayer(player, new S2CGuardScreenshot());
    }

    // ── Acting ────────────────────────────────────────────────────────────────

    /** Closes the player's session for {@code code}: Discord, the violations file, the kick. */
    static void closeSession(ServerPlayer player, String code, String detail, int points) {
        // Name and uuid are read before the kick.
        String name = player.m_36316_().getName();
        UUID uuid = player.m_20148_();
        LOG.warn("[FishGuard] closing the session of {}: {} ({} points) {}", name, code, points, detail);
        DiscordAlert.kick(name, uuid, code, points);
        // A failed file write is only logged, so the kick still happens.
        writeViolation(code, name, uuid, detail);
        // The kick text carries the violation code.
        player.f_8906_.m_9942_(Component.m_237110_("guard.velvarix.kick", code));
    }

    /** Tells the staff online (permission 2) about a warning on {@code player}. */
    static void tellStaff(ServerPlayer player, String type, int typePoints, int total) {
        Component line = Component.m_237110_("guard.velvarix.staff_warn", player.m_36316_().getName(), type,
                typePoints, total, ViolationTracker.KICK_AT).m_130940_(ChatFormatting.GOLD);
        for (ServerPlayer staff : player.f_8924_.m_6846_().m_11314_()) {
            // Permission 2 is also what the /fishguard command requires.
            if (staff.m_20310_(2)) staff.m_213846_(line);
        }
    }

    /**
     * The violations file: under %APPDATA%/VelvaRix/guard on the player's own machine (where
     * GuardNotice looks for it), else config/FishGuard in the server folder.
     */
    static Path violationsFile() {
        String appdata = System.getenv("APPDATA");
        // FMLEnvironment.dist is CLIENT for an integrated server as well, so single-player
        // sessions write to the player's own folder. Without APPDATA the server folder is used
        // even on a client.
        if (FMLEnvironment.dist == Dist.CLIENT && appdata != null) {
            return Paths.get(appdata, "VelvaRix", "guard", "violations.txt");
        }
        return guardDir().resolve("violations.txt");
    }

    private static void writeViolation(String code, String name, UUID uuid, String detail) {
        // Each field except the uuid is cleaned, so the line always has five '|'-separated fields.
        String line = clean(code) + "|" + clean(name) + "|" + uuid + "|" + clean(detail) + "|"
                + LocalDateTime.now().format(TIME) + System.lineSeparator();
        try {
            Path file = violationsFile();
            // The folder may not exist yet. CREATE with APPEND keeps earlier lines.
            Files.createDirectories(file.getParent());
            Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            LOG.error("[FishGuard] Failed to write the violations file", e);
        }
    }

    /** A field of a '|'-separated line: no separators, no line breaks. */
    private static String clean(String s) {
        // For example "a|b\nc" becomes "a/b c"; null becomes "".
        return s == null ? "" : s.replace('|', '/').replace('\n', ' ').replace('\r', ' ');
    }

    // ── HWID store ────────────────────────────────────────────────────────────

    private static Path guardDir() {
        return serverDir.resolve("config").resolve("FishGuard");
    }

    /** hwids.txt: uuid, hwid, name per line; hwid-bans.txt: hwid, name, admin per line (tab-separated). */
    private static void loadHwids() {
        // Cleared first, so each server start reads only its own folder.
        HWIDS.clear();
        NAMES.clear();
        BANS.clear();
        try {
            Path ids = guardDir().resolve("hwids.txt");
            if (Files.exists(ids)) {
                for (String l : Files.readAllLines(ids, StandardCharsets.UTF_8)) {
                    // String.split drops trailing empty fields, so a line with an empty last field
                    // has fewer than 3 and is skipped.
                    String[] f = l.split("\t");
                    if (f.length < 3) continue;
                    try {
                        UUID uuid = UUID.fromString(f[0]);
                        HWIDS.put(uuid, f[1]);
                        NAMES.put(uuid, f[2]);
                    } catch (IllegalArgumentException ignored) {
                        // a line that is not ours
                    }
                }
            }
            Path bans = guardDir().resolve("hwid-bans.txt");
            if (Files.exists(bans)) {
                for (String l : Files.readAllLines(bans, StandardCharsets.UTF_8)) {
                    String[] f = l.split("\t");
                    // Lines with a blank HWID are skipped. A failure partway keeps whatever was
                    // loaded before it.
                    if (f.length >= 3 && !f[0].isBlank()) BANS.put(f[0], new String[] { f[1], f[2] });
                }
            }
        } catch (Exception e) {
            LOG.error("[FishGuard] Failed to load the HWID files", e);
        }
    }

    /**
     * Both files are rewritten in full from memory on every call; a missing name is saved as "?".
     */
    private static void saveHwids() {
        StringBuilder ids = new StringBuilder();
        for (Map.Entry<UUID, String> e : HWIDS.entrySet()) {
            ids.append(e.getKey()).append('\t').append(e.getValue()).append('\t')
                    .append(NAMES.getOrDefault(e.getKey(), "?")).append('\n');
        }
        StringBuilder bans = new StringBuilder();
        for (Map.Entry<String, String[]> e : BANS.entrySet()) {
            bans.append(e.getKey()).append('\t').append(e.getValue()[0]).append('\t').append(e.getValue()[1]).append('\n');
        }
        try {
            Files.createDirectories(guardDir());
            // A failed save is only logged; the maps in memory stay as they are.
            Files.writeString(guardDir().resolve("hwids.txt"), ids, StandardCharsets.UTF_8);
            Files.writeString(guardDir().resolve("hwid-bans.txt"), bans, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.error("[FishGuard] Failed to save the HWID files", e);
        }
    }

    /** The known player by name (case ignored), online ones first; null if never seen with a HWID. */
    private static UUID knownByName(MinecraftServer server, String name) {
        // An online player counts only if a HWID was reported. Among offline names, the first
        // case-insensitive match in map order wins.
        ServerPlayer online = server.m_6846_().m_11255_(name);
        if (online != null && HWIDS.containsKey(online.m_20148_())) return online.m_20148_();
        for (Map.Entry<UUID, String> e : NAMES.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name) && HWIDS.containsKey(e.getKey())) return e.getKey();
        }
        return null;
    }

    // ── Staff command ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // Only online names are suggested; an offline name can still be typed.
        SuggestionProvider<CommandSourceStack> names =
                (c, b) -> SharedSuggestionProvider.m_82970_(c.getSource().m_5982_(), b);
        // Permission level 2 gates every subcommand.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("fishguard")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("hwidban")
                        .then(Commands.m_82129_("player", StringArgumentType.word()).suggests(names)
                                .executes(FishGuard::hwidBan)))
                .then(Commands.m_82127_("hwidunban")
                        .then(Commands.m_82129_("player", StringArgumentType.word()).suggests(names)
                                .executes(FishGuard::hwidUnban)))
                .then(Commands.m_82127_("screenshot")
                        .then(Commands.m_82129_("player", StringArgumentType.word()).suggests(names)
                                .executes(FishGuard::screenshot)));
        event.getDispatcher().register(root);
    }

    private static int hwidBan(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "player");
        // The player must have reported a HWID at some point.
        UUID uuid = knownByName(src.m_81377_(), name);
        if (uuid == null) {
            src.m_81352_(Component.m_237110_("guard.velvarix.no_hwid", name));
            return 0;
        }
        // The stored name is preferred over what was typed.
        String known = NAMES.getOrDefault(uuid, name);
        // The ban is keyed by the player's last reported HWID and records the issuer's name.
        BANS.put(HWIDS.get(uuid), new String[] { known, src.m_81368_() });
        saveHwids();
        DiscordAlert.hwidBanByAdmin(known, src.m_81368_());
        LOG.warn("[FishGuard] {} banned the HWID of {}", src.m_81368_(), known);
        // An offline player is caught by onHwid on their next report.
        ServerPlayer online = src.m_81377_().m_6846_().m_11259_(uuid);
        if (online != null) {
            writeViolation("HWID_BAN", known, uuid, src.m_81368_());
            online.f_8906_.m_9942_(Component.m_237115_("guard.velvarix.hwid_banned"));
        }
        // true also shows the message to other operators.
        src.m_288197_(() -> Component.m_237110_("guard.velvarix.hwid_banned_by", known), true);
        return 1;
    }

    private static int hwidUnban(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "player");
        UUID uuid = knownByName(src.m_81377_(), name);
        String hwid = uuid == null ? null : HWIDS.get(uuid);
        // Bans are kept by HWID; the player's last one, or any ban made under that name.
        boolean removed = hwid != null && BANS.remove(hwid) != null;
        // Matched against the typed name, so a ban can be lifted even for a name with no known
        // HWID.
        removed |= BANS.values().removeIf(b -> b[0].equalsIgnoreCase(name));
        if (!removed) {
            src.m_81352_(Component.m_237110_("guard.velvarix.not_banned", name));
            return 0;
        }
        // Saved only when a ban was actually removed.
        saveHwids();
        DiscordAlert.hwidUnbanByAdmin(name, src.m_81368_());
        LOG.info("[FishGuard] {} lifted the HWID ban of {}", src.m_81368_(), name);
        src.m_288197_(() -> Component.m_237110_("guard.velvarix.hwid_unbanned_by", name), true);
        return 1;
    }

    private static int screenshot(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "player");
        // Only online players can be asked.
        ServerPlayer target = src.m_81377_().m_6846_().m_11255_(name);
        if (target == null) {
            src.m_81352_(Component.m_237110_("guard.velvarix.not_online", name));
            return 0;
        }
        // Without a webhook the picture would have nowhere to go.
        if (!DiscordAlert.isConfigured()) {
            src.m_81352_(Component.m_237115_("guard.velvarix.no_webhook"));
            return 0;
        }
        requestScreenshot(target);
        // false keeps this message from other operators.
        src.m_288197_(() -> Component.m_237110_("guard.velvarix.screenshot_asked", target.m_36316_().getName()), false);
        return 1;
    }
}
