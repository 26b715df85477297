package com.velvarix.net.c2s;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.saga.HarbourWork;
import com.velvarix.saga.Works;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

/**
 * Joining a harbour work by id at the location the player stands in.
 * The server checks the harbour there is freed and {@link Works} grants
 * the rewards — the client never grants anything.
 */
public class C2SHarbourWork {

    private static final int MAX_ID = 32;
    private static final double REACH = 8.0;

    private final String id;

    public C2SHarbourWork(HarbourWork work) {
        this.id = work.id();
    }

    public C2SHarbourWork(FriendlyByteBuf buf) {
        this.id = buf.m_130136_(MAX_ID);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(this.id, MAX_ID);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            FishingLocation here =
                    LocationManager.locationAt(player.m_9236_(), player.m_20183_());
            // Outside any fishing location the request is ignored.
            if (here == null) return;
            // Only a player standing at a harbour they freed may contribute.
            Level level = player.m_9236_();
            if (!(level instanceof ServerLevel server)) return;
            // Contribution needs the harbour at this exact location to be freed by this player.
            if (!FCCapabilities.get(player).hasFreedHarbour(here.id())) return;
            // An unknown work id is ignored. Works applies the contribution and any rewards.
            HarbourWork.byId(this.id).ifPresent(w ->
                    Works.contribute(player, here.id(), w));
        });
        ctx.get().setPacketHandled(true);
    }
}
