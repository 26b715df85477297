/*
 * Runs one-on-one duels between players. A call is stored under its target in ASKS until it is
 * accepted, denied, withdrawn or expires; accepting moves both players into a free arena slot. A
 * per-tick loop then drives the countdown, the fight timer and the timeout. While a duel runs it
 * is held in three places: ACTIVE (per player), DUELS (for ticking) and SLOT (per slot). finish
 * settles the result once, and close clears all three, so they stay in step. Damage and death
 * events turn a lethal blow into a knockout, block events keep the arena unchanged, and results
 * and an Elo-style rating are kept in each player's persistent NBT.
 */
package com.velvarix.duel;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.combat.DeathTracker;
import com.velvarix.location.Passage;
import com.velvarix.location.PasteJobs;
import com.velvarix.location.SchematicInstaller;
import com.velvarix.location.SpawnZone;
import com.velvarix.sea.OpenSea;
import com.velvarix.server.Explain;
import com.velvarix.server.SurvivalRules;
import com.velvarix.server.db.Stats;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * 1v1 duels: one player calls another out, the other accepts, and both are
 * taken to a slot in the arena dimension where they can't die.
 *
 * Each slot gets the bundled arena schematic pasted into it. Slots sit at
 * x = 0, 400, 800, 1200.
 *
 * Everything is server-side: chat buttons, countdown titles and a boss bar
 * for the fight timer.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Duels {

    /**
     * Key of the arena dimension. It is used to look up the arena level and to test whether a
     * player or block event is inside the arena.
     */
    public static final ResourceKey<Level> ARENA
            = ResourceKey.m_135785_(Registries.f_256858_, VelvaRix.id("arena"));

    /** Duels that can run at once, one slot each. */
    private static final int SLOTS = 4;
    /**
     * Slot origins are spaced 400 blocks apart along x, all at z 0. Slot 3 starts at x 1200, and
     * the sweep box around each slot stays well inside this gap.
     */
    private static final int SPACING = 400;
    /**
     * Origin height of every slot. The start spots add FLOOR_Y - 59 = 5 to it, so players arrive
     * at absolute y 69.
     */
    private static final int FLOOR_Y = 64;
    /** The arena schematic, bundled in the jar. */
    private static final String SCHEM = "/data/velvarix/arena/forest.schem";

    /** Where each side starts, relative to the slot origin. */
    private static final Vec3 SPOT_A = new Vec3(61.5, FLOOR_Y - 59, 22.5);
    /**
     * The two sides start 150 blocks apart along z (22.5 and 172.5 from the origin). The .5 places
     * each player in the centre of a block.
     */
    private static final Vec3 SPOT_B = new Vec3(61.5, FLOOR_Y - 59, 172.5);

    /** A call expires by itself after a minute. */
    private static final long ASK_TICKS = 60 * 20L;
    /** Seconds of countdown before the fight. */
    private static final int COUNTDOWN = 5;
    /** A fight lasts three minutes, then it's a draw. */
    private static final long FIGHT_TICKS = 3 * 60 * 20L;
    /** How long the result stays on screen before they're sent home. */
    private static final long AFTER_TICKS = 5 * 20L;
    /** Time between two calls from the same player. */
    private static final long COOLDOWN_MS = 15_000L;

    /** Largest stake a call may carry. */
    private static final long MAX_STAKE = 1_000_000L;

    /** Kit number of a spleef duel. */
    public static final int SPLEEF = 9;

    /**
     * All state and behaviour are static, so the class is never instantiated.
     */
    private Duels() {}

    // ---- slots & pasting ---------------------------------------------------

    private static ServerLevel arena(MinecraftServer server) {
        // Returns the level registered for ARENA, or null when that dimension is absent. Every
        // caller checks for null before using the result.
        return server.m_129880_(ARENA);
    }

    /**
     * Slot origin at (slot × 400, 64, 0): slot 2 gives (800, 64, 0). The slot is not
     * range-checked; callers pass 0 to SLOTS - 1.
     */
    private static BlockPos origin(int slot) {
        return new BlockPos(slot * SPACING, FLOOR_Y, 0);
    }

    /**
     * Side 0 uses SPOT_A and side 1 uses SPOT_B, each offset from the slot origin. Example: slot
     * 1, side 1 gives (400 + 61.5, 64 + 5, 0 + 172.5) = (461.5, 69, 172.5).
     */
    private static Vec3 spot(int slot, int side) {
        Vec3 local = side == 0 ? SPOT_A : SPOT_B;
        BlockPos o = origin(slot);
        return new Vec3(o.m_123341_() + local.f_82479_,
                o.m_123342_() + local.f_82480_,
                o.m_123343_() + local.f_82481_);
    }

    /**
     * Cached schematic, loaded lazily. It stays null until a read succeeds, so a failed or missing
     * read is tried again on the next call.
     */
    private static SchematicInstaller.Schematic schematic;

    private static SchematicInstaller.Schematic schematic() {
        if (schematic != null) {
            return schematic;
        }
        // getResourceAsStream returns null when the resource is missing from the jar. The method
        // then returns null without caching or logging anything, and the next call looks again.
        try (InputStream in = Duels.class.getResourceAsStream(SCHEM)) {
            if (in == null) {
                return null;
            }
            // SchematicInstaller reads from disk, so the bundled file goes
            // through a temp file.
            Path tmp = Files.createTempFile("velvarix-arena", ".schem");
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            // The cache field is set only if read returns normally. An exception skips this line
            // and the delete after it.
            schematic = SchematicInstaller.read(tmp);
            Files.deleteIfExists(tmp);
        } catch (Exception e) {
            // Any failure during copy or read is logged, and the method falls through to return
            // the cache, which is still null on a first failure.
            VelvaRix.LOGGER.warn("[VelvaRix] duel arena schematic unreadable", e);
        }
        return schematic;
    }

    /** Changes whenever the arena is rebuilt from a different schematic. */
    private static int stamp() {
        // Fingerprint of the loaded schematic: the block array's hash combined with its width. It
        // is 0 when there is no schematic, which matches the zero default in Built, so ready()
        // then passes on the stamp check.
        SchematicInstaller.Schematic s = schematic();
        return s == null ? 0 : Arrays.hashCode(s.blocks) * 31 + s.width;
    }

    /** Paste the arena schematic into one slot as a background job; with
     *  now, the job is finished at once. */
    private static void build(ServerLevel level, int slot, boolean now) {
        // Also loads the schematic on first use. With none available, no paste job is created and
        // the slot's saved stamp stays as it was.
        SchematicInstaller.Schematic s = schematic();
        if (s == null) {
            return; // no schematic: nothing to paste
        }
        BlockPos o = origin(slot);
        // A negative anchor means the schematic sets none, so its centre is used: a width of 122
        // gives ax = 61, and the same applies to z with length.
        int ax = s.anchorX >= 0 ? s.anchorX : s.width / 2;
        int az = s.anchorZ >= 0 ? s.anchorZ : s.length / 2;
        // The anchor sits half the schematic's height above the slot floor.
        BlockPos anchor = new BlockPos(o.m_123341_() + ax,
                o.m_123342_() + s.height / 2, o.m_123343_() + az);
        // The job key is per slot; ready() builds the same string to ask whether a paste is still
        // running.
        String key = "duel_arena_" + slot;
        // Only one paste per slot at a time. A second request does not queue another job, but with
        // now it forces the running one to complete.
        if (PasteJobs.busy(key)) {
            if (now) {
                PasteJobs.finishNow(key);
            }
            return;
        }
        SchematicInstaller.Job job = SchematicInstaller.job(level, s, anchor, -1);
        // The stamp is captured before the job starts, so the completion callback records the
        // fingerprint of the schematic this job pastes.
        int stamp = stamp();
        // The callback records the stamp in the saved Built data. Until it has done so, ready()
        // stays false for the slot.
        PasteJobs.add(key, job, r -> Built.get(level).mark(slot, stamp));
        if (now) {
            PasteJobs.finishNow(key);
        }
    }

    /**
     * A slot is ready only when its saved stamp matches the current schematic and no paste job
     * under its key is busy.
     */
    private static boolean ready(ServerLevel level, int slot) {
        return Built.get(level).stamp(slot) == stamp()
                && !PasteJobs.busy("duel_arena_" + slot);
    }

    /** Which arena a paste last finished for, saved across restarts. A slot
     *  whose stamp differs from the current schematic is rebuilt. */
    public static final class Built extends SavedData {

        /**
         * One saved stamp per slot. A fresh instance holds zeros.
         */
        private final int[] stamps = new int[SLOTS];

        static Built get(ServerLevel level) {
            // Fetches the arena level's saved data under "velvarix_duel_arena", loading it with
            // Built::load or creating it with Built::new.
            return level.m_8895_().m_164861_(Built::load, Built::new, "velvarix_duel_arena");
        }

        int stamp(int slot) {
            return stamps[slot];
        }

        void mark(int slot, int stamp) {
            stamps[slot] = stamp;
            // Flags the saved data as changed so the new stamp is written when the level saves.
            m_77762_();
        }

        static Built load(CompoundTag tag) {
            Built b = new Built();
            // At most SLOTS entries are copied. A shorter saved array leaves the remaining slots
            // at 0, so they look outdated and are rebuilt on start.
            int[] s = tag.m_128465_("Stamps");
            System.arraycopy(s, 0, b.stamps, 0, Math.min(s.length, SLOTS));
            return b;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Writes the whole stamp array under the same "Stamps" key that load reads back.
            tag.m_128385_("Stamps", stamps);
            return tag;
        }
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // Without an arena dimension nothing is pasted, and start() later reports no_arena.
        ServerLevel level = arena(event.getServer());
        if (level == null) {
            return; // no arena dimension: duels are off
        }
        // Rebuild every slot whose paste is missing or outdated.
        for (int slot = 0; slot < SLOTS; slot++) {
            // Outdated slots are rebuilt as background jobs (now = false), so server start does
            // not wait. A duel that picks a slot still being pasted forces it to finish in
            // start().
            if (!ready(level, slot)) {
                build(level, slot, false);
            }
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // End every duel as a draw and refund pending calls while the
        // players are still online.
        for (Duel d : new ArrayList<>(DUELS)) {
            // With immediate = true, finish also closes the duel, sending both players home and
            // clearing the slot at once rather than after AFTER_TICKS. The list is copied because
            // close removes the duel from DUELS.
            finish(d, -1, Reason.DRAW, true);
        }
        // The keys are copied because dropAsksTo removes entries from ASKS while this loop walks
        // it.
        for (UUID e : new ArrayList<>(ASKS.keySet())) {
            dropAsksTo(event.getServer(), e);
        }
    }

    // ---- commands -----------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Commands are registered on every RegisterCommandsEvent, building the whole tree below.
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // Tree: bare /duel prints help; accept/deny take an optional caller name; cancel, leave
        // and stats; rebuild needs permission level 2. /duel <target> [mode] [stake] sends a call.
        // Modes map to kit numbers: own 0, leather 1, iron and kit 2, netherite 3, spleef 9. A
        // bare target also sends kit 2. The argument type limits stakes to 0 through MAX_STAKE.
        d.register(Commands.m_82127_("duel")
                .executes(ctx -> help(ctx.getSource()))
                .then(Commands.m_82127_("accept")
                        .executes(ctx -> answer(ctx, null, true))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                        askers(c.getSource()), b))
                                .executes(ctx -> answer(ctx,
                                        StringArgumentType.getString(ctx, "player"), true))))
                .then(Commands.m_82127_("deny")
                        .executes(ctx -> answer(ctx, null, false))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                        askers(c.getSource()), b))
                                .executes(ctx -> answer(ctx,
                                        StringArgumentType.getString(ctx, "player"), false))))
                .then(Commands.m_82127_("cancel")
                        .executes(Duels::cancel))
                .then(Commands.m_82127_("leave")
                        .executes(Duels::leave))
                .then(Commands.m_82127_("stats")
                        .executes(ctx -> stats(ctx.getSource(), ctx.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> stats(ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("rebuild")
                        .requires(s -> s.m_6761_(2))
                        .executes(ctx -> {
                            // Rebuild reports 0 and sends no message when the arena dimension is
                            // absent.
                            ServerLevel level = arena(ctx.getSource().m_81377_());
                            if (level == null) {
                                return 0;
                            }
                            // Only slots without a duel are repasted, so a running fight is never
                            // built over. Ready slots are repasted too, and build skips any slot
                            // whose job is already busy.
                            for (int slot = 0; slot < SLOTS; slot++) {
                                if (SLOT[slot] == null) {
                                    build(level, slot, false);
                                }
                            }
                            // The confirmation is sent with the broadcast flag set to true.
                            ctx.getSource().m_288197_(() -> Component.m_237115_("duel.velvarix.chat.rebuilt"), true);
                            return 1;
                        }))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(ctx -> challenge(ctx.getSource().m_81375_(),
                                EntityArgument.m_91474_(ctx, "target"), 2, 0))
                        // the kit is chosen up front, so the challenged
                        // reads exactly what they're agreeing to
                        .then(Commands.m_82127_("own").executes(ctx -> challenge(
                                ctx.getSource().m_81375_(),
                                EntityArgument.m_91474_(ctx, "target"), 0, 0))
                                .then(Commands.m_82129_("stake", LongArgumentType.longArg(0, MAX_STAKE))
                                        .executes(ctx -> challenge(ctx.getSource().m_81375_(),
                                                EntityArgument.m_91474_(ctx, "target"), 0,
                                                LongArgumentType.getLong(ctx, "stake")))))
                        .then(Commands.m_82127_("kit").executes(ctx -> challenge(
                                ctx.getSource().m_81375_(),
                                EntityArgument.m_91474_(ctx, "target"), 2, 0))
                                .then(Commands.m_82129_("stake", LongArgumentType.longArg(0, MAX_STAKE))
                                        .executes(ctx -> challenge(ctx.getSource().m_81375_(),
                                                EntityArgument.m_91474_(ctx, "target"), 2,
                                                LongArgumentType.getLong(ctx, "stake")))))
                        .then(Commands.m_82127_("leather").executes(ctx -> challenge(
                                ctx.getSource().m_81375_(),
                                EntityArgument.m_91474_(ctx, "target"), 1, 0))
                                .then(Commands.m_82129_("stake", LongArgumentType.longArg(0, MAX_STAKE))
                                        .executes(ctx -> challenge(ctx.getSource().m_81375_(),
                                                EntityArgument.m_91474_(ctx, "target"), 1,
                                                LongArgumentType.getLong(ctx, "stake")))))
                        .then(Commands.m_82127_("iron").executes(ctx -> challenge(
                                ctx.getSource().m_81375_(),
                                EntityArgument.m_91474_(ctx, "target"), 2, 0))
                                .then(Commands.m_82129_("stake", LongArgumentType.longArg(0, MAX_STAKE))
                                        .executes(ctx -> challenge(ctx.getSource().m_81375_(),
                                                EntityArgument.m_91474_(ctx, "target"), 2,
                                                LongArgumentType.getLong(ctx, "stake")))))
                        .then(Commands.m_82127_("spleef").executes(ctx -> challenge(
                                ctx.getSource().m_81375_(),
                                EntityArgument.m_91474_(ctx, "target"), SPLEEF, 0))
                                .then(Commands.m_82129_("stake", LongArgumentType.longArg(0, MAX_STAKE))
                                        .executes(ctx -> challenge(ctx.getSource().m_81375_(),
                                                EntityArgument.m_91474_(ctx, "target"), SPLEEF,
                                                LongArgumentType.getLong(ctx, "stake")))))
                        .then(Commands.m_82127_("netherite").executes(ctx -> challenge(
                                ctx.getSource().m_81375_(),
                                EntityArgument.m_91474_(ctx, "target"), 3, 0))
                                .then(Commands.m_82129_("stake", LongArgumentType.longArg(0, MAX_STAKE))
                                        .executes(ctx -> challenge(ctx.getSource().m_81375_(),
                                                EntityArgument.m_91474_(ctx, "target"), 3,
                                                LongArgumentType.getLong(ctx, "stake")))))));
    }

    /** Who's currently calling you out, for tab completion. */
    private static List<String> askers(CommandSourceStack source) {
        // Only callers who are online are named. A call from a player who has logged off still
        // sits in the map but is not suggested.
        List<String> out = new ArrayList<>();
        // A source that is not a player (console, command block) gets no suggestions.
        if (!(source.m_81373_() instanceof ServerPlayer me)) {
            return out;
        }
        Map<UUID, Ask> mine = ASKS.get(me.m_20148_());
        if (mine == null) {
            return out;
        }
        for (UUID from : mine.keySet()) {
            ServerPlayer p = me.f_8924_.m_6846_().m_11259_(from);
            if (p != null) {
                out.add(p.m_36316_().getName());
            }
        }
        return out;
    }

    /**
     * The gold header line, followed by the gray help text.
     */
    private static int help(CommandSourceStack source) {
        source.m_243053_(head());
        source.m_243053_(Component.m_237115_("duel.velvarix.chat.help").m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    /** Gold prefix for duel chat lines. */
    private static MutableComponent head() {
        // All duel chat lines open with this translated prefix in gold (0xFFC857).
        return Component.m_237115_("duel.velvarix.chat.head").m_130938_(s -> s.m_178520_(0xFFC857));
    }

    /**
     * Shows the profile name in pale gold with italics turned off, so names look the same inside
     * styled messages.
     */
    private static MutableComponent name(ServerPlayer p) {
        return Component.m_237113_(p.m_36316_().getName())
                .m_130938_(s -> s.m_178520_(0xFFE7A8).m_131136_(false));
    }

    /**
     * Chat button: clicking runs the given command as the clicking player, and hovering shows the
     * translated hover key.
     */
    private static MutableComponent button(String key, String hover, int colour,
            String command) {
        return Component.m_237115_(key)
                .m_130938_(s -> s.m_178520_(colour)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237115_(hover))));
    }

    /**
     * Wraps the reason key and its arguments in the shared "fail" template and colours the whole
     * line red.
     */
    private static void fail(ServerPlayer player, String key, Object... args) {
        player.m_213846_(Component.m_237110_("duel.velvarix.chat.fail", Component.m_237110_(key, args))
                .m_130940_(ChatFormatting.RED));
    }

    /** Why this player can't duel right now, or null if they can. */
    private static String busy(ServerPlayer player) {
        // Checks run in order and the first match wins: already in a duel, not alive or held by
        // DeathTracker, pinned by Passage, in combat, at open sea, or standing in the arena
        // dimension.
        if (ACTIVE.containsKey(player.m_20148_())) {
            return "duel.velvarix.chat.busy_duel";
        }
        if (!player.m_6084_() || DeathTracker.isHeld(player)) {
            return "duel.velvarix.chat.busy_dead";
        }
        if (Passage.pinned(player)) {
            return "duel.velvarix.chat.busy_travel";
        }
        if (SurvivalRules.inCombat(player)) {
            return "duel.velvarix.chat.busy_combat";
        }
        if (OpenSea.at(player)) {
            return "duel.velvarix.chat.busy_sea";
        }
        // A player in the arena without an ACTIVE entry gets the same busy_duel reason as one in a
        // duel.
        if (player.m_9236_().m_46472_().equals(ARENA)) {
            return "duel.velvarix.chat.busy_duel";
        }
        return null;
    }

    /** Give a call's stake back to the caller, if they're online. */
    private static void refund(MinecraftServer server, UUID asker, Ask ask) {
        // Nothing happens for a null ask, a zero stake or a missing server. Callers pass the
        // result of Map.remove or put straight in, so null is expected.
        if (ask == null || ask.stake() <= 0 || server == null) {
            return;
        }
        // The coins are credited only if the caller is online at this moment.
        ServerPlayer p = server.m_6846_().m_11259_(asker);
        if (p == null) {
            return;
        }
        PlayerProgress progress = FCCapabilities.get(p);
        progress.addCoins(ask.stake());
        // The changed progress is synced right after the coins are added, so the player's client
        // sees the new balance.
        FCCapabilities.sync(p, progress);
        p.m_213846_(head().m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237110_("duel.velvarix.chat.stake_back", Units.grouped(ask.stake()))
                        .m_130940_(ChatFormatting.GRAY)));
    }

    /** Drop every call made to this player, refunding the callers. */
    private static void dropAsksTo(MinecraftServer server, UUID target) {
        // Removes the whole inner map, so every pending call to the target goes at once, and each
        // caller's stake is handed to refund.
        Map<UUID, Ask> asks = ASKS.remove(target);
        if (asks != null) {
            asks.forEach((asker, ask) -> refund(server, asker, ask));
        }
    }

    /**
     * Current coin balance, used to check a stake before anything is spent.
     */
    private static long coins(ServerPlayer p) {
        return FCCapabilities.get(p).coins();
    }

    /** The mode and stake of a call, as shown to both sides. */
    private static Component terms(int kit, long stake) {
        // SPLEEF is tested before kit > 0 because 9 is also positive and would otherwise select a
        // kit tier key.
        Component mode = Component.m_237115_(kit == SPLEEF ? "duel.velvarix.chat.mode_spleef"
                : kit > 0 ? "duel.velvarix.chat.mode_kit." + DuelKit.tierId(kit)
                : "duel.velvarix.chat.mode_own");
        // Free calls omit the stake. Positive stakes are shown with digit grouping.
        return stake > 0
                ? Component.m_237110_("duel.velvarix.chat.terms_stake", mode, Units.grouped(stake))
                : Component.m_237110_("duel.velvarix.chat.terms_free", mode);
    }

    // ---- challenging & accepting -------------------------------------------

    /** One pending call: when it expires, the kit and the caller's stake. */
    private record Ask(long until, int kit, long stake) {}

    /**
     * Target id to (caller id to call). There is at most one call per caller and target, since a
     * new one replaces the old. The inner LinkedHashMap keeps insertion order, which answer()
     * relies on.
     */
    private static final Map<UUID, Map<UUID, Ask>> ASKS = new HashMap<>();
    /**
     * Player id to their duel. A side's entry lasts from start() until returnHome for that side,
     * which may come before the duel closes.
     */
    private static final Map<UUID, Duel> ACTIVE = new HashMap<>();
    /**
     * Duels being ticked. Every loop over it works on a copy, because finish and close remove
     * entries.
     */
    private static final List<Duel> DUELS = new ArrayList<>();
    /**
     * Occupancy per slot. start() fills the lowest null index, and only close() frees it.
     */
    private static final Duel[] SLOT = new Duel[SLOTS];
    /**
     * Wall-clock time in milliseconds of each player's last sent call, used for the cooldown.
     */
    private static final Map<UUID, Long> LAST_ASK = new HashMap<>();

    /** Where a player stood when the fight started, to send them back. */
    private record Back(ResourceKey<Level> dimension, Vec3 at,
            float yRot, float xRot) {}

    /**
     * Side 0 is the caller and side 1 the accepter, because start() constructs it as Duel(asker,
     * me, slot).
     */
    private static final class Duel {
        final ServerPlayer[] players = new ServerPlayer[2];
        final UUID[] ids = new UUID[2];
        final Back[] back = new Back[2];
        final int slot;
        /**
         * start is the tick fighting begins; end = start + FIGHT_TICKS. over stays -1 while
         * undecided and becomes the tick finish() ran, which starts the AFTER_TICKS wait.
         */
        long start; // accept + countdown
        long end;
        long over = -1;
        /**
         * Last countdown number shown. 0 means the "fight" title has already been sent.
         */
        int lastCount = -1;
        /**
         * One boss bar per duel, shown to both players. updateBar sets its text and progress.
         */
        final ServerBossEvent boss;
        int kit; // 0 = own gear
        /** What's riding on it: returned to both on a draw, doubled to the
         *  winner otherwise. */
        long stake;
        /** Sides already sent home, so it happens only once each. */
        final boolean[] returned = new boolean[2];

        /**
         * Ids are copied at construction so side() and ACTIVE keys keep working even for a player
         * who has logged off.
         */
        Duel(ServerPlayer a, ServerPlayer b, int slot) {
            players[0] = a;
            players[1] = b;
            ids[0] = a.m_20148_();
            ids[1] = b.m_20148_();
            this.slot = slot;
            this.boss = new ServerBossEvent(Component.m_237119_(),
                    BossEvent.BossBarColor.RED,
                    BossEvent.BossBarOverlay.PROGRESS);
        }

        /**
         * Any id other than side 0's is treated as side 1, so callers must pass one of the two
         * duelists.
         */
        int side(UUID id) {
            return ids[0].equals(id) ? 0 : 1;
        }

        /**
         * True from the start tick until the duel is decided, so the countdown and the after-wait
         * are both outside the fight.
         */
        boolean fighting(long now) {
            return over < 0 && now >= start;
        }
    }

    private static int challenge(ServerPlayer me, ServerPlayer target, int kit, long stake) {
        // A player cannot call themselves.
        if (target == me) {
            fail(me, "duel.velvarix.chat.self");
            return 0;
        }
        // Both players must be free right now. The caller is told only that the target is busy,
        // not why.
        String why = busy(me);
        if (why != null) {
            fail(me, why);
            return 0;
        }
        String theirs = busy(target);
        if (theirs != null) {
            fail(me, "duel.velvarix.chat.they_busy", name(target));
            return 0;
        }
        // The cooldown uses the wall clock, and the remaining time is rounded up to whole seconds.
        // A call 4.2 s ago leaves 10,800 ms, shown as (10,800 + 999) / 1000 = 11.
        long nowMs = System.currentTimeMillis();
        Long last = LAST_ASK.get(me.m_20148_());
        if (last != null && nowMs - last < COOLDOWN_MS) {
            fail(me, "duel.velvarix.chat.wait", (COOLDOWN_MS - (nowMs - last) + 999) / 1000);
            return 0;
        }

        // Challenging someone who already challenged you accepts their call.
        Map<UUID, Ask> mine = ASKS.get(me.m_20148_());
        // The target's call is accepted on its own terms: their kit and stake are used, and the
        // kit and stake given to this command are ignored. LAST_ASK is not updated on this path.
        if (mine != null && mine.containsKey(target.m_20148_())) {
            Ask pending = mine.remove(target.m_20148_());
            // start treats me as the accepter and target as the caller. If the duel can't start,
            // the call is already removed, so its stake goes back to the target.
            int started = start(me, target, pending);
            if (started == 0) {
                refund(me.f_8924_, target.m_20148_(), pending);
            }
            return started;
        }

        // spendCoins returning false leaves the call unsent. LAST_ASK is not touched, so a poor
        // player can retry at once.
        if (stake > 0) {
            PlayerProgress progress = FCCapabilities.get(me);
            // The caller's stake is taken when the call is sent.
            if (!progress.spendCoins(stake)) {
                fail(me, "duel.velvarix.chat.poor", Units.grouped(stake));
                return 0;
            }
            FCCapabilities.sync(me, progress);
        }

        // The cooldown starts only once the call is actually sent.
        LAST_ASK.put(me.m_20148_(), nowMs);
        // Expiry is in server ticks: now + 1200. Map.put returns this caller's earlier call to the
        // same target, or null.
        Ask previous = ASKS.computeIfAbsent(target.m_20148_(), k -> new LinkedHashMap<>())
                .put(me.m_20148_(), new Ask(me.f_8924_.m_129921_() + ASK_TICKS, kit, stake));
        // Re-challenging replaces the call; the stake of whatever it
        // replaced goes back.
        refund(me.f_8924_, me.m_20148_(), previous);

        // The caller's name goes into the button commands, so accept and deny find the call by
        // name.
        String who = me.m_36316_().getName();
        // The call is framed between two rule lines: who called, the terms, the buttons with the
        // expiry in seconds (1200 / 20 = 60), then the closing rule.
        target.m_213846_(Component.m_237115_("duel.velvarix.chat.rule"));
        target.m_213846_(head().m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237110_("duel.velvarix.chat.called", name(me))
                        .m_130938_(s -> s.m_178520_(0xF2F2F2).m_131136_(false))));
        target.m_213846_(Component.m_237113_("   ")
                .m_7220_(terms(kit, stake))
                .m_130940_(ChatFormatting.GRAY));
        target.m_213846_(Component.m_237113_("   ")
                .m_7220_(button("duel.velvarix.chat.accept", "duel.velvarix.chat.accept_hover",
                        0x6FE07A, "/duel accept " + who))
                .m_7220_(Component.m_237113_("   "))
                .m_7220_(button("duel.velvarix.chat.deny", "duel.velvarix.chat.deny_hover",
                        0xFF6B5E, "/duel deny " + who))
                .m_7220_(Component.m_237113_("   "))
                .m_7220_(Component.m_237110_("duel.velvarix.chat.expires", ASK_TICKS / 20L)
                        .m_130940_(ChatFormatting.DARK_GRAY)));
        // Closing rule line under the call.
        target.m_213846_(Component.m_237115_("duel.velvarix.chat.rule"));
        // Alert sound for the target only.
        target.m_6330_(SoundEvents.f_12210_.m_203334_(), SoundSource.PLAYERS, 0.8f, 1.4f);

        // The caller's confirmation repeats the terms and offers a cancel button.
        me.m_213846_(head().m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237110_("duel.velvarix.chat.sent", name(target))
                        .m_130938_(s -> s.m_178520_(0xF2F2F2).m_131136_(false)))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(terms(kit, stake).m_6881_().m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(button("duel.velvarix.chat.cancel", "duel.velvarix.chat.cancel_hover",
                        0xB4C3CF, "/duel cancel")));
        return 1;
    }

    /**
     * First drops and refunds expired calls to me. Then the loop keeps the last online caller that
     * matches, with names compared case-insensitively. With no name given, that is the online
     * caller furthest along in the map's insertion order.
     */
    private static int answer(CommandContext<CommandSourceStack> ctx, String from, boolean yes)
            throws CommandSyntaxException {
        ServerPlayer me = ctx.getSource().m_81375_();
        Map<UUID, Ask> mine = ASKS.get(me.m_20148_());
        ServerPlayer asker = null;
        if (mine != null) {
            long now = me.f_8924_.m_129921_();
            mine.entrySet().removeIf(e -> {
                // A call with until 2200 can still be answered at tick 2200 and is pruned from
                // tick 2201.
                if (e.getValue().until() >= now) {
                    return false;
                }
                refund(me.f_8924_, e.getKey(), e.getValue());
                return true;
            });
            for (UUID id : mine.keySet()) {
                ServerPlayer p = me.f_8924_.m_6846_().m_11259_(id);
                if (p != null && (from == null
                        || p.m_36316_().getName().equalsIgnoreCase(from))) {
                    asker = p;
                }
            }
        }
        // A null asker also covers a null map, so by the next step mine is known to be non-null.
        if (asker == null) {
            fail(me, "duel.velvarix.chat.no_call");
            return 0;
        }
        // The call is removed before either branch, so a deny or a failed start must refund it,
        // which both branches do.
        Ask ask = mine.remove(asker.m_20148_());
        if (!yes) {
            refund(me.f_8924_, asker.m_20148_(), ask);
            me.m_213846_(head().m_7220_(Component.m_237113_("  "))
                    .m_7220_(Component.m_237110_("duel.velvarix.chat.you_denied", name(asker))
                            .m_130940_(ChatFormatting.GRAY)));
            asker.m_213846_(head().m_7220_(Component.m_237113_("  "))
                    .m_7220_(Component.m_237110_("duel.velvarix.chat.denied", name(me))
                            .m_130940_(ChatFormatting.GRAY)));
            return 1;
        }
        // If the duel can't start, the caller's stake goes back.
        int started = start(me, asker, ask);
        if (started == 0) {
            refund(me.f_8924_, asker.m_20148_(), ask);
        }
        return started;
    }

    /**
     * Withdraws every call this player has sent to anyone, refunding each stake. Inner maps left
     * empty are cleared by the per-second sweep.
     */
    private static int cancel(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer me = ctx.getSource().m_81375_();
        boolean any = false;
        for (var e : ASKS.entrySet()) {
            // Map.remove returns the withdrawn call, or null if this player had not called that
            // target.
            Ask withdrawn = e.getValue().remove(me.m_20148_());
            if (withdrawn != null) {
                refund(me.f_8924_, me.m_20148_(), withdrawn);
                any = true;
                // Only targets who are online are told of the withdrawal.
                ServerPlayer target = me.f_8924_.m_6846_().m_11259_(e.getKey());
                if (target != null) {
                    target.m_213846_(head().m_7220_(Component.m_237113_("  "))
                            .m_7220_(Component.m_237110_("duel.velvarix.chat.withdrawn", name(me))
                                    .m_130940_(ChatFormatting.GRAY)));
                }
            }
        }
        // The command reports 1 only if at least one call was withdrawn.
        me.m_213846_(Component.m_237115_(any ? "duel.velvarix.chat.cancelled"
                : "duel.velvarix.chat.no_sent").m_130940_(ChatFormatting.GRAY));
        return any ? 1 : 0;
    }

    /** Surrender the current duel to the rival. */
    private static int leave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Available while the duel is undecided, countdown included. Once it is decided (over >=
        // 0), the player just waits to be sent home.
        ServerPlayer me = ctx.getSource().m_81375_();
        Duel d = ACTIVE.get(me.m_20148_());
        if (d == null || d.over >= 0) {
            fail(me, "duel.velvarix.chat.not_in_duel");
            return 0;
        }
        // The other side (1 - my side) wins. immediate is false, so the usual after-wait runs.
        finish(d, 1 - d.side(me.m_20148_()), Reason.SURRENDER, false);
        return 1;
    }

    // ---- the fight ----------------------------------------------------------

    private enum Reason { KNOCKOUT, SURRENDER, LEFT, DRAW }

    /**
     * me is the accepter and asker the caller. Both are checked again because time has passed
     * since the call.
     */
    private static int start(ServerPlayer me, ServerPlayer asker, Ask ask) {
        String why = busy(me);
        if (why != null) {
            fail(me, why);
            return 0;
        }
        String theirs = busy(asker);
        if (theirs != null) {
            fail(me, "duel.velvarix.chat.they_busy", name(asker));
            return 0;
        }
        // Spleef duels are run by Spleef, not in this arena.
        if (ask != null && ask.kit() == SPLEEF) {
            long stake = ask.stake();
            if (stake > 0 && coins(me) < stake) {
                fail(me, "duel.velvarix.chat.poor", Units.grouped(stake));
                return 0;
            }
            dropAsksTo(me.f_8924_, asker.m_20148_());
            dropAsksTo(me.f_8924_, me.m_20148_());
            return Spleef.duel(me, asker, stake) ? 1 : 0;
        }
        // A missing arena is only an obstacle for arena duels, which is why this check comes after
        // the spleef branch.
        ServerLevel level = arena(me.f_8924_);
        if (level == null) {
            fail(me, "duel.velvarix.chat.no_arena");
            return 0;
        }
        // Takes the lowest free slot; the loop stops once one is found.
        int slot = -1;
        for (int i = 0; i < SLOTS && slot < 0; i++) {
            if (SLOT[i] == null) {
                slot = i;
            }
        }
        if (slot < 0) {
            fail(me, "duel.velvarix.chat.full");
            return 0;
        }
        // A null ask means a free duel with the player's own gear (kit 0).
        long stake = ask == null ? 0 : ask.stake();
        // The accepter's coins are checked before any state changes, so failing here leaves every
        // call and slot as it was.
        if (stake > 0 && coins(me) < stake) {
            fail(me, "duel.velvarix.chat.poor", Units.grouped(stake));
            return 0;
        }

        // Forces the paste of this slot to finish synchronously before anyone is teleported in.
        if (!ready(level, slot)) {
            build(level, slot, true); // the paste must be done before anyone arrives
        }
        // Every other pending call to either player is dropped and refunded. The accepted call was
        // removed by the caller of start, so its stake stays in the pot.
        dropAsksTo(me.f_8924_, asker.m_20148_());
        dropAsksTo(me.f_8924_, me.m_20148_());

        // The caller is side 0 and the accepter side 1.
        Duel d = new Duel(asker, me, slot);
        d.kit = ask == null ? 0 : ask.kit();
        d.stake = stake;
        if (stake > 0) {
            // The accepter's stake is taken as the duel begins.
            PlayerProgress progress = FCCapabilities.get(me);
            progress.spendCoins(stake);
            FCCapabilities.sync(me, progress);
        }
        // From here the duel holds the slot and is ticked.
        SLOT[slot] = d;
        DUELS.add(d);

        long now = me.f_8924_.m_129921_();
        // 100 ticks is five seconds at 20 ticks a second, so the countdown shows 5 down to 1.
        d.start = now + 100; // five-second countdown
        d.end = d.start + FIGHT_TICKS;
        // Each player in turn: register in ACTIVE, save the way back, refresh, teleport, equip the
        // kit, pin, and join the boss bar.
        for (int side = 0; side < 2; side++) {
            ServerPlayer p = d.players[side];
            ACTIVE.put(p.m_20148_(), d);
            // Remember where to send them back.
            d.back[side] = new Back(p.m_9236_().m_46472_(), p.m_20182_(),
                    p.m_146908_(), p.m_146909_());
            if (p.m_20159_()) {
                p.m_8127_();
            }
            // Both start with cleared effects and fire, full health and full food.
            refresh(p);
            Vec3 at = spot(slot, side);
            // Load the chunks around the spot before the teleport.
            BlockPos c = BlockPos.m_274446_(at);
            // Block coordinates shifted right by 4 give chunk coordinates. A spot at x 461.5 is
            // block 461, chunk 28, so chunks 27 to 29 are loaded along x, and likewise along z.
            int cx = c.m_123341_() >> 4, cz = c.m_123343_() >> 4;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    level.m_6325_(cx + dx, cz + dz);
                }
            }
            // Side 0 faces yaw 0 and side 1 faces yaw 180, so they look toward each other along z.
            p.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_,
                    side == 0 ? 0f : 180f, 0f);
            if (d.kit > 0) {
                DuelKit.equip(p, d.kit); // their own gear comes back when they go home
            }
            Passage.pin(p); // held in place until the countdown ends
            // Adds the player to the duel's boss bar.
            d.boss.m_6543_(p);
            // Title timing in ticks: 0 fade-in, 25 stay, 5 fade-out, so each countdown number
            // stays up just over a second.
            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(0, 25, 5));
        }
        // The opening messages go out only after both players have been set up.
        for (int side = 0; side < 2; side++) {
            ServerPlayer p = d.players[side];
            p.m_213846_(head().m_7220_(Component.m_237113_("  "))
                    .m_7220_(Component.m_237110_("duel.velvarix.chat.begins",
                                    name(d.players[1 - side]))
                            .m_130938_(s -> s.m_178520_(0xF2F2F2).m_131136_(false)))
                    .m_7220_(Component.m_237113_("  "))
                    .m_7220_(terms(d.kit, d.stake).m_6881_().m_130940_(ChatFormatting.GRAY)));
        }
        // Sets the bar right away; later the tick loop refreshes it once a second.
        updateBar(d, now);
        return 1;
    }

    /** Clear effects and fire, and fill health and food. */
    private static void refresh(ServerPlayer p) {
        p.m_21219_();
        p.m_20095_();
        p.m_21153_(p.m_21233_());
        // Food level is set to 20 and saturation to 10.
        p.m_36324_().m_38705_(20);
        p.m_36324_().m_38717_(10.0f);
        p.f_19789_ = 0.0f;
    }

    private static void title(ServerPlayer p, Component title, Component sub) {
        // Any current title is cleared first. Timing is 4, 40 and 10 ticks, and the subtitle is
        // sent before the title text so both appear together.
        p.f_8906_.m_9829_(new ClientboundClearTitlesPacket(true));
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(4, 40, 10));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(sub));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
    }

    private static void updateBar(Duel d, long now) {
        // During the countdown the bar shows the full fight time.
        long left = d.over >= 0 ? 0
                : now < d.start ? FIGHT_TICKS : Math.max(0, d.end - now);
        // Ticks are rounded up to seconds: 1219 ticks left gives 61 s, shown as "1:01".
        long secs = (left + 19) / 20;
        d.boss.m_6456_(Component.m_237110_("duel.velvarix.bar",
                d.players[0].m_36316_().getName(), d.players[1].m_36316_().getName(),
                String.format(Locale.ROOT, "%d:%02d", secs / 60, secs % 60)));
        // Progress is the fraction of FIGHT_TICKS left, clamped to 0 to 1: 1800 ticks left gives
        // 0.5.
        d.boss.m_142711_(Math.max(0, Math.min(1, left / (float) FIGHT_TICKS)));
    }

    // ---- ticking ------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each duel is ticked once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();

        // Once a second, expired calls are refunded and removed, then targets with no calls left
        // are dropped from ASKS. answer() prunes on its own too, so no stale call can be accepted
        // between sweeps.
        if (now % 20 == 0 && !ASKS.isEmpty()) {
            for (Map<UUID, Ask> asks : ASKS.values()) {
                asks.entrySet().removeIf(e -> {
                    if (e.getValue().until() < now) {
                        refund(server, e.getKey(), e.getValue());
                        return true;
                    }
                    return false;
                });
            }
            ASKS.values().removeIf(Map::isEmpty);
        }

        // Iterates a copy because tick can close a duel, which removes it from DUELS.
        for (Duel d : new ArrayList<>(DUELS)) {
            tick(d, now);
        }
    }

    private static void tick(Duel d, long now) {
        // A decided duel waits AFTER_TICKS and then closes. If over is 5000, it closes at tick
        // 5100.
        if (d.over >= 0) {
            if (now >= d.over + AFTER_TICKS) {
                close(d);
            }
            return;
        }

        if (now < d.start) {
            // count = ceil((start - now) / 20). 100 ticks left gives 5, 81 gives 5, 80 gives 4,
            // and 1 gives 1. The title and sound play only when the number changes.
            int count = (int) ((d.start - now + 19) / 20);
            if (count != d.lastCount) {
                d.lastCount = count;
                for (ServerPlayer p : d.players) {
                    title(p, Component.m_237113_(Integer.toString(count))
                                    .m_130938_(s -> s.m_178520_(0xFFC857)),
                            Component.m_237110_("duel.velvarix.title.vs",
                                    name(d.players[1 - d.side(p.m_20148_())])));
                    p.m_6330_(SoundEvents.f_12215_.m_203334_(), SoundSource.PLAYERS, 0.8f, 1.0f);
                }
            }
            // Only refreshes the bar once a second. Its text stays at the full time until fighting
            // begins.
            if (now % 20 == 0) {
                updateBar(d, now);
            }
            return;
        }

        // Go. Once.
        if (d.lastCount != 0) {
            d.lastCount = 0;
            for (ServerPlayer p : d.players) {
                Passage.unpin(p);
                title(p, Component.m_237115_("duel.velvarix.title.fight")
                                .m_130938_(s -> s.m_178520_(0xFF6B5E)),
                        Component.m_237119_());
                p.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.PLAYERS, 0.6f, 1.2f);
            }
        }

        if (now % 20 == 0) {
            updateBar(d, now);
        }

        // Leaving the arena loses the duel; straying out of the slot puts
        // the player back on their spot.
        for (int side = 0; side < 2; side++) {
            ServerPlayer p = d.players[side];
            // A player who has disconnected or moved to another dimension forfeits, and the other
            // side wins. The method returns because the duel is now decided.
            if (p.m_9232_() || !p.m_9236_().m_46472_().equals(ARENA)) {
                finish(d, 1 - side, Reason.LEFT, false);
                return;
            }
            BlockPos o = origin(d.slot);
            SchematicInstaller.Schematic s = schematic();
            // Bounds come from the schematic's size, falling back to 122 by 193 without one. There
            // are 2 blocks of slack, and anything below origin y - 2 = 62 also counts as out.
            // Example: slot 0, width 122 allows x from -2 to 124.
            int w = s == null ? 122 : s.width, l = s == null ? 193 : s.length;
            if (p.m_20186_() < o.m_123342_() - 2
                    || p.m_20185_() < o.m_123341_() - 2 || p.m_20185_() > o.m_123341_() + w + 2
                    || p.m_20189_() < o.m_123343_() - 2 || p.m_20189_() > o.m_123343_() + l + 2) {
                Vec3 at = spot(d.slot, side);
                // A player out of bounds is teleported back to their start spot in the same level;
                // they do not lose the duel.
                p.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
                p.f_19789_ = 0.0f;
            }
        }

        // Reaching the end tick with nobody knocked out is a draw.
        if (now >= d.end) {
            finish(d, -1, Reason.DRAW, false);
        }
    }

    /**
     * winner is a side index, or -1 for a draw. immediate closes straight away instead of after
     * AFTER_TICKS.
     */
    private static void finish(Duel d, int winner, Reason reason, boolean immediate) {
        // A second finish is ignored, so knockout, surrender, timeout and shutdown can't award the
        // result twice; an immediate one only closes the decided duel.
        if (d.over >= 0) {
            if (immediate) {
                close(d);
            }
            return;
        }
        MinecraftServer server = d.players[0].f_8924_;
        // Marks the duel decided at the current tick. From now on damage is cancelled and tick()
        // only waits to close.
        d.over = server.m_129921_();
        updateBar(d, d.over);

        // Living players are restored to full health, and both are unpinned in case finish came
        // during the countdown.
        for (ServerPlayer p : d.players) {
            if (p.m_6084_()) {
                refresh(p);
            }
            Passage.unpin(p); // and free to leave from here on
        }

        if (winner >= 0) {
            ServerPlayer w = d.players[winner];
            ServerPlayer l = d.players[1 - winner];
            // Win and loss counters and the rating are updated, with score 1.0 from the winner's
            // side.
            record(w, "Wins");
            record(l, "Losses");
            rate(w, l, 1.0);
            title(w, Component.m_237115_("duel.velvarix.title.win")
                            .m_130938_(s -> s.m_178520_(0x6FE07A)),
                    Component.m_237110_("duel.velvarix.title.over", name(l)));
            title(l, Component.m_237115_("duel.velvarix.title.lose")
                            .m_130938_(s -> s.m_178520_(0xFF6B5E)),
                    Component.m_237110_("duel.velvarix.title.beaten", name(w)));
            w.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.7f, 1.0f);
            salute(w);
            // The result line goes to every player on the server. Its key ends in the reason in
            // lower case, for example "duel.velvarix.chat.result.knockout".
            Component line = head().m_7220_(Component.m_237113_("  "))
                    .m_7220_(Component.m_237110_("duel.velvarix.chat.result."
                            + reason.name().toLowerCase(Locale.ROOT), name(w), name(l))
                            .m_130938_(s -> s.m_178520_(0xF2F2F2).m_131136_(false)));
            server.m_6846_().m_240416_(line, false);
            // Both stakes go to the winner: a 500 stake pays 1000. It is credited even if the
            // winner has disconnected.
            if (d.stake > 0) {
                // The winner takes both stakes.
                PlayerProgress progress = FCCapabilities.get(w);
                progress.addCoins(d.stake * 2);
                FCCapabilities.sync(w, progress);
                w.m_213846_(head().m_7220_(Component.m_237113_("  "))
                        .m_7220_(Component.m_237110_("duel.velvarix.chat.stake_won",
                                        Units.grouped(d.stake * 2))
                                .m_130940_(ChatFormatting.GOLD)));
            }
            // The loser goes home at once. A disconnected loser is handled by onLogout, which
            // calls returnHome itself.
            int lost = 1 - winner;
            // The loser goes home now, the winner when the duel closes.
            if (!l.m_9232_()) {
                d.boss.m_6539_(l);
                returnHome(d, lost);
            }
        } else {
            // Each player still connected gets their own stake back. Both get a draw counted.
            for (ServerPlayer p : d.players) {
                if (d.stake > 0 && !p.m_9232_()) {
                    PlayerProgress progress = FCCapabilities.get(p);
                    progress.addCoins(d.stake);
                    FCCapabilities.sync(p, progress);
                }
                record(p, "Draws");
                // Rating is applied once per draw, from side 0's view with score 0.5, so the pair
                // is counted once.
                if (p == d.players[0]) {
                    rate(d.players[0], d.players[1], 0.5);
                }
                title(p, Component.m_237115_("duel.velvarix.title.draw")
                                .m_130938_(s -> s.m_178520_(0xFFC857)),
                        Component.m_237115_("duel.velvarix.title.draw_sub"));
                p.m_213846_(head().m_7220_(Component.m_237113_("  "))
                        .m_7220_(Component.m_237110_("duel.velvarix.chat.draw",
                                        name(d.players[1 - d.side(p.m_20148_())]))
                                .m_130938_(s -> s.m_178520_(0xF2F2F2).m_131136_(false))));
            }
        }
        // Shutdown passes immediate so players are sent home before they go offline.
        if (immediate) {
            close(d);
        }
    }

    /** Send one duelist home and give their gear back, at most once. */
    private static void returnHome(Duel d, int side) {
        // Guards against a second return: finish, close and onLogout can each call this for the
        // same side.
        if (d.returned[side]) {
            return;
        }
        d.returned[side] = true;
        ServerPlayer p = d.players[side];
        // Removing the player from ACTIVE frees them to duel again even while the duel itself is
        // still closing.
        ACTIVE.remove(d.ids[side]);
        if (d.kit > 0) {
            DuelKit.restore(p);
        }
        // A disconnected player outside the arena needs no teleport.
        if (!p.m_9232_() || p.m_9236_().m_46472_().equals(ARENA)) {
            sendBack(p, d.back[side]);
        }
    }

    /** Celebratory rockets around the winner. */
    private static void salute(ServerPlayer w) {
        // Only a player in a server level gets rockets.
        if (!(w.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // One rocket per colour pair, each with two colours.
        int[][] colours = {{0xFFC857, 0xFFFFFF}, {0x6FD0DD, 0xFFC857}, {0x6FE07A, 0xFFFFFF}};
        for (int i = 0; i < colours.length; i++) {
            ItemStack fw = new ItemStack(Items.f_42688_);
            CompoundTag tag = new CompoundTag();
            // Flight alternates 1, 2, 1; the explosion type is 1 for the second rocket and 4 for
            // the others; only the third flickers.
            tag.m_128344_("Flight", (byte) (1 + (i % 2)));
            ListTag explosions = new ListTag();
            CompoundTag e = new CompoundTag();
            e.m_128344_("Type", (byte) (i == 1 ? 1 : 4));
            e.m_128385_("Colors", colours[i]);
            e.m_128379_("Trail", true);
            e.m_128379_("Flicker", i == 2);
            explosions.add(e);
            tag.m_128365_("Explosions", explosions);
            fw.m_41784_().m_128365_("Fireworks", tag);
            // Angles 0, 120 and 240 degrees on a ring 1.5 blocks from the winner, 0.5 above their
            // feet.
            double a = i * Math.PI * 2 / 3;
            level.m_7967_(new FireworkRocketEntity(level,
                    w.m_20185_() + Math.cos(a) * 1.5, w.m_20186_() + 0.5, w.m_20189_() + Math.sin(a) * 1.5, fw));
        }
    }

    /** Tear a finished duel down and clear its slot. */
    private static void close(Duel d) {
        // The boss bar is taken down before the players go home.
        d.boss.m_7706_();
        for (int side = 0; side < 2; side++) {
            returnHome(d, side);
        }
        // The slot is freed only if it still holds this duel.
        if (SLOT[d.slot] == d) {
            SLOT[d.slot] = null;
        }
        DUELS.remove(d);
        // Clear what the fight left lying around.
        sweep(d.players[0].f_8924_, d.slot);
    }

    /** Remove dropped items, arrows, potions and experience orbs from a slot. */
    private static void sweep(MinecraftServer server, int slot) {
        ServerLevel level = arena(server);
        if (level == null) {
            return;
        }
        BlockPos o = origin(slot);
        // Relative to the slot origin, the box covers x -40 to +200, y -32 to +64 and z -40 to
        // +240. For slot 0 that is x -40 to 200, which stays clear of slot 1 at x 400.
        AABB box = new AABB(
                o.m_123341_() - 40, o.m_123342_() - 32, o.m_123343_() - 40,
                o.m_123341_() + 200.0, o.m_123342_() + 64, o.m_123343_() + 200.0 + 40);
        for (Entity e : level.m_6249_(null, box, x ->
                x instanceof ItemEntity
                        || x instanceof AbstractArrow
                        || x instanceof ThrownPotion
                        || x instanceof ExperienceOrb)) {
            // Each match is removed from the level.
            e.m_146870_();
        }
    }

    private static void sendBack(ServerPlayer p, Back back) {
        // Unpins again, because a player can be sent home mid-countdown through returnHome from
        // logout or close.
        Passage.unpin(p);
        // Back to where they stood, or to spawn if that was the arena itself
        // or the dimension is gone.
        ServerLevel level = back == null ? null : p.f_8924_.m_129880_(back.dimension());
        // A null Back, a dimension that no longer exists, or a saved arena dimension all send the
        // player to spawn instead.
        if (level == null || back.dimension().equals(ARENA)) {
            SpawnZone.toSpawn(p);
            return;
        }
        // Restores the saved position and both rotation angles.
        p.m_8999_(level, back.at().f_82479_, back.at().f_82480_, back.at().f_82481_,
                back.yRot(), back.xRot());
        p.f_19789_ = 0.0f;
    }

    // ---- record -------------------------------------------------------------

    private static void record(ServerPlayer p, String key) {
        // Adds one to the named counter. A counter that does not exist yet reads as 0, so it
        // starts at 1.
        CompoundTag tag = stats(p);
        tag.m_128405_(key, tag.m_128451_(key) + 1);
    }

    /**
     * Returns the live compound at PlayerPersisted/velvarix_duels inside the player's persistent
     * data. Both levels are created if missing, so writes to the result land in the player's data.
     */
    private static CompoundTag stats(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        if (!persisted.m_128441_("velvarix_duels")) {
            persisted.m_128365_("velvarix_duels", new CompoundTag());
        }
        return persisted.m_128469_("velvarix_duels");
    }

    private static int stats(CommandSourceStack source, ServerPlayer who) {
        // Shows rating, wins, losses and draws for any player; missing counters show 0.
        CompoundTag tag = stats(who);
        source.m_243053_(head().m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237110_("duel.velvarix.chat.stats_rated", name(who),
                                rating(who), tag.m_128451_("Wins"), tag.m_128451_("Losses"), tag.m_128451_("Draws"))
                        .m_130938_(s -> s.m_178520_(0xF2F2F2).m_131136_(false))));
        return 1;
    }

    // ---- rating: Elo --------------------------------------------------------

    /** Rating of a player who has never been rated. */
    public static final int START_RATING = 1000;

    /** Points a single win is worth before the odds are taken into account. */
    private static final double K = 32.0;

    /** How many duels between the same two players count toward rating per
     *  day, so a rating can't be farmed off one rival. */
    private static final int SAME_PAIR_PER_DAY = 3;
    /**
     * A rolling 24-hour window measured against the wall clock.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static int rating(Player p) {
        CompoundTag tag = stats(p);
        // A player with no Rating key is shown, and rated, as 1000.
        return tag.m_128441_("Rating") ? tag.m_128451_("Rating") : START_RATING;
    }

    /** Score 1 for a win, 0 for a loss, 0.5 for a draw. */
    private static void rate(ServerPlayer a, ServerPlayer b, double score) {
        // Both directions must still count. counted records the match as a side effect, and the ||
        // stops early, so if a's check passes but b's fails, a's entry is still recorded.
        if (!counted(a, b) || !counted(b, a)) {
            for (ServerPlayer p : new ServerPlayer[]{a, b}) {
                p.m_213846_(head().m_7220_(Component.m_237113_("  "))
                        .m_7220_(Component.m_237110_("duel.velvarix.chat.rating_same", SAME_PAIR_PER_DAY)
                                .m_130940_(ChatFormatting.GRAY)));
            }
            return;
        }
        int ra = rating(a), rb = rating(b);
        // Expected score for a: ra 1000 against rb 1200 gives 1 / (1 + 10^0.5) ≈ 0.240. A win then
        // gives round(32 × 0.760) = 24, and a draw gives round(32 × 0.260) = 8.
        double expected = 1.0 / (1.0 + Math.pow(10.0, (rb - ra) / 400.0));
        int delta = (int) Math.round(K * (score - expected));
        if (score == 1.0) {
            // ra 1800 against rb 1000 expects ≈ 0.990, so a win would round to 0. It is lifted to
            // 1.
            delta = Math.max(1, delta); // a win always gains at least a point
        }
        // The change is zero-sum before setRating's floor at 100 is applied.
        setRating(a, ra + delta, delta);
        setRating(b, rb - delta, -delta);
    }

    /** True when this pairing still counts, and records it in passing:
     *  the whole state is one small map, pruned as it's read. */
    private static boolean counted(ServerPlayer p, ServerPlayer rival) {
        // Keeps, per rival id, the times of recent rated duels under "Recent". Only times younger
        // than a day are kept. If three remain, the match does not count and nothing is written.
        CompoundTag recent = stats(p).m_128469_("Recent");
        long now = System.currentTimeMillis();
        String key = rival.m_20148_().toString();
        long[] times = recent.m_128441_(key) ? recent.m_128467_(key) : new long[0];
        List<Long> fresh = new ArrayList<>();
        for (long t : times) {
            if (now - t < DAY_MS) {
                fresh.add(t);
            }
        }
        if (fresh.size() >= SAME_PAIR_PER_DAY) {
            return false;
        }
        fresh.add(now);
        // The fresh list plus the current time is stored back under the rival's key.
        recent.m_128388_(key, fresh.stream().mapToLong(Long::longValue).toArray());
        // Tidy up: anyone not fought in a day is forgotten entirely.
        for (String other : List.copyOf(recent.m_128431_())) {
            long[] list = recent.m_128467_(other);
            if (list.length == 0 || now - list[list.length - 1] >= DAY_MS) {
                recent.m_128473_(other);
            }
        }
        // Puts the compound back, because getting a missing "Recent" yields a new tag that is not
        // attached to the stats tag until it is put.
        stats(p).m_128365_("Recent", recent);
        return true;
    }

    private static void setRating(ServerPlayer p, int value, int delta) {
        CompoundTag tag = stats(p);
        int was = tag.m_128441_("Rating") ? tag.m_128451_("Rating") : START_RATING;
        // Ratings are floored at 100: a computed 80 is stored as 100.
        int now = Math.max(100, value); // never below 100
        tag.m_128405_("Rating", now);
        // Stats keeps a running total: the change, plus the starting rating
        // the first time a player is rated.
        long change = now - was + (tag.m_128471_("RatingListed") ? 0 : START_RATING);
        tag.m_128379_("RatingListed", true);
        Stats.add(p, Stats.Key.DUEL_RATING, change);
        // The message shows delta, the unclamped change, next to the stored rating.
        p.m_213846_(head().m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237110_("duel.velvarix.chat.rating", now,
                        (delta >= 0 ? "+" : "-") + Math.abs(delta))
                        .m_130940_(delta >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED)));
    }

    /** True when both players are in the same duel and the fight has begun. */
    public static boolean mayHurt(Player attacker, Player victim) {
        // A null player or hitting oneself never counts as a duel hit.
        if (attacker == null || victim == null || attacker == victim) {
            return false;
        }
        Duel d = ACTIVE.get(attacker.m_20148_());
        // Both must map to the same Duel object, not merely both be in some duel.
        if (d == null || ACTIVE.get(victim.m_20148_()) != d) {
            return false;
        }
        // A level without a server uses tick 0, which is before any start tick, so fighting() is
        // false.
        return d.fighting(attacker.m_9236_().m_7654_() == null ? 0
                : attacker.m_9236_().m_7654_().m_129921_());
    }

    public static boolean inDuel(Player player) {
        // True from start() until returnHome for this side, so it also covers the countdown and
        // the after-wait.
        return player != null && ACTIVE.containsKey(player.m_20148_());
    }

    // ---- losing: a yield, not an end ---------------------------------------

    /** A blow that would kill ends the duel instead; outside the fight
     *  itself duelists take no damage at all. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        // Runs at LOWEST priority, so it sees the amount after other handlers have changed it.
        if (!(event.getEntity() instanceof ServerPlayer victim)) {
            return;
        }
        Duel d = ACTIVE.get(victim.m_20148_());
        if (d == null) {
            return;
        }
        if (d.over < 0 && d.fighting(victim.f_8924_.m_129921_())) {
            // Non-lethal hits pass. A hit at or above current health (6 damage at 6 health) is
            // cancelled and ends the duel by knockout for the other side.
            if (event.getAmount() < victim.m_21223_()) {
                return;
            }
            event.setCanceled(true);
            finish(d, 1 - d.side(victim.m_20148_()), Reason.KNOCKOUT, false);
            return;
        }
        // Countdown or finished: nobody takes damage.
        event.setCanceled(true);
    }

    /** A death that gets through anyway is cancelled and counts as a
     *  knockout. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // Runs at HIGHEST priority, so the death is stopped before other handlers act on it.
        if (!(event.getEntity() instanceof ServerPlayer victim)) {
            return;
        }
        Duel d = ACTIVE.get(victim.m_20148_());
        if (d == null) {
            return;
        }
        event.setCanceled(true);
        // Every duelist death is cancelled and the player healed, even after the duel is decided;
        // only an undecided duel is finished.
        victim.m_21153_(victim.m_21233_());
        if (d.over < 0) {
            finish(d, 1 - d.side(victim.m_20148_()), Reason.KNOCKOUT, false);
        }
    }

    // ---- joining and leaving ------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Calls made to the leaving player are dropped, refunding their callers.
        dropAsksTo(player.f_8924_, player.m_20148_());
        // Calls this player sent are withdrawn and refunded.
        for (Map<UUID, Ask> asks : ASKS.values()) {
            // remove returns null for maps without a call from this player, and refund ignores
            // null.
            refund(player.f_8924_, player.m_20148_(), asks.remove(player.m_20148_()));
        }
        Duel d = ACTIVE.get(player.m_20148_());
        if (d == null) {
            return;
        }
        int side = d.side(player.m_20148_());
        // Leaving an undecided duel forfeits it to the other side. A decided one just sends the
        // player home.
        if (d.over < 0) {
            finish(d, 1 - side, Reason.LEFT, false);
        }
        d.boss.m_6539_(player);
        // The boss bar is dropped and the player is sent home now, since the tick loop would not
        // reach a player who is gone.
        returnHome(d, side);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Give back gear a duel kit replaced, e.g. after a crash mid-fight.
        if (!ACTIVE.containsKey(player.m_20148_())) {
            // Runs for every player who logs in outside a duel.
            DuelKit.restore(player);
        }
        if (player.m_9236_().m_46472_().equals(ARENA) && !ACTIVE.containsKey(player.m_20148_())) {
            // A player in the arena without a duel is sent to spawn. The move is queued on the
            // server executor rather than made inside the login handler.
            player.f_8924_.execute(() -> SpawnZone.toSpawn(player));
        }
    }

    // ---- arena rules: build nothing, throw nothing, spawn nothing ----------

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Only blocks in the arena dimension are protected.
        if (!(event.getLevel() instanceof Level level) || !level.m_46472_().equals(ARENA)) {
            return;
        }
        // Creative players may still edit the arena.
        if (event.getPlayer() != null && event.getPlayer().m_7500_()) {
            return;
        }
        // Everyone else is stopped and told why.
        event.setCanceled(true);
        Explain.tell(event.getPlayer(), "arena_build");
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Covers any entity placing blocks. Creative players are exempt, and only players get the
        // explanation.
        if (!(event.getLevel() instanceof Level level) || !level.m_46472_().equals(ARENA)) {
            return;
        }
        if (event.getEntity() instanceof Player p && p.m_7500_()) {
            return;
        }
        event.setCanceled(true);
        if (event.getEntity() instanceof Player player) {
            Explain.tell(player, "arena_build");
        }
    }

    /** Tossed items go straight back to the player. */
    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        Player player = event.getPlayer();
        // Only the server side in the arena is handled, so the client never cancels on its own.
        if (player == null || player.m_9236_().m_5776_()
                || !player.m_9236_().m_46472_().equals(ARENA)) {
            return;
        }
        event.setCanceled(true);
        // The tossed stack is handed back to the player instead of being dropped.
        ItemHandlerHelper.giveItemToPlayer(player,
                event.getEntity().m_32055_());
        Explain.tell(player, "arena_toss");
    }

    @SubscribeEvent
    public static void onSpawn(MobSpawnEvent.FinalizeSpawn event) {
        // Every mob spawn in the arena is blocked by setting both the spawn-cancel flag and the
        // event cancel.
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(ARENA)) {
            event.setSpawnCancelled(true);
            event.setCanceled(true);
        }
    }
}
