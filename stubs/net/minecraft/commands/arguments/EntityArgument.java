// Stand-in for the host: net.minecraft.commands.arguments.EntityArgument, a player named by name, UUID or @p/@r/@s/@a.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final SimpleCommandExceptionType TOO_MANY = new SimpleCommandExceptionType(
            new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    private static final SimpleCommandExceptionType ONLY_PLAYERS = new SimpleCommandExceptionType(
            new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
    private static final SimpleCommandExceptionType INVALID =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    private static final SimpleCommandExceptionType MISSING =
            new SimpleCommandExceptionType(new LiteralMessage("Missing selector type"));
    private static final DynamicCommandExceptionType UNKNOWN =
            new DynamicCommandExceptionType(t -> new LiteralMessage("Unknown selector type '" + t + "'"));

    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    /** player(): exactly one player. */
    public static EntityArgument m_91466_() {
        return new EntityArgument(true);
    }

    /** players(): any number of players. */
    public static EntityArgument m_91470_() {
        return new EntityArgument(false);
    }

    /** getPlayers: at least one. */
    public static java.util.Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw EntitySelector.NO_PLAYERS.create();
        return found;
    }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw MISSING.createWithContext(reader);
            char kind = reader.read();
            if ("prsae".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw UNKNOWN.createWithContext(reader, "@" + kind);
            }
            // players() here accepts @e, which the game rejects because it allows non-players.
            if (single && (kind == 'a' || kind == 'e')) {
                reader.setCursor(start);
                throw (kind == 'e' ? ONLY_PLAYERS : TOO_MANY).createWithContext(reader);
            }
            return new EntitySelector(kind, null, null);
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            return new EntitySelector((char) 0, null, UUID.fromString(text));
        } catch (IllegalArgumentException notUuid) {
            if (text.isEmpty() || text.length() > 16) {
                reader.setCursor(start);
                throw INVALID.createWithContext(reader);
            }
            return new EntitySelector((char) 0, text, null);
        }
    }
}
