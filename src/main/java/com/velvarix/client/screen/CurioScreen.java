/*
 * Shows a curio shop panel whose content comes from the server: each init sends action 0 asking
 * for state, and the reply lands in the static field through accept, which every frame of render
 * then reads. The left column shows two case cards with prices and buy buttons, active only when
 * the reply says a market is here; otherwise it lists the markets by name. The right column has
 * one merge button per rarity except the last, each active once the inventory holds enough tokens
 * of that rarity. Because the state is static, a reopened screen shows the previous reply until a
 * new one arrives.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.WindowHints;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.cosmetic.PetType;
import com.velvarix.fish.Rarity;
import com.velvarix.item.PetTokenItem;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SCurio;
import com.velvarix.net.s2c.S2CCurio;
import com.velvarix.registry.FCItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Curio shop: buys pet and scroll cases where a market is at hand, and merges
 * pet tokens up one rarity.
 */
@OnlyIn(Dist.CLIENT)
public class CurioScreen extends Screen implements WindowHints.Anchor {

    private static final int PAD = 10;
    private static final int GAP = 6;

    /** Latest curio state from the server, or {@code null} before the first reply. */
    private static S2CCurio state;

    /**
     * Screen restored when this one closes.
     */
    private final Screen parent;

    /** The curio panel bounds, for {@link WindowHints.Anchor}. */
    private int px, py, pw, ph;

    /**
     * Kept in rarity order so index i pairs with merge row i in render.
     */
    private final List<OceanButton> merge = new ArrayList<>();

    /**
     * Bounds are zero until init has run, since they are only set there.
     */
    @Override public int[] hintPanel() { return new int[]{px, py, pw, ph}; }

    /** Stores the state sent by the server for this screen to display. */
    public static void accept(S2CCurio packet) { state = packet; }

    private OceanButton buyPets;
    private OceanButton buyScrolls;

    public CurioScreen(Screen parent) {
        super(Component.m_237115_("curio.velvarix.title"));
        this.parent = parent;
    }

    @Override protected void m_7856_() {
        // Action 0 asks the server for the current curio state.
        FCNetwork.toServer(new C2SCurio(0, 0));

        // Width is capped at 520 and kept 16 narrower than the window; a 400-wide window gives pw
        // 384 and px 8.
        pw = Math.min(f_96543_ - 16, 520);
        ph = Math.min(f_96544_ - 36, 250);
        px = (f_96543_ - pw) / 2;
        py = Logo.fitTop(f_96544_, ph);

        // Two columns split the inner width; with pw 520 this is (520 - 20 - 6) / 2 = 247.
        int col = (pw - PAD * 2 - GAP) / 2;
        int cy = py + 30;

        // Actions 1 and 2 buy a pet case and a scroll case.
        buyPets    = new OceanButton(px + PAD + col - 92, cy + 52,
                86, 16, Component.m_237115_("curio.velvarix.buy"), b -> FCNetwork.toServer(new C2SCurio(1, 0))).noIcon().tinted(0xFFF2C75C);
        // Placed 80 below the pet button, the same step as the case cards drawn in render.
        buyScrolls = new OceanButton(px + PAD + col - 92, cy + 52 + 80,
                86, 16, Component.m_237115_("curio.velvarix.buy"), b -> FCNetwork.toServer(new C2SCurio(2, 0))).noIcon().tinted(0xFFF2C75C);
        m_142416_(buyPets);
        m_142416_(buyScrolls);

        // Init can run again on resize, so the list is rebuilt to keep one entry per row.
        merge.clear();
        int mx = px + PAD + col + GAP;
        // The highest rarity has nothing above it, so it gets no button.
        for (int i = 0; i < Rarity.values().length - 1; i++) {
            // The lambda needs a final copy of the loop index.
            final int r = i;
            // Action 3 merges tokens of rarity r into the next one.
            OceanButton btn = new OceanButton(mx + col - 70, cy + 22 + i * 24,
                    64, 16, Component.m_237115_("curio.velvarix.merge"), b -> FCNetwork.toServer(new C2SCurio(3, r))).noIcon().tinted(0xFF74D69A);
            merge.add(btn);
            m_142416_(btn);
        }

        m_142416_(new OceanButton(px + pw - PAD - 64, py + ph - 22,
                64, 16, Component.m_237115_("gui.done"), b -> m_7379_()).noIcon().subtle());
    }

