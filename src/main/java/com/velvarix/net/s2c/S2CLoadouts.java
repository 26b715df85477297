/*
 * Carries a player's outfit state from server to client in one message. encode writes the ten
 * fields and the buffer constructor reads them back in the same fixed order, so adding or moving a
 * field means changing both together. Item lists go through write and read, and slot lists through
 * writeInts and readInts; each sends a count and then at most MAX entries. On the client, handle
 * queues the decoded packet onto the main thread and hands it to ClientPacketHandler.loadouts.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: the whole outfit state in one packet. Rows: the current
 * Story and Sea outfits, the stash's Story, Sea and Common rows, whether a
 * stash exists here, the inventory slot of each Story and Sea column,
 * whether the Sea outfit is worn, and the crate contents.
 *
 * <p>Every list is capped at {@link #MAX} entries on the wire.
 */
public class S2CLoadouts {

    private static final int MAX = 128;

    public final List<ItemStack> story;
    public final List<ItemStack> sea;
    public final List<ItemStack> stashStory;
    public final List<ItemStack> stashSea;
    public final List<ItemStack> stashCommon;
    public final boolean stashHere;
    public final List<Integer> storySlots;
    public final List<Integer> seaSlots;
    public final boolean seaWorn;
    public final List<ItemStack> crate;

    /**
     * Stores each given list by reference without copying, so changes a caller makes to a list
     * before encode runs change what is sent.
     */
    public S2CLoadouts(List<ItemStack> story, List<ItemStack> sea,
            List<ItemStack> stashStory, List<ItemStack> stashSea,
            List<ItemStack> stashCommon, boolean stashHere,
            List<Integer> storySlots, List<Integer> seaSlots, boolean seaWorn,
            List<ItemStack> crate) {
        this.seaWorn = seaWorn;
        this.crate = crate;
        this.storySlots = storySlots;
        this.seaSlots = seaSlots;
        this.story = story;
        this.sea = sea;
        this.stashStory = stashStory;
        this.stashSea = stashSea;
        this.stashCommon = stashCommon;
        this.stashHere = stashHere;
    }

    /**
     * Reads five item lists, stashHere, the two slot lists, seaWorn and then crate, mirroring
     * encode; any mismatch in that order would shift every later read.
     */
    public S2CLoadouts(FriendlyByteBuf buf) {
        this.story = read(buf);
        this.sea = read(buf);
        this.stashStory = read(buf);
        this.stashSea = read(buf);
        this.stashCommon = read(buf);
        this.stashHere = buf.readBoolean();
        this.storySlots = readInts(buf);
        this.seaSlots = readInts(buf);
        this.seaWorn = buf.readBoolean();
        this.crate = read(buf);
    }

    private static List<Integer> readInts(FriendlyByteBuf buf) {
        // Applies the same MAX clamp to the received count that writeInts applied before sending.
        int n = Math.min(buf.m_130242_(), MAX);
        List<Integer> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.readInt());
        return out;
    }

    private static void writeInts(FriendlyByteBuf buf, List<Integer> list) {
        // The count is clamped before it is written, and the loop writes exactly that many ints,
        // so a list of 200 slots sends its first 128 and drops the last 72.
        int n = Math.min(list.size(), MAX);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.writeInt(list.get(i));
    }

    private static List<ItemStack> read(FriendlyByteBuf buf) {
        int n = Math.min(buf.m_130242_(), MAX);
        List<ItemStack> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.m_130267_());
        return out;
    }

    private static void write(FriendlyByteBuf buf, List<ItemStack> list) {
        // Uses the same clamp as writeInts but for stacks: a 130-entry crate list arrives on the
        // client as its first 128 stacks.
        int n = Math.min(list.size(), MAX);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130055_(list.get(i));
    }

    public void encode(FriendlyByteBuf buf) {
        write(buf, this.story);
        write(buf, this.sea);
        write(buf, this.stashStory);
        write(buf, this.stashSea);
        write(buf, this.stashCommon);
        buf.writeBoolean(this.stashHere);
        writeInts(buf, this.storySlots);
        writeInts(buf, this.seaSlots);
        buf.writeBoolean(this.seaWorn);
        write(buf, this.crate);
    }

    /**
     * enqueueWork defers the client call to the main game thread, and DistExecutor runs it only on
     * the client distribution. The packet is marked handled at once, whether or not the queued
     * work has run yet.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ClientPacketHandler.loadouts(this)));
        ctx.get().setPacketHandled(true);
    }
}
