/*
 * Presents a storage chest's item store one page at a time, with buttons that switch page, sort
 * the store or buy the next chest tier. On the server the menu wraps the chest's store in
 * PageView, whose slots are offset by the current page. The client instance is built from a buffer
 * with no chest and an empty handler of the same size. The constructor registers the player as a
 * viewer and closing unregisters them. An upgrade schedules a fresh open of the chest, because
 * rows and slots are fixed when the menu is built.
 */
package com.velvarix.menu;

import com.velvarix.block.entity.StorageChestBlockEntity;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.registry.FCMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Paged storage chest menu with sorting and tier upgrades.
 */
public class StorageMenu extends FCMenu {

    /**
     * Besides these two, ids 0 up to pages() - 1 select a page. The handler checks page ids first,
     * then 100, then 101.
     */
    public static final int UPGRADE = 100;
    public static final int SORT = 101;

    private final StorageChestBlockEntity chest;
    private final BlockPos pos;
    private final int tier;
    private final int rows;
    private final PageView view;
    private final net.minecraft.world.inventory.DataSlot page =
            net.minecraft.world.inventory.DataSlot.m_39401_();

    /**
     * This constructor reads the position, tier and start page in that order and leaves chest
     * null. As a result PageView is not built and the handler refuses every id. The own
     * initializer runs inside the private constructor, so the assignment after this(...) overrides
     * it, while the block-entity constructor leaves own true.
     */
    public StorageMenu(int id, Inventory inventory, net.minecraft.network.FriendlyByteBuf buf) {
        this(id, inventory, null, buf.m_130135_(), buf.m_130242_(), buf.m_130242_());
        // optional trailing ownership flag; absent means not owned
        this.own = buf.isReadable() && buf.readBoolean();
    }

    /** Ownership flag sent with the menu. */
    private boolean own = true;

    public boolean own() {
        return own;
    }

    public StorageMenu(int id, Inventory inventory, StorageChestBlockEntity chest, int startPage) {
        this(id, inventory, chest, chest.m_58899_(), chest.tier(), startPage);
    }

