/*
 * Snapshots a player's Fish Pass state for the client. The fields go out in the order encode
 * writes them and the buffer constructor reads them back in that same order, including a counted
 * list of ledger rows and a counted location map. On the client, handle passes the whole packet to
 * ClientFishPass, which reads it through the accessors. The time-based helpers compare the stored
 * Unix-millisecond deadlines against the client's own clock each time they are called, so their
 * answers change as time passes without a new packet.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientFishPass;
import com.velvarix.premium.FishPass;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: the angler's Fish Pass.
 *
 * <p>{@link #history} is a list of ledger rows; {@link #occupancy} maps each
 * location to a count.
 */
public class S2CFishPass {

    /**
     * One ledger row: a timestamp, a reward text of at most 64 characters on the wire, and a pearl
     * amount.
     */
    public record Row(long at, String reward, long pearls) {}

    private final boolean enabled;
    private final long price;
    private final int days;
    private final int holdHours;
    private final long until;
    private final long holdReadyAt;
    private final long kitReadyAt;
    private final long balance;
    private final int holders;
    private final List<Row> history;
    /**
     * Occupancy keeps whatever order it was built in, since encode walks its entry set as is.
     */
    private final Map<ResourceLocation, Integer> occupancy;

    /**
     * The lite fields come last on the wire, after the occupancy map.
     */
    private final long litePrice;
    private final int liteDays;
    private final long liteUntil;

    public S2CFishPass(boolean enabled, long price, int days, int holdHours, long until,
                       long holdReadyAt, long kitReadyAt, long balance, int holders,
                       List<Row> history, Map<ResourceLocation, Integer> occupancy,
                       long litePrice, int liteDays, long liteUntil) {
        this.enabled = enabled;
        this.price = price;
        this.days = days;
        this.holdHours = holdHours;
        this.until = until;
        this.holdReadyAt = holdReadyAt;
        this.kitReadyAt = kitReadyAt;
        this.balance = balance;
        this.holders = holders;
        this.history = history;
        this.occupancy = occupancy;
        this.litePrice = litePrice;
        this.liteDays = liteDays;
        this.liteUntil = liteUntil;
    }

    /**
     * Each read must mirror the matching write in encode; a mismatch corrupts every field after
     * it.
     */
    public S2CFishPass(FriendlyByteBuf buf) {
        this.enabled = buf.readBoolean();
        this.price = buf.m_130258_();
        this.days = buf.m_130242_();
        this.holdHours = buf.m_130242_();
        this.until = buf.readLong();
        this.holdReadyAt = buf.readLong();
        this.kitReadyAt = buf.readLong();
        this.balance = buf.m_130258_();
        this.holders = buf.m_130242_();
        // The row count comes first so the loop knows how many rows follow.
        int rows = buf.m_130242_();
        this.history = new ArrayList<>(rows);
        for (int i = 0; i < rows; i++) {
            // Java evaluates arguments left to right, so the timestamp, reward and pearls are read
            // in the order encode wrote them.
            history.add(new Row(buf.readLong(), buf.m_130136_(64), buf.m_130258_()));
        }
        int zones = buf.m_130242_();
        // A LinkedHashMap keeps the entries in wire order; if the same key arrives twice, the
        // later count replaces the earlier one and the map ends up shorter than the sent count.
        this.occupancy = new LinkedHashMap<>();
        // Key then value, again relying on left-to-right argument evaluation.
        for (int i = 0; i < zones; i++) occupancy.put(buf.m_130281_(), buf.m_130242_());
        this.litePrice = buf.m_130258_();
        this.liteDays = buf.m_130242_();
        this.liteUntil = buf.readLong();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
        buf.m_130103_(price);
        buf.m_130130_(days);
        buf.m_130130_(holdHours);
        buf.writeLong(until);
        buf.writeLong(holdReadyAt);
        buf.writeLong(kitReadyAt);
        buf.m_130103_(balance);
        buf.m_130130_(holders);
        // Rows are written count first and then in list order, matching the read loop.
        buf.m_130130_(history.size());
        for (Row row : history) {
            buf.writeLong(row.at());
            buf.m_130072_(row.reward(), 64);
            buf.m_130103_(row.pearls());
        }
        buf.m_130130_(occupancy.size());
        for (var entry : occupancy.entrySet()) {
            buf.m_130085_(entry.getKey());
            buf.m_130130_(entry.getValue());
        }
        buf.m_130103_(litePrice);
        buf.m_130130_(liteDays);
        buf.writeLong(liteUntil);
    }

    public long litePrice() { return litePrice; }
    public int liteDays() { return liteDays; }
    /**
     * Compares against the client's clock, so any skew from the server's clock moves the result.
     */
    public boolean liteActive() { return liteUntil > System.currentTimeMillis(); }
    public int liteDaysLeft() {
        if (!liteActive()) return 0;
        long ms = liteUntil - System.currentTimeMillis();
        // Rounds up to whole days: 1.5 days is 129,600,000 ms, plus 86,399,999 gives 215,999,999,
        // which divides to 2. Because the clock is read a second time, ms can reach zero or below
        // after liteActive passed, and max keeps the answer at 1 in that case.
        return (int) Math.max(1, (ms + 86_399_999L) / 86_400_000L);
    }

    public boolean enabled() { return enabled; }
    public long price() { return price; }
    public int days() { return days; }
    public int holdHours() { return holdHours; }

    /** Unix millis the pass runs to. */
    public long until() { return until; }

    /** Unix millis the hold is ready at. */
    public long holdReadyAt() { return holdReadyAt; }

    /** Unix millis the kit is ready at. */
    public long kitReadyAt() { return kitReadyAt; }

    public long balance() { return balance; }
    public int holders() { return holders; }
    public List<Row> history() { return history; }
    public Map<ResourceLocation, Integer> occupancy() { return occupancy; }

    /**
     * Same check as liteActive, applied to the main pass.
     */
    public boolean active() { return until > System.currentTimeMillis(); }

    public int daysLeft() {
        if (!active()) return 0;
        long ms = until - System.currentTimeMillis();
        // Same rounding as liteDaysLeft: exactly one day, 86,400,000 ms, gives 1, and one more
        // millisecond gives 2.
        return (int) Math.max(1, (ms + 86_399_999L) / 86_400_000L);
    }

    /** All rewards, in declaration order. */
    public List<FishPass.Reward> rewards() {
        // The rewards are not on the wire; they come from the client's own FishPass.Reward enum,
        // so both sides must share that enum.
        return List.of(FishPass.Reward.values());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientFishPass.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
