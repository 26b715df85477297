package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * A confirmation sheet drawn over its parent screen: title, a heading naming what is agreed,
 * optional detail, the icon when there is one, the price or a choice of coins or pearls,
 * and Cancel / confirm buttons.
 */
@OnlyIn(Dist.CLIENT)
public class ConfirmScreen extends Screen implements ScreenTrail.OwnEscape, ScreenTrail.OwnBack {
    private static final int PANEL_W = 280, PAD = 12, BUTTON_H = 20, LINE = 11;
    private static final float LIFT = 400;

    private final Screen parent;
    private final Component heading;
    private final List<Component> body;
    private final ItemStack icon;
    private final Component price;
    private final int priceColour;
    private final Runnable onConfirm;
    private Component yesLabel = Component.m_237115_("confirm.velvarix.yes");
    /** Either-or pay options, in coins and pearls; both <em>0</em> means a single price. */
    private final long coinsOption, pearlsOption;
    private boolean pickPearls;
    private OceanButton coinsChip, pearlsChip;

    private final List<FormattedCharSequence> wrapped = new ArrayList<>();
    private long costCoins, costPearls;
    private int panelX, panelY, panelH;
    private OceanButton yes;

    private ConfirmScreen(Screen parent, Component title, Component heading, List<Component> body, ItemStack icon,
                          Component price, int priceColour, Runnable onConfirm) {
        super(title);
        this.parent = parent;
        this.heading = heading;
        this.body = List.copyOf(body);
        this.icon = icon == null ? ItemStack.f_41583_ : icon;
        this.price = price;
        this.priceColour = priceColour;
        this.onConfirm = onConfirm;
        this.coinsOption = this.pearlsOption = 0;
    }

    /** Open a sheet that charges pearls when a pearl price is given, otherwise coins. */
    public static void purchase(Screen parent, Component what, List<Component> detail, ItemStack icon,
                                long coins, long pearls, Runnable onConfirm) {
        purchase(parent, what, detail, icon, coins, pearls, Component.m_237115_("confirm.velvarix.yes"), onConfirm);
    }

    /** The same sheet with a custom label on the confirm button. */
    public static void purchase(Screen parent, Component what, List<Component> detail, ItemStack icon,
                                long coins, long pearls, Component yes, Runnable onConfirm) {
        // Pearls win whenever a pearl price is positive, so passing both charges pearls only.
        boolean inPearls = pearls > 0;
        Component price = inPearls
                ? Component.m_237110_("gui.velvarix.pearls", pearls)
                : Component.m_237110_("gui.velvarix.coins", coins);
        ConfirmScreen screen = new ConfirmScreen(parent, Component.m_237115_("confirm.velvarix.title"),
                what, detail, icon, price, inPearls ? 0xE58CFF : 0xF5C542, onConfirm);
        screen.yesLabel = yes;
        // A negative coin price is treated as free, so lacking() never asks for coins.
        screen.costCoins = inPearls ? 0 : Math.max(0, coins);
        screen.costPearls = inPearls ? pearls : 0;
        Minecraft.m_91087_().m_91152_(screen);
    }

    /** A sheet offering to pay in coins or in pearls; the callback is told whether pearls were picked. */
    private ConfirmScreen(Screen parent, Component title, Component heading, List<Component> body, ItemStack icon,
                          long costCoins, long costPearls, Consumer<Boolean> onConfirmEither) {
        super(title);
        this.parent = parent;
        this.heading = heading;
        this.body = List.copyOf(body);
        this.icon = icon == null ? ItemStack.f_41583_ : icon;
        this.price = Component.m_237119_();
        this.priceColour = 0xF5C542;
        // Reads pickPearls when confirmed, not when built, so the chip chosen last is reported.
        this.onConfirm = () -> onConfirmEither.accept(pickPearls);
        this.coinsOption = costCoins;
        this.pearlsOption = costPearls;
        this.pickPearls = false;
    }

