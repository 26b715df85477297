package com.velvarix.client;

import com.velvarix.net.s2c.S2CRanks;
import com.velvarix.social.Rank;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side copy of the server's rank registry: each player's rank and pass flag.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientRanks {

    /** What the server knows about one player. */
    public record Entry(Rank rank, boolean pass) {}

    /** Anyone not in the registry is just an angler. */
    private static final Entry ANGLER = new Entry(Rank.PLAYER, false);

    /**
     * Concurrent map, so renderers can read while a packet is applied.
     */
    private static final Map<UUID, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static volatile int version;

    private ClientRanks() {}

    public static void accept(final S2CRanks packet) {
        // A replace packet starts from an empty registry; otherwise entries merge over what is
        // held.
        if (packet.replace()) {
            ENTRIES.clear();
        }
        packet.entries().forEach((id, e) -> ENTRIES.put(id, new Entry(Rank.byId(e.rank()), e.pass())));
        // Raised after the entries are written, so a reader that sees the new version also sees
        // the new data.
        version++;
    }

    /** The server's record of {@code player}. */
    public static Entry get(final UUID player) {
        return ENTRIES.getOrDefault(player, ANGLER);
    }

    /** Whether {@code player} carries any staff rank at all. */
    public static boolean staff(final UUID player) {
        // Relies on the enum order: every rank declared at or after HELPER counts as staff.
        return get(player).rank().ordinal() >= Rank.HELPER.ordinal();
    }

    /** Bumped on every update so renderers can cache their text. */
    public static int version() {
        return version;
    }

    public static void clear() {
        ENTRIES.clear();
        version++;
    }
}
