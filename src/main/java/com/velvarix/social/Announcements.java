/*
 * Registers two chat commands and turns their arguments into a coloured chat line plus an
 * S2CAnnounce banner for everyone online. /stream reads a leading link and checks it against LINK.
 * It then applies a per-player cooldown kept in LAST_STREAM and builds a line ending in a
 * clickable link, while /bc just wraps its text. Both end in send, which gives the line and banner
 * to each online player and then hands the line to the server.
 */
package com.velvarix.social;

import com.velvarix.VelvaRix;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CAnnounce;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Self-promotion in front of everyone:
 * <ul>
 *   <li>{@code /stream <link> <text>} — declare you've gone live. Shows everyone
 *       online a banner plus a clickable chat line. Granted to players whose
 *       rank is Helper or above (and to admins).</li>
 *   <li>{@code /bc <text>} — admins only. Broadcast an important announcement.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Announcements {
    /** Anti-spam: a streamer can only re-announce a stream this often. */
    private static final long STREAM_COOLDOWN_MS = 20 * 60 * 1000L;

    /**
     * The whole first token must match: http or https, a host of word characters, dots and
     * hyphens, an optional numeric port and an optional path without whitespace. Case is ignored,
     * so an upper-case scheme also passes.
     */
    private static final Pattern LINK =
            Pattern.compile("https?://[\\w.-]+(:\\d+)?(/\\S*)?", Pattern.CASE_INSENSITIVE);

    /** Last /stream time per player. In-memory: a restart resets it. */
    private static final Map<UUID, Long> LAST_STREAM = new ConcurrentHashMap<>();

    private Announcements() {}

    /**
     * Both commands are registered each time this event fires, and each greedy argument takes the
     * rest of the input, spaces included.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("stream")
                        .requires(src -> {
                            // Sources passing m_6761_(2) skip the rank test. Otherwise only a
                            // ServerPlayer entity with a streamer rank is let in, so a non-player
                            // source failing that check is refused.
                            if (src.m_6761_(2)) return true;
                            var ent = src.m_81373_();
                            return ent instanceof ServerPlayer p && streamer(p);
                        })
                        // one argument: a link, a space, then the text
                        .then(Commands.m_82129_("link_and_text", StringArgumentType.greedyString())
                                .executes(Announcements::stream)));

        // /bc has no rank path: only the m_6761_(2) check admits a source.
        event.getDispatcher().register(
                Commands.m_82127_("bc").requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                .executes(Announcements::broadcast)));
    }

    /** Only players whose rank is Helper or above may /stream. */
    public static boolean streamer(ServerPlayer player) {
        com.velvarix.social.Rank rank = Ranks.of(player);
        // Relies on Rank constants being declared in rising order, so any rank whose ordinal is at
        // or after HELPER passes.
        return rank.ordinal() >= com.velvarix.social.Rank.HELPER.ordinal();
    }

    /** Splits "&lt;link&gt; &lt;text&gt;" — the link must be the first token. */
    private static int stream(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String all = StringArgumentType.getString(ctx, "link_and_text").trim();
        // Splits at the first space, so a link followed by " hello world" yields the text "hello
        // world". With no space the whole input is the link and the text stays empty.
        int space = all.indexOf(' ');
        String link = (space < 0 ? all : all.substring(0, space)).trim();
        String text = space < 0 ? "" : all.substring(space + 1).trim();
        if (!LINK.matcher(link).matches()) {
            src.m_81352_(Component.m_237113_(
                    "Нужна ссылка на стрим, например: /stream https://youtube.com/live/... Ловим трофеи"));
            return 0;
        }
        String name = src.m_81368_();

        // The cooldown applies only to a ServerPlayer failing m_20310_(2). Other sources skip it
        // and keep the name from m_81368_.
        if (src.m_81373_() instanceof ServerPlayer p && !p.m_20310_(2)) {
            Long last = LAST_STREAM.get(p.m_20148_());
            long now = System.currentTimeMillis();
            if (last != null && now - last < STREAM_COOLDOWN_MS) {
                // Rounds the remaining time up to whole minutes: with 61,000 ms left, (61,000 +
                // 59,999) / 60,000 = 2, and even 1 ms left shows 1.
                long left = (STREAM_COOLDOWN_MS - (now - last) + 59_999) / 60_000;
                src.m_81352_(Component.m_237113_(
                        "Оповещение о стриме можно отправить снова через " + left + " мин."));
                return 0;
            }
            // The timestamp is stored before the announcement goes out, so the 20-minute window
            // starts at this call.
            LAST_STREAM.put(p.m_20148_(), now);
            name = p.m_36316_().getName();
        }

        String said = text.isBlank() ? "Заходите на стрим!" : text.trim();

        MutableComponent line = Component.m_237113_("● СТРИМ ").m_130940_(ChatFormatting.RED)
                .m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.LIGHT_PURPLE))
                .m_7220_(Component.m_237113_(" в эфире: ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(said).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237113_("[▶ Смотреть]").m_130938_(s -> s.m_131140_(ChatFormatting.AQUA)
                        .m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, link))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(link)))));
        // The banner packet carries the same name, text and link as the chat line.
        send(src.m_81377_(), line, new S2CAnnounce(S2CAnnounce.Kind.STREAM, name, said, link));
        VelvaRix.LOGGER.info("[VelvaRix] stream announced by {}: {} {}", name, link, said);
        return 1;
    }

    private static int broadcast(CommandContext<CommandSourceStack> ctx) {
        String text = StringArgumentType.getString(ctx, "text").trim();
        // Whitespace-only text returns 0 without any message to the sender.
        if (text.isEmpty()) return 0;
        String name = ctx.getSource().m_81368_();

        MutableComponent line = Component.m_237113_("[Объявление] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.YELLOW));
        // ADMIN banners are sent with an empty link field.
        send(ctx.getSource().m_81377_(), line, new S2CAnnounce(S2CAnnounce.Kind.ADMIN, name, text, ""));
        VelvaRix.LOGGER.info("[VelvaRix] broadcast by {}: {}", name, text);
        return 1;
    }

    /** Deliver one line to every online player, tagged with the "fc:chat" insertion, plus the banner. */
    private static void send(MinecraftServer server, MutableComponent line, S2CAnnounce banner) {
        // The line is nested inside an empty component whose style holds the "fc:chat" insertion.
        // Players get this tagged copy, while the server at the end is handed the untagged line.
        Component chat = Component.m_237119_()
                .m_130938_(s -> s.m_131138_("fc:chat"))
                .m_7220_(line);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(chat);
            FCNetwork.toPlayer(p, banner);
        }
        server.m_213846_(line);
    }
}
