// Stand-in for Forge: the HUD that draws the registered overlays in order, with their events.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeGui extends Gui {
    public int leftHeight;
    public int rightHeight;

    public ForgeGui(Minecraft minecraft) { super(minecraft); }

    @Override
    public void m_280421_(GuiGraphics graphics, float partialTick) {
        var window = f_92986_.m_91268_();
        int width = window.m_85445_(), height = window.m_85446_();
        leftHeight = 39;
        rightHeight = 39;
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(window, graphics, partialTick))) return;
        for (NamedGuiOverlay overlay : GuiOverlayManager.getOverlays()) {
            // Forge catches and logs an exception from an overlay or its events and moves to the
            // next; here it escapes render.
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(window, graphics, partialTick, overlay))) continue;
            overlay.overlay().render(this, graphics, partialTick, width, height);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, graphics, partialTick, overlay));
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(window, graphics, partialTick));
    }
}
