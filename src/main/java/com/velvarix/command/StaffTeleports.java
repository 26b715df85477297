package com.velvarix.command;

import com.velvarix.social.Moderation;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Staff teleports and vanish: {@code /tp} (to a player, or anything else
 * handed to vanilla's {@code teleport}), {@code /s} (summon a player to you),
 * {@code /v} (vanish), {@code /tpall} and {@code /tpaall}, which players answer
 * with {@code /tpyes} or {@code /tpno}.
 *
 * <p>{@link #register} drops the existing {@code /tp} node first, then adds
 * ours in its place.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class StaffTeleports {
    /** How long a {@code /tpaall} request can be answered before it expires. */
    private static final long ASK_TICKS = 20L * 60L;
    /** Persistent marker: this player is currently vanished and must re-vanish. */
    private static final String VANISH_TAG = "velvarix_vanish";

    /** Vanished players (UUIDs). Restored on login from the persistent marker. */
    private static final Set<UUID> VANISHED = new HashSet<>();
    /** target -> (asker -> absolute expiry tick) for pending {@code /tpaall}. */
    private static final Map<UUID, Map<UUID, Long>> ASKS = new HashMap<>();

    private static final SuggestionProvider<CommandSourceStack> ONLINE =
            (ctx, builder) -> SharedSuggestionProvider.m_82970_(
                    ctx.getSource().m_5982_(), builder);

    private StaffTeleports() {}

    private static boolean moderator(CommandSourceStack s) {
        return Moderation.level(s) >= 2;
    }

    private static boolean admin(CommandSourceStack s) {
        return Moderation.level(s) >= 3;
    }

    /** Runs at low priority, after other handlers have registered. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Drop the existing /tp node so ours replaces it.
        ModCommand.drop(dispatcher, "tp");
        // /tp — to a player by name, otherwise handed to vanilla's teleport.
        dispatcher.register(Commands.m_82127_("tp")
                .requires(StaffTeleports::moderator)
                .executes(ctx -> usage(ctx.getSource(), "tp"))
                .then(Commands.m_82129_("args", StringArgumentType.greedyString())
                        .suggests(ONLINE)
                        .executes(StaffTeleports::tp)));

        // /s — summon an online player to me.
        dispatcher.register(Commands.m_82127_("s")
                .requires(StaffTeleports::moderator)
                .executes(ctx -> usage(ctx.getSource(), "s"))
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests(ONLINE)
                        .executes(StaffTeleports::summon)));

        // /v — toggle vanish.
        dispatcher.register(Commands.m_82127_("v")
                .requires(StaffTeleports::moderator)
                .executes(ctx -> vanish(ctx.getSource().m_81375_())));

        // /tpall — move everyone to me without asking.
        dispatcher.register(Commands.m_82127_("tpall")
                .requires(StaffTeleports::admin)
                .executes(StaffTeleports::tpAll));

        // /tpaall — ask everyone if they want to come.
        dispatcher.register(Commands.m_82127_("tpaall")
                .requires(StaffTeleports::admin)
                .executes(StaffTeleports::askAll));

        // The answers the clicks run. Open to everyone; the pending ask is checked.
        dispatcher.register(Commands.m_82127_("tpyes")
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .executes(ctx -> answer(ctx, true))));
        // As with /tpyes, there is no permission check here; answer() only acts on an ask that is
        // still pending for the caller.
        dispatcher.register(Commands.m_82127_("tpno")
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .executes(ctx -> answer(ctx, false))));
    }

    /** One-line usage hint. */
    private static int usage(CommandSourceStack source, String which) {
        source.m_288197_(() -> Component
                .m_237115_("staff.velvarix.usage." + which)
                .m_130940_(ChatFormatting.GRAY), false);
        return 0;
    }

    /** The {@code ✦} prefix staff messages share. */
    private static MutableComponent head() {
        return Component.m_237113_("✦ ").m_130938_(s -> s.m_178520_(0x6FD0DD));
    }

    /** Gold player name. */
    private static MutableComponent nick(ServerPlayer player) {
        return Component.m_237113_(player.m_36316_().getName())
                .m_130938_(s -> s.m_178520_(0xFFC857));
    }

    private static ServerPlayer online(MinecraftServer server, String name) {
        return server.m_6846_().m_11255_(name);
    }

    /** Move {@code who} to {@code to}'s position, dropping any ride first. */
    private static void move(ServerPlayer who, ServerPlayer to) {
        // A riding player is dismounted first, so the teleport moves the player rather than being
        // tied to the vehicle.
        if (who.m_20159_()) who.m_8127_();
        who.m_8999_(to.m_284548_(), to.m_20185_(), to.m_20186_(), to.m_20189_(),
                to.m_146908_(), to.m_146909_());
        // Fall distance is cleared so a player moved mid-fall takes no damage on landing.
        who.f_19789_ = 0;
    }

    /** {@code /tp <player>} lands on them; anything else is delegated. */
    private static int tp(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException
    {
        CommandSourceStack source = ctx.getSource();
        String args = StringArgumentType.getString(ctx, "args").trim();
        // A single name (not a selector) means "go to this player".
        if (!args.contains(" ") && !args.startsWith("@")) {
            ServerPlayer me = source.m_81375_();
            ServerPlayer target = online(source.m_81377_(), args);
            if (target == null) {
                source.m_81352_(Component.m_237110_("staff.velvarix.offline", args));
                return 0;
            }
            // Teleporting to yourself does nothing and reports failure without a message.
            if (target == me) return 0;
            move(me, target);
            me.m_213846_(head().m_7220_(
                    Component.m_237110_("staff.velvarix.tp_to", nick(target))
                            .m_130940_(ChatFormatting.GRAY)));
            return 1;
        }
        // Vanilla's teleport, run with the source elevated to permission level 2.
        return source.m_81377_().m_129892_().m_230957_(
                source.m_81325_(2), "teleport " + args);
    }

    private static int summon(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException
    {
        ServerPlayer me = ctx.getSource().m_81375_();
        String name = StringArgumentType.getString(ctx, "player");
        ServerPlayer target = online(me.f_8924_, name);
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237110_("staff.velvarix.offline", name));
            return 0;
        }
        // Summoning yourself does nothing and returns 0.
        if (target == me) return 0;
        move(target, me);
        me.m_213846_(head().m_7220_(
                Component.m_237110_("staff.velvarix.summoned", nick(target))
                        .m_130940_(ChatFormatting.GRAY)));
        target.m_213846_(head().m_7220_(
                Component.m_237110_("staff.velvarix.summoned_you", nick(me))
                        .m_130940_(ChatFormatting.GRAY)));
        return 1;
    }

    /** Move every player online to me. */
    private static int tpAll(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException
    {
        ServerPlayer me = ctx.getSource().m_81375_();
        int n = 0;
        // The player list is copied because moving players across dimensions can change the live
        // list while it is being walked.
        for (ServerPlayer p : List.copyOf(me.f_8924_.m_6846_().m_11314_())) {
            if (p == me) continue;
            move(p, me);
            p.m_213846_(head().m_7220_(
                    Component.m_237110_("staff.velvarix.summoned_you", nick(me))
                            .m_130940_(ChatFormatting.GRAY)));
            n++;
        }
        // The count is copied into an effectively final local so the message lambda can capture
        // it.
        int moved = n;
        // The summary is also broadcast to other operators, as the true flag requests.
        ctx.getSource().m_288197_(() -> head().m_7220_(
                Component.m_237110_("staff.velvarix.tpall", moved)
                        .m_130940_(ChatFormatting.GRAY)), true);
        return n;
    }

    /** Ask every player online; they answer with {@code /tpyes} or {@code /tpno}. */
    private static int askAll(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException
    {
        ServerPlayer me = ctx.getSource().m_81375_();
        // The expiry is an absolute server tick; with ASK_TICKS = 1200 an ask made at tick 5000
        // can be answered through tick 6200.
        long until = me.f_8924_.m_129921_() + ASK_TICKS;
        String name = me.m_36316_().getName();
        int n = 0;
        for (ServerPlayer p : me.f_8924_.m_6846_().m_11314_()) {
            if (p == me) continue;
            // A second /tpaall from the same asker overwrites the earlier expiry rather than
            // adding another entry.
            ASKS.computeIfAbsent(p.m_20148_(), k -> new HashMap<>()).put(me.m_20148_(), until);
            MutableComponent yes = Component
                    .m_237115_("staff.velvarix.ask_yes")
                    .m_130938_(s -> s.m_178520_(0x6FE07A)
                            .m_131142_(new ClickEvent(
                                    ClickEvent.Action.RUN_COMMAND, "/tpyes " + name))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                    Component.m_237115_("staff.velvarix.ask_yes_hint"))));
            MutableComponent no = Component
                    .m_237115_("staff.velvarix.ask_no")
                    .m_130938_(s -> s.m_178520_(0xE06F6F)
                            .m_131142_(new ClickEvent(
                                    ClickEvent.Action.RUN_COMMAND, "/tpno " + name)));
            p.m_213846_(head()
                    .m_7220_(Component.m_237110_("staff.velvarix.ask", nick(me))
                            .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_("  "))
                    .m_7220_(yes)
                    .m_7220_(Component.m_237113_("  "))
                    .m_7220_(no));
            n++;
        }
        int asked = n;
        ctx.getSource().m_288197_(() -> head().m_7220_(
                Component.m_237110_("staff.velvarix.asked_all", asked)
                        .m_130940_(ChatFormatting.GRAY)), true);
        return n;
    }

    /** Answer the pending {@code /tpaall} from {@code player}. */
    private static int answer(CommandContext<CommandSourceStack> ctx, boolean yes)
            throws CommandSyntaxException
    {
        ServerPlayer me = ctx.getSource().m_81375_();
        String name = StringArgumentType.getString(ctx, "player");
        ServerPlayer asker = online(me.f_8924_, name);
        Map<UUID, Long> mine = ASKS.get(me.m_20148_());
        // The ask is removed before it is checked, so one click consumes it whether it is
        // accepted, declined or already expired.
        Long until = (asker == null || mine == null)
                ? null : mine.remove(asker.m_20148_());
        // Covers an offline asker, no pending asks, no ask from this asker and an expired ask
        // alike; the message goes to the action bar.
        if (until == null || until < me.f_8924_.m_129921_()) {
            me.m_5661_(Component.m_237115_("staff.velvarix.ask_gone")
                    .m_130940_(ChatFormatting.GOLD), true);
            return 0;
        }
        if (!yes) {
            asker.m_213846_(head().m_7220_(
                    Component.m_237110_("staff.velvarix.ask_declined", nick(me))
                            .m_130940_(ChatFormatting.GRAY)));
            return 1;
        }
        move(me, asker);
        asker.m_213846_(head().m_7220_(
                Component.m_237110_("staff.velvarix.ask_accepted", nick(me))
                        .m_130940_(ChatFormatting.GRAY)));
        return 1;
    }

    // ------------------------------------------------------------------
    // Vanish
    // ------------------------------------------------------------------

    /** Whether {@code player} is vanished. */
    public static boolean vanished(Player player) {
        return player != null && VANISHED.contains(player.m_20148_());
    }

    /** Whether {@code viewer} sees through vanish: staff level 1 and above. */
    private static boolean sees(ServerPlayer viewer) {
        // Level 1 is lower than the level 2 needed to vanish, so every moderator who can vanish
        // also sees other vanished players.
        return Moderation.level(viewer) >= 1;
    }

    private static int vanish(ServerPlayer me) {
        // The state is read from the in-memory set, not from the persistent marker.
        boolean on = !VANISHED.contains(me.m_20148_());
        setVanished(me, on);
        me.m_213846_(head().m_7220_(
                Component.m_237115_(on
                        ? "staff.velvarix.vanish_on" : "staff.velvarix.vanish_off")
                        .m_130940_(ChatFormatting.GRAY)));
        return 1;
    }

    /**
     * Flip vanish. Hiding and showing are sent by hand to every online viewer
     * who cannot see through vanish.
     */
    private static void setVanished(ServerPlayer me, boolean on) {
        CompoundTag data = me.getPersistentData();
        if (on) {
            VANISHED.add(me.m_20148_());
            // The marker is written to persistent data so vanish can be restored after a relog,
            // since the set itself is cleared on logout.
            data.m_128379_(VANISH_TAG, true);
            for (ServerPlayer viewer : me.f_8924_.m_6846_().m_11314_()) {
                // Viewers who see through vanish get nothing sent, so they keep seeing the player
                // the whole time.
                if (viewer == me || sees(viewer)) continue;
                hideFrom(me, viewer);
            }
        } else {
            VANISHED.remove(me.m_20148_());
            data.m_128473_(VANISH_TAG);
            for (ServerPlayer viewer : me.f_8924_.m_6846_().m_11314_()) {
                if (viewer == me || sees(viewer)) continue;
                showTo(me, viewer);
            }
        }
    }

    /** Drop them from one viewer's tab list and world. */
    private static void hideFrom(ServerPlayer hidden, ServerPlayer viewer) {
        viewer.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(hidden.m_19879_()));
        // The entity removal and the tab-list removal are both needed: the first hides them in the
        // world, the second in the player list.
        viewer.f_8906_.m_9829_(new ClientboundPlayerInfoRemovePacket(List.of(hidden.m_20148_())));
    }

    /** Put them back into a viewer's tab list, and into their world if nearby. */
    private static void showTo(ServerPlayer shown, ServerPlayer viewer) {
        viewer.f_8906_.m_9829_(ClientboundPlayerInfoUpdatePacket.m_247122_(List.of(shown)));
        // Only viewers in the same level and within the horizontal tracking range (view distance
        // less one chunk) get the entity re-spawned; farther viewers just get the tab-list entry
        // and pick the player up through normal tracking.
        double dx = viewer.m_20185_() - shown.m_20185_();
        double dz = viewer.m_20189_() - shown.m_20189_();
        double range = (shown.f_8924_.m_6846_().m_11312_() - 1) * 16.0;
        if (viewer.m_9236_() == shown.m_9236_() && dx * dx + dz * dz <= range * range) {
            // A throwaway ServerEntity with a no-op broadcast is used only to build and send the
            // spawn packets to this one viewer.
            new ServerEntity(shown.m_284548_(), shown, 1, true,
                    packet -> {}).m_289200_(viewer, viewer.f_8906_::m_9829_);
        }
    }

    /** A vanished player is removed again for viewers who can't see through vanish. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Tracking starts again whenever a vanished player comes into range, so the entity removal
        // has to be resent each time or the hidden player would reappear.
        if (!(event.getTarget() instanceof ServerPlayer hidden)
                || !VANISHED.contains(hidden.m_20148_())
                || !(event.getEntity() instanceof ServerPlayer viewer)
                || sees(viewer)) return;
        viewer.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(hidden.m_19879_()));
    }

    /**
     * Rejoining must not restore visibility: the persistent-data marker puts the
     * player back in the set, and vanished players are hidden from the joining one.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The marker alone is not enough: the player must still be level 2 on login, so a demoted
        // player comes back visible and the marker is left as it was.
        if (player.getPersistentData().m_128471_(VANISH_TAG)
                && Moderation.level(player) >= 2) {
            setVanished(player, true);
            player.m_213846_(head().m_7220_(
                    Component.m_237115_("staff.velvarix.vanish_kept")
                            .m_130940_(ChatFormatting.GRAY)));
        }
        // A joining non-staff viewer would otherwise receive the vanished players' tab entries and
        // entities like anyone else.
        if (!sees(player)) {
            for (UUID id : VANISHED) {
                ServerPlayer hidden = player.f_8924_.m_6846_().m_11259_(id);
                if (hidden != null && hidden != player) hideFrom(hidden, player);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both maps are keyed by UUID and would otherwise grow with every player who ever vanished
        // or was asked; vanish survives the logout through the persistent marker, not through this
        // set.
        VANISHED.remove(event.getEntity().m_20148_());
        // Only asks pending for the leaving player are dropped; asks they sent stay in other
        // players' maps until answered, and are then rejected because the asker is offline.
        ASKS.remove(event.getEntity().m_20148_());
    }

    /** Every 40 ticks, remind vanished players in their action bar. */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is used, so each tick is counted once, and nothing is looked up while
        // no one is vanished.
        if (event.phase != TickEvent.Phase.END || VANISHED.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The check is on the server tick count, so the reminder fires on every tick that is a
        // multiple of 40, about every two seconds.
        if (server == null || server.m_129921_() % 40 != 0) return;
        for (UUID id : VANISHED) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // A UUID can still be in the set for a player who is no longer in the player list;
            // those are skipped.
            if (p == null) continue;
            p.m_5661_(Component.m_237115_("staff.velvarix.vanish_bar")
                    .m_130938_(s -> s.m_178520_(0x9FB4C8)), true);
        }
    }

    /** Mobs cannot pick a vanished player as their target. */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        // Non-player targets and a cleared target (null) pass through as not vanished, so only the
        // switch onto a vanished player is cancelled.
        if (vanished(event.getNewTarget() instanceof Player p ? p : null)) {
            event.setCanceled(true);
        }
    }
}
