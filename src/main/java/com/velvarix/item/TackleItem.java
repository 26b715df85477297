/*
 * Rod tackle items fit themselves to a fishing rod when right-clicked. The use handler finds a rod
 * in either hand or on the hotbar. Only on the server does it pass the rod to apply, which asks
 * the kind's fit how many items went on, hands back whatever the rod shed, and shrinks the held
 * stack. Each of the four nested kinds stores one type value, writes it through Rig, and returns
 * the old piece when the registry has an item for it. Tooltips are built by each kind adding its
 * stat lines before calling the base version, which appends the summary, any mythic lines and a
 * hint.
 */
package com.velvarix.item;

import com.velvarix.fish.Rarity;
import com.velvarix.registry.FCItems;
import com.velvarix.tackle.BaitType;
import com.velvarix.tackle.FeederType;
import com.velvarix.tackle.HookType;
import com.velvarix.tackle.LineType;
import com.velvarix.tackle.Rig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Rod tackle. Right-clicking a piece fits it to the rod in hand, or else to
 * the first rod on the hotbar. The kinds differ only in how they are fitted
 * and in the lines they show in a tooltip.
 *
 * The fitting happens on the server; the client only reports the use.
 */
public abstract class TackleItem extends Item {

    protected TackleItem(Properties props) {
        super(props);
    }

    /**
     * Fit this piece to the rod. Returns how many were actually used — 0 when
     * there was nothing to change — and adds anything displaced from the rod
     * to {@code returned}.
     */
    protected abstract int fit(ItemStack rod, ItemStack stack, List<ItemStack> returned);

    /**
     * Name of the fitted type in its own colour. It is used both in the success message from apply
     * and as the first base tooltip line.
     */
    protected abstract Component summary();

