package com.velvarix.sea;

import com.velvarix.feed.FeedKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Loot carried but not yet secured: such items carry a tag until the player
 * secures them, and can be stripped from the player and scattered as drops.
 */
public final class SeaLoot {

    private SeaLoot() {}

    /** The mark that makes an item carried instead of safe. */
    public static final String TAG = "fc_unsecured";

    public static ItemStack mark(ItemStack stack) {
        // Empty stacks are left unmarked, so they never count as unsecured.
        if (!stack.m_41619_()) stack.m_41784_().m_128379_(TAG, true);
        return stack;
    }

    public static boolean unsecured(ItemStack stack) {
        // The tag check is guarded so stacks with no tag never create one.
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128471_(TAG);
    }

    /** Clears the mark from every unsecured stack; returns the number of items secured. */
    public static int secure(ServerPlayer sp) {
        int n = 0;
        Inventory inv = sp.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (unsecured(st)) {
                st.m_41783_().m_128473_(TAG);
                // An emptied tag is removed so a secured item has no leftover empty tag; this
                // matters when secured stacks are compared with plain ones.
                if (st.m_41783_().m_128456_()) st.m_41751_(null);
                // Counts items, not stacks: two stacks of 16 give 32.
                n += st.m_41613_();
            }
        }
        if (n > 0) {
            // Tells the open menu to resend slots, since the stacks were changed in place.
            sp.f_36096_.m_38946_();
            FeedKind.HARBOUR.send(sp,
                Component.m_237110_("feed.velvarix.loot_secured", n));
            sp.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.7f, 1.2f);
        }
        return n;
    }

    /** Removes every unsecured stack from the player's inventory and returns copies of them. */
    public static List<ItemStack> strip(ServerPlayer sp) {
        List<ItemStack> out = new ArrayList<>();
        Inventory inv = sp.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (unsecured(inv.m_8020_(i))) {
                // Copied before the slot is cleared, so the returned stacks do not depend on the
                // inventory.
                out.add(inv.m_8020_(i).m_41777_());
                // The copies still carry the mark, so scattered drops stay unsecured when picked
                // up again.
                inv.m_6836_(i, ItemStack.f_41583_);
            }
        }
        if (!out.isEmpty()) sp.f_36096_.m_38946_();
        return out;
    }

    /** Scatters the given stacks as item entities around a position. */
    public static void scatter(ServerLevel level, Vec3 at, List<ItemStack> stacks) {
        for (ItemStack st : stacks) {
            ItemEntity e = new ItemEntity(level, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, st);
            // Small random sideways spread, at most 0.125 each way, with a fixed upward push of
            // 0.25.
            e.m_20334_((level.f_46441_.m_188500_() - 0.5) * 0.25, 0.25,
                       (level.f_46441_.m_188500_() - 0.5) * 0.25);
            // Pickup delay keeps the items from being taken back at once.
            e.m_149678_();
            // Set to not despawn, as the value passed is true.
            e.m_146915_(true);
            level.m_7967_(e);
        }
    }

    public static int count(ServerPlayer sp) {
        int n = 0;
        Inventory inv = sp.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (unsecured(inv.m_8020_(i))) n += inv.m_8020_(i).m_41613_();
        return n;
    }

    /** Tooltip line that makes the rule visible on the item itself. */
    public static Component tooltip() {
        return Component.m_237115_("tooltip.velvarix.unsecured").m_130940_(ChatFormatting.GOLD);
    }
}
