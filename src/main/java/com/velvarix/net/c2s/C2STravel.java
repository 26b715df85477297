package com.velvarix.net.c2s;

import com.velvarix.location.LocationManager;
import com.velvarix.server.Departure;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: travel to a location, checked by {@link LocationManager}.
 */
public class C2STravel {

    private final ResourceLocation locationId;

    public C2STravel(ResourceLocation locationId) {
        this.locationId = locationId;
    }

    public C2STravel(FriendlyByteBuf buf) {
        this.locationId = buf.m_130281_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(locationId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // The helm is travelled to at once, without a departure.
            if (LocationManager.HELM.equals(locationId)) {
                LocationManager.travel(player, locationId);
                return;
            }
            // Don't start a departure for a trip the precheck already refuses.
            if (LocationManager.precheck(player, locationId) != LocationManager.TravelResult.OK) return;
            // Travel once the departure completes.
            Departure.request(player, LocationManager.destinationKey(locationId),
                    () -> LocationManager.travel(player, locationId));
        });
        ctx.get().setPacketHandled(true);
    }
}
