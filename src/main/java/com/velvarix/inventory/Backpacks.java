package com.velvarix.inventory;

import com.velvarix.VelvaRix;
import com.velvarix.combat.Loadouts;
import com.velvarix.item.BackpackItem;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CBackpacks;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The worn backpack: a one-slot container per player, persisted in the player's persisted data.
 * The worn size decides how many of the main inventory rows from {@link #FIRST_LOCKED} on are open;
 * the rest are locked, and anything left in them is moved out or dropped.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Backpacks {
    private Backpacks() {}

    /** First main-inventory index that a missing or small backpack can lock. */
    public static final int FIRST_LOCKED = 18;
    /** End (exclusive) of the main inventory. */
    public static final int MAIN_END = 36;

    /** Key of the worn backpack inside the persisted player data. */
    private static final String TAG = "velvarix_backpack";

    private record Holder(WeakReference<Player> owner, SimpleContainer box) {}

    /** Worn-backpack containers keyed by uuid; rebuilt when the player object changes. */
    private static final Map<UUID, Holder> SERVER_SLOTS = new ConcurrentHashMap<>();
    /** The same for client-side players. */
    private static final Map<UUID, Holder> CLIENT_SLOTS = new ConcurrentHashMap<>();

    /** Last time each player was told there is no room, so the message is not sent per item. */
    private static final Map<UUID, Long> FULL_HINT = new ConcurrentHashMap<>();

    public static SimpleContainer container(Player player) {
        Map<UUID, Holder> slots = player.m_9236_().m_5776_() ? CLIENT_SLOTS : SERVER_SLOTS;
        Holder holder = slots.get(player.m_20148_());
        // A respawn or relog gives a new player object under the same uuid; comparing identity
        // rebuilds the container instead of reusing one tied to the old player.
        if (holder == null || holder.owner().get() != player) {
            holder = new Holder(new WeakReference<>(player), create(player));
            slots.put(player.m_20148_(), holder);
        }
        return holder.box();
    }

    /** Drops the cached container so the next {@link #container} call builds it fresh. */
    public static void forget(Player player) {
        (player.m_9236_().m_5776_() ? CLIENT_SLOTS : SERVER_SLOTS).remove(player.m_20148_());
    }

    private static SimpleContainer create(Player player) {
        // An array so the anonymous container can read a flag that create clears after the restore
        // below.
        final boolean[] loading = {true};
        SimpleContainer box = new SimpleContainer(1) {
            @Override
            public void m_6596_() {
                super.m_6596_();
                // Skip while loading from saved data, and on the client.
                if (loading[0] || player.m_9236_().m_5776_()) return;
                save(player, this);
                if (player instanceof ServerPlayer sp) announce(sp);
            }

            @Override
            public boolean m_7013_(int slot, ItemStack stack) {
                // An empty stack must pass, or the slot could never be cleared.
                return stack.m_41619_() || stack.m_41720_() instanceof BackpackItem;
            }

            @Override public int m_6893_() { return 1; }
        };
        if (!player.m_9236_().m_5776_()) {
            // Restore the worn backpack from the persisted player data.
            CompoundTag stored = player.getPersistentData().m_128469_("PlayerPersisted");
            if (stored.m_128441_("velvarix_backpack")) {
                box.m_6836_(0, ItemStack.m_41712_(stored.m_128469_("velvarix_backpack")));
            }
        }
        loading[0] = false;
        return box;
    }

    /** Writes the worn backpack into the persisted player data; an empty slot removes the entry. */
    private static void save(Player player, Container box) {
        // The backpack lives under the persisted sub-tag, which onClone copies across respawns.
        CompoundTag sidecar = player.getPersistentData();
        CompoundTag holder = sidecar.m_128469_("PlayerPersisted");
        ItemStack s = box.m_8020_(0);
        if (s.m_41619_()) holder.m_128473_("velvarix_backpack");
        else holder.m_128365_("velvarix_backpack", s.m_41739_(new CompoundTag()));
        // Written back so a freshly created sub-tag is actually stored in the player data.
        sidecar.m_128365_("PlayerPersisted", holder);
    }

    /** Removes the worn backpack and returns a copy of it, saving the now empty slot. */
    public static ItemStack takeOff(ServerPlayer player) {
        SimpleContainer box = container(player);
        ItemStack worn = box.m_8020_(0);
        if (worn.m_41619_()) return ItemStack.f_41583_;
        // A copy is returned because the original stack object is replaced in the slot right
        // after.
        ItemStack out = worn.m_41777_();
        box.m_6836_(0, ItemStack.f_41583_);
        save(player, box);
        return out;
    }

    public static ItemStack worn(Player player) { return container(player).m_8020_(0); }

    /** {@code null} when nothing is worn. */
    public static BackpackItem.Size size(Player player) {
        return worn(player).m_41720_() instanceof BackpackItem b ? b.size() : null;
    }

    /** End (exclusive) of the usable main inventory: the always-open slots plus the rows the worn
     *  backpack opens. Creative and spectator players get all of it. */
    public static int unlockedEnd(Player player) {
        if (player.m_7500_() || player.m_5833_()) return MAIN_END;
        BackpackItem.Size b = size(player);
        // Each backpack row opens 9 slots past index 18; e.g. 1 row gives end 27, 2 rows give 36,
        // none gives 18.
        return FIRST_LOCKED + 9 * (b == null ? 0 : b.rows);
    }

    public static boolean locked(Player player, int inventorySlot) {
        // Slots below 18 and at or above 36 (armour, off-hand) never lock.
        return inventorySlot >= FIRST_LOCKED && inventorySlot < MAIN_END && inventorySlot >= unlockedEnd(player);
    }

    /** Number of lockable rows (0-2) that currently hold anything. */
    private static int occupiedRows(Player player) {
        Inventory inv = player.m_150109_();
        int rows = 0;
        for (int i = FIRST_LOCKED; i < MAIN_END; i++) {
            if (inv.m_8020_(i).m_41619_()) continue;
            // Index 18-26 is the first lockable row, 27-35 the second.
            rows = Math.max(rows, i < FIRST_LOCKED + 9 ? 1 : 2);
        }
        return rows;
    }

    /** Every switch is currently allowed. */
    public static boolean canSwitch(Player player, BackpackItem.Size next) {
        return true;
    }

    /** How many stacks would sit outside the rows that {@code next} opens. */
    public static int wouldSpill(Player player, BackpackItem.Size next) {
        if (player.m_7500_()) return 0;
        // Same formula as unlockedEnd, but for a backpack not yet worn; creative players return 0
        // without looping.
        int newEnd = FIRST_LOCKED + 9 * (next == null ? 0 : next.rows);
        int n = 0;
        for (int i = newEnd; i < MAIN_END; i++)
            if (!player.m_150109_().m_8020_(i).m_41619_()) n++;
        return n;
    }

    /** Wears one of {@code held}. Returns what goes back to the hand (the rest of the stack or the
     *  previously worn backpack), or {@code null} when nothing was worn. */
    public static ItemStack equip(Player player, ItemStack held) {
        if (!(held.m_41720_() instanceof BackpackItem item)) return null;
        SimpleContainer box = container(player);
        ItemStack old = box.m_8020_(0);
        if (!old.m_41619_() && !canSwitch(player, item.size())) {
            player.m_5661_(Component.m_237115_("message.velvarix.backpack.busy").m_130940_(ChatFormatting.RED), true);
            return null;
        }
        // Exactly one backpack is worn; the count of held is left for the caller via the returned
        // rest.
        box.m_6836_(0, held.m_255036_(1));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11678_, SoundSource.PLAYERS, 0.9f, 0.9f);
        player.m_5661_(Component.m_237110_("message.velvarix.backpack.on", held.m_41786_())
                .m_130940_(ChatFormatting.GREEN), true);
        if (held.m_41613_() > 1) {
            // Taken after the split so the copy holds count minus one.
            ItemStack rest = held.m_255036_(held.m_41613_() - 1);
            // The hand keeps the rest of the stack, so the old backpack goes to the inventory or the ground.
            if (!old.m_41619_() && !player.m_150109_().m_36054_(old)) player.m_36176_(old, false);
            return rest;
        }
        return old;
    }

    /** Number of filled stacks in a backpack's pouch tag. */
    public static int pouchCount(ItemStack backpack) {
        CompoundTag tag = backpack.m_41783_();
        if (tag == null || !tag.m_128441_("Pouch")) return 0;
        NonNullList<ItemStack> list = NonNullList.m_122780_(18, ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag.m_128469_("Pouch"), list);
        int n = 0; for (ItemStack s : list) if (!s.m_41619_()) n++;
        return n;
    }

    /** Adds the backpack and tank slots to the player's inventory menu, once. */
    public static void attach(Player player) {
        InventoryMenu menu = player.f_36095_;
        // Idempotent: several events hand over the same menu, the menu gets one copy.
        for (var s : menu.f_38839_) if (s instanceof BackpackSlot) return;
        // Wrapping runs before the new slots are appended, so only the original inventory slots
        // are replaced.
        wrap(menu, player);
        try {
            // addSlot is protected; find it by its signature.
            if (ADD == null) {
                for (Method m : AbstractContainerMenu.class.getDeclaredMethods()) {
                    if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == Slot.class
                            && m.getReturnType() == Slot.class) { m.setAccessible(true); ADD = m; break; }
                }
            }
            if (ADD == null) throw new NoSuchMethodException("AbstractContainerMenu.addSlot");
            ADD.invoke(menu, new BackpackSlot(container(player), player, 77, 44));
            ADD.invoke(menu, new TankSlot(player, 77, 26));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A missing or failing addSlot leaves the slots out instead of crashing.
            VelvaRix.LOGGER.error("[VelvaRix] backpack slot could not be added", e);
        }
    }

    private static Method ADD;

    /** Replaces the menu's plain player-inventory slots in the lockable range with
     *  {@link LockedSlot}s at the same position and index. */
    public static void wrap(AbstractContainerMenu menu, Player player) {
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            Slot s = menu.f_38839_.get(i);
            // Exact class match skips slots that are already LockedSlot or other subclasses, so
            // repeated wraps leave the list unchanged.
            if (s.getClass() != Slot.class || s.f_40218_ != player.m_150109_()) continue;
            int inv = s.m_150661_();
            if (inv < FIRST_LOCKED || inv >= MAIN_END) continue;
            LockedSlot locked = new LockedSlot(player, s.f_40218_, inv, s.f_40220_, s.f_40221_);
            // The menu index is copied so the replacement keeps its position in the slot list.
            locked.f_40219_ = s.f_40219_;
            menu.f_38839_.set(i, locked);
        }
    }

    @SubscribeEvent
    public static void onJoinLevel(EntityJoinLevelEvent e) {
        // Fires on both sides, so client players also get the extra slots.
        if (e.getEntity() instanceof Player p) attach(p);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        attach(p);
        // Send every player's worn size to the newcomer, then this player's to everyone.
        FCNetwork.toPlayer(p, S2CBackpacks.all(p.f_8924_));
        announce(p);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        attach(p);
        announce(p);
    }

    /** Carries the persisted backpack over to the new player object. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone e) {
        // Reads the old player's data; the new player's container is built later from this copied
        // tag.
        CompoundTag old = e.getOriginal().getPersistentData().m_128469_("PlayerPersisted");
        if (!old.m_128441_("velvarix_backpack")) return;
        CompoundTag data = e.getEntity().getPersistentData();
        CompoundTag kept = data.m_128469_("PlayerPersisted");
        // Copied so the two player objects do not share one tag.
        kept.m_128365_("velvarix_backpack", old.m_128469_("velvarix_backpack").m_6426_());
        data.m_128365_("PlayerPersisted", kept);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // The container is rebuilt from saved data on the next login.
        forget(e.getEntity());
    }

    @SubscribeEvent
    public static void onOpen(PlayerContainerEvent.Open e) {
        wrap(e.getContainer(), e.getEntity());
    }

    /** Cancels pickups that only fit into locked rows, with a throttled hint. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPickup(EntityItemPickupEvent e) {
        Player player = e.getEntity();
        if (player.m_9236_().m_5776_() || player.m_7500_()) return;
        ItemStack stack = e.getItem().m_32055_();
        if (fits(player, stack)) return;
        e.setCanceled(true);
        // Wall-clock time; a hint is sent at most once per 4000 ms (4 s) per player.
        long now = System.currentTimeMillis();
        Long last = FULL_HINT.get(player.m_20148_());
        if (last == null || now - last > 4000L) {
            FULL_HINT.put(player.m_20148_(), now);
            // Large is the biggest size, so for it the message says full rather than asking for a
            // bigger backpack.
            player.m_5661_(Component.m_237115_(size(player) == BackpackItem.Size.LARGE
                    ? "message.velvarix.backpack.full" : "message.velvarix.backpack.need")
                    .m_130940_(ChatFormatting.GOLD), true);
        }
    }

    /** Tells every player the worn size of this one ({@code -1} for none). */
    static void announce(ServerPlayer p) {
        // Players not yet attached to a server get no announce.
        if (p.f_8924_ == null) return;
        BackpackItem.Size s = size(p);
        FCNetwork.toAll(p.f_8924_,
                S2CBackpacks.single(p.m_20148_(),
                        s == null ? -1 : s.ordinal()));
    }

    /** Whether {@code give} has room in the open inventory or can merge into the off-hand. */
    public static boolean fits(Player player, ItemStack give) {
        Inventory inv = player.m_150109_();
        int end = unlockedEnd(player);
        for (int i = 0; i < inv.f_35974_.size(); i++) {
            // Slots past 36 (armour, off-hand) are not skipped here; the loop covers only the main
            // list.
            if (i >= end && i < MAIN_END) continue; // the locked band is not open space
            ItemStack s = inv.f_35974_.get(i);
            if (s.m_41619_()) return true;
            if (ItemStack.m_150942_(s, give) && s.m_41613_() < s.m_41741_()) return true;
        }
        ItemStack off = inv.f_35976_.get(0);
        return ItemStack.m_150942_(off, give) && off.m_41613_() < off.m_41741_();
    }

    /** Once a second per player, moves stacks out of locked rows. */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.player instanceof ServerPlayer sp)) return;
        // Adding the entity id spreads players over different ticks; each still runs once per 20
        // ticks.
        if ((sp.f_19797_ + sp.m_19879_()) % 20 != 0) return;
        spill(sp);
    }

    /**
     * Puts a stack into the open inventory, wearing it first if it is a backpack and none is worn.
     * What does not fit is held (see {@link #holdDrops}), stashed, or dropped.
     */
    public static void give(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) return;
        // Creative players never auto-wear, and a worn backpack is never replaced by pickup.
        if (stack.m_41720_() instanceof BackpackItem && worn(player).m_41619_() && !player.m_7500_()) {
            ItemStack spare = equip(player, stack);
            if (spare != null) stack = spare;
            // A single backpack is fully worn, so there is nothing left to place.
            if (stack.m_41619_()) { player.f_36095_.m_38946_(); return; }
        }
        Inventory inv = player.m_150109_();
        int end = unlockedEnd(player);
        ItemStack left = stack.m_41777_();
        // Merge into matching stacks first, then fill empty open slots.
        for (int i = 0; i < end && !left.m_41619_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (ItemStack.m_150942_(s, left) && s.m_41613_() < s.m_41741_()) {
                int move = Math.min(left.m_41613_(), s.m_41741_() - s.m_41613_());
                s.m_41769_(move); left.m_41774_(move);
            }
        }
        for (int i = 0; i < end && !left.m_41619_(); i++) {
            // The whole remainder goes into the first empty open slot; a count above max stack
            // size is not split here.
            if (inv.m_8020_(i).m_41619_()) { inv.m_6836_(i, left); left = ItemStack.f_41583_; }
        }
        player.f_36095_.m_38946_();
        if (!left.m_41619_()) {
            List<ItemStack> hold = HELD.get(player.m_20148_());
            // Held overflow is kept for releaseDrops, so no drop or message happens now.
            if (hold != null) { hold.add(left); return; }
            if (Loadouts.stashDeliver(player, left)) return;
            dropFor(player, left);
            player.m_5661_(Component.m_237115_("message.velvarix.backpack.dropped")
                    .m_130940_(ChatFormatting.GOLD), true);
        }
    }

    /** Overflow from {@link #give} held back per player until {@link #releaseDrops}. */
    private static final Map<UUID, List<ItemStack>> HELD = new HashMap<>();

    public static void holdDrops(ServerPlayer player) {
        // putIfAbsent keeps an existing hold list if this is called twice before release.
        HELD.putIfAbsent(player.m_20148_(), new ArrayList<>());
    }

    /** Drops every held stack at {@code at}, owned by the player, and tells them if online. */
    public static void releaseDrops(ServerLevel level, UUID id, Vec3 at) {
        List<ItemStack> held = HELD.remove(id);
        if (held == null || held.isEmpty()) return;
        // The player may be offline; drops still happen, only the message is skipped.
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
        for (ItemStack s : held) {
            ItemEntity drop = new ItemEntity(level,
                    at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, s.m_41777_());
            drop.m_20334_(0, 0.15, 0);
            // 36000 ticks is 30 minutes at 20 ticks per second.
            drop.m_266426_(id); drop.lifespan = 36000;
            level.m_7967_(drop);
        }
        if (player != null) player.m_5661_(Component.m_237115_("message.velvarix.backpack.dropped")
                .m_130940_(ChatFormatting.GOLD), true);
    }

    /** Drops a copy at the player's feet, owned by them and kept around for 30 minutes. */
    public static void dropFor(ServerPlayer player, ItemStack stack) {
        ItemEntity drop = new ItemEntity(
                player.m_9236_(), player.m_20185_(), player.m_20186_() + 0.3, player.m_20189_(), stack.m_41777_());
        drop.m_20334_(0, 0.1, 0);
        // A 10-tick pickup delay.
        drop.m_32010_(10);
        drop.m_266426_(player.m_20148_()); drop.lifespan = 36000;
        player.m_9236_().m_7967_(drop);
    }

    /** Moves stacks out of locked rows into open slots, dropping what does not fit. */
    public static void spill(ServerPlayer player) {
        if (player.m_7500_() || player.m_5833_()) return;
        Inventory inv = player.m_150109_();
        int end = unlockedEnd(player);
        boolean dropped = false;
        for (int i = end; i < MAIN_END; i++) {
            ItemStack stuck = inv.m_8020_(i);
            if (stuck.m_41619_()) continue;
            // The slot is cleared first so the stack cannot merge back into itself.
            inv.m_6836_(i, ItemStack.f_41583_);
            ItemStack left = stuck;
            // Only slots below the new end count as targets, the same order as give: merge, then
            // empty slots.
            for (int j = 0; j < end && !left.m_41619_(); j++) {
                ItemStack s = inv.m_8020_(j);
                if (ItemStack.m_150942_(s, left) && s.m_41613_() < s.m_41741_()) {
                    int move = Math.min(left.m_41613_(), s.m_41741_() - s.m_41613_());
                    s.m_41769_(move); left.m_41774_(move);
                }
            }
            for (int j = 0; j < end && !left.m_41619_(); j++) {
                if (inv.m_8020_(j).m_41619_()) { inv.m_6836_(j, left); left = ItemStack.f_41583_; }
            }
            if (!left.m_41619_()) { dropFor(player, left); dropped = true; }
        }
        if (dropped) player.m_5661_(Component
                .m_237115_("message.velvarix.backpack.dropped")
                .m_130940_(ChatFormatting.GOLD), true);
    }
}
