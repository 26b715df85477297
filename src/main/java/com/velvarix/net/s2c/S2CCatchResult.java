/*
 * Reports one catch to the client: the species id, weight, quality, value, three flags and a
 * copies count. The buffer constructor reads the eight fields in exactly the order encode writes
 * them, and handle passes the result to ClientPacketHandler.handleCatch on the client main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the details of a catch. */
public class S2CCatchResult {

    public final ResourceLocation species;
    public final float weight;
    public final int quality;
    public final int value;
    public final boolean newSpecies;
    public final boolean newRecord;
    public final boolean treasure;
    public final int copies;

    public S2CCatchResult(ResourceLocation species, float weight, int quality,
                          int value, boolean newSpecies, boolean newRecord,
                          boolean treasure, int copies) {
        this.species = species; this.weight = weight; this.quality = quality;
        this.value = value;
        this.newSpecies = newSpecies; this.newRecord = newRecord;
        this.treasure = treasure; this.copies = copies;
    }

    public S2CCatchResult(FriendlyByteBuf buf) {
        this.species = buf.m_130281_();
        // weight is sent as a raw float, so a fractional weight arrives unchanged.
        this.weight = buf.readFloat();
        this.quality = buf.m_130242_();
        this.value = buf.m_130242_();
        // The three flags are read in the order newSpecies, newRecord, treasure. Swapping two of
        // them on one side would swap their meanings on the other side without any decoding error.
        this.newSpecies = buf.readBoolean();
        this.newRecord = buf.readBoolean();
        this.treasure = buf.readBoolean();
        this.copies = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(species);
        buf.writeFloat(weight);
        buf.m_130130_(quality);
        buf.m_130130_(value);
        buf.writeBoolean(newSpecies);
        buf.writeBoolean(newRecord);
        buf.writeBoolean(treasure);
        // copies is written last, after the three flags, matching the final read in the buffer
        // constructor.
        buf.m_130130_(copies);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleCatch(this)));
        ctx.get().setPacketHandled(true);
    }
}
