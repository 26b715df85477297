/*
 * Brigadier command trees that replace the server's moderation commands and add staff tools:
 * report, reports, staff chat, staff list, help, warn, mute, unmute, kick, ban, unban and history.
 * register() first strips the vanilla ban and kick nodes through drop(), then builds each tree and
 * sends every executor through shared helpers. target() resolves the nick, mayTouch() compares
 * ranks, term() parses the duration against the rank's cap and reason() normalises the text,
 * before the executor calls into Moderation. Executors return 1 on success and 0 after replying
 * with an error or usage hint. The static date format is shared by history and reports, so both
 * format under a lock on it.
 */
package com.velvarix.command;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.social.Moderation;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Команды модерации, заменяющие ванильные:
 *
 *   /report <ник> <причина>           — пожаловаться (любой игрок)
 *   /reports                          — последние жалобы (уровень 1+)
 *   /sc <текст>  · /staffchat <текст> — чат сотрудников (уровень 1+)
 *   /staff                            — кто из сотрудников сейчас на сервере
 *   /modhelp                          — справка по командам модерации со степенью
 *   /warn <ник> <причина>             — выговор без наказания (уровень 1+)
 *   /mute <ник> <время> [причина]     — мут (уровень 1+)
 *   /unmute <ник>                     — размутить (уровень 1+)
 *   /kick <ник> [причина]             — выгнать (уровень 2+)
 *   /ban <ник> <время> [причина]      — бан по нику (уровень 2+)
 *   /unban <ник>                      — разбанить (уровень 2+)
 *   /history <ник>                    — история наказаний (уровень 1+)
 *
 * Вторым аргументом идёт не причина, а срок: «3d по алмазам» = 3 дня за
 * алмазы. Если срок не разобрался, команда отвечает ошибкой и справкой.
 *
 * У каждой степени свой потолок срока; превышение даёт вежливый отказ, а не тихий.
 */
public final class ModCommand {

    private ModCommand() {}

    /**
     * Suggestion source attached to every player argument except /unban's, which takes a
     * free-typed nick with no completion.
     */
    private static final SuggestionProvider<CommandSourceStack> ONLINE = (ctx, builder) ->
            SharedSuggestionProvider.m_82970_(ctx.getSource().m_5982_(), builder);

    /** Подсказки сроков — просто серия самых ходовых. */
    private static final SuggestionProvider<CommandSourceStack> TERMS = (ctx, builder) ->
            SharedSuggestionProvider.m_82970_(List.of("10m", "30m", "1h", "6h", "1d", "3d", "7d", "perm"), builder);

