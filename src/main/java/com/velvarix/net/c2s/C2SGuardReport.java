package com.velvarix.net.c2s;

import com.velvarix.guard.FishGuard;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-side guard evidence pushed to the server and handed to
 * {@link FishGuard#onNativeViolation}. Only the first five reports per
 * player are passed on.
 */
public class C2SGuardReport {

    private final String code;
    private final String detail;

    public C2SGuardReport(String code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    public C2SGuardReport(FriendlyByteBuf buf) {
        // The reader caps are 64 chars for the code and 256 chars for the detail.
        this.code = buf.m_130136_(64);
        this.detail = buf.m_130136_(256);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(this.code, 64);
        buf.m_130072_(this.detail, 256);
    }

    /** Reports received per player. */
    private static final Map<UUID, Integer> counts =
            new ConcurrentHashMap<>();

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // merge increments atomically. The count keeps rising past five, so later reports stay
            // ignored.
            int count = counts.merge(player.m_20148_(), 1, Integer::sum);
            if (count > 5) return; // ignore reports past the fifth
            FishGuard.onNativeViolation(player, this.code, this.detail);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Until this runs for a uuid, that player's count is kept and reports past the fifth stay
     * dropped.
     */
    public static void clearPlayer(UUID uuid) { counts.remove(uuid); }
}
