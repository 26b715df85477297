package com.velvarix.item;

import com.velvarix.VelvaRix;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * The breathing tank installed in a dive suit chestplate, kept in the
 * chestplate's NBT.
 */
public final class Tanks {
    private Tanks() {}

    /**
     * The NBT key under which the cylinder is stored inside the chestplate tag.
     */
    private static final String TAG = "Tank";

    public static final SoundEvent CLICK = SoundEvent.m_262824_(VelvaRix.id("scuba.click"));
    public static final SoundEvent FILL = SoundEvent.m_262824_(VelvaRix.id("scuba.fill"));
    public static final SoundEvent PUMP = SoundEvent.m_262824_(VelvaRix.id("scuba.pump"));

    /** Whether this is the tank's suit at all. */
    public static boolean holds(ItemStack chest) {
        // Only a dive suit chestplate counts. Other dive suit pieces hold no tank, and every
        // method here returns or does nothing for them.
        return chest.m_41720_() instanceof DiveSuitItem suit
                && suit.m_266204_() == ArmorItem.Type.CHESTPLATE;
    }

    /** The installed cylinder, or empty. */
    public static ItemStack installed(ItemStack chest) {
        if (!holds(chest)) return ItemStack.f_41583_;
        CompoundTag tag = chest.m_41783_();
        // A missing tag or missing key means no tank; either way the shared empty stack comes
        // back.
        if (tag == null || !tag.m_128441_(TAG)) return ItemStack.f_41583_;
        return ItemStack.m_41712_(tag.m_128469_(TAG));
    }

    public static void install(ItemStack chest, ItemStack tank) {
        if (!holds(chest)) return;
        // An empty tank removes the key without creating a tag on a chestplate that has none.
        if (tank.m_41619_()) {
            if (chest.m_41783_() != null) chest.m_41783_().m_128473_(TAG);
        } else {
            // Stores a one-item copy, so a whole stack passed in is saved as a single cylinder.
            chest.m_41784_().m_128365_(TAG, tank.m_255036_(1).m_41739_(new CompoundTag()));
        }
    }

    /** The tank in the player's worn chestplate, or empty. */
    public static ItemStack worn(Player player) {
        return installed(player.m_6844_(EquipmentSlot.CHEST));
    }
}
