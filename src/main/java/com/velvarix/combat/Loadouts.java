package com.velvarix.combat;

import com.velvarix.VelvaRix;
import com.velvarix.duel.Duels;
import com.velvarix.feed.FeedKind;
import com.velvarix.inventory.Backpacks;
import com.velvarix.island.IslandManager;
import com.velvarix.item.BackpackItem;
import com.velvarix.item.CrateKeyItem;
import com.velvarix.item.DivingGear;
import com.velvarix.item.FishItem;
import com.velvarix.item.OxygenTankItem;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CLoadouts;
import com.velvarix.registry.FCItems;
import com.velvarix.sea.SeaLoot;
import com.velvarix.server.Acts;
import com.velvarix.server.ItemGuard;
import com.velvarix.server.SurvivalRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A separate inventory per realm, swapped when the player crosses between
 * them, plus a bank of the other realm's items that can be sent to and pulled
 * from.
 *
 * <p>Shared items stay with the player in both realms: essentials, diving gear,
 * oxygen tanks, fish, crate keys, cannonballs and wanderer gear. Gear is bound
 * to a realm and only carried there.</p>
 *
 * <p>Storage lives in the player's persisted data. The island stash and the
 * crate box are kept here as well.</p>
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Loadouts {

    private Loadouts() {}

    /** Players are processed every few ticks rather than every tick. */
    private static final int PERIOD = 5;
    private static final String KEY = "VelvarixLoadouts";

    /** Which realm's inventory is in place right now, by realm id. */
    private static final String CURRENT = "Current";

    /** Older key for the worn realm; read once to seed {@link #CURRENT}, then dropped. */
    private static final String WORN = "Worn";

    /** Set once the sea starter kit has been given, so it is given only once. */
    private static final String SEA_KIT = "SeaKit";

    /**
     * The realm whose inventory should be on: the dimension's, or in the
     * harbour the one the player came with.
     */
    private static Realm effective(ServerPlayer player, CompoundTag data) {
        Realm here = realmOf(player.m_9236_());
        // The dimension's realm wins; only in the harbour does the worn realm stand in. In the
        // duel arena this gives null.
        if (here != null || !harbour(player.m_9236_())) return here;
        if (!data.m_128441_(CURRENT)) return null;
        return Realm.byId(data.m_128461_(CURRENT));
    }

    /** How often, in ticks, the note about items waiting for room is repeated. */
    private static final int WAIT_NOTE_TICKS = 1200;

    /**
     * The realm a level belongs to, or null for the duel arena and the harbour.
     * In the harbour nothing is swapped, and the inventory stays whichever
     * realm's it was.
     */
    public static Realm realmOf(Level level) {
        if (level == null) return null;
        if (level.m_46472_().equals(Duels.ARENA)) return null;
        if (harbour(level)) return null;
        return Realm.of(level);
    }

    private static boolean harbour(Level level) {
        return level != null && level.m_46472_().equals(SpawnZone.SPAWN);
    }

    // ------------------------------------------------------------------ swap

    /** Hash of what we last sent, so we can tell when it has changed. */
    private static final Map<UUID, Integer> SENT = new HashMap<>();

    /** Forget the last sync on logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().m_20148_());
    }

    /** Switches to the other realm's inventory. Only in the harbour. */
    public static void swapHere(ServerPlayer player) {
        CompoundTag data = data(player);
        // A swap needs both the harbour and a recorded worn realm; without CURRENT there is
        // nothing to swap from.
        if (!harbour(player.m_9236_()) || !data.m_128441_(CURRENT)) {
            player.m_5661_(Component.m_237115_("realm.velvarix.swap_where")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Moving an inventory would conjure gear into a fight.
        if (SurvivalRules.inCombat(player)) {
            player.m_5661_(Component.m_237115_("realm.velvarix.transfer_combat")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        Realm from = Realm.byId(data.m_128461_(CURRENT));
        swap(player, data, from, from.other());
        save(player, data);
        // Bypasses process, so resend immediately, or the client keeps the kit
        // we just wore.
        SENT.remove(player.m_20148_());
        sync(player, data);
    }

    /** Items that stay with the player in both realms. */
    public static boolean shared(ItemStack stack) {
        // Empty stacks count as shared so pack and send leave empty slots alone.
        if (stack.m_41619_()) return true;
        Item item = stack.m_41720_();
        return ItemGuard.essential(stack) || item instanceof DivingGear || item instanceof OxygenTankItem
                || item instanceof FishItem || item instanceof CrateKeyItem
                || stack.m_150930_(FCItems.CANNONBALL.get()) || WandererGear.is(stack);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Spread players over the period by their entity id.
        if ((player.f_19797_ + player.m_19879_()) % PERIOD != 0) return;
        // Spectators and dead players are skipped so nothing is swapped or unpacked while they
        // cannot hold items.
        if (player.m_5833_() || !player.m_6084_()) return;
        process(player);
    }

    /**
     * HIGH priority runs the swap before normal-priority handlers of the dimension change see the
     * inventory.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.m_6084_()) process(player);
    }

    /** Sends the stored inventories, stash and crate, unless nothing changed since last time. */
    private static void sync(ServerPlayer player, CompoundTag data) {
        boolean here = stashHere(player);
        // The hash combines both banks, the worn realm, every stash tab, the crate and whether the
        // stash is reachable here, so a change to any of them triggers a resend. A hash collision
        // would skip one resend, which is why every direct change also removes the player's entry
        // from SENT first.
        int hash = data.m_128437_(Realm.STORY.id(), 10).hashCode() * 31
                + data.m_128437_(Realm.SEA.id(), 10).hashCode() * 7 + data.m_128461_(CURRENT).hashCode();
        for (Tab tab : Tab.values()) {
            hash = hash * 17 + data.m_128437_(tab.key, 10).hashCode();
        }
        hash = hash * 13 + data.m_128437_(CRATE, 10).hashCode();
        hash = hash * 3 + (here ? 1 : 0);
        // Storing the new hash before comparing means the first call after login or after an entry
        // is removed always sends, because last is null.
        Integer last = SENT.put(player.m_20148_(), hash);
        if (last != null && last == hash) return;
        FCNetwork.toPlayer(player, new S2CLoadouts(items(data, Realm.STORY.id()), items(data, Realm.SEA.id()),
                items(data, Tab.STORY.key), items(data, Tab.SEA.key), items(data, Tab.COMMON.key), here,
                slots(data, Realm.STORY.id()), slots(data, Realm.SEA.id()),
                data.m_128441_(CURRENT) && Realm.byId(data.m_128461_(CURRENT)) == Realm.SEA,
                items(data, CRATE)));
    }

    private static List<Integer> slots(CompoundTag data, String key) {
        ListTag stored = data.m_128437_(key, 10);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < stored.size(); i++) {
            out.add(stored.m_128728_(i).m_128451_("Slot"));
        }
        return out;
    }

    private static List<ItemStack> items(CompoundTag data, String key) {
        ListTag stored = data.m_128437_(key, 10);
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < stored.size(); i++) {
            out.add(ItemStack.m_41712_(stored.m_128728_(i).m_128469_("Item")));
        }
        return out;
    }

    /** How many entries a realm's bank holds. */
    public static int stored(ServerPlayer player, Realm realm) {
        return data(player).m_128437_(realm.id(), 10).size();
    }

    /** The realm whose inventory is on, or the dimension's if none was recorded yet. */
    public static Realm current(ServerPlayer player) {
        CompoundTag data = data(player);
        return data.m_128441_(CURRENT) ? Realm.byId(data.m_128461_(CURRENT)) : Realm.of(player.m_9236_());
    }

    /**
     * Swaps inventories when the player's realm differs from the worn one;
     * otherwise unpacks waiting items and routes stray gear away.
     */
    static void process(ServerPlayer player) {
        CompoundTag data = data(player);
        Realm here = realmOf(player.m_9236_());
        if (!data.m_128441_(CURRENT)) {
            // Seeding order: the older worn key if present, else the realm of the current
            // dimension, else the story realm when standing in the harbour or the arena.
            Realm start = data.m_128441_(WORN) ? Realm.byId(data.m_128461_(WORN))
                    : here != null ? here : Realm.STORY;
            data.m_128359_(CURRENT, start.id());
            data.m_128473_(WORN);
        }
        Realm current = Realm.byId(data.m_128461_(CURRENT));
        // A realm only counts when the dimension has one; in the harbour or the duel arena here is
        // null and the worn inventory stays as it is.
        if (here != null && here != current) {
            swap(player, data, current, here);
            current = here;
        } else if (player.f_36096_ == player.f_36095_) {
            restorePouch(player, data, current);
            int waiting = unpack(player, data, current, true);
            // With the player processed every PERIOD ticks, this window is PERIOD wide, so the
            // note shows about once per WAIT_NOTE_TICKS; for example 1200 and 5 give roughly once
            // a minute.
            if (waiting > 0 && player.f_19797_ % WAIT_NOTE_TICKS < PERIOD) {
                player.m_5661_(Component.m_237110_("realm.velvarix.waiting", waiting)
                        .m_130940_(ChatFormatting.GOLD), true);
            }
            Realm eff = effective(player, data);
            // Strays are routed only when the worn inventory matches the realm that should be on
            // and the cursor is empty, so gear held mid-drag is never pulled away.
            if (eff != null && eff == current && player.f_36095_.m_142621_().m_41619_()) {
                routeStrays(player, data, eff);
            }
        }
        save(player, data);
        sync(player, data);
    }

    private static void swap(ServerPlayer player, CompoundTag data, Realm from, Realm to) {
        // The open menu is closed first so its slots cannot hold on to stacks while the inventory
        // is emptied and refilled.
        if (player.f_36096_ != player.f_36095_) player.m_6915_();
        // Whatever is on the cursor goes back into the inventory, or is dropped.
        ItemStack carried = player.f_36095_.m_142621_();
        if (!carried.m_41619_()) {
            player.f_36095_.m_142503_(ItemStack.f_41583_);
            // The cursor stack is put back before packing so it is packed or kept with the rest;
            // if the inventory has no room it is dropped at the player rather than lost.
            if (!player.m_150109_().m_36054_(carried)) player.m_36176_(carried, false);
        }
        // The order matters: pack the old realm, swap the pouch, add the sea kit, then unpack, so
        // the kit joins the sea bank before that bank is emptied into the inventory.
        int packed = pack(player, data, from);
        swapPouch(player, data, from, to);
        if (to == Realm.SEA) seaKit(player, data);
        int waiting = unpack(player, data, to, false);
        // CURRENT changes only after both banks are settled; the save and sync are left to the
        // caller.
        data.m_128359_(CURRENT, to.id());
        player.m_5661_(Component.m_237110_("realm.velvarix.swapped_inventory",
                Component.m_237115_(to.translationKey() + ".inventory"),
                Component.m_237115_(from.translationKey() + ".inventory"), packed)
                .m_130940_(to == Realm.SEA ? ChatFormatting.AQUA : ChatFormatting.GREEN), true);
        if (waiting > 0) {
            player.m_213846_(Component.m_237110_("realm.velvarix.waiting", waiting)
                    .m_130940_(ChatFormatting.GOLD));
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11675_,
                SoundSource.PLAYERS, 0.8F, to == Realm.SEA ? 0.9F : 1.1F);
        // Pushes the rebuilt inventory to the client at once instead of waiting for the next menu
        // sync.
        player.f_36095_.m_38946_();
        VelvaRix.LOGGER.info("[VelvaRix] {}: inventory {} -> {} ({} packed, {} waiting)",
                player.m_36316_().getName(), from.id(), to.id(), packed, waiting);
    }

    /** Each realm keeps its own backpack pouch. */
    private static void swapPouch(ServerPlayer player, CompoundTag data, Realm from, Realm to) {
        ItemStack pack = Backpacks.worn(player);
        CompoundTag tag = pack.m_41783_();
        // Only a pouch that exists is stored. If no backpack is worn, or it has no pouch, the
        // previous realm's stored pouch is left as it was.
        if (tag != null && tag.m_128441_("Pouch")) {
            data.m_128365_(from.id() + "Pouch", tag.m_128469_("Pouch"));
            tag.m_128473_("Pouch");
            Backpacks.container(player).m_6596_();
        }
        restorePouch(player, data, to);
    }

    /** Puts a realm's stored pouch back into a worn large backpack. */
    private static void restorePouch(ServerPlayer player, CompoundTag data, Realm realm) {
        String key = realm.id() + "Pouch";
        if (!data.m_128441_(key)) return;
        ItemStack pack = Backpacks.worn(player);
        // A pouch is only restored into a large backpack; otherwise it stays stored and process
        // tries again every period.
        if (!(pack.m_41720_() instanceof BackpackItem item) || item.size() != BackpackItem.Size.LARGE) return;
        // A pouch already holding items is left alone.
        if (pack.m_41783_() != null && pack.m_41783_().m_128441_("Pouch") && Backpacks.pouchCount(pack) > 0) return;
        pack.m_41784_().m_128365_("Pouch", data.m_128469_(key));
        data.m_128473_(key);
        Backpacks.container(player).m_6596_();
    }

    /** The starter kit for the sea, banked once, with its gear bound to the sea. */
    private static void seaKit(ServerPlayer player, CompoundTag data) {
        // The flag is set before anything is added, so the kit is given at most once even if a
        // later step fails.
        if (data.m_128471_(SEA_KIT)) return;
        data.m_128379_(SEA_KIT, true);
        Inventory inv = player.m_150109_();
        // Armour slot indices come after the main list, so armour, armour + 1 and so on address
        // the armour slots. For example, with 36 main slots the kit armour goes to slots 36 to 39,
        // and fits() checks each piece against its slot.
        int armour = inv.f_35974_.size();
        ListTag stored = data.m_128437_(Realm.SEA.id(), 10);
        stored.add(entry(-1, new ItemStack(Items.f_42383_)));
        stored.add(entry(armour, new ItemStack(Items.f_42467_)));
        stored.add(entry(armour + 1, new ItemStack(Items.f_42466_)));
        stored.add(entry(armour + 2, new ItemStack(Items.f_42465_)));
        stored.add(entry(armour + 3, new ItemStack(Items.f_42464_)));
        stored.add(entry(-1, new ItemStack(Items.f_42530_, 16)));
        // This loop walks the whole sea bank, so untagged gear already stored there is marked as
        // starter and stamped to the sea as well, not just the kit added here.
        for (int i = 0; i < stored.size(); i++) {
            CompoundTag entry = stored.m_128728_(i);
            ItemStack kit = ItemStack.m_41712_(entry.m_128469_("Item"));
            if (Realm.isGear(kit)) {
                kit.m_41784_().m_128379_("FcSeaStarter", true);
                Realm.stamp(kit, Realm.SEA);
                entry.m_128365_("Item", kit.m_41739_(new CompoundTag()));
            }
        }
        data.m_128365_(Realm.SEA.id(), stored);
        player.m_213846_(Component.m_237115_("realm.velvarix.sea_kit_inventory")
                .m_130940_(ChatFormatting.AQUA));
    }

    /** Moves every non-shared item into the realm's bank, remembering its slot. */
    private static int pack(ServerPlayer player, CompoundTag data, Realm from) {
        Inventory inv = player.m_150109_();
        ListTag stored = data.m_128437_(from.id(), 10);
        int moved = 0;
        // The loop covers every container slot, so main, armour and offhand items are all packed
        // with their slot numbers.
        for (int slot = 0; slot < inv.m_6643_(); slot++) {
            ItemStack stack = inv.m_8020_(slot);
            if (!stack.m_41619_() && !shared(stack)) {
                stored.add(entry(slot, stack));
                inv.m_6836_(slot, ItemStack.f_41583_);
                moved++;
            }
        }
        data.m_128365_(from.id(), stored);
        if (moved > 0) inv.m_6596_();
        return moved;
    }

    /**
     * Moves a realm's bank into the inventory. Returns how many entries still
     * wait for room.
     */
    private static int unpack(ServerPlayer player, CompoundTag data, Realm to, boolean announce) {
        ListTag stored = data.m_128437_(to.id(), 10);
        // An empty bank returns early so the inventory is not marked changed on every period.
        if (stored.isEmpty()) return 0;
        Inventory inv = player.m_150109_();
        int end = Backpacks.unlockedEnd(player);
        ListTag left = new ListTag();
        List<ItemStack> loose = new ArrayList<>();
        // Back into the recorded slot where it is free, unlocked and fitting.
        for (int i = 0; i < stored.size(); i++) {
            CompoundTag entry = stored.m_128728_(i);
            ItemStack stack = ItemStack.m_41712_(entry.m_128469_("Item"));
            // Entries that read back as empty are dropped, since they are not copied to left.
            if (stack.m_41619_()) continue;
            int slot = entry.m_128451_("Slot");
            // An item goes back to its recorded slot only when that slot is in range, empty, not
            // locked by the backpack, and for armour slots a matching piece; otherwise it falls
            // through to any free main slot. Slot -1 always falls through.
            if (slot >= 0 && slot < inv.m_6643_() && inv.m_8020_(slot).m_41619_()
                    && open(slot, end, inv) && fits(inv, slot, stack)) {
                inv.m_6836_(slot, stack);
            } else {
                loose.add(stack);
            }
        }
        // The rest into any free slot; what finds none stays in the bank.
        for (ItemStack stack : loose) {
            int free = freeSlot(inv, end);
            if (free >= 0) {
                inv.m_6836_(free, stack);
                continue;
            }
            // Entries with no room are re-stored without a slot, so the next unpack places them in
            // any free slot.
            left.add(entry(-1, stack));
        }
        data.m_128365_(to.id(), left);
        inv.m_6596_();
        // Counts entries placed, including empty ones dropped above, so placed can be higher than
        // the number of items actually given back.
        int placed = stored.size() - left.size();
        if (announce && placed > 0) {
            // Uses the first stored entry's name, which may be an item that is still waiting
            // rather than one that was placed.
            ItemStack first = ItemStack.m_41712_(stored.m_128728_(0).m_128469_("Item"));
            player.m_5661_(Component.m_237110_("realm.velvarix.returned_inventory", first.m_41786_(), placed)
                    .m_130940_(ChatFormatting.GOLD), true);
        }
        return left.size();
    }

    /** Armour and offhand slots are always open; main slots only below the unlocked end. */
    private static boolean open(int slot, int end, Inventory inv) {
        // Main slots are open only below end; any index at or past the main list size counts as
        // open.
        return slot >= inv.f_35974_.size() || slot < end;
    }

    /** The first empty main slot below the unlocked end, or -1. */
    private static int freeSlot(Inventory inv, int end) {
        // The search stops at the smaller of the unlocked end and the main list size, so armour
        // and offhand slots are never chosen as free slots.
        for (int i = 0; i < Math.min(end, inv.f_35974_.size()); i++) {
            if (inv.f_35974_.get(i).m_41619_()) return i;
        }
        return -1;
    }

    /** An armour slot takes only armour made for it. */
    private static boolean fits(Inventory inv, int slot, ItemStack stack) {
        // An index past the main list minus its size gives the armour index; anything past the
        // armour slots, such as offhand, takes anything.
        int armour = slot - inv.f_35974_.size();
        if (armour < 0) return true;
        if (armour >= inv.f_35975_.size()) return true;
        // The slot must match the index of the armour's equipment slot, so the boots slot takes
        // boots only, and non-armour never goes into an armour slot.
        return stack.m_41720_() instanceof ArmorItem item && item.m_40402_().m_20749_() == armour;
    }

    /** The realm an item is bound to, or {@code found} if it carries none. */
    public static Realm boundTo(ItemStack stack, Realm found) {
        return Realm.tagged(stack) ? Realm.of(stack) : found;
    }

    /**
     * Binds untagged gear to the current realm and sends gear bound to the
     * other realm into that realm's bank.
     */
    private static void routeStrays(ServerPlayer player, CompoundTag data, Realm here) {
        Inventory inv = player.m_150109_();
        int moved = 0;
        Component first = null;
        Realm to = here.other();
        ListTag away = data.m_128437_(to.id(), 10);
        for (int slot = 0; slot < inv.m_6643_(); slot++) {
            ItemStack stack = inv.m_8020_(slot);
            if (!Realm.isGear(stack)) continue;
            // Untagged gear is claimed by the realm it is carried in rather than sent away.
            if (!Realm.tagged(stack)) {
                Realm.stamp(stack, here);
            } else if (Realm.of(stack) != here) {
                // Bound gear goes into the other bank without a slot, so it lands in any free slot
                // on the next unpack there.
                away.add(entry(-1, stack.m_41777_()));
                if (first == null) first = stack.m_41786_();
                inv.m_6836_(slot, ItemStack.f_41583_);
                moved++;
            }
        }
        if (moved == 0) return;
        data.m_128365_(to.id(), away);
        inv.m_6596_();
        player.f_36095_.m_38946_();
        player.m_213846_(Component.m_237110_(moved == 1 ? "realm.velvarix.routed_one" : "realm.velvarix.routed",
                first, moved, Component.m_237115_(to.translationKey() + ".inventory"))
                .m_130940_(to == Realm.SEA ? ChatFormatting.AQUA : ChatFormatting.GREEN));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_184215_,
                SoundSource.PLAYERS, 0.6F, 0.9F);
    }

    /** Binds all untagged gear, banked or carried, to the realm it is kept in. */
    public static void migrateTags(ServerPlayer player) {
        CompoundTag data = data(player);
        for (Realm realm : Realm.values()) {
            ListTag stored = data.m_128437_(realm.id(), 10);
            for (int i = 0; i < stored.size(); i++) {
                CompoundTag entry = stored.m_128728_(i);
                ItemStack stack = ItemStack.m_41712_(entry.m_128469_("Item"));
                if (Realm.isGear(stack) && !Realm.tagged(stack)) {
                    Realm.stamp(stack, realm);
                    entry.m_128365_("Item", stack.m_41739_(new CompoundTag()));
                }
            }
            data.m_128365_(realm.id(), stored);
        }
        // Without a recorded worn realm, carried gear is bound to the dimension's realm, which can
        // be null in the harbour or arena.
        Realm current = data.m_128441_(CURRENT)
                ? Realm.byId(data.m_128461_(CURRENT)) : Realm.of(player.m_9236_());
        Inventory inv = player.m_150109_();
        for (int slot = 0; slot < inv.m_6643_(); slot++) {
            ItemStack stack = inv.m_8020_(slot);
            if (Realm.isGear(stack) && !Realm.tagged(stack)) Realm.stamp(stack, current);
        }
        save(player, data);
    }

    public static final int STASH_CAP = 54;

    /** The crate box's entries. */
    private static final String CRATE = "crateLoot";
    /** Whether crate gear is bound to the story realm rather than the sea. */
    private static final String CRATE_STORY = "crateStory";

    public static final int CRATE_CAP = 108;

    /** Most entries a realm's bank takes from a send or the stash. */
    private static final int SEND_CAP = 41;

    /** Whether crate gear is bound to the story realm. */
    public static boolean crateStory(ServerPlayer player) {
        return data(player).m_128471_(CRATE_STORY);
    }

    // ------------------------------------------------------------ the crate

    /** The client chooses which realm crate gear is bound to. */
    static {
        // The client picks the crate realm; the value is stored as sent and echoed to the player.
        Acts.on("crate_realm", (player, tag) -> {
            CompoundTag data = data(player);
            data.m_128379_(CRATE_STORY, tag.m_128471_("story"));
            save(player, data);
            player.m_5661_(Component.m_237110_("crate.velvarix.realm_set",
                    Component.m_237115_(tag.m_128471_("story")
                            ? "crate.velvarix.realm_story" : "crate.velvarix.realm_sea"))
                    .m_130940_(ChatFormatting.AQUA), true);
        });
    }

    /** Tells the client the crate setting on login. */
    @SubscribeEvent
    public static void onLoginCrateRealm(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128379_("story", crateStory(player));
        Acts.send(player, "crate_realm", tag);
    }

    /**
     * Puts an item into the crate box, binding gear to the crate's realm. A
     * full box gives the item directly instead.
     */
    public static void crateAdd(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) return;
        CompoundTag data = data(player);
        // Gear is stamped before the capacity check, so an item handed over directly because the
        // box is full still carries the crate's realm.
        if (Realm.isGear(stack)) Realm.stamp(stack, data.m_128471_(CRATE_STORY) ? Realm.STORY : Realm.SEA);
        ListTag crate = data.m_128437_(CRATE, 10);
        // At CRATE_CAP entries, 108, the item bypasses the box and goes to the player.
        if (crate.size() >= CRATE_CAP) {
            Backpacks.give(player, stack); // box is full
            return;
        }
        crate.add(entry(-1, stack.m_41777_()));
        data.m_128365_(CRATE, crate);
        save(player, data);
        SENT.remove(player.m_20148_());
        sync(player, data);
        FeedKind.REWARD.send(player,
                Component.m_237110_("crate.velvarix.to_box", stack.m_41786_(), crate.size()));
    }

    /**
     * Takes one entry, or with a negative index all of them, out of the box.
     * Only out of combat, with the own inventory open and nothing on the cursor.
     */
    public static void crateTake(ServerPlayer player, int index, String item) {
        CompoundTag data = data(player);
        if (SurvivalRules.inCombat(player) || SurvivalRules.inPvp(player)) {
            player.m_5661_(Component.m_237115_("realm.velvarix.transfer_combat")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Returns without a message when another menu is open or the cursor is full.
        if (player.f_36096_ != player.f_36095_ || !player.f_36095_.m_142621_().m_41619_()) return;

        ListTag crate = data.m_128437_(CRATE, 10);
        // The realm whose inventory is on.
        Realm worn = data.m_128441_(CURRENT)
                ? Realm.byId(data.m_128461_(CURRENT)) : Realm.of(player.m_9236_());

        Inventory inv = player.m_150109_();
        int end = Backpacks.unlockedEnd(player);
        int taken = 0, full = 0, toOther = 0;
        Component last = null;
        // A negative index walks the box from the end so removals do not shift entries still to be
        // visited. A single take starts at index and sets i to -1 after one step to stop.
        int i = index < 0 ? crate.size() - 1 : index;
        while (i >= 0 && i < crate.size()) {
            ItemStack stack = ItemStack.m_41712_(crate.m_128728_(i).m_128469_("Item"));
            if (stack.m_41619_()) { crate.remove(i); i = index < 0 ? i - 1 : -1; continue; }
            // For a single take, the item id must match what the client showed; on a mismatch
            // nothing is taken and no resend is made.
            if (index >= 0 && !idOf(stack).equals(item)) break;
            // Gear bound to the other realm goes to that realm's bank.
            if (Realm.isGear(stack) && Realm.tagged(stack) && Realm.of(stack) != worn) {
                Realm to = Realm.of(stack);
                ListTag away = data.m_128437_(to.id(), 10);
                away.add(entry(-1, stack));
                data.m_128365_(to.id(), away);
                crate.remove(i);
                toOther++; taken++; last = stack.m_41786_();
                i = index < 0 ? i - 1 : -1;
                continue;
            }
            int free = freeSlot(inv, end);
            // When no slot is free the entry stays in the box and the walk continues, so a
            // take-all moves only what fits.
            if (free < 0) { full++; i = index < 0 ? i - 1 : -1; continue; }
            inv.m_6836_(free, stack);
            crate.remove(i);
            taken++; last = stack.m_41786_();
            i = index < 0 ? i - 1 : -1;
        }

        data.m_128365_(CRATE, crate);
        inv.m_6596_();
        save(player, data);
        SENT.remove(player.m_20148_());
        sync(player, data);
        player.f_36095_.m_38946_();

        if (taken > 0) {
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12019_,
                    SoundSource.PLAYERS, 0.6F, 1.1F);
            Component msg = toOther > 0
                    ? Component.m_237110_("crate.velvarix.took_sea", last, taken,
                            Component.m_237115_(worn.other().translationKey() + ".inventory"))
                    : Component.m_237110_("crate.velvarix.took", last, taken);
            player.m_5661_(msg.m_6881_().m_130940_(ChatFormatting.GREEN), true);
        }
        if (full > 0) player.m_5661_(Component.m_237115_("realm.velvarix.transfer_full")
                .m_130940_(ChatFormatting.RED), true);
    }

    /**
     * Where a pull or a send may happen: the spawn or the islands, with the
     * inventory of the realm we are in, out of combat, with the own inventory
     * open and nothing on the cursor.
     */
    private static boolean mayTransfer(ServerPlayer player, CompoundTag data) {
        Realm here = effective(player, data);
        // Transfers are allowed only at the spawn or on the islands, and only when the worn
        // inventory is the one that should be on.
        boolean safe = SpawnZone.isSpawn(player.m_9236_()) || player.m_9236_().m_46472_().equals(LocationManager.ISLANDS);
        // In the harbour, effective gives the worn realm, so that comparison holds. In the arena
        // it is null and the transfer is refused.
        if (here == null || !data.m_128441_(CURRENT) || Realm.byId(data.m_128461_(CURRENT)) != here || !safe) {
            player.m_5661_(Component.m_237115_("realm.velvarix.transfer_where")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        if (SurvivalRules.inCombat(player) || SurvivalRules.inPvp(player)) {
            player.m_5661_(Component.m_237115_("realm.velvarix.transfer_combat")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        // Nothing may move while a stack rides the cursor.
        if (player.f_36096_ == player.f_36095_ && player.f_36095_.m_142621_().m_41619_()) return true;


        return false;
    }

    /**
     * Unregistered items map to an empty id.
     */
    private static String idOf(ItemStack stack) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key == null ? "" : key.toString();
    }

    /** Takes one entry out of the other realm's bank, checked by position and item id. */
    public static void pull(ServerPlayer player, int index, String item) {
        CompoundTag data = data(player);
        if (!mayTransfer(player, data)) return;
        Realm here = Realm.byId(data.m_128461_(CURRENT));
        Realm other = here.other();

        ListTag stored = data.m_128437_(other.id(), 10);
        // The index and id checks keep a stale or forged request from taking a different entry
        // than the client showed.
        if (index < 0 || index >= stored.size()) return;
        ItemStack stack = ItemStack.m_41712_(stored.m_128728_(index).m_128469_("Item"));
        if (stack.m_41619_() || !idOf(stack).equals(item)) {
            // The client's view is stale; resend it.
            SENT.remove(player.m_20148_());
            sync(player, data);
            return;
        }

        // Gear bound to the other realm stays in it. Everything else comes back.
        if (Realm.isGear(stack) && boundTo(stack, other) != here) {
            player.m_5661_(Component.m_237110_("realm.velvarix.transfer_bound_" + other.id(), stack.m_41786_())
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }

        Inventory inv = player.m_150109_();
        int free = freeSlot(inv, Backpacks.unlockedEnd(player));
        if (free < 0) {
            player.m_5661_(Component.m_237115_("realm.velvarix.transfer_full")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }

        // The entry is removed only after a free slot is confirmed, so a full inventory leaves the
        // bank unchanged.
        stored.remove(index);
        data.m_128365_(other.id(), stored);
        inv.m_6836_(free, stack);
        inv.m_6596_();
        save(player, data);
        SENT.remove(player.m_20148_());
        sync(player, data);
        player.f_36095_.m_38946_();

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_184216_,
                SoundSource.PLAYERS, 0.7F, 1.0F);
        player.m_5661_(Component.m_237110_("realm.velvarix.pulled", stack.m_41786_(),
                Component.m_237115_(here.translationKey() + ".inventory")).m_130940_(ChatFormatting.GREEN), true);
        VelvaRix.LOGGER.info("[VelvaRix] {}: {} x{} {} -> {}",
                player.m_36316_().getName(), item, stack.m_41613_(), other.id(), here.id());
    }

    /**
     * Sends one item from a live slot into the other realm's bank, checked by
     * item id. Refuses shared items, unsecured loot, gear and a full bank.
     */
    public static void send(ServerPlayer player, int slot, String item) {
        CompoundTag data = data(player);
        if (!mayTransfer(player, data)) return;

        Inventory inv = player.m_150109_();
        if (slot < 0 || slot >= inv.m_6643_()) return;
        ItemStack stack = inv.m_8020_(slot);
        if (stack.m_41619_() || !idOf(stack).equals(item)) return;
        if (shared(stack)) {
            player.m_5661_(Component.m_237110_("realm.velvarix.transfer_shared", stack.m_41786_())
                    .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        // Unsecured loot never crosses.
        if (SeaLoot.unsecured(stack)) {
            player.m_5661_(Component.m_237115_("realm.velvarix.transfer_unsecured")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }

        Realm here = Realm.byId(data.m_128461_(CURRENT));
        Realm other = here.other();

        // Gear stays in the realm it is bound to.
        if (Realm.isGear(stack)) {
            player.m_5661_(Component.m_237110_("realm.velvarix.transfer_bound_" + boundTo(stack, here).id(), stack.m_41786_())
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }

        ListTag stored = data.m_128437_(other.id(), 10);
        // SEND_CAP is 41, limiting sends into the other bank. Swaps, routing and the crate can
        // still push that bank past the cap.
        if (stored.size() >= SEND_CAP) {
            player.m_5661_(Component.m_237115_("realm.velvarix.transfer_other_full")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }

        ItemStack moved = stack.m_41777_();
        inv.m_6836_(slot, ItemStack.f_41583_);
        inv.m_6596_();

        stored.add(entry(-1, moved));
        data.m_128365_(other.id(), stored);
        save(player, data);
        SENT.remove(player.m_20148_());
        sync(player, data);
        player.f_36095_.m_38946_();

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_184215_,
                SoundSource.PLAYERS, 0.7F, 1.0F);
        player.m_5661_(Component.m_237110_("realm.velvarix.sent", moved.m_41786_(),
                Component.m_237115_(other.translationKey() + ".inventory")).m_130940_(other == Realm.SEA ? ChatFormatting.AQUA : ChatFormatting.GREEN), true);
        VelvaRix.LOGGER.info("[VelvaRix] {}: {} x{} {} -> {}",
                player.m_36316_().getName(), item, moved.m_41613_(), here.id(), other.id());
    }

    /**
     * Gives an item bound to {@code realm}. If that is not the realm whose
     * inventory is on, it goes into that realm's bank instead.
     */
    public static void giveTo(ServerPlayer player, Realm realm, ItemStack stack) {
        // The realm is stamped on every item passed in, gear or not.
        if (realm != null) Realm.stamp(stack, realm);

        CompoundTag data = data(player);
        Realm current = data.m_128441_(CURRENT)
                ? Realm.byId(data.m_128461_(CURRENT)) : Realm.of(player.m_9236_());

        // Without a realm, or when it is the realm being worn, the item goes straight to the
        // player.
        if (realm == null || realm == current) {
            Backpacks.give(player, stack);
            return;
        }
        ListTag stored = data.m_128437_(realm.id(), 10);
        stored.add(entry(-1, stack.m_41777_()));
        data.m_128365_(realm.id(), stored);
        save(player, data);
        // The hash changes because the bank grew, so this sync sends without the SENT entry being
        // removed.
        sync(player, data);
        player.m_213846_(Component.m_237110_("realm.velvarix.bought_elsewhere",
                stack.m_41786_(), Component.m_237115_(realm.translationKey()))
                .m_130940_(ChatFormatting.GOLD));
    }

    private static int count(CompoundTag data, Realm realm) {
        return data.m_128437_(realm.id(), 10).size();
    }

    private static CompoundTag entry(int slot, ItemStack stack) {
        CompoundTag entry = new CompoundTag();
        entry.m_128405_("Slot", slot);
        entry.m_128365_("Item", stack.m_41739_(new CompoundTag()));
        return entry;
    }

    /** The player's stored state; {@link #save} writes it back. */
    private static CompoundTag data(ServerPlayer player) {
        // Reads the nested compound; if it is missing, it is not attached to the root until save
        // writes it back.
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(KEY);
    }

    private static void save(ServerPlayer player, CompoundTag data) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        // Both levels are put back so a freshly created compound from data() ends up persisted.
        persisted.m_128365_(KEY, data);
        root.m_128365_("PlayerPersisted", persisted);
    }

    /**
     * The stash tab an item belongs in: common for anything but gear, else the
     * realm the gear is bound to. Tabs are addressed by ordinal in
     * {@link #stashOut}.
     */
    public enum Tab {
        STORY("stashStory"), SEA("stashSea"), COMMON("stashCommon");

        public final String key;

        Tab(String key) { this.key = key; }

        public String id() { return name().toLowerCase(Locale.ROOT); }

        /**
         * Gear without a tag goes to the tab of found; every non-gear item goes to the common tab.
         */
        public static Tab of(ItemStack stack, Realm found) {
            if (!Realm.isGear(stack)) return COMMON;
            return boundTo(stack, found) == Realm.SEA ? SEA : STORY;
        }
    }

    // ------------------------------------------------------- the stash

    /** The stash opens only on the islands, where the player may build. */
    public static boolean stashHere(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        if (!level.m_46472_().equals(LocationManager.ISLANDS)) return false;
        // Only where the player may build on their island, so another player's island does not
        // count.
        return IslandManager.get(level).mayBuildAt(player.m_20183_(), player.m_20148_());
    }

    /**
     * The checks every deposit and withdrawal shares: a stash spot, the story
     * inventory on, out of combat, the own inventory open and nothing on the
     * cursor.
     */
    private static boolean mayStash(ServerPlayer player, CompoundTag data) {
        if (!stashHere(player)) {
            player.m_5661_(Component.m_237115_("realm.velvarix.stash_where")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        // Refused silently when the story inventory is not the one worn.
        if (!data.m_128441_(CURRENT) || Realm.byId(data.m_128461_(CURRENT)) != Realm.STORY) return false;
        if (SurvivalRules.inCombat(player)) {
            player.m_5661_(Component.m_237115_("realm.velvarix.transfer_combat")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        // Nothing may move while a stack rides the cursor.
        if (player.f_36096_ != player.f_36095_ || !player.f_36095_.m_142621_().m_41619_()) return false;

        return true;
    }

    /**
     * Adds to a tab, topping up matching stacks before using a new entry. The
     * caller has already checked that it fits.
     */
    private static void stashAdd(CompoundTag data, Tab tab, ItemStack stack) {
        ListTag stash = data.m_128437_(tab.key, 10);
        ItemStack left = stack.m_41777_();
        // Matching entries are filled in order until the stack is used up; only the remainder
        // opens a new entry.
        for (int i = 0; i < stash.size() && !left.m_41619_(); i++) {
            CompoundTag entry = stash.m_128728_(i);
            ItemStack there = ItemStack.m_41712_(entry.m_128469_("Item"));
            if (ItemStack.m_150942_(there, left) && there.m_41613_() < there.m_41741_()) {
                int add = Math.min(left.m_41613_(), there.m_41741_() - there.m_41613_());
                there.m_41769_(add);
                left.m_41774_(add);
                entry.m_128365_("Item", there.m_41739_(new CompoundTag()));
            }
        }
        if (!left.m_41619_()) stash.add(entry(-1, left));
        data.m_128365_(tab.key, stash);
    }

    /**
     * Whether {@code stack} fits into a tab: it is under the cap, or matching
     * stacks have room left for the whole stack.
     */
    private static boolean stashFits(CompoundTag data, Tab tab, ItemStack stack) {
        ListTag stash = data.m_128437_(tab.key, 10);
        // Below STASH_CAP, 54 entries, anything fits; at the cap, only when matching stacks can
        // absorb the whole count. For example, two matching entries at 60 of 64 have room 8, so a
        // stack of 8 fits and a stack of 9 does not.
        if (stash.size() < STASH_CAP) return true;
        int room = 0;
        for (int i = 0; i < stash.size(); i++) {
            ItemStack there = ItemStack.m_41712_(stash.m_128728_(i).m_128469_("Item"));
            if (ItemStack.m_150942_(there, stack)) room += there.m_41741_() - there.m_41613_();
        }
        return room >= stack.m_41613_();
    }

    private static Component tabName(Tab tab) {
        return Component.m_237115_("stash.velvarix.tab." + tab.id());
    }

    /** Refuses a full tab, telling the player which one. */
    private static boolean stashRoom(ServerPlayer player, CompoundTag data, Tab tab, ItemStack stack) {
        if (stashFits(data, tab, stack)) return true;
        player.m_5661_(Component.m_237110_("realm.velvarix.stash_full", tabName(tab))
                .m_130940_(ChatFormatting.RED), true);
        return false;
    }

    /** What every deposit and withdrawal ends with. */
    private static void stashDone(ServerPlayer player, CompoundTag data, Component message,
                                  ChatFormatting colour, boolean in) {
        save(player, data);
        SENT.remove(player.m_20148_());
        sync(player, data);
        player.f_36095_.m_38946_();
        player.m_9236_().m_5594_(null, player.m_20183_(),
                in ? SoundEvents.f_11724_ : SoundEvents.f_11725_,
                SoundSource.PLAYERS, 0.5F, 1.1F);
        player.m_5661_(message.m_6881_().m_130940_(colour), true);
    }

    /**
     * Puts an item straight into the stash tab it belongs to. False if it is
     * empty, essential, unsecured or does not fit.
     */
    public static boolean stashDeliver(ServerPlayer player, ItemStack stack) {
        // Used as an overflow path; false leaves the item with the caller.
        if (stack.m_41619_() || ItemGuard.essential(stack) || SeaLoot.unsecured(stack)) return false;
        CompoundTag data = data(player);
        Realm here = data.m_128441_(CURRENT)
                ? Realm.byId(data.m_128461_(CURRENT)) : Realm.of(player.m_9236_());
        ItemStack copy = stack.m_41777_();
        // Stamping a copy keeps the caller's stack unchanged whether or not the deposit succeeds.
        if (Realm.isGear(copy) && !Realm.tagged(copy)) Realm.stamp(copy, here);
        Tab tab = Tab.of(copy, here);
        if (!stashFits(data, tab, copy)) return false;
        stashAdd(data, tab, copy);
        save(player, data);
        SENT.remove(player.m_20148_());
        sync(player, data);
        player.m_213846_(Component.m_237110_("realm.velvarix.stash_overflow",
                        copy.m_41786_(), tabName(tab))
                .m_130940_(ChatFormatting.GOLD));
        return true;
    }

    /** Moves a live inventory slot into the stash, checked by item id. */
    public static void stashIn(ServerPlayer player, int slot, String item) {
        CompoundTag data = data(player);
        if (!mayStash(player, data)) return;
        Inventory inv = player.m_150109_();
        if (slot < 0 || slot >= inv.m_6643_()) return;
        ItemStack stack = inv.m_8020_(slot);
        if (stack.m_41619_() || !idOf(stack).equals(item)) return;
        if (ItemGuard.essential(stack)) {
            player.m_5661_(Component.m_237110_("realm.velvarix.stash_essential", stack.m_41786_())
                    .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        // Unsecured loot may not be banked.
        if (SeaLoot.unsecured(stack)) {
            player.m_5661_(Component.m_237115_("realm.velvarix.transfer_unsecured")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // The tab is chosen as if untagged gear were story gear, matching the stamp below.
        Tab tab = Tab.of(stack, Realm.STORY);
        if (!stashRoom(player, data, tab, stack)) return;
        // Untagged gear from the story inventory is bound to the story.
        ItemStack moved = stack.m_41777_();
        if (Realm.isGear(moved) && !Realm.tagged(moved)) Realm.stamp(moved, Realm.STORY);

        // The slot is cleared only after the room check passes, so a full tab leaves the inventory
        // unchanged.
        inv.m_6836_(slot, ItemStack.f_41583_);
        inv.m_6596_();
        stashAdd(data, tab, moved);
        stashDone(player, data, Component.m_237110_("realm.velvarix.stashed", moved.m_41786_(), tabName(tab)),
                ChatFormatting.GREEN, true);
    }

    /** Moves one entry of the sea bank into the stash, checked by item id. */
    public static void stashSeaIn(ServerPlayer player, int index, String item) {
        CompoundTag data = data(player);
        if (!mayStash(player, data)) return;
        ListTag sea = data.m_128437_(Realm.SEA.id(), 10);
        if (index < 0 || index >= sea.size()) return;
        ItemStack stack = ItemStack.m_41712_(sea.m_128728_(index).m_128469_("Item"));
        if (stack.m_41619_() || !idOf(stack).equals(item)) { SENT.remove(player.m_20148_()); sync(player, data); return; }

        // Essential or unsecured entries are refused without any message.
        if (ItemGuard.essential(stack) || SeaLoot.unsecured(stack)) return;
        Tab tab = Tab.of(stack, Realm.SEA);
        if (!stashRoom(player, data, tab, stack)) return;
        // Untagged gear from the sea bank is bound to the sea.
        if (Realm.isGear(stack) && !Realm.tagged(stack)) Realm.stamp(stack, Realm.SEA);
        sea.remove(index);
        data.m_128365_(Realm.SEA.id(), sea);
        stashAdd(data, tab, stack);
        stashDone(player, data, Component.m_237110_("realm.velvarix.stashed", stack.m_41786_(), tabName(tab)),
                ChatFormatting.AQUA, true);
    }

    /**
     * Takes one entry out of the stash, checked by item id: the sea tab into
     * the sea bank, the others into the live inventory.
     */
    public static void stashOut(ServerPlayer player, int tabIndex, int index, String item) {
        CompoundTag data = data(player);
        if (!mayStash(player, data)) return;
        // Tabs are addressed by ordinal, so reordering Tab changes what the client's index means.
        if (tabIndex < 0 || tabIndex >= Tab.values().length) return;
        Tab tab = Tab.values()[tabIndex];
        ListTag stash = data.m_128437_(tab.key, 10);
        if (index < 0 || index >= stash.size()) return;
        ItemStack stack = ItemStack.m_41712_(stash.m_128728_(index).m_128469_("Item"));
        if (stack.m_41619_() || !idOf(stack).equals(item)) { SENT.remove(player.m_20148_()); sync(player, data); return; }

        if (tab == Tab.SEA) {
            ListTag sea = data.m_128437_(Realm.SEA.id(), 10);
            // The sea tab empties into the sea bank, bounded by the same SEND_CAP as sends.
            if (sea.size() >= SEND_CAP) {
                player.m_5661_(Component.m_237115_("realm.velvarix.transfer_other_full")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }
            stash.remove(index);
            data.m_128365_(tab.key, stash);
            sea.add(entry(-1, stack));
            data.m_128365_(Realm.SEA.id(), sea);
            stashDone(player, data, Component.m_237110_("realm.velvarix.unstashed_sea", stack.m_41786_()),
                    ChatFormatting.AQUA, false);
            return;
        }
        // Into the live inventory, only within the unlocked slots.
        Inventory inv = player.m_150109_();
        int free = freeSlot(inv, Backpacks.unlockedEnd(player));
        if (free < 0) {
            player.m_5661_(Component.m_237115_("realm.velvarix.transfer_full")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }

        stash.remove(index);
        data.m_128365_(tab.key, stash);
        inv.m_6836_(free, stack);
        inv.m_6596_();
        stashDone(player, data, Component.m_237110_("realm.velvarix.unstashed", stack.m_41786_()),
                ChatFormatting.GREEN, false);
    }
}
