// Stand-in for the host: the game's own commands that the mod's lines run by text (teleport, with tp as its alias), op and deop, and time set.
package net.minecraft.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.phys.Vec3;

/**
 * Registers teleport (with tp redirected to it), op, deop and time set, but narrower than the
 * game: teleport here moves players only and has no rotation or facing forms, op and deop take one
 * plain name rather than a game profile list, and time set takes only a whole tick count, with no
 * day, noon, night or midnight words and no unit suffixes.
 */
final class VanillaCommands {
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralCommandNode<CommandSourceStack> teleport = dispatcher.register(Commands.m_82127_("teleport")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("location", Vec3Argument.m_120841_())
                        .executes(c -> toPosition(c.getSource(), List.of(c.getSource().m_81375_()),
                                c.getSource().m_81372_(), Vec3Argument.m_120844_(c, "location"))))
                .then(Commands.m_82129_("destination", EntityArgument.m_91466_())
                        .executes(c -> toPlayer(c.getSource(), List.of(c.getSource().m_81375_()),
                                EntityArgument.m_91474_(c, "destination"))))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("location", Vec3Argument.m_120841_())
                                .executes(c -> toPosition(c.getSource(), EntityArgument.m_91477_(c, "targets"),
                                        c.getSource().m_81372_(), Vec3Argument.m_120844_(c, "location"))))
                        .then(Commands.m_82129_("destination", EntityArgument.m_91466_())
                                .executes(c -> toPlayer(c.getSource(), EntityArgument.m_91477_(c, "targets"),
                                        EntityArgument.m_91474_(c, "destination"))))));
        dispatcher.register(Commands.m_82127_("tp").requires(s -> s.m_6761_(2)).redirect(teleport));
        dispatcher.register(Commands.m_82127_("op").requires(s -> s.m_6761_(3))
                .then(Commands.m_82129_("targets", StringArgumentType.word())
                        .executes(c -> op(c.getSource(), StringArgumentType.getString(c, "targets"), true))));
        dispatcher.register(Commands.m_82127_("deop").requires(s -> s.m_6761_(3))
                .then(Commands.m_82129_("targets", StringArgumentType.word())
                        .executes(c -> op(c.getSource(), StringArgumentType.getString(c, "targets"), false))));
        dispatcher.register(Commands.m_82127_("time").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("time", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                                .executes(c -> setTime(c.getSource(), IntegerArgumentType.getInteger(c, "time"))))));
    }

    /** Sets the day time of every level. */
    private static int setTime(CommandSourceStack source, int time) {
        for (ServerLevel level : source.m_81377_().m_129785_()) level.m_8615_(time);
        source.m_288197_(() -> Component.m_237113_("Set the time to " + time), true);
        return time;
    }

    /** Adds the known player to the operators (ops.json) or takes them off. */
    private static int op(CommandSourceStack source, String name, boolean op) {
        PlayerList players = source.m_81377_().m_6846_();
        GameProfile profile = source.m_81377_().m_129927_().m_10996_(name).orElse(null);
        if (profile == null) {
            source.m_81352_(Component.m_237113_("That player does not exist"));
            return 0;
        }
        if (players.m_11303_(profile) == op) {
            source.m_81352_(Component.m_237113_(op ? "Nothing changed. The player already is an operator" : "Nothing changed. The player is not an operator"));
            return 0;
        }
        if (op) players.m_5749_(profile);
        else players.m_5750_(profile);
        source.m_288197_(() -> Component.m_237113_("Made " + profile.getName() + (op ? " a server operator" : " no longer a server operator")), true);
        return 1;
    }

    private static String who(Collection<ServerPlayer> targets) {
        return targets.size() == 1 ? targets.iterator().next().m_36316_().getName() : targets.size() + " entities";
    }

    private static int toPosition(CommandSourceStack source, Collection<ServerPlayer> targets, ServerLevel level, Vec3 at) {
        for (ServerPlayer p : targets) p.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, p.m_146908_(), p.m_146909_());
        String where = String.format(Locale.ROOT, "%f, %f, %f", at.f_82479_, at.f_82480_, at.f_82481_);
        source.m_288197_(() -> Component.m_237113_("Teleported " + who(targets) + " to " + where), true);
        return targets.size();
    }

    private static int toPlayer(CommandSourceStack source, Collection<ServerPlayer> targets, ServerPlayer destination) {
        for (ServerPlayer p : targets) {
            p.m_8999_(destination.m_284548_(), destination.m_20185_(), destination.m_20186_(), destination.m_20189_(),
                    destination.m_146908_(), destination.m_146909_());
        }
        String name = destination.m_36316_().getName();
        source.m_288197_(() -> Component.m_237113_("Teleported " + who(targets) + " to " + name), true);
        return targets.size();
    }
}
