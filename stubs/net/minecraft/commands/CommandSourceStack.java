// Stand-in for the host: net.minecraft.commands.CommandSourceStack, who runs a command, where, and at what permission level.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    /**
     * The game takes this message from the permissions.requires.player translation.
     */
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel,
            String textName, MinecraftServer server, Entity entity) {
        this(source, position, level, permissionLevel, textName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel,
            String textName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** withSuppressedOutput: success and failure messages are dropped. */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(source, position, level, permissionLevel, textName, server, entity, true);
    }

    /** withPermission */
    public CommandSourceStack m_81325_(int level) {
        return new CommandSourceStack(source, position, this.level, level, textName, server, entity, silent);
    }

    /** withLevel */
    public CommandSourceStack m_81327_(ServerLevel level) {
        // The game scales x and z by the two dimensions' coordinate scale; here the position is
        // kept.
        return new CommandSourceStack(source, position, level, permissionLevel, textName, server, entity, silent);
    }

    /** withPosition */
    public CommandSourceStack m_81348_(Vec3 position) {
        return new CommandSourceStack(source, position, level, permissionLevel, textName, server, entity, silent);
    }

    @Override
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** The names of the players online. */
    @Override
    public Collection<String> m_5982_() {
        List<String> names = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) names.add(p.m_36316_().getName());
        return names;
    }

    public String m_81368_() { return textName; }
    public Vec3 m_81371_() { return position; }
    public ServerLevel m_81372_() { return level; }
    public MinecraftServer m_81377_() { return server; }
    public Entity m_81373_() { return entity; }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw NOT_PLAYER.create();
    }

    /** getPlayer: the player running this, or null. */
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /** sendSystemMessage: always delivered, silent or not. */
    public void m_243053_(Component message) {
        if (entity instanceof ServerPlayer player) player.m_213846_(message);
        else source.m_213846_(message);
    }

    /** sendSuccess; with broadcast, other operators online see "[name: text]" in grey italics. */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        if (silent) return;
        Component text = message.get();
        source.m_213846_(text);
        // No sendCommandFeedback or logAdminCommands game rule is checked here, and the server
        // console gets no copy.
        if (broadcast && server != null) {
            // The game builds this from the chat.type.admin translation; here it is flattened into
            // literal text.
            Component note = Component.m_237113_("[" + textName + ": " + text.getString() + "]")
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                // The game picks operators from the op list rather than by permission level.
                if (p != entity && p.m_20310_(2)) p.m_213846_(note);
            }
        }
    }

    /** sendFailure: the message in red. */
    public void m_81352_(Component message) {
        if (silent) return;
        source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
}
