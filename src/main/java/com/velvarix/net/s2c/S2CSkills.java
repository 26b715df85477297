/*
 * The skill state is written first, then a count and each rolled talent string; the buffer
 * constructor reads them back in that exact order. handle passes the whole packet to the client's
 * skill store on the main thread, only on a client.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientSkills;
import com.velvarix.skills.SkillState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the player's skill sheet, and the talents just rolled (empty when the update
 * rolled nothing).
 */
public class S2CSkills {

    public final SkillState state;
    public final List<String> rolled;

    public S2CSkills(SkillState state, List<String> rolled) {
        this.state = state;
        this.rolled = rolled;
    }

    public S2CSkills(FriendlyByteBuf buf) {
        this.state = SkillState.read(buf);
        int n = buf.m_130242_();
        // Presized to the count just read; a count of zero leaves the list empty and the loop
        // never runs.
        List<String> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(buf.m_130277_());
        this.rolled = list;
    }

    public void encode(FriendlyByteBuf buf) {
        state.write(buf);
        // The count goes before the strings so the reader knows how many follow, e.g. two talents
        // write 2 and then two strings.
        buf.m_130130_(rolled.size());
        rolled.forEach(buf::m_130070_);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSkills.receive(this)));
        ctx.get().setPacketHandled(true);
    }
}
