package com.velvarix.menu;

import com.velvarix.Units;
import com.velvarix.battlepass.Pass;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.combat.Loadouts;
import com.velvarix.economy.FishMarket;
import com.velvarix.feed.FeedKind;
import com.velvarix.fish.FishStack;
import com.velvarix.progression.Experience;
import com.velvarix.progression.GoalTracker;
import com.velvarix.registry.FCMenus;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.SeaLoot;
import com.velvarix.server.SurvivalRules;
import com.velvarix.social.Companies;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.network.NetworkHooks;

/**
 * The ship's cargo deck — a grid the size of the player's current ship, backed
 * by {@code PlayerProgress.cargo}. Only shared loadout items that are not
 * unsecured sea loot may be stowed in it.
 */
public class CargoMenu extends FCMenu {

    private final int rows;

    /** Server side — backed by the player's own cargo handler. */
    public CargoMenu(int id, Inventory inv) {
        // Server side reads the live cargo handler and the ship's slot count; without the
        // capability both fall back to 18 slots.
        this(id, inv, resolveHandler(inv.f_35978_), resolveSlots(inv.f_35978_));
    }

    /** Client side — the slot count arrives over the open packet. */
    public CargoMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Passing 0 makes the constructor take the count from the handler, which was sized from
        // the packet.
        this(id, inv, new ItemStackHandler(buf.m_130242_()), 0);
    }

    private CargoMenu(int id, Inventory inv, IItemHandler cap, int slotsOverride) {
        super(FCMenus.CARGO.get(), id, inv);
        int slots = slotsOverride > 0 ? slotsOverride : cap.getSlots();
        // Slots are rounded down to whole rows of 9, with at least one row; 20 slots give 2 rows
        // and 2 are never shown.
        this.rows = Math.max(1, slots / 9);
        this.ownSlots = rows * 9;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) {
                int index = col + row * 9;
                m_38897_(new SlotItemHandler(cap, index, 8 + col * 18, 18 + row * 18) {
                    @Override public boolean m_5857_(ItemStack stack) {
                        // Stowing needs a shared loadout item that is not unsecured sea loot, on
                        // top of the handler's own check.
                        return Loadouts.shared(stack) && !SeaLoot.unsecured(stack) && super.m_5857_(stack);
                    }
                });
            }
        }
        // Inventory sits below the grid, 18 pixels per row; 2 rows put it at y 74.
        addPlayerInventory(inv, 8, 38 + rows * 18);
    }

    /**
     * Server-side open. Refuses without a ship or while in PvP.
     */
    public static void openAnywhere(ServerPlayer player) {
        if (!FCCapabilities.get(player).ship().hasShip()) {
            player.m_5661_(Component.m_237115_("message.velvarix.cargo_no_ship"), true);
            return;
        }
        if (SurvivalRules.inPvp(player)) {
            player.m_5661_(Component.m_237115_("message.velvarix.cargo_in_combat"), true);
            return;
        }
        open(player);
    }

    public static void open(ServerPlayer player) {
        int slots = FCCapabilities.get(player).ship().cargoSlots();
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (id, inv, p) -> new CargoMenu(id, inv), Component.m_237115_("container.velvarix.cargo")),
                buf -> buf.m_130130_(slots));
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_11725_, SoundSource.PLAYERS, 0.6f, 1.0f);
    }

    /** Button id for selling the cargo's fish at sea. */
    public static final int SELL_AT_SEA = 0;
    /** Fee percent quoted with the at-sea sale. */
    public static final int SEA_FEE_PERCENT = 15;

    /** Pure: the sea price on a full harbor price — 85%, integer-honest. */
    public static long seaPrice(long full) {
        // Multiply before dividing so small totals keep precision; 99 gives 84, rounding down.
        return full * 85 / 100;
    }

    /**
     * Sell-at-sea (button {@link #SELL_AT_SEA}) — the fish in the first
     * {@code cargoSlots} of the deck sell at the 85% rate and pay out as coins.
     */
    @Override
    public boolean m_6366_(Player player, int id) {
        if (id != SELL_AT_SEA || !(player instanceof ServerPlayer sp)) return false;
        // Selling is refused silently when not at open sea.
        if (!OpenSea.at(sp)) return false;
        if (SurvivalRules.inPvp(sp)) {
            sp.m_5661_(Component.m_237115_("message.velvarix.cargo_in_combat"), true);
            return false;
        }
        PlayerProgress p = FCCapabilities.get(sp);
        ItemStackHandler cargo = p.cargo();
        long full = 0;
        int sold = 0;
        // Bounded by both the ship's slots and the handler size, so a shrunk ship leaves extra
        // slots unsold and no index overruns.
        for (int i = 0; i < p.ship().cargoSlots() && i < cargo.getSlots(); i++) {
            ItemStack s = cargo.getStackInSlot(i);
            if (FishStack.isFish(s)) {
                full += FishMarket.sell(sp, s);
                sold += s.m_41613_();
                // Each fish stack is cleared right after it is priced, so it cannot be sold twice.
                cargo.setStackInSlot(i, ItemStack.f_41583_);
            }
        }
        if (sold == 0) {
            sp.m_5661_(
                    Component.m_237115_("message.velvarix.nothing_to_sell").m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        // Payout is 85% of the summed harbor price, not per stack, so rounding loses at most one
        // coin overall.
        long paid = seaPrice(full);
        FishMarket.sync(sp);
        /* Company tax on the sale is taken back after the payout. */
        long levy = Companies.get(sp.f_8924_).taxSale(sp, paid);
        p.addCoins(paid);
        // Coins are added first so the levy can always be taken from them.
        if (levy > 0) p.spendCoins(levy);
        Pass.onSell(sp, sold, paid);
        Experience.grant(sp, Experience.forSale(paid), "sale");
        GoalTracker.check(sp);
        FCCapabilities.sync(sp, p);
        FeedKind.TRADE.send(sp, Component.m_237110_("feed.velvarix.sold", sold, paid));
        sp.m_5661_(Component.m_237110_("message.velvarix.sold_at_sea",
                sold, Units.grouped(paid), SEA_FEE_PERCENT).m_130940_(ChatFormatting.GOLD), false);
        sp.m_9236_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 0.6f, 1.2f);
        return true;
    }

    public int rows() { return rows; }

    private static IItemHandler resolveHandler(Player player) {
        return FCCapabilities.of(player).map(PlayerProgress::cargo).orElseGet(() -> new ItemStackHandler(9 * 2));
    }

    private static int resolveSlots(Player player) {
        return FCCapabilities.of(player).map(p -> p.ship().cargoSlots()).orElse(9 * 2);
    }
}
