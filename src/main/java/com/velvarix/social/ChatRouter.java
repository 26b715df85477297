package com.velvarix.social;

import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.Wardrobe;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Routes every chat line by a leading marker. Nearby is the default; a leading
 * {@code !} goes global and {@code @} stays inside the clan — per message, not
 * a state to switch off again.
 *
 * Muted players and spam are stopped before any routing happens.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class ChatRouter {
    /** Leading marker for global speech. */
    public static final char SHOUT = '!';

    /** Leading marker for clan speech. */
    public static final char CLAN = '@';

    /** Chat-component insertion marker carrying the channel to the client. */
    public static final String MARK = "fc:";

    /** Colour of the separator after the speaker's name. */
    private static final int SURF = 0xFF4A6E82;

    /** Insertion prefix carrying the speaker's UUID. */
    public static final String WHO = "fc:who:";

    private ChatRouter() {}

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer sender = event.getPlayer();
        String raw = event.getRawText();
        // Muted players are checked before the spam counter, so text typed while muted never
        // counts toward strikes.
        if (Moderation.muted(sender.m_20148_()) != null) {
            event.setCanceled(true);
            tellMuted(sender);
            return;
        }
        if (AntiSpam.blocks(sender, raw)) {
            event.setCanceled(true);
            return;
        }

        ChatChannel channel = ChatChannel.LOCAL;
        String body = raw;
        // The marker is only honoured as the very first character; leading spaces make the line
        // local with the marker kept in the text.
        if (!raw.isEmpty() && raw.charAt(0) == SHOUT) {
            channel = ChatChannel.GLOBAL;
            body = raw.substring(1).trim();
        } else if (!raw.isEmpty() && raw.charAt(0) == CLAN) {
            channel = ChatChannel.CLAN;
            body = raw.substring(1).trim();
        }
        // A bare "!" or "@" is swallowed without a message.
        if (body.isBlank()) {
            event.setCanceled(true);
            return;
        }

        // The vanilla event is always cancelled; every delivery goes through deliver instead.
        event.setCanceled(true);
        deliver(sender, channel, body);
    }

    /** A muted player keeps typing into the void unless we tell them. */
    public static void tellMuted(ServerPlayer sender) {
        Moderation.Punishment mute = Moderation.muted(sender.m_20148_());
        if (mute == null) return;
        sender.m_213846_(Component.m_237110_("mod.velvarix.still_muted",
                new Object[]{Moderation.term(mute.until()), mute.reason()}).m_130940_(ChatFormatting.RED));
    }

    private static void deliver(ServerPlayer sender, ChatChannel channel, String body) {
        Appearance look = Wardrobe.appearance(sender.m_20148_());
        Component line = line(channel,
                Component.m_237119_().m_7220_(Ranks.chatPrefix(sender)).m_7220_(
                Component.m_237119_()
                        .m_7220_(Prefixes.nick(look, sender.m_20148_(), sender.m_36316_().getName()))
                        .m_130938_(s -> s.m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237119_().m_7220_(Ranks.card(sender)).m_7220_(Component.m_237113_("\n"))
                                        .m_7220_(Component.m_237115_("chat.velvarix.nick_click").m_130940_(ChatFormatting.GRAY))))
                                .m_131142_(new ClickEvent(
                                        ClickEvent.Action.RUN_COMMAND,
                                        "/plmenu " + sender.m_36316_().getName())))),
                Component.m_237113_(body),
                sender.m_20148_());

        MinecraftServer server = sender.m_20194_();
        // With no server nothing is sent at all, not even the no-clan notice.
        if (server == null) return;
        // The clan is looked up only for clan speech. The null check below guards clan.has in the
        // loop.
        Company clan = channel == ChatChannel.CLAN ? Companies.get(server).of(sender.m_20148_()) : null;
        if (channel == ChatChannel.CLAN && clan == null) {
            sender.m_213846_(Component.m_237115_("chat.velvarix.no_clan")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }

        int heard = 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (channel == ChatChannel.LOCAL && !withinEarshot(sender, player)) continue;
            if (channel == ChatChannel.CLAN && !clan.has(player.m_20148_())) continue;
            player.m_213846_(line);
            heard++;
        }
        // The sender counts themselves, so one listener means nobody else heard it.
        if (channel == ChatChannel.CLAN && heard <= 1) {
            // a one-line exchange with yourself is not a conversation
            sender.m_213846_(Component.m_237115_("chat.velvarix.clan_alone")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        if (channel == ChatChannel.LOCAL && heard <= 1) {
            sender.m_213846_(Component.m_237115_("chat.velvarix.nobody_near")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        server.m_213846_(line); // console logs see the same
    }

    /** Same level and within {@link ChatChannel#LOCAL_RANGE} blocks. */
    private static boolean withinEarshot(ServerPlayer sender, ServerPlayer other) {
        if (other.m_9236_() != sender.m_9236_()) return false;
        // Compares squared distance with squared range, which avoids a square root: 120 blocks
        // gives 14 400.
        return other.m_20280_(sender) <= ChatChannel.LOCAL_RANGE * ChatChannel.LOCAL_RANGE;
    }

    /** Render one line with its own channel's accent colour. */
    public static Component line(ChatChannel channel, Component name, Component body) {
        return line(channel, name, body, null);
    }

    /** {@link #line(ChatChannel, Component, Component)} with the speaker's UUID attached as an insertion. */
    public static Component line(ChatChannel channel, Component name, Component body, UUID who) {
        int accent = channel.accent();
        Component badge = Component.m_237119_()
                .m_7220_(Component.m_237115_(channel.translationKey() + ".mark")
                        .m_130938_(s -> s.m_178520_(accent)
                                .m_131144_(new HoverEvent(
                                        HoverEvent.Action.f_130831_,
                                        Component.m_237115_(channel.translationKey())))))
                .m_7220_(Component.m_237113_(" ").m_130938_(s -> s.m_178520_(accent)))
                .m_130938_(s -> s.m_131138_(MARK + channel.tag()));
        return Component.m_237119_()
                .m_7220_(badge)
                .m_7220_(name.m_6881_().m_130938_(s -> s.m_131135_() == null ? s.m_178520_(accent) : s))
                .m_7220_(Component.m_237113_(": ").m_130938_(s -> who == null
                        ? s.m_178520_(SURF)
                        : s.m_178520_(SURF).m_131138_(WHO + who)))
                .m_7220_(body.m_6881_().m_130938_(s -> s.m_178520_(channel.body())));
    }
}
