package com.velvarix.inventory;

import com.velvarix.item.OxygenTankItem;
import com.velvarix.item.Tanks;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A single slot for the oxygen tank mounted on the worn chest item. It only accepts a tank while
 * the chest item can hold one.
 *
 * <p>It is backed by the chest item itself ({@link Tanks#installed}) rather than the player's
 * inventory.</p>
 */
public class TankSlot extends Slot {
    private final Player owner;

    public TankSlot(Player owner, int x, int y) {
        // Default wiring: the slot reads and writes whatever chest item is worn at each access.
        this(new Worn(owner), owner, x, y);
    }

    public TankSlot(Container container, Player owner, int x, int y) {
        super(container, 0, x, y);
        this.owner = owner;
    }

    public Player owner() {
        return owner;
    }

    /** Whether the player is currently wearing something a tank can be mounted on. */
    public boolean ready() {
        return Tanks.holds(owner.m_6844_(EquipmentSlot.CHEST));
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        // Requires both a tank item and a chest item that can mount one; an empty chest slot
        // accepts nothing.
        return stack.m_41720_() instanceof OxygenTankItem && ready();
    }

    /** Holds a single tank. */
    @Override
    public int m_6641_() {
        // Even a stack of tanks is moved one at a time.
        return 1;
    }

    /** The tank, read from and written straight to whatever the player is wearing just now. */
    static final class Worn implements Container {
        private final Player player;

        Worn(Player player) {
            this.player = player;
        }

        private ItemStack chest() {
            return player.m_6844_(EquipmentSlot.CHEST);
        }

        @Override
        public int m_6643_() {
            return 1;
        }

        @Override
        public boolean m_7983_() {
            return Tanks.installed(chest()).m_41619_();
        }

        @Override
        public ItemStack m_8020_(int index) {
            return Tanks.installed(chest());
        }

        @Override
        public ItemStack m_7407_(int index, int amount) {
            ItemStack tank = Tanks.installed(chest());
            // Any positive amount takes the whole tank, since the slot holds at most one.
            if (tank.m_41619_() || amount <= 0) return ItemStack.f_41583_;
            Tanks.install(chest(), ItemStack.f_41583_);
            m_6596_();
            return tank;
        }

        @Override
        public ItemStack m_8016_(int index) {
            ItemStack tank = Tanks.installed(chest());
            // Removal without update: no inventory dirty mark and no click sound, unlike the other
            // writes.
            Tanks.install(chest(), ItemStack.f_41583_);
            return tank;
        }

        @Override
        public void m_6836_(int index, ItemStack stack) {
            Tanks.install(chest(), stack);
            // Every install, including clearing with an empty stack, marks the inventory dirty and
            // plays the click.
            m_6596_();
        }

        @Override
        public int m_6893_() {
            return 1;
        }

        @Override
        public void m_6596_() {
            player.m_150109_().m_6596_();
            // The sound is played only server-side so it is heard once, not also as a local
            // duplicate.
            if (!player.m_9236_().m_5776_()) {
                player.m_9236_().m_5594_(null, player.m_20183_(), Tanks.CLICK, SoundSource.PLAYERS, 0.7f, 1.0f);
            }
        }

        @Override
        public boolean m_6542_(Player who) {
            // Only the wearer can use this slot.
            return who == player;
        }

        @Override
        public void m_6211_() {
            // Clearing strips the tank from the worn chest item without returning it anywhere.
            Tanks.install(chest(), ItemStack.f_41583_);
        }
    }
}
