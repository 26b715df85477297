/*
 * Shows a centred chip naming the trade key whenever ClientTrade reports a targeted player and no
 * trade is open, and switches its wording and gold colours to acceptance when that player has
 * already invited us. render hands drawing to HudScale.draw, and drawHud lays out against the w
 * and h that HudScale.draw passes to the lambda.
 */
package com.velvarix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Hint at screen centre telling the player which key offers a trade to the targeted player,
 * or accepts that player's pending invitation.
 */
@OnlyIn(Dist.CLIENT)
public final class TradeHint implements IGuiOverlay {

    public static final TradeHint INSTANCE = new TradeHint();

    private TradeHint() {
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        HudScale.draw(g, width, height,
                (w, h) -> drawHud(gui, g, partialTick, w, h));
    }

    private void drawHud(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing shows while the HUD is hidden or while a trade is already under way.
        if (mc.f_91066_.f_92062_ || ClientTrade.current() != null) {
            return;
        }
        Player other = ClientTrade.target();
        if (other == null) {
            return;
        }
        // Checked by the other player's entity id; true picks the accept text and gold accent and
        // text colours.
        boolean invited = ClientTrade.invitedBy(other.m_19879_());
        Component key = FCKeys.label(FCKeys.TRADE);
        Component text = Component.m_237110_(
                invited ? "trade.velvarix.hint_accept" : "trade.velvarix.hint",
                new Object[]{key, other.m_5446_()});
        int accent = invited ? 0xFFF2C75C : 0xFF6FD0DD;
        // Centred horizontally and placed 14 below the vertical middle, just under the crosshair.
        HudStyle.chipCentered(g, width / 2, height / 2 + 14, text,
                accent, invited ? 0xFFFFE39B : 0xFFE9EEF1);
    }
}