    /**
     * The message when the fit did nothing. Bait overrides it to say why.
     */
    protected String failureKey(ItemStack rod) {
        // Shown in grey by apply whenever fit returns 0 or less, for example when fitting a line
        // of the type already on the rod.
        return "message.velvarix.rig_unchanged";
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The held tackle stack. apply shrinks it directly, so the returned holder carries the
        // reduced stack.
        ItemStack stack = player.m_21120_(hand);
        ItemStack rod = findRod(player);
        // No rod anywhere: both sides fail, but only the server sends the red notice, so it is not
        // shown twice.
        if (rod.m_41619_()) {
            if (!level.m_5776_()) {
                player.m_5661_(Component.m_237115_("message.velvarix.no_rod_to_rig")
                        .m_130940_(ChatFormatting.RED), true);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        // The client reports success without touching the rod. The rod's data changes only on the
        // server, so fitting runs once per use.
        if (level.m_5776_()) return InteractionResultHolder.m_19090_(stack);
        // A fit that changed nothing returns a failure, so no item is spent.
        return apply(player, rod, stack)
                ? InteractionResultHolder.m_19096_(stack)
                : InteractionResultHolder.m_19100_(stack);
    }

    /** The fitting itself: hands back what was displaced and uses up what was fitted. */
    public boolean apply(Player player, ItemStack rod, ItemStack stack) {
        // Room for two returns, because a hook change can give back both spilled bait and the old
        // hook.
        List<ItemStack> returned = new ArrayList<>(2);
        int used = fit(rod, stack, returned);
        // Nothing changed, so the kind's failure key explains why and the held stack is left as it
        // was.
        if (used <= 0) {
            player.m_5661_(Component.m_237115_(failureKey(rod))
                    .m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        // Displaced pieces go to the inventory, or are dropped by ItemHandlerHelper when it is
        // full; empty stacks are skipped.
        for (ItemStack back : returned) {
            if (!back.m_41619_()) ItemHandlerHelper.giveItemToPlayer(player, back);
        }
        // Creative players keep their tackle. Others lose exactly what fit reported: a bait stack
        // of 16 that only put 6 on the hook keeps 10.
        if (!player.m_150110_().f_35937_) stack.m_41774_(used);
        // With no player passed and this running on the server, everyone nearby hears the sound,
        // the user included.
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12013_,
                SoundSource.PLAYERS, 0.6f, 1.2f);
        player.m_5661_(Component.m_237110_("message.velvarix.rigged", summary())
                .m_130940_(ChatFormatting.GREEN), true);
        return true;
    }

    /** The rod tackle would be fitted to, or empty. */
    public static ItemStack rodOf(Player player) {
        // Uses the same lookup as the use handler, so callers see the very rod a right-click would
        // rig.
        return findRod(player);
    }

    private static ItemStack findRod(Player player) {
        // The main hand is checked before the off hand. The slot's own stack is returned, so
        // changes made to it land on the held rod.
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.m_21120_(hand).m_41720_() instanceof FishingRodItem) {
                return player.m_21120_(hand);
            }
        }
        // Otherwise the first rod on the bar.
        for (int i = 0; i < 9; i++) {
            // Slots 0 to 8 are the hotbar, so the leftmost rod there wins.
            ItemStack s = player.m_150109_().m_8020_(i);
            if (s.m_41720_() instanceof FishingRodItem) return s;
        }
        // The empty stack means there is no rod; the use handler checks for it before anything is
        // fitted.
        return ItemStack.f_41583_;
    }

    /** Mythic tackle gets two extra tooltip lines. */
    protected boolean mythic() {
        // Default for kinds without a mythic tier. Feeder does not override it, so feeders never
        // show the mythic lines.
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines,
                                TooltipFlag flags) {
        // These base lines come last, because every kind adds its stats first and then calls this.
        // The summary is copied before being turned grey.
        lines.add(summary().m_6881_().m_130940_(ChatFormatting.GRAY));
        if (mythic()) {
            lines.add(Component.m_237115_("tooltip.velvarix.tackle.mythic")
                    .m_130948_(Rarity.MYTHIC.color()));
            lines.add(Component.m_237115_("tooltip.velvarix.tackle.mythic_get")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        lines.add(Component.m_237115_("tooltip.velvarix.tackle_hint").m_130940_(ChatFormatting.DARK_GRAY));
    }

    // --- the four kinds -----------------------------------------------------

    public static class Line extends TackleItem {
        /**
         * Line type written to the rod; fit compares it with the rod's current line.
         */
        private final LineType type;

        public Line(LineType type, Properties props) {
            super(props);
            this.type = type;
        }

        @Override
        protected boolean mythic() {
            return type.mythic();
        }

        public LineType type() {
            return type;
        }

        @Override
        protected int fit(ItemStack rod, ItemStack stack, List<ItemStack> returned) {
            LineType had = Rig.line(rod);
            // Fitting the same line again returns 0, which apply turns into the unchanged-rig
            // message.
            if (had == type) return 0;
            Rig.setLine(rod, type);
            // The old line comes back as an item only if it was a real line and the registry has
            // an item for it; an empty slot returns nothing.
            if (had != LineType.NONE && FCItems.LINES.get(had) != null) {
                returned.add(new ItemStack(FCItems.LINES.get(had).get()));
            }
            // Fitting a line always uses exactly one item.
            return 1;
        }

        @Override
        protected Component summary() {
            return Component.m_237115_(type.translationKey()).m_130948_(type.color());
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines,
                                    TooltipFlag flags) {
            lines.add(Component.m_237115_("tooltip.velvarix.line.role").m_130940_(ChatFormatting.YELLOW));
            // Strength is shown with two decimals and a dot regardless of the player's locale,
            // e.g. 1.5 shows as ×1.50.
            lines.add(Component.m_237110_("tooltip.velvarix.line.strength",
                    String.format(Locale.ROOT, "×%.2f", type.strength()))
                    .m_130940_(ChatFormatting.GREEN));
            // Values below half a percent are skipped, since they would round to +0%. A stealth of
            // 0.12 shows as +12%.
            if (type.stealth() > 0.005f) {
                lines.add(Component.m_237110_("tooltip.velvarix.line.stealth",
                        "+" + Math.round(type.stealth() * 100) + "%") // i18n:ignore
                        .m_130940_(ChatFormatting.AQUA));
            }
            super.m_7373_(stack, level, lines, flags);
        }
    }

    public static class Hook extends TackleItem {
        private final HookType type;

        public Hook(HookType type, Properties props) {
            super(props);
            this.type = type;
        }

        @Override
        protected boolean mythic() {
            return type.mythic();
        }

        public HookType type() {
            return type;
        }

        @Override
        protected int fit(ItemStack rod, ItemStack stack, List<ItemStack> returned) {
            HookType had = Rig.hook(rod);
            // Fitting the same hook again returns 0 and leaves the bait alone.
            if (had == type) return 0;
            // Bait the new hook can no longer carry comes back.
            BaitType carried = Rig.bait(rod);
            // Kind and count are read before setHook, because the count afterwards is what the new
            // hook kept. For example, 5 bait with a new count of 3 gives spilled 2.
            int amount = Rig.baitCount(rod);
            Rig.setHook(rod, type);
            int spilled = amount - Rig.baitCount(rod);
            // Spilled bait is returned as one stack of its own kind, added to the list before the
            // old hook.
            if (spilled > 0 && carried != BaitType.NONE && FCItems.BAITS.get(carried) != null) {
                returned.add(new ItemStack(FCItems.BAITS.get(carried).get(), spilled));
            }
            // As with lines, the old hook comes back only when one was fitted and it has a
            // registered item.
            if (had != HookType.NONE && FCItems.HOOKS.get(had) != null) {
                returned.add(new ItemStack(FCItems.HOOKS.get(had).get()));
            }
            return 1;
        }

        @Override
        protected Component summary() {
            return Component.m_237115_(type.translationKey()).m_130948_(type.color());
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines,
                                    TooltipFlag flags) {
            lines.add(Component.m_237115_("tooltip.velvarix.hook.role").m_130940_(ChatFormatting.YELLOW));
            // The spare count is green when above zero and grey otherwise.
            lines.add(Component.m_237110_("tooltip.velvarix.hook.spare", type.spare())
                    .m_130940_(type.spare() > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            lines.add(Component.m_237110_("tooltip.velvarix.hook.window",
                    String.format(Locale.ROOT, "×%.2f", type.windowFactor()))
                    .m_130940_(ChatFormatting.AQUA));
            lines.add(Component.m_237110_("tooltip.velvarix.hook_capacity", type.baitCapacity())
                    .m_130940_(ChatFormatting.GRAY));
            super.m_7373_(stack, level, lines, flags);
        }
    }

    public static class Bait extends TackleItem {
        private final BaitType type;

        public Bait(BaitType type, Properties props) {
            super(props);
            this.type = type;
        }

        @Override
        protected boolean mythic() {
            return type.mythic();
        }

        public BaitType type() {
            return type;
        }

        @Override
        protected int fit(ItemStack rod, ItemStack stack, List<ItemStack> returned) {
            // addBait gets the whole held count and returns how many did not go on, and the
            // difference is what was used. With 16 held and 10 left, 6 are used; 0 used means
            // failure.
            int left = Rig.addBait(rod, type, stack.m_41613_());
            return stack.m_41613_() - left;
        }

        @Override
        protected String failureKey(ItemStack rod) {
            // Say why no bait went on.
            if (Rig.hook(rod) == HookType.NONE) return "message.velvarix.bait_no_hook";
            // Reached only when a hook is fitted. A full rod is reported here, and any other
            // refusal falls through to the last key.
            if (Rig.baitCount(rod) >= Rig.baitCapacity(rod)) return "message.velvarix.bait_full";
            return "message.velvarix.bait_mixed";
        }

        @Override
        protected Component summary() {
            return Component.m_237115_(type.translationKey()).m_130948_(type.color());
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines,
                                    TooltipFlag flags) {
            lines.add(Component.m_237115_("tooltip.velvarix.bait.role").m_130940_(ChatFormatting.YELLOW));
            // The pull tier is a component nested in the green line, keeping the tier's own
            // colour.
            lines.add(Component.m_237110_("tooltip.velvarix.bait.pulls",
                    Component.m_237115_(type.tier().translationKey()).m_130948_(type.tier().color()))
                    .m_130940_(ChatFormatting.GREEN));
            // The bait type's own effect lines.
            type.describe(lines);
            super.m_7373_(stack, level, lines, flags);
        }
    }

    public static class Feeder extends TackleItem {
        private final FeederType type;

        public Feeder(FeederType type, Properties props) {
            super(props);
            this.type = type;
        }

        public FeederType type() {
            return type;
        }

        @Override
        protected int fit(ItemStack rod, ItemStack stack, List<ItemStack> returned) {
            FeederType had = Rig.feeder(rod);
            // Fitting the same feeder again uses nothing.
            if (had == type) return 0;
            Rig.setFeeder(rod, type);
            // The previous feeder comes back only when one was fitted and it has a registered
            // item.
            if (had != FeederType.NONE && FCItems.FEEDERS.get(had) != null) {
                returned.add(new ItemStack(FCItems.FEEDERS.get(had).get()));
            }
            return 1;
        }

        @Override
        protected Component summary() {
            return Component.m_237115_(type.translationKey()).m_130948_(type.color());
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines,
                                    TooltipFlag flags) {
            lines.add(Component.m_237115_("tooltip.velvarix.feeder.role").m_130940_(ChatFormatting.YELLOW));
            // The bite factor is shown as the share it removes, e.g. a factor of 0.8 shows as 20%.
            lines.add(Component.m_237110_("tooltip.velvarix.feeder.bite",
                    Math.round((1.0f - type.biteFactor()) * 100) + "%") // i18n:ignore
                    .m_130940_(ChatFormatting.GREEN));
            lines.add(Component.m_237110_("tooltip.velvarix.feeder.chum", type.chum())
                    .m_130940_(ChatFormatting.AQUA));
            super.m_7373_(stack, level, lines, flags);
        }
    }
}
