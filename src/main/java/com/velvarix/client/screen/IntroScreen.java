package com.velvarix.client.screen;

import com.velvarix.VelvaRix;
import com.velvarix.client.ClientAppearances;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.OceanTheme;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SAppearance;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The opening briefing: each panel's text is typed out page by page inside a
 * themed panel, over backdrop shots that cross-fade as the subject changes.
 */
@OnlyIn(Dist.CLIENT)
public class IntroScreen extends Screen {
    /** Characters per tick. */
    private static final float TYPE_SPEED = 1.4F;

    /** The panels shown here, in order. */
    private static final List<String> PANELS = List.of(
            "intro.velvarix.1", "intro.velvarix.2", "intro.velvarix.3",
            "intro.velvarix.4", "intro.velvarix.5", "intro.velvarix.6",
            "intro.velvarix.7", "intro.velvarix.8");

    /** The page currently shown. */
    private int panel;
    /** Characters revealed so far. */
    private float revealed;
    /**
     * Counts render ticks; drives the slow zoom pulse on the backdrop and the blink of the typing
     * cursor.
     */
    private int ticks;
    /** Height of the panel, measured from the text when we mounted. */
    private int panelHeight;
    /** The text broken page by page, so every page fits. */
    private final List<String> pages = new ArrayList<>();
    /** Which panel each page came from, so the shot can follow the subject. */
    private final List<Integer> pageSource = new ArrayList<>();

    /** Which shot sits behind which panel. */
    private static final String[] SHOTS = {
            "voyage/harbour_1",
            "voyage/isle/zone_the_first_deep_1",
            "voyage/isle/home_1",
            "voyage/harbour_2",
            "voyage/isle/zone_storm_banks_1",
            "voyage/sea_1",
            "voyage/harbour_3",
            "voyage/isle/zone_home_shoals_2"
    };
    /** The shot on screen, and what it is fading up from. */
    private int shownShot = -1;
    /**
     * -1 means nothing to fade from, so the first shot is drawn alone.
     */
    private int previousShot = -1;
    /** 0 is showing only the old shot, 1 the new one. */
    private float shotFade = 1F;

    /**
     * False when the briefing is replayed: finishing then just closes the
     * screen instead of marking the appearance created.
     */
    private final boolean firstRun;

    public IntroScreen() {
        this(true);
    }

    public IntroScreen(boolean firstRun) {
        super(Component.m_237115_("intro.velvarix.title"));
        this.firstRun = firstRun;
    }

    @Override
    protected void m_7856_() {
        layOutPages();
        m_142416_(new OceanButton(f_96543_ / 2 - 100, f_96544_ - 52, 96, 20,
                Component.m_237115_("intro.velvarix.skip"), b -> finish()));
        m_142416_(new OceanButton(f_96543_ / 2 + 4, f_96544_ - 52, 96, 20,
                Component.m_237115_("intro.velvarix.next"), b -> advance()));
    }

    /** The panel's vertical geometry, fixed so paging is stable. */
    private static final int TEXT_TOP = 26;
    private static final int LINE_H = 13;
    private static final int DOTS_ROOM = 30;

