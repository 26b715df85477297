/*
 * Copies the full set of fish species and fishing locations to the client, together with whether
 * hunger applies. ClientPacketHandler.handleContent receives it on the main thread. current copies
 * both lists into new ones, so later additions to or removals from the data leave a built packet
 * unchanged. Each species and location writes and reads itself, and encode and the reading
 * constructor walk them in the same order.
 */
package com.velvarix.net.s2c;

import com.velvarix.FCConfig;
import com.velvarix.client.ClientPacketHandler;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishSpecies;
import com.velvarix.location.FishingLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class S2CSyncContent {
    private final List<FishSpecies> species;
    private final List<FishingLocation> locations;
    private final boolean hunger;

    private S2CSyncContent(List<FishSpecies> species, List<FishingLocation> locations, boolean hunger) {
        this.species = species;
        this.locations = locations;
        this.hunger = hunger;
    }

    /**
     * hunger is the opposite of the noHunger config value, read when the packet is built.
     */
    public static S2CSyncContent current() {
        return new S2CSyncContent(new ArrayList<>(VelvaRixData.allSpecies()),
                new ArrayList<>(VelvaRixData.allLocations()),
                !FCConfig.COMMON.noHunger.get());
    }

    public boolean hunger() {
        return hunger;
    }

    public S2CSyncContent(FriendlyByteBuf buf) {
        // The counts are used as sent. Each element's fromNetwork must consume exactly what its
        // toNetwork wrote, or every later field shifts.
        int count = buf.m_130242_();
        species = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            species.add(FishSpecies.fromNetwork(buf));
        }
        count = buf.m_130242_();
        locations = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            locations.add(FishingLocation.fromNetwork(buf));
        }
        // hunger is the last field, after both lists.
        hunger = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(species.size());
        species.forEach(s -> s.toNetwork(buf));
        buf.m_130130_(locations.size());
        locations.forEach(l -> l.toNetwork(buf));
        buf.writeBoolean(hunger);
    }

    public List<FishSpecies> species() {
        return species;
    }

    public List<FishingLocation> locations() {
        return locations;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleContent(this)));
        ctx.get().setPacketHandled(true);
    }
}
