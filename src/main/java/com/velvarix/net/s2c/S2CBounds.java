package com.velvarix.net.s2c;

import com.velvarix.client.weather.EdgeMist;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the centre and radius of the player's play area, for the mist at its edge. A
 * radius of 0 means there are no bounds.
 */
public class S2CBounds {

    public final double x;
    public final double z;
    public final double radius;

    public S2CBounds(double x, double z, double radius) {
        this.x = x;
        this.z = z;
        this.radius = radius;
    }

    /**
     * Read in the order encode writes: x, z, radius. Changing one side alone misreads every field.
     */
    public S2CBounds(FriendlyByteBuf buf) {
        this.x = buf.readDouble();
        this.z = buf.readDouble();
        this.radius = buf.readDouble();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(this.x);
        buf.writeDouble(this.z);
        buf.writeDouble(this.radius);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> EdgeMist.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
