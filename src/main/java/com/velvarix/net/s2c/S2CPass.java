/*
 * Builds a snapshot of one player's battle pass on the server and applies it on the client. of
 * reads a PassData.Entry plus the player, turns deadlines into milliseconds left from a single
 * instant, and lists active quests, plus locked ones for free players. encode and the buffer
 * constructor then move every field in one fixed order. On the client, handle passes the snapshot
 * to ClientPass.accept on the main thread, and claimed answers per-level questions from the two
 * bitmaps.
 */
package com.velvarix.net.s2c;

import com.velvarix.FCConfig;
import com.velvarix.battlepass.Pass;
import com.velvarix.battlepass.PassData;
import com.velvarix.battlepass.PassQuest;
import com.velvarix.client.ClientPass;
import com.velvarix.economy.Discount;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: a full pass state snapshot, flat on purpose.
 */
public class S2CPass {

    /**
     * These scalar fields are mutable so that of can fill them in after the no-argument
     * constructor.
     */
    public int season;
    public long msLeft;
    public int xp;
    public boolean premium;
    public int price;

    /** The two claimed-level bitmaps, four longs covering 256 levels. */
    public final long[] base = new long[4];
    public final long[] paid = new long[4];

    /** {@code locked}: listed for a free pass but not available on it. */
    public record Task(String id, int progress, boolean done, boolean locked) {}
    public final List<Task> tasks = new ArrayList<>();

    public String species = "";
    public float masterKg;

    public long msDay, msWeek;
    public long sizeMs;
    public float size;
    public long breathMs;
    public int doubles;
    public int coupons;

    /** Local time this snapshot was created, for aging the countdowns. */
    public long receivedAt = System.currentTimeMillis();

    public S2CPass() {}

    public static S2CPass of(ServerPlayer player, PassData.Entry e) {
        S2CPass p = new S2CPass();
        // All the countdowns below share this one timestamp, so they age from the same instant.
        long now = System.currentTimeMillis();
        p.season = e.season;
        p.msLeft = Pass.seasonLeft(now);
        p.xp = e.xp;
        p.premium = e.premium;
        p.price = (int) Discount.price(player, FCConfig.COMMON.battlepassPrice.get());
        // The bitmaps are copied into this packet's own arrays, so later changes to the entry's
        // arrays do not alter the snapshot.
        System.arraycopy(e.base, 0, p.base, 0, 4);
        System.arraycopy(e.paid, 0, p.paid, 0, 4);

        for (PassQuest q : Pass.quests(player, e))
            p.tasks.add(new Task(q.id(), e.get(q), e.done.contains(q.id()), false));
        // Only free-pass players get the locked quests. They are added after the active ones, with
        // progress 0, done false and locked true.
        if (!e.premium)
            for (PassQuest q : PassQuest.lockedFor(e.day, e.week, player.m_20148_()))
                p.tasks.add(new Task(q.id(), 0, false, true));

        p.species = e.species == null ? "" : e.species;
        p.masterKg = e.masterKg;
        p.msDay = PassQuest.msToNextDay(now);
        p.msWeek = PassQuest.msToNextWeek(now);
        // Expired deadlines clamp to zero instead of going negative: a sizeUntil 5000 ms in the
        // past gives sizeMs 0.
        p.sizeMs = Math.max(0, e.sizeUntil - now);
        p.size = e.size;
        p.breathMs = Math.max(0, e.breathUntil - now);
        p.doubles = e.doubles;
        p.coupons = e.coupons;
        return p;
    }

    public S2CPass(FriendlyByteBuf buf) {
        this.season = buf.m_130242_();
        this.msLeft = buf.readLong();
        this.xp = buf.m_130242_();
        this.premium = buf.readBoolean();
        this.price = buf.m_130242_();
        for (int i = 0; i < 4; i++) this.base[i] = buf.readLong();
        for (int i = 0; i < 4; i++) this.paid[i] = buf.readLong();
        int n = buf.m_130242_();
        for (int i = 0; i < n; i++)
            this.tasks.add(new Task(buf.m_130136_(32), buf.m_130242_(),
                buf.readBoolean(), buf.readBoolean()));
        this.species = buf.m_130136_(128);
        this.masterKg = buf.readFloat();
        this.msDay = buf.readLong();
        this.msWeek = buf.readLong();
        this.sizeMs = buf.readLong();
        this.size = buf.readFloat();
        this.breathMs = buf.readLong();
        this.doubles = buf.m_130242_();
        this.coupons = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.season);
        buf.writeLong(this.msLeft);
        buf.m_130130_(this.xp);
        buf.writeBoolean(this.premium);
        buf.m_130130_(this.price);
        for (int i = 0; i < 4; i++) buf.writeLong(this.base[i]);
        for (int i = 0; i < 4; i++) buf.writeLong(this.paid[i]);
        buf.m_130130_(this.tasks.size());
        for (Task t : this.tasks) {
            // Each task id is written with the bound 32 and read back with 32, and species uses
            // 128 on both sides; each pair must change together.
            buf.m_130072_(t.id(), 32);
            buf.m_130130_(t.progress());
            buf.writeBoolean(t.done());
            buf.writeBoolean(t.locked());
        }
        buf.m_130072_(this.species, 128);
        buf.writeFloat(this.masterKg);
        buf.writeLong(this.msDay);
        buf.writeLong(this.msWeek);
        buf.writeLong(this.sizeMs);
        buf.writeFloat(this.size);
        buf.writeLong(this.breathMs);
        buf.m_130130_(this.doubles);
        buf.m_130130_(this.coupons);
    }

    public boolean claimed(int level, boolean paidTrack) {
        long[] bits = paidTrack ? this.paid : this.base;
        // level >> 6 picks one of the four longs and level & 63 picks the bit inside it, so level
        // 70 checks bit 6 of the second long. Only levels 0 to 255 are in range; 256 or a negative
        // level would index outside the array.
        return ((bits[level >> 6] >>> (level & 63)) & 1L) != 0;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT, () -> () -> ClientPass.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
