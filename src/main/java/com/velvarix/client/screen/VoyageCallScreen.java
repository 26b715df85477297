package com.velvarix.client.screen;

import com.velvarix.client.ClientCompany;
import com.velvarix.client.widget.OceanButton;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Join-or-refuse prompt for a company voyage call. It opens when a call
 * arrives and no other screen is open; otherwise the call waits as a chip
 * on the HUD, and the prompt opens from the HUD pass once the way is clear.
 */
@OnlyIn(Dist.CLIENT)
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public class VoyageCallScreen extends Screen {

    /**
     * Empty means no call is pending; the rest of the class tests for that rather than for null.
     */
    private static String from = "";
    /** Whether the prompt for this call was closed; a closed prompt does not reopen itself. */
    private static boolean dismissed;
    private int panelX, panelY, panelW, panelH;

    public VoyageCallScreen() {
        super(Component.m_237115_("voyage.velvarix.call_title"));
    }

    /** Take the call and open the prompt if no screen is open; an empty caller closes an open prompt. */
    public static void accept(String leader) {
        // A null leader is taken as empty, which cancels the call. Each new call clears dismissed
        // so its prompt can show.
        from = leader == null ? "" : leader;
        dismissed = false;
        Minecraft mc = Minecraft.m_91087_();
        // Never replaces another open screen; the HUD pass opens the prompt later.
        if (!from.isEmpty() && mc.f_91080_ == null) {
            mc.m_91152_(new VoyageCallScreen());
        }
        if (from.isEmpty() && mc.f_91080_ instanceof VoyageCallScreen)
            mc.m_91152_(null);
    }

    public static String caller() {
        return from;
    }

    public static void answer(boolean join) {
        ClientCompany.run(join ? "velvarix company voyage join" : "velvarix company voyage refuse");
        // Answering clears the call before the screen closes, so the close that follows does not
        // mark it dismissed.
        from = "";
    }

    @Override
    protected void m_7856_() {
        panelW = Math.min(f_96543_ - 16, 260);
        panelH = 86;
        panelX = (f_96543_ - panelW) / 2;
        panelY = Logo.fitTop(f_96544_, panelH);
        int bw = (panelW - 30) / 2;
        m_142416_(new OceanButton(panelX + 10, panelY + panelH - 26, bw, 16,
                Component.m_237115_("voyage.velvarix.join_short"), b -> { answer(true); m_7379_(); })
                .noIcon().tinted(0xFF74D69A));
        m_142416_(new OceanButton(panelX + 20 + bw, panelY + panelH - 26, panelW - 30 - bw, 16,
                Component.m_237115_("voyage.velvarix.refuse_short"), b -> { answer(false); m_7379_(); })
                .noIcon().tinted(0xFFF0737F));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, panelX, panelY, panelW, panelH);
        Logo.crown(g, panelX + panelW / 2, panelY);
        g.m_280614_(f_96547_, m_96636_(), panelX + 10, panelY + 10, -1, false);
        com.velvarix.client.widget.Layout.drawWrapped(g, f_96547_,
                Component.m_237110_("voyage.velvarix.call_text", from),
                panelX + 10, panelY + 24, panelW - 20, 3, 0xFF9DB0C0);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** Walking away from the call keeps it waiting on the HUD. */
    @Override
    public void m_7379_() {
        // Closing after an answer leaves dismissed unset because from is already empty.
        if (!from.isEmpty()) dismissed = true;
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() { return false; }

    // HUD callback

    /**
     * After the HUD has drawn, while a call is pending: opens the prompt if
     * no screen is open and it was not closed, otherwise shows the waiting chip.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onHud(net.minecraftforge.client.event.RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn with no call, no player, or the HUD hidden.
        if (from.isEmpty() || mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        if (!(mc.f_91080_ == null) || dismissed) {
            // Not showable, or the prompt was closed. Either way the chip
            // is the whole offer now.
            if (mc.f_91080_ instanceof VoyageCallScreen) return;
            GuiGraphics g = event.getGuiGraphics();
            com.velvarix.client.HudStyle.chipCentered(g, g.m_280182_() / 2,
                    com.velvarix.client.TopStack.reserve(com.velvarix.client.HudStyle.chipHeight()),
                    Component.m_237110_("voyage.velvarix.call_waiting", from),
                    0xFFF2C75C, 0xFFE9EEF1);
            return;
        }
        // Reached only with no screen open and the call not dismissed, so the prompt reopens once
        // the way is clear.
        mc.m_91152_(new VoyageCallScreen());
    }

    /** Drops the pending call. */
    public static void clear() { from = ""; }
}
