package com.velvarix.net.s2c;

import com.velvarix.client.ClientDeathReport;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: why the player died, handed to {@link ClientDeathReport}.
 *
 * {@code cause} is the death message, {@code damage} the final hit's damage,
 * {@code killer} the killer's name or empty, and {@code island} and
 * {@code open} two flags the client shows alongside.
 */
public class S2CDeathReport {

    public final Component cause;
    public final float damage;
    public final Component killer;
    public final boolean island, open;

    public S2CDeathReport(Component cause, float damage, Component killer,
                          boolean island, boolean open) {
        this.cause = cause;
        this.damage = damage;
        this.killer = killer;
        this.island = island;
        this.open = open;
    }

    /**
     * Reads fields in exactly the order encode writes them; any change to one side must be
     * mirrored in the other.
     */
    public S2CDeathReport(FriendlyByteBuf buf) {
        this.cause = buf.m_130238_();
        this.damage = buf.readFloat();
        // A false flag means no killer was sent, so an empty component stands in and the client
        // always gets a non-null killer.
        this.killer = buf.readBoolean() ? buf.m_130238_() : Component.m_237119_();
        this.island = buf.readBoolean();
        this.open = buf.readBoolean();
    }

    /**
     * A killer whose text renders empty is not written at all, so the decoder sees only the false
     * flag.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130083_(cause);
        buf.writeFloat(damage);
        // The killer is only sent when it has a visible name.
        boolean named = !killer.getString().isEmpty();
        buf.writeBoolean(named);
        if (named) buf.m_130083_(killer);
        buf.writeBoolean(island);
        buf.writeBoolean(open);
    }

    /**
     * Decoding runs on the network thread; the client-side handling is queued onto the main thread
     * and only runs on the client dist.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientDeathReport.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