    /**
     * Every page of every panel, broken up front so the panel can be sized to
     * the fullest page.
     */
    private void layOutPages() {
        pages.clear();
        pageSource.clear();
        int innerW = panelWidth() - 44;
        int maxH = Math.min(f_96544_ - 120, 220);
        // Lines that fit between the text top and the dots; at maxH 220 that is (220 - 26 - 30) /
        // 13 = 12. Never fewer than 3, even on a very short window.
        int perPage = Math.max(3, (maxH - TEXT_TOP - DOTS_ROOM) / LINE_H);
        int tallest = 1;

        for (int source = 0; source < PANELS.size(); source++) {
            String full = PANELS.get(source);
            List<FormattedCharSequence> lines = f_96547_.m_92923_(
                    Component.m_237115_(full), innerW);
            // Each wrapped line is a span of the source text, in order, so
            // counting characters keeps us in step with the wrap.
            String text = Component.m_237115_(full).getString();
            int consumed = 0;
            int pageStart = 0;
            for (int i = 0; i < lines.size(); i++) {
                consumed += lengthOf(lines.get(i));
                // Close the page when it is full, or when the panel ends.
                boolean last = (i + 1) % perPage == 0 || i == lines.size() - 1;
                if (!last) continue;
                // A page is a character span of the source; the extra i + 1
                // allows for the break characters the wrap dropped so far.
                int end = Math.min(text.length(), Math.max(consumed + i + 1, pageStart + 1));
                // The last page of a panel always runs to the end of the text, so drift in the
                // break estimate never loses trailing characters.
                pages.add(text.substring(pageStart, i == lines.size() - 1 ? text.length() : end).trim());
                pageSource.add(source);
                pageStart = i == lines.size() - 1 ? text.length() : end;
                tallest = Math.max(tallest, Math.min(perPage, i + 1));
            }
            if (lines.isEmpty()) {
                pages.add(text); // a panel with no copy still needs its slot
                pageSource.add(source);
            }
        }
        // The panel is as tall as its busiest page needs, so the house sign sits
        // just above and the dots just below, for every page.
        panelHeight = Math.min(f_96544_ - 120, TEXT_TOP + tallest * LINE_H + DOTS_ROOM);
        // Re-laying out on resize can give fewer pages, so the current page is pulled back into
        // range.
        panel = Math.min(panel, Math.max(0, pages.size() - 1));
    }

    /** How many characters a wrapped line carries, counting code points. */
    private static int lengthOf(FormattedCharSequence line) {
        int[] n = {0};
        // Adds Character.charCount per code point so the count lines up with String indices, where
        // a supplementary character takes two chars.
        line.m_13731_((idx, style, cp) -> { n[0] += Character.charCount(cp); return true; });
        return n[0];
    }

    private void advance() {
        String full = current();
        if (revealed < full.length()) {
            // The first press shows the rest of the page, and only a second press turns it.
            revealed = full.length(); // first press finishes the page
            return;
        }
        if (panel < pages.size() - 1) {
            panel++;
            revealed = 0;
        } else {
            finish();
        }
    }

    /**
     * Leave the briefing. A replay just closes the screen; a first run marks
     * the appearance created and carries on to the handbook.
     */
    private void finish() {
        if (!firstRun) {
            // Closing with null drops back to the game.
            f_96541_.m_91152_(null);
            return;
        }
        markCreated();
        f_96541_.m_91152_(new HandbookScreen(true));
    }

    /**
     * Mark the local appearance created, send it to the server and cache it
     * for the local player.
     */
    public static void markCreated() {
        Minecraft mc = Minecraft.m_91087_();
        // Works on a copy, so the cached appearance changes only through the put below once the
        // draft is sent.
        Appearance draft = ClientAppearances.self().copy();
        draft.setCreated(true);
        FCNetwork.toServer(new C2SAppearance(draft));
        // The player can be null (no world loaded); the server is still told, but nothing is
        // cached locally.
        if (mc.f_91074_ != null) {
            ClientAppearances.put(mc.f_91074_.m_20148_(), draft.copy());
        }
    }

    private int panelWidth() {
        return Math.min(520, f_96543_ - 80);
    }

    private String current() {
        // The index is clamped as well, so a panel left past the end can never throw.
        return pages.isEmpty() ? "" : pages.get(Math.min(panel, pages.size() - 1));
    }

    // ---- input ---------------------------------------------------------

