// Stand-in for the host: picks the players a client-bound message goes to.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> List.of(p), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> tracking(e, true), NetworkDirection.PLAY_TO_CLIENT);

    private final Function<T, List<ServerPlayer>> players;
    private final NetworkDirection direction;

    private PacketDistributor(Function<T, List<ServerPlayer>> players, NetworkDirection direction) {
        this.players = players;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> players.apply(input.get()), direction);
    }

    /** Players in the entity's level within the server's view distance (in chunks) of it. */
    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        if (self && entity instanceof ServerPlayer sp) out.add(sp);
        if (!(entity.m_9236_() instanceof ServerLevel level)) return out;
        MinecraftServer server = level.m_7654_();
        // Unlike Forge, which sends through the chunk map's tracking of the entity, this stub
        // takes a square of view distance times 16 blocks on X and Z, ignoring height and the
        // entity type's tracking range; with no server it uses 10 chunks, so 160 blocks.
        int range = (server == null ? 10 : server.m_6846_().m_11312_()) * 16;
        for (ServerPlayer p : level.m_6907_()) {
            if (p == entity) continue;
            if (Math.abs(p.m_20185_() - entity.m_20185_()) <= range && Math.abs(p.m_20189_() - entity.m_20189_()) <= range) out.add(p);
        }
        return out;
    }

    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;
        private final NetworkDirection direction;

        PacketTarget(Supplier<List<ServerPlayer>> players, NetworkDirection direction) {
            this.players = players;
            this.direction = direction;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The players a client-bound message goes to. */
        public List<ServerPlayer> players() {
            return players.get();
        }
    }
}
