/*
 * Sends one player's task list for a day to the client. The sending constructor keeps the given
 * list and progress array. encode writes the day and the task count, then for each task its kind
 * and spot as ordinals, its goal, reward and progress, and finally the bonus flag. The buffer
 * constructor rebuilds Task values from those ordinals with range guards, and handle passes the
 * packet to ClientSeaTasks.accept on the client thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientSeaTasks;
import com.velvarix.sea.SeaSpot;
import com.velvarix.sea.SeaTasks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** This player's daily tasks and progress for the day. */
public class S2CSeaTasks {

    public final long day;
    public final List<SeaTasks.Task> tasks;
    public final int[] done;
    public final boolean bonus;

    public S2CSeaTasks(long day, List<SeaTasks.Task> tasks, int[] done, boolean bonus) {
        this.day = day;
        this.tasks = tasks;
        this.done = done;
        this.bonus = bonus;
    }

    public S2CSeaTasks(FriendlyByteBuf buf) {
        this.day = buf.readLong();
        // At most 8 tasks are decoded; d and ts hold one entry per decoded task.
        int n = Math.min(8, buf.m_130242_());
        List<SeaTasks.Task> ts = new ArrayList<>();
        int[] d = new int[n];
        var kinds = SeaTasks.Kind.values();
        var spots = SeaSpot.values();
        for (int i = 0; i < n; i++) {
            // An ordinal outside the Kind range is clamped to the nearest end: with 5 kinds, 7
            // becomes index 4 and -2 becomes 0.
            var k = kinds[Math.max(0, Math.min(kinds.length - 1, buf.m_130242_()))];
            int sp = buf.m_130242_();
            int g = buf.m_130242_();
            long r = buf.m_130258_();
            d[i] = buf.m_130242_();
            // Any spot ordinal out of range, including the -1 that encode writes for no spot,
            // decodes as null.
            ts.add(new SeaTasks.Task(k, sp >= 0 && sp < spots.length ? spots[sp] : null, g, r));
        }
        this.tasks = List.copyOf(ts);
        this.done = d;
        this.bonus = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(day);
        buf.m_130130_(tasks.size());
        for (int i = 0; i < tasks.size(); i++) {
            var t = tasks.get(i);
            buf.m_130130_(t.kind().ordinal());
            buf.m_130130_(t.spot() == null ? -1 : t.spot().ordinal());
            buf.m_130130_(t.goal());
            buf.m_130103_(t.reward());
            // If the done array is shorter than the task list, 0 progress is sent for the missing
            // tasks.
            buf.m_130130_(i < done.length ? done[i] : 0);
        }
        buf.writeBoolean(bonus);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSeaTasks.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
