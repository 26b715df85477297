// Stand-in for the host: net.minecraft.commands.arguments.selector.EntitySelector, a parsed name, UUID or @-selector resolved against the server.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    public static final SimpleCommandExceptionType NO_PLAYERS =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    public static final SimpleCommandExceptionType NOT_ALLOWED =
            new SimpleCommandExceptionType(new LiteralMessage("Selector not allowed"));

    /** kind: 'p', 'a', 'r', 's' for a selector, 0 for a name or UUID. */
    private final char kind;
    private final String name;
    private final UUID uuid;

    public EntitySelector(char kind, String name, UUID uuid) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
    }

    public boolean usesSelector() { return kind != 0; }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector() && !source.m_6761_(2)) throw NOT_ALLOWED.create();
        List<ServerPlayer> online = source.m_81377_().m_6846_().m_11314_();
        List<ServerPlayer> out = new ArrayList<>();
        switch (kind) {
            case 0 -> {
                ServerPlayer p = uuid != null ? source.m_81377_().m_6846_().m_11259_(uuid)
                        : source.m_81377_().m_6846_().m_11255_(name);
                if (p != null) out.add(p);
            }
            case 's' -> {
                if (source.m_81373_() instanceof ServerPlayer p) out.add(p);
            }
            // 'e' yields every online player, unlike Minecraft, where @e matches entities of any
            // type.
            case 'a', 'e' -> out.addAll(online);
            case 'r' -> {
                if (!online.isEmpty()) out.add(online.get(new java.util.Random().nextInt(online.size())));
            }
            default -> {
                ServerPlayer nearest = null;
                double best = Double.MAX_VALUE;
                for (ServerPlayer p : online) {
                    if (p.m_9236_() != source.m_81372_()) continue;
                    double d = p.m_20238_(source.m_81371_());
                    if (d < best) {
                        best = d;
                        nearest = p;
                    }
                }
                if (nearest != null) out.add(nearest);
            }
        }
        return out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw NO_PLAYERS.create();
        return found.get(0);
    }
}
