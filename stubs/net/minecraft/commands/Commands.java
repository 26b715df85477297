// Stand-in for the host: net.minecraft.commands.Commands, the server's command dispatcher and how a typed line is run.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    /** Which server kind a command set is for; handed to RegisterCommandsEvent. */
    public enum CommandSelection { DEDICATED }

    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        VanillaCommands.register(dispatcher);
    }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /** sendCommands: the tree only feeds a client's completion, which the stand-in's client does not ask for. */
    public void m_82095_(ServerPlayer player) {
    }

    /** The contract's name for m_230957_. */
    public int performPrefixedCommand(CommandSourceStack source, String line) {
        return m_230957_(source, line);
    }

    /**
     * performPrefixedCommand: drops a leading '/', parses, lets CommandEvent listeners see (and cancel or
     * replace) the parse, runs it, and reports an error to the source as the game does.
     */
    public int m_230957_(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            ParseResults<CommandSourceStack> parse = dispatcher.parse(command, source);
            CommandEvent event = new CommandEvent(parse);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                Throwable thrown = event.getException();
                if (thrown instanceof Exception e) throw e;
                if (thrown instanceof Error e) throw e;
                return 1;
            }
            return dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            source.m_81352_(toComponent(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) source.m_81352_(context(e.getInput(), e.getCursor(), command));
            return 0;
        } catch (Exception e) {
            LOGGER.error("'/{}' threw an exception", command, e);
            // The game attaches a hover showing the exception's message; this stub sends plain
            // text.
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            return 0;
        }
    }

    private static Component toComponent(Message message) {
        return message instanceof Component c ? c : Component.m_237113_(message.getString());
    }

    /** Up to ten characters before the error, the rest red and underlined, then "<--[HERE]". */
    private static Component context(String input, int cursor, String command) {
        int at = Math.min(input.length(), cursor);
        MutableComponent line = Component.m_237119_().m_130940_(ChatFormatting.GRAY)
                .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/" + command)));
        if (at > 10) line.m_7220_(Component.m_237113_("..."));
        line.m_7220_(Component.m_237113_(input.substring(Math.max(0, at - 10), at)));
        if (at < input.length()) {
            line.m_7220_(Component.m_237113_(input.substring(at)).m_130944_(ChatFormatting.RED, ChatFormatting.UNDERLINE));
        }
        line.m_7220_(Component.m_237113_("<--[HERE]").m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC));
        return line;
    }
}
