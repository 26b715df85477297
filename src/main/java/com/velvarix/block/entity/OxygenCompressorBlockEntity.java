/*
 * Fills a non-eternal oxygen tank one point at a time, drawing from a charge buffer that is topped
 * up by consuming lapis lazuli from a fuel slot. The two-slot container limits what each slot
 * takes through acceptsTank and acceptsFuel, and any slot change marks the block entity changed.
 * The data view exposes the charge for whatever reads it. serverTick advances filling and plays
 * sounds, while the save and load overrides keep both slots and the charge across reloads.
 */
package com.velvarix.block.entity;

import com.velvarix.item.OxygenTankItem;
import com.velvarix.item.Tanks;
import com.velvarix.registry.FCBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Oxygen Compressor state: a tank to fill + a fuel slot for powering the compressor.
 *
 * <p>Accepted fuel: Lapis Lazuli. Each lapis gives {@link #PER_LAPIS} units of charge, one unit per
 * oxygen point pumped. The tank fills at {@link #PER_SECOND} oxygen per second.
 */
public class OxygenCompressorBlockEntity extends BlockEntity {
    public static final int TANK = 0;
    public static final int FUEL = 1;
    /** Oxygen units pumped per second. */
    public static final int PER_SECOND = 5;
    /** Charge units per lapis lazuli. */
    public static final int PER_LAPIS = 30;

    /**
     * At 20 ticks per second, one point every 4 ticks gives the 5 points per second of PER_SECOND,
     * so one lapis (30 charge) lasts 120 ticks, or 6 seconds.
     */
    private static final int STEP_TICKS = 4;

    /**
     * Leftover charge from a consumed lapis; it persists even while no tank is present.
     */
    private int charge;

    private final SimpleContainer slots = new SimpleContainer(2) {
        @Override
        public boolean m_7013_(int index, ItemStack stack) {
            // Slot TANK takes only tanks accepted by acceptsTank, and every other index falls
            // through to the fuel check.
            return index == TANK ? acceptsTank(stack) : acceptsFuel(stack);
        }
    };

    private final ContainerData data = new ContainerData() {
        @Override
        public int m_6413_(int index) {
            // The index is ignored, since charge is the only value this view holds.
            return charge;
        }

        @Override
        public void m_8050_(int index, int value) {
            charge = value;
        }

        @Override
        public int m_6499_() {
            return 1;
        }
    };

    public OxygenCompressorBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) FCBlockEntities.OXYGEN_COMPRESSOR.get(), pos, state);
        // Marks the block entity changed whenever slot contents change, so edits made through the
        // container are saved too.
        slots.m_19164_(container -> m_6596_());
    }

    public static boolean acceptsTank(ItemStack stack) {
        return stack.m_41720_() instanceof OxygenTankItem tank && !tank.eternal();
    }

    public static boolean acceptsFuel(ItemStack stack) {
        return stack.m_150930_(Items.f_42534_);
    }

    public SimpleContainer slots() {
        return slots;
    }

    public ContainerData data() {
        return data;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, OxygenCompressorBlockEntity compressor) {
        // Only every fourth game tick does any work.
        if (level.m_46467_() % STEP_TICKS != 0) {
            return;
        }
        ItemStack tank = compressor.slots.m_8020_(TANK);
        if (!(tank.m_41720_() instanceof OxygenTankItem item) || item.eternal()) {
            return;
        }
        int now = OxygenTankItem.oxygen(tank);
        if (now >= item.capacity()) {
            return;
        }
        // Pull charge from a fuel slot if the buffer is empty.
        if (compressor.charge <= 0) {
            ItemStack fuel = compressor.slots.m_8020_(FUEL);
            if (!acceptsFuel(fuel)) {
                return;
            }
            // Exactly one lapis is used per refill, and only once the buffer has run dry.
            fuel.m_41774_(1);
            compressor.charge += PER_LAPIS;
        }
        // The decrement comes after any refill, so a fresh lapis leaves 29 charge after this
        // step's point.
        compressor.charge--;
        OxygenTankItem.setOxygen(tank, now + 1);
        compressor.slots.m_6596_();
        if (now + 1 >= item.capacity()) {
            // Tank just became full.
            level.m_5594_(null, pos, Tanks.FILL, SoundSource.BLOCKS, 0.9f, 1f);
        } else if (level.m_46467_() % 40 == 0) {
            level.m_5594_(null, pos, Tanks.PUMP, SoundSource.BLOCKS, 0.35f, 1f);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ItemStack tank = slots.m_8020_(TANK);
        // Empty slots are left out of the tag, and load restores them as empty stacks.
        if (!tank.m_41619_()) {
            tag.m_128365_("Tank", tank.m_41739_(new CompoundTag()));
        }
        ItemStack fuel = slots.m_8020_(FUEL);
        if (!fuel.m_41619_()) {
            tag.m_128365_("Fuel", fuel.m_41739_(new CompoundTag()));
        }
        tag.m_128405_("Charge", charge);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        slots.m_6836_(TANK, tag.m_128441_("Tank") ? ItemStack.m_41712_(tag.m_128469_("Tank")) : ItemStack.f_41583_);
        slots.m_6836_(FUEL, tag.m_128441_("Fuel") ? ItemStack.m_41712_(tag.m_128469_("Fuel")) : ItemStack.f_41583_);
        // A tag without Charge reads as 0, so the next step pulls fuel.
        charge = tag.m_128451_("Charge");
    }
}
