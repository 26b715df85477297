/*
 * Builds, on the server, a per-player summary of every fishing location's saga state and the
 * threat's anger, sends it over the network and hands it to the client's story view. The client
 * sends an Ask. Its handler builds the summary with of on the server thread and sends it back to
 * that player. The client decodes it and passes it to ClientStory.take on its main thread. The
 * reading constructor must read fields in exactly the order encode writes them.
 */
package com.velvarix.net.s2c;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientStory;
import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Shards;
import com.velvarix.net.FCNetwork;
import com.velvarix.saga.Archipelago;
import com.velvarix.saga.Exploration;
import com.velvarix.saga.HarbourWork;
import com.velvarix.saga.Threat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The saga per isle: which isles are freed or landed on, camps cleared, harbour works and finds,
 * plus the threat's anger. {@link Ask} is the client's request for it.
 */
public class S2CStory {

    /**
     * camps is clamped to campsTotal when built, and warden also reads true once the isle is
     * freed.
     */
    public record Isle(ResourceLocation id, boolean freed,
                       int camps, int campsTotal, boolean warden,
                       int works, int worksTotal,
                       int finds, int findsTotal, boolean landed) {}

    public final List<Isle> isles;
    /** The threat's anger times 100, rounded. */
    public final int anger;

    public S2CStory(List<Isle> isles, int anger) {
        this.isles = isles;
        this.anger = anger;
    }

    /** The server's telling of the saga, from where this player stands. */
    public static S2CStory of(ServerPlayer player) {
        List<Isle> out = new ArrayList<>();
        // The ocean level is used for exploration and anger when it exists; otherwise the player's
        // own level stands in.
        ServerLevel overworld = player.f_8924_.m_129880_(LocationManager.OCEAN);
        ServerLevel any = overworld != null ? overworld : player.m_284548_();
        Archipelago arch = Archipelago.get(player.f_8924_);
        Exploration ex = Exploration.get(any);
        PlayerProgress pg = FCCapabilities.get(player);
        // The shard only picks which copy of an isle's holding and freed state is read; spots,
        // finds and landing still use the plain id.
        int shard = Shards.forPlayer(player);
        for (FishingLocation loc : VelvaRixData.sortedLocations()) {
            ResourceLocation id = loc.id();
            // The isle's holding is kept under the player's own copy of it.
            ResourceLocation copy = Shards.idOf(id, shard);
            Archipelago.Holding hold = arch.holding(copy);
            int camps = Threat.camps(loc);
            // findsTotal is the spot count, and finds counts the spot indexes whose key the player
            // holds, so an isle with no spots shows 0 of 0.
            int spots = ex.spotsOf(id).size();
            int finds = 0;
            for (int i = 0; i < spots; i++) if (pg.hasFind(Exploration.key(id, i))) finds++;
            // With 5 camps cleared on a 3-camp isle, the client sees 3 of 3.
            out.add(new Isle(id, arch.isFreed(copy),
                    Math.min(camps, hold.campsCleared()), camps,
                    hold.wardenDown() || arch.isFreed(copy),
                    hold.works().size(), HarbourWork.values().length,
                    finds, spots, pg.hasLanded(id)));
        }
        // Anger is scaled by 100 and rounded, so 0.374 is sent as 37.
        return new S2CStory(out, Math.round(Threat.anger(any) * 100));
    }

    public S2CStory(FriendlyByteBuf buf) {
        // The count is capped at 64, so the list is never sized beyond that.
        int n = Math.min(64, buf.m_130242_());
        isles = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Arguments are evaluated left to right, which matches the order encode writes each
            // isle's fields.
            isles.add(new Isle(buf.m_130281_(), buf.readBoolean(),
                    buf.m_130242_(), buf.m_130242_(), buf.readBoolean(),
                    buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), buf.readBoolean()));
        }
        anger = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(isles.size());
        for (Isle i : isles) {
            buf.m_130085_(i.id);
            buf.writeBoolean(i.freed);
            buf.m_130130_(i.camps); buf.m_130130_(i.campsTotal); buf.writeBoolean(i.warden);
            buf.m_130130_(i.works); buf.m_130130_(i.worksTotal);
            buf.m_130130_(i.finds); buf.m_130130_(i.findsTotal); buf.writeBoolean(i.landed);
        }
        buf.m_130130_(anger);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The work is queued for the main thread, and the client call runs only on a client
        // distribution, so a server never touches ClientStory.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientStory.take(this)));
        ctx.get().setPacketHandled(true);
    }

    /** The client's request for the picture; answered by the server. */
    public static class Ask {
        /**
         * Ask carries no data, so its codec reads and writes nothing.
         */
        public Ask() {}
        public Ask(FriendlyByteBuf buf) {}
        public void encode(FriendlyByteBuf buf) {}

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // The sender is null when the packet didn't come from a player, and then no reply
                // is sent.
                ServerPlayer player = ctx.get().getSender();
                if (player != null) FCNetwork.toPlayer(player, S2CStory.of(player));
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
