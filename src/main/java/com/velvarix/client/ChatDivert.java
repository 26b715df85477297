package com.velvarix.client;

import com.velvarix.feed.FeedKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Takes system lines out of the chat and moves them to the feed sidebar, deciding by the
 * translation keys they carry.
 *
 * Conversation and answers to commands stay in chat; known housekeeping noise is dropped;
 * everything else goes to the sidebar, sorted by the words in its key.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ChatDivert {

    private ChatDivert() {}

    /**
     * Insertion that marks a line the server meant for the chat.
     */
    public static final String CHAT_MARK = "fc:chat";

    /**
     * Key prefixes of lines that act like conversation and stay in chat.
     */
    private static final String[] TALK = {
            "chat.velvarix.channel.",
            "chat.velvarix.whisper_to",
            "chat.velvarix.whisper_from",
            "crate.velvarix.chat",
            "duel.velvarix.chat",
            "spleef.velvarix.",
            "order.velvarix.",
            "realm.velvarix.bought_elsewhere",
            "isletask.velvarix.head",
            "isletask.velvarix.reward_hint",
            "titan.velvarix.",
            "raid.velvarix.defend",
            "seaclash.velvarix.board_start",
            "friends.velvarix.",
            "coop.velvarix.",
            "seaclash.velvarix.board_offer",
            "market.velvarix.",
            "roamer.velvarix.",
            "isletask.velvarix.trial",
            "sea.velvarix.far.about",
            "together.velvarix.",
            "staff.velvarix.ask",
            "streams.velvarix.went_live",
            "streams.velvarix.on_air",
            "mod.velvarix.staff_joined",
            "mod.velvarix.card.",
            "mod.velvarix.tag",
    };

    /**
     * Answers to things typed. The player is already reading these in chat, so they stay
     * there and are not repeated in the sidebar.
     */
    private static final String[] ANSWER = {
            "admin.velvarix.",
            "command.velvarix.",
            "debug.velvarix.",
            "editor.velvarix.",
            "hologram.velvarix.",
            "lot.velvarix.",
            "company.velvarix.label_",
            "company.velvarix.list_",
            "company.velvarix.roster_title",
            "commands.",
            "command.unknown",
            "command.expected",
            "command.context",
            "argument.",
            "parsing.",
            "permissions.requires",
    };

    /**
     * Housekeeping lines that are removed from chat and not shown in the sidebar either.
     */
    private static final String[] NOISE = {
            "multiplayer.player.joined",
            "multiplayer.player.left",
            "chat.type.advancement.",
            "death.",
            "hunt.velvarix.broadcast",
            "iris.",
            "oculus.",
            // Voice chat status lines.
            "message.voicechat",
            "voicechat.",
            "screenshot.",
            "debug.",
            "chat.disabled",
            "options.",
            "pack.",
            "resourcePack.",
            "selectWorld.",
    };

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onReceive(net.minecraftforge.client.event.ClientChatReceivedEvent event) {
        // Only system messages are sorted; player chat falls through untouched.
        if (!(event instanceof ClientChatReceivedEvent.System system)) {
            return; // player chat is left alone
        }

        // Overlay text is the strip above the hotbar; it goes to the hint line instead.
        if (system.isOverlay()) {
            // Overlay text is always cancelled here, so vanilla never draws it above the hotbar.
            event.setCanceled(true);
            if (!event.getMessage().getString().isBlank()) {
                FeedOverlay.hint(event.getMessage());
                // Problems shown there are also logged to the feed.
                if (Problems.is(event.getMessage())) {
                    FeedOverlay.log(com.velvarix.feed.FeedKind.WARN, event.getMessage());
                }
            }
            return;
        }

        if (!keep(event.getMessage())) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns true when a line should be left in the chat. Otherwise it is pushed to the
     * sidebar, unless it is noise or blank.
     */
    public static boolean keep(Component message) {
        // Any part of the line carrying one of our "fc:" insertions marks it as conversation.
        boolean interactive = message.m_7451_(
                (style, text) -> {
                    String p = style.m_131189_();
                    // Any insertion starting with "fc:" matches, including the chat mark and
                    // "fc:who:" ones.
                    return p != null && (p.startsWith("fc:") || p.equals("fc:chat")
                            || p.startsWith("fc:who:")) ? Optional.of(true) : Optional.empty();
                }, Style.f_131099_).isPresent();
        if (interactive) {
            return true;
        }

        // Lines wrapped in CHAT_MARK, or prefixed "[VelvaRix]", stay in chat.
        String composed = message.m_7383_().m_131189_();
        if (CHAT_MARK.equals(composed) || message.getString().startsWith("[VelvaRix]")) {
            return true;
        }

        List<String> keys = new ArrayList<>();
        // Keys are gathered in depth-first order, so first is the root's key when the root is
        // translatable.
        keys(message, 0, keys);
        String first = keys.isEmpty() ? "" : keys.get(0);

        // TALK is checked against every key in the line, while ANSWER and NOISE look only at the
        // first.
        for (String key : keys) {
            if (starts(key, TALK)) {
                return true;
            }
        }

        // Answers to commands stay in chat.
        if (starts(first, ANSWER)) {
            return true;
        }

        String text = message.getString();
        if (starts(first, NOISE) || text.startsWith("[Simple Voice Chat]")
                || text.startsWith("[Oculus]") || text.startsWith("[Iris]")) {
            return false;
        }

        // A line without keys and no text is dropped rather than pushed as an empty feed entry.
        if (text.isBlank()) {
            return false;
        }

        // The line is cancelled in chat after being moved into the sidebar.
        FeedOverlay.push(kindOf(first, message), message);
        return false;
    }

    private static boolean starts(String key, String[] prefixes) {
        // An empty key never matches, so lines without translation keys skip these lists.
        if (key.isEmpty()) return false;
        for (String prefix : prefixes) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static void keys(Component component, int depth, List<String> into) {
        // Depth is capped so very deep component trees stop being searched after seven levels.
        if (depth > 6) {
            return;
        }
        if (component.m_214077_() instanceof TranslatableContents trans) {
            into.add(trans.m_237508_());
        }
        for (Component sibling : component.m_7360_()) {
            keys(sibling, depth + 1, into);
        }
    }

    /**
     * Red anywhere in the line - styling set on a sibling counts as styling from the
     * player's seat.
     */
    private static boolean red(Component component, int depth) {
        if (depth > 4) {
            return false;
        }
        TextColor color = component.m_7383_().m_131135_();
        if (color != null) {
            int rgb = color.m_131265_();
            // The two vanilla reds; any other shade does not count.
            if (rgb == 0xFF5555 || rgb == 0xAA0000) {
                return true;
            }
        }
        for (Component sibling : component.m_7360_()) {
            if (red(sibling, depth + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters: the first matching rule wins, e.g. a key holding both "tide" and "catch" is
     * CAMP, and "campaign" hits HARBOUR before CAMP.
     */
    private static FeedKind kindOf(String key, Component message) {
        if (red(message, 0) || key.contains("error") || key.contains("denied")
                || key.contains("not_enough") || key.contains("offline")) {
            return FeedKind.ALERT;
        }
        if (key.startsWith("chat.")) {
            return FeedKind.CHAT;
        }
        if (key.startsWith("chapter.") || key.startsWith("tidefall.") || key.contains("saga")) {
            return FeedKind.CHAPTER;
        }
        if (key.startsWith("company.") || key.contains("guest") || key.contains("invit")
                || key.contains("trust") || key.contains("friend") || key.contains("crew")) {
            return FeedKind.SOCIAL;
        }
        if (key.contains("harbour") || key.contains("campaign") || key.contains("charter")) {
            return FeedKind.HARBOUR;
        }
        if (key.contains("camp") || key.contains("warden") || key.contains("tide")) {
            return FeedKind.CAMP;
        }
        if (key.contains("repair") || key.contains("work")) {
            return FeedKind.REPAIR;
        }
        if (key.contains("catch") || key.contains("fish.") || key.contains("record")
                || key.contains("broadcast") || key.contains("species")) {
            return FeedKind.CATCH;
        }
        if (key.contains("coin") || key.contains("sold") || key.contains("sell")
                || key.contains("buy") || key.contains("pearl") || key.contains("deposit")
                || key.contains("price")) {
            return FeedKind.TRADE;
        }
        if (key.contains("daily") || key.contains("gift") || key.contains("reward")
                || key.contains("prize") || key.contains("bonus")) {
            return FeedKind.REWARD;
        }
        if (key.contains("rod") || key.contains("rig") || key.contains("tackle")
                || key.contains("kit") || key.contains("hook") || key.contains("bait")) {
            return FeedKind.GEAR;
        }
        if (key.contains("contract") || key.contains("goal") || key.contains("achievement")
                || key.contains("course") || key.contains("guide") || key.contains("tutorial")
                || key.contains("quest")) {
            return FeedKind.QUEST;
        }
        return FeedKind.INFO;
    }
}
