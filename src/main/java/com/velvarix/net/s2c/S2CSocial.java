/*
 * Sends the player's crew and shoal figures to the client. The sending constructor trims the name
 * list to the cap and makes an unmodifiable copy. encode writes crew, the name count, each name,
 * the two bonuses, shoal progress and seconds, and the buffer constructor reads them in that
 * order. handle queues ClientSocial.accept on the client thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientSocial;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's social tallies for the client: crew size, up to 6 nearby names, the value and bite bonuses,
 * and the shoal's progress and seconds.
 */
public class S2CSocial {

    /** Cap on names, applied by both the constructor and the decoder. */
    private static final int MAX_NAMES = 6;
    /**
     * Length limit for each name, used by both encode and the decoder.
     */
    private static final int MAX_NAME_LENGTH = 20;

    public final int crew;
    public final List<String> names;
    public final float valueBonus;
    public final float biteBonus;
    public final float shoalProgress;
    public final int shoalSeconds;

    public S2CSocial(int crew, List<String> names, float valueBonus, float biteBonus,
                     float shoalProgress, int shoalSeconds) {
        this.crew = crew;
        // A null list becomes empty; otherwise only the first entries are kept, so a list of 9
        // names keeps the first 6.
        this.names = names == null ? List.of()
                : List.copyOf(names.subList(0, Math.min(names.size(), MAX_NAMES)));
        this.valueBonus = valueBonus;
        this.biteBonus = biteBonus;
        this.shoalProgress = shoalProgress;
        this.shoalSeconds = shoalSeconds;
    }

    public S2CSocial(FriendlyByteBuf buf) {
        this.crew = buf.m_130242_();
        // Because the constructor already trims the list, a count written by encode is never above
        // 6.
        int n = Math.min(buf.m_130242_(), MAX_NAMES);
        List<String> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(buf.m_130136_(MAX_NAME_LENGTH));
        this.names = List.copyOf(list);
        this.valueBonus = buf.readFloat();
        this.biteBonus = buf.readFloat();
        this.shoalProgress = buf.readFloat();
        this.shoalSeconds = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(crew);
        buf.m_130130_(names.size());
        for (String n : names) buf.m_130072_(n, MAX_NAME_LENGTH);
        buf.writeFloat(valueBonus);
        buf.writeFloat(biteBonus);
        buf.writeFloat(shoalProgress);
        buf.m_130130_(shoalSeconds);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSocial.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
