/*
 * Draws a three-line panel at the right edge of the HUD: the place, the season's day and the
 * weather. The place is picked in order: the spawn level, the islands level, the open sea, then
 * the synced zone the player stands in, falling back to open water. A known zone also lends its
 * tint as the panel's accent and the place line's colour. The panel's y comes from
 * RightColumn.reserve, so it stacks with the other right-edge items instead of overlapping them.
 */
package com.velvarix.client;

import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.sea.OpenSea;
import com.velvarix.weather.Season;
import com.velvarix.weather.WeatherType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Where the player is, at the top of the right column: the place (the harbour, the islands, the
 * fishing location underfoot, the open sea), then the season's day and the weather.
 */
@OnlyIn(Dist.CLIENT)
public final class LocationHud implements IGuiOverlay {
    public static final LocationHud INSTANCE = new LocationHud();

    private static final int PAD = 6;
    private static final int ROW = 11;
    private static final int MAX_W = 170;
    private static final int MARGIN = 6;
    /** The accent used where the place has no tint of its own. */
    private static final int ACCENT = 0xFF6FD0DD;

    private LocationHud() {}

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (mc.f_91074_ == null || level == null || mc.f_91066_.f_92062_) return;
        Font font = mc.f_91062_;

        int accent = ACCENT;
        Component place;
        if (level.m_46472_().equals(SpawnZone.SPAWN)) {
            place = Component.m_237115_("hud.velvarix.location.harbour");
        } else if (level.m_46472_().equals(LocationManager.ISLANDS)) {
            place = Component.m_237115_("hud.velvarix.location.islands");
        } else if (OpenSea.isSea(level)) {
            place = Component.m_237115_("hud.velvarix.location.sea");
        } else {
            ResourceLocation here = ClientProgress.hereZone();
            FishingLocation zone = here == null ? null : VelvaRixData.location(here).orElse(null);
            if (zone != null) {
                place = Component.m_237115_(zone.nameKey());
                // The zone's tint is taken as RGB and made fully opaque; for example, a tint of
                // 0x3A8F5C gives 0xFF3A8F5C.
                accent = 0xFF000000 | zone.tint();
            } else {
                place = Component.m_237115_("hud.velvarix.location.open_water");
            }
        }

        long day = Season.dayOf(level);
        Component season = Season.label(day);
        WeatherType weather = WeatherType.of(level);
        Component sky = Component.m_237115_(weather.translationKey()).m_130940_(weather.color());

        // Sized to the longest line, never wider than MAX_W or a third of the screen.
        int inner = Math.max(font.m_92852_(place), Math.max(font.m_92852_(season), font.m_92852_(sky)));
        // The width is capped at the smaller of MAX_W and a third of the screen, less both
        // paddings. For example, on a 300-wide screen the cap is min(170, 100) - 12 = 88, so a
        // 120-pixel line is drawn within 88 and the panel is 100 wide.
        inner = Math.min(inner, Math.min(MAX_W, width / 3) - PAD * 2);
        int w = inner + PAD * 2;
        // This works out to 6 + 33 + 6 - 3 = 42 pixels for the three rows.
        int h = PAD + ROW * 3 + PAD - 3;
        // The panel is right-aligned, MARGIN pixels in from the screen's edge.
        int x = width - MARGIN - w;
        int y = RightColumn.reserve(h);

        Surface.hud(g, x, y, w, h, accent, 1f);
        int tx = x + PAD;
        int ty = y + PAD;
        // The accent's low 24 bits are kept and the alpha is forced to full, so the place line is
        // always drawn opaque.
        Layout.drawLeft(g, font, place, tx, ty, inner, 0xFF000000 | (accent & 0xFFFFFF));
        Layout.drawLeft(g, font, season, tx, ty + ROW, inner, 0xFFE9F1F6);
        Layout.drawLeft(g, font, sky, tx, ty + ROW * 2, inner, 0xFF9DB0C0);
    }
}
