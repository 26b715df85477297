package com.velvarix.block.entity;

import com.velvarix.economy.Prices;
import com.velvarix.registry.FCBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Storage chest. A tiered, pageable chest that starts at the vanilla
 * chest's 3x9 and grows to 5 pages, 270 slots. Extends
 * ChestBlockEntity for the lid block event and sounds; the server
 * owns capacity, upgrade, and the backing store.
 *
 * Upgrades cost coins: each tier adds rows or a page.
 */
public class StorageChestBlockEntity extends ChestBlockEntity {

    /**
     * One page is 54 slots, six rows of nine, so MAX_SLOTS is 54 * 5 = 270.
     */
    public static final int PAGE = 54;
    public static final int MAX_PAGES = 5;
    public static final int MAX_SLOTS = PAGE * MAX_PAGES;

    /**
     * Tier → {rows, pages}. Tier 0 is the vanilla chest size (3x9).
     * Later tiers add rows up to 6 first, then add pages.
     */
    public static final int[][] TIERS = {
            {3, 1}, {4, 1}, {5, 1}, {6, 1}, {6, 2}, {6, 3}, {6, 4}, {6, 5}
    };
    /** Coins (major) to upgrade INTO each tier; index 0 unused. */
    private static final long[] COST = {0, 250, 500, 1_000, 1_800, 3_000, 4_500, 6_500};

    private int tier = 0;

    /** Count of players with this chest open (drives the lid sound
     *  and the block-event value). */
    private int viewers;

    /**
     * The handler is always sized for the largest tier; a tier only limits how many slots are
     * used, so an upgrade never moves or resizes items.
     */
    private final ItemStackHandler store = new ItemStackHandler(MAX_SLOTS) {
        @Override protected void onContentsChanged(int slot) { m_6596_(); }
    };

    public StorageChestBlockEntity(BlockPos pos, BlockState state) {
        super(FCBlockEntities.STORAGE_CHEST.get(), pos, state);
    }

    public ItemStackHandler store() { return store; }
    public int tier() { return tier; }

    public static int rows(int t) {
        // Out-of-range tiers clamp to 0..maxTier, so rows(-1) is 3 and rows(99) is 6.
        return TIERS[Math.max(0, Math.min(maxTier(), t))][0];
    }
    public static int pages(int t) {
        return TIERS[Math.max(0, Math.min(maxTier(), t))][1];
    }
    /**
     * Worked value: tier 4 is 6 rows * 9 * 2 pages = 108 slots; tier 7 is 270.
     */
    public static int capacity(int t) { return rows(t) * 9 * pages(t); }
    public static int maxTier() { return TIERS.length - 1; }
    public static long upgradeCost(int t) {
        // COST is indexed by the tier being entered, so upgradeCost(0) prices tier 1 (250 major);
        // at the top tier the cost is 0.
        return t >= maxTier() ? 0 : Prices.coins(COST[t + 1]);
    }

    /** Apply an upgrade. */
    public void upgrade() {
        // At the top tier the tier stays put, but the entity is still marked changed.
        if (tier < maxTier()) tier++;
        m_6596_();
    }

    // ------------------------------------------------------------
    //  Open / close (lid + sound), as in the vanilla
    //  ChestBlockEntity: the block event carries the viewer count.
    // ------------------------------------------------------------

    public void viewerJoined(Player player) {
        // Spectators and removed or unplaced chests never count as viewers, so they move neither
        // the lid nor the count.
        if (this.f_58859_ || player.m_5833_() || f_58857_ == null) return;
        viewers++;
        f_58857_.m_7696_(f_58858_, m_58900_().m_60734_(), 1, viewers);
        // The open sound plays only on the first viewer; later joiners only resend the count.
        if (viewers == 1) {
            f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11749_,
                    SoundSource.BLOCKS, 0.5f,
                    f_58857_.f_46441_.m_188501_() * 0.1f + 0.9f);
        }
    }

    public void viewerLeft(Player player) {
        // The viewers <= 0 guard keeps the count from going negative on an unmatched leave.
        if (this.f_58859_ || player.m_5833_() || f_58857_ == null || viewers <= 0) return;
        viewers--;
        f_58857_.m_7696_(f_58858_, m_58900_().m_60734_(), 1, viewers);
        if (viewers == 0) {
            f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11747_,
                    SoundSource.BLOCKS, 0.5f,
                    f_58857_.f_46441_.m_188501_() * 0.1f + 0.9f);
        }
    }

    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < store.getSlots(); i++) {
            ItemStack stack = store.getStackInSlot(i);
            // A copy is spilled so the slot can be cleared right after without touching the
            // dropped stack.
            if (!stack.m_41619_()) {
                Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(),
                        pos.m_123343_(), stack.m_41777_());
            }
            store.setStackInSlot(i, ItemStack.f_41583_);
        }
    }

    /**
     * The vanilla container size is 0 because items live in the handler, not in the inherited
     * chest inventory.
     */
    @Override
    public int m_6643_() { return 0; }  // no vanilla 27-slot store

    // ------------------------------------------------------------
    //  NBT
    // ------------------------------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Tier", tier);
        tag.m_128365_("Store", store.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // Tier is clamped on load so a bad or edited save cannot index past TIERS.
        this.tier = Math.max(0, Math.min(maxTier(), tag.m_128451_("Tier")));
        super.m_142466_(tag);
        if (tag.m_128441_("Store")) {
            CompoundTag s = tag.m_128469_("Store").m_6426_();
            // Size is forced to MAX_SLOTS before deserializing so a save with a different recorded
            // size cannot shrink the handler.
            s.m_128405_("Size", MAX_SLOTS);
            store.deserializeNBT(s);
        }
    }
}
