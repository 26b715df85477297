/*
 * Intercepts each Forge CommandEvent at low priority, acting only when the command comes from a
 * ServerPlayer and is either unparsed or stops before a runnable node. It finds hints by the typed
 * root through forRoot, which applies ALIASES and hides staff-only hints from non-staff. It then
 * either leaves Brigadier's own error alone, or cancels the command and sends a chat card built by
 * card. matching is a separate prefix search over the same ALL list and is not called from
 * onCommand. ALL and ALIASES are immutable and shared by every lookup.
 */
package com.velvarix.command;

import com.velvarix.social.Moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Command hints for players. Intercepts {@link CommandEvent}: when a player's
 * command can't be parsed or stops short of an executable node, the command is
 * cancelled and a short chat card lists the matching hints, looked up by root
 * and by common aliases (/w, /tell → /msg).
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class CommandHints {
    /** A command VelvaRix wants to be discoverable: usage, description key, staff-only flag. */
    public record Hint(String usage, String descKey, boolean staff) {
        /**
         * Computed on each call: drops one leading slash, then returns the text up to the first
         * space, so "/fc visit <ник>" gives "fc" and "/staff" gives "staff".
         */
        public String root() {
            String u = usage.startsWith("/") ? usage.substring(1) : usage;
            int space = u.indexOf(' ');
            return space < 0 ? u : u.substring(0, space);
        }
    }

    /** Discoverable map. Player-facing first; staff-only commands are flagged. */
    public static final List<Hint> ALL = List.of(
            new Hint("/fc home", "admin.velvarix.cmd.2", false),
            new Hint("/fc spawn", "admin.velvarix.cmd.0", false),
            new Hint("/fc back", "admin.velvarix.cmd.1", false),
            new Hint("/fc daily", "admin.velvarix.cmd.3", false),
            new Hint("/fc info", "admin.velvarix.cmd.6", false),
            new Hint("/fc visit <ник>", "admin.velvarix.cmd.8", false),
            new Hint("/fc trust <ник>", "hint.velvarix.cmd.trust", false),
            new Hint("/fc untrust <ник>", "hint.velvarix.cmd.untrust", false),
            new Hint("/fc guests", "admin.velvarix.cmd.7", false),
            new Hint("/fc gift <ник> <вещь>", "admin.velvarix.cmd.4", false),
            new Hint("/fc serverboost <буст>", "admin.velvarix.cmd.5", false),
            new Hint("/msg <ник> <текст>", "hint.velvarix.cmd.msg", false),
            new Hint("/r <текст>", "hint.velvarix.cmd.reply", false),
            new Hint("/report <ник> <причина>", "hint.velvarix.cmd.report", false),
            new Hint("/staff", "hint.velvarix.cmd.staff", false),
            new Hint("/company …", "admin.velvarix.cmd.10", false),
            new Hint("/lot …", "admin.velvarix.cmd.11", false),
            new Hint("/mute <ник> <время> <причина>", "hint.velvarix.cmd.mute", true),
            new Hint("/warn <ник> <причина>", "hint.velvarix.cmd.warn", true),
            new Hint("/kick <ник> <причина>", "hint.velvarix.cmd.kick", true),
            new Hint("/ban <ник> <время> <причина>", "hint.velvarix.cmd.ban", true),
            new Hint("/sc <текст>", "hint.velvarix.cmd.sc", true),
            new Hint("/modhelp", "hint.velvarix.cmd.modhelp", true),
            new Hint("/fc admin panel", "admin.velvarix.cmd.39", true));

    /** Aliases players reach for → real root. */
    public static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("m", "msg"), Map.entry("w", "msg"), Map.entry("tell", "msg"),
            Map.entry("pm", "msg"), Map.entry("dm", "msg"), Map.entry("whisper", "msg"),
            Map.entry("message", "msg"), Map.entry("t", "msg"),
            Map.entry("reply", "r"), Map.entry("velvarix", "fc"),
            Map.entry("staffchat", "sc"));

    private CommandHints() {}

    /** Hints for a root command, resolving aliases, e.g. "m" → /msg. */
    public static List<Hint> forRoot(String root, boolean staff) {
        // Lowercasing with Locale.ROOT keeps case mapping the same on every server locale. A root
        // with no alias falls back to itself, so "TELL" becomes "tell" and then "msg", while "fc"
        // stays "fc".
        String key = ALIASES.getOrDefault(root.toLowerCase(java.util.Locale.ROOT),
                root.toLowerCase(java.util.Locale.ROOT));
        List<Hint> out = new ArrayList<>();
        for (Hint hint : ALL) {
            if (hint.staff() && !staff) continue;
            // An exact match on the lowercase root. With the alias "velvarix" → "fc", "/velvarix"
            // gets every "/fc" hint the caller may see.
            if (hint.root().equals(key)) out.add(hint);
        }
        // Results keep ALL's order, and the list is empty when nothing matches.
        return out;
    }

    /** Hints whose usage extends the typed text, or whose command part the typed text extends. */
    public static List<Hint> matching(String typed, boolean staff) {
        String t = typed.trim().toLowerCase(java.util.Locale.ROOT);
        if (!t.startsWith("/")) t = "/" + t;
        // A bare "/" gives an empty root; otherwise the root is the first word after the slash.
        String root = t.length() > 1 ? t.substring(1).split(" ", 2)[0] : "";
        String alias = ALIASES.get(root);
        // Swaps only the root and keeps the rest, so "/w bob hi" becomes "/msg bob hi".
        if (alias != null) t = "/" + alias + t.substring(1 + root.length());
        List<Hint> out = new ArrayList<>();
        for (Hint hint : ALL) {
            if (hint.staff() && !staff) continue;
            // Usage is lowercased so it compares against the lowercased typed text.
            String usage = hint.usage().toLowerCase(java.util.Locale.ROOT);
            // The first test catches partial input, so "/fc h" matches "/fc home". The second cuts
            // usage at its first " <" and drops " …", so "/fc visit <ник>" becomes "/fc visit" and
            // "/company …" becomes "/company". Typed text that starts with that part matches, as
            // "/fc visit steve" does.
            if (usage.startsWith(t) || (t.startsWith(usage.split(" <")[0].replace(" …", "")) && t.length() > 1))
                out.add(hint);
        }
        return out;
    }

    /**
     * LOW priority lets higher-priority handlers run first; if one of them cancels the event, the
     * check that follows returns early.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCommand(CommandEvent event) {
        if (event.isCanceled()) return;
        var parse = event.getParseResults();
        net.minecraft.commands.CommandSourceStack source = parse.getContext().getSource();
        // Anything that is not a ServerPlayer passes through untouched.
        if (!(source.m_81373_() instanceof net.minecraft.server.level.ServerPlayer player)) return;
        String input = parse.getReader().getString();
        // Unknown command: input left unparsed or parse errors reported.
        boolean unknown = parse.getReader().canRead() || !parse.getExceptions().isEmpty();
        // Parsed, but the last node has no command to run (e.g. a bare root).
        boolean incomplete = !unknown && parse.getContext().getLastChild().getCommand() == null;
        // A fully parsed command with something to run goes ahead normally.
        if (!unknown && !incomplete) return;

        String line = input.startsWith("/") ? input.substring(1) : input;
        // Case is kept here; forRoot lowers it, so "/Tell bob" finds the /msg hints.
        String root = line.split(" ", 2)[0];
        // Staff-only hints are included when the level-2 check on the player passes or
        // Moderation.level for the source is above zero.
        boolean staff = player.m_20310_(2) || Moderation.level(source) > 0;
        List<Hint> hints = forRoot(root, staff);
        // A known root with no hints of ours: leave Brigadier's own feedback alone.
        boolean rootKnown = !parse.getContext().getNodes().isEmpty();
        // rootKnown is true when Brigadier matched at least one node. A root that matched nothing
        // always gets a card, even one with no hints. A matched root with no hints, such as an
        // incomplete vanilla command, keeps Brigadier's message.
        if (rootKnown && hints.isEmpty()) return;
        // Cancelling stops the command from running and stops Brigadier's own error, so the card
        // is the only feedback.
        event.setCanceled(true);
        player.m_213846_(card(input, hints));
    }

    /**
     * Builds an accent bar, then a heading ("unknown" when there are no hints, "how" otherwise),
     * then the input echoed with one leading slash. After that comes either a tip line or up to
     * four clickable hint lines.
     */
    private static Component card(String input, List<Hint> hints) {
        int accent = 0x7FD3E8;
        MutableComponent out = Component.m_237119_()
                .m_7220_(Component.m_237113_("| ").m_130938_(s -> s.m_178520_(accent)))
                .m_7220_(Component.m_237115_(hints.isEmpty()
                        ? "hint.velvarix.unknown" : "hint.velvarix.how")
                        .m_130938_(s -> s.m_178520_(accent)))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237113_("/" + (input.startsWith("/") ? input.substring(1) : input))
                        .m_130940_(ChatFormatting.GRAY));
        if (hints.isEmpty()) {
            out.m_7220_(Component.m_237113_("\n   "))
                    .m_7220_(Component.m_237115_("hint.velvarix.unknown_tip")
                            .m_130940_(ChatFormatting.DARK_GRAY));
        }
        // At most four hints are shown, in ALL's order. For a non-staff "/fc", that is home,
        // spawn, back and daily out of eleven.
        for (int i = 0; i < Math.min(4, hints.size()); i++) {
            Hint hint = hints.get(i);
            // Suggest the bare command so the player fills in their own arguments.
            String suggest = hint.usage().replaceAll(" <.*$", " ").replace(" …", " ");
            // For example, "/msg <ник> <текст>" suggests "/msg " and "/company …" suggests
            // "/company ". A usage with no placeholder, such as "/fc home", is suggested
            // unchanged.
            out.m_7220_(Component.m_237113_("\n   "))
                    .m_7220_(Component.m_237113_(hint.usage()).m_130938_(s -> s.m_178520_(0xE6F2FF)
                            .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, suggest))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                    Component.m_237115_("hint.velvarix.click")))))
                    .m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237115_(hint.descKey()).m_130940_(ChatFormatting.GRAY));
        }
        // This style is set last, on the outer component, so children that set no value of their
        // own inherit it.
        return out.m_130938_(s -> s.m_131138_("fc:chat"));
    }
}
