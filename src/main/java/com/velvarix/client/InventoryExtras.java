package com.velvarix.client;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.screen.AdminScreen;
import com.velvarix.client.screen.AuctionScreen;
import com.velvarix.client.screen.CharacterScreen;
import com.velvarix.client.screen.ChronicleScreen;
import com.velvarix.client.screen.CurioScreen;
import com.velvarix.client.screen.ExpeditionScreen;
import com.velvarix.client.screen.FCInventoryScreen;
import com.velvarix.client.screen.FCScreenStyle;
import com.velvarix.client.screen.HarbourMapScreen;
import com.velvarix.client.screen.HarbourScreen;
import com.velvarix.client.screen.JournalScreen;
import com.velvarix.client.screen.ProfileScreen;
import com.velvarix.client.screen.RigScreen;
import com.velvarix.client.screen.ShipViewScreen;
import com.velvarix.client.screen.StaffGuideScreen;
import com.velvarix.client.widget.Batch;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.item.FishingRodItem;
import com.velvarix.registry.FCItems;
import com.velvarix.tackle.BaitType;
import com.velvarix.tackle.HookType;
import com.velvarix.tackle.LineType;
import com.velvarix.tackle.Rig;
import com.velvarix.tackle.RodStats;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Extras on the inventory screens:
 *
 * <ul>
 *   <li>a side column of grouped buttons (me / fishing / sea / shop, plus the
 *       tablet and admin or staff) opening flyout menus;</li>
 *   <li>on survival, a "tackle" side panel — carried rod, its rig slots
 *       ({@link RodStats}) and its ready state — a currency strip above the
 *       panel, and the active effects redrawn outside it.</li>
 * </ul>
 *
 * Survival's recipe-book button is removed.
 */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class InventoryExtras {

    private InventoryExtras() {}

    /**
     * Swap vanilla's survival inventory for {@link FCInventoryScreen}.
     *
     * <p>Exact class, not {@code instanceof}: anything deriving from
     * {@link InventoryScreen} keeps its own screen.
     */
    @SubscribeEvent
    public static void onOpening(ScreenEvent.Opening event) {
        Screen opening = event.getNewScreen();
        // Exact class match: anything deriving from InventoryScreen keeps its own screen, as the
        // method comment states.
        if (opening == null || opening.getClass() != InventoryScreen.class) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        event.setNewScreen(new FCInventoryScreen(player));
    }

    // ---- Side menu -------------------------------------------------------
    //
    // Both inventories carry one column of group buttons left of the panel,
    // and vanilla's recipe-book button is removed from survival. The column
    // is grouped (me / fishing / sea / shop) into buttons opening a FLYOUT
    // that paints over the inventory panel.

    /** Both inventories host the group buttons. */
    private static boolean withSideButtons(Screen screen) {
        return screen instanceof InventoryScreen
                || screen instanceof CreativeModeInventoryScreen;
    }

    // ---- Side dispatch groups --------------------------------------------
    //
    // Each group lists its entries in a flyout. A group of ONE is a direct
    // launcher with its label shown as a tooltip instead.

    private record Entry(String key, ItemStack icon, Runnable action) {}

    private record Group(String key, ItemStack icon, List<Entry> entries) {
        /** A one-entry group is a direct launcher; hovering shows its label. */
        boolean direct() {
            return entries.size() == 1;
        }
    }

    /** The groups the side column currently offers. */
    private static List<Group> groups = List.of();

    /**
     * -1 means no flyout is open; otherwise it is an index into groups.
     */
    private static int open = -1;
    private static boolean pinned;
    /** The open flyout's outer rect (x, y, w, h) for paint and click hit-tests. */
    private static int[] flyout;

    private static final int PANEL_OPAQUE = 0xFF090F14;
    private static final float COVER_Z = 150f;

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        if (!withSideButtons(event.getScreen())) return;
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) event.getScreen();

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        Minecraft mc = Minecraft.m_91087_();

        List<Group> list = new ArrayList<>();
        list.add(new Group("group.me", headIcon(player), List.of(
                new Entry("character", headIcon(player), () -> mc.m_91152_(new CharacterScreen())),
                new Entry("profile", new ItemStack(Items.f_42656_),
                        () -> mc.m_91152_(new ProfileScreen(mc.f_91080_))),
                new Entry("skills", new ItemStack(Items.f_42612_),
                        ClientSkills::open))));
        list.add(new Group("group.fishing", new ItemStack(Items.f_42523_), List.of(
                new Entry("journal", new ItemStack(Items.f_42614_),
                        () -> mc.m_91152_(new JournalScreen())),
                new Entry("rig", new ItemStack(Items.f_42523_),
                        () -> mc.m_91152_(new RigScreen())),
                new Entry("craft", new ItemStack(Items.f_41960_),
                        () -> mc.m_91152_(new ExpeditionScreen(mc.f_91080_))),
                new Entry("chronicle", new ItemStack(Items.f_42615_),
                        () -> mc.m_91152_(new ChronicleScreen(mc.f_91080_))))));
        list.add(new Group("group.sea", new ItemStack(Items.f_42453_), List.of(
                new Entry("harbour", new ItemStack(Items.f_42522_),
                        () -> mc.m_91152_(new HarbourScreen())),
                new Entry("map", new ItemStack(Items.f_42573_),
                        () -> mc.m_91152_(new HarbourMapScreen())),
                new Entry("ship", new ItemStack(Items.f_42453_),
                        () -> mc.m_91152_(new ShipViewScreen(null,
                                ShipViewScreen.Mode.OWN))))));
        list.add(new Group("group.shop", new ItemStack(Items.f_42616_), List.of(
                new Entry("fishpass", new ItemStack(Items.f_42686_),
                        ClientFishPass::open),
                new Entry("curio", new ItemStack(FCItems.PET_CASE.get()),
                        () -> mc.m_91152_(new CurioScreen(mc.f_91080_))),
                new Entry("auction", new ItemStack(Items.f_42417_),
                        AuctionScreen::open))));
        list.add(new Group("tablet", new ItemStack(FCItems.TABLET.get()), List.of(
                new Entry("tablet", new ItemStack(FCItems.TABLET.get()),
                        ClientPacketHandler::openTablet))));
        // Server admin is op-gated; other staff get the staff guide instead.
        if (player.m_20310_(2)) {
            list.add(new Group("admin", new ItemStack(Items.f_42116_), List.of(
                    new Entry("admin", new ItemStack(Items.f_42116_),
                            AdminScreen::request))));
        } else if (StaffGuideScreen.staff(
                ClientRanks.get(player.m_20148_()).rank())) {
            list.add(new Group("staff", new ItemStack(Items.f_42116_), List.of(
                    new Entry("staff", new ItemStack(Items.f_42116_),
                            () -> mc.m_91152_(new StaffGuideScreen())))));
        }
        // An immutable copy; button indices refer to positions in this list.
        groups = List.copyOf(list);

        // Reset flyout state — it is screen-relative and must not bleed across.
        open = -1;
        pinned = false;
        flyout = null;

        // Each button's index is its position in groups. reposition and the flyout lookup both
        // rely on that.
        for (int i = 0; i < groups.size(); i++) {
            final Group group = groups.get(i);
            final int index = i;
            GroupButton button = new GroupButton(index,
                    Component.m_237115_("inventory.velvarix." + group.key()),
                    group.icon(), b -> {
                        if (group.direct()) group.entries().get(0).action().run();
                        else {
                            // Click pins the flyout open so it survives the
                            // cursor crossing the gap to its entries.
                            pinned = !pinned || open != index;
                            // When the pin was just dropped, open falls back to -1, so a second
                            // click on the same button closes the flyout.
                            open = pinned ? index : -1;
                        }
                    });
            reposition(screen, button);
            // A one-entry group never opens a flyout, so its label is shown as a tooltip instead.
            if (group.direct()) button.m_257544_(Tooltip.m_257550_(button.m_6035_()));
            event.addListener(button);
        }

        // Survival's recipe-book button comes off.
        if (screen instanceof InventoryScreen survival) {
            removeRecipeBook(event, survival);
        }
    }

    /** Remove vanilla's recipe-book button: every ImageButton among the screen's listeners. */
    private static void removeRecipeBook(ScreenEvent.Init.Post event, InventoryScreen screen) {
        // Snapshot first: removal mutates the list it is walking.
        for (GuiEventListener child : List.copyOf(screen.m_6702_())) {
            if (child instanceof ImageButton book) {
                event.removeListener(book);
            }
        }
    }

    @SubscribeEvent
    public static void onRenderPre(ScreenEvent.Render.Pre event) {
        if (!withSideButtons(event.getScreen())) return;
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) event.getScreen();
        // Buttons are repositioned every frame so they track getGuiLeft and getGuiTop if those
        // change after init.
        for (var child : screen.m_6702_()) {
            if (child instanceof GroupButton button) reposition(screen, button);
        }
    }

    private static void reposition(AbstractContainerScreen<?> screen, GroupButton button) {
        // The column's right edge sits GAP pixels left of the panel.
        button.m_252865_(screen.getGuiLeft() - BUTTON - GAP);
        // Example: index 2 sits at top + 4 + 2 * 22 = top + 48; the column steps 20px buttons with
        // 2px between.
        button.m_253211_(screen.getGuiTop() + 4 + button.index * (BUTTON + 2));
    }

    /**
     * Paint the flyout after the screen, lifted in z so it covers the
     * inventory panel and its slot items.
     */
    @SubscribeEvent
    public static void onRenderFlyout(ScreenEvent.Render.Post event) {
        if (!withSideButtons(event.getScreen()) || groups.isEmpty()) return;
        Screen screen = event.getScreen();
        int mx = event.getMouseX();
        int my = event.getMouseY();

        // Index the group buttons and resolve hover from the raw mouse position.
        GroupButton hovered = null;
        GroupButton[] buttons = new GroupButton[groups.size()];
        for (var child : screen.m_6702_()) {
            // The index check skips any group button whose index is outside the current groups
            // list. Those buttons are left out of the lookup.
            if (child instanceof GroupButton button && button.index < buttons.length) {
                buttons[button.index] = button;
                if (button.m_5953_(mx, my)) hovered = button;
            }
        }

        // One flyout at a time. Hovering a group button opens that group
        // (dropping a pin on another); otherwise the flyout stays open while
        // pinned or under the cursor.
        if (hovered != null && !groups.get(hovered.index).direct()) {
            // Hovering a different group moves the flyout there and releases the pin, so a pin
            // never holds a group that is no longer shown.
            if (open != hovered.index) pinned = false;
            open = hovered.index;
        } else if (!pinned && !overFlyout(mx, my)) {
            open = -1;
        }

        // Cleared every frame and only set again by drawFlyout, so a closed flyout leaves no stale
        // rect for overFlyout, rowAt or onClick to hit.
        flyout = null;
        // A group with no button found on screen draws nothing, even when open names it.
        if (open < 0 || open >= buttons.length || buttons[open] == null) return;
        drawFlyout(event.getGuiGraphics(), Minecraft.m_91087_(),
                screen, buttons[open], groups.get(open), mx, my);
    }

    private static boolean overFlyout(double mx, double my) {
        int[] f = flyout;
        // The hit area reaches GAP + 1 pixels past the right edge, covering the gap between a
        // left-opening flyout and its button. Example: x 100, w 80 hits up to x 182.
        return f != null && mx >= f[0] && mx < f[0] + f[2] + GAP + 1
                && my >= f[1] && my < f[1] + f[3];
    }

    /** The flyout row under the cursor, or -1. */
    private static int rowAt(double mx, double my) {
        int[] f = flyout;
        if (f == null || mx < f[0] || mx >= f[0] + f[2]) return -1;
        // floor rather than a cast, so a cursor just above the first row yields -1 instead of
        // truncating to row 0. Example with HEAD_H 14 and ROW_H 20: my = y + 39 gives floor(25 /
        // 20) = row 1.
        int row = (int) Math.floor((my - f[1] - HEAD_H) / ROW_H);
        // The row must also exist in the open group, so a rect left over from a larger group can
        // never index past its entries.
        return my >= f[1] + HEAD_H && row >= 0 && open >= 0 && open < groups.size()
                && row < groups.get(open).entries().size() ? row : -1;
    }

    private static void drawFlyout(GuiGraphics g, Minecraft mc, Screen screen,
                                   GroupButton button, Group group, int mx, int my) {
        Font font = mc.f_91062_;
        Component head = Component.m_237115_("inventory.velvarix." + group.key());

        int textW = font.m_92852_(head);
        for (Entry entry : group.entries()) {
            textW = Math.max(textW,
                    font.m_92852_(Component.m_237115_("inventory.velvarix." + entry.key())));
        }
        // 26 covers the icon inset 4, the 16px icon and a 6px gap before the text. The 8 is the
        // right margin.
        int w = 26 + textW + 8;
        // Example: a three-entry group is 14 + 3 * 20 + 3 = 77 px tall.
        int h = HEAD_H + group.entries().size() * ROW_H + 3;
        int x = button.m_252754_() - GAP - w;
        // Falls back to opening on the right of the button when the left side would start within
        // 2px of the screen edge.
        if (x < 2) x = button.m_252754_() + BUTTON + GAP; // no room on the left: open to the right
        // Head aligned with the button, then clamped to stay at least 2px inside the top and
        // bottom of the screen.
        int y = Math.max(2, Math.min(button.m_252907_() - HEAD_H,
                screen.f_96544_ - h - 2));
        // Recorded for the hit-tests in onClick and on the next frame. It must be set before rowAt
        // below, which reads it.
        flyout = new int[] {x, y, w, h};

        int hover = rowAt(mx, my);

        // Above every slot item, so a stack can never show through the panel.
        g.m_280168_().m_85836_();
        // Lifted to z 400, above the slot items, so a stack never shows through the panel. The
        // matching pop at the end must stay paired with this push.
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        int fx = x, fy = y;
        g.m_286007_(() -> {
            g.m_280509_(fx, fy, fx + w, fy + h, 0xFF0A1017);
            g.m_280509_(fx + 1, fy + 1, fx + w - 1, fy + h - 1, 0xF20C141C);
            g.m_280509_(fx + 1, fy + 1, fx + w - 1, fy + 2, 0x33FFFFFF);
            g.m_280509_(fx + w - 2, fy + 3, fx + w - 1, fy + h - 3, 0xFF6FD0DD);
            g.m_280509_(fx + PAD - 2, fy + HEAD_H - 2, fx + w - PAD, fy + HEAD_H - 1, 0x40E9F1F6);
        });
        g.m_280614_(font, head, x + PAD - 1, y + 3, 0xFF6FD0DD, false);
        for (int i = 0; i < group.entries().size(); i++) {
            Entry entry = group.entries().get(i);
            int ry = y + HEAD_H + i * ROW_H;
            if (i == hover) g.m_280509_(x + 2, ry, x + w - 3, ry + ROW_H, 0xFF1B4B6E);
            icon(g, entry.icon(), x + 4, ry + 2);
            g.m_280614_(font, Component.m_237115_("inventory.velvarix." + entry.key()),
                    x + 4 + 16 + 6, ry + 6, i == hover ? 0xFFFFFFFF : 0xFFE9F1F6, false);
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Clicks while a flyout is open: an entry runs and closes the menu, a
     * click on the flyout is swallowed, a click elsewhere closes it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
        // Priority HIGH and cancelling let an entry click be consumed before the screen or the
        // widgets underneath handle it.
        if (!withSideButtons(event.getScreen()) || open < 0 || flyout == null) return;
        double mx = event.getMouseX();
        double my = event.getMouseY();
        int row = rowAt(mx, my);
        if (row >= 0) {
            Runnable action = groups.get(open).entries().get(row).action();
            Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_263171_(
                            SoundEvents.f_12490_, 1.0f));
            // State is cleared before the action runs. The action may open another screen, and a
            // later Init also resets this state.
            open = -1;
            pinned = false;
            flyout = null;
            action.run();
            event.setCanceled(true); // the button underneath is not to be hit
        } else if (overFlyout(mx, my)) {
            event.setCanceled(true); // a click on the flyout never falls through
        } else {
            // A click on another group button is handled by that button;
            // anywhere else the flyout closes.
            boolean onButton = false;
            // Group buttons are checked so that clicking one leaves its own OnPress to toggle or
            // switch the flyout, instead of closing it here first.
            for (var child : event.getScreen().m_6702_()) {
                if (child instanceof GroupButton button && button.m_5953_(mx, my)) onButton = true;
            }
            if (!onButton) {
                pinned = false;
                open = -1;
            }
        }
    }

    /** Player heads draw as the player's face; anything else as an item. */
    private static void icon(GuiGraphics g, ItemStack stack, int x, int y) {
        if (stack.m_150930_(Items.f_42680_)) {
            // The 12px face is inset 2px so it centres in the 16px icon cell.
            PlayerFaceRenderer.m_280354_(
                    g, ClientSkins.self(), x + 2, y + 2, 12);
        } else {
            g.m_280480_(stack, x, y);
        }
    }

    /** A player head carrying the player's own profile. */
    private static ItemStack headIcon(Player player) {
        ItemStack head = new ItemStack(Items.f_42680_);
        GameProfile profile = player.m_36316_();
        // Without a profile the head stays a plain player head with no owner tag.
        if (profile != null) {
            head.m_41784_().m_128365_("SkullOwner",
                    NbtUtils.m_129230_(
                            new CompoundTag(), profile));
        }
        return head;
    }

    /**
     * A side-column button for one group: a framed dark square with the
     * group's icon, lit while hovered, keyboard-focused or open.
     */
    private static final class GroupButton extends Button {
        private final ItemStack icon;
        private final int index;

        private GroupButton(int index, Component name, ItemStack icon, Button.OnPress action) {
            super(0, 0, BUTTON, BUTTON, name, action, Button.f_252438_);
            this.icon = icon;
            this.index = index;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean over = m_274382_() || open == index
                    || Ink.keyboardFocus() && m_93696_();
            int x = m_252754_(), y = m_252907_(), w = f_93618_, h = f_93619_;
            g.m_286007_(() -> {
                g.m_280509_(x, y, x + w, y + h, 0xFF0A1017);
                g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, over ? 0xFF1B4B6E : 0xF00E2437);
                g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, 0x33FFFFFF);
                g.m_280509_(x + 1, y + 1, x + 2, y + h - 1, 0x22FFFFFF); // light edge, top-left
                g.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x55000000); // shadow, bottom-right
                g.m_280509_(x + w - 2, y + 1, x + w - 1, y + h - 1, 0x44000000);
                g.m_280509_(x + w - 1, y + 3, x + w, y + h - 3, over ? 0xFF6FD0DD : 0xFF2E93AC);
            });
            // The icon lifts a pixel while the button is lit.
            int lift = over ? 1 : 0;
            if (!icon.m_41619_()) {
                // Centred in the button: (20 - 16) / 2 = 2px inset each way, raised by lift while
                // lit.
                icon(g, this.icon, x + (w - 16) / 2, y + (h - 16) / 2 - lift);
            }
        }
    }

    // ---- Side panel -------------------------------------------------------

    /** Side-column and tackle-panel metrics. */
    private static final int BUTTON = 20, GAP = 2;                 // 20px buttons, 2px apart
    private static final int STRIP_H = 15, CARD_W = 150, CARD_MIN_W = 72, PAD = 6;
    private static final int HEAD_Y = 5, RULE_Y = 16, NAME_Y = 21;
    private static final int RIG_Y = 36, RIG_STRIDE = 22;          // rig rows at 0 / 22 / 44
    private static final int STRIP_H2 = 20;                        // ready lamp height
    private static final int ROW_H = BUTTON, HEAD_H = 14;

    /**
     * Survival only: the tackle panel, the effects, and a currency strip
     * above the panel with coins, pearls and the player's name.
     */
    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;
        GuiGraphics g = event.getGuiGraphics();
        Minecraft mc = Minecraft.m_91087_();

        drawTacklePanel(g, mc, screen);
        drawEffects(g, mc, screen);

        PlayerProgress progress =
                ClientProgress.get();
        if (progress == null) return;

        int x = screen.getGuiLeft(), w = screen.getXSize();
        // The strip is 15px tall and sits 2px above the panel.
        int y = screen.getGuiTop() - 15 - 2;

        g.m_280509_(x, y, x + w, y + 15, 0xE00C1826);
        g.m_280509_(x, y, x + w, y + 1, 0xFF060D16);
        g.m_280509_(x, y + 15 - 1, x + w, y + 15, 0xFF060D16);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, 0x26FFFFFF);
        Icons.coin(g, x + 6, y + 4);
        Component coins = Component.m_237113_(number(progress.coins()));
        Component pearls = Component.m_237113_(number(progress.premium()));
        g.m_280614_(mc.f_91062_, coins, x + 6 + 11, y + 4, 0xFFF5C542, false);
        // Pearls start 10px after the coin text. The 11 accounts for the coin icon and its gap.
        int px = x + 6 + 11 + mc.f_91062_.m_92852_(coins) + 10;
        Icons.pearl(g, px, y + 4);
        g.m_280614_(mc.f_91062_, pearls, px + 11, y + 4, 0xFFE58CFF, false);
        if (mc.f_91074_ != null) {
            // The player's name, right-aligned in whatever room is left.
            int right = x + w - 6;
            // Whatever is left right of the pearl text, minus a 10px gap. The name is only drawn
            // when more than 24px remain.
            int room = right - (px + 11 + mc.f_91062_.m_92852_(pearls) + 10);
            if (room > 24) Layout.drawRight(g, mc.f_91062_, Component.m_237113_(mc.f_91074_.m_36316_().getName()),
                    right, y + 4, room, 0xFF6FD0DD);
        }
    }

    /** Vanilla's effect list is suppressed on survival; {@link #drawEffects} draws it instead. */
    @SubscribeEvent
    public static void onEffects(ScreenEvent.RenderInventoryMobEffects event) {
        if (!(event.getScreen() instanceof InventoryScreen)) return;
        event.setCanceled(true);
    }

    /**
     * The active effects as chips below the panel, or in a column left of the
     * side buttons when there is no room below.
     *
     * <p>Nothing is laid out when nothing is active.
     */
    private static void drawEffects(GuiGraphics g,
                                    Minecraft mc, InventoryScreen screen) {
        if (mc.f_91074_ == null) return;
        Collection<MobEffectInstance> effects =
                mc.f_91074_.m_21220_();
        if (effects.isEmpty()) return;
        // A chip slot is 56px. Chips step 58px horizontally, cell + 38, leaving 2px between the
        // 56px chips drawn below.
        int cell = 20, chip = cell + 16 + 16 + 4;
        int x = screen.getGuiLeft(), y = screen.getGuiTop() + screen.getYSize() + 3 + STRIP_H + 3;
        // No room below the panel: stack them in a column left of the side buttons.
        boolean wrap = y + cell > screen.f_96544_ - 2;
        if (wrap) {
            // The column sits left of the side buttons, clamped to 2px from the screen edge.
            x = Math.max(2, screen.getGuiLeft() - BUTTON - GAP - 2 - chip);
            y = screen.getGuiTop() + 4;
        }
        int i = 0;
        for (MobEffectInstance effect : effects) {
            // Skipped effects do not advance i, so they leave no gap among the drawn chips.
            if (!effect.m_19575_()) continue;
            int cx = wrap ? x : x + i * (cell + 38);
            int cy = wrap ? y + i * (cell + 2) : y;
            // Too wide for one row: three chips to a row.
            if (!wrap && cx + chip > screen.f_96543_ - 2) {
                cx = x + (i % 3) * (cell + 38);
                cy = y + (i / 3) * (cell + 2);
            }
            g.m_280509_(cx, cy, cx + cell + 36, cy + cell, 0xC00C1826); // panel-coloured chip
            TextureAtlasSprite sprite =
                    mc.m_91306_().m_118732_(effect.m_19544_());
            g.m_280159_(cx + 1, cy + 1, 0, 18, 18, sprite);
            Component time = formatDuration(effect);
            Layout.drawLeft(g, mc.f_91062_, time, cx + cell + 2, cy + 6, 34, 0xFF9DB0C0);
            i++;
        }
    }

    private static Component formatDuration(
            MobEffectInstance effect) {
        if (effect.m_267577_()) return Component.m_237113_("-");
        // Ticks divided by 20 give seconds; integer division floors. Example: 1250 ticks → 62 s →
        // shown as 1 minute.
        int seconds = effect.m_19557_() / 20;
        return seconds >= 60 ? Component.m_237110_("unit.velvarix.minutes", seconds / 60)
                : Component.m_237110_("unit.velvarix.seconds", seconds);
    }

    private static void drawTacklePanel(GuiGraphics g,
                                        Minecraft mc, InventoryScreen screen) {
        if (mc.f_91074_ == null) return;
        int left = screen.getGuiLeft() + screen.getXSize()
                + (screen instanceof FCInventoryScreen fc ? fc.stripRoom() : 0);
        int space = screen.f_96543_ - left - 4;
        // The panel must at least fit its heading.
        int minimum = Math.max(CARD_MIN_W, mc.f_91062_.m_92852_(Component.m_237115_(
                "inventory.velvarix.tackle")) + PAD * 2 + 4);
        // Below the minimum the panel is skipped entirely rather than drawn clipped.
        if (space < minimum) return;         // no room: nothing, never something clipped
        // Width is at most CARD_W, or the space available if smaller, but never under the minimum.
        int w = Math.max(minimum, Math.min(CARD_W, space));
        int x = left + 2;
        int y = screen.getGuiTop();
        int h = screen.getYSize();

        FCScreenStyle.panel(g, x, y, w, h);

        int inner = w - PAD * 2;
        Layout.drawLeft(g, mc.f_91062_, Component.m_237115_("inventory.velvarix.tackle"),
                x + PAD, y + HEAD_Y, inner, 0xFF6FD0DD);
        g.m_280509_(x + PAD, y + RULE_Y, x + w - PAD, y + RULE_Y + 1, 0x40000000);
        g.m_280509_(x + PAD, y + RULE_Y + 1, x + w - PAD, y + RULE_Y + 2, 0x28FFFFFF);

        drawTackle(g, mc, x, y, w, h, inner);
    }

    /** The carried rod, its rig slots and the ready lamp; a hint when no rod is carried. */
    private static void drawTackle(GuiGraphics g, Minecraft mc,
                                   int x, int y, int w, int h, int inner) {
        ItemStack rod = carriedRod(mc);
        int bad = 0xF0737F;
        if (rod.m_41619_()) {
            Layout.drawWrapped(g, mc.f_91062_, Component.m_237115_("inventory.velvarix.no_rod"),
                    x + PAD, y + NAME_Y, inner, 2, 0xFFE9F1F6);
            Layout.drawWrapped(g, mc.f_91062_, Component.m_237115_("inventory.velvarix.no_rod_hint"),
                    x + PAD, y + RIG_Y, inner, 4, 0xFF9DB0C0);
            lamp(g, mc, x, y, w, h, false, bad);
            return;
        }

        // The rod name wraps to at most two lines; the rig rows drop by the
        // extra line rather than collide with it.
        int nameLines = Math.min(2, Math.max(1, mc.f_91062_.m_92923_(rod.m_41786_(), inner).size()));
        Layout.drawWrapped(g, mc.f_91062_, rod.m_41786_(), x + PAD, y + NAME_Y + 2,
                inner, 2, 0xFFE9F1F6);
        int shift = (nameLines - 1) * 10;

        RodStats stats = RodStats.of(rod);
        // A rod without stats still gets a not-ready lamp, but no rig rows.
        if (stats == null) {                 // no stats: show it as not ready
            lamp(g, mc, x, y, w, h, false, bad);
            return;
        }

        boolean baited = Rig.hasBait(rod);
        // Ready needs both a rigged rod and bait; either alone shows not ready.
        boolean ready = stats.rigged() && baited;
        boolean noLine = stats.line() == LineType.NONE;

        rigEntry(g, mc, x + PAD, y + shift + RIG_Y, inner, "rig.velvarix.label.line",
                noLine ? Component.m_237115_("rig.velvarix.empty.line")
                : Component.m_237115_(stats.line().translationKey())
                .m_7220_(FishingRodItem.wearNote(Rig.lineWear(rod))),
                noLine ? bad : 0xFFE9F1F6);

        boolean noHook = stats.hook() == HookType.NONE;
        rigEntry(g, mc, x + PAD, y + shift + RIG_Y + RIG_STRIDE, inner, "rig.velvarix.label.hook",
                noHook ? Component.m_237115_("rig.velvarix.empty.hook")
                : Component.m_237115_(stats.hook().translationKey())
                .m_7220_(FishingRodItem.wearNote(Rig.hookWear(rod))),
                noHook ? bad : 0xFFE9F1F6);

        // Both bait keys receive the same three arguments: bait name, count and capacity.
        rigEntry(g, mc, x + PAD, y + shift + RIG_Y + 2 * RIG_STRIDE, inner, "rig.velvarix.label.bait",
                Component.m_237110_(stats.bait() == BaitType.NONE
                                ? "rig.velvarix.empty.bait" : "rig.velvarix.bait_count",
                        Component.m_237115_(stats.bait().translationKey()),
                        Rig.baitCount(rod), Rig.baitCapacity(rod)),
                baited ? 0xFFE9F1F6 : bad);

        // The ready lamp, fixed to the panel's bottom edge.
        lamp(g, mc, x, y, w, h, ready, bad);
    }

    /** A label line above its value, fitted to the width. */
    private static void rigEntry(GuiGraphics g, Minecraft mc,
                                 int x, int y, int width, String labelKey, Component value, int colour) {
        Layout.drawLeft(g, mc.f_91062_, Component.m_237115_(labelKey), x, y, width, 0xFF9DB0C0);
        Layout.drawFittedLeft(g, mc.f_91062_, value, x, y + 10, width, colour);
    }

    /** The ready lamp: a tinted 20px strip at the panel's foot with a solid left edge. */
    private static void lamp(GuiGraphics g, Minecraft mc,
                             int x, int y, int w, int h, boolean ready, int bad) {
        int tone = ready ? 0xFF6FC98A : 0xFFE2727C;
        // The lamp's bottom sits PAD above the panel foot: top = y + h - 26.
        int top = y + h - STRIP_H2 - PAD;
        int left = x + PAD, right = x + w - PAD;
        Batch.draw(g, () -> {
            // The tone's RGB is kept with the alpha replaced: 0x22 for the fill and 0x99 for the
            // top line.
            g.m_280509_(left, top, right, top + STRIP_H2, tone & 0x00FFFFFF | 0x22000000);
            g.m_280509_(left, top, right, top + 1, tone & 0x00FFFFFF | 0x99000000);
            g.m_280509_(left, top, left + 2, top + STRIP_H2, tone);
        });
        Layout.drawFitted(g, mc.f_91062_, Component.m_237115_(ready ? "rig.velvarix.ready" : "rig.velvarix.not_ready"),
                left + 5, top, right - left - 8, STRIP_H2, ready ? 0x74D69A : bad);
    }

    /** The first fishing rod anywhere in the player's inventory. */
    private static ItemStack carriedRod(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        // An empty stack rather than null, so callers test emptiness only.
        if (player == null) return ItemStack.f_41583_;
        // Slots are scanned in index order; the first FishingRodItem wins, wherever it is.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack candidate = player.m_150109_().m_8020_(slot);
            if (candidate.m_41720_() instanceof FishingRodItem) return candidate;
        }
        return ItemStack.f_41583_;
    }

    /** Plain below 10,000, compact from there on. */
    private static String number(long value) {
        // Example: 9999 prints as is; 10000 and above go through Units.compact.
        return value < 10_000L ? String.valueOf(value)
                : Units.compact(value).getString();
    }
}