    private StorageMenu(int id, Inventory inventory, StorageChestBlockEntity chest, BlockPos pos, int tier, int startPage) {
        super(FCMenus.STORAGE.get(), id, inventory);
        this.chest = chest;
        this.pos = pos;
        this.tier = tier;
        // Rows and the shown slot count are taken from the tier at construction, so a later tier
        // change does not resize this menu.
        this.rows = com.velvarix.block.entity.StorageChestBlockEntity.rows(tier);

        // The chest's store is shown one page at a time; the client side uses an empty handler of the same size.
        int shown = rows * 9;
        this.view = chest != null ? new PageView(chest.store(), shown) : null;
        var handler = view != null ? (net.minecraftforge.items.IItemHandlerModifiable) view
                : new net.minecraftforge.items.ItemStackHandler(shown);

        // Clamp the starting page to this tier's page count.
        page.m_6422_(Math.max(0, Math.min(com.velvarix.block.entity.StorageChestBlockEntity.pages(tier) - 1, startPage)));
        // With 3 pages, a start page of 7 is clamped to 2 and -1 is clamped to 0. PageView's page
        // is copied from the clamped value so both agree from the start.
        if (view != null) {
            view.page = page.m_6501_();
        }
        // page() reads this DataSlot, which on the client is the only page value, since view is
        // null there.
        this.m_38895_(page);

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) {
                // Handler slot index is col + row * 9, laid out on an 18-pixel grid from (8, 18).
                // With 6 rows that is slots 0 to 53, and the player inventory starts at y = 32 +
                // 108 = 140.
                m_38897_(new net.minecraftforge.items.SlotItemHandler(handler, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        this.ownSlots = shown;
        addPlayerInventory(inventory, 8, 32 + rows * 18);
        if (chest != null) {
            // Paired with viewerLeft in the close override below.
            chest.viewerJoined(inventory.f_35978_);
        }
    }

    public int rows() {
        return rows;
    }

    public int tier() {
        return tier;
    }

    public int pages() {
        return com.velvarix.block.entity.StorageChestBlockEntity.pages(tier);
    }

    public int page() {
        return page.m_6501_();
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (chest == null || !(player instanceof ServerPlayer p)) {
            return false;
        }
        // Selecting a page updates both the DataSlot and PageView, so the slots and the reported
        // page index change together.
        if (id >= 0 && id < pages()) {
            page.m_6422_(id);
            view.page = id;
            m_38946_();
            return true;
        }
        if (id == UPGRADE) {
            upgrade(p);
            return true;
        }
        if (id == SORT) {
            sort(p);
            return true;
        }
        return false;
    }

    /**
     * Merges partial stacks and sorts the chest by group, rank, item id and stack size.
     */
    private void sort(ServerPlayer player) {
        // Works on copies of the stacks up to cap, the smaller of the store size and the tier
        // capacity. Slots beyond cap are never read or written.
        var store = chest.store();
        int cap = Math.min(store.getSlots(),
                com.velvarix.block.entity.StorageChestBlockEntity.capacity(chest.tier()));

        java.util.List<ItemStack> held = new java.util.ArrayList<>();
        for (int i = 0; i < cap; i++) {
            ItemStack s = store.getStackInSlot(i).m_41777_();
            if (s.m_41619_()) {
                continue;
            }
            // merge into partial stacks already collected
            for (ItemStack s2 : held) {
                if (s.m_41619_()) {
                    break;
                }
                if (s2.m_41613_() < s2.m_41741_() && ItemStack.m_150942_(s2, s)) {
                    int room = s2.m_41741_() - s2.m_41613_();
                    int move = Math.min(s.m_41613_(), room);
                    s2.m_41769_(move);
                    s.m_41774_(move);
                }
            }
            if (!s.m_41619_()) {
                held.add(s);
            }
        }

        // group, then highest rank, then item id, then larger stacks first
        held.sort(java.util.Comparator
                .comparingInt((ItemStack s) -> group(s))
                .thenComparing(java.util.Comparator.comparingInt((ItemStack s) -> -rank(s)))
                .thenComparing(s -> String.valueOf(
                        net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(s.m_41720_())))
                .thenComparing(java.util.Comparator.comparingInt(ItemStack::m_41613_).reversed()));

        // Sorted stacks are written back from slot 0 and the remaining slots up to cap are
        // cleared. The count reported below is the number of stacks after merging.
        for (int i = 0; i < cap; i++) {
            store.setStackInSlot(i, i < held.size() ? held.get(i) : ItemStack.f_41583_);
        }
        chest.m_6596_();
        m_38946_();
        player.m_9236_().m_5594_(null, pos, SoundEvents.f_184215_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 1.1f);
        player.m_5661_(Component.m_237110_("storage.velvarix.sorted", held.size())
                .m_130940_(net.minecraft.ChatFormatting.GREEN), true);
    }

    /** 0 fish, 1 tackle, 2 rods, 3 armour, tools and damageable items, 4 other items, 5 blocks */
    private static int group(ItemStack s) {
        if (com.velvarix.fish.FishStack.isFish(s)) {
            return 0;
        }
        if (s.m_41720_() instanceof com.velvarix.item.TackleItem) {
            return 1;
        }
        if (s.m_41720_() instanceof com.velvarix.item.FishingRodItem) {
            return 2;
        }
        // This test comes before the BlockItem test, so a block item that passes it lands in group
        // 3 rather than 5.
        if (s.m_41720_() instanceof net.minecraft.world.item.ArmorItem
                || s.m_41720_() instanceof net.minecraft.world.item.TieredItem
                || s.m_41763_()) {
            return 3;
        }
        if (s.m_41720_() instanceof net.minecraft.world.item.BlockItem) {
            return 5;
        }
        return 4;
    }

    /**
     * Fish rank by rarity first, then by value; other items by their item rarity.
     */
    private static int rank(ItemStack s) {
        if (com.velvarix.fish.FishStack.isFish(s)) {
            // Rarity ordinal dominates because value is capped at 999,999. Ordinal 1 with value
            // 5,000,000 scores 1,999,999, still below ordinal 2 with value 0 at 2,000,000. The
            // sort negates the rank so higher ranks come first.
            return com.velvarix.fish.FishStack.rarity(s).ordinal() * 1_000_000
                    + Math.min(999_999, com.velvarix.fish.FishStack.value(s));
        }
        return s.m_41791_().ordinal();
    }

    /** Upgrades the chest to the next tier for coins and reopens the menu. */
    private void upgrade(ServerPlayer player) {
        // At max tier this returns without any message. Ownership is checked next, before any
        // coins are taken.
        if (chest.tier() >= com.velvarix.block.entity.StorageChestBlockEntity.maxTier()) {
            return;
        }
        if (!com.velvarix.block.StorageChestBlock.mayUpgrade(player, chest)) {
            player.m_5661_(Component.m_237115_("storage.velvarix.not_yours")
                    .m_130940_(net.minecraft.ChatFormatting.GOLD), true);
            return;
        }
        com.velvarix.capability.PlayerProgress progress = FCCapabilities.get(player);
        // The cost is the current tier's upgradeCost passed through Discount.price. Coins are
        // synced before the chest itself is upgraded.
        long cost = com.velvarix.economy.Discount.price(progress,
                com.velvarix.block.entity.StorageChestBlockEntity.upgradeCost(chest.tier()));
        if (!progress.spendCoins(cost)) {
            player.m_5661_(Component.m_237110_("storage.velvarix.no_coins",
                    com.velvarix.Units.grouped(cost)).m_130940_(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        FCCapabilities.sync(player, progress);

        chest.upgrade();
        int next = chest.tier();
        player.m_9236_().m_5594_(null, pos, SoundEvents.f_12275_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.4f);
        player.m_5661_(Component.m_237110_("storage.velvarix.upgraded",
                com.velvarix.block.entity.StorageChestBlockEntity.capacity(next))
                .m_130940_(net.minecraft.ChatFormatting.GREEN), true);

        // reopen so the menu matches the new size, keeping the current page
        int keep = page.m_6501_();
        // The page is captured before scheduling, and the open runs later through execute rather
        // than inside this handler.
        player.f_8924_.execute(
                () -> com.velvarix.block.StorageChestBlock.open(player, chest, keep));
    }

    @Override
    public boolean m_6875_(Player player) {
        // A client menu without a chest defers entirely to the base check. Otherwise the chest
        // must not be removed, the base check must pass, and the player must be within a limit of
        // 64 measured to the block's centre (coordinates plus 0.5).
        if (chest == null) {
            return super.m_6875_(player);
        }
        // a removed chest closes the menu
        return !chest.m_58901_() && super.m_6875_(player)
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Only the server instance has a chest, so only it unregisters the viewer, matching
        // viewerJoined in the constructor.
        if (chest != null) {
            chest.viewerLeft(player);
        }
    }

    /**
     * Shows one 54-slot page of the chest's store.
     */
    private static final class PageView implements net.minecraftforge.items.IItemHandlerModifiable {

        /**
         * store is the chest's full handler, size is the shown slot count, and page is set
         * directly by the menu.
         */
        private final net.minecraftforge.items.ItemStackHandler store;
        private final int size;
        int page;

        PageView(net.minecraftforge.items.ItemStackHandler store, int size) {
            this.store = store;
            this.size = size;
        }

        /**
         * Maps a page-local slot into the store with a fixed stride of 54; page 2, slot 10 is
         * store slot 118. Every method that takes a slot goes through this.
         */
        private int at(int slot) {
            return page * 54 + slot;
        }

        public void setStackInSlot(int slot, @org.jetbrains.annotations.NotNull ItemStack stack) {
            store.setStackInSlot(at(slot), stack);
        }

        @Override
        public int getSlots() {
            return size;
        }

        @Override
        public @org.jetbrains.annotations.NotNull ItemStack getStackInSlot(int slot) {
            return store.getStackInSlot(at(slot));
        }

        @Override
        public @org.jetbrains.annotations.NotNull ItemStack insertItem(int slot, @org.jetbrains.annotations.NotNull ItemStack stack, boolean simulate) {
            return store.insertItem(at(slot), stack, simulate);
        }

        @Override
        public @org.jetbrains.annotations.NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
            return store.extractItem(at(slot), amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return store.getSlotLimit(at(slot));
        }

        @Override
        public boolean isItemValid(int slot, @org.jetbrains.annotations.NotNull ItemStack stack) {
            return store.isItemValid(at(slot), stack);
        }
    }
}
