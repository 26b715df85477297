package com.velvarix.server;

import com.velvarix.VelvaRix;
import com.velvarix.server.site.SiteBridge;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.UserWhiteList;
import net.minecraft.server.players.UserWhiteListEntry;

/**
 * {@code whitelist} — управление вайтлистом сервера.
 *
 * <p>При добавлении ник сначала проверяется на сайте, если сайт подключён, и
 * лишь затем попадает во {@link UserWhiteList}.
 *
 * <p>Все субкоманды, кроме {@code add}, не трогают сеть и работают одинаково
 * на любой сборке.
 */
public final class SiteWhitelist {

    private SiteWhitelist() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("whitelist")
            .then(Commands.m_82127_("add")
                .then(Commands.m_82129_("nick", StringArgumentType.word())
                    .executes(c -> add(c, StringArgumentType.getString(c, "nick")))))
            .then(Commands.m_82127_("remove")
                .then(Commands.m_82129_("nick", StringArgumentType.word())
                    // подсказки — имена из вайтлиста
                    .suggests((c, b) -> {
                        for (String n : c.getSource().m_81377_().m_6846_().m_11306_()) b.suggest(n);
                        return b.buildFuture();
                    })
                    .executes(c -> remove(c, StringArgumentType.getString(c, "nick")))))
            .then(Commands.m_82127_("list").executes(SiteWhitelist::list))
            .then(Commands.m_82127_("on").executes(c -> toggle(c, true)))
            .then(Commands.m_82127_("off").executes(c -> toggle(c, false)));
    }

    /**
     * Добавить профиль во вайтлист — без сети и проверки. Возвращает
     * {@code false}, если запись уже была.
     */
    public static boolean add(MinecraftServer server, GameProfile profile) {
        UserWhiteList list = server.m_6846_().m_11305_();
        // профиль кэшируется до проверки: снятие потом ищет UUID по имени в кэше
        if (server.m_129927_() != null) server.m_129927_().m_10991_(profile);
        // A duplicate is not written a second time; the caller gets false.
        if (list.m_11453_(profile)) return false;
        list.m_11381_(new UserWhiteListEntry(profile));
        VelvaRix.LOGGER.info("[VelvaRix] whitelisted {} ({})", profile.getName(), profile.getId());
        return true;
    }

    /**
     * Снять из вайтлиста по готовому профилю и, если вайтлист включён, выгнать
     * тех, кого в нём больше нет.
     */
    public static boolean remove(MinecraftServer server, GameProfile profile) {
        UserWhiteList list = server.m_6846_().m_11305_();
        // A profile that is not listed changes nothing and nobody is kicked.
        if (!list.m_11453_(profile)) return false;
        list.m_11393_(profile);
        // выгоняет всех, кого нет в списке
        server.m_129849_(server.m_129893_());
        VelvaRix.LOGGER.info("[VelvaRix] removed {} ({}) from the whitelist", profile.getName(), profile.getId());
        return true;
    }

    private static int add(CommandContext<CommandSourceStack> c, String nick) {
        CommandSourceStack src = c.getSource();
        MinecraftServer server = src.m_81377_();

        // Проверка до запроса к сайту; действует и без сайта.
        if (!SiteBridge.validName(nick)) {
            src.m_81352_(Component.m_237113_(
                "Ник на сайте: латиница, цифры и _, от 3 до 16 знаков"));
            return 0;
        }

        if (!SiteBridge.configured()) {
            // Без сайта ник не проверить: пишем имя как введено, а UUID —
            // офлайновый из него же.
            GameProfile profile = new GameProfile(UUIDUtil.m_235879_(nick), nick);
            boolean fresh = add(server, profile);
            src.m_288197_(() -> Component.m_237113_(
                (fresh ? "В вайтлисте: " : "Уже в вайтлисте: ") + nick
                    + " (сайт не подключён, ник не проверен)").m_130940_(ChatFormatting.YELLOW), true);
            return 1;
        }

        src.m_288197_(() -> Component.m_237113_("Ищу " + nick + " на сайте…").m_130940_(ChatFormatting.GRAY), false);
        // Ответ приходит из другого потока; с сервером работаем в его потоке.
        SiteBridge.lookup(nick).whenComplete((found, err) -> server.execute(() -> {
            if (err != null) {
                // без молчаливого добавления: не знаем - значит не добавляем
                src.m_81352_(Component.m_237113_(
                    "Сайт не ответил: " + rootMessage(err) + ". Попробуйте ещё раз."));
                return;
            }
            if (found.isEmpty()) {
                src.m_81352_(Component.m_237113_(
                    "На сайте нет аккаунта " + nick + ". Пусть игрок сначала зарегистрируется."));
                return;
            }
            SiteBridge.SitePlayer sp = found.get();
            boolean fresh = add(server, new GameProfile(sp.uuid(), sp.username()));
            // A banned site account is still added; the operator only sees a warning.
            String note = sp.banned() ? ". Внимание: аккаунт на сайте заблокирован" : "";
            src.m_288197_(() -> Component.m_237113_((fresh ? "В вайтлисте: " : "Уже в вайтлисте: ") + sp.username() + note)
                .m_130940_(fresh ? ChatFormatting.GREEN : ChatFormatting.GRAY), true);
        }));
        return 1;
    }

    private static int remove(CommandContext<CommandSourceStack> c, String nick) {
        CommandSourceStack src = c.getSource();
        MinecraftServer server = src.m_81377_();

        // Имя в списке ищется без учёта регистра.
        for (String online : server.m_6846_().m_11306_()) {
            if (online.equalsIgnoreCase(nick)) {
                // UUID берётся из кэша профилей, иначе офлайновый из имени.
                UUID gone = server.m_129927_() == null ? null
                    : server.m_129927_().m_10996_(online)
                        .map(GameProfile::getId).orElse(null);
                GameProfile profile = new GameProfile(
                    gone != null ? gone : UUIDUtil.m_235879_(online), online);
                // If remove returns false, the loop carries on with the remaining names before
                // reporting the nick as absent.
                if (remove(server, profile)) {
                    src.m_288197_(() -> Component.m_237113_("Убран из вайтлиста: " + online), true);
                    return 1;
                }
            }
        }
        src.m_81352_(Component.m_237113_(nick + " нет в вайтлисте"));
        return 0;
    }

    private static int list(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().m_81377_();
        String[] names = server.m_6846_().m_11306_();
        // The name array is sorted in place; an empty list still prints the header with a count of
        // 0.
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        boolean on = server.m_6846_().m_11311_();
        c.getSource().m_288197_(() -> Component.m_237113_("Вайтлист " + (on ? "включён" : "выключен")
            + ", в списке " + names.length + ": " + String.join(", ", names)), false);
        // The command result is the number of listed names, so an empty list returns 0.
        return names.length;
    }

    private static int toggle(CommandContext<CommandSourceStack> c, boolean enable) {
        MinecraftServer server = c.getSource().m_81377_();
        server.m_6846_().m_6628_(enable);
        // при включении выгоняем тех, кого нет в списке
        if (enable) server.m_129849_(c.getSource());
        c.getSource().m_288197_(() -> Component.m_237113_(
            enable ? "Вайтлист включён: зайти могут только те, кто в списке"
                   : "Вайтлист выключен: зайти может любой с аккаунтом на сайте"), true);
        return 1;
    }

    /** Пользователю — не «java.util.concurrent…», а сообщение первопричины. */
    private static String rootMessage(Throwable err) {
        Throwable t = err;
        while (t.getCause() != null) t = t.getCause();
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }
}
