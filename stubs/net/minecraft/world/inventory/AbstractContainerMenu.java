// Stand-in for the host: a menu: its slots, the carried stack, clicks and syncing changes.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ItemStackedOnOtherEvent;

public abstract class AbstractContainerMenu {
    public static final int f_150392_ = -999;

    private final NonNullList<ItemStack> f_38841_ = NonNullList.m_122779_();
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private final NonNullList<ItemStack> remoteSlots = NonNullList.m_122779_();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.f_41583_;
    private final MenuType<?> menuType;
    public final int f_38840_;
    private final List<ContainerListener> containerListeners = new ArrayList<>();
    private ContainerSynchronizer synchronizer;
    private boolean suppressRemoteUpdates;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> m_6772_() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    /** checkContainerSize */
    protected static void m_38869_(Container container, int size) {
        if (container.m_6643_() < size) throw new IllegalArgumentException("Container size " + container.m_6643_() + " is smaller than expected " + size);
    }

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        f_38841_.add(ItemStack.f_41583_);
        remoteSlots.add(ItemStack.f_41583_);
        return slot;
    }

    /** addDataSlot */
    protected DataSlot m_38895_(DataSlot slot) {
        dataSlots.add(slot);
        remoteDataSlots.add(0);
        return slot;
    }

    /** addDataSlots */
    protected void m_38884_(ContainerData data) {
        for (int i = 0; i < data.m_6499_(); i++) m_38895_(DataSlot.m_39406_(data, i));
    }

    /** sendAllDataToRemote */
    public void m_150429_() {
        for (int i = 0; i < f_38839_.size(); i++) remoteSlots.set(i, f_38839_.get(i).m_7993_().m_41777_());
        remoteCarried = m_142621_().m_41777_();
        for (int i = 0; i < dataSlots.size(); i++) remoteDataSlots.set(i, dataSlots.get(i).m_6501_());
        if (synchronizer != null) {
            synchronizer.m_142589_(this, new ArrayList<>(remoteSlots), remoteCarried.m_41777_(),
                    remoteDataSlots.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /** broadcastChanges */
    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack now = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(f_38841_.get(i), now)) {
                ItemStack copy = now.m_41777_();
                f_38841_.set(i, copy);
                for (ContainerListener l : containerListeners) l.m_7934_(this, i, copy);
            }
            if (!suppressRemoteUpdates && !ItemStack.m_41728_(remoteSlots.get(i), now)) {
                remoteSlots.set(i, now.m_41777_());
                if (synchronizer != null) synchronizer.m_142074_(this, i, now.m_41777_());
            }
        }
        if (!suppressRemoteUpdates && !ItemStack.m_41728_(m_142621_(), remoteCarried)) {
            remoteCarried = m_142621_().m_41777_();
            if (synchronizer != null) synchronizer.m_142529_(this, remoteCarried.m_41777_());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot data = dataSlots.get(i);
            int value = data.m_6501_();
            if (data.m_39409_()) for (ContainerListener l : containerListeners) l.m_142153_(this, i, value);
            if (!suppressRemoteUpdates && remoteDataSlots.get(i) != value) {
                remoteDataSlots.set(i, value);
                if (synchronizer != null) synchronizer.m_142145_(this, i, value);
            }
        }
    }

    /** broadcastFullState */
    public void m_182423_() {
        for (int i = 0; i < f_38839_.size(); i++) f_38841_.set(i, f_38839_.get(i).m_7993_().m_41777_());
        m_150429_();
    }

    /** clickMenuButton */
    public boolean m_6366_(Player player, int id) { return false; }

    /** getSlot */
    public Slot m_38853_(int index) { return f_38839_.get(index); }

    /** quickMoveStack */
    public abstract ItemStack m_7648_(Player player, int index);

    /** stillValid */
    public abstract boolean m_6875_(Player player);

    /** clicked */
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        try {
            doClick(slotId, button, type, player);
        } catch (RuntimeException e) {
            // The game reports this failure as a crash report exception, not an
            // IllegalStateException.
            throw new IllegalStateException("Container click failed: slot " + slotId + ", button " + button + ", type " + type, e);
        }
    }

    private void doClick(int slotId, int button, ClickType type, Player player) {
        Inventory inventory = player.m_150109_();
        // Drag-split clicks (QUICK_CRAFT in the game) match no branch and do nothing here.
        if (type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) {
            ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
            if (slotId == f_150392_) {
                if (!m_142621_().m_41619_()) {
                    if (action == ClickAction.PRIMARY) {
                        player.m_36176_(m_142621_(), true);
                        m_142503_(ItemStack.f_41583_);
                    } else {
                        player.m_36176_(m_142621_().m_41620_(1), true);
                    }
                }
            } else if (type == ClickType.QUICK_MOVE) {
                if (slotId < 0) return;
                Slot slot = f_38839_.get(slotId);
                if (!slot.m_8010_(player)) return;
                ItemStack moved = m_7648_(player, slotId);
                while (!moved.m_41619_() && ItemStack.m_150942_(slot.m_7993_(), moved)) {
                    moved = m_7648_(player, slotId);
                }
            } else {
                if (slotId < 0) return;
                Slot slot = f_38839_.get(slotId);
                ItemStack there = slot.m_7993_();
                ItemStack held = m_142621_();
                // Forge's hook: the slot's stack first, then the carried one; a cancelled event took the click, so nothing swaps.
                if (MinecraftForge.EVENT_BUS.post(new ItemStackedOnOtherEvent(there, held, slot, action, player,
                        stack -> { m_142503_(stack); return true; }))) {
                    slot.m_6654_();
                    return;
                }
                // Items' own stacking behaviour, such as a bundle's, is not consulted here; the
                // game checks it after the event.
                if (there.m_41619_()) {
                    if (!held.m_41619_()) {
                        int count = action == ClickAction.PRIMARY ? held.m_41613_() : 1;
                        m_142503_(slot.m_150656_(held, count));
                    }
                } else if (slot.m_8010_(player)) {
                    if (held.m_41619_()) {
                        int count = action == ClickAction.PRIMARY ? there.m_41613_() : (there.m_41613_() + 1) / 2;
                        slot.m_150641_(count, Integer.MAX_VALUE, player).ifPresent(taken -> {
                            m_142503_(taken);
                            slot.m_142406_(player, taken);
                        });
                    } else if (slot.m_5857_(held)) {
                        if (ItemStack.m_150942_(there, held)) {
                            int count = action == ClickAction.PRIMARY ? held.m_41613_() : 1;
                            m_142503_(slot.m_150656_(held, count));
                        } else if (held.m_41613_() <= slot.m_5866_(held)) {
                            m_142503_(there);
                            slot.m_5852_(held);
                        }
                    } else if (ItemStack.m_150942_(there, held)) {
                        slot.m_150641_(there.m_41613_(), held.m_41741_() - held.m_41613_(), player).ifPresent(taken -> {
                            held.m_41769_(taken.m_41613_());
                            slot.m_142406_(player, taken);
                        });
                    }
                }
                slot.m_6654_();
            }
        } else if (type == ClickType.SWAP) {
            if (slotId < 0) return;
            Slot slot = f_38839_.get(slotId);
            int invSlot = button == 40 ? 40 : button;
            ItemStack inInventory = inventory.m_8020_(invSlot);
            ItemStack there = slot.m_7993_();
            if (inInventory.m_41619_() && there.m_41619_()) return;
            if (inInventory.m_41619_()) {
                if (slot.m_8010_(player)) {
                    inventory.m_6836_(invSlot, there);
                    slot.m_5852_(ItemStack.f_41583_);
                    slot.m_142406_(player, there);
                }
            } else if (there.m_41619_()) {
                if (slot.m_5857_(inInventory)) {
                    int max = slot.m_5866_(inInventory);
                    if (inInventory.m_41613_() > max) slot.m_5852_(inInventory.m_41620_(max));
                    else {
                        inventory.m_6836_(invSlot, ItemStack.f_41583_);
                        slot.m_5852_(inInventory);
                    }
                }
            } else if (slot.m_8010_(player) && slot.m_5857_(inInventory)) {
                int max = slot.m_5866_(inInventory);
                // A held stack above the slot's limit leaves both unchanged here; the game puts
                // the limit in the slot and returns the slot's old stack to the inventory or drops
                // it.
                if (inInventory.m_41613_() <= max) {
                    inventory.m_6836_(invSlot, there);
                    slot.m_5852_(inInventory);
                    slot.m_142406_(player, there);
                }
            }
        } else if (type == ClickType.CLONE && player.m_150110_().f_35937_ && m_142621_().m_41619_() && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            if (slot.m_6657_()) m_142503_(slot.m_7993_().m_255036_(slot.m_7993_().m_41741_()));
        } else if (type == ClickType.THROW && m_142621_().m_41619_() && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            int count = button == 0 ? 1 : slot.m_7993_().m_41613_();
            ItemStack thrown = slot.m_150647_(count, Integer.MAX_VALUE, player);
            if (!thrown.m_41619_()) player.m_36176_(thrown, true);
        } else if (type == ClickType.PICKUP_ALL && slotId >= 0) {
            ItemStack held = m_142621_();
            if (held.m_41619_()) return;
            // One forward pass here; the game runs two passes, skipping full stacks on the first,
            // walks backward unless the button is 0, and acts only when the clicked slot is empty
            // or cannot be taken from.
            for (int i = 0; i < f_38839_.size() && held.m_41613_() < held.m_41741_(); i++) {
                Slot slot = f_38839_.get(i);
                if (slot.m_6657_() && ItemStack.m_150942_(slot.m_7993_(), held) && slot.m_8010_(player) && m_5882_(held, slot)) {
                    ItemStack taken = slot.m_150647_(slot.m_7993_().m_41613_(), held.m_41741_() - held.m_41613_(), player);
                    held.m_41769_(taken.m_41613_());
                }
            }
        }
    }

    /** canTakeItemForPickAll */
    public boolean m_5882_(ItemStack stack, Slot slot) { return true; }

    /** removed */
    public void m_6877_(Player player) {
        // Always returns the carried stack to the inventory; the game does this only for a server
        // player and drops it instead if that player is dead or disconnected.
        ItemStack held = m_142621_();
        if (!held.m_41619_()) {
            player.m_150109_().m_150079_(held);
            m_142503_(ItemStack.f_41583_);
        }
    }

    /** clearContainer */
    protected void m_150411_(Player player, Container container) {
        // Always returns each item to the inventory; the game drops them when the player is dead
        // or disconnected.
        for (int i = 0; i < container.m_6643_(); i++) player.m_150109_().m_150079_(container.m_8016_(i));
    }

    /** moveItemStackTo */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            int i = reverse ? end - 1 : start;
            while (!stack.m_41619_() && (reverse ? i >= start : i < end)) {
                Slot slot = f_38839_.get(i);
                ItemStack there = slot.m_7993_();
                if (!there.m_41619_() && ItemStack.m_150942_(stack, there)) {
                    int total = there.m_41613_() + stack.m_41613_();
                    int max = slot.m_5866_(there);
                    if (total <= max) {
                        stack.m_41764_(0);
                        there.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (there.m_41613_() < max) {
                        stack.m_41774_(max - there.m_41613_());
                        there.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.m_41619_()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    int max = slot.m_5866_(stack);
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), max)));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }

    public void m_142503_(ItemStack stack) { this.carried = stack; }

    public ItemStack m_142621_() { return carried; }
}