    /**
     * Order matters: drop() runs before register() because Brigadier merges a newly registered
     * literal into an existing child with the same name instead of replacing it. Without the drop,
     * the vanilla ban and kick requirements and executors would be mixed with these. Each tree
     * gives the bare literal, and any prefix too short to act on, an executes() that prints
     * usage(), so a half-typed command gets help rather than Brigadier's generic error. Forms
     * whose reason is optional pass an empty string, which reason() turns into the default text.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        drop(d, "ban");
        drop(d, "kick");

        // /mute <ник> <время> [причина] — формы через развилку узлов.
        d.register(Commands.m_82127_("mute").requires(s -> Moderation.level(s) >= 1)
                .executes(ctx -> usage(ctx, "mute"))
                .then(Commands.m_82129_("player", StringArgumentType.word()).suggests(ONLINE)
                        .executes(ctx -> usage(ctx, "mute"))
                        .then(Commands.m_82129_("time", StringArgumentType.word()).suggests(TERMS)
                                .executes(ctx -> mute(ctx, ""))
                                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> mute(ctx, StringArgumentType.getString(ctx, "reason")))))));

        // No rank check against the target here: unmute, unban and history act on anyone resolve()
        // finds.
        d.register(Commands.m_82127_("unmute").requires(s -> Moderation.level(s) >= 1)
                .executes(ctx -> usage(ctx, "unmute"))
                .then(Commands.m_82129_("player", StringArgumentType.word()).suggests(ONLINE).executes(ModCommand::unmute)));

        d.register(Commands.m_82127_("warn").requires(s -> Moderation.level(s) >= 1)
                .executes(ctx -> usage(ctx, "warn"))
                .then(Commands.m_82129_("player", StringArgumentType.word()).suggests(ONLINE)
                        .executes(ctx -> usage(ctx, "warn"))
                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString()).executes(ModCommand::warn))));

        d.register(Commands.m_82127_("kick").requires(s -> Moderation.level(s) >= 2)
                .executes(ctx -> usage(ctx, "kick"))
                .then(Commands.m_82129_("player", StringArgumentType.word()).suggests(ONLINE)
                        .executes(ctx -> kick(ctx, ""))
                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                .executes(ctx -> kick(ctx, StringArgumentType.getString(ctx, "reason"))))));

        // Same shape as /mute, but gated at level 2 and capped per rank through term() with
        // Kind.BAN.
        d.register(Commands.m_82127_("ban").requires(s -> Moderation.level(s) >= 2)
                .executes(ctx -> usage(ctx, "ban"))
                .then(Commands.m_82129_("player", StringArgumentType.word()).suggests(ONLINE)
                        .executes(ctx -> usage(ctx, "ban"))
                        .then(Commands.m_82129_("time", StringArgumentType.word()).suggests(TERMS)
                                .executes(ctx -> ban(ctx, ""))
                                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> ban(ctx, StringArgumentType.getString(ctx, "reason")))))));

        d.register(Commands.m_82127_("unban").requires(s -> Moderation.level(s) >= 2)
                .executes(ctx -> usage(ctx, "unban"))
                .then(Commands.m_82129_("player", StringArgumentType.word()).executes(ModCommand::unban)));

        d.register(Commands.m_82127_("history").requires(s -> Moderation.level(s) >= 1)
                .executes(ctx -> usage(ctx, "history"))
                .then(Commands.m_82129_("player", StringArgumentType.word()).suggests(ONLINE).executes(ModCommand::history)));

        d.register(Commands.m_82127_("reports").requires(s -> Moderation.level(s) >= 1)
                .executes(ModCommand::reports));

        // The node returned here is kept so /staffchat can redirect to it and reuse its text
        // argument and executor.
        LiteralCommandNode<CommandSourceStack> sc = d.register(
                Commands.m_82127_("sc").requires(s -> Moderation.level(s) >= 1)
                        .executes(ctx -> usage(ctx, "sc"))
                        .then(Commands.m_82129_("text", StringArgumentType.greedyString()).executes(ModCommand::staffChat)));
        d.register(Commands.m_82127_("staffchat").requires(s -> Moderation.level(s) >= 1)
                .redirect(sc));

        d.register(Commands.m_82127_("modhelp").requires(s -> Moderation.level(s) >= 1).executes(ModCommand::help));

        // No requires(): any player can list the online staff.
        d.register(Commands.m_82127_("staff").executes(ModCommand::staff));

        // No level check, so any player can report, but report() itself refuses the console and
        // self-reports.
        d.register(Commands.m_82127_("report")
                .executes(ctx -> usage(ctx, "report"))
                .then(Commands.m_82129_("player", StringArgumentType.word()).suggests(ONLINE)
                        .executes(ctx -> usage(ctx, "report"))
                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString()).executes(ModCommand::report))));

    }

    /**
     * Brigadier's CommandNode indexes children in three maps (all children, literals only,
     * arguments only), and parsing reads the literal map. Removing the name from just one map
     * would leave a stale node that is still reachable. Any failure, such as a field missing or
     * inaccessible, is logged and swallowed, so registration still continues. In that case the new
     * node is merged into the vanilla one.
     */
    static void drop(CommandDispatcher<CommandSourceStack> d, String name) {
        try {
            RootCommandNode<CommandSourceStack> root = d.getRoot();
            // Убираем узел из всех трёх карт детей корня.
            for (String field : new String[] {"children", "literals", "arguments"}) {
                Field f = CommandNode.class.getDeclaredField(field);
                f.setAccessible(true);
                ((Map<?, ?>) f.get(root)).remove(name);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not replace vanilla /{}", name, e);
        }
    }

    /**
     * Справка по команде: строка использования и пример.
     * Пример — кликабельный: наводишься, видишь подсказку, жмёшь — он уже
     * в строке ввода.
     */
    public static int usage(CommandContext<CommandSourceStack> ctx, String command) {
        // The example is resolved to a plain string once because it serves both as the visible
        // text and as the text the click puts into the chat input.
        String example = Component.m_237115_("mod.velvarix.example." + command).getString();
        ctx.getSource().m_81352_(Component.m_237115_("mod.velvarix.usage." + command));
        ctx.getSource().m_243053_(Component.m_237110_("mod.velvarix.example_line",
                Component.m_237113_(example).m_130938_(s -> s.m_178520_(0xF2C75C)
                        .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, example))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237115_("mod.velvarix.example_click")))))
                .m_130940_(ChatFormatting.GRAY));
        // Returns 0 so that printing help counts as a failed run for Brigadier's result count.
        return 0;
    }

    /**
     * Returns null after already replying with no_player. Every caller just returns 0 on null, so
     * the user never gets a second message.
     */
    private static Moderation.Target target(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "player");
        Moderation.Target target = Moderation.resolve(ctx.getSource().m_81377_(), name);
        if (target == null) {
            ctx.getSource().m_81352_(Component.m_237110_("mod.velvarix.no_player", name));
        }
        return target;
    }

    /**
     * Порядок уровней — защита старшего состава: наказать можно только того,
     * кого источник команды превосходит.
     */
    private static boolean mayTouch(CommandContext<CommandSourceStack> ctx, Moderation.Target target) {
        // Only mute, warn, kick and ban call this, after target() has succeeded. The not_above
        // reply names the target so the moderator sees whom they were refused.
        if (Moderation.outranks(ctx.getSource(), target)) return true;
        ctx.getSource().m_81352_(Component.m_237110_("mod.velvarix.not_above", target.name()));
        return false;
    }

    /** Срок наказания из аргумента; заодно страж степени на потолок. */
    private static long term(CommandContext<CommandSourceStack> ctx, Moderation.Kind kind) {
        // Only reachable from nodes that define a "time" argument, which means /mute and /ban.
        String raw = StringArgumentType.getString(ctx, "time");
        long term = Moderation.parseTerm(raw);
        // A negative result from parseTerm marks an unreadable duration. The kind picks which
        // usage block to print, so a bad /ban term shows /ban help and anything else shows /mute
        // help.
        if (term < 0) {
            // Срок не разобрался — не наказание на месте, а понятная подсказка.
            ctx.getSource().m_81352_(Component.m_237110_("mod.velvarix.bad_time", raw));
            usage(ctx, kind == Moderation.Kind.BAN ? "ban" : "mute");
            return -1;
        }
        // A negative cap means no limit for this rank and kind. With a cap, a term of zero is
        // refused along with anything longer. For example, with a one-day cap, "3d" and any term
        // parsed as 0 are both rejected, while "6h" passes. The refusal message quotes the cap
        // formatted by Units.
        long cap = Moderation.maxTerm(Moderation.level(ctx.getSource()), kind);
        if (cap >= 0 && (term == 0 || term > cap)) {
            ctx.getSource().m_81352_(Component.m_237110_("mod.velvarix.too_long", Units.durationMillis(cap)));
            return -1;
        }
        return term;
    }

    /** Обрезает причину до 200 символов; пустую заменяет текстом по умолчанию. */
    private static String reason(String raw) {
        // Null and whitespace-only input both end up as the translated no_reason text. For
        // example, "  grief  " becomes "grief", and a 250-character reason keeps its first 200
        // characters.
        String value = raw == null ? "" : raw.trim();
        return value.isEmpty() ? Component.m_237115_("mod.velvarix.no_reason").getString()
                : value.substring(0, Math.min(200, value.length()));
    }

    /**
     * Checks run in order: resolve, rank, term. A bad term is reported only after the target
     * proved valid and touchable.
     */
    private static int mute(CommandContext<CommandSourceStack> ctx, String reason) {
        Moderation.Target target = target(ctx);
        if (target == null || !mayTouch(ctx, target)) return 0;
        long term = term(ctx, Moderation.Kind.MUTE);
        if (term < 0) return 0;
        Moderation.mute(ctx.getSource(), target, term, reason(reason));
        return 1;
    }

    private static int unmute(CommandContext<CommandSourceStack> ctx) {
        Moderation.Target target = target(ctx);
        if (target == null) return 0;
        // A false result from Moderation.unmute is reported as not_muted. The success reply goes
        // only to the issuer, because the false flag keeps it from being broadcast to operators.
        if (!Moderation.unmute(ctx.getSource(), target)) {
            ctx.getSource().m_81352_(Component.m_237110_("mod.velvarix.not_muted", target.name()));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237115_("mod.velvarix.done"), false);
        return 1;
    }

    private static int warn(CommandContext<CommandSourceStack> ctx) {
        Moderation.Target target = target(ctx);
        if (target == null || !mayTouch(ctx, target)) return 0;
        // The reason argument is mandatory for /warn, since its tree has no executor that stops at
        // the player.
        Moderation.warn(ctx.getSource(), target, reason(StringArgumentType.getString(ctx, "reason")));
        return 1;
    }

    /**
     * Кик по нику — значит, игрок обязан быть на сервере: офлайн-кикать
     * нечего. Проверяем сами, с понятной подсказкой.
     */
    private static int kick(CommandContext<CommandSourceStack> ctx, String reason) {
        Moderation.Target target = target(ctx);
        if (target == null || !mayTouch(ctx, target)) return 0;
        // The resolved target can be offline, so the live player is looked up again by UUID in the
        // server's player list. Moderation.kick receives that live player, not the Target.
        ServerPlayer online = ctx.getSource().m_81377_().m_6846_().m_11259_(target.uuid());
        if (online == null) {
            ctx.getSource().m_81352_(Component.m_237110_("mod.velvarix.not_online", target.name()));
            return 0;
        }
        Moderation.kick(ctx.getSource(), online, reason(reason));
        return 1;
    }

    private static int ban(CommandContext<CommandSourceStack> ctx, String reason) {
        Moderation.Target target = target(ctx);
        if (target == null || !mayTouch(ctx, target)) return 0;
        long term = term(ctx, Moderation.Kind.BAN);
        if (term < 0) return 0;
        // The term from term() is passed unchanged, so a zero term reaches Moderation.ban only
        // when no cap applies to this rank.
        Moderation.ban(ctx.getSource(), target, term, reason(reason));
        return 1;
    }

    private static int unban(CommandContext<CommandSourceStack> ctx) {
        Moderation.Target target = target(ctx);
        if (target == null) return 0;
        // A false result from Moderation.unban is reported as not_banned.
        if (!Moderation.unban(ctx.getSource(), target)) {
            ctx.getSource().m_81352_(Component.m_237110_("mod.velvarix.not_banned", target.name()));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237115_("mod.velvarix.done"), false);
        return 1;
    }

    /** SimpleDateFormat не потокобезопасен, а команды идут на сервере. */
    private static final SimpleDateFormat WHEN = new SimpleDateFormat("dd.MM HH:mm",
            Locale.ROOT);

    /**
     * Shows at most 15 entries, whatever order Moderation.history returns. The header shows how
     * many rows came back, not the full record count.
     */
    private static int history(CommandContext<CommandSourceStack> ctx) {
        Moderation.Target target = target(ctx);
        if (target == null) return 0;
        List<Moderation.Punishment> rows = Moderation.history(target.uuid(), 15);
        CommandSourceStack source = ctx.getSource();

        source.m_288197_(() -> Component.m_237110_("mod.velvarix.history_head", target.name(), rows.size())
                .m_130940_(ChatFormatting.GOLD), false);
        // An empty history still counts as success (1), with a single clean line after the header.
        if (rows.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("mod.velvarix.history_clean")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }
        // Read once so that every row's active or expired status is judged against the same
        // instant.
        long now = System.currentTimeMillis();
        for (Moderation.Punishment p : rows) {
            String when;
            // Locked on WHEN because the one shared SimpleDateFormat instance keeps mutable state
            // while formatting.
            synchronized (WHEN) {
                when = WHEN.format(new Date(p.at()));
            }
            // Each line shows the time, then the kind coloured by severity (ban red, mute gold,
            // anything else yellow), then the reason and the issuer's name.
            MutableComponent line = Component.m_237113_(when + " ").m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(Component.m_237115_("mod.velvarix.kind." + p.kind().name().toLowerCase(Locale.ROOT))
                            .m_130940_(p.kind() == Moderation.Kind.BAN ? ChatFormatting.RED
                                    : p.kind() == Moderation.Kind.MUTE ? ChatFormatting.GOLD : ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_(" · " + p.reason() + " (" + p.byName() + ")")
                            .m_130940_(ChatFormatting.GRAY));
            // Статус только у мутов и банов.
            if (p.kind() == Moderation.Kind.MUTE || p.kind() == Moderation.Kind.BAN) {
                // Lifted always wins. Otherwise an until of zero or less counts as open-ended and
                // stays active, and a past until counts as expired. Example: until = now − 1000 is
                // expired, until = 0 is active, and lifted with until = 0 shows lifted.
                boolean active = !p.lifted() && (p.until() <= 0 || p.until() > now);
                line.m_7220_(Component.m_237113_(" "))
                        .m_7220_((p.lifted() ? Component.m_237115_("mod.velvarix.lifted")
                                : active ? Component.m_237110_("mod.velvarix.active", Moderation.term(p.until()))
                                : Component.m_237115_("mod.velvarix.expired"))
                                .m_130940_(active ? ChatFormatting.RED : ChatFormatting.DARK_GRAY));
            }
            // The lambda captures the component built for this iteration, so each line keeps its
            // own text.
            source.m_288197_(() -> line, false);
        }
        return 1;
    }

    /**
     * Журнал жалоб. Ник цели — кликабельная подсказка /history, чтоб
     * разобрался в один тык, а не запоминал команду.
     */
    private static int reports(CommandContext<CommandSourceStack> ctx) {
        // At most 10 reports. The header count is the number returned, so it can be below 10.
        List<Moderation.Report> rows = Moderation.reports(10);
        CommandSourceStack source = ctx.getSource();
        source.m_288197_(() -> Component.m_237110_("mod.velvarix.reports_head", rows.size())
                .m_130940_(ChatFormatting.GOLD), false);
        for (Moderation.Report r : rows) {
            String when;
            synchronized (WHEN) {
                when = WHEN.format(new Date(r.at()));
            }
            Component line = Component.m_237113_(when + " ").m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(Component.m_237113_(r.reporter()).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237113_(r.target()).m_130938_(s -> s.m_178520_(0xF2C75C)
                            .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/history " + r.target()))))
                    .m_7220_(Component.m_237113_(": " + r.reason()).m_130940_(ChatFormatting.GRAY));
            source.m_288197_(() -> line, false);
        }
        return 1;
    }

    /**
     * Чат сотрудников. Из консоли сообщение уходит заметкой с подписью
     * «Консоль» — у неё нет степени, но команду она выполнить обязана.
     */
    private static int staffChat(CommandContext<CommandSourceStack> ctx) {
        // A null player means a non-player source such as the console. It then goes through
        // staffNote with a fixed "Консоль: " prefix instead of staffChat, which needs a player.
        ServerPlayer player = ctx.getSource().m_230896_();
        String text = StringArgumentType.getString(ctx, "text").trim();
        // Whitespace-only text is dropped silently with result 0.
        if (text.isEmpty()) return 0;
        if (player == null) {
            Moderation.staffNote(ctx.getSource().m_81377_(), Component.m_237113_("Консоль: " + text));
            return 1;
        }
        Moderation.staffChat(player, text);
        return 1;
    }

    private static int staff(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // Only online players that Moderation.staff accepts are listed, highest level first. For
        // example, levels 1, 3, 2 are shown as 3, 2, 1, and equal levels keep their list order.
        List<ServerPlayer> online = source.m_81377_().m_6846_().m_11314_().stream()
                .filter(Moderation::staff)
                .sorted((a, b) -> Integer.compare(Moderation.level(b), Moderation.level(a)))
                .toList();
        // With no staff online, only the staff_none line is sent, and the hint line is skipped.
        if (online.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("mod.velvarix.staff_none")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }
        source.m_288197_(() -> Component.m_237110_("mod.velvarix.staff_head", online.size())
                .m_130938_(s -> s.m_178520_(0x6FC98A)), false);
        for (ServerPlayer player : online) {
            String name = player.m_36316_().getName();
            // Each line shows the rank title in green, then the name. Clicking the name pre-fills
            // "/msg <name> " with a trailing space ready for the message.
            Component line = Component.m_237113_("  ")
                    // Титул по уровню, затем ник с подсказкой /msg.
                    .m_7220_(Component.m_237119_().m_7220_(Moderation.title(Moderation.level(player)))
                            .m_130938_(s -> s.m_178520_(0x6FC98A)))
                    .m_7220_(Component.m_237113_(" " + name).m_130938_(s -> s.m_178520_(0xFFFFFF)
                            .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/msg " + name + " "))));
            source.m_288197_(() -> line, false);
        }
        source.m_288197_(() -> Component.m_237115_("mod.velvarix.staff_hint")
                .m_130940_(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    private static int report(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer from = ctx.getSource().m_230896_();
        // A non-player source gets 0 with no reply, because a report needs a player as the
        // reporter.
        if (from == null) return 0;
        Moderation.Target target = target(ctx);
        if (target == null) return 0;
        // Self-reports are detected by comparing UUIDs, so a different spelling of one's own nick
        // is still caught.
        if (target.uuid().equals(from.m_20148_())) {
            ctx.getSource().m_81352_(Component.m_237115_("mod.velvarix.report_self"));
            return 0;
        }
        Moderation.report(from, target, reason(StringArgumentType.getString(ctx, "reason")));
        return 1;
    }

    /** Справка: показываем только то, к чему уровень доступа и правда есть. */
    private static int help(CommandContext<CommandSourceStack> ctx) {
        int level = Moderation.level(ctx.getSource());
        CommandSourceStack source = ctx.getSource();
        source.m_288197_(() -> Component.m_237110_("mod.velvarix.help_head", Moderation.title(level))
                .m_130940_(ChatFormatting.GOLD), false);
        // Each row pairs a minimum level, stored as text and parsed on every run, with a
        // translation key. A level-2 user sees nine rows: six level-1 rows and three level-2 rows.
        // Only level 3 and above also sees the perm row.
        String[][] lines = {
                {"1", "mod.velvarix.help.mute"},
                {"1", "mod.velvarix.help.unmute"},
                {"1", "mod.velvarix.help.warn"},
                {"1", "mod.velvarix.help.history"},
                {"1", "mod.velvarix.help.reports"},
                {"1", "mod.velvarix.help.sc"},
                {"2", "mod.velvarix.help.kick"},
                {"2", "mod.velvarix.help.ban"},
                {"2", "mod.velvarix.help.unban"},
                {"3", "mod.velvarix.help.perm"},
        };
        for (String[] line : lines) {
            if (level >= Integer.parseInt(line[0])) {
                source.m_288197_(() -> Component.m_237115_(line[1]).m_130940_(ChatFormatting.GRAY), false);
            }
        }
        return 1;
    }
}
