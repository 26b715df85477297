/*
 * Carries a siege's stage and counters to the client. The constructor sets the fixed fields, while
 * trial and explore set the mutable trial and exploration fields afterwards and return the same
 * packet for chaining. encode writes all fields, including those mutable ones and a presence flag
 * before each optional position, and the buffer constructor reads them back in the same order.
 * sameAs compares two packets field by field, and handle queues ClientSiege.accept on the client
 * thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientSiege;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Siege status for the client.
 */
public class S2CSiege {

    /** The siege stages, sent as an enum on the wire. */
    public enum Stage { CLEAR, CAMPS, WARDEN, FREED, RESTORED, MOP_UP, WAVES }
    public final Stage stage;
    public final String nameKey;
    public final int tint;
    public final int campsCleared;
    public final int campsTotal;
    public final int garrison;
    public final int allies;
    public final float wardenHealth;
    public final BlockPos objective; // may be null
    public final int worksDone;
    public final int worksTotal;
    // Trial progress, set through trial(...).
    public int trial;
    public int left;
    // Exploration progress and the position to point at (may be null), set through explore(...).
    public int finds;
    public int findsTotal;
    public BlockPos find;

    /**
     * Returns this so the call chains onto construction, e.g. new S2CSiege(...).trial(2, 5); if it
     * is never called, trial and left stay 0.
     */
    public S2CSiege trial(int trial, int left) {
        this.trial = trial;
        this.left = left;
        return this;
    }

    /**
     * Chains the same way; without it, finds and findsTotal stay 0 and find stays null, which
     * encode sends as an absent position.
     */
    public S2CSiege explore(int finds, int findsTotal, BlockPos find) {
        this.finds = finds;
        this.findsTotal = findsTotal;
        this.find = find;
        return this;
    }

    public S2CSiege(Stage stage, String nameKey, int tint, int campsCleared, int campsTotal,
                    int garrison, int allies, float wardenHealth, BlockPos objective, int worksDone, int worksTotal) {
        this.stage = stage;
        this.nameKey = nameKey;
        this.tint = tint;
        this.campsCleared = campsCleared;
        this.campsTotal = campsTotal;
        this.garrison = garrison;
        this.allies = allies;
        this.wardenHealth = wardenHealth;
        this.objective = objective;
        this.worksDone = worksDone;
        this.worksTotal = worksTotal;
    }

    /**
     * Builds the empty status: CLEAR stage, empty name key, all counts zero and no objective; the
     * trial and exploration fields keep their defaults.
     */
    public static S2CSiege clear() {
        return new S2CSiege(Stage.CLEAR, "", 0, 0, 0, 0, 0, 0f, null, 0, 0);
    }

    /**
     * Reads mirror encode one for one; the exploration fields come before the trial fields here,
     * as they do in encode.
     */
    public S2CSiege(FriendlyByteBuf buf) {
        this.stage = buf.m_130066_(Stage.class);
        this.nameKey = buf.m_130136_(128);
        this.tint = buf.readInt();
        this.campsCleared = buf.m_130242_();
        this.campsTotal = buf.m_130242_();
        this.garrison = buf.m_130242_();
        this.allies = buf.m_130242_();
        this.wardenHealth = buf.readFloat();
        // A false flag means no position follows, so the field stays null.
        this.objective = buf.readBoolean() ? buf.m_130135_() : null;
        this.worksDone = buf.m_130242_();
        this.worksTotal = buf.m_130242_();
        this.finds = buf.m_130242_();
        this.findsTotal = buf.m_130242_();
        this.find = buf.readBoolean() ? buf.m_130135_() : null;
        this.trial = buf.m_130242_();
        this.left = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(stage);
        buf.m_130072_(nameKey, 128);
        buf.writeInt(tint);
        buf.m_130130_(campsCleared);
        buf.m_130130_(campsTotal);
        buf.m_130130_(garrison);
        buf.m_130130_(allies);
        buf.writeFloat(wardenHealth);
        buf.writeBoolean(objective != null);
        if (objective != null) buf.m_130064_(objective);
        buf.m_130130_(worksDone);
        buf.m_130130_(worksTotal);
        buf.m_130130_(finds);
        buf.m_130130_(findsTotal);
        buf.writeBoolean(find != null);
        if (find != null) buf.m_130064_(find);
        buf.m_130130_(trial);
        buf.m_130130_(left);
    }

    /** True when the fields compared here match {@code o}; warden health counts as equal within 0.02. */
    public boolean sameAs(S2CSiege o) {
        // tint and worksTotal are not compared. Health uses a tolerance: 0.50 and 0.515 differ by
        // 0.015 and count as equal, while 0.50 and 0.53 do not. Positions go through
        // Objects.equals, so two nulls match.
        return o != null
                && o.stage == stage && o.nameKey.equals(nameKey)
                && o.campsCleared == campsCleared && o.campsTotal == campsTotal
                && o.garrison == garrison && o.allies == allies
                && o.worksDone == worksDone
                && Math.abs(o.wardenHealth - wardenHealth) < 0.02f
                && Objects.equals(o.objective, objective)
                && o.finds == finds && o.findsTotal == findsTotal && o.trial == trial
                && o.left == left
                && Objects.equals(o.find, find);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSiege.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
