/*
 * Asks the client to open an islander screen for a given role and harbour. The role is sent as its
 * ordinal, followed by the harbour id, and handle passes the packet to
 * ClientPacketHandler.openIslander on the main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientPacketHandler;
import com.velvarix.entity.tide.IslanderEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: open the screen for this islander, with the role to
 * show and the harbour it belongs to.
 */
public class S2COpenIslander {

    public final IslanderEntity.Role role;
    public final ResourceLocation harbour;

    public S2COpenIslander(IslanderEntity.Role role,
            ResourceLocation harbour) {
        this.role = role;
        this.harbour = harbour;
    }

    public S2COpenIslander(FriendlyByteBuf buf) {
        // The role is rebuilt from its ordinal through Role.byOrdinal, so both sides must list the
        // Role constants in the same order; reordering them would make a sent role decode as a
        // different one.
        this.role = IslanderEntity.Role.byOrdinal(buf.m_130242_());
        this.harbour = buf.m_130281_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.role.ordinal());
        buf.m_130085_(this.harbour);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT, () -> () -> ClientPacketHandler.openIslander(this)));
        ctx.get().setPacketHandled(true);
    }
}
