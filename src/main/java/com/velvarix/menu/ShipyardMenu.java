/*
 * Runs the shipyard's server-side actions: selling fish and salvage, buying shop offers for coins
 * or pearls, and raising ship upgrade tiers. One handler splits the incoming id into ranges and
 * routes it to sellChosen, Goods.buy or upgrade. sellChosen, salvageIn and discountedCost are
 * public and static, so prices and salvage counts can be read with the same formulas that charge.
 * The sell and upgrade paths change the player's PlayerProgress and end by syncing it through
 * FCCapabilities.
 */
package com.velvarix.menu;

import com.velvarix.Units;
import com.velvarix.battlepass.Pass;
import com.velvarix.battlepass.Perks;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.Discount;
import com.velvarix.economy.FishMarket;
import com.velvarix.economy.Goods;
import com.velvarix.feed.FeedKind;
import com.velvarix.fish.FishStack;
import com.velvarix.island.IslandUpgrade;
import com.velvarix.progression.Experience;
import com.velvarix.progression.GoalTracker;
import com.velvarix.registry.FCItems;
import com.velvarix.registry.FCMenus;
import com.velvarix.ship.CaptainPath;
import com.velvarix.ship.ShipRequirement;
import com.velvarix.ship.ShipUpgrade;
import com.velvarix.social.Companies;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Shipyard menu: selling fish and salvage, buying shop offers and upgrading the ship.
 */
public class ShipyardMenu extends FCMenu {

    public static final int INVENTORY_X = 79;
    public static final int INVENTORY_Y = 238;

    /**
     * Ids are split into ranges. 0 sells, 1 to 99 pick a ship upgrade by ordinal plus one, 100 to
     * 9999 buy offer id minus 100 for coins, and 10000 and up buy offer id minus 10000 with the
     * pearl flag set.
     */
    public static final int BUTTON_SELL = 0;
    public static final int BUTTON_UPGRADE_BASE = 1;
    public static final int BUTTON_BUY_BASE = 100;
    public static final int BUTTON_BUY_PEARLS_BASE = 10000;
    public static final int SALVAGE_PRICE = 10;

    public ShipyardMenu(int id, Inventory inventory) {
        super(FCMenus.SHIPYARD.get(), id, inventory);
        this.ownSlots = 0;
        addPlayerInventory(inventory, INVENTORY_X, INVENTORY_Y);
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (!(player instanceof ServerPlayer p)) {
            return false;
        }
        PlayerProgress prog = FCCapabilities.get(p);
        if (id == BUTTON_SELL) {
            return sellChosen(p, -1, true);
        }
        // Both buy ranges first pass the offer index through the harbour-only check; id 10003 and
        // id 103 both check offer 3. The pearl range is tested first in the ternary because it
        // also satisfies id >= BUTTON_BUY_BASE.
        if (id >= BUTTON_BUY_BASE && harbourOnly(p, id >= BUTTON_BUY_PEARLS_BASE
                ? id - BUTTON_BUY_PEARLS_BASE : id - BUTTON_BUY_BASE)) {
            return false;
        }
        if (id >= BUTTON_BUY_PEARLS_BASE) {
            return Goods.buy(p, id - BUTTON_BUY_PEARLS_BASE, true);
        }
        if (id >= BUTTON_BUY_BASE) {
            return buy(p, prog, id - BUTTON_BUY_BASE);
        }
        // Any id reaching this point is below 100 and not 0, so idx starts at 0. Negative ids and
        // ids past the last upgrade fall through to false.
        int idx = id - BUTTON_UPGRADE_BASE;
        if (idx >= 0 && idx < ShipUpgrade.values().length) {
            return upgrade(p, prog, ShipUpgrade.values()[idx]);
        }
        return false;
    }

    /** Tells the player an offer is sold only at the harbour; true if it is. */
    private static boolean harbourOnly(ServerPlayer p, int slot) {
        Goods.Offer offer = Goods.byIndex(slot);
        if (offer != null && Goods.harbourOnly(offer)) {
            p.m_5661_(Component.m_237115_("shop.velvarix.harbour_only").m_130940_(ChatFormatting.GOLD), true);
            return true;
        }
        return false;
    }

