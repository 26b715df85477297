/*
 * Draws a compressor menu as a 196 by 180 panel with a tank slot, a fuel slot, a fill gauge beside
 * the tank, and text lines for the fill, the fuel reserve and the pump rate. Everything is read
 * from the menu's tank(), fuel() and reserve() on every frame, and no field holds state between
 * frames. m_7286_ draws the panel, slots, ghost icons and gauge at absolute screen positions.
 * m_280003_ draws the text at positions relative to the panel. m_88315_ adds tooltips over empty
 * slots, and the slot positions it uses repeat those in m_7286_, so the two must move together.
 */
package com.velvarix.client.screen;

import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.item.OxygenTankItem;
import com.velvarix.menu.CompressorMenu;
import com.velvarix.registry.FCItems;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Compressor screen: a tank slot and a fuel slot, a fill gauge for the tank, and status lines. */
@OnlyIn(Dist.CLIENT)
public class CompressorScreen extends AbstractContainerScreen<CompressorMenu> {
    private static final int W = 196;
    private static final int H = 180;
    private static final int EDGE = 17;
    private static final int TEXT_X = 41;

    public CompressorScreen(CompressorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // f_97726_ and f_97727_ take the panel size. f_97728_ and f_97729_ are read back as the
        // title position in m_280003_, and f_97731_ is read back as the y of the f_169604_ text.
        this.f_97726_ = W;
        this.f_97727_ = H;
        this.f_97728_ = 17;
        this.f_97729_ = 9;
        this.f_97731_ = 85;
    }

    @Override protected void m_7856_() {
        super.m_7856_();
        // This runs after super.m_7856_(), so the top value set here replaces any that the
        // superclass set; Logo.fitTop is given the screen height and the panel height.
        this.f_97736_ = Logo.fitTop(this.f_96544_, this.f_97727_);
    }

    /**
     * True only for a tank that is not eternal and is below capacity; m_280003_ uses it to turn
     * the reserve line amber when a tank is waiting.
     */
    private boolean filling() {
        return f_97732_.tank().m_41720_() instanceof OxygenTankItem spec && !spec.eternal()
                && OxygenTankItem.oxygen(f_97732_.tank()) < spec.capacity();
    }

    @Override protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        FCScreenStyle.panel(g, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_);
        Logo.crown(g, this.f_97735_ + this.f_97726_ / 2, this.f_97736_);

        int sx = this.f_97735_ + EDGE, ty = this.f_97736_ + 30, fy = this.f_97736_ + 54;
        FCScreenStyle.slot(g, sx, ty);
        FCScreenStyle.slot(g, sx, fy);
        // Empty rings show what hangs there — the tank, the reserve.
        if (f_97732_.tank().m_41619_()) ghost(g, new ItemStack(FCItems.OXYGEN_TANK.get()), sx, ty);
        if (f_97732_.fuel().m_41619_()) ghost(g, new ItemStack(Items.f_42534_), sx, fy);

        // bw spans from TEXT_X to EDGE short of the right edge, 196 - 17 - 41 = 138 pixels, with
        // 136 of them inside the well's 1-pixel border.
        int bx = this.f_97735_ + TEXT_X, bw = this.f_97735_ + this.f_97726_ - EDGE - bx;
        int by = ty + 9, bh = 7;
        Surface.well(g, bx, by, bw, bh);
        ItemStack tank = f_97732_.tank();
        if (tank.m_41720_() instanceof OxygenTankItem spec && !spec.eternal()) {
            int o = OxygenTankItem.oxygen(tank);
            float k = Math.min(1f, (float) o / spec.capacity());
            boolean full = o >= spec.capacity();
            // k is clamped to 1 so an overfilled tank never draws past the well; with 500 of 1000
            // oxygen, fill is round(136 * 0.5) = 68.
            int fill = Math.round((bw - 2) * k);
            // Green when full, cyan while the reserve is above 0, amber when the reserve is 0.
            int tint = full ? 0xFF74D69A : f_97732_.reserve() > 0 ? 0xFF6FD0DD : 0xFFF2B457;
            g.m_280509_(bx + 1, by + 1, bx + 1 + fill, by + bh - 1, tint);
            g.m_280509_(bx + 1, by + 1, bx + 1 + fill, by + 2, Ink.alpha(0xFFFFFFFF, 0.30f));
            // A highlight runs along the gauge while the tank is filling.
            if (!full && f_97732_.reserve() > 0 && fill > 6) {
                // run cycles from -6 to fill + 5, one step every 18 ms, and a and b clip a 6-pixel
                // band to the fill, so the band slides in at the left and out at the right; with
                // fill 68 a pass takes 80 steps, or 1440 ms. The b > a check skips the frames
                // where the band lies wholly outside the fill.
                int run = (int) ((System.currentTimeMillis() / 18L) % (fill + 12)) - 6;
                int a = Math.max(0, run), b = Math.min(fill, run + 6);
                if (b > a) g.m_280509_(bx + 1 + a, by + 1, bx + 1 + b, by + bh - 1, Ink.alpha(0xFFFFFFFF, 0.35f));
            }
        }

