package com.velvarix.net.c2s;

import com.velvarix.fishing.Diving;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A diver's catch attempt: the species, whether the client reports it {@code caught}, and
 * how many misses it took (sent clamped to 0–9). The server decides the outcome.
 */
public class C2SDiveCatch {
    private final ResourceLocation species;
    /**
     * This is only the client's claim; Diving.tryCatch decides the outcome.
     */
    private final boolean caught;
    private final int misses;

    public C2SDiveCatch(ResourceLocation species, boolean caught, int misses) {
        this.species = species;
        this.caught = caught;
        this.misses = misses;
    }

    public C2SDiveCatch(FriendlyByteBuf buf) {
        this.species = buf.m_130281_();
        this.caught = buf.readBoolean();
        // Read back as a signed byte; encode clamps to 0 to 9, but a forged packet could still
        // send any byte from -128 to 127.
        this.misses = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(species);
        buf.writeBoolean(caught);
        // Clamps on the sending side, so 12 misses go out as 9 and -1 goes out as 0.
        buf.writeByte(Math.max(0, Math.min(9, misses)));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) Diving.tryCatch(sp, species, caught, misses);
        });
        ctx.get().setPacketHandled(true);
    }
}
