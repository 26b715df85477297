/*
 * Edits the fishing rod the player holds, or else the first one in the first nine inventory slots,
 * by showing five slot callouts, an optional turning model stage, a stats panel and a picker list.
 * Every frame and every click looks up the rod again and reads its parts through RodStats, so the
 * screen keeps no copy of the rig. Clicking a callout toggles the shared `open` slot and resets
 * `scroll`. Picker rows come from a list cached per slot and player tick, and a click on one sends
 * C2SFitTackle or C2SStripTackle to the server. Rendering resets `hovered` first, lets callouts
 * and rows set it, and draws its tooltip last.
 */
package com.velvarix.client.screen;

import com.velvarix.client.WindowHints;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.ModelStage;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.OceanTheme;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.client.widget.Surface;
import com.velvarix.item.FishingRodItem;
import com.velvarix.item.TackleItem;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SFitTackle;
import com.velvarix.net.c2s.C2SStripTackle;
import com.velvarix.registry.FCItems;
import com.velvarix.tackle.BaitType;
import com.velvarix.tackle.FeederType;
import com.velvarix.tackle.HookType;
import com.velvarix.tackle.LineType;
import com.velvarix.tackle.Rig;
import com.velvarix.tackle.RodStats;
import com.velvarix.tackle.Sharpening;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.RegistryObject;

/**
 * Rig editor. The slots are callout cards down the left ({@link OceanTheme}
 * style rows with a well, title, fitted name and effect), the live rod
 * turns on a showcase stage in the middle, and the stats sit in the right
 * column.
 *
 * <p>Click a slot card and a picker opens — a scrollable list with the
 * strip row on top — that fits a part (or strips one off).
 * {@link WindowHints.Anchor} keeps the hint windows clear of the content.
 */
@OnlyIn(Dist.CLIENT)
public class RigScreen extends Screen implements WindowHints.Anchor {
    /**
     * Inventory index that marks the strip row. Option.strip() tests the same -1 literal, so the
     * two must change together.
     */
    private static final int STRIP = -1;
    /** Side margins. */
    private static final int MARGIN = 12;
    /** The tallest a callout gets; short screens get smaller callouts. */
    private static final int CALLOUT_H = 50;
    /**
     * Floor for calloutHeight. When the pitch minus the gap falls below it, the height becomes the
     * pitch minus only 2, so callouts nearly touch.
     */
    private static final int CALLOUT_MIN_H = 30;
    /**
     * Pixels between one callout's bottom and the next callout's top on roomy screens.
     */
    private static final int CALLOUT_GAP = 5;
    /** One picker row high. */
    private static final int ROW_H = 24;
    /** One stats row high. */
    private static final int STAT_H = 11;
    /** Room reserved at the bottom for the done button. */
    private static final int FOOTER = 48;

    /**
     * The ordinal sets each callout's vertical position through calloutY, and it also indexes
     * C2SStripTackle.Part when a part is stripped.
     */
    private enum Slot {
        LINE("line"),
        HOOK("hook"),
        BAIT("bait"),
        FEEDER("feeder"),
        REFINEMENT("refinement");

        final String key;

        Slot(String key) {this.key = key;}

        /**
         * Builds the key "rig.velvarix.slot." plus the slot key, for example
         * "rig.velvarix.slot.hook".
         */
        Component title() {return Component.m_237115_("rig.velvarix.slot." + key);}
    }

    /**
     * The array is x, y, width and height. The width is f_96543_ minus 24, which leaves the
     * 12-pixel MARGIN that leftX uses on each side.
     */
    @Override
    public int[] hintPanel() {
        // The whole content band, callouts to stats, is kept clear of hints.
        return new int[] {leftX(), contentTop(), f_96543_ - 24, contentBottom() - contentTop()};
    }

    /** A fittable row, or the "strip it off" entry (slot == -1). */
    private record Option(int inventorySlot, ItemStack stack) {
        boolean strip() {return inventorySlot == -1;}
    }

    /**
     * Slot whose picker is showing, or null when none is. While it is set, the stage is not drawn
     * and the picker takes its place.
     */
    private Slot open;
    /**
     * Index of the first visible option row. It is reset to 0 on init and whenever a callout is
     * toggled, and drawOptions clamps it again on every frame.
     */
    private int scroll;

    private final ScrollBar bar = new ScrollBar();
    /**
     * Shared model stage. It is drawn by drawStage and also receives the screen's clicks, drags,
     * releases and wheel input.
     */
    private final ModelStage stage = new ModelStage().showcase();
    /** Rod length handed to the stage, in blocks. */
    private static final float ROD_BLOCKS = 2.34F;
    /** Point along the rod, from the butt, that the stage centres on. */
    private static final float ROD_MIDDLE = 0.33F;

