/*
 * Maps goals to item bundles and turns them into stacks, either for display or for handing to a
 * server player. A static block fills one goal-keyed table once at class load. Preview and award
 * both read that table and build fresh stacks through each grant, so the item scale setting is
 * read again on every call. GoalTracker.check calls award after a goal is marked finished,
 * alongside the coin and experience payouts. Goals absent from the table, such as HULL_6 or
 * ALL_SPECIES, pay coins only.
 */
package com.velvarix.progression;

import com.velvarix.FCConfig;
import com.velvarix.item.FishingRodItem;
import com.velvarix.item.RodTier;
import com.velvarix.item.RodUpgrades;
import com.velvarix.registry.FCBlocks;
import com.velvarix.registry.FCItems;
import com.velvarix.tackle.BaitType;
import com.velvarix.tackle.HookType;
import com.velvarix.tackle.LineType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * What a goal hands out when it completes, on top of the coins it already pays.
 *
 * Every grant is scaled by {@code goalItemScale}, never below one item.
 */
public final class GoalRewards {

    /**
     * Holds a deferred item lookup and an unscaled count. The supplier only runs when a stack is
     * built, so registry objects are not touched while the table is being filled.
     */
    private record Grant(Supplier<Item> item, int count) {
        ItemStack stack() {
            return new ItemStack(item.get(), scaled());
        }

        int scaled() {
            // Rounds count times goalItemScale to the nearest whole number, with a floor of one.
            // With a scale of 0.5, 32 worm bait becomes 16 and a single rod becomes round(0.5) =
            // 1. With a scale of 0.25, a count of 1 rounds to 0 and is lifted back to 1. A scale
            // above one multiplies rods too, so 2.0 hands out two rods.
            return Math.max(1, Math.round(count * FCConfig.COMMON.goalItemScale.get().floatValue()));
        }
    }

    /**
     * Filled only by give in the static block and read afterwards. A second give for the same goal
     * would replace the first list rather than add to it.
     */
    private static final Map<Goal, List<Grant>> REWARDS = new EnumMap<>(Goal.class);

    private GoalRewards() {
    }

    private static Grant line(LineType type, int count) {
        // The per-type map lookup sits inside the lambda, so it also waits until a stack is built.
        return new Grant(() -> FCItems.LINES.get(type).get(), count);
    }

    private static Grant hook(HookType type, int count) {
        return new Grant(() -> FCItems.HOOKS.get(type).get(), count);
    }

    private static Grant bait(BaitType type, int count) {
        return new Grant(() -> FCItems.BAITS.get(type).get(), count);
    }

    /**
     * Rods start at a count of one, and scaled() still multiplies that by the setting when the
     * stack is built.
     */
    private static Grant rod(RodTier tier) {
        return new Grant(() -> FCItems.RODS.get(tier).get(), 1);
    }

    private static void give(Goal goal, Grant... grants) {
        REWARDS.put(goal, List.of(grants));
    }

