package com.velvarix.social;

import com.velvarix.VelvaRix;
import com.velvarix.command.ModCommand;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Private messages you can actually keep reading.
 *
 * Replaces the vanilla {@code /msg}, {@code /tell} and {@code /w} with a styled whisper, adds aliases for it, and
 * {@code /r} to answer whoever last whispered with you.
 */
public final class Whispers {

    /** Who most recently spoke to whom, so {@code /r} knows who to answer. */
    private static final Map<UUID, UUID> LAST = new ConcurrentHashMap<>();

    /** The separator between the label and what was said. */
    private static final int SURF = 0xFF4A6E82;
    /** A name you can follow back. */
    private static final int ACCENT = 0xFFB79CF0;
    /** What was actually said. */
    private static final int BODY = 0xFFD9CCF5;
    /** The whisper label in front. */
    private static final int TAG_COLOUR = 0xFF9C88C8;

    private Whispers() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String vanilla : new String[] { "msg", "tell", "w" }) {
            // Vanilla literals are removed first; registering the same name would otherwise merge
            // into the old node and keep its children.
            drop(dispatcher, vanilla);
        }

        LiteralCommandNode<CommandSourceStack> msg = dispatcher.register(Commands.m_82127_("msg")
                /* A bare /msg is someone wanting to talk and not knowing how yet. */
                .executes(ctx -> ModCommand.usage(ctx, "msg"))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> ModCommand.usage(ctx, "msg"))
                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                .executes(Whispers::whisper))));
        for (String alias : new String[] { "w", "tell", "m", "pm", "dm", "whisper", "message", "t" }) {
            // Redirects reuse the /msg tree, so every alias takes the same player and text
            // arguments.
            dispatcher.register(Commands.m_82127_(alias).redirect(msg));
        }

        LiteralCommandNode<CommandSourceStack> reply = dispatcher.register(Commands.m_82127_("r")
                .executes(ctx -> ModCommand.usage(ctx, "r"))
                .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                        .executes(Whispers::reply)));
        // /reply shares /r's argument tree, including the bare-usage case.
        dispatcher.register(Commands.m_82127_("reply").redirect(reply));
    }

    /**
     * A command is held in several name maps of the root node, so removing a vanilla literal means taking it out
     * of each of them.
     */
    private static void drop(CommandDispatcher<CommandSourceStack> dispatcher, String name) {
        RootCommandNode<CommandSourceStack> root = dispatcher.getRoot();
        // Each map is tried on its own, so a failure in one still leaves the others cleared and
        // logged.
        for (String field : new String[] { "children", "literals", "arguments" }) {
            try {
                Field f = CommandNode.class.getDeclaredField(field);
                // These fields are private to Brigadier's CommandNode; without access the removal
                // throws and is only logged.
                f.setAccessible(true);
                ((Map<?, ?>) f.get(root)).remove(name);
            } catch (ReflectiveOperationException | RuntimeException e) {
                VelvaRix.LOGGER.warn("[VelvaRix] could not replace vanilla /{}: {}", name, e.toString());
            }
        }
    }

    // ------------------------------------------------------------------------------------------ execution

    private static int whisper(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer from = ctx.getSource().m_81375_();
        ServerPlayer to = EntityArgument.m_91474_(ctx, "player");
        return send(from, to, StringArgumentType.getString(ctx, "text"));
    }

    private static int reply(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer from = ctx.getSource().m_81375_();
        UUID last = LAST.get(from.m_20148_());
        // A partner who has logged off resolves to null and is treated as nobody to answer.
        ServerPlayer to = last == null ? null : from.f_8924_.m_6846_().m_11259_(last);
        if (to == null) {
            from.m_213846_(Component.m_237115_("chat.velvarix.nobody_to_reply").m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        return send(from, to, StringArgumentType.getString(ctx, "text"));
    }

    private static int send(ServerPlayer from, ServerPlayer to, String text) {
        String body = text.trim();
        // Blank or whitespace-only text sends nothing and reports 0 to the command.
        if (body.isEmpty()) return 0;

        /* A muted player's whispers reach staff only. */
        if (Moderation.muted(from.m_20148_()) != null && !Moderation.staff(to)) {
            ChatRouter.tellMuted(from);
            return 0;
        }

        /* Whispering yourself is just talking to a wall. */
        if (from == to) {
            from.m_213846_(Component.m_237115_("chat.velvarix.whisper_self").m_130940_(ChatFormatting.GRAY));
            return 0;
        }

        from.m_213846_(line("chat.velvarix.whisper_to", to, from, body));
        to.m_213846_(line("chat.velvarix.whisper_from", from, from, body));

        /* A quiet sound for each side. */
        from.m_6330_(SoundEvents.f_144245_, SoundSource.PLAYERS, 0.3F, 1.9F);
        to.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.5F, 1.7F);

        // Both sides point at each other, so either can /r; a later whisper with anyone else
        // replaces it.
        LAST.put(from.m_20148_(), to.m_20148_());
        LAST.put(to.m_20148_(), from.m_20148_());
        return 1;
    }

    /**
     * {@code [whisper label with rank prefix and Name]: the message}
     *
     * Clicking the line drops a {@code /msg} to that player into chat for the next whisper.
     */
    private static Component line(String key, ServerPlayer who, ServerPlayer speaker, String body) {
        // The clickable /msg uses the name of who, so the link always points at the other party.
        String name = who.m_36316_().getName();
        /* The rank prefix keeps its own colours; only the name is tinted. */
        Component tag = Component.m_237119_()
                .m_7220_(Ranks.prefix(who))
                .m_7220_(Component.m_237113_(name).m_130938_(s -> s.m_178520_(ACCENT)));
        return Component.m_237119_()
                .m_7220_(Component.m_237110_(key, tag).m_130938_(s -> s.m_178520_(TAG_COLOUR)))
                .m_7220_(Component.m_237113_(": ").m_130938_(s -> s.m_178520_(SURF)))
                .m_7220_(Component.m_237113_(body).m_130938_(s -> s.m_178520_(BODY)))
                .m_130938_(s -> s
                        .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/msg " + name + " "))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237110_("chat.velvarix.whisper_hover", name))));
    }

    /**
     * Drops every reply link to or from a player.
     */
    public static void forget(UUID uuid) {
        LAST.remove(uuid);
        // Also clears entries pointing at this player, so nobody's /r still aims at them.
        LAST.values().removeIf(uuid::equals);
    }
}
