/*
 * Carries the player's quest entries to the client, where ClientQuests.accept receives them on the
 * main thread. Each entry is a row of strings, counts and a ready flag. encode writes them, and
 * the reading constructor reads them back field by field in the same order.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientQuests;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The player's standing with the quest givers. */
public class S2CStoryQuests {

    public record Quest(String line, int face, String npc, String dative, String text, int have, int need, boolean ready) {}

    public final List<Quest> quests;

    public S2CStoryQuests(List<Quest> quests) { this.quests = quests; }

    public S2CStoryQuests(FriendlyByteBuf buf) {
        // At most 16 quests are read, whatever count was sent.
        int n = Math.min(16, buf.m_130242_());
        List<Quest> list = new ArrayList<>();
        for (int i = 0; i < n; i++)
            list.add(new Quest(buf.m_130136_(32), buf.m_130242_(), buf.m_130136_(64), buf.m_130136_(64), buf.m_130136_(256),
                    buf.m_130242_(), buf.m_130242_(), buf.readBoolean()));
        // The received list is made unmodifiable by the copy.
        quests = List.copyOf(list);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(quests.size());
        for (Quest q : quests) {
            buf.m_130072_(q.line(), 32); buf.m_130130_(q.face());
            buf.m_130072_(q.npc(), 64); buf.m_130072_(q.dative(), 64); buf.m_130072_(q.text(), 256);
            buf.m_130130_(q.have()); buf.m_130130_(q.need());
            buf.writeBoolean(q.ready());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientQuests.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