        FCScreenStyle.playerInventory(g, this.f_97735_ + EDGE, this.f_97736_ + 96);
    }

    /** A slot waiting for its item, the silhouette dimmed into the well. */
    private static void ghost(GuiGraphics g, ItemStack stack, int x, int y) {
        g.m_280480_(stack, x, y);
        // The push and the z translate of 200 lift the dark square over the item just drawn; the
        // matching pop keeps that offset from reaching later draws.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 200);
        g.m_280509_(x, y, x + 16, y + 16, 0xB0101A24);
        g.m_280168_().m_85849_();
    }

    @Override protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        Layout.drawLeft(g, this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, this.f_97726_ - 34, 0xE9F1F6);
        // These coordinates leave out f_97735_ and f_97736_, so ty 29 and fy 53 sit one pixel
        // above the slot rows at 30 and 54 in m_7286_.
        int room = this.f_97726_ - EDGE - TEXT_X;
        int ty = 29;
        ItemStack tank = f_97732_.tank();
        if (tank.m_41720_() instanceof OxygenTankItem spec && !spec.eternal()) {
            int o = OxygenTankItem.oxygen(tank);
            if (o >= spec.capacity()) {
                Layout.drawLeft(g, this.f_96547_, Component.m_237115_("gui.velvarix.compressor.full"),
                        TEXT_X, ty, room, 0xFF74D69A);
            } else {
                Component right;
                int rightColour;
                if (f_97732_.reserve() > 0) {
                    // Divides the missing amount by 5 and rounds up: capacity 1000 with oxygen 988
                    // leaves 12, and (12 + 4) / 5 gives 3, not 2.
                    int seconds = (spec.capacity() - o + 5 - 1) / 5;
                    right = Component.m_237110_("gui.velvarix.compressor.eta", seconds);
                    rightColour = 0x9DB0C0;
                } else {
                    right = Component.m_237115_("gui.velvarix.compressor.no_fuel");
                    rightColour = 0xFFF2B457;
                }
                // The right-hand text is capped at half the room, and the width it returns is
                // subtracted from the fill text's room below.
                int rightW = Layout.drawRight(g, this.f_96547_, right, this.f_97726_ - EDGE, ty, room / 2, rightColour);
                // The fill text takes the width the right-hand text leaves.
                Layout.drawLeft(g, this.f_96547_, Component.m_237110_("gui.velvarix.compressor.filling", o, spec.capacity()),
                        TEXT_X, ty, room - rightW - 6, 0xFF6FD0DD);
            }
        } else {
            // This branch covers an empty slot, a non-tank item and an eternal tank alike.
            Layout.drawLeft(g, this.f_96547_, Component.m_237115_("gui.velvarix.compressor.empty"), TEXT_X, ty, room, 0x9DB0C0);
        }

        // The fuel reserve, warned about when a tank is waiting, and the pump rate.
        int fy = 53;
        int reserve = f_97732_.reserve();
        Layout.drawLeft(g, this.f_96547_, Component.m_237110_("gui.velvarix.compressor.reserve", reserve),
                TEXT_X, fy, room, reserve > 0 ? 0xE9F1F6 : filling() ? 0xFFF2B457 : 0x9DB0C0);
        // The rate shown is the constant 30; it is not read from the menu.
        Layout.drawLeft(g, this.f_96547_, Component.m_237110_("gui.velvarix.compressor.rate",
                30), TEXT_X, fy + 10, room, 0x9DB0C0);
        g.m_280614_(this.f_96547_, this.f_169604_, EDGE, this.f_97731_, 0x9DB0C0, false);
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        m_280072_(g, mouseX, mouseY);
        // Empty rings say what belongs there — the tank, the reserve.
        if (f_97732_.m_142621_().m_41619_()) {
            int sx = this.f_97735_ + EDGE;
            if (mouseX >= sx && mouseX < sx + 16) {
                int ty = this.f_97736_ + 30, fy = this.f_97736_ + 54;
                if (f_97732_.tank().m_41619_() && mouseY >= ty && mouseY < ty + 16)
                    g.m_280557_(this.f_96547_, Component.m_237115_("gui.velvarix.compressor.slot"), mouseX, mouseY);
                else if (f_97732_.fuel().m_41619_() && mouseY >= fy && mouseY < fy + 16)
                    g.m_280557_(this.f_96547_, Component.m_237115_("gui.velvarix.compressor.fuel_slot"), mouseX, mouseY);
            }
        }
    }
}
