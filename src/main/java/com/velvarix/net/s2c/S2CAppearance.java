/*
 * Sends one player's appearance to the client and attaches the owned cosmetic keys only when the
 * update is for the receiver. encode writes the uuid, the appearance, the self flag and, when self
 * is set, a counted list of keys. The buffer constructor reads the same sequence, and handle
 * passes the packet to ClientPacketHandler.handleAppearance on the client main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientPacketHandler;
import com.velvarix.cosmetic.Appearance;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: one player's appearance. */
public class S2CAppearance {

    public final UUID player;
    public final Appearance appearance;
    /** True when this update is for the receiving client itself. */
    public final boolean self;
    /** Owned cosmetic keys — filled only on self updates. */
    public final java.util.Set<String> owned;

    public S2CAppearance(UUID player, Appearance appearance, boolean self,
                         java.util.Set<String> owned) {
        this.player = player;
        this.appearance = appearance;
        this.self = self;
        this.owned = owned;
    }

    public S2CAppearance(FriendlyByteBuf buf) {
        this.player = buf.m_130259_();
        this.appearance = Appearance.fromNetwork(buf);
        this.self = buf.readBoolean();
        // After decoding, owned is a non-null set that is left empty for updates about other
        // players.
        this.owned = new java.util.LinkedHashSet<>();
        // The key list is on the wire only when self is true, so the flag has to be read before
        // deciding whether to read it.
        if (this.self) {
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                owned.add(buf.m_130277_());
            }
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        appearance.toNetwork(buf);
        buf.writeBoolean(self);
        // When self is false nothing follows the flag, so encode does not touch owned in that
        // case.
        if (self) {
            buf.m_130130_(owned.size());
            owned.forEach(buf::m_130070_);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleAppearance(this)));
        ctx.get().setPacketHandled(true);
    }
}