    /**
     * Icon per slot, valid only while iconKey matches the rod's current parts.
     */
    private final EnumMap<Slot, ItemStack> icons = new EnumMap<>(Slot.class);
    /**
     * Joined text of line, hook, bait, feeder and sharpening. A change in any one of them clears
     * every cached icon.
     */
    private String iconKey = "";

    /**
     * Option list for cachedFor at cachedTick. Because cachedFor starts null, the first call
     * always builds a list.
     */
    private List<Option> cachedOptions = List.of();
    private Slot cachedFor;
    private int cachedTick = -1;

    public RigScreen() {
        super(Component.m_237115_("rig.velvarix.title"));
    }

    // ═════════════════════════════════════════════════════════════════════
    // The rod and its parts
    // ═════════════════════════════════════════════════════════════════════

    private ItemStack rod() {
        // An empty stack means no rod, and render then shows only the no-rod message.
        var player = f_96541_.f_91074_;
        if (player == null) return ItemStack.f_41583_;
        // Both hands are checked before the inventory, so a held rod wins over one elsewhere.
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.m_21120_(hand).m_41720_() instanceof FishingRodItem) {
                return player.m_21120_(hand);
            }
        }
        // Inventory indices 0 to 8 are searched in order, and the first rod found is used.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41720_() instanceof FishingRodItem) return stack;
        }
        return ItemStack.f_41583_;
    }

    /** What the rod wears in `slot`, or none. */
    private Component fitted(ItemStack rod, Slot slot) {
        // Without RodStats, every slot reads as "none".
        RodStats stats = RodStats.of(rod);
        if (stats == null) return Component.m_237115_("rig.velvarix.none");
        return switch (slot) {
            case LINE -> stats.line() == LineType.NONE
                    ? Component.m_237115_("rig.velvarix.none")
                    : Component.m_237115_(stats.line().translationKey())
                    .m_130948_(stats.line().color());
            case HOOK -> stats.hook() == HookType.NONE
                    ? Component.m_237115_("rig.velvarix.none")
                    : Component.m_237115_(stats.hook().translationKey())
                    .m_130948_(stats.hook().color());
            // Bait shows its name with how many are loaded and the rod's capacity, both taken from
            // Rig.
            case BAIT -> stats.bait() == BaitType.NONE
                    ? Component.m_237115_("rig.velvarix.none")
                    : Component.m_237110_("rig.velvarix.bait_count",
                    Component.m_237115_(stats.bait().translationKey())
                            .m_130948_(stats.bait().color()),
                    Rig.baitCount(rod), Rig.baitCapacity(rod));
            case FEEDER -> stats.feeder() == FeederType.NONE
                    ? Component.m_237115_("rig.velvarix.none")
                    : Component.m_237115_(stats.feeder().translationKey())
                    .m_130948_(stats.feeder().color());
            // A sharpening of 3 reads "+3", coloured by Sharpening.color(3). Zero or less reads as
            // "none".
            case REFINEMENT -> stats.sharpening() <= 0
                    ? Component.m_237115_("rig.velvarix.none")
                    : Component.m_237113_("+" + stats.sharpening())
                    .m_130948_(Sharpening.color(stats.sharpening()));
        };
    }

    /** What the part does there. */
    private Component effect(ItemStack rod, Slot slot) {
        // Without RodStats, the callout gets an empty effect line.
        RodStats stats = RodStats.of(rod);
        if (stats == null) return Component.m_237119_();
        return switch (slot) {
            case LINE -> stats.line() == LineType.NONE
                    ? Component.m_237115_("rig.velvarix.empty.line")
                    : Component.m_237110_("rig.velvarix.effect.line",
                    kg(stats.lineStrength()));
            // The hook effect passes its spare value, the rod's window as a whole percent (0.25
            // gives "25%") and its bait capacity.
            case HOOK -> stats.hook() == HookType.NONE
                    ? Component.m_237115_("rig.velvarix.empty.hook")
                    : Component.m_237110_("rig.velvarix.effect.hook",
                    stats.hook().spare(),
                    Math.round(stats.window() * 100) + "%",
                    stats.hook().baitCapacity());
            case BAIT -> stats.bait() == BaitType.NONE
                    ? Component.m_237115_("rig.velvarix.empty.bait")
                    : Component.m_237110_("rig.velvarix.effect.bait",
                    factor(stats.biteFactor()),
                    Component.m_237115_(stats.bait().tier().translationKey())
                            .m_130948_(stats.bait().tier().color()));
            // A feeder bite factor of 0.8 gives (1 - 0.8) * 100, rounded to "20%", followed by its
            // chum value.
            case FEEDER -> stats.feeder() == FeederType.NONE
                    ? Component.m_237115_("rig.velvarix.empty.feeder")
                    : Component.m_237110_("rig.velvarix.effect.feeder",
                    Math.round((1 - stats.feeder().biteFactor()) * 100) + "%",
                    stats.feeder().chum());
            // A strength factor of 1.15 becomes percent(0.15), which reads "+15%".
            case REFINEMENT -> stats.sharpening() <= 0
                    ? Component.m_237115_("rig.velvarix.empty.refinement")
                    : Component.m_237110_("rig.velvarix.effect.refinement",
                    percent(Sharpening.strengthFactor(stats.sharpening()) - 1));
        };
    }

    /**
     * Every callout asks for its icon each frame, so rebuilding happens only when the key built
     * from the rod's parts changes. Then the whole map is cleared and each slot is rebuilt lazily
     * on its next request.
     */
    private ItemStack icon(ItemStack rod, Slot slot) {
        RodStats stats = RodStats.of(rod);
        if (stats == null) return ItemStack.f_41583_;
        String key = stats.line() + "|" + stats.hook() + "|" + stats.bait()
                + "|" + stats.feeder() + "|" + stats.sharpening();
        if (!key.equals(iconKey)) {
            iconKey = key;
            icons.clear();
        }
        ItemStack cached = icons.get(slot);
        if (cached != null) return cached;
        ItemStack built = buildIcon(stats, slot);
        icons.put(slot, built);
        return built;
    }

    /**
     * Looks up the item for the fitted type in FCItems. A null result, or an unsharpened rod in
     * the refinement slot, yields an empty stack, and callouts draw that as an empty well.
     */
    private ItemStack buildIcon(RodStats stats, Slot slot) {
        RegistryObject<? extends Item> source = switch (slot) {
            case LINE -> FCItems.LINES.get(stats.line());
            case HOOK -> FCItems.HOOKS.get(stats.hook());
            case BAIT -> FCItems.BAITS.get(stats.bait());
            case FEEDER -> FCItems.FEEDERS.get(stats.feeder());
            // A sharpened rod shows the whetstone.
            case REFINEMENT -> stats.sharpening() > 0 ? FCItems.WHETSTONE : null;
        };
        return source == null ? ItemStack.f_41583_ : new ItemStack(source.get());
    }

    /** Options for `slot`, rebuilt at most once per player tick. */
    private List<Option> optionsFor(Slot slot) {
        // With no player, the tick is 0, so the cache then holds until the slot changes.
        int tick = f_96541_.f_91074_ == null ? 0 : f_96541_.f_91074_.f_19797_;
        // Within one tick, drawOptions and mouseClicked get the same list, so a clicked row index
        // points at the option that was drawn there.
        if (slot != cachedFor || tick != cachedTick) {
            cachedFor = slot;
            cachedTick = tick;
            cachedOptions = buildOptions(slot);
        }
        return cachedOptions;
    }

    /** What's in the bags that fits `slot`, plus the strip row. */
    private List<Option> buildOptions(Slot slot) {
        List<Option> options = new ArrayList<>();
        var player = f_96541_.f_91074_;
        // Refinement never has options, and drawOptions shows a hint for it before asking.
        if (player == null || slot == Slot.REFINEMENT) return options;

        ItemStack rod = rod();
        RodStats stats = RodStats.of(rod);

        // The strip row comes first.
        if (stats != null) {
            // Bait counts as fitted only when Rig.hasBait says so, not merely when a bait type is
            // set.
            boolean fitted = switch (slot) {
                case LINE -> stats.line() != LineType.NONE;
                case HOOK -> stats.hook() != HookType.NONE;
                case BAIT -> Rig.hasBait(rod);
                case FEEDER -> stats.feeder() != FeederType.NONE;
                case REFINEMENT -> false;
            };
            // The strip row stays at index 0 and carries the fitted part's icon as its stack.
            if (fitted) options.add(new Option(STRIP, icon(rod, slot)));
        }

        // Every inventory index is scanned, and each matching stack becomes its own row, so two
        // stacks of the same tackle appear twice.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack carried = player.m_150109_().m_8020_(i);
            if (carried.m_41619_()) continue;
            boolean matches = switch (slot) {
                case LINE -> carried.m_41720_() instanceof TackleItem.Line;
                case HOOK -> carried.m_41720_() instanceof TackleItem.Hook;
                case BAIT -> carried.m_41720_() instanceof TackleItem.Bait;
                case FEEDER -> carried.m_41720_() instanceof TackleItem.Feeder;
                case REFINEMENT -> false;
            };
            // The index stored here is what C2SFitTackle sends to the server.
            if (matches) options.add(new Option(i, carried));
        }
        return options;
    }

    /** Is this option the part already fitted? */
    private boolean isCurrent(ItemStack rod, Slot slot, ItemStack option) {
        // Matches by tackle type, not by stack, so every carried stack of the fitted type is
        // highlighted as current.
        RodStats stats = RodStats.of(rod);
        if (stats == null) return false;
        return switch (slot) {
            case LINE -> option.m_41720_() instanceof TackleItem.Line line && line.type() == stats.line();
            case HOOK -> option.m_41720_() instanceof TackleItem.Hook hook && hook.type() == stats.hook();
            case BAIT -> option.m_41720_() instanceof TackleItem.Bait bait && bait.type() == stats.bait();
            case FEEDER -> option.m_41720_() instanceof TackleItem.Feeder feeder
                    && feeder.type() == stats.feeder();
            case REFINEMENT -> false;
        };
    }

    // ═════════════════════════════════════════════════════════════════════
    // Geometry
    // ═════════════════════════════════════════════════════════════════════

    private int sideWidth() {
        // The left callout column and the right stats column share this width, derived from
        // f_96543_ / 4 with the limits 116 and 172.
        return Mth.m_14045_(f_96543_ / 4, 116, 172);
    }

    private int contentTop() {
        // Fixed top, below the title sign drawn at y 14.
        return 40;
    }

    private int contentBottom() {
        // FOOTER keeps room below for the hint line at contentBottom() + 4 and the done button at
        // f_96544_ - 30.
        return f_96544_ - FOOTER;
    }

    private int leftX() {
        return MARGIN;
    }

    private int rightX() {
        // Mirrors leftX: the right column ends MARGIN short of f_96543_.
        return f_96543_ - MARGIN - sideWidth();
    }

    private int stageX() {
        // The stage fills the space between the two columns with a 10-pixel gap on each side. With
        // sideWidth 160 and f_96543_ 640, stageX is 182, rightX is 468 and stageW is 468 - 10 -
        // 182 = 276.
        return leftX() + sideWidth() + 10;
    }

    private int stageW() {
        return rightX() - 10 - stageX();
    }

    private int stageH() {
        // Square, and as tall as the content band allows.
        return Math.min(contentBottom() - contentTop(), stageW());
    }

    /** Distance between successive callout tops. */
    private int calloutPitch() {
        // The content band is divided among the five Slot values, then limited to 32 and 55.
        int room = contentBottom() - contentTop();
        return Mth.m_14045_(room / Slot.values().length, 32, 55);
    }

    private int calloutHeight() {
        // A pitch of 42 gives 42 - 5 = 37. A pitch of 33 gives 28, which is under 30, so the
        // height becomes max(30, 31) = 31.
        return calloutPitch() - CALLOUT_GAP < CALLOUT_MIN_H
                ? Math.max(CALLOUT_MIN_H, calloutPitch() - 2)
                : calloutPitch() - CALLOUT_GAP;
    }

    /** Stats only show on wide screens with room for their panel. */
    private boolean showStats() {
        // statsHeight is 96, so besides a width of 460 the band needs at least 112 pixels, which
        // means f_96544_ of 200 or more.
        return f_96543_ >= 460 && contentTop() + statsHeight() + 16 <= contentBottom();
    }

    private int statsHeight() {
        // Header and rule, six STAT_H rows and padding. The 6 must match the number of stat()
        // calls in drawStats.
        return 6 + 6 * STAT_H + 4 + 14 + 6;
    }

    /** The stage needs the stats layout and enough width of its own. */
    private boolean showStage() {
        // When this is false, the picker moves beside the left column instead of over the stage.
        return showStats() && stageW() >= 96;
    }

    private int calloutY(Slot slot) {
        // Callouts stack down from contentTop in ordinal order. The mouse handler uses the same
        // formula to find a clicked slot.
        return contentTop() + slot.ordinal() * calloutPitch();
    }

    // ═════════════════════════════════════════════════════════════════════
    // Layout & frame
    // ═════════════════════════════════════════════════════════════════════

    @Override
    protected void m_7856_() {
        m_169413_();
        // Centred done button, 120 wide, 30 pixels above the bottom. Its action calls m_7379_.
        m_142416_(new OceanButton(f_96543_ / 2 - 60, f_96544_ - 30, 120, 20,
                Component.m_237115_("gui.done"), b -> m_7379_()).noIcon());
        // Only the scroll is reset here. Any open picker stays open.
        scroll = 0;
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        OceanBackground.renderBehind(g, f_96543_, f_96544_);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // The hovered stack is cleared every frame. A callout well or picker row sets it again
        // while drawing, and the tooltip at the end reads it.
        this.hovered = ItemStack.f_41583_;

        OceanTheme.sign(g, f_96543_ / 2, 14, m_96636_());

        ItemStack rod = rod();
        // Without a rod, only the background, title, message and super pass are drawn.
        if (rod.m_41619_()) {
            Layout.drawCentered(g, f_96547_,
                    Component.m_237115_("message.velvarix.no_rod_to_rig"),
                    f_96543_ / 2, f_96544_ / 2, f_96543_ - MARGIN * 2, 0xF0737F);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        // The stage first, so the callouts read on top of it.
        if (showStage() && open == null) {
            drawStage(g, rod);
        }
        if (showStats()) {
            drawStats(g, rod);
        }
        for (Slot slot : Slot.values()) {
            drawCallout(g, rod, slot, mouseX, mouseY);
        }

        Layout.drawCentered(g, f_96547_, Component.m_237115_("rig.velvarix.hint"),
                f_96543_ / 2, contentBottom() + 4, f_96543_ - MARGIN * 2, 0xFF9DB0C0);

        // The picker is drawn after the callouts and the hint, in the space the stage would use.
        if (open != null) {
            drawOptions(g, rod, mouseX, mouseY);
        }

        // The super call comes after the screen's own content and before the tooltip, so the
        // tooltip is drawn over both.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // Tooltip for the stack under the mouse, like in an inventory.
        if (!this.hovered.m_41619_()) {
            g.m_280677_(f_96547_, m_280152_(f_96541_, this.hovered), this.hovered.m_150921_(),
                    mouseX, mouseY);
        }
    }

    private void drawStage(GuiGraphics g, ItemStack rod) {
        // The panel is as tall as stageH and as wide as the gap between columns. The rod is
        // centred 4 pixels below the middle and scaled to 74% of the height.
        int x = stageX();
        int w = stageW();
        int top = contentTop();
        int h = stageH();
        int cx = x + w / 2;
        int cy = top + h / 2;

        OceanTheme.panel(g, x, top, w, h);

        // Name and tier under the rim.
        Layout.drawCentered(g, f_96547_, rod.m_41786_(), cx, top + 6, w - 12, 0xFFE9F1F6);
        RodStats stats = RodStats.of(rod);
        if (stats != null) {
            // The tier line is skipped when the rod has no RodStats, but the name still shows.
            Layout.drawCentered(g, f_96547_,
                    Component.m_237110_("rig.velvarix.tier", stats.tier().rank()),
                    cx, top + 18, w - 12, 0xFF9DB0C0);
        }

        // The rod model, clipped to the inside of the panel.
        stage.renderLong(g, rod, cx, cy + 4, h * 0.74F, ROD_BLOCKS, ROD_MIDDLE,
                new int[] {x + 2, top + 2, w - 4, h - 4});

        Layout.drawCentered(g, f_96547_, Component.m_237115_("rig.velvarix.turn_hint"),
                cx, top + h - 12, w - 12, 0xFF9DB0C0);
    }

    /** The stats panel in the right column, with the ready line beneath it. */
    private void drawStats(GuiGraphics g, ItemStack rod) {
        RodStats stats = RodStats.of(rod);
        if (stats == null) return;

        int x = rightX();
        int w = sideWidth();
        int top = contentTop();
        int h = statsHeight();
        OceanTheme.panel(g, x, top, w, h);
        Layout.drawLeft(g, f_96547_, Component.m_237115_("rig.velvarix.stats"),
                x + 8, top + 7, w - 16, 0xFFE9F1F6);
        // A one-pixel rule under the heading. The stat rows start 5 pixels below it.
        g.m_280509_(x + 8, top + 18, x + w - 8, top + 19, 0xFF0A1017);

        int y = top + 24;
        y = stat(g, x, w, y, "strength", kg(stats.lineStrength()));
        y = stat(g, x, w, y, "luck", signed2(stats.luck()));
        y = stat(g, x, w, y, "quality", signed(stats.qualityBonus()));
        y = stat(g, x, w, y, "reel", factor(stats.reelSpeed()));
        y = stat(g, x, w, y, "window", percent(stats.window()));
        y = stat(g, x, w, y, "bite", factor(stats.biteFactor()));

        // The ready line needs both a rigged rod and bait loaded, and it is drawn just below the
        // panel rather than inside it.
        boolean ready = stats.rigged() && Rig.hasBait(rod);
        Layout.drawLeft(g, f_96547_,
                Component.m_237115_(ready ? "rig.velvarix.ready" : "rig.velvarix.not_ready"),
                x + 8, top + h + 6, w - 16, ready ? 0x74D69A : 0xF0737F);
    }

    /**
     * Returns the next row's y, so the six calls chain down the panel 11 pixels apart.
     */
    private int stat(GuiGraphics g, int x, int w, int y, String id, Component value) {
        Layout.row(g, f_96547_, Component.m_237115_("rig.velvarix.stat." + id),
                value, x + 8, y, w - 16, 0xFF9DB0C0, 0xFFFFFFFF);
        return y + STAT_H;
    }

    /**
     * One slot, as a callout: the slot name, the part in it (tier-coloured),
     * and on tall enough callouts the plain-language effect under it,
     * wrapped to two lines.
     */
    private void drawCallout(GuiGraphics g, ItemStack rod, Slot slot, int mouseX, int mouseY) {
        int x = leftX();
        int y = calloutY(slot);
        int w = sideWidth();
        int h = calloutHeight();
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        boolean active = slot == open;

        ItemStack stack = icon(rod, slot);
        // An empty slot gets a fixed grey-blue tint and the empty flag, instead of a tint taken
        // from an item.
        FCScreenStyle.tierRow(g, x, y, w, h, stack.m_41619_() ? 0x4C6076 : FCScreenStyle.tintOf(stack),
                hovered, active, stack.m_41619_());

        int wellX = x + 7;
        // The 18-pixel well is centred vertically: with h 37, wellY is y + 9.
        int wellY = y + (h - 18) / 2;
        Surface.well(g, wellX, wellY, 18, 18);
        if (!stack.m_41619_()) {
            g.m_280480_(stack, wellX + 1, wellY + 1);
        }
        if (hovered(mouseX, mouseY, x, y, w, h) && !stack.m_41619_()) {
            // The local boolean `hovered` shadows the field, so `this.` is what reaches the
            // tooltip stack. It is set only when the well holds an item.
            this.hovered = stack;
        }

        int textX = wellX + 25;
        // Text starts 25 pixels after the well and stops 8 short of the card's right edge.
        int textW = w - (textX - x) - 8;

        // The three-line layout with the effect needs a height of at least 48, which only a pitch
        // of 53 or more produces.
        if (h >= 48) {
            // Slot name, then the fitted part, then its effect.
            Layout.drawLeft(g, f_96547_, slot.title(), textX, y + 5, textW, 0xFF9DB0C0);
            Layout.drawLeft(g, f_96547_, fitted(rod, slot), textX, y + 15, textW, 0xFFFFFFFF);
            Layout.drawWrapped(g, f_96547_, effect(rod, slot), textX, y + 26,
                    textW, 2, 0xFF8FA6BC);
        } else {
            // The two lines take 19 pixels, so they are centred by offsetting half the spare
            // height.
            int top = y + (h - 19) / 2;
            Layout.drawLeft(g, f_96547_, slot.title(), textX, top, textW, 0xFF9DB0C0);
            Layout.drawLeft(g, f_96547_, fitted(rod, slot), textX, top + 10, textW, 0xFFFFFFFF);
        }
    }

    /** The picker for the open slot. */
    private void drawOptions(GuiGraphics g, ItemStack rod, int mouseX, int mouseY) {
        int x = pickerX();
        int y = pickerY();
        int w = pickerW();
        FCScreenStyle.header(g, f_96547_, open.title(), x, y, w);
        // The 18-pixel header height must match pickerListY, which mouseClicked uses to hit-test
        // the rows.
        y += 18;

        // Refinement has no options, only a hint.
        if (open == Slot.REFINEMENT) {
            List<FormattedCharSequence> lines = f_96547_.m_92923_(
                    Component.m_237115_("rig.velvarix.refine_hint"), w - 12);
            // Ten pixels per wrapped line plus 5 pixels of padding above and below.
            int h = 10 + lines.size() * 10;
            panel(g, x, y, w, h);
            int lineY = y + 5;
            for (FormattedCharSequence line : lines) {
                g.m_280649_(f_96547_, line, x + 6, lineY, 0xFF9DB0C0, false);
                lineY += 10;
            }
            return;
        }

        List<Option> options = optionsFor(open);
        // Shows a single "none carried" panel, and clicks find no rows since the list is empty.
        if (options.isEmpty()) {
            panel(g, x, y, w, 20);
            Layout.drawLeft(g, f_96547_, Component.m_237115_("rig.velvarix.none_carried"),
                    x + 6, y + 6, w - 12, 0xFF9DB0C0);
            return;
        }

        int visible = visibleRows(options.size());
        // Clamping here also limits the wheel handler, which only keeps scroll from going below 0.
        scroll = Layout.clampScroll(scroll, options.size(), visible);
        boolean scrolls = options.size() > visible;
        // Rows shrink by 10 pixels to leave a column for the scroll bar.
        int rowW = w - (scrolls ? 10 : 0);

        for (int i = 0; i < visible && i + scroll < options.size(); i++) {
            Option option = options.get(i + scroll);
            // Rows are 24 apart but each card is 20 high, leaving a 4-pixel gap.
            int rowY = y + 2 + i * ROW_H;
            int cardH = ROW_H - 4;
            boolean hovered = mouseX >= x && mouseX < x + rowW
                    && mouseY >= rowY && mouseY < rowY + cardH;
            boolean current = isCurrent(rod, open, option.stack());
            if (hovered) this.hovered = option.stack();

            // The strip row shares the rows (and the click/scroll code) but
            // gets its own tint.
            int tier = option.strip() ? 0xE2727C : FCScreenStyle.tintOf(option.stack());
            FCScreenStyle.tierRow(g, x, rowY, rowW, cardH, tier, hovered, current, false);
            if (option.strip()) {
                if (!option.stack().m_41619_()) {
                    g.m_280480_(option.stack(), x + 6, rowY + 2);
                }
                Layout.drawLeft(g, f_96547_, Component.m_237115_("rig.velvarix.strip"),
                        x + 28, rowY + 6, rowW - 34, hovered ? 0xFFFFC3C3 : 0xFFE2727C);
            } else {
                g.m_280480_(option.stack(), x + 6, rowY + 2);
                // A stack of more than one shows its count, for example "Name ×3".
                Component name = option.stack().m_41613_() > 1
                        ? Component.m_237113_(String.format(Locale.ROOT, "%s ×%d",
                        option.stack().m_41786_().getString(), option.stack().m_41613_()))
                        : option.stack().m_41786_();
                Layout.drawLeft(g, f_96547_, name, x + 28, rowY + 6, rowW - 34,
                        current ? 0xFFE9F1F6 : 0xFFFFFFFF);
            }
        }

        if (scrolls) {
            // The bar sits 7 pixels in from the right edge and spans the visible rows.
            bar.draw(g, x + w - 7, y + 2, y + 2 + visible * ROW_H,
                    options.size(), visible, scroll);
        }
    }

    private void panel(GuiGraphics g, int x, int y, int w, int h) {
        // Draws a dark one-pixel border, the fill, then a single-pixel accent line along the top.
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF0B1620);
        g.m_280509_(x, y, x + w, y + h, 0xFF0B1E2E);
        g.m_280509_(x, y, x + w, y + 1, 0xFF2790B4);
    }

    private int pickerW() {
        // On the wide layout the picker sits over the stage; otherwise it
        // goes beside the left column.
        if (showStage()) return Math.min(260, stageW());
        // The width is limited to 120 to 178 pixels, out of what f_96543_ leaves beside the left
        // column.
        return Math.min(178, Math.max(120, f_96543_ - leftX() - sideWidth() - 24));
    }

    private int pickerX() {
        // Centred over the stage.
        if (showStage()) return stageX() + (stageW() - pickerW()) / 2;
        // Placed 6 pixels right of the left column, but shifted left if needed so its right edge
        // stays MARGIN inside f_96543_.
        return Math.min(leftX() + sideWidth() + 6, f_96543_ - MARGIN - pickerW());
    }

    private int pickerY() {
        return contentTop();
    }

    /** Where the option rows begin (below the picker's header strip). */
    private int pickerListY() {
        return pickerY() + 18;
    }

    private int visibleRows(int total) {
        // At least one row is shown even on tiny screens. With f_96544_ 300, (252 - 58 - 4) / 24
        // gives 7 rows.
        int room = Math.max(1, (contentBottom() - pickerListY() - 4) / ROW_H);
        return Math.min(total, room);
    }

    /**
     * Stack whose tooltip render draws. It is reset each frame and never null.
     */
    private ItemStack hovered = ItemStack.f_41583_;

    private static boolean hovered(int mouseX, int mouseY, int x, int y, int w, int h) {
        // The left and top edges count as inside, the right and bottom edges do not.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private static Component kg(float value) {
        // Locale.ROOT keeps a dot decimal, so 12.34 becomes "12.3".
        return Component.m_237110_("rig.velvarix.kg",
                String.format(Locale.ROOT, "%.1f", value));
    }

    private static Component percent(float fraction) {
        // A signed whole percent: 0.15 gives "+15%" and -0.1 gives "-10%". The stats panel passes
        // the window itself, so 0.25 reads "+25%".
        return Component.m_237113_(String.format(Locale.ROOT, "%+d%%",
                Math.round(fraction * 100)));
    }

    private static Component factor(float value) {
        // Two decimals after a times sign, so 1.5 reads "×1.50".
        return Component.m_237113_(String.format(Locale.ROOT, "×%.2f", value));
    }

    private static Component signed(int value) {
        // Always signed, so 0 reads "+0".
        return Component.m_237113_(String.format(Locale.ROOT, "%+d", value));
    }

    private static Component signed2(float value) {
        // Signed with two decimals, so 0.5 reads "+0.50".
        return Component.m_237113_(String.format(Locale.ROOT, "%+.2f", value));
    }

    // ═════════════════════════════════════════════════════════════════════
    // Input
    // ═════════════════════════════════════════════════════════════════════

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The super call runs first, so the done button takes its clicks before any screen area
        // does.
        if (super.m_6375_(mouseX, mouseY, button)) return true;

        // A non-zero step means the scroll bar was hit. It is only acted on while a picker is
        // open.
        int step = bar.clicked(mouseX, mouseY);
        if (step != 0 && open != null) {
            // Both optionsFor calls return the same cached list within the tick.
            scroll = Layout.clampScroll(scroll + step, optionsFor(open).size(),
                    visibleRows(optionsFor(open).size()));
            return true;
        }

        // An option row.
        if (open != null && open != Slot.REFINEMENT) {
            List<Option> options = optionsFor(open);
            int x = pickerX();
            int y = pickerListY();
            int w = pickerW();
            int visible = visibleRows(options.size());
            for (int i = 0; i < visible && i + scroll < options.size(); i++) {
                int rowY = y + 2 + i * ROW_H;
                if (mouseX >= x && mouseX < x + w && mouseY >= rowY && mouseY < rowY + ROW_H) {
                    Option picked = options.get(i + scroll);
                    if (picked.strip()) {
                        // The open slot's ordinal picks the part, so C2SStripTackle.Part must list
                        // line, hook, bait and feeder in the same order as Slot.
                        FCNetwork.toServer(new C2SStripTackle(
                                C2SStripTackle.Part.values()[open.ordinal()]));
                    } else {
                        // Only the request is sent. The rod changes when the server applies it,
                        // and the next frame reads the result.
                        FCNetwork.toServer(new C2SFitTackle(picked.inventorySlot()));
                    }
                    return true;
                }
            }
        }

        // A slot: open its picker, or close it.
        for (Slot slot : Slot.values()) {
            int x = leftX();
            int y = calloutY(slot);
            if (mouseX >= x && mouseX < x + sideWidth()
                    && mouseY >= y && mouseY < y + calloutHeight()) {
                // Clicking the open slot's callout closes its picker, and clicking another one
                // switches to it.
                open = open == slot ? null : slot;
                scroll = 0;
                return true;
            }
        }

        // The stage gets the click before it counts as a click-away.
        if (stage.mouseClicked(mouseX, mouseY, stageX(), contentTop(), stageW(), stageH())) {
            return true;
        }

        // Clicking anywhere else closes the picker.
        open = null;
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // A drag the stage claims never reaches the super call.
        if (stage.mouseDragged(mouseX, mouseY)) return true;
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing anywhere ends a drag on the stage.
        stage.mouseReleased();
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (open != null) {
            // With a picker open, the wheel always scrolls the list, and positive delta moves
            // toward the first row. The upper limit is applied by Layout.clampScroll in the next
            // drawOptions.
            scroll = Math.max(0, scroll - (int) Math.signum(delta));
            return true;
        }
        // Over the stage, the wheel goes to the stage.
        if (stage.mouseScrolled(mouseX, mouseY, delta, stageX(), contentTop(), stageW(), stageH())) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_86600_() {
        // Advances OceanBackground's shared state, which renderBehind draws from.
        OceanBackground.tick();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