    /** A sheet that offers both ways to pay; <em>onConfirm</em> is told whether it bought with pearls. */
    public static void purchaseEither(Screen parent, Component what, List<Component> detail, ItemStack icon,
                                      long coins, long pearls, Consumer<Boolean> onConfirm) {
        if (coins <= 0 || pearls <= 0) {
            // Only one currency is priced, so fall back to a single-price sheet; the callback
            // reports pearls when the coin price is zero or below.
            purchase(parent, what, detail, icon, coins, pearls, () -> onConfirm.accept(coins <= 0));
            return;
        }
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(parent, Component.m_237115_("confirm.velvarix.title"),
                what, detail, icon, coins, pearls, onConfirm));
    }

    /**
     * Both options must be positive; the single-price constructor sets both to 0, so those sheets
     * never show the chips.
     */
    private boolean either() { return coinsOption > 0 && pearlsOption > 0; }

    /** Open a sheet that asks nothing of you beyond OK — for actions with no price to charge. */
    public static void ask(Screen parent, Component what, List<Component> detail, Runnable onConfirm) {
        ask(parent, what, detail, Component.m_237115_("confirm.velvarix.ok"), onConfirm);
    }

    /** The same sheet with a custom label on the confirm button. */
    public static void ask(Screen parent, Component what, List<Component> detail, Component yes, Runnable onConfirm) {
        ConfirmScreen screen = new ConfirmScreen(parent, Component.m_237115_("confirm.velvarix.title_action"),
                what, detail, ItemStack.f_41583_, (Component) null, 0, onConfirm);
        screen.yesLabel = yes;
        Minecraft.m_91087_().m_91152_(screen);
    }

    private int inner() { return PANEL_W - PAD * 2; }

    @Override protected void m_7856_() {
        wrapped.clear();
        for (Component line : body) wrapped.addAll(f_96547_.m_92923_(line, inner()));
        // With an icon the heading takes at least two rows, so the 16-pixel icon beside it fits in
        // the frame height.
        int headRows = Math.max(icon.m_41619_() ? 1 : 2, f_96547_.m_92923_(heading, headingRoom()).size());
        // title + head + price + rules/breathing room + button row = the frame, beyond the body lines.
        int fixed = 12 + 15 + headRows * LINE + 4
                + (price == null ? 0 : LINE + 4) + (either() ? 28 : 0) + 8 + BUTTON_H + PAD;
        // At least one body line is kept even on a very short window; extra wrapped lines are cut
        // from the end.
        int room = Math.max(1, (f_96544_ - 16 - fixed) / LINE);
        while (wrapped.size() > room) wrapped.remove(wrapped.size() - 1);
        panelH = fixed + wrapped.size() * LINE;
        panelX = (f_96543_ - PANEL_W) / 2;
        panelY = Logo.fitTop(f_96544_, panelH);

        int half = (inner() - 8) / 2;
        int buttonY = panelY + panelH - PAD - BUTTON_H;
        if (either()) {
            // The coin/pearl choice sits just above the buttons.
            int chipY = buttonY - 8 - BUTTON_H;
            var progress = ClientProgress.get();
            coinsChip = m_142416_(new OceanButton(panelX + PAD, chipY, half, BUTTON_H,
                            Component.m_237110_("confirm.velvarix.pay_coins", Units.grouped(coinsOption)),
                            b -> pickPearls = false).noIcon().tinted(0xFFF5C542).textColour(0xFFF5C542));
            pearlsChip = m_142416_(new OceanButton(panelX + PAD + half + 8, chipY, half, BUTTON_H,
                            Component.m_237110_("confirm.velvarix.pay_pearls", Units.grouped(pearlsOption)),
                            b -> pickPearls = true).noIcon().tinted(0xFFE58CFF).textColour(0xFFE58CFF));
            // Each chip dims on its own when its purse can't cover the price.
            boolean coinsOk = progress == null || progress.coins() >= coinsOption;
            boolean pearlsOk = progress == null || progress.premium() >= pearlsOption;
            if (!coinsOk) coinsChip.textColour(0xFF6C7F91);
            if (!pearlsOk) pearlsChip.textColour(0xFF6C7F91);
            // Default to what you can afford — pearls when the coins run short.
            if (!coinsOk && pearlsOk) pickPearls = true;
        }
        m_142416_(new OceanButton(panelX + PAD, buttonY, half, BUTTON_H, Component.m_237115_("gui.cancel"), b -> back())
                .danger());
        yes = m_142416_(new OceanButton(panelX + PAD + half + 8, buttonY, half, BUTTON_H, yesLabel, b -> confirm())
                .noIcon().tinted(0xFF6FD0DD).outlined());
    }

    /** What you are short of, in the currency being paid — 0 means you can afford it. */
    private long lacking() {
        var progress = ClientProgress.get();
        // Without progress nothing can be checked, so confirm goes through and the server side
        // must judge the price.
        if (progress == null) return 0;
        if (either())
            return pickPearls ? Math.max(0, pearlsOption - progress.premium())
                    : Math.max(0, coinsOption - progress.coins());
        if (costPearls > 0) return Math.max(0, costPearls - progress.premium());
        if (costCoins > 0) return Math.max(0, costCoins - progress.coins());
        return 0;
    }

    /** Whether the currency being paid is pearls. */
    private boolean lackingPearls() {
        return either() ? pickPearls : costPearls > 0;
    }

    private void confirm() {
        long missing = lacking();
        // Confirm does nothing but refuse while short, so the callback only runs once the chosen
        // currency covers the cost.
        if (missing > 0) {
            // Say what you are short of, and stay on the sheet.
            if (lackingPearls()) yes.refuse(Component.m_237110_("gui.velvarix.need_pearls", Units.grouped(missing)));
            else yes.refuseCoins(missing);
            return;
        }
        // The callback runs before returning to the parent, so anything it opens is replaced by
        // the parent afterwards.
        onConfirm.run();
        back();
    }

    private int headingRoom() { return inner() - (icon.m_41619_() ? 0 : 22); }

    private void back() { Minecraft.m_91087_().m_91152_(parent); }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The parent is drawn first under a dimming layer; passing -1, -1 keeps its widgets from
        // showing hover.
        if (parent != null) parent.m_88315_(g, -1, -1, partialTick);  // mouse off-screen so the parent shows no hover

        g.m_280168_().m_85836_();
        // Everything, widgets included, is lifted in z so it draws above the parent's items and
        // tooltips; the pop at the end must stay after super.
        g.m_280168_().m_252880_(0, 0, LIFT);
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xF2050810);
        Surface.shadow(g, panelX, panelY, PANEL_W, panelH, 4);
        Surface.panel(g, panelX, panelY, PANEL_W, panelH);
        Logo.crown(g, panelX + PANEL_W / 2, panelY);
        Surface.keyline(g, panelX - 1, panelY - 1, PANEL_W + 2, panelH + 2, Ink.alpha(0xFF6FD0DD, 0.35f));
        g.m_280509_(panelX + 1, panelY + 1, panelX + PANEL_W - 1, panelY + 2, Ink.alpha(0xFF6FD0DD, 0.55f));

        int x = panelX + PAD, inner = inner(), y = panelY + PAD;
        Layout.tracked(g, this.f_96547_, this.f_96539_, x, y, inner, 0x6FD0DD, 1);
        y += 11;
        Surface.rule(g, x, y - 2, inner);
        y += 4;

        if (!icon.m_41619_()) {
            Surface.slot(g, x, y);
            g.m_280480_(icon, x, y);
        }
        int headX = x + (icon.m_41619_() ? 0 : 22);
        for (FormattedCharSequence line : f_96547_.m_92923_(heading, headingRoom())) {
            g.m_280649_(this.f_96547_, line, headX, y, 0xE9F1F6, false);
            y += 11;
        }
        // The body starts below the icon even when the heading wraps to one line, keeping the icon
        // clear of the detail text.
        if (!icon.m_41619_()) y = Math.max(y, panelY + PAD + 11 + 4 + 20);

        y += 4;
        for (FormattedCharSequence line : wrapped) {
            g.m_280649_(this.f_96547_, line, x, y, 0x9DB0C0, false);
            y += 11;
        }

        if (either()) {
            // Either/or: name what is chosen.
            y += 4;
            Surface.rule(g, x, y - 2, inner);
            Component label = Component.m_237115_("confirm.velvarix.pay_with");
            Component picked = pickPearls
                    ? Component.m_237110_("gui.velvarix.pearls", pearlsOption)
                    : Component.m_237110_("gui.velvarix.coins", coinsOption);
            int used = Layout.drawRight(g, f_96547_, picked, x + inner, y, inner * 2 / 3,
                    lacking() > 0 ? 0xFFF0737F : (pickPearls ? 0xE58CFF : 0xF5C542));
            Layout.drawLeft(g, f_96547_, label, x, y, inner - used - 8, 0x6C7F91);
            // Outline the picked chip, and faintly the other one while it is active.
            if (coinsChip != null) {
                var lit = pickPearls ? pearlsChip : coinsChip;
                var other = pickPearls ? coinsChip : pearlsChip;
                int colour = pickPearls ? 0xFFE58CFF : 0xFFF5C542;
                Surface.keyline(g, lit.m_252754_() - 1, lit.m_252907_() - 1, lit.m_5711_() + 2, BUTTON_H + 2, colour);
                Surface.keyline(g, lit.m_252754_() - 2, lit.m_252907_() - 2, lit.m_5711_() + 4, BUTTON_H + 4, Ink.alpha(colour, 0.35f));
                if (other.f_93623_) Surface.keyline(g, other.m_252754_() - 1, other.m_252907_() - 1, other.m_5711_() + 2, BUTTON_H + 2,
                        Ink.alpha(other == coinsChip ? 0xFFF5C542 : 0xFFE58CFF, 0.25f));
            }
        } else if (price != null) {
            y += 4;
            Surface.rule(g, x, y - 2, inner);
            Component label = Component.m_237115_("confirm.velvarix.price");
            // The price goes right, red when short; the label takes the width left over.
            int used = Layout.drawRight(g, f_96547_, price, x + inner, y, inner * 2 / 3,
                    lacking() > 0 ? 0xFFF0737F : priceColour);
            Layout.drawLeft(g, f_96547_, label, x, y, inner - used - 8, 0x6C7F91);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280168_().m_85849_();
    }

    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        // Escape goes back to the parent rather than closing all screens.
        if (key == GLFW.GLFW_KEY_ESCAPE) { back(); return true; }
        // Enter confirms, like the confirm button.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { confirm(); return true; }
        return super.m_7933_(key, scan, modifiers);
    }

    /** Closing returns to the parent screen. */
    @Override public void m_7379_() { back(); }

    /**
     * The game keeps running behind the sheet.
     */
    @Override public boolean m_7043_() { return false; }
}