    /**
     * Sells fish (and, for a chosen slot mask, salvage) from the inventory and, if {@code overflow}
     * is set, fish from the ship's cargo hold.
     */
    public static boolean sellChosen(ServerPlayer player, long mask, boolean overflow) {
        PlayerProgress prog = FCCapabilities.get(player);
        long total = 0;
        int sold = 0;
        int salvage = 0;
        // A mask of -1 sets all 64 bits, so it selects every slot but leaves salvage unsold. Any
        // other mask sells salvage too, from the chosen slots only; mask 5, for example, chooses
        // slots 0 and 2.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            // slots beyond the 64 mask bits are always included
            if (i >= 64 || (mask & (1L << i)) != 0) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                // salvage sells at a flat price, but only when slots were chosen
                if (stack.m_150930_(FCItems.SALVAGE.get())) {
                    if (mask == -1) {
                        continue;
                    }
                    // Each salvage item adds a flat 10 coins, so 12 salvage adds 120. Salvage
                    // counts toward sold as well, while the salvage tally only switches the unit
                    // word to item.
                    total += 10L * stack.m_41613_();
                    sold += stack.m_41613_();
                    salvage += stack.m_41613_();
                    player.m_150109_().m_6836_(i, ItemStack.f_41583_);
                } else if (FishStack.isFish(stack)) {
                    // Each fish is priced through FishMarket.sell using the stack still in the
                    // slot, and only then is the slot emptied.
                    total += FishMarket.sell(player, stack);
                    sold += stack.m_41613_();
                    player.m_150109_().m_6836_(i, ItemStack.f_41583_);
                }
            }
        }
        // fish in the ship's cargo hold
        ItemStackHandler hold = prog.cargo();
        // The hold is scanned only when overflow is set, and only up to the ship's current cargo
        // slot count.
        for (int j = 0; overflow && j < prog.ship().cargoSlots(); j++) {
            ItemStack stack = hold.getStackInSlot(j);
            if (FishStack.isFish(stack)) {
                total += FishMarket.sell(player, stack);
                sold += stack.m_41613_();
                hold.setStackInSlot(j, ItemStack.f_41583_);
            }
        }
        // When sold is zero nothing is paid, synced or announced. This covers a mask that chose
        // only empty or non-fish slots, and mask -1 over salvage alone.
        if (sold == 0) {
            player.m_5661_(Component.m_237115_("message.velvarix.nothing_to_sell")
                    .m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        FeedKind.TRADE.send(player, Component.m_237110_("feed.velvarix.sold", sold, total));
        FishMarket.sync(player);
        // the company's cut is taken back from the sale
        long cut = Companies.get(player.f_8924_).taxSale(player, total);
        prog.addCoins(total);
        prog.addFishSold(sold);
        if (cut > 0) {
            prog.spendCoins(cut);
        }
        // The pass and experience hooks receive the gross total, before the cut.
        Pass.onSell(player, sold, total);
        Experience.grant(player, Experience.forSale(total), "sale");
        GoalTracker.check(player);
        player.m_5661_(Component.m_237110_("message.velvarix.sold",
                Units.count(sold, salvage > 0 ? "item" : "fish"),
                Units.grouped(total)).m_130940_(ChatFormatting.GOLD), false);
        com.velvarix.net.s2c.S2CSuccess.sold(player,
                Units.count(sold, salvage > 0 ? "item" : "fish"), total);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.6f, 1.2f);
        FCCapabilities.sync(player, prog);
        return true;
    }

    /** Buys a shop offer for coins. */
    private boolean buy(ServerPlayer p, PlayerProgress prog, int item) {
        return Goods.buy(p, item);
    }

    /**
     * Charges coins, plus salvage for hull upgrades, for one tier of the given ship upgrade. The
     * checks run in order: max tier, the requirement gate, salvage, then coins. Salvage is checked
     * before coins but taken only after the coins succeed, so a failure at either step leaves both
     * untouched.
     */
    private boolean upgrade(ServerPlayer p, PlayerProgress prog, ShipUpgrade type) {
        if (!prog.ship().canUpgrade(type)) {
            p.m_5661_(Component.m_237115_("message.velvarix.max_tier").m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        ShipRequirement.Gate gate = ShipRequirement.check(prog, type);
        if (!gate.met()) {
            p.m_5661_(gate.reason().m_6881_().m_130940_(ChatFormatting.GOLD), true);
            return false;
        }

        int tier = prog.ship().tier(type);
        // discounted price, then a coupon if the player has one
        int listed = discountedCost(prog, type, tier);
        // Perks.withCoupon may lower the listed price. The coupon is consumed below only when the
        // charged price really ended up below listed.
        int realCost = Perks.withCoupon(p, listed);

        // hull upgrades also cost salvage; checked before any coins are taken
        int need = type == ShipUpgrade.HULL ? CaptainPath.salvageFor(tier + 1) : 0;
        if (need > 0 && salvageIn(p) < need) {
            p.m_5661_(Component.m_237110_("captain.velvarix.need_salvage", need, salvageIn(p))
                    .m_130940_(ChatFormatting.GOLD), true);
            return false;
        }

        if (!prog.spendCoins(realCost)) {
            p.m_5661_(Component.m_237110_("message.velvarix.not_enough_coins", realCost)
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        if (need > 0) {
            takeSalvage(p, need);
        }
        if (realCost < listed) {
            Perks.useCoupon(p);
        }
        Pass.onUpgrade(p);
        // The tier is raised and the progress marked dirty before syncing. The success packet
        // reports realCost, the coupon-adjusted amount actually charged.
        prog.ship().setTier(type, tier + 1);
        prog.markDirty();
        p.m_5661_(Component.m_237110_("message.velvarix.upgraded",
                Component.m_237115_(type.translationKey()), tier + 1)
                .m_130940_(ChatFormatting.GREEN), false);
        com.velvarix.net.s2c.S2CSuccess.bought(p, Component.m_237110_("message.velvarix.upgraded",
                Component.m_237115_(type.translationKey()), tier + 1), realCost, 0L);
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_11671_, SoundSource.PLAYERS, 0.7f, 1.0f);
        FCCapabilities.sync(p, prog);
        GoalTracker.check(p);
        return true;
    }

    /**
     * Counts salvage across the whole player inventory; upgrade compares this count against the
     * hull requirement before taking any.
     */
    public static int salvageIn(ServerPlayer p) {
        return p.m_150109_().m_18947_(FCItems.SALVAGE.get());
    }

    /**
     * Shrinks salvage stacks from the first slot onward until n items are taken. For example, n =
     * 20 over stacks of 16 and 16 takes 16, then 4. upgrade checks salvageIn first, so the loop
     * ends with left at zero.
     */
    private static void takeSalvage(ServerPlayer p, int n) {
        net.minecraft.world.entity.player.Inventory inv = p.m_150109_();
        int left = n;
        for (int i = 0; i < inv.m_6643_() && left > 0; i++) {
            ItemStack st = inv.m_8020_(i);
            if (st.m_150930_(FCItems.SALVAGE.get())) {
                int take = Math.min(left, st.m_41613_());
                st.m_41774_(take);
                left -= take;
            }
        }
        inv.m_6596_();
        p.f_36095_.m_38946_();
    }

    /**
     * Upgrade price after the harbour discount and the player's other discounts; used both for
     * display and for charging.
     */
    public static int discountedCost(PlayerProgress prog, ShipUpgrade type, int currentTier) {
        // For example, a base of 1000 with a harbour cut of 0.15 rounds to 850 before
        // Discount.price. The floor of 1 stops a small base from rounding to nothing: base 1 with
        // cut 0.6 gives round(0.4) = 0, which becomes 1.
        int base = type.costTo(currentTier);
        float cut = IslandUpgrade.harborDiscount(prog.islandLevel(IslandUpgrade.HARBOR));
        return Discount.price(prog, Math.max(1, Math.round(base * (1f - cut))));
    }
}