    static {
        // ---------------------------------------------------------- Fishing --
        give(Goal.FIRST_CATCH, bait(BaitType.WORM, 32));
        // Grants within one call keep their order, which is also the order of preview stacks and
        // of award messages.
        give(Goal.TEN_CATCHES, line(LineType.MONOFILAMENT, 2), hook(HookType.PLAIN, 4));
        give(Goal.FIFTY_CATCHES, new Grant(() -> FCItems.WHETSTONE.get().m_5456_(), 6));
        give(Goal.TWO_HUNDRED_CATCHES, new Grant(() -> FCItems.GROUNDBAIT_RICH.get().m_5456_(), 8));
        give(Goal.THOUSAND_CATCHES, new Grant(() -> FCBlocks.CAPTAINS_CHAIR.get().m_5456_(), 1));

        // ------------------------------------------------------- Collection --
        give(Goal.FIVE_SPECIES, new Grant(() -> FCBlocks.CRAB_POT.get().m_5456_(), 2), bait(BaitType.CARRION, 16));
        give(Goal.FIFTEEN_SPECIES, new Grant(() -> FCBlocks.SHRIMP_NET.get().m_5456_(), 2), bait(BaitType.SHRIMP_BAIT, 32));
        give(Goal.THIRTY_SPECIES, hook(HookType.TREBLE, 1), bait(BaitType.GLOWWORM, 12));
        give(Goal.FIFTY_SPECIES, new Grant(() -> FCItems.WHETSTONE.get().m_5456_(), 10));
        give(Goal.SEVENTY_FIVE_SPECIES, line(LineType.ABYSSAL_SILK, 2), bait(BaitType.ABYSSAL_LURE, 16));

        // ---------------------------------------------------------- Rarity --
        give(Goal.UNCOMMON_CATCH, hook(HookType.BARBED, 6));
        give(Goal.RARE_CATCH, hook(HookType.TREBLE, 4), new Grant(() -> FCItems.WHETSTONE.get().m_5456_(), 5));
        give(Goal.EPIC_CATCH, bait(BaitType.GLOWWORM, 8), new Grant(() -> FCItems.WHETSTONE.get().m_5456_(), 8));
        give(Goal.LEGENDARY_CATCH, line(LineType.WIRE_LEADER, 1), bait(BaitType.ABYSSAL_LURE, 6));
        give(Goal.MYTHIC_CATCH, line(LineType.ABYSSAL_SILK, 1), hook(HookType.LEVIATHAN_GAFF, 1));

        // --------------------------------------------------------------- Ship --
        give(Goal.HULL_2, line(LineType.BRAIDED, 2), hook(HookType.BARBED, 4));
        give(Goal.HULL_3, line(LineType.FLUOROCARBON, 2), hook(HookType.CIRCLE, 4));
        give(Goal.HULL_4, line(LineType.WIRE_LEADER, 2), bait(BaitType.ROE, 32));
        give(Goal.HULL_5, new Grant(() -> FCItems.WHETSTONE.get().m_5456_(), 12));
        give(Goal.HULL_7, new Grant(() -> FCItems.WHETSTONE.get().m_5456_(), 24));
        give(Goal.HULL_8, new Grant(() -> FCItems.WHETSTONE.get().m_5456_(), 32));

        // --------------------------------------------------------------- Hold --
        give(Goal.HOLD_2, new Grant(() -> FCItems.GROUNDBAIT.get().m_5456_(), 8));
        give(Goal.HOLD_3, new Grant(() -> FCBlocks.DREDGE_NET.get().m_5456_(), 2), bait(BaitType.SQUID_STRIP, 32));
        give(Goal.RIGGING_3, new Grant(() -> FCBlocks.ROD_STAND.get().m_5456_(), 2));

        // ------------------------------------------------------------- Island --
        give(Goal.ISLAND_2, new Grant(() -> FCBlocks.ROD_STAND.get().m_5456_(), 2), bait(BaitType.WORM, 64), rod(RodTier.SPIN_ALDER));
        give(Goal.ISLAND_4, new Grant(() -> FCItems.GROUNDBAIT_RICH.get().m_5456_(), 8));
        give(Goal.ISLAND_6, rod(RodTier.SPIN_CARBON));
        give(Goal.SMOKEHOUSE_2, new Grant(() -> FCItems.GROUNDBAIT_RICH.get().m_5456_(), 8));

        // -------------------------------------------------------------- Altar --
        give(Goal.FIRST_BLESSING, new Grant(() -> FCItems.WHETSTONE.get().m_5456_(), 3));
        give(Goal.FIVE_BLESSINGS, new Grant(() -> FCItems.WHETSTONE.get().m_5456_(), 10), rod(RodTier.SPIN_SURFCASTER));
        give(Goal.FIFTEEN_BLESSINGS, rod(RodTier.SPIN_TITANIUM));

        // -------------------------------------------------------------- Trade --
        give(Goal.FIRST_COINS, bait(BaitType.BREAD, 32), new Grant(() -> FCItems.GROUNDBAIT.get().m_5456_(), 4));
        give(Goal.TEN_THOUSAND_COINS, new Grant(() -> FCItems.GROUNDBAIT_RICH.get().m_5456_(), 6));
        give(Goal.HUNDRED_THOUSAND_COINS, new Grant(() -> FCItems.WHETSTONE.get().m_5456_(), 16));

        // ------------------------------------------------------------ Explore --
        give(Goal.THREE_ZONES, new Grant(() -> FCItems.GROUNDBAIT_RICH.get().m_5456_(), 4));
        give(Goal.SIX_ZONES, new Grant(() -> FCBlocks.TROPHY_STAND.get().m_5456_(), 1));
        give(Goal.TEN_ZONES, new Grant(() -> FCBlocks.TROPHY_STAND.get().m_5456_(), 2));
    }

    /** Whether a goal hands out any items. */
    public static boolean hasItems(Goal goal) {
        return REWARDS.containsKey(goal);
    }

    /** The rewards in stack form, for display. */
    public static List<ItemStack> preview(Goal goal) {
        List<Grant> grants = REWARDS.get(goal);
        // Goals with no entry yield an empty, unmodifiable list rather than null.
        if (grants == null) return List.of();
        List<ItemStack> out = new ArrayList<>(grants.size());
        for (Grant grant : grants) {
            out.add(grant.stack());
        }
        return out;
    }

    /**
     * Does nothing for goals without items. It does not check whether the goal is finished, so
     * callers must invoke it once per completion, as GoalTracker.check does after finish succeeds.
     */
    public static void award(ServerPlayer player, Goal goal) {
        List<Grant> grants = REWARDS.get(goal);
        if (grants == null) return;

        for (Grant grant : grants) {
            // A fresh stack per grant, so the scale in force at award time decides the count.
            ItemStack stack = grant.stack();
            // Rods go through the rod upgrade path, everything else just fills the inventory.
            if (stack.m_41720_() instanceof FishingRodItem) {
                // A KEPT result skips the chat line for that rod. Any other result, like every
                // non-rod grant, falls through to the message below.
                if (RodUpgrades.give(player, stack) == RodUpgrades.Result.KEPT) {
                    continue;
                }
            } else {
                ItemHandlerHelper.giveItemToPlayer(player, stack);
            }
            // Each grant gets its own chat line, so a goal with three grants can print up to three
            // messages.
            player.m_213846_(Component.m_237110_("message.velvarix.goal_item", stack.m_41613_(), stack.m_41786_())
                    .m_130940_(ChatFormatting.AQUA));
        }
    }
}
