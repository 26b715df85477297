/*
 * Runs a spleef minigame on a snow floor pasted from a bundled schematic into the duel arena
 * dimension. A phase machine moves IDLE → OPEN → COUNTDOWN → PLAYING → ENDING → IDLE, and the
 * server tick handler advances it. Sign-up fills REGISTERED; begin then moves usable players into
 * PLAYERS and ALIVE, records their return spots in BACK, stashes their inventories in persisted
 * NBT and teleports them onto a circle. Eliminations move ids from ALIVE to OUT until win ranks
 * the players and pays prizes, and finish sends everyone home and clears the shared static state.
 * Forge event handlers apply the rules for digging, snowball knockback, damage, logins and
 * dimension changes, while staff commands, hourly rounds and 1v1 duels all enter through openRound
 * or begin.
 */
package com.velvarix.duel;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.combat.Realm;
import com.velvarix.economy.Premium;
import com.velvarix.location.Passage;
import com.velvarix.location.PasteJobs;
import com.velvarix.location.SchematicInstaller;
import com.velvarix.location.SpawnZone;
import com.velvarix.server.Acts;
import com.velvarix.social.Moderation;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Spleef event in the duel arena.
 *
 * Hourly rounds open at :30 Moscow time when enough players are online, with a 90 second sign-up.
 * Staff can open, start, stop and reset rounds through /spleef and set the prizes for places 1-3
 * (coins, pearls and items). Players dig the snow floor with the spleef shovel and knock each other
 * off with snowballs; whoever drops below the floor or lands in water is out and watches as a spectator.
 * The floor starts melting after two minutes. A spleef round can also be started as a 1v1 duel with a stake.
 *
 * Staff tools: /event takes you to the arena, /event bring brings a player there, /event back sends one home.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Spleef {

    // ---- The ring ----------------------------------------------------------
    /** Bundled arena schematic. */
    private static final String SCHEM = "/data/velvarix/arena/spleef.schem";
    /** World position the arena schematic is laid out from. */
    private static final BlockPos ORIGIN = new BlockPos(0, 75, 3000);
    /** The snow floor's height above the origin. */
    private static final int FLOOR_Y = 25;
    /** The floor's bounds relative to the origin. */
    private static final int FLOOR_X0 = 51;
    /**
     * Bounds are inclusive, so 51 to 109 spans 59 blocks on each axis; floor() and onFloorSpot
     * both compare against them with <= and >=.
     */
    private static final int FLOOR_X1 = 109;
    private static final int FLOOR_Z0 = 51;
    private static final int FLOOR_Z1 = 109;
    /** The water's height relative to the origin. */
    private static final int WATER_Y = 6;
    /** Spectator stands (origin-relative), one on each side of the ring. */
    private static final int[][] STANDS = {{80, 26, 44}, {80, 26, 116}, {44, 26, 80}, {116, 26, 80}};
    /** Persistent-data key of the stashed inventory. */
    private static final String STASH = "velvarix_spleef_stash";
    /** NBT flag on items issued by spleef. */
    private static final String TOOL = "VelvarixSpleef";

    // ---- Timing ------------------------------------------------------------
    /** Countdown before play, in seconds. */
    private static final int COUNTDOWN = 5;
    /** Play start -> the floor begins to melt (2 minutes). */
    private static final long MELT_AFTER = 2400;
    /** Play start -> the timer on the bar runs out (5 minutes). */
    private static final long MAX_TICKS = 6000;
    /** Time between the winner announcement and the teleport home. */
    private static final long ENDING_TICKS = 160;
    /** Sign-up window in seconds for /spleef open without an argument. */
    private static final int DEFAULT_OPEN_SECONDS = 60;

    // ---- Rounds ------------------------------------------------------------
    /** Hourly rounds: minimum online players and the minute they open at (Moscow time). */
    private static final int AUTO_MIN_PLAYERS = 5;
    /**
     * Checked against the Moscow wall clock in autoOpen and minutesToAuto, so a round opens at the
     * half hour of each hour.
     */
    private static final int AUTO_MINUTE = 30;
    /** Sign-up window in seconds for hourly rounds. */
    private static final int AUTO_OPEN_SECONDS = 90;

    /**
     * Rounds move through these in order: openRound sets OPEN, begin sets COUNTDOWN, the tick
     * handler sets PLAYING when the countdown ends, win sets ENDING, and finish returns to IDLE
     * from any phase.
     */
    enum Phase { IDLE, OPEN, COUNTDOWN, PLAYING, ENDING }

    /** Where a participant stood before the event pulled them in. */
    private record Back(ResourceKey<Level> dimension, Vec3 at, float yRot, float xRot, GameType mode) {}

    /**
     * Commands, event handlers and the tick switch all decide what to do from this single value.
     */
    private static Phase phase = Phase.IDLE;

    /** Players signed up for the next round. */
    private static final Set<UUID> REGISTERED = new LinkedHashSet<>();
    /** Players of the current round, in a stable order. */
    private static final List<UUID> PLAYERS = new ArrayList<>();
    /** Players still on the floor. */
    private static final Set<UUID> ALIVE = new LinkedHashSet<>();
    /** Eliminated players in order of elimination. */
    private static final List<UUID> OUT = new ArrayList<>();

    /** Where each participant stood before the round pulled them in. */
    private static final Map<UUID, Back> BACK = new HashMap<>();
    /** Participants who went home before the round ended. */
    private static final Set<UUID> LEFT = new HashSet<>();
    /** Visitors brought in through /event, with their return spot for /event back. */
    private static final Map<UUID, Back> VISITORS = new HashMap<>();

    /**
     * Server tick counts: phaseEnd is the deadline for OPEN, COUNTDOWN and ENDING, while PLAYING
     * measures elapsed play from phaseStart, which is reset when play begins.
     */
    private static long phaseStart;
    private static long phaseEnd;
    /**
     * Set by win and read by updateBar during ENDING to put the winner's name on the bar.
     */
    private static UUID winner;

    /** Prizes for places 1-3: coins, pearls and items. */
    private static final long[] COINS = {0, 0, 0};
    /**
     * Indexed by place minus one, like COINS and ITEMS; staff commands overwrite these, and hourly
     * rounds reset them from AUTO_PEARLS.
     */
    private static final long[] PEARLS = {150, 75, 25};
    /** Pearl prizes for hourly rounds. */
    private static final long[] AUTO_PEARLS = {150, 75, 25};
    /**
     * List.of fixes the outer list at three places, while each inner list grows as staff add held
     * items and is copied for each winner in win.
     */
    private static final List<List<ItemStack>> ITEMS = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    /** Prize items waiting to be handed out, on the next login or when the player is sent home. */
    private static final Map<UUID, List<ItemStack>> PENDING = new HashMap<>();

    /**
     * One bar shared by all rounds; players are added when a round opens or begins, and updateBar
     * rewrites its title, colour and progress.
     */
    private static final ServerBossEvent BAR = new ServerBossEvent(Component.m_237119_(),
            BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);

    // ---- Map -----------------------------------------------------------------
    private static SchematicInstaller.Schematic schematic;
    /** Absolute positions of the snow floor blocks. */
    private static List<BlockPos> floor;

    // ---- Duel mode -----------------------------------------------------------
    /** This round is a 1v1 duel; the winner takes the whole pot. */
    private static boolean duelMode;
    /**
     * Set to twice the stake in duel and paid in full to the duel winner; finish and openRound
     * reset it to zero.
     */
    private static long duelPot;

    static {
        // Registers action handlers named spleef_join and spleef_leave that route the given player
        // to join and leave, so other code can trigger them by name.
        Acts.on("spleef_join", (p, tag) -> join(p));
        Acts.on("spleef_leave", (p, tag) -> leave(p));
    }

    private Spleef() {
    }

    // ---- Map building --------------------------------------------------------

    private static ServerLevel zone(MinecraftServer server) {
        // May return null when the arena level is not loaded, which is why callers check the
        // result.
        return server.m_129880_(Duels.ARENA);
    }

    /** Loads the bundled schematic once, through a temporary file. */
    private static SchematicInstaller.Schematic schematic() {
        // Cached after the first successful read; a failed or missing read leaves it null, so the
        // next call tries again.
        if (schematic != null) {
            return schematic;
        }
        try (InputStream in = Spleef.class.getResourceAsStream(SCHEM)) {
            // A missing resource returns null without logging anything.
            if (in == null) {
                return null;
            }
            // The resource is copied to a temporary file because SchematicInstaller.read takes a
            // Path; the file is deleted again once it has been read.
            Path tmp = Files.createTempFile("velvarix-spleef", ".schem");
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            schematic = SchematicInstaller.read(tmp);
            Files.deleteIfExists(tmp);
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] spleef map unreadable", e);
        }
        return schematic;
    }

    /** Absolute positions of the snow floor blocks. */
    private static List<BlockPos> floor() {
        // Cached once computed, even as an empty list when the schematic is missing, so later
        // calls never scan again.
        if (floor != null) {
            return floor;
        }
        List<BlockPos> out = new ArrayList<>();
        SchematicInstaller.Schematic s = schematic();
        if (s != null) {
            // Scans the schematic's floor layer within the inclusive floor bounds and keeps only
            // cells that hold snow in the schematic, so gaps or edges of another block are never
            // refilled or melted.
            for (int z = FLOOR_Z0; z <= FLOOR_Z1; z++) {
                for (int x = FLOOR_X0; x <= FLOOR_X1; x++) {
                    if (s.at(x, FLOOR_Y, z).m_60713_(Blocks.f_50127_)) {
                        // Stored as absolute world positions so restoreFloor and the melt step can
                        // use them without adding the origin.
                        out.add(ORIGIN.m_7918_(x, FLOOR_Y, z));
                    }
                }
            }
        }
        floor = out;
        return out;
    }

    /** Fingerprint of the bundled schematic, used to tell whether the built map is current. */
    private static int stamp() {
        SchematicInstaller.Schematic s = schematic();
        // Combines the block array hash with the width, so a changed bundled schematic gives a
        // stamp that differs from the one saved in Built; with no schematic the stamp is 0.
        return s == null ? 0 : (Arrays.hashCode(s.blocks) * 31 + s.width);
    }

    /** Pastes the map into the world; with now, the paste is finished at once. */
    private static void build(ServerLevel level, boolean now) {
        SchematicInstaller.Schematic s = schematic();
        if (s == null) {
            return;
        }
        // A negative anchor means the schematic defines none, so the horizontal centre is used;
        // the vertical anchor is always half the height above the origin.
        int ax = s.anchorX >= 0 ? s.anchorX : s.width / 2;
        int az = s.anchorZ >= 0 ? s.anchorZ : s.length / 2;
        BlockPos anchor = new BlockPos(ORIGIN.m_123341_() + ax, ORIGIN.m_123342_() + s.height / 2,
                ORIGIN.m_123343_() + az);
        String key = "spleef_map";
        // Only one paste job under this key runs at a time; a second request while busy either
        // does nothing or, with now, forces the running job to complete.
        if (PasteJobs.busy(key)) {
            if (now) {
                PasteJobs.finishNow(key);
            }
            return;
        }
        // The stamp is taken before the job is queued and written into Built only by the job's
        // completion callback, so an unfinished paste leaves the old stamp and ready stays false.
        int stamp = stamp();
        PasteJobs.add(key, SchematicInstaller.job(level, s, anchor, -1),
                report -> Built.get(level).stamp = stamp);
        if (now) {
            PasteJobs.finishNow(key);
        }
    }

    private static boolean ready(ServerLevel level) {
        // True only when the saved stamp matches the bundled schematic and no paste is still
        // running.
        return Built.get(level).stamp == stamp() && !PasteJobs.busy("spleef_map");
    }

    /** Saved marker of the map version built into the world. */
    public static final class Built extends SavedData {
        /**
         * Stamp of the schematic whose paste last completed; 0 on a world that has none saved.
         */
        int stamp;

        static Built get(ServerLevel level) {
            // Loaded from, or created in, the level's data storage under the name velvarix_spleef.
            return level.m_8895_().m_164861_(Built::load, Built::new, "velvarix_spleef");
        }

        static Built load(CompoundTag tag) {
            Built b = new Built();
            // A missing key reads as 0, the same value a new Built holds.
            b.stamp = tag.m_128451_("stamp");
            return b;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Writes the stamp under the same key that load reads.
            tag.m_128405_("stamp", stamp);
            return tag;
        }

        @Override
        public boolean m_77764_() {
            // Returning true makes the data count as changed at every save, so the stamp is
            // written without any separate dirty marking.
            return true;
        }
    }

    /** Refills every missing block of the snow floor. */
    private static void restoreFloor(ServerLevel level) {
        for (BlockPos p : floor()) {
            // Only cells that are no longer snow are set, with flag 2 so clients get the change
            // without neighbour updates; dug and melted cells from floor() come back.
            if (!level.m_8055_(p).m_60713_(Blocks.f_50127_)) {
                level.m_7731_(p, Blocks.f_50127_.m_49966_(), 2);
            }
        }
    }

    // ---- Geometry ----------------------------------------------------------

    /** Absolute position of an origin-relative point. */
    private static Vec3 local(double x, double y, double z) {
        // Example: local(80.5, 26, 80.5) with the origin at 0, 75, 3000 gives 80.5, 101, 3080.5.
        return new Vec3(ORIGIN.m_123341_() + x, ORIGIN.m_123342_() + y, ORIGIN.m_123343_() + z);
    }

    private static Vec3 stand(int i) {
        // floorMod keeps any index in range, including the negative value Math.abs returns for
        // Integer.MIN_VALUE in playTick's visitor step; the 0.5 offsets put the player on the
        // block centre.
        int[] s = STANDS[Math.floorMod(i, STANDS.length)];
        return local(s[0] + 0.5, s[1], s[2] + 0.5);
    }

    private static Vec3 centre() {
        return local(80.5, 26, 80.5);
    }

    /** Whether the player is an eliminated participant still watching the round. */
    public static boolean watching(ServerPlayer p) {
        // True only for a participant of the current round who has been eliminated and has not
        // gone home early.
        return p != null && phase != Phase.IDLE && OUT.contains(p.m_20148_())
                && !LEFT.contains(p.m_20148_()) && PLAYERS.contains(p.m_20148_());
    }

    /** Spectator view point above the ring. */
    private static Vec3 lookout() {
        // 14 blocks above the centre and 22 blocks toward negative z; callers use a pitch of 35 so
        // the view tilts down onto the ring.
        return centre().m_82520_(0, 14, -22);
    }

    /** Whether the player is in the arena area, with a 16-block margin. */
    public static boolean inZone(Player p) {
        // A player in any other dimension is never in the zone, whatever their coordinates.
        if (p == null || !p.m_9236_().m_46472_().equals(Duels.ARENA)) {
            return false;
        }
        SchematicInstaller.Schematic s = schematic();
        // Without a schematic a 170 by 170 footprint is assumed, so the check still gives an
        // answer when the map failed to load.
        int w = s == null ? 170 : s.width;
        int l = s == null ? 170 : s.length;
        return p.m_20185_() >= ORIGIN.m_123341_() - 16 && p.m_20185_() <= ORIGIN.m_123341_() + w + 16
                && p.m_20189_() >= ORIGIN.m_123343_() - 16 && p.m_20189_() <= ORIGIN.m_123343_() + l + 16;
    }

    private static boolean onFloorSpot(BlockPos pos) {
        // Converts to origin-relative coordinates so the same constants as floor() apply; only the
        // exact floor layer counts.
        int x = pos.m_123341_() - ORIGIN.m_123341_();
        int y = pos.m_123342_() - ORIGIN.m_123342_();
        int z = pos.m_123343_() - ORIGIN.m_123343_();
        return y == FLOOR_Y && x >= FLOOR_X0 && x <= FLOOR_X1 && z >= FLOOR_Z0 && z <= FLOOR_Z1;
    }

    // ---- Life cycle ----------------------------------------------------------

    /** Builds the map at startup if it is missing or outdated. */
    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // Only a missing or outdated map is queued, and without forcing, so startup does not wait
        // for the paste.
        ServerLevel level = zone(event.getServer());
        if (level != null && !ready(level)) {
            build(level, false);
        }
    }

    /** Ends a running round and sends visitors home before shutdown. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Finishing first gives participants back their inventories, game modes and positions
        // before the server stops.
        if (phase != Phase.IDLE) {
            finish(event.getServer(), true);
        }
        // Iterates over a copy because the loop removes each handled entry from VISITORS while
        // passing it to sendBack.
        for (UUID id : new ArrayList<>(VISITORS.keySet())) {
            ServerPlayer p = event.getServer().m_6846_().m_11259_(id);
            if (p != null) {
                sendBack(p, VISITORS.remove(id));
            }
        }
    }

    // ---- Commands ------------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static boolean admin(CommandSourceStack s) {
        // Permission level from Moderation; 3 or higher unlocks the staff branches of /spleef and
        // all of /event.
        return Moderation.level(s) >= 3;
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // /spleef alone prints status, join and leave are open to all, the rest need admin. Prizes
        // have two forms: prize place <n> coins/pearls/item/clear changes one place, while prize
        // <first> [second] [third] [pearls] sets coins for the given places plus first-place
        // pearls.
        d.register(Commands.m_82127_("spleef")
                .executes(ctx -> info(ctx.getSource()))
                // Player:
                .then(Commands.m_82127_("join").executes(ctx -> join(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("leave").executes(ctx -> leave(ctx.getSource().m_81375_())))
                // Staff:
                .then(Commands.m_82127_("open").requires(Spleef::admin)
                        .executes(ctx -> open(ctx.getSource(), DEFAULT_OPEN_SECONDS))
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(10, 600))
                                .executes(ctx -> open(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "seconds")))))
                .then(Commands.m_82127_("start").requires(Spleef::admin)
                        .executes(ctx -> startNow(ctx.getSource())))
                .then(Commands.m_82127_("stop").requires(Spleef::admin)
                        .executes(ctx -> stop(ctx.getSource())))
                .then(Commands.m_82127_("reset").requires(Spleef::admin)
                        .executes(ctx -> reset(ctx.getSource())))
                .then(Commands.m_82127_("prize").requires(Spleef::admin)
                        .executes(ctx -> prizePanel(ctx.getSource()))
                        .then(Commands.m_82127_("place")
                                .then(Commands.m_82129_("place", IntegerArgumentType.integer(1, 3))
                                        .then(Commands.m_82127_("coins")
                                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 10_000_000))
                                                        .executes(ctx -> prizeSet(ctx, "coins"))))
                                        .then(Commands.m_82127_("pearls")
                                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100_000))
                                                        .executes(ctx -> prizeSet(ctx, "pearls"))))
                                        .then(Commands.m_82127_("item")
                                                .executes(ctx -> prizeSet(ctx, "item")))
                                        .then(Commands.m_82127_("clear")
                                                .executes(ctx -> prizeSet(ctx, "clear")))))
                        .then(Commands.m_82129_("first", IntegerArgumentType.integer(0, 1_000_000))
                                .executes(ctx -> prize(ctx, 1, 0))
                                .then(Commands.m_82129_("second", IntegerArgumentType.integer(0, 1_000_000))
                                        .executes(ctx -> prize(ctx, 2, 0))
                                        .then(Commands.m_82129_("third", IntegerArgumentType.integer(0, 1_000_000))
                                                .executes(ctx -> prize(ctx, 3, 0))
                                                .then(Commands.m_82129_("pearls", IntegerArgumentType.integer(0, 100_000))
                                                        .executes(ctx -> prize(ctx, 3,
                                                                IntegerArgumentType.getInteger(ctx, "pearls"))))))))
                .then(Commands.m_82127_("help").executes(ctx -> help(ctx.getSource()))));
        // /event alone sends the caller to a stand, with the caller as both target and actor;
        // bring and back take a player name suggested from online players.
        d.register(Commands.m_82127_("event").requires(Spleef::admin)
                .executes(ctx -> visit(ctx.getSource().m_81375_(),
                        ctx.getSource().m_81375_()))
                .then(Commands.m_82127_("bring")
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                        c.getSource().m_5982_(), b))
                                .executes(Spleef::bring)))
                .then(Commands.m_82127_("back")
                        .executes(ctx -> back(ctx.getSource(), ctx.getSource().m_81375_().m_36316_().getName()))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                        c.getSource().m_5982_(), b))
                                .executes(ctx -> back(ctx.getSource(), StringArgumentType.getString(ctx, "player"))))));
    }

    private static MutableComponent head() {
        // Shared prefix for every spleef chat line: a snowflake and the translated event name in
        // light blue, then two spaces.
        return Component.m_237113_("\u2744 ").m_130938_(s -> s.m_178520_(0x9BD8F5))
                .m_7220_(Component.m_237115_("spleef.velvarix.name").m_130938_(s -> s.m_178520_(0x9BD8F5)))
                .m_7220_(Component.m_237113_("  "));
    }

    private static MutableComponent line(String key, Object... args) {
        // The message text gets a pale colour with bold turned off explicitly, so it does not
        // inherit styling from the prefix.
        return head().m_7220_(Component.m_237110_(key, args)
                .m_130938_(s -> s.m_178520_(0xE8EEF2).m_131136_(false)));
    }

    private static MutableComponent nick(ServerPlayer p) {
        return Component.m_237113_(p.m_36316_().getName()).m_130938_(s -> s.m_178520_(0xFFC857));
    }

    private static MutableComponent joinButton() {
        // Clicking runs /spleef join as the clicking player; hovering shows a translated hint.
        return Component.m_237115_("spleef.velvarix.join_button")
                .m_130938_(s -> s.m_178520_(0x6FE07A)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/spleef join"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237115_("spleef.velvarix.join_hint"))));
    }

    private static int help(CommandSourceStack source) {
        // Staff also see the admin help line.
        source.m_288197_(() -> line("spleef.velvarix.help"), false);
        if (admin(source)) {
            source.m_288197_(() -> line("spleef.velvarix.help_admin"), false);
        }
        return 1;
    }

    private static int info(CommandSourceStack source) {
        // OPEN shows sign-ups and seconds left with a join button; COUNTDOWN and PLAYING show
        // alive of total; IDLE and ENDING show the idle text.
        switch (phase) {
            case OPEN -> source.m_288197_(() -> line("spleef.velvarix.info_open",
                    REGISTERED.size(), secondsLeft(source.m_81377_()))
                    .m_7220_(Component.m_237113_("  ")).m_7220_(joinButton()), false);
            case COUNTDOWN, PLAYING -> source.m_288197_(() -> line("spleef.velvarix.info_playing",
                    ALIVE.size(), PLAYERS.size()), false);
            default -> source.m_288197_(() -> line("spleef.velvarix.info_idle"), false);
        }
        if (admin(source) && phase == Phase.IDLE) {
            source.m_288197_(() -> line("spleef.velvarix.help_admin"), false);
        }
        return 1;
    }

    private static long secondsLeft(MinecraftServer server) {
        // Rounds up to whole seconds and never goes below zero. Example: 41 ticks left gives (41 +
        // 19) / 20 = 3 seconds; a deadline already passed gives 0.
        return Math.max(0, (phaseEnd - server.m_129921_() + 19) / 20);
    }

    /** Sets coin prizes for up to three places, and the first-place pearls. */
    private static int prize(CommandContext<CommandSourceStack> ctx, int places, int pearlPrize) {
        // places is how many of the first, second and third arguments were given; coin prizes for
        // places not given keep their current values.
        String[] names = {"first", "second", "third"};
        for (int i = 0; i < places; i++) {
            COINS[i] = IntegerArgumentType.getInteger(ctx, names[i]);
        }
        // The first-place pearl prize is overwritten on every call, with 0 unless the fourth
        // argument was given.
        PEARLS[0] = pearlPrize;
        prizesChanged(ctx.getSource());
        return 1;
    }

    /** Sets a prize for one place: coins, pearls, the held item, or clears it. */
    private static int prizeSet(CommandContext<CommandSourceStack> ctx, String what) throws CommandSyntaxException {
        // The command limits place to 1 to 3, so the index is 0 to 2.
        int place = IntegerArgumentType.getInteger(ctx, "place") - 1;
        switch (what) {
            case "coins" -> COINS[place] = IntegerArgumentType.getInteger(ctx, "amount");
            case "pearls" -> PEARLS[place] = IntegerArgumentType.getInteger(ctx, "amount");
            case "item" -> {
                ItemStack hand = ctx.getSource().m_81375_().m_21205_();
                // Empty hands and spleef-issued items are refused, so the kit cannot become a
                // prize.
                if (hand.m_41619_() || tool(hand)) {
                    ctx.getSource().m_81352_(line("spleef.velvarix.prize_no_item"));
                    return 0;
                }
                // A copy is stored, so the staff member keeps the held item and later changes to
                // it do not alter the prize.
                ITEMS.get(place).add(hand.m_41777_());
            }
            // Only the clear literal reaches this branch; it empties all three prize kinds for
            // that place.
            default -> {
                COINS[place] = 0;
                PEARLS[place] = 0;
                ITEMS.get(place).clear();
            }
        }
        prizesChanged(ctx.getSource());
        return 1;
    }

    /**
     * Shows the updated panel to the caller and, while sign-up is open, announces the new prizes
     * to every online player.
     */
    private static void prizesChanged(CommandSourceStack source) {
        prizePanel(source);
        if (phase == Phase.OPEN) {
            broadcast(source.m_81377_(), line("spleef.velvarix.prizes_now", prizeList()));
        }
    }

    /**
     * Joins coins, pearls and each item with plus signs, skipping zero amounts; a place with none
     * of them shows the dark grey none text. Example: 500 coins and 75 pearls read as the coins
     * text, a plus, then the pearls text.
     */
    static Component prizeOf(int place) {
        MutableComponent out = Component.m_237119_();
        boolean any = false;
        if (COINS[place] > 0) {
            out.m_7220_(Component.m_237110_("spleef.velvarix.prize_coins", Units.grouped(COINS[place]))
                    .m_130938_(s -> s.m_178520_(0xFFC857)));
            any = true;
        }
        if (PEARLS[place] > 0) {
            if (any) {
                out.m_7220_(Component.m_237113_(" + "));
            }
            out.m_7220_(Component.m_237110_("spleef.velvarix.prize_pearls", PEARLS[place])
                    .m_130938_(s -> s.m_178520_(0x7FD8FF)));
            any = true;
        }
        for (ItemStack stack : ITEMS.get(place)) {
            if (any) {
                out.m_7220_(Component.m_237113_(" + "));
            }
            // Each item shows its hover name and, for stacks above one, a multiplication sign with
            // the count, such as ×16.
            out.m_7220_(stack.m_41786_().m_6881_().m_130938_(s -> s.m_178520_(0xC9A6FF))
                    .m_7220_(Component.m_237113_(stack.m_41613_() > 1 ? " ×" + stack.m_41613_() : "")));
            any = true;
        }
        if (!any) {
            out.m_7220_(Component.m_237115_("spleef.velvarix.prize_none").m_130940_(ChatFormatting.DARK_GRAY));
        }
        return out;
    }

    /**
     * All three places on one line, separated by dark grey middle dots.
     */
    static Component prizeList() {
        MutableComponent out = Component.m_237119_();
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                out.m_7220_(Component.m_237113_("  ·  ").m_130940_(ChatFormatting.DARK_GRAY));
            }
            out.m_7220_(Component.m_237110_("spleef.velvarix.place_n", i + 1)
                    .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(prizeOf(i));
        }
        return out;
    }

    /**
     * Each row shows the current prize and four buttons: coins and pearls only fill in the command
     * so staff can type the amount, while item and clear run at once.
     */
    private static int prizePanel(CommandSourceStack source) {
        source.m_288197_(() -> line("spleef.velvarix.prize_panel"), false);
        for (int i = 0; i < 3; i++) {
            int place = i + 1;
            MutableComponent row = Component.m_237113_("  ")
                    .m_7220_(Component.m_237110_("spleef.velvarix.place_n", place)
                            .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(prizeOf(i))
                    .m_7220_(Component.m_237113_("  "));
            row.m_7220_(button("spleef.velvarix.btn_coins", "/spleef prize place " + place + " coins ", false));
            row.m_7220_(button("spleef.velvarix.btn_pearls", "/spleef prize place " + place + " pearls ", false));
            row.m_7220_(button("spleef.velvarix.btn_item", "/spleef prize place " + place + " item", true));
            row.m_7220_(button("spleef.velvarix.btn_clear", "/spleef prize place " + place + " clear", true));
            source.m_288197_(() -> row, false);
        }
        // Only while idle, an extra button opens a 90 second round.
        if (phase == Phase.IDLE) {
            source.m_288197_(() -> Component.m_237113_("  ")
                    .m_7220_(button("spleef.velvarix.btn_open", "/spleef open 90", true)), false);
        }
        return 1;
    }

    /**
     * run chooses between running the command on click, shown green, and only putting it into the
     * chat box, shown blue; the hover text uses the key plus .hint.
     */
    private static MutableComponent button(String key, String command, boolean run) {
        return Component.m_237115_(key)
                .m_130938_(s -> s.m_178520_(run ? 0x6FE07A : 0x9BD8F5)
                        .m_131142_(new ClickEvent(run ? ClickEvent.Action.RUN_COMMAND
                                : ClickEvent.Action.SUGGEST_COMMAND, command))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237115_(key + ".hint"))))
                .m_7220_(Component.m_237113_(" "));
    }

    /** Hands out prize items waiting for the player. */
    private static void payPending(ServerPlayer p) {
        // Removing the entry first means the items are handed out only once even if this runs
        // again.
        List<ItemStack> items = PENDING.remove(p.m_20148_());
        if (items == null) {
            return;
        }
        for (ItemStack stack : items) {
            // Copies are given, and giveItemToPlayer drops whatever does not fit at the player's
            // feet.
            ItemHandlerHelper.giveItemToPlayer(p, stack.m_41777_());
        }
        p.m_213846_(line("spleef.velvarix.items_given", items.size()));
    }

    /** Manual round: /spleef open [seconds]. */
    private static int open(CommandSourceStack source, int seconds) {
        // Only one round at a time; a duel or a round still ending also blocks a new one.
        if (phase != Phase.IDLE) {
            source.m_81352_(line("spleef.velvarix.busy"));
            return 0;
        }
        ServerLevel level = zone(source.m_81377_());
        // Refused when the arena level or the bundled schematic is missing, since openRound works
        // on the level and map without checking them.
        if (level == null || schematic() == null) {
            source.m_81352_(line("spleef.velvarix.no_map"));
            return 0;
        }
        openRound(source.m_81377_(), seconds);
        if (admin(source)) {
            prizePanel(source);
        }
        return 1;
    }

    /** Opens the hourly round at the set minute when enough players are online. */
    private static void autoOpen(MinecraftServer server) {
        // Skipped while any round is active or fewer than AUTO_MIN_PLAYERS are online.
        if (phase != Phase.IDLE || server.m_7416_() < AUTO_MIN_PLAYERS) {
            return;
        }
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Europe/Moscow"));
        // The tick handler checks every 200 ticks, so this minute is seen about six times; the
        // hour check below lets only the first of them open a round.
        if (now.getMinute() != AUTO_MINUTE) {
            return;
        }
        // Whole hours since the epoch; checks at :30:05 and :30:45 share the same value, so only
        // one opens a round.
        long hour = now.toEpochSecond() / 3600L;
        if (hour == autoHour) {
            return;
        }
        ServerLevel level = zone(server);
        if (level == null || schematic() == null) {
            return;
        }
        // Recorded only after the level and schematic checks pass, so a missing map lets a later
        // check in the same minute try again.
        autoHour = hour;
        // Hourly rounds replace any staff-set prizes with no coins, no items and the AUTO_PEARLS
        // pearl amounts.
        for (int i = 0; i < 3; i++) {
            COINS[i] = 0;
            PEARLS[i] = AUTO_PEARLS[i];
            ITEMS.get(i).clear();
        }
        VelvaRix.LOGGER.info("[VelvaRix] spleef: hourly round opens ({} online)", server.m_7416_());
        openRound(server, AUTO_OPEN_SECONDS);
    }

    /** Epoch hour of the last hourly round, so each hour opens only once. */
    private static long autoHour = -1;

    /** Minutes until the next hourly round, or -1 if too few players are online. */
    public static int minutesToAuto(MinecraftServer server) {
        // -1 tells callers that too few players are online.
        if (server.m_7416_() < AUTO_MIN_PLAYERS) {
            return -1;
        }
        int minute = ZonedDateTime.now(ZoneId.of("Europe/Moscow")).getMinute();
        // Wraps into 0 to 59. Example: at minute 45, (30 - 45 + 60) % 60 = 45; at minute 10 it is
        // 20; at minute 30 it is 0.
        return (AUTO_MINUTE - minute + 60) % 60;
    }

    /** Opens sign-up: boss bar, announcement and title for everyone. */
    private static void openRound(MinecraftServer server, int seconds) {
        // An outdated map is only queued here; begin forces the paste to finish if it is still
        // running when play starts.
        ServerLevel level = zone(server);
        if (!ready(level)) {
            build(level, false);
        }
        // Only normal rounds come through here (duel goes straight to begin), so duel settings are
        // cleared.
        duelMode = false;
        duelPot = 0;
        phase = Phase.OPEN;
        REGISTERED.clear();
        phaseStart = server.m_129921_();
        // The sign-up window in ticks; 90 seconds gives a deadline 1800 ticks after now.
        phaseEnd = phaseStart + (long) seconds * 20;
        BAR.m_6451_(BossEvent.BossBarColor.BLUE);
        // Every online player joins the bar and gets the announcement, prize list, title and
        // sound, whether or not they sign up.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            BAR.m_6543_(p);
            p.m_213846_(line("spleef.velvarix.opened", seconds, prizeOf(0))
                    .m_7220_(Component.m_237113_("  ")).m_7220_(joinButton()));
            p.m_213846_(line("spleef.velvarix.prizes_now", prizeList()));
            title(p, Component.m_237115_("spleef.velvarix.title_open")
                    .m_130938_(s -> s.m_178520_(0x9BD8F5)),
                    Component.m_237115_("spleef.velvarix.title_open_sub"));
            p.m_6330_(SoundEvents.f_12210_.m_203334_(), SoundSource.MASTER, 0.7f, 1.4f);
        }
        updateBar(server);
    }

    /** Starts the round with the signed-up players; cancels it if fewer than two can play. */
    private static boolean begin(MinecraftServer server) {
        ServerLevel level = zone(server);
        // Only signed-up players who are online, alive and not in a duel take part; the rest are
        // dropped without a message.
        List<ServerPlayer> going = new ArrayList<>();
        for (UUID id : REGISTERED) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null && !p.m_21224_() && !Duels.inDuel(p)) {
                going.add(p);
            }
        }
        // With fewer than two there is no round: sign-ups and staff are told, and finish resets
        // everything, which also clears duel mode.
        if (level == null || going.size() < 2) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (REGISTERED.contains(p.m_20148_()) || Moderation.level(p) >= 3) {
                    p.m_213846_(line("spleef.velvarix.too_few"));
                }
            }
            finish(server, true);
            return false;
        }
        // Players are about to land, so any pending paste is forced to finish now.
        if (!ready(level)) {
            build(level, true);
        }
        // Refills the floor before anyone arrives, in case an earlier round or reset left holes.
        restoreFloor(level);
        PLAYERS.clear();
        ALIVE.clear();
        OUT.clear();
        winner = null;
        // Shuffled so that positions on the circle differ from round to round.
        Collections.shuffle(going);
        // Spread the players evenly on a circle around the centre, facing it.
        Vec3 c = centre();
        // The circle grows by 1.6 blocks per player from 5, capped at 24. Example: 2 players stand
        // 8.2 blocks from the centre; 12 players would give 24.2 and are capped to 24.
        double radius = Math.min(24, 5 + going.size() * 1.6);
        for (int i = 0; i < going.size(); i++) {
            ServerPlayer p = going.get(i);
            PLAYERS.add(p.m_20148_());
            ALIVE.add(p.m_20148_());
            // An existing return spot is kept; a visitor brought in by /event takes their recorded
            // spot from VISITORS, so they return to where they were before the visit rather than
            // to the stand.
            if (!BACK.containsKey(p.m_20148_())) {
                BACK.put(p.m_20148_(), VISITORS.containsKey(p.m_20148_())
                        ? VISITORS.remove(p.m_20148_()) : backOf(p));
            }
            // Equal angles around the circle; with 4 players they stand at 0, 90, 180 and 270
            // degrees.
            double a = i * Math.PI * 2 / going.size();
            Vec3 at = new Vec3(c.f_82479_ + Math.cos(a) * radius, c.f_82480_, c.f_82481_ + Math.sin(a) * radius);
            // Riding players are dismounted first so the teleport moves the player alone.
            if (p.m_20159_()) {
                p.m_8127_();
            }
            // Loads the chunks around the target before the player is moved there.
            warm(level, at);
            p.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, yawTo(at, c), 0);
            // Everyone plays in survival; the mode they had is already saved in BACK for the trip
            // home.
            if (p.f_8941_.m_9290_() != GameType.SURVIVAL) {
                p.m_143403_(GameType.SURVIVAL);
            }
            // Heal, stash the inventory and hand out the spleef kit.
            refresh(p);
            // Order matters: stash empties the inventory before equip puts the shovel in slot 0,
            // and a stash left from an earlier round is kept rather than overwritten.
            stash(p);
            equip(p);
            Passage.pin(p);
        }
        // Sign-ups are used up; REGISTERED stays empty during play.
        REGISTERED.clear();
        phase = Phase.COUNTDOWN;
        phaseStart = server.m_129921_();
        // 100 ticks is the five second countdown that COUNTDOWN gives in seconds.
        phaseEnd = phaseStart + 100;
        // The bar is emptied and refilled with participants only, so onlookers stop seeing it.
        BAR.m_7706_();
        for (UUID id : PLAYERS) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) {
                BAR.m_6543_(p);
                p.m_213846_(line("spleef.velvarix.rules"));
            }
        }
        // A duel with both players online gets an announcement naming them; any other round
        // announces the player count.
        if (duelMode && PLAYERS.size() == 2) {
            ServerPlayer a = server.m_6846_().m_11259_(PLAYERS.get(0));
            ServerPlayer b = server.m_6846_().m_11259_(PLAYERS.get(1));
            broadcast(server, line("spleef.velvarix.duel_began",
                    a == null ? Component.m_237113_("-") : nick(a),
                    b == null ? Component.m_237113_("-") : nick(b)));
        } else {
            broadcast(server, line("spleef.velvarix.began", PLAYERS.size()));
        }
        updateBar(server);
        return true;
    }

    // ---- Player state --------------------------------------------------------

    private static void refresh(ServerPlayer p) {
        // Clears effects and fire, restores full health, 20 food and 10 saturation, and resets
        // fall distance so a fall before the teleport deals no damage.
        p.m_21219_();
        p.m_20095_();
        p.m_21153_(p.m_21233_());
        p.m_36324_().m_38705_(20);
        p.m_36324_().m_38717_(10);
        p.f_19789_ = 0;
    }

    /** Persistent NBT of a player that survives death. */
    private static CompoundTag persisted(Player p) {
        // Creates the persisted sub-tag if it is missing, so callers can always read and write it.
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) {
            root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    /** Stores the player's inventory away for the round and empties it. */
    private static void stash(ServerPlayer p) {
        CompoundTag persisted = persisted(p);
        // An existing stash is kept, so a second call never replaces the real inventory with the
        // spleef kit.
        if (persisted.m_128441_(STASH)) {
            return; // already stashed
        }
        Inventory inventory = p.m_150109_();
        ListTag list = new ListTag();
        // Every non-empty slot of the inventory container is saved with its index and then
        // emptied, armour and offhand slots included.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Slot", slot);
            entry.m_128365_("Item", stack.m_41739_(new CompoundTag()));
            list.add(entry);
            inventory.m_6836_(slot, ItemStack.f_41583_);
        }
        persisted.m_128365_(STASH, list);
        // Sends the emptied inventory to the client.
        p.f_36095_.m_38946_();
    }

    /** Whether the stack was issued by spleef. */
    private static boolean tool(ItemStack stack) {
        // Requires a tag whose TOOL flag is true; stacks without a tag never count as tools.
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128471_(TOOL);
    }

    private static ItemStack mark(ItemStack stack) {
        // The flag lets tool, restore and eliminate recognise and remove the item later;
        // Realm.stamp is also applied with Realm.STORY.
        stack.m_41784_().m_128379_(TOOL, true);
        Realm.stamp(stack, Realm.STORY);
        return stack;
    }

    /** Enchanted, unbreakable spleef shovel in the first hotbar slot. */
    private static void equip(ServerPlayer p) {
        // Marked Unbreakable in NBT so the shovel does not wear out during play.
        ItemStack shovel = new ItemStack(Items.f_42394_);
        shovel.m_41663_(Enchantments.f_44984_, 5);
        shovel.m_41784_().m_128379_("Unbreakable", true);
        shovel.m_41714_(Component.m_237115_("spleef.velvarix.shovel")
                .m_130938_(s -> s.m_178520_(0x9BD8F5).m_131155_(false)));
        // Overwrites slot 0 and selects it, so the shovel is in hand when play starts.
        p.m_150109_().m_6836_(0, mark(shovel));
        p.m_150109_().f_35977_ = 0;
        p.f_36095_.m_38946_();
    }

    /**
     * Removes spleef items (the whole inventory if a stash exists) and puts the stashed
     * inventory back, into its old slots where they are free.
     */
    static void restore(ServerPlayer p) {
        CompoundTag persisted = persisted(p);
        Inventory inventory = p.m_150109_();
        // had decides how much is removed: with a stash everything in the inventory belongs to the
        // round and is wiped; without one only tool-flagged items go.
        boolean had = persisted.m_128441_(STASH);
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (had || tool(stack) || stack.m_150930_(Items.f_42452_) && had) {
                inventory.m_6836_(slot, ItemStack.f_41583_);
            }
        }
        // Also removes a spleef item held on the cursor of an open menu, which the slot loop does
        // not see.
        if (p.f_36096_ != null && tool(p.f_36096_.m_142621_())) {
            p.f_36096_.m_142503_(ItemStack.f_41583_);
        }
        // Without a stash there is nothing to put back.
        if (!had) {
            p.f_36095_.m_38946_();
            return;
        }
        // Type 10 selects compound entries, matching what stash wrote.
        ListTag list = persisted.m_128437_(STASH, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ItemStack stack = ItemStack.m_41712_(entry.m_128469_("Item"));
            if (stack.m_41619_()) {
                continue;
            }
            int slot = entry.m_128451_("Slot");
            // The old slot is used only if it is in range and empty; otherwise the item goes
            // through giveItemToPlayer, which drops what does not fit.
            if (slot >= 0 && slot < inventory.m_6643_()
                    && inventory.m_8020_(slot).m_41619_()) {
                inventory.m_6836_(slot, stack);
            } else {
                ItemHandlerHelper.giveItemToPlayer(p, stack);
            }
        }
        // The stash is deleted only after every item was placed, so a later call cannot restore it
        // a second time.
        persisted.m_128473_(STASH);
        p.f_36095_.m_38946_();
    }

    // ---- Teleports -----------------------------------------------------------

    private static Back backOf(ServerPlayer p) {
        // Captures dimension, position, rotation and game mode before the event moves the player.
        return new Back(p.m_9236_().m_46472_(), p.m_20182_(), p.m_146908_(), p.m_146909_(),
                p.f_8941_.m_9290_());
    }

    private static void sendBack(ServerPlayer p, Back back) {
        // Unknown origin or one inside the arena falls back to spawn.
        Passage.unpin(p);
        // Puts back the saved game mode before the teleport.
        if (back != null && back.mode() != p.f_8941_.m_9290_()) {
            p.m_143403_(back.mode());
        }
        ServerLevel level = back == null ? null : p.f_8924_.m_129880_(back.dimension());
        if (level == null || back.dimension().equals(Duels.ARENA)) {
            SpawnZone.toSpawn(p);
            return;
        }
        p.m_8999_(level, back.at().f_82479_, back.at().f_82480_, back.at().f_82481_, back.yRot(), back.xRot());
        // Clears fall distance so arriving from the arena's height causes no fall damage.
        p.f_19789_ = 0;
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // Turns the direction between two points into a yaw, where 0 faces positive z. Example:
        // from the stand at z 44 toward the centre at z 80.5, dx is 0.5 minus 0.5 = 0 and dz is
        // 36, so atan2 gives 90 and the yaw is 0.
        return (float) (Math.atan2(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 180.0 / Math.PI) - 90f;
    }

    // ---- The game --------------------------------------------------------

    /** Loads the chunks around a teleport target. */
    private static void warm(ServerLevel level, Vec3 at) {
        // Shifting by 4 turns block coordinates into chunk coordinates; the 3 by 3 chunks around
        // the target are loaded.
        int cx = BlockPos.m_274446_(at).m_123341_() >> 4;
        int cz = BlockPos.m_274446_(at).m_123343_() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.m_6325_(cx + dx, cz + dz);
            }
        }
    }

    private static void eliminate(ServerPlayer p, boolean quit) {
        // Returns at once if the player was not alive, so repeated calls for the same player do
        // nothing.
        if (!ALIVE.remove(p.m_20148_())) {
            return;
        }
        OUT.add(p.m_20148_());
        // The place counts the remaining players: with 5 alive, the one who falls leaves 4 and
        // finishes fifth.
        int place = ALIVE.size() + 1;
        // Take away the shovel and snowballs.
        for (int slot = 0; slot < p.m_150109_().m_6643_(); slot++) {
            ItemStack stack = p.m_150109_().m_8020_(slot);
            // Any snowball goes, whether or not it carries the spleef flag.
            if (tool(stack) || stack.m_150930_(Items.f_42452_)) {
                p.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }
        refresh(p);
        // Players who quit or have disconnected are not moved to the lookout or made spectators.
        if (!p.m_9232_() && !quit) {
            // Eliminated players watch from the lookout as spectators.
            Vec3 at = lookout();
            p.m_143403_(GameType.SPECTATOR);
            p.m_8999_(zone(p.f_8924_), at.f_82479_, at.f_82480_, at.f_82481_, yawTo(at, centre()), 35);
            title(p, Component.m_237115_("spleef.velvarix.out_title")
                    .m_130938_(s -> s.m_178520_(0xE06F6F)),
                    Component.m_237110_("spleef.velvarix.out_sub", place));
            p.m_213846_(line("spleef.velvarix.watch_hint")
                    .m_7220_(Component.m_237113_("  "))
                    .m_7220_(button("spleef.velvarix.btn_leave", "/spleef leave", true)));
            p.m_6330_(SoundEvents.f_12209_.m_203334_(), SoundSource.MASTER, 0.8f, 0.6f);
        }
        // Every other participant, spectators included, gets an action bar note with the name and
        // the alive count.
        for (UUID id : PLAYERS) {
            ServerPlayer o = p.f_8924_.m_6846_().m_11259_(id);
            if (o == null || o == p) {
                continue;
            }
            o.m_5661_(
                    Component.m_237110_(quit ? "spleef.velvarix.quit_bar" : "spleef.velvarix.fell_bar",
                            p.m_36316_().getName(), ALIVE.size())
                            .m_130938_(s -> s.m_178520_(0x9BD8F5)),
                    true);
        }
        // Only during play does an elimination end the round; after a quit during the countdown,
        // step 3 of the first play tick checks the count instead.
        if (phase == Phase.PLAYING && ALIVE.size() <= 1) {
            win(p.f_8924_);
        }
    }

    /** Ends play: ranks the players, pays the prizes and announces the winner. */
    private static void win(MinecraftServer server) {
        // The winner is the one player left alive or, if none remain, the last one eliminated;
        // with no players at all it is null.
        UUID first = ALIVE.isEmpty() ? (OUT.isEmpty() ? null : OUT.get(OUT.size() - 1))
                : ALIVE.iterator().next();
        winner = first;
        // The ranking puts the winner first, then eliminated players from last out to first out.
        // Example: OUT holding A, B, C with D still alive gives D, C, B, A.
        List<UUID> order = new ArrayList<>();
        if (first != null) {
            order.add(first);
        }
        for (int i = OUT.size() - 1; i >= 0; i--) {
            if (!OUT.get(i).equals(first)) {
                order.add(OUT.get(i));
            }
        }
        // ENDING lasts ENDING_TICKS, 8 seconds, before the tick handler calls finish.
        phase = Phase.ENDING;
        phaseStart = server.m_129921_();
        phaseEnd = phaseStart + ENDING_TICKS;
        ServerPlayer w = first == null ? null : server.m_6846_().m_11259_(first);

        // In duel mode only the pot is paid; place prizes are ignored.
        if (duelMode) {
            if (w != null && duelPot > 0) {
                PlayerProgress progress = FCCapabilities.get(w);
                progress.addCoins(duelPot);
                FCCapabilities.sync(w, progress);
                w.m_213846_(line("spleef.velvarix.duel_pot", Units.grouped(duelPot)));
            }
            duelPot = 0;
        } else {
            // Prizes for the top three who are online; items are handed out when they get home.
            for (int place = 0; place < Math.min(3, order.size()); place++) {
                ServerPlayer p = server.m_6846_().m_11259_(order.get(place));
                if (p == null) {
                    continue;
                }
                long coins = COINS[place];
                if (coins > 0) {
                    PlayerProgress progress = FCCapabilities.get(p);
                    progress.addCoins(coins);
                    FCCapabilities.sync(p, progress);
                }
                if (PEARLS[place] > 0) {
                    // The last two arguments are a source label and a string built from this tick
                    // and the place index.
                    Premium.grant(p.m_20148_(), PEARLS[place], "spleef", "spleef-" + phaseStart + "-" + place);
                }
                if (!ITEMS.get(place).isEmpty()) {
                    // Copies are made per winner so the configured prize lists stay intact for
                    // later rounds; they wait in PENDING until the player is sent home.
                    List<ItemStack> copies = new ArrayList<>();
                    for (ItemStack stack : ITEMS.get(place)) {
                        copies.add(stack.m_41777_());
                    }
                    PENDING.computeIfAbsent(p.m_20148_(), k -> new ArrayList<>()).addAll(copies);
                }
                p.m_213846_(line("spleef.velvarix.reward_full", place + 1, prizeOf(place)));
            }
        }
        Component name = w == null ? Component.m_237113_("-") : nick(w);
        for (UUID id : PLAYERS) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) {
                // The winner sees the win title and the others the round over title, both naming
                // the winner.
                title(p, Component.m_237115_(p == w ? "spleef.velvarix.win_title"
                        : "spleef.velvarix.over_title").m_130938_(s -> s.m_178520_(0xFFC857)),
                        Component.m_237110_("spleef.velvarix.winner_sub", name));
                p.m_6330_(p == w ? SoundEvents.f_12496_ : SoundEvents.f_12211_.m_203334_(),
                        SoundSource.MASTER, 0.8f, 1.0f);
            }
        }
        if (duelMode) {
            ServerPlayer loser = null;
            // In a duel the loser is the participant other than the winner; with two players the
            // loop finds exactly that one.
            for (UUID id : PLAYERS) {
                if (!id.equals(first)) {
                    loser = server.m_6846_().m_11259_(id);
                }
            }
            broadcast(server, line("spleef.velvarix.duel_won", name,
                    loser == null ? Component.m_237113_("-") : nick(loser)));
        } else {
            broadcast(server, line("spleef.velvarix.winner_all", name, PLAYERS.size()));
        }
        // Four fireworks around the winner.
        if (w != null && w.m_9236_() instanceof ServerLevel level) {
            for (int i = 0; i < 4; i++) {
                ItemStack rocket = new ItemStack(Items.f_42688_);
                CompoundTag fw = new CompoundTag();
                fw.m_128344_("Flight", (byte) 1);
                ListTag ex = new ListTag();
                CompoundTag burst = new CompoundTag();
                burst.m_128344_("Type", (byte) (i % 2 == 0 ? 1 : 4));
                burst.m_128385_("Colors", new int[]{0x9BD8F5, 0xFFFFFF, 0xFFC857});
                burst.m_128379_("Trail", true);
                ex.add(burst);
                fw.m_128365_("Explosions", ex);
                rocket.m_41784_().m_128365_("Fireworks", fw);
                double a = i * Math.PI / 2;
                level.m_7967_(new FireworkRocketEntity(level, w.m_20185_() + Math.cos(a) * 2,
                        w.m_20186_() + 0.5, w.m_20189_() + Math.sin(a) * 2, rocket));
            }
        }
        VelvaRix.LOGGER.info("[VelvaRix] spleef: {} players, winner {}",
                PLAYERS.size(), w == null ? "-" : w.m_36316_().getName());
    }

    /** Ends the round: sends everyone home, restores inventories and resets the arena. */
    private static void finish(MinecraftServer server, boolean now) {
        // Keeps the dimension-change guard quiet while everyone is sent home.
        SENDING_HOME = true;
        // The finally block clears the flag even if sending someone home throws, so the guard is
        // not left switched off.
        try {
            sendAllHome(server);
        } finally {
            SENDING_HOME = false;
        }
        // State is cleared only after everyone went home, because sendAllHome reads PLAYERS, LEFT
        // and BACK.
        LEFT.clear();
        BACK.clear();
        PLAYERS.clear();
        ALIVE.clear();
        OUT.clear();
        REGISTERED.clear();
        BAR.m_7706_();
        phase = Phase.IDLE;
        duelMode = false;
        duelPot = 0;
        // The floor is refilled and loose items, snowballs and orbs are removed so the next round
        // starts with a full floor.
        ServerLevel level = zone(server);
        if (level != null) {
            restoreFloor(level);
            sweep(level);
        }
    }

    private static void sendAllHome(MinecraftServer server) {
        // Offline participants are passed by; onLogout already gave their inventories back and
        // sent them home.
        for (UUID id : PLAYERS) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) {
                continue;
            }
            if (LEFT.contains(id)) { // already home; only pay out
                payPending(p);
                continue;
            }
            // Inventory first, then health, game mode and position, and pending prize items last
            // so they land in the restored inventory.
            restore(p);
            refresh(p);
            Back back = BACK.get(id);
            // A spectator with no saved spot, or whose saved mode was spectator, is set to
            // survival here; sendBack then applies the saved mode whenever one exists.
            if (p.m_5833_() && (back == null || back.mode() == GameType.SPECTATOR)) {
                p.m_143403_(GameType.SURVIVAL);
            }
            sendBack(p, back);
            payPending(p);
        }
    }

    /** Removes dropped items, snowballs and experience orbs from the arena. */
    private static void sweep(ServerLevel level) {
        SchematicInstaller.Schematic s = schematic();
        if (s == null) {
            return;
        }
        // The same 16 block horizontal margin as inZone, plus 8 blocks below and above the
        // schematic's height.
        AABB box = new AABB(ORIGIN.m_123341_() - 16, ORIGIN.m_123342_() - 8, ORIGIN.m_123343_() - 16,
                ORIGIN.m_123341_() + s.width + 16, ORIGIN.m_123342_() + s.height + 8,
                ORIGIN.m_123343_() + s.length + 16);
        for (Entity e : level.m_6249_((Entity) null, box,
                candidate -> candidate instanceof ItemEntity || candidate instanceof Snowball
                        || candidate instanceof ExperienceOrb)) {
            // Entities are discarded outright, so nothing drops from them.
            e.m_146870_();
        }
    }

    // ---- Messages ------------------------------------------------------------

    private static void broadcast(MinecraftServer server, Component message) {
        // Every online player, not only participants.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(message);
        }
    }

    private static void title(ServerPlayer p, Component title, Component sub) {
        // Fade in 4 ticks, stay 40, fade out 10; the subtitle goes before the title because the
        // client shows a subtitle only together with a title.
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(4, 40, 10));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(sub));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
    }

    private static void updateBar(MinecraftServer server) {
        long now = server.m_129921_();
        switch (phase) {
            case OPEN -> {
                BAR.m_6456_(Component.m_237110_("spleef.velvarix.bar_open", REGISTERED.size(),
                        clock(secondsLeft(server))));
                // Remaining share of the sign-up window; 450 of 1800 ticks left shows a quarter,
                // and the max avoids dividing by zero.
                BAR.m_142711_(clamp((float) (phaseEnd - now) / Math.max(1, phaseEnd - phaseStart)));
            }
            case COUNTDOWN -> {
                BAR.m_6456_(Component.m_237110_("spleef.velvarix.bar_countdown", secondsLeft(server)));
                BAR.m_142711_(1);
            }
            case PLAYING -> {
                long played = now - phaseStart;
                // The bar turns red once melting starts at MELT_AFTER ticks of play, while the
                // clock counts down toward MAX_TICKS.
                boolean melting = played >= MELT_AFTER;
                BAR.m_6451_(melting ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.BLUE);
                BAR.m_6456_(Component.m_237110_(melting ? "spleef.velvarix.bar_melting"
                        : "spleef.velvarix.bar_playing", ALIVE.size(), PLAYERS.size(),
                        clock(Math.max(0, (MAX_TICKS - played) / 20))));
                // Progress is the share still alive; 3 of 12 gives 0.25.
                BAR.m_142711_(clamp((float) ALIVE.size() / Math.max(1, PLAYERS.size())));
            }
            case ENDING -> {
                ServerPlayer w = winner == null ? null : server.m_6846_().m_11259_(winner);
                BAR.m_6451_(BossEvent.BossBarColor.YELLOW);
                BAR.m_6456_(Component.m_237110_("spleef.velvarix.bar_winner",
                        w == null ? "-" : w.m_36316_().getName()));
                BAR.m_142711_(1);
            }
            default -> {
            }
        }
    }

    private static float clamp(float v) {
        // Keeps the bar progress within 0 to 1.
        return Math.max(0, Math.min(1, v));
    }

    private static String clock(long secs) {
        // Minutes and two-digit seconds; 125 seconds gives 2:05.
        return String.format(Locale.ROOT, "%d:%02d", secs / 60, secs % 60);
    }

    // ---- Ticks -----------------------------------------------------------

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the end phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // Hourly rounds are checked only while idle.
        if (phase == Phase.IDLE) {
            // Every 200 ticks, 10 seconds, at offset 37.
            if (server.m_129921_() % 200 == 37) {
                autoOpen(server);
            }
            return;
        }
        long now = server.m_129921_();
        switch (phase) {
            case OPEN -> {
                // At the deadline begin either starts the countdown or cancels the round.
                if (now >= phaseEnd) {
                    begin(server);
                    break;
                }
                // Every 2 seconds, players not signed up get an action bar reminder with the
                // seconds left.
                if (now % 40 == 0) {
                    for (ServerPlayer p : server.m_6846_().m_11314_()) {
                        if (!REGISTERED.contains(p.m_20148_())) {
                            p.m_5661_(Component.m_237110_("spleef.velvarix.remind",
                                    secondsLeft(server))
                                    .m_130938_(s -> s.m_178520_(0x9BD8F5)), true);
                        }
                    }
                }
            }
            case COUNTDOWN -> {
                // Whole seconds left, rounded up; titles show only on exact second boundaries.
                // Example: 100 ticks left shows 5, then 4 at 80, down to 1 at 20; at 0 nothing is
                // shown and play starts.
                long left = (phaseEnd - now + 19) / 20;
                if ((phaseEnd - now) % 20 == 0) {
                    for (UUID id : PLAYERS) {
                        ServerPlayer p = server.m_6846_().m_11259_(id);
                        if (p != null && left > 0) {
                            title(p, Component.m_237113_(String.valueOf(left))
                                    .m_130938_(s -> s.m_178520_(0x9BD8F5)),
                                    Component.m_237115_("spleef.velvarix.get_ready"));
                            p.m_6330_(SoundEvents.f_12215_.m_203334_(),
                                    SoundSource.MASTER, 0.8f, 1.0f);
                        }
                    }
                }
                if (now >= phaseEnd) {
                    phase = Phase.PLAYING;
                    // Play time, melting and the time limit are all measured from this tick.
                    phaseStart = now;
                    for (UUID id : PLAYERS) {
                        ServerPlayer p = server.m_6846_().m_11259_(id);
                        if (p == null) {
                            continue;
                        }
                        // Passage.unpin undoes the Passage.pin applied in begin, once play starts.
                        Passage.unpin(p);
                        title(p, Component.m_237115_("spleef.velvarix.go")
                                        .m_130938_(s -> s.m_178520_(0x6FE07A)),
                                Component.m_237115_("spleef.velvarix.go_sub"));
                        p.m_6330_(SoundEvents.f_12216_.m_203334_(), SoundSource.MASTER, 0.9f, 1.6f);
                    }
                }
            }
            case PLAYING -> playTick(server, now);
            case ENDING -> {
                if (now >= phaseEnd) {
                    finish(server, false);
                }
            }
            default -> {
            }
        }
        // The bar refreshes every 10 ticks in every active phase.
        if (now % 10 == 0) {
            updateBar(server);
        }
    }

    /** One tick of play: eliminations, spectators, melting and the time limit. */
    private static void playTick(MinecraftServer server, long now) {
        ServerLevel level = zone(server);
        // With the origin at height 75 the floor layer is at 100, so a player whose feet drop
        // below 98.5 is out.
        double fallY = ORIGIN.m_123342_() + FLOOR_Y - 1.5;

        // 1. Players off the floor, out of the arena or in water are out.
        for (UUID id : new ArrayList<>(ALIVE)) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // A participant no longer online moves to OUT directly, without messages or a win
            // check; step 3 below catches the case where one player remains.
            if (p == null) {
                ALIVE.remove(id);
                OUT.add(id);
                continue;
            }
            // Out when in another dimension, beyond the arena margin, below the fall line or
            // touching water.
            if (!p.m_9236_().m_46472_().equals(Duels.ARENA) || !inZone(p) || p.m_20186_() < fallY
                    || p.m_20069_()) {
                eliminate(p, false);
            } else {
                keepOnFloor(p);
            }
        }

        // 2. Eliminated players stay spectators inside the arena.
        Vec3 look = lookout();
        // Eliminated players who stayed are held in spectator mode and pulled back to the lookout
        // if they leave the arena.
        for (UUID id : OUT) {
            if (LEFT.contains(id)) {
                continue; // already gone home
            }
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null || level == null) {
                continue;
            }
            if (!p.m_5833_()) {
                p.m_143403_(GameType.SPECTATOR);
            }
            if (!p.m_9236_().m_46472_().equals(Duels.ARENA) || !inZone(p)) {
                p.m_8999_(level, look.f_82479_, look.f_82480_, look.f_82481_, yawTo(look, centre()), 35);
            }
        }

        // 2b. Visitors standing over the floor are moved to a stand.
        if (level != null && now % 10 == 0) {
            // Every 10 ticks, non-participants in the arena level who are not spectators and stand
            // over the floor are moved to a stand chosen from their id hash, so the same player
            // always lands at the same stand.
            for (ServerPlayer p : level.m_6907_()) {
                if (!PLAYERS.contains(p.m_20148_()) && !p.m_5833_() && overFloor(p)) {
                    Vec3 at = stand(Math.abs(p.m_20148_().hashCode()));
                    p.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, yawTo(at, centre()), 10);
                }
            }
        }

        // 3. The last player standing wins.
        if (phase != Phase.PLAYING) {
            return;
        }
        if (ALIVE.size() <= 1) {
            win(server);
            return;
        }

        long played = now - phaseStart;

        // 4. After two minutes the floor melts, faster as time goes on.
        if (played == MELT_AFTER) {
            for (UUID id : PLAYERS) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p != null) {
                    p.m_213846_(line("spleef.velvarix.melting"));
                    p.m_6330_(SoundEvents.f_11983_, SoundSource.MASTER, 0.7f, 0.7f);
                }
            }
        }
        if (played >= MELT_AFTER && level != null && played % 10 == 0) {
            // Every 10 ticks random floor cells are tried, 2 more each 200 ticks: 2 when melting
            // starts, 4 after 10 seconds, 12 after 50 seconds. A picked cell that is already air
            // is skipped, so fewer may melt.
            int count = 2 + (int) ((played - MELT_AFTER) / 200) * 2;
            List<BlockPos> cells = floor();
            for (int i = 0; i < count && !cells.isEmpty(); i++) {
                BlockPos pos = cells.get(level.f_46441_.m_188503_(cells.size()));
                if (level.m_8055_(pos).m_60713_(Blocks.f_50127_)) {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                    level.m_8767_(ParticleTypes.f_175821_, pos.m_123341_() + 0.5,
                            pos.m_123342_() + 0.9, pos.m_123343_() + 0.5, 6, 0.3, 0.1, 0.3, 0.01);
                }
            }
        }

        // 5. After six minutes the player closest to the centre wins.
        if (played >= 7200L) {
            Vec3 c = centre();
            ServerPlayer best = null;
            for (UUID id : ALIVE) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p != null && (best == null || p.m_20238_(c) < best.m_20238_(c))) {
                    best = p;
                }
            }
            for (UUID id : new ArrayList<>(ALIVE)) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p != null && p != best) {
                    eliminate(p, false);
                }
            }
        }

        // 6. Keep the participants fed.
        if (now % 40 == 0) {
            for (UUID id : PLAYERS) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p != null) {
                    p.m_36324_().m_38705_(20);
                }
            }
        }
    }

    private static boolean overFloor(ServerPlayer p) {
        // Origin-relative checks: half a block of slack on the low side and 1.5 on the high side,
        // since block 109 spans to 110; height runs from 2 below to 6 above the floor layer.
        double x = p.m_20185_() - ORIGIN.m_123341_();
        double z = p.m_20189_() - ORIGIN.m_123343_();
        double y = p.m_20186_() - ORIGIN.m_123342_();
        return x >= FLOOR_X0 - 0.5 && x <= FLOOR_X1 + 1.5 && z >= FLOOR_Z0 - 0.5 && z <= FLOOR_Z1 + 1.5
                && y >= FLOOR_Y - 2 && y <= FLOOR_Y + 6;
    }

    /** Puts a live player back inside the floor bounds when they leave them or climb too high. */
    private static void keepOnFloor(ServerPlayer p) {
        double x = p.m_20185_() - ORIGIN.m_123341_();
        double z = p.m_20189_() - ORIGIN.m_123343_();
        // The allowed area is the floor blocks shrunk by 0.35 on each side, 51.35 to 109.65
        // relative.
        double lo = FLOOR_X0 + 0.35;
        double hi = FLOOR_X1 + 0.65;
        double loz = FLOOR_Z0 + 0.35;
        double hiz = FLOOR_Z1 + 0.65;
        boolean outside = x < lo || x > hi || z < loz || z > hiz;
        // Inside the bounds and low enough: nothing to do.
        double y = p.m_20186_() - ORIGIN.m_123342_();
        // Inside the bounds, a player is corrected only when more than 3.5 blocks above the floor
        // layer.
        if (!outside && y <= FLOOR_Y + 3.5) {
            return;
        }
        // Clamps 0.4 further inside than the bounds; a player at x 110 relative is moved to
        // 109.25.
        double cx = Math.max(lo + 0.4, Math.min(hi - 0.4, x));
        double cz = Math.max(loz + 0.4, Math.min(hiz - 0.4, z));
        // Height is capped at one above the floor layer but never raised, so a falling player is
        // not lifted.
        double cy = Math.min(p.m_20186_(), ORIGIN.m_123342_() + FLOOR_Y + 1.0);
        p.m_6021_(ORIGIN.m_123341_() + cx, cy, ORIGIN.m_123343_() + cz);
        // Stops all motion and marks it to be sent to the client, so the player does not keep
        // drifting out.
        p.m_20256_(Vec3.f_82478_);
        p.f_19864_ = true;
        p.m_5661_(Component.m_237115_("spleef.velvarix.stay_on_floor").m_130940_(ChatFormatting.GOLD), true);
    }

    // ---- Guards --------------------------------------------------------------

    /** Set while finish() sends everyone home, so the dimension guard below stays out of the way. */
    private static boolean SENDING_HOME;

    /** Spectators of a running round who leave the arena dimension are brought back to the lookout. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Acts only on eliminated participants still watching during play, and not while finish is
        // sending people home.
        if (!(event.getEntity() instanceof ServerPlayer p) || !watching(p) || SENDING_HOME
                || phase != Phase.PLAYING) {
            return;
        }
        ServerLevel level = zone(p.f_8924_);
        // A change into the arena dimension needs no correction.
        if (level == null || event.getTo().equals(Duels.ARENA)) {
            return;
        }
        Vec3 look = lookout();
        p.m_8999_(level, look.f_82479_, look.f_82480_, look.f_82481_, yawTo(look, centre()), 35);
    }

    // ---- Digging and knockback -----------------------------------------------

    /** Only live players dig, and only the snow floor; each dug block gives a snowball, up to 16. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Break events in other levels pass through untouched.
        if (!(event.getLevel() instanceof ServerLevel level) || !level.m_46472_().equals(Duels.ARENA)) {
            return;
        }
        Player player = event.getPlayer();
        if (player == null || !inZone(player) || player.m_7500_()) {
            return; // creative players and anything outside the arena are left alone
        }
        // Every non-creative break in the arena zone is cancelled; valid floor digs are carried
        // out by hand below, so no block drops appear.
        event.setCanceled(true);
        // Non-participants and eliminated players get the no-dig message; live players during the
        // countdown are told to wait.
        if (phase != Phase.PLAYING || !ALIVE.contains(player.m_20148_())) {
            player.m_5661_(Component.m_237115_(
                    phase == Phase.COUNTDOWN && ALIVE.contains(player.m_20148_())
                            ? "spleef.velvarix.wait_go" : "spleef.velvarix.no_dig")
                    .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        BlockPos pos = event.getPos();
        if (!onFloorSpot(pos) || !level.m_8055_(pos).m_60713_(Blocks.f_50127_)) {
            return; // only the snow floor can be dug
        }
        // Flag 3 updates neighbours and clients.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_5594_(null, pos, SoundEvents.f_12474_, SoundSource.BLOCKS, 0.8f, 1.0f);
        level.m_8767_(ParticleTypes.f_175821_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.8,
                pos.m_123343_() + 0.5, 4, 0.25, 0.1, 0.25, 0.01);
        // Each dig adds one marked snowball while the player holds fewer than 16 snowballs in
        // total.
        if (player instanceof ServerPlayer sp
                && sp.m_150109_().m_18947_(Items.f_42452_) < 16) {
            sp.m_150109_().m_36054_(mark(new ItemStack(Items.f_42452_)));
        }
    }

    /** Snowball hits push a live player away from the throw. */
    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        // Only snowballs that hit a live participant during play.
        if (!(event.getProjectile() instanceof Snowball ball)
                || !(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.m_82443_() instanceof ServerPlayer target)
                || !ALIVE.contains(target.m_20148_()) || phase != Phase.PLAYING) {
            return;
        }
        Vec3 dir = ball.m_20184_();
        // Only the horizontal part of the ball's motion counts; a ball moving almost straight down
        // gives no direction and does nothing.
        double len = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        if (len < 0.0001) {
            return;
        }
        // knockback pushes away from the given direction, so passing the negated motion pushes the
        // target along the ball's path, with strength 0.55.
        target.m_147240_(0.55, -dir.f_82479_ / len, -dir.f_82481_ / len);
        target.f_19864_ = true;
        target.m_9236_().m_5594_(null, target.m_20183_(),
                SoundEvents.f_12481_, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    /** No damage to players in the arena unless they are in a duel. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        // Cancelling the attack event blocks every kind of damage to players in the arena zone,
        // falls included, unless they are in a duel.
        if (event.getEntity() instanceof ServerPlayer p && inZone(p) && !Duels.inDuel(p)) {
            event.setCanceled(true);
        }
    }

    /** A leaving player drops out of the round and is sent home. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // A logged-out player loses any sign-up and any recorded visitor return spot.
        REGISTERED.remove(p.m_20148_());
        VISITORS.remove(p.m_20148_());
        // A quit elimination skips the lookout and still counts the player as out.
        if (ALIVE.contains(p.m_20148_())) {
            eliminate(p, true);
        }
        // They stay in PLAYERS and OUT, so the ranking in win still counts them, and sendAllHome
        // passes them by while they are offline.
        if (PLAYERS.contains(p.m_20148_())) {
            restore(p);
            sendBack(p, BACK.remove(p.m_20148_()));
            BAR.m_6539_(p);
        }
    }

    /** Cleans up leftovers on login and shows an open sign-up. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Participants of a running round keep their state; everyone else gets any stash back and
        // pending prizes, and is moved to spawn if they log in inside the arena without permission
        // level 2.
        if (!PLAYERS.contains(p.m_20148_())) {
            restore(p); // puts back a stash left over from an interrupted round
            payPending(p);
            if (inZone(p) && !p.m_20310_(2)) {
                if (p.m_5833_()) {
                    p.m_143403_(GameType.SURVIVAL);
                }
                SpawnZone.toSpawn(p);
            }
        }
        // Players arriving during sign-up join the bar and see the join button.
        if (phase == Phase.OPEN) {
            BAR.m_6543_(p);
            p.m_213846_(line("spleef.velvarix.info_open", REGISTERED.size(),
                    secondsLeft(p.f_8924_))
                    .m_7220_(Component.m_237113_("  ")).m_7220_(joinButton()));
        }
    }

    // ---- Duel mode -----------------------------------------------------------

    /** Starts a 1v1 spleef duel at once; the accepter's stake is taken here and refunded if it can't start. */
    public static boolean duel(ServerPlayer accepter, ServerPlayer asker, long stake) {
        MinecraftServer server = accepter.f_8924_;
        // The checks run before the stake is spent, so a busy or missing arena costs nothing.
        if (phase != Phase.IDLE) {
            accepter.m_213846_(line("spleef.velvarix.duel_busy").m_130940_(ChatFormatting.GOLD));
            asker.m_213846_(line("spleef.velvarix.duel_busy").m_130940_(ChatFormatting.GOLD));
            return false;
        }
        ServerLevel level = zone(server);
        if (level == null || schematic() == null) {
            accepter.m_213846_(line("spleef.velvarix.no_map"));
            return false;
        }
        if (stake > 0) {
            PlayerProgress progress = FCCapabilities.get(accepter);
            // If the accepter cannot pay, nothing changes and false is returned without a message.
            if (!progress.spendCoins(stake)) {
                return false;
            }
            FCCapabilities.sync(accepter, progress);
        }
        duelMode = true;
        // The pot counts both stakes; a stake of 100 gives a pot of 200 for the winner.
        duelPot = stake * 2;
        // Goes straight to begin without a sign-up window; REGISTERED holds just the two players.
        REGISTERED.clear();
        REGISTERED.add(asker.m_20148_());
        REGISTERED.add(accepter.m_20148_());
        // begin returns false when fewer than two can play, after finish has reset duel mode; the
        // accepter's stake is then given back.
        if (!begin(server)) {
            if (stake > 0) {
                PlayerProgress progress = FCCapabilities.get(accepter);
                progress.addCoins(stake);
                FCCapabilities.sync(accepter, progress);
            }
            return false;
        }
        return true;
    }

    /** Whether any spleef round is active. */
    public static boolean busy() {
        // True for every phase except IDLE, sign-up and ending included.
        return phase != Phase.IDLE;
    }

    /**
     * Status for the player: sign-up state while open, minutes to the hourly round, online and
     * needed player counts, and whether a round is running.
     */
    public static CompoundTag status(ServerPlayer p) {
        // left, in and count are present only while sign-up is open; running is true for
        // COUNTDOWN, PLAYING and ENDING.
        CompoundTag t = new CompoundTag();
        if (phase == Phase.OPEN) {
            t.m_128405_("left", (int) secondsLeft(p.f_8924_));
            t.m_128379_("in", REGISTERED.contains(p.m_20148_()));
            t.m_128405_("count", REGISTERED.size());
        }
        t.m_128405_("auto", minutesToAuto(p.f_8924_));
        t.m_128405_("online", p.f_8924_.m_7416_());
        t.m_128405_("need", AUTO_MIN_PLAYERS);
        t.m_128379_("running", phase != Phase.IDLE && phase != Phase.OPEN);
        return t;
    }

    /** Signs the player up for the open round. */
    private static int join(ServerPlayer p) {
        if (phase != Phase.OPEN) {
            p.m_5661_(Component.m_237115_("spleef.velvarix.not_open")
                    .m_130940_(ChatFormatting.GOLD), true);
            return 0;
        }
        if (Duels.inDuel(p)) {
            p.m_5661_(Component.m_237115_("spleef.velvarix.in_duel")
                    .m_130940_(ChatFormatting.GOLD), true);
            return 0;
        }
        // Set.add returns false for a duplicate, which doubles as the already-signed-up check.
        if (!REGISTERED.add(p.m_20148_())) {
            p.m_5661_(Component.m_237115_("spleef.velvarix.already")
                    .m_130940_(ChatFormatting.GOLD), true);
            return 0;
        }
        p.m_213846_(line("spleef.velvarix.joined", secondsLeft(p.f_8924_)));
        p.m_6330_(SoundEvents.f_11871_, SoundSource.MASTER, 0.6f, 1.2f);
        updateBar(p.f_8924_);
        return 1;
    }

    /** Leaves sign-up, or quits the running round and goes home. */
    private static int leave(ServerPlayer p) {
        // Three cases: leaving sign-up, quitting as a live player, or leaving as a watcher; anyone
        // else gets the not-in message.
        if (phase == Phase.OPEN && REGISTERED.remove(p.m_20148_())) {
            p.m_213846_(line("spleef.velvarix.left"));
            updateBar(p.f_8924_);
            return 1;
        }
        // A live player who quits is eliminated first, so the ranking and win check see them as
        // out, and then goes home.
        if ((phase == Phase.COUNTDOWN || phase == Phase.PLAYING) && ALIVE.contains(p.m_20148_())) {
            eliminate(p, true);
            goHomeEarly(p);
            return 1;
        }
        if (watching(p)) {
            goHomeEarly(p);
            return 1;
        }
        p.m_5661_(Component.m_237115_("spleef.velvarix.not_in")
                .m_130940_(ChatFormatting.GOLD), true);
        return 0;
    }

    /** Sends a participant home before the round ends; prize items follow when it ends. */
    private static void goHomeEarly(ServerPlayer p) {
        // Added to LEFT first so sendAllHome and the spectator step skip this player; they stay in
        // PLAYERS and OUT, so a prize can still be paid.
        LEFT.add(p.m_20148_());
        restore(p);
        refresh(p);
        Back back = BACK.remove(p.m_20148_());
        // Without a saved spot the player returns to the overworld at their current coordinates in
        // survival.
        if (back == null) {
            back = new Back(Level.f_46428_, p.m_20182_(), p.m_146908_(), p.m_146909_(),
                    GameType.SURVIVAL);
        }
        // A saved spectator mode is replaced by survival so nobody leaves the round as a
        // spectator.
        if (back.mode() == GameType.SPECTATOR) {
            back = new Back(back.dimension(), back.at(), back.yRot(), back.xRot(), GameType.SURVIVAL);
        }
        if (p.m_5833_()) {
            p.m_143403_(back.mode());
        }
        sendBack(p, back);
        BAR.m_6539_(p);
        p.m_213846_(line("spleef.velvarix.left_early"));
    }

    /** Starts the open round right away. */
    private static int startNow(CommandSourceStack source) {
        if (phase != Phase.OPEN) {
            source.m_81352_(line("spleef.velvarix.start_needs_open"));
            return 0;
        }
        // Returns 0 when begin cancels the round for too few players.
        return begin(source.m_81377_()) ? 1 : 0;
    }

    /** Cancels the current round and sends everyone home. */
    private static int stop(CommandSourceStack source) {
        if (phase == Phase.IDLE) {
            source.m_81352_(line("spleef.velvarix.not_running"));
            return 0;
        }
        // Online players who signed up or are taking part are told, then the caller's feedback is
        // also shown to other operators.
        for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) {
            if (REGISTERED.contains(p.m_20148_()) || PLAYERS.contains(p.m_20148_())) {
                p.m_213846_(line("spleef.velvarix.stopped"));
            }
        }
        finish(source.m_81377_(), true);
        source.m_288197_(() -> line("spleef.velvarix.stopped"), true);
        return 1;
    }

    /** Rebuilds the map and the snow floor while no game is in progress. */
    private static int reset(CommandSourceStack source) {
        ServerLevel level = zone(source.m_81377_());
        if (level == null) {
            return 0;
        }
        // Allowed while idle, open or ending, but not while players stand on the floor.
        if (phase == Phase.COUNTDOWN || phase == Phase.PLAYING) {
            source.m_81352_(line("spleef.velvarix.busy"));
            return 0;
        }
        // Forces a fresh paste to finish now even when the stamp already matches, then refills the
        // floor.
        build(level, true);
        restoreFloor(level);
        source.m_288197_(() -> line("spleef.velvarix.reset"), true);
        return 1;
    }

    // ---- Arena visits --------------------------------------------------------

    /** Takes a player to a spectator stand; /event back returns them. */
    private static int visit(ServerPlayer who, ServerPlayer by) {
        ServerLevel level = zone(who.f_8924_);
        if (level == null) {
            return 0;
        }
        // The map is forced complete before anyone arrives.
        if (!ready(level)) {
            build(level, true);
        }
        // The return spot is recorded only when the player is outside the arena, so a second
        // /event from a stand keeps the first spot.
        if (!inZone(who)) {
            VISITORS.put(who.m_20148_(), backOf(who)); // remember where they came from
        }
        // The stand is picked by the number of recorded visitors, cycling through the four stands.
        Vec3 at = stand(VISITORS.size());
        if (who.m_20159_()) {
            who.m_8127_();
        }
        warm(level, at);
        Vec3 c = centre();
        // Faces the centre, with a pitch of 10.
        who.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, yawTo(at, c), 10);
        who.f_19789_ = 0;
        who.m_213846_(line(who == by ? "spleef.velvarix.zone_you"
                : "spleef.velvarix.zone_brought", nick(by)));
        return 1;
    }

    /** Brings a player to the arena. */
    private static int bring(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer me = ctx.getSource().m_81375_();
        String name = StringArgumentType.getString(ctx, "player");
        ServerPlayer who = me.f_8924_.m_6846_().m_11255_(name);
        if (who == null) {
            ctx.getSource().m_81352_(Component.m_237110_("staff.velvarix.offline", name));
            return 0;
        }
        // Participants of a running round cannot be pulled to a stand.
        if (PLAYERS.contains(who.m_20148_()) && phase != Phase.IDLE) {
            ctx.getSource().m_81352_(line("spleef.velvarix.busy"));
            return 0;
        }
        visit(who, me);
        ctx.getSource().m_288197_(() -> line("spleef.velvarix.zone_bring_done", nick(who)), false);
        return 1;
    }

    /** Sends a player in the arena back to where they came from. */
    private static int back(CommandSourceStack source, String name) {
        ServerPlayer who = source.m_81377_().m_6846_().m_11255_(name);
        if (who == null) {
            source.m_81352_(Component.m_237110_("staff.velvarix.offline", name));
            return 0;
        }
        // The recorded spot is used up here; a player in the arena without one is sent to spawn by
        // sendBack's null handling.
        Back b = VISITORS.remove(who.m_20148_());
        if (b == null && !inZone(who)) {
            source.m_81352_(line("spleef.velvarix.zone_not_there", nick(who)));
            return 0;
        }
        sendBack(who, b);
        return 1;
    }
}