    @Override
    public void m_86600_() {
        OceanBackground.tick();
        ticks++;
        String full = current();
        // Stops once it reaches the page length; the render clamps the overshoot of up to 1.4.
        if (revealed < full.length()) revealed += TYPE_SPEED;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_SPACE
                || key == InputConstants.KEY_NUMPADENTER) {
            advance();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    /** Escape only closes a replay; the first run must be paged through or skipped. */
    @Override
    public boolean m_6913_() {
        // The first run can only be left through Skip or the last page, both of which call finish.
        return !firstRun;
    }

    // ---- rendering -----------------------------------------------------

    /**
     * Stills behind the panel cross-fade as the page's source panel changes.
     * Isle shots are 800x450, the others 640x360; each is scaled to cover.
     */
    @Override
    public void m_280273_(GuiGraphics g) {
        OceanBackground.deep(g, f_96543_, f_96544_);
        int want = pageSource.isEmpty()
                ? 0 : pageSource.get(Math.min(panel, pageSource.size() - 1)) % SHOTS.length;
        // A new subject restarts the fade from 0, and the shot being replaced becomes the one
        // fading out.
        if (want != shownShot) {
            previousShot = shownShot;
            shownShot = want;
            shotFade = 0F;
        }
        // At +0.04 per frame the cross-fade takes 25 frames.
        shotFade = Math.min(1F, shotFade + 0.04F);
        if (previousShot >= 0 && shotFade < 1F) {
            // The old shot is drawn at full alpha underneath, so the new one fades in over it with
            // no dark gap.
            drawShot(g, previousShot, 1F);
        }
        drawShot(g, shownShot, shotFade);
        g.m_280024_(0, 0, f_96543_, f_96544_, 0x66050B14, 0xCC050B14);
    }

    private void drawShot(GuiGraphics g, int shot, float alpha) {
        String path = SHOTS[shot];
        boolean isle = path.contains("/isle/");
        int iw = isle ? 800 : 640;
        int ih = isle ? 450 : 360;
        // A slow zoom pulse so the still does not sit static on screen.
        float drift = 1.04F + 0.04F * (float) Math.sin((ticks + shot * 40) / 160F);
        // The larger of the two ratios makes the image cover the whole screen, cropping the other
        // axis instead of leaving bars.
        float scale = Math.max((float) f_96543_ / iw, (float) f_96544_ / ih) * drift;
        int w = Math.round(iw * scale), h = Math.round(ih * scale);
        int x = (f_96543_ - w) / 2, y = (f_96544_ - h) / 2;
        RenderSystem.enableBlend();
        g.m_280246_(1F, 1F, 1F, alpha);
        g.m_280411_(VelvaRix.id("textures/gui/" + path + ".png"), x, y, w, h, 0, 0, iw, ih, iw, ih);
        // The shader colour is reset so later draws are not left translucent.
        g.m_280246_(1F, 1F, 1F, 1F);
        RenderSystem.disableBlend();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int pw = panelWidth();
        int ph = panelHeight;
        int x = (f_96543_ - pw) / 2;
        int y = Math.max(48, f_96544_ / 2 - ph / 2 - 16);
        OceanTheme.panel(g, x, y, pw, ph);
        OceanTheme.sign(g, f_96543_ / 2, y - 34, m_96636_());

        String full = current();
        // Floors the fractional reveal and clamps it to the page, so substring stays in bounds.
        int shown = Mth.m_14045_(Mth.m_14143_(revealed), 0, full.length());
        List<FormattedCharSequence> lines =
                f_96547_.m_92923_(Component.m_237113_(full.substring(0, shown)), pw - 44);
        int ty = y + TEXT_TOP;
        int bottom = y + ph - DOTS_ROOM;
        for (FormattedCharSequence line : lines) {
            if (ty + LINE_H > bottom) break;
            g.m_280649_(f_96547_, line, x + 22, ty, 0xFFE9F1F6, false);
            ty += LINE_H;
        }
        // The cursor shows only while typing, when there is room, and blinks with a 6-tick on/off
        // cycle.
        if (shown < full.length() && ty + LINE_H <= bottom
                && (ticks / 6) % 2 == 0) {
            g.m_280509_(x + 22, ty, x + 27, ty + 1, 0xFFE9F1F6);
        }
        // Progress dots count every page of the whole briefing.
        int count = Math.max(1, pages.size());
        // Each dot slot is 4 to 12 px wide, shrinking so all pages fit within the text width.
        int dotW = Math.max(4, Math.min(12, (pw - 44) / count));
        int dots = f_96543_ / 2 - count * dotW / 2;
        for (int i = 0; i < count; i++) {
            g.m_280509_(dots + i * dotW, y + ph - 16,
                    dots + i * dotW + Math.max(2, dotW - 5), y + ph - 13,
                    i == panel ? 0xFF6FD0DD : 0xFF0A1017);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
