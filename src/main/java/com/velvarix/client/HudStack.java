package com.velvarix.client;

import com.velvarix.VelvaRixSettings;
import com.velvarix.client.widget.Layout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/** Draws every VelvaRix HUD overlay in one pass, at one scale and in a fixed order. Overlays on the right edge take
 *  their place from {@link RightColumn} instead of computing their own y. */
@OnlyIn(Dist.CLIENT)
public final class HudStack implements IGuiOverlay {
    public static final HudStack INSTANCE = new HudStack();

    private HudStack() {}

    /** The scale to draw the whole column at, from the space it has to fill: between 0.6 and 1, never enlarged. */
    public static float scale(int width, int height) {
        // Whichever of height and width is tighter decides.
        float want = Mth.m_14036_(Math.min(height / 330f, width / 540f), 0.60f, 1.00f);
        // Below 1 the scale is passed through Layout.crisp; exactly 1 skips it.
        return want >= 1f ? 1f : Layout.crisp(want);
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // With clean HUD on, hiding the GUI hides these overlays too.
        if (ClientScript.cleanHud && mc.f_91066_.f_92062_) return;
        // One combined scale from HudScale and the fit-to-space scale, applied as a single pose
        // transform below.
        float s = HudScale.total(width, height);
        // The overlays lay out in unscaled pixels; the pose scales them back to the screen.
        int vw = Math.round(width / s), vh = Math.round(height / s);

        // Reset both columns; the left one starts below the guide overlay.
        RightColumn.begin(s);
        LeftColumn.begin(GuideOverlay.bottom() > 0 ? GuideOverlay.bottom() + 6 : 6);

        boolean helm = HelmOverlay.showing();

        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(s, s, 1f);

        // The draw order here is the stacking order in the right column, since overlays reserve
        // space as they render.
        LocationHud.INSTANCE.render(gui, g, partialTick, vw, vh);
        ClientTournament.render(g, vw);
        SiegeOverlay.INSTANCE.render(gui, g, partialTick, vw, vh);
        ClientQuests.render(g, vw);
        // Cards and announcements stand down while the GUI is hidden.
        if (!mc.f_91066_.f_92062_) {
            SuccessToast.renderInColumn(g, vw, vh);
            CatchPopup.render(g, vw, partialTick);
            RodUpgradeCard.render(g, vw, partialTick);
            ChapterCard.INSTANCE.render(gui, g, partialTick, vw, vh);
            WelcomeCard.render(g, vw);
            FeedOverlay.INSTANCE.render(gui, g, partialTick, vw, vh);

            if (!VelvaRixSettings.hideHints) {
                NewItemCards.render(g, vw);
            }
        }

        // The simple HUD leaves these out; some also stand down at the helm.
        boolean full = HudLevel.full();
        if (full && !helm) {
            BoostOverlay.INSTANCE.render(gui, g, partialTick, vw, vh);
        }
        if (full && !helm) {
            HuntOverlay.INSTANCE.render(gui, g, partialTick, vw, vh);
        }
        if (full) {
            DropBanner.INSTANCE.render(gui, g, partialTick, vw, vh);
        }
        // The fight HUD draws in every HUD level and at the helm.
        ClientPvp.INSTANCE.render(gui, g, partialTick, vw, vh); // fight HUD
        if (full && !helm) {
            ClientSocial.INSTANCE.render(gui, g, partialTick, vw, vh);
        }
        // Matches the push above; every path between them returns nothing early.
        g.m_280168_().m_85849_();
    }
}
