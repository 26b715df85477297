/*
 * Asks the client to decide what to do with a caught fish. The stack, a count and a time limit in
 * seconds go in that order through encode and the buffer constructor, and handle opens
 * CatchChoiceScreen on the client main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.screen.CatchChoiceScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: a caught fish awaiting the player's choice.
 */
public class S2CCatchChoice {

    public final ItemStack fish;
    public final int count;
    /** Time limit for the choice, in seconds. */
    public final int seconds;

    public S2CCatchChoice(ItemStack fish, int count, int seconds) {
        this.fish = fish; this.count = count; this.seconds = seconds;
    }

    /**
     * Fields are read in the order encode writes them; changing one side without the other shifts
     * every later field.
     */
    public S2CCatchChoice(FriendlyByteBuf buf) {
        this.fish = buf.m_130267_();
        this.count = buf.m_130242_();
        this.seconds = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130055_(fish);
        buf.m_130130_(count);
        buf.m_130130_(seconds);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CatchChoiceScreen.open(this)));
        ctx.get().setPacketHandled(true);
    }
}
