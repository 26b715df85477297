/*
 * Carries one entity's parry state to the client. The four values are written and read in the
 * order entityId, raised, stamina, exhausted, and handle forwards them unchanged to
 * ClientParry.receive on the client's main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientParry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the parry state of {@code entityId}: whether the guard
 * is {@code raised}, its stamina and whether it is exhausted.
 */
public class S2CParry {

    /**
     * These fields are private and only handle reads them, so their values reach the client solely
     * through ClientParry.receive.
     */
    private final int entityId;
    private final boolean raised;
    private final float stamina;
    private final boolean exhausted;

    public S2CParry(int entityId, boolean raised, float stamina, boolean exhausted) {
        this.entityId = entityId;
        this.raised = raised;
        this.stamina = stamina;
        this.exhausted = exhausted;
    }

    public S2CParry(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.raised = buf.readBoolean();
        this.stamina = buf.readFloat();
        this.exhausted = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.entityId);
        buf.writeBoolean(this.raised);
        buf.writeFloat(this.stamina);
        buf.writeBoolean(this.exhausted);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> ClientParry.receive(
                this.entityId, this.raised,
                this.stamina, this.exhausted)));
        ctx.get().setPacketHandled(true);
    }
}
