/*
 * Takes one rig part off the player's fishing rod on the server thread and hands the removed items
 * back. The handler finds a rod in a hand or the hotbar, then picks the strip methods for the
 * requested part. Each strip method clears its part through Rig and returns how many items it gave
 * back. The summed count decides the outcome. Zero is refused with a message that is also recorded
 * through Explain. Otherwise a sound plays, a gray status message shows and FCCapabilities.sync
 * runs.
 */
package com.velvarix.net.c2s;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.item.FishingRodItem;
import com.velvarix.registry.FCItems;
import com.velvarix.server.Explain;
import com.velvarix.tackle.BaitType;
import com.velvarix.tackle.FeederType;
import com.velvarix.tackle.HookType;
import com.velvarix.tackle.LineType;
import com.velvarix.tackle.Rig;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.RegistryObject;

/**
 * Removes one part of the rig from the player's rod — the line, the hook (with its bait), the bait
 * or the feeder — and gives the removed items back to the player.
 */
public class C2SStripTackle {

    /**
     * The part decides which strip methods handle runs, and HOOK runs two of them.
     */
    public enum Part { LINE, HOOK, BAIT, FEEDER }

    private final Part part;

    public C2SStripTackle(Part part) {
        this.part = part;
    }

    public C2SStripTackle(FriendlyByteBuf buf) {
        this.part = buf.m_130066_(Part.class);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(part);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            ItemStack rod = findRod(player);
            if (rod.m_41619_()) {
                deny(player, "message.velvarix.no_rod_to_rig");
                return;
            }
            // Line, hook and feeder each count 1 and bait counts its stack size, so HOOK with 5
            // baits on the hook totals 5 + 1 = 6.
            int stripped = switch (part) {
                case LINE -> stripLine(player, rod);
                // Removing the hook also removes the bait on it.
                case HOOK -> stripBait(player, rod) + stripHook(player, rod);
                case BAIT -> stripBait(player, rod);
                case FEEDER -> stripFeeder(player, rod);
            };
            // A zero total means the chosen part was already empty. Nothing changed, so no sound
            // plays and no sync is sent.
            if (stripped <= 0) {
                deny(player, "message.velvarix.rig_unchanged");
                return;
            }
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12016_,
                    SoundSource.PLAYERS, 0.6F, 1.1F);
            player.m_5661_(Component.m_237115_("message.velvarix.unrigged")
                    .m_130940_(ChatFormatting.GRAY), true);
            // Sync runs only on the success path, after the rod has been changed.
            FCCapabilities.sync(player);
        });
        ctx.get().setPacketHandled(true);
    }

    /** Looks in both hands first, then in the hotbar. */
    private static ItemStack findRod(ServerPlayer player) {
        // Both hands are checked in the enum's declared order before the hotbar, so a held rod
        // wins over one in the hotbar.
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.m_21120_(hand).m_41720_() instanceof FishingRodItem) {
                return player.m_21120_(hand);
            }
        }
        // Indices 0 to 8 are scanned in order and the first rod found is returned.
        for (int i = 0; i < 9; i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (s.m_41720_() instanceof FishingRodItem) return s;
        }
        return ItemStack.f_41583_;
    }

    private static int stripLine(ServerPlayer player, ItemStack rod) {
        LineType line = Rig.line(rod);
        if (line == LineType.NONE) return 0;
        // The rig is cleared before the item is given, so the returned item and the rod's state
        // change in the same step.
        Rig.setLine(rod, LineType.NONE);
        give(player, FCItems.LINES.get(line), 1);
        return 1;
    }

    private static int stripHook(ServerPlayer player, ItemStack rod) {
        HookType hook = Rig.hook(rod);
        if (hook == HookType.NONE) return 0;
        Rig.setHook(rod, HookType.NONE);
        give(player, FCItems.HOOKS.get(hook), 1);
        return 1;
    }

    private static int stripFeeder(ServerPlayer player, ItemStack rod) {
        FeederType feeder = Rig.feeder(rod);
        if (feeder == FeederType.NONE) return 0;
        Rig.setFeeder(rod, FeederType.NONE);
        give(player, FCItems.FEEDERS.get(feeder), 1);
        return 1;
    }

    private static int stripBait(ServerPlayer player, ItemStack rod) {
        BaitType bait = Rig.bait(rod);
        int count = Rig.baitCount(rod);
        // Bait needs both a type and a positive count; a type with count 0 is left on the rod and
        // counts as no change.
        if (bait == BaitType.NONE || count <= 0) return 0;
        // Type and count are reset together, and the whole count comes back as one stack of that
        // bait.
        Rig.setBait(rod, BaitType.NONE, 0);
        give(player, FCItems.BAITS.get(bait), count);
        return count;
    }

    private static void give(ServerPlayer player, RegistryObject<Item> item, int count) {
        // A missing registry entry or a non-positive count gives nothing.
        if (item == null || count <= 0) return;
        // ItemHandlerHelper inserts the stack into the player's inventory and drops what does not
        // fit.
        ItemHandlerHelper.giveItemToPlayer(player, new ItemStack((ItemLike) item.get(), count));
    }

    /** Shows the refusal to the player and records it with {@link Explain}. */
    private static void deny(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.RED), true);
        Explain.record(player, Component.m_237115_(key));
    }
}