    /** Counts the pet tokens of one rarity in the player's inventory. */
    private int tokens(Rarity r) {
        int n = 0;
        // Reads the local player, so this assumes a player is present while the screen is open.
        Inventory inv = Minecraft.m_91087_().f_91074_.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            PetType t = PetTokenItem.pet(inv.m_8020_(i));
            // Adds stack sizes rather than slots, so two stacks of 3 give 6.
            if (t != null && t.rarity() == r) n += inv.m_8020_(i).m_41613_();
        }
        return n;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, px, py, pw, ph);
        Logo.crown(g, px + pw / 2, py);
        Layout.drawLeft(g, f_96547_, f_96539_, px + PAD, py + 9, pw - PAD * 2, 0xFFE9F1F6);

        int col = (pw - PAD * 2 - GAP) / 2;
        int x = px + PAD;
        int cy = py + 30;
        // Without a reply, here is false and both buy buttons stay inactive.
        boolean here = state != null && state.here;
        buyPets.f_93623_ = here;
        buyScrolls.f_93623_ = here;

        // The case icon under the cursor; its tooltip is drawn last, above the widgets.
        ItemStack under = ItemStack.f_41583_;

        // cases
        for (int k = 0; k < 2; k++) {
            int y = cy + k * 80;
            Surface.card(g, x, y, col, 74, k == 0 ? 0xFFF2C75C : 0xFF6FD0DD, 0f, false);
            ItemStack icon = new ItemStack(k == 0 ? FCItems.PET_CASE.get() : FCItems.SCROLL_CASE.get());
            g.m_280509_(x + 5, y + 5, x + 25, y + 25, 0x66000000);
            g.m_280480_(icon, x + 7, y + 7);
            // The hit box is the same 20 by 20 square darkened just above.
            if (mouseX >= x + 5 && mouseX < x + 25 && mouseY >= y + 5 && mouseY < y + 25) under = icon;
            Layout.drawLeft(g, f_96547_, icon.m_41786_(), x + 30, y + 6, col - 36, 0xFFE9F1F6);
            Layout.drawWrapped(g, f_96547_, Component.m_237115_(
                            k == 0 ? "curio.velvarix.pets_desc" : "curio.velvarix.scrolls_desc"),
                    x + 30, y + 17, col - 36, 3, 0xFF9DB0C0);

            // Shows 0 until the server has replied.
            long price = state == null ? 0 : (k == 0 ? state.petCase : state.scrollCase);
            Layout.drawLeft(g, f_96547_, Component.m_237110_("curio.velvarix.price",
                    Units.grouped(price)), x + 6, y + 56, col - 104, 0xFFF2C75C);
        }

        // where they are sold
        Component where = state == null ? Component.m_237119_()
                : here ? Component.m_237115_("curio.velvarix.here")
                : Component.m_237110_("curio.velvarix.where", markets());
        // Green when a market is here, red when the player must go elsewhere.
        Layout.drawWrapped(g, f_96547_, where, x, cy + 162, col, 3, here ? 0xFF74D69A : 0xFFF0737F);

        // merge
        int mx = px + PAD + col + GAP;
        Surface.card(g, mx, cy - 2, col, ph - 58, 0xFF74D69A, 0f, false);
        Layout.drawLeft(g, f_96547_, Component.m_237115_("curio.velvarix.merge_title"),
                mx + PAD - 4, cy + 3, col - PAD * 2 + 8, 0xFFE9F1F6);
        // Falls back to 5 until the server sends its merge count.
        int need = state == null ? 5 : state.merge;
        Layout.drawLeft(g, f_96547_, Component.m_237110_("curio.velvarix.merge_rule", need),
                mx + PAD - 4, cy + 12, col - PAD * 2 + 8, 0xFF6C7F91);

        for (int i = 0; i < Rarity.values().length - 1; i++) {
            Rarity from = Rarity.values()[i];
            Rarity to = Rarity.values()[i + 1];
            int y = cy + 22 + i * 24;
            int have = tokens(from);
            // Enables the button built for the same index in init; with need 5, holding 4 tokens
            // leaves it inactive.
            merge.get(i).f_93623_ = have >= need;

            Component line = Component.m_237110_("curio.velvarix.merge_row",
                    Component.m_237115_(from.translationKey()).m_130948_(from.color()),
                    Component.m_237115_(to.translationKey()).m_130948_(to.color()));
            Layout.drawLeft(g, f_96547_, line, mx + PAD - 4, y + 1, col - PAD * 2 - 62, 0xFFE9F1F6);
            Layout.drawLeft(g, f_96547_, Component.m_237110_("curio.velvarix.merge_have", have, need),
                    mx + PAD - 4, y + 11, col - PAD * 2 - 62, have >= need ? 0xFF74D69A : 0xFF6C7F91);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
        // An empty stack means the cursor is over neither case icon.
        if (!under.m_41619_()) g.m_280153_(f_96547_, under, mouseX, mouseY);
    }

    private Component markets() {
        MutableComponent out = Component.m_237119_();
        if (state == null) return out;
        for (int i = 0; i < state.markets.size(); i++) {
            // The separator goes only between names, so ["a", "b"] becomes "a / b".
            if (i > 0) out.m_7220_(Component.m_237113_(" / "));
            out.m_7220_(Component.m_237115_(state.markets.get(i)));
        }
        return out;
    }

    /**
     * Closing returns to the parent screen instead of leaving the menu entirely.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }

    @Override public boolean m_7043_() { return false; }
}
