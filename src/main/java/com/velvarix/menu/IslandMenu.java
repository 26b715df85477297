/*
 * Buys island upgrades for coins from a menu whose button ids map one-to-one onto IslandUpgrade
 * ordinals. The View record carries the island snapshot the menu is built with: write serialises
 * it and read rebuilds it. The purchase handler refuses any island but the viewer's own. It then
 * reads and raises the level in the player's PlayerProgress, syncs that progress and runs the goal
 * check.
 */
package com.velvarix.menu;

import com.velvarix.battlepass.Pass;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.Discount;
import com.velvarix.island.IslandUpgrade;
import com.velvarix.progression.GoalTracker;
import com.velvarix.registry.FCMenus;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/**
 * Island upgrade menu: each button buys the next level of one island upgrade with coins.
 */
public class IslandMenu extends FCMenu {

    public static final int INVENTORY_X = 63;
    public static final int INVENTORY_Y = 150;

    /** Snapshot of an island: whether it is the viewer's, its owner, upgrade levels and species count. */
    public record View(boolean own, String owner, int[] levels, int species) {
        public void write(FriendlyByteBuf buf) {
            buf.writeBoolean(own);
            buf.m_130070_(owner);
            buf.m_130089_(levels);
            buf.m_130130_(species);
        }

        /**
         * Must read the fields in the same order, with the matching buffer calls, that write uses;
         * otherwise owner, levels and species are misread.
         */
        public static View read(FriendlyByteBuf buf) {
            return new View(buf.readBoolean(), buf.m_130277_(),
                    buf.m_130100_(), buf.m_130242_());
        }

        /**
         * Levels are indexed by upgrade ordinal, and an upgrade past the end of the array counts
         * as level 0. For example, ordinal 3 with a two-entry array gives 0.
         */
        public int level(IslandUpgrade u) {
            return u.ordinal() < levels.length ? levels[u.ordinal()] : 0;
        }
    }

    private final View view;

    public IslandMenu(int id, Inventory inventory, View view) {
        super(FCMenus.ISLAND.get(), id, inventory);
        this.view = view;
        this.ownSlots = 0;
        addPlayerInventory(inventory, INVENTORY_X, INVENTORY_Y);
    }

    public View view() {
        return view;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (!(player instanceof ServerPlayer p)) {
            return false;
        }
        // The id is the upgrade's ordinal, so valid ids run from 0 to the number of upgrades minus
        // one.
        if (id < 0 || id >= IslandUpgrade.values().length) {
            return false;
        }
        if (!view.own()) {
            p.m_5661_(Component.m_237115_("message.velvarix.island_not_yours").m_130940_(ChatFormatting.RED), true);
            return false;
        }

        IslandUpgrade type = IslandUpgrade.values()[id];
        PlayerProgress prog = FCCapabilities.get(p);
        int current = prog.islandLevel(type);
        if (current >= type.maxLevel()) {
            p.m_5661_(Component.m_237115_("message.velvarix.max_level").m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        // The price for the next level comes from the upgrade's cost at the current level, passed
        // through Discount.price. Coins are taken only after the max-level check has passed.
        int cost = Discount.price(prog, type.costTo(current));
        if (!prog.spendCoins(cost)) {
            p.m_5661_(Component.m_237110_("message.velvarix.not_enough_coins", cost).m_130940_(ChatFormatting.RED), true);
            return false;
        }
        // The level rises only after spendCoins succeeded, and the progress is synced before goals
        // are checked.
        prog.setIslandLevel(type, current + 1);
        Pass.onUpgrade(p);
        p.m_5661_(Component.m_237110_("message.velvarix.island_upgraded",
                Component.m_237115_(type.translationKey()), current + 1).m_130940_(ChatFormatting.GREEN), false);
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_11991_, SoundSource.BLOCKS, 0.9f, 0.9f);
        FCCapabilities.sync(p, prog);
        GoalTracker.check(p);
        return true;
    }
}
