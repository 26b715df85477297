/*
 * Picks the single hint for the player's act card by walking a fixed priority ladder: survival
 * needs (hunger, full bag), then rod, rigging and bait blockers, then next-step advice (winter
 * kit, nets, sailing), and finally the current chapter or, once the story is over, the current
 * goal. current() returns the first rung that yields a hint, while urgent() runs only the first
 * two rungs and keeps just the blocking results. Player data comes from ClientProgress.get(), and
 * a static hidden flag, ignored while Onboarding.active() holds, controls whether the card is
 * hidden.
 */
package com.velvarix.client;

import com.velvarix.block.TrapBlock;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.fish.FishStack;
import com.velvarix.item.FishingRodItem;
import com.velvarix.item.RodTier;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.progression.Goal;
import com.velvarix.progression.GoalTracker;
import com.velvarix.registry.FCItems;
import com.velvarix.saga.Chapter;
import com.velvarix.tackle.LineType;
import com.velvarix.tackle.Rig;
import com.velvarix.tackle.RodStats;
import com.velvarix.weather.Season;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Picks the one hint the act card should show the player right now.
 *
 * <p>Two voices. A <b>blocker</b> is blocking: no rod, no line or hook, no bait, a full
 * bag, nothing to eat. Every other nudge is non-blocking advice.
 */
@OnlyIn(Dist.CLIENT)
public final class Guide {

    /** @param header the act's label, or null. */
    public record Hint(Component header, Component title,
                       Component detail, Component footnote,
                       boolean blocking, boolean goalBar) {
        /**
         * Shortcut for plain hints: no header, no footnote, and goalBar false, so only the full
         * constructor can ask for the goal bar.
         */
        static Hint of(Component title, Component detail, boolean blocking) {
            return new Hint(null, title, detail, null, blocking, false);
        }
    }

    /**
     * Shared by hidden() and toggle(); it keeps its value across calls, but hidden() reports false
     * for as long as the onboarding lock holds.
     */
    private static boolean hidden;

    private Guide() {
    }

    /** While the opening story runs, the card cannot be hidden. */
    private static boolean locked() {
        return Onboarding.active();
    }

    public static boolean hidden() {
        return hidden && !locked();
    }

    public static void toggle() {
        if (locked()) {
            // Pressing toggle while locked clears the flag rather than flipping it, so the card is
            // not hidden when onboarding ends, and the player gets the cannot_hide message
            // instead.
            hidden = false;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) mc.f_91074_.m_5661_(
                    Component.m_237115_("guide.velvarix.cannot_hide").m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        hidden = !hidden;
    }

    /** Only blocking hints; advice never shows here. */
    public static Hint urgent() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Unlike current(), a missing island gives null here, not the no_island hint.
        if (player == null || !ClientProgress.get().hasIsland()) return null;
        Hint need = needs(player);
        // Needs come before rod problems. Only hungry_buy and bag_full are blocking; the eat and
        // cook nudges are advice, so they fall through to the rod check.
        if (need != null && need.blocking()) return need;
        Hint blocker = blocker(player);
        return blocker != null && blocker.blocking() ? blocker : null;
    }

    /** The full hint ladder, or null when there is no player. */
    public static Hint current() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return null;

        PlayerProgress progress = ClientProgress.get();
        if (!progress.hasIsland()) {
            return hint("no_island");
        }

        Hint need = needs(player);
        if (need != null) return need;

        Hint blocker = blocker(player);
        if (blocker != null) return blocker;

        Hint next = nextStep(player, progress);
        if (next != null) return next;

        // The footnote is built before the branch below but is used only for the chapter hint; the
        // goal branch passes null.
        Goal goal = GoalTracker.current(progress);
        Component footnote = goal == null ? null
                : Component.m_237110_("guide.velvarix.board", Component.m_237115_(goal.translationKey()));

