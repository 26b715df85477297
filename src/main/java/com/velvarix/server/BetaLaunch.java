/*
 * Builds the "beta" admin command tree. "status" lists the testers that TestEconomy reports, by
 * name, and returns their count. "open" on its own only sends a warning with the tester count and
 * the confirm command. "open confirm" starts a wipe for each tester and passes a callback that
 * sets Rank.BETA on the wiped player. Names come from the server's profile cache, with the UUID
 * string used when no profile is found.
 */
package com.velvarix.server;

import com.velvarix.social.Rank;
import com.velvarix.social.Ranks;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Admin commands for opening the beta.
 *
 * <p>{@code status} lists the testers. {@code open confirm} wipes every tester's test progress
 * and gives them the beta rank.
 */
public final class BetaLaunch {

    private BetaLaunch() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // The confirm message in this tree points to "/fc admin beta open confirm", so this
        // literal is expected to sit under that path.
        return Commands.m_82127_("beta")
                .then(Commands.m_82127_("status").executes(BetaLaunch::status))
                .then(Commands.m_82127_("open")
                        // Without "confirm" this only explains what would happen.
                        .executes(ctx -> {
                            // Sends a message to the command source that carries the current
                            // tester count, and returns 0 so no work is reported.
                            ctx.getSource().m_81352_(Component.m_237113_(
                                    "\u042d\u0442\u043e \u0441\u043e\u0442\u0440\u0451\u0442 \u0442\u0435\u0441\u0442\u043e\u0432\u044b\u0439 \u043f\u0440\u043e\u0433\u0440\u0435\u0441\u0441 \u0432\u0441\u0435\u0445 \u0442\u0435\u0441\u0442\u0435\u0440\u043e\u0432 ("
                                    + TestEconomy.testers().size()
                                    + ") \u0438 \u0432\u044b\u0434\u0430\u0441\u0442 \u0438\u043c \u00ab\u0411\u0435\u0442\u0430-\u0442\u0435\u0441\u0442\u0435\u0440\u00bb. \u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435: /fc admin beta open confirm"));
                            return 0;
                        })
                        .then(Commands.m_82127_("confirm").executes(BetaLaunch::open)));
    }

    /**
     * The result is the tester count. For example, three testers produce one line with the count 3
     * and their three names joined by commas.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        var server = ctx.getSource().m_81377_();
        var testers = TestEconomy.testers();
        StringBuilder names = new StringBuilder();
        for (UUID uuid : testers) {
            // The comma goes in before every name except the first, so the list has no leading or
            // trailing separator.
            if (!names.isEmpty()) names.append(", ");
            names.append(nameOf(server, uuid));
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "\u0422\u0435\u0441\u0442\u0435\u0440\u043e\u0432: " + testers.size() + (testers.isEmpty() ? "" : " - " + names)), false);
        return testers.size();
    }

    private static int open(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        var server = source.m_81377_();
        var testers = TestEconomy.testers();
        // With no testers, no wipe starts; the source gets a message that shows how to grant the
        // tester rank, and the command returns 0.
        if (testers.isEmpty()) {
            source.m_81352_(Component.m_237113_(
                    "\u0422\u0435\u0441\u0442\u0435\u0440\u043e\u0432 \u043d\u0435\u0442. \u0412\u044b\u0434\u0430\u0439\u0442\u0435 \u0437\u0432\u0430\u043d\u0438\u0435: /fc admin rank <\u0438\u0433\u0440\u043e\u043a> tester"));
            return 0;
        }

        for (UUID uuid : testers) {
            String name = nameOf(server, uuid);
            // Each tester's wipe is started on its own here. The rank is set only when the
            // callback runs, not in this loop.
            PlayerWipe.startKnown(source, name, uuid, true, true,
                    wiped -> Ranks.set(wiped, Rank.BETA));
        }

        // The second argument is true here, unlike in status, and the line is coloured aqua.
        source.m_288197_(() -> Component.m_237113_(
                "\u041e\u0442\u043a\u0440\u044b\u0442\u0438\u0435: \u0441\u0442\u0438\u0440\u0430\u044e \u0442\u0435\u0441\u0442\u043e\u0432\u044b\u0439 \u043f\u0440\u043e\u0433\u0440\u0435\u0441\u0441 " + testers.size()
                + " \u0442\u0435\u0441\u0442\u0435\u0440(\u043e\u0432) \u0438 \u0432\u044b\u0434\u0430\u044e \u00ab\u0411\u0435\u0442\u0430-\u0442\u0435\u0441\u0442\u0435\u0440\u00bb. \u0421\u043a\u0438\u0434\u043a\u0430 25 % \u0438\u0434\u0451\u0442 \u043d\u0435\u0434\u0435\u043b\u044e \u0441 \u044d\u0442\u043e\u0439 \u043c\u0438\u043d\u0443\u0442\u044b.")
                .m_130940_(ChatFormatting.AQUA), true);
        // This counts wipes started, not wipes finished.
        return testers.size();
    }

    private static String nameOf(MinecraftServer server, UUID uuid) {
        // The profile cache can be null. In that case, or when it has no entry, the UUID string
        // stands in as the name, and that string is also passed to startKnown.
        if (server.m_129927_() != null) {
            var p = server.m_129927_().m_11002_(uuid);
            if (p.isPresent()) return p.map(GameProfile::getName).get();
        }
        return uuid.toString();
    }
}