        Chapter chapter = progress.chapter();
        // After the last chapter is met, the card switches from chapter tasks to the current goal,
        // or to the done message with no goal bar when no goal remains.
        if (chapter.isLast() && chapter.isMet(progress)) {
            if (goal == null) {
                return Hint.of(Component.m_237115_("guide.velvarix.done"),
                        Component.m_237115_("guide.velvarix.done.detail"), false);
            }
            return new Hint(null, Component.m_237115_(goal.translationKey()),
                    Component.m_237115_(goal.translationKey() + ".how"), null, false, true);
        }
        // The act header counts from one, so ordinal 2 reads as act 3 of however many chapters
        // exist.
        return new Hint(Component.m_237110_("guide.velvarix.act", chapter.ordinal() + 1, Chapter.values().length),
                Component.m_237115_(chapter.titleKey()), Component.m_237115_(chapter.taskKey()),
                footnote, false, true);
    }

    /** Progress through the current chapter. */
    public static float chapterProgress() {
        PlayerProgress progress = ClientProgress.get();
        return progress.chapter().fraction(progress);
    }

    private static Hint needs(LocalPlayer player) {
        // Hungry: eat cooked food if carried, else cook raw fish, else buy food.
        int food = player.m_36324_().m_38702_();
        // Food of 6 or less counts as hungry. The bag check runs only when the player is not
        // hungry, so hunger hides a full bag.
        if (food <= 6) {
            ItemStack cooked = firstCooked(player);
            if (!cooked.m_41619_()) {
                return Hint.of(Component.m_237115_("guide.velvarix.hungry"),
                        Component.m_237110_("guide.velvarix.hungry.eat", cooked.m_41786_()), false);
            }
            ItemStack raw = firstRawFish(player);
            if (!raw.m_41619_()) {
                return Hint.of(Component.m_237115_("guide.velvarix.hungry"),
                        Component.m_237110_("guide.velvarix.hungry.cook", raw.m_41786_()), false);
            }
            return hint("hungry_buy");
        }
        if (bagFull(player)) return hint("bag_full");
        return null;
    }

    private static ItemStack firstCooked(LocalPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            // Returns the first stack in slot order that is not empty, passes m_41614_, and is not
            // a fish, so fish never count as cooked food.
            if (!stack.m_41619_() && stack.m_41614_() && !FishStack.isFish(stack)) return stack;
        }
        return ItemStack.f_41583_;
    }

    private static ItemStack firstRawFish(LocalPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (FishStack.isFish(stack)) return stack;
        }
        return ItemStack.f_41583_;
    }

    private static boolean bagFull(LocalPlayer player) {
        // Only the first 36 slots are checked, and a single empty one among them means the bag is
        // not full.
        for (int i = 0; i < 36; i++) if (player.m_150109_().m_8020_(i).m_41619_()) return false;
        return true;
    }

    /** Rod, rigging and bait problems. */
    private static Hint blocker(LocalPlayer player) {
        ItemStack rod = findRod(player);
        if (rod.m_41619_()) return hint("no_rod");
        RodStats stats = RodStats.of(rod);
        // Without RodStats the bait checks are skipped entirely and no blocker is reported.
        if (stats == null) return null;
        if (!stats.rigged()) {
            // An unrigged rod that already has a line must be missing its hook, so line is checked
            // first.
            return stats.line() == LineType.NONE ? hint("no_line") : hint("no_hook");
        }
        if (!Rig.hasBait(rod)) return hint("no_bait");
        // Low bait: a third of capacity or less, and never fewer than two.
        if (Rig.baitCount(rod) <= Math.max(2, Rig.baitCapacity(rod) / 3)) {
            return Hint.of(Component.m_237115_("guide.velvarix.low_bait"),
                    Component.m_237110_("guide.velvarix.low_bait.detail", Rig.baitCount(rod)), false);
        }
        return null;
    }

    /** Advice on what to try next: winter kit, setting a net, sailing beyond the first
     *  location. */
    private static Hint nextStep(LocalPlayer player, PlayerProgress progress) {
        Hint winter = winter(player, progress);
        if (winter != null) return winter;
        // A net is suggested only after a first catch, and only while a TrapBlock item is carried.
        if (progress.totalCatches() > 0 && carryingTrap(player)) return advice("set_net");
        // Sailing advice needs at least five catches while one or no locations are unlocked.
        if (progress.totalCatches() >= 5 && progress.unlocked().size() <= 1) return advice("set_sail");
        return null;
    }

    /** In winter and the first week of spring: get an ice rod, then an auger, then
     *  make a first winter catch. */
    private static Hint winter(LocalPlayer player, PlayerProgress progress) {
        // Winter advice is given only where fishing is allowed or in the spawn zone; anywhere else
        // the ladder moves on to the net and sail checks.
        if (!LocationManager.allowsFishing(player.m_9236_()) && !SpawnZone.isSpawn(player.m_9236_())) return null;
        long day = Season.dayOf(player.m_9236_());
        Season season = Season.of(day);
        // A dayOfSeason of 7 in spring still counts; 8 does not.
        boolean iceRisk = season == Season.WINTER
                || (season == Season.SPRING && Season.dayOfSeason(day) <= 7);
        if (!iceRisk) return null;

        boolean hasIceRod = false;
        boolean hasAuger = false;
        // Every slot is scanned, so an ice rod or auger anywhere in the inventory counts. The rod
        // must be in the ICE style.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack held = player.m_150109_().m_8020_(slot);
            if (held.m_41720_() instanceof FishingRodItem rod
                    && rod.tier().style() == RodTier.Style.ICE) hasIceRod = true;
            if (held.m_150930_(FCItems.ICE_AUGER.get())) hasAuger = true;
        }
        if (!hasIceRod) return advice("winter_rod");
        if (!hasAuger) return advice("winter_auger");
        // Once a winter catch is recorded, the winter advice stops for good, even while still in
        // season.
        if (progress.winterCatches() > 0) return null;

        // Fully equipped but no winter catch yet: cut a hole if on ice, else walk out.
        BlockPos under = player.m_20183_().m_7495_();
        // Both the block directly below and the one under that are tested against Blocks.f_50126_.
        boolean onIce = player.m_9236_().m_8055_(under).m_60713_(Blocks.f_50126_)
                || player.m_9236_().m_8055_(under.m_7495_()).m_60713_(Blocks.f_50126_);
        return advice(onIce ? "winter_cut" : "winter_walk");
    }

    private static boolean carryingTrap(LocalPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack held = player.m_150109_().m_8020_(slot);
            if (held.m_41720_() instanceof BlockItem blockItem
                    && blockItem.m_40614_() instanceof TrapBlock) return true;
        }
        return false;
    }

    /** Advice: same shape as a hint, but not blocking. */
    private static Hint advice(String id) {
        // advice and hint build the same translation keys, "guide.velvarix.<id>" and
        // "<id>.detail", and differ only in the blocking flag.
        return Hint.of(Component.m_237115_("guide.velvarix." + id),
                Component.m_237115_("guide.velvarix." + id + ".detail"), false);
    }

    private static Hint hint(String id) {
        return Hint.of(Component.m_237115_("guide.velvarix." + id),
                Component.m_237115_("guide.velvarix." + id + ".detail"), true);
    }

    private static ItemStack findRod(LocalPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            // Hands are tried in InteractionHand.values() order, so the first hand holding a rod
            // wins over any hotbar rod.
            if (player.m_21120_(hand).m_41720_() instanceof FishingRodItem) return player.m_21120_(hand);
        }
        for (int i = 0; i < 9; i++) { // hotbar only
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof FishingRodItem) return stack;
        }
        // The f_41583_ stack stands for no rod; blocker tests it with m_41619_ and returns no_rod.
        return ItemStack.f_41583_;
    }

    /** Chapter progress while the story runs; once it ends, progress towards the
     *  current goal. */
    public static float goalProgress() {
        PlayerProgress progress = ClientProgress.get();
        Chapter chapter = progress.chapter();
        // Uses the same test as current(), so the bar always matches the card: when no goal
        // remains it shows 1, that is, full.
        if (chapter.isLast() && chapter.isMet(progress)) {
            Goal goal = GoalTracker.current(progress);
            return goal == null ? 1f : goal.fraction(progress);
        }
        return chapter.fraction(progress);
    }

    /** Whether the journal is anywhere in the player's inventory. */
    public static boolean hasJournal() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return false;
        // All inventory slots are scanned, not just the hotbar that findRod checks.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(FCItems.JOURNAL.get())) return true;
        }
        return false;
    }
}
