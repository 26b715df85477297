package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.ClientScript;
import com.velvarix.client.FishingHudState;
import com.velvarix.client.MinigameTutorial;
import com.velvarix.client.VitalsOverlay;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.fish.Rarity;
import com.velvarix.fishing.FishingSession;
import com.velvarix.fishing.minigame.MinigameType;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SFishingAim;
import com.velvarix.net.c2s.C2SFishingHit;
import com.velvarix.net.c2s.C2SFishingInput;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.glfw.GLFW;

/**
 * The reeling screen. Arcade and fight minigames draw through their own views; the rest
 * (marks, sweep, pulse, reel and the hold phase) are drawn here from the channels the server
 * ships. Input is only forwarded — the server judges it.
 */
@OnlyIn(Dist.CLIENT)
public class CatchScreen extends Screen {

    /** How much of each axis the field takes up. */
    private static final float FIELD_W = 0.72f;

    private static final float FIELD_H = 0.58f;

    /** Ink. */
    private static final int RING            = 0xFFFFFFFF;
    private static final int RING_GHOST      = 0x40FFFFFF;
    private static final int GLASS           = Ink.alpha(0xFF131C26, 0.19F);
    private static final int BAR_RIM         = 0xFF12485C;
    private static final int BAR_TRACK       = 0xFF2E93AC;
    private static final int BAR_TRACK_LIT   = Ink.mix(BAR_TRACK, 0xFF6FD0DD, 0.60F);
    private static final int BAR_DONE        = 0xFFB4C3CF;
    private static final int BAND            = Ink.darken(0xFFF0737F, 0.28F);
    private static final int BAND_LIT        = 0xFFF0737F;

    /** Per-mark pop-in progress, 1 → 0 right after a hit. */
    private final float[] pop = new float[5];

    /** Ticks left to flash the screen red after a miss. */
    private int missFlash;

    /** The fight minigame's view. */
    private final FightView fight = new FightView(this);

    /** The arcade minigames' view. */
    private final ArcadeView arcade = new ArcadeView(this);

    /** The last aim sent in the hold phase — only ship the cursor when it actually moves. */
    private float sentAim = -1f;

    /** The sweep position as last drawn — shipped with the strike. -1 until first drawn. */
    private float drawnSweep = -1f;

    /** The pulse ring's radius as last drawn — shipped with the beat, like above. */
    private float drawnRing = -1f;

    /** Minimum bottom room kept for the hot bar, and the pulse ring's top and bottom margins. */
    private static final int HOTBAR_ROOM = 48;
    private static final int PULSE_HEAD = 24;
    private static final int PULSE_FOOT = 30;

    /** Whether the reel key is currently held down — shipped only when it changes. */
    private boolean sentWinding;

    public CatchScreen() {
        super(Component.m_237115_("fight.velvarix.circles"));
    }

    /** Channel 4 flags the hold phase. */
    private boolean holdPhase() {
        return FishingHudState.channel(4) > 0.5f;
    }

    /** The bottom room the HUD needs. */
    int hudRoomPublic() { return hudRoom(); }

    private int hudRoom() {
        // The room under the field is whichever is taller: the hot bar's 48 pixels, or the
        // distance from the vitals overlay's top to the bottom plus 4.
        return Math.max(HOTBAR_ROOM, f_96544_ - VitalsOverlay.top(f_96544_) + 4);
    }

    /** How far out the beat ring reaches from its centre. */
    private int pulseSpan() {
        // The ring reaches a quarter of the smaller screen side but at least 48, then is cut to
        // half the room left between the margins, HUD and write-up, never under 28.
        int span = Math.max(HOTBAR_ROOM, Math.min(f_96543_, f_96544_) / 4);
        int room = f_96544_ - hudRoom() - writingHeight() - PULSE_HEAD - PULSE_FOOT;
        return Math.max(28, Math.min(span, room / 2));
    }

    /** Where the beat ring's centre sits — raised when the tutorial plate needs the room. */
    private int pulseCentreY() {
        int span = pulseSpan();
        int lowest = f_96544_ - hudRoom() - writingHeight() - PULSE_FOOT - span;
        // The centre sits 18 above mid-screen unless that would push the ring's bottom into the
        // footer; it never rises so far that the top breaks PULSE_HEAD.
        return Math.max(PULSE_HEAD + span, Math.min(f_96544_ / 2 - 18, lowest));
    }

    /** The footer the write-up draws into: the instruction line plus, when taught, the plate. */
    private int writingHeight() {
        return 11 + tutorialHeight();
    }

    /** Whether {@code style} shows its tutorial plate. */
    private static boolean teach(MinigameType style) {
        return MinigameTutorial.teaching(style);
    }

    int tutorialHeightPublic() { return tutorialHeight(); }

    private int tutorialHeight() {
        // The hold phase never shows the plate, so no footer room is kept for it.
        if (holdPhase()) return 0;
        if (!teach(FishingHudState.type())) return 0;
        int lines = tutorialLines().size();
        // 6 pixels of padding plus 11 per line; three lines make a 39-pixel plate.
        int h = 6 + lines * 11;
        // The fight view decides whether the plate fits alongside it.
        if (FishingHudState.type() == MinigameType.FIGHT && !fight.fits(h)) return 0;
        return h;
    }

    private int tutorialWrap() {
        // A wrap width under 300 uses the screen width less 24, with a floor of 120; otherwise up
        // to 320.
        return Math.min(320, f_96543_ - 40) < 300 ? Math.max(120, f_96543_ - 24) : Math.min(320, f_96543_ - 40);
    }

    private List<FormattedCharSequence> tutorialLines() {
        return f_96547_.m_92923_(Component.m_237115_(FishingHudState.type().descriptionKey()), tutorialWrap());
    }

    // ------------------------------------------------------------------ Layout

    /** How many marks there are — from the server. */
    private int markCount() {
        // The server's mark count is clamped to 0..5 so it can never index past the pop array.
        return Mth.m_14045_(Math.round(FishingHudState.channel(0)), 0, 5);
    }

    /** Which one to answer next. */
    private int nextMark() {
        return Math.round(FishingHudState.channel(1));
    }

    private int fieldW() {
        return Math.round(f_96543_ * FIELD_W);
    }

    private int fieldH() {
        // Never taller than the space above the write-up and the HUD.
        return Math.max(60, Math.min(Math.round(f_96544_ * FIELD_H),
                f_96544_ - hudRoom() - writingHeight() - 12 - 24));
    }

    private int fieldLeft() {
        return (f_96543_ - fieldW()) / 2;
    }

    private int fieldTop() {
        // Centred 16 above the middle, pulled up so its bottom clears the write-up, and never
        // above 24.
        return Math.max(24, Math.min((f_96544_ - fieldH()) / 2 - 16,
                f_96544_ - hudRoom() - writingHeight() - 12 - fieldH()));
    }

    private int markRadius() {
        float fraction = FishingHudState.channel(2);
        // Channel 2 is a fraction of the field's shorter side; the radius never drops under 11.
        return Math.max(11, Math.round(fraction * Math.min(fieldW(), fieldH())));
    }

    /** Where mark {@code index} sits, scaled onto the field. */
    private int markX(int index) {
        // Mark positions come as x,y pairs from channel 10 on, each a 0..1 fraction of the field.
        return fieldLeft() + Math.round(FishingHudState.channel(10 + index * 2) * fieldW());
    }

    private int markY(int index) {
        return fieldTop() + Math.round(FishingHudState.channel(10 + index * 2 + 1) * fieldH());
    }

    private int barW() {
        return Math.min(420, Math.max(160, f_96543_ - 120));
    }

    private int barH() {
        return 15;
    }

    private int barX() {
        return f_96543_ / 2 - barW() / 2;
    }

    private int barY() {
        return f_96544_ / 2 + 6;
    }

    // ------------------------------------------------------------------ Input

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Arcade and fight consume every click even when they ignore it, so a click never falls
        // through to the marks logic.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (ArcadeView.handles(FishingHudState.type())) {
            if (button == 0 || button == 1) arcade.press(mouseX, mouseY, button);
            return true;
        }
        if (FishingHudState.type() == MinigameType.FIGHT) {
            // Consumed either way; only the left button goes to the fight.
            if (button == 0) fight.press(mouseX, mouseY);
            return true;
        }
        if (holdPhase()) return true;
        if (FishingHudState.type() == MinigameType.SURGE) {
            strike();
            return true;
        }
        if (FishingHudState.type() == MinigameType.PULSE) {
            beat();
            return true;
        }

        int next = nextMark();
        // An out-of-range next mark, including after the last one, swallows the click without a
        // miss.
        if (next < 0 || next >= markCount()) return true;

        int radius = markRadius();
        double dx = mouseX - markX(next);
        double dy = mouseY - markY(next);
        // A hit is judged against the unpopped radius, not the grown one drawn.
        if (dx * dx + dy * dy <= (double) radius * radius) {
            pop[next] = 1f;
            FCNetwork.toServer(new C2SFishingHit(next));
            // Climbs with each mark.
            playSound(SoundEvents.f_11871_, 1f + next * 0.12f);
        } else {
            missFlash = 5;
        }
        return true;
    }

    /** Strike the sweep where the player saw it drawn. */
    private void strike() {
        int struck = Math.round(FishingHudState.channel(3));
        // The value drawn last frame; before the first frame, a fresh read.
        float seen = drawnSweep >= 0 ? drawnSweep
                : Mth.m_14036_(FishingHudState.channel(0, 0f), 0f, 1f);
        FCNetwork.toServer(new C2SFishingHit(struck, seen));
        // Climbs with the streak.
        playSound(SoundEvents.f_11871_, 1f + struck * 0.14f);
    }

    /** Answer the beat with the ring where the player saw it drawn. */
    private void beat() {
        float ring = FishingHudState.channel(0);
        float target = FishingHudState.channel(1);
        // A floor of 0.02 keeps the division by the window from blowing up when the server sends
        // zero.
        float window = Math.max(0.02f, FishingHudState.channel(2));
        // The error is the distance from the target in window widths, clamped to 0..2; with ring
        // 0.5, target 0.4 and window 0.05 it is 2, which drops the pitch to 0.55 and flashes a
        // miss because it is over 1.
        float error = Mth.m_14036_(Math.abs(ring - target) / window, 0f, 2f);
        // Same rule as the sweep: the ring radius last drawn goes with the beat, and a fresh
        // clamped read stands in before the first frame.
        float seen = drawnRing >= 0 ? drawnRing
                : Mth.m_14036_(FishingHudState.channel(0, 0f), 0f, 1f);
        FCNetwork.toServer(new C2SFishingHit(Math.round(FishingHudState.channel(3)), seen));
        // Pitch sinks with the error.
        playSound(SoundEvents.f_12210_.m_203334_(), 1.45f - error * 0.45f);
        if (error > 1f) missFlash = 5;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The key handler gets no cursor, so the raw cursor is scaled to GUI space by hand.
        if (ArcadeView.handles(FishingHudState.type()) && f_96541_.f_91067_ != null) {
            // Raw cursor scaled to GUI coordinates.
            double mouseX = f_96541_.f_91067_.m_91589_() * f_96543_ / f_96541_.m_91268_().m_85443_();
            double mouseY = f_96541_.f_91067_.m_91594_() * f_96544_ / f_96541_.m_91268_().m_85444_();
            if (arcade.key(keyCode, mouseX, mouseY)) return true;
        }
        // Space never acts in the hold phase and falls through to the default key handling there.
        if (keyCode == GLFW.GLFW_KEY_SPACE && !holdPhase()) {
            // Space works like a click.
            if (FishingHudState.type() == MinigameType.FIGHT) { fight.key(); return true; }
            if (FishingHudState.type() == MinigameType.SURGE) { strike(); return true; }
            if (FishingHudState.type() == MinigameType.PULSE) { beat(); return true; }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void playSound(SoundEvent sound, float pitch) {
        // Pitch is clamped to 0.5..2, so a long streak cannot climb past 2.
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, Mth.m_14036_(pitch, 0.5f, 2f), 0.5f));
    }

    @Override
    public void m_7379_() {
        // Release the winding key first.
        if (sentWinding) {
            sentWinding = false;
            FCNetwork.toServer(new C2SFishingInput(false));
        }
        // A live session is cancelled; one that already ended is left alone.
        if (FishingHudState.isActive()) FCNetwork.toServer(new C2SFishingHit(-1));
        f_96541_.m_91152_(null);
    }

    @Override
    public void m_86600_() {
        if (missFlash > 0) missFlash--;
        if (ArcadeView.handles(FishingHudState.type())) {
            arcade.tick();
            return;
        }
        if (FishingHudState.type() == MinigameType.REEL || FishingHudState.type() == MinigameType.FIGHT) {
            if (FishingHudState.type() == MinigameType.FIGHT) fight.tick();
            pumpWinding();
            return;
        }
        if (!holdPhase() || f_96541_.f_91067_ == null) return;

        // Raw cursor scaled to GUI coordinates.
        double mouseX = f_96541_.f_91067_.m_91589_() * f_96541_.m_91268_().m_85445_()
                / f_96541_.m_91268_().m_85443_();
        float aim = Mth.m_14036_((float) (mouseX - barX()) / barW(), 0f, 1f);
        // sentAim starts at -1, so the first aim in any position always differs by at least 1 and
        // is sent.
        if (Math.abs(aim - sentAim) < 0.002f) return;

        sentAim = aim;
        FCNetwork.toServer(new C2SFishingAim(aim));
    }

    /** Ship the reel key's state only when it changes — the pump runs every tick. */
    private void pumpWinding() {
        boolean down = useKeyDown();
        if (down == sentWinding) return;
        sentWinding = down;
        FCNetwork.toServer(new C2SFishingInput(down));
    }

    private boolean useKeyDown() {
        long window = f_96541_.m_91268_().m_85439_();
        InputConstants.Key key = f_96541_.f_91066_.f_92095_.getKey();
        // The reel key may be bound to a mouse button or a keyboard key and is polled directly
        // from GLFW, since a held key gives no fresh events while this screen is open; any other
        // binding type falls back to space.
        return switch (key.m_84868_()) {
            case MOUSE -> GLFW.glfwGetMouseButton(window, key.m_84873_()) == GLFW.GLFW_PRESS;
            case KEYSYM -> InputConstants.m_84830_(window, key.m_84873_());
            default -> InputConstants.m_84830_(window, GLFW.GLFW_KEY_SPACE);
        };
    }

    // ------------------------------------------------------------------ Rendering

    @Override
    public void m_280273_(GuiGraphics g) {
        // No dim.
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The screen closes itself on the first frame the session is no longer active or has left
        // REELING.
        if (!FishingHudState.isActive() || FishingHudState.phase() != FishingSession.Phase.REELING) {
            f_96541_.m_91152_(null); // The session ended — close.
            return;
        }

        // Clean HUD: draw nothing.
        if (ClientScript.cleanHud) return;

        MinigameType style = FishingHudState.type();
        // Called on every frame for the current style.
        MinigameTutorial.onFight(style);
        if (ArcadeView.handles(style)) {
            g.m_286007_(() -> arcade.render(g, mouseX, mouseY, partialTick));
            // The tutorial plate and the screen's own widgets are drawn after the view, outside
            // its pose push, so they sit on top.
            if (teach(style)) drawTutorial(g);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }
        if (style == MinigameType.FIGHT) {
            g.m_286007_(() -> fight.render(g, mouseX, mouseY, partialTick));
            if (teach(style)) drawTutorial(g);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        g.m_286007_(() -> {
            // REEL is drawn even in the hold phase; the other styles switch to the hold bar when
            // channel 4 is set, as input and status do.
            if (style == MinigameType.REEL) drawReel(g, partialTick);
            else if (style == MinigameType.PULSE && !holdPhase()) drawPulse(g, partialTick);
            else if (holdPhase()) drawHold(g, mouseX, partialTick);
            else if (style == MinigameType.SURGE) drawSweep(g, partialTick);
            else drawMarks(g, mouseX, mouseY, partialTick);
        });
        drawStatus(g);

        // Red flash on a miss: the local one, or, for SURGE, the server's.
        float serverMiss = FishingHudState.channel(11);
        // Channel 11 is read for every style but only drives the flash for SURGE.
        if (missFlash > 0 || (style == MinigameType.SURGE && serverMiss > 0.01f)) {
            // missFlash counts down from 5, so the local flash starts at alpha 30 and fades; a
            // server value of 1 gives alpha 40, and the stronger of the two wins.
            int strength = Math.max(missFlash * 6, Math.round(serverMiss * 40f));
            g.m_280509_(0, 0, f_96543_, f_96544_, (strength << 24) | 0xE4453F);
        }

        if (teach(style)) drawTutorial(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** Draws the mark to answer next at full size, and a ghost ring where the following one is. */
    private void drawMarks(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int count = markCount();
        int next = nextMark();
        int radius = markRadius();

        if (next + 1 < count) {
            ring(g, markX(next + 1), markY(next + 1), radius, 1, RING_GHOST);
        }
        if (next >= 0 && next < count) {
            drawMark(g, next, markX(next), markY(next), radius, mouseX, mouseY, partialTick);
        }
    }

    /** The mark to answer now, with an approach ring that closes in as time runs out. */
    private void drawMark(GuiGraphics g, int index, int cx, int cy, int radius,
                          int mouseX, int mouseY, float partialTick) {
        // Pop decays by 0.08 per unit of partial tick on each frame it is drawn, and at most 7
        // pixels are added to the radius.
        pop[index] = Math.max(0f, pop[index] - partialTick * 0.08f);
        int grown = radius + Math.round(pop[index] * 7f);
        boolean hovered = sq(mouseX - cx) + sq(mouseY - cy) <= radius * radius;

        disc(g, cx, cy, grown, hovered ? 0x4457BCE8 : GLASS);
        ring(g, cx, cy, grown, 2, RING);
        ring(g, cx, cy, grown - 3, 1, 0x33FFFFFF);

        float left = Mth.m_14036_(FishingHudState.channel(5), 0f, 1f);

        // The approach ring shrinks onto the mark and changes colour as time runs out.
        int approach = Math.round(Mth.m_14179_(1f - left, grown * 2.2f, grown + 2f));
        int urgency = left > 0.5f ? 0x00FFFFFF : left > 0.25f ? 0x00FFC46B : 0x00E4453F;
        int alpha = Math.round(Mth.m_14179_(left, 255f, 140f));
        ring(g, cx, cy, approach, left > 0.25f ? 1 : 2, (alpha << 24) | urgency);

        // The label sits inside the mark when it fits, otherwise below it.
        Component verb = Component.m_237115_("hud.velvarix.tug");
        int labelW = f_96547_.m_92852_(verb);
        // A label too wide for the disc less 8 pixels moves below the mark.
        int labelY = labelW <= grown * 2 - 8 ? cy - 4 : cy + grown + 4;
        g.m_280614_(f_96547_, verb, cx - labelW / 2, labelY, 0xFFFFFFFF, false);
    }

    /** SURGE: a bar with a target window and a sweeping marker; pips count the strikes. */
    private void drawSweep(GuiGraphics g, float partialTick) {
        int x = barX();
        int y = barY();
        int w = barW();
        int h = barH() + 5;
        int inner = w - 4;

        float sweep = Mth.m_14036_(FishingHudState.channel(0, partialTick), 0f, 1f);
        drawnSweep = sweep;
        float target = Mth.m_14036_(FishingHudState.channel(1), 0f, 1f);
        float targetW = Mth.m_14036_(FishingHudState.channel(2), 0.02f, 1f);
        float flash = Mth.m_14036_(FishingHudState.channel(10), 0f, 1f);
        boolean inside = Math.abs(sweep - target) <= targetW * 0.5f;

        capsule(g, x, y, w, h, BAR_RIM);
        capsule(g, x + 2, y + 2, inner, h - 4, 0xFF102B44);

        int winPx = Math.max(6, Math.round(inner * targetW));
        int winX = x + 2 + Math.round(inner * target) - winPx / 2;
        // The window is clamped to stay fully inside the track even when the target sits at an
        // end.
        winX = Mth.m_14045_(winX, x + 2, x + 2 + inner - winPx);
        capsule(g, winX, y + 2, winPx, h - 4, inside ? BAND_LIT : BAND);
        if (flash > 0.01f) {
            int alpha = Math.round(flash * 200f) << 24;
            g.m_280509_(winX - 3, y - 2, winX + winPx + 3, y - 1, alpha | 0xFFE9B8);
            g.m_280509_(winX - 3, y + h + 1, winX + winPx + 3, y + h + 2, alpha | 0xFFE9B8);
        }
        g.m_280509_(winX + 2, y + 3, winX + winPx - 2, y + 4, 0x55FFFFFF);

        // The sweeping marker.
        int markerX = x + 2 + Math.round(inner * sweep);
        int colour = inside ? 0xFFFFFFFF : 0xFFBFD8EA;
        g.m_280509_(markerX - 1, y - 6, markerX + 2, y + h + 6, colour);
        g.m_280509_(markerX - 3, y - 9, markerX + 4, y - 6, colour);

        // Strikes landed out of those needed.
        int needed = Math.max(1, Math.round(FishingHudState.channel(5)));
        int struck = Mth.m_14045_(Math.round(FishingHudState.channel(3)), 0, needed);
        int pip = 9;
        int pipsW = needed * pip + (needed - 1) * 4;
        int pipX = f_96543_ / 2 - pipsW / 2;
        for (int i = 0; i < needed; i++) {
            int px = pipX + i * (pip + 4);
            g.m_280509_(px, y - 30, px + pip, y - 30 + pip, 0xFF0E3A6B);
            g.m_280509_(px + 1, y - 29, px + pip - 1, y - 31 + pip, i < struck ? 0xFFE9EEF1 : 0xFF15405F);
        }

        float tension = FishingHudState.tension(partialTick);
        if (tension > 0.02f) {
            int tw = Math.round(w * tension);
            g.m_280509_(x, y + h + 3, x + w, y + h + 4, 0x33000000);
            g.m_280509_(x, y + h + 3, x + tw, y + h + 4, tension > 0.75f ? 0xFFE2727C : 0xFF79B4D8);
        }
    }

    /** REEL: a progress bar above a tension bar with its safe band, plus the state and heft line. */
    private void drawReel(GuiGraphics g, float partialTick) {
        int x = barX();
        int w = barW();
        int h = barH();
        int inner = w - 4;
        int gainY = barY() - 22;
        int tensionY = barY();

        float gained = Mth.m_14036_(FishingHudState.progress(partialTick), 0f, 1f);
        float tension = Mth.m_14036_(FishingHudState.tension(partialTick), 0f, 1f);
        float lo = Mth.m_14036_(FishingHudState.channel(0), 0f, 1f);
        float hi = Mth.m_14036_(FishingHudState.channel(1), 0f, 1f);
        boolean winding = FishingHudState.channel(2) > 0.5f;
        float run = Mth.m_14036_(FishingHudState.channel(3), 0f, 1f);

        // Line gained.
        capsule(g, x, gainY, w, h, BAR_RIM);
        capsule(g, x + 2, gainY + 2, inner, h - 4, BAR_TRACK);
        int done = Math.round(inner * gained);
        // Fills of 4 pixels or less are skipped, since a capsule that narrow has no room for its
        // rounded ends.
        if (done > 4) capsule(g, x + 2, gainY + 2, done, h - 4, BAR_DONE);

        // Tension, with the safe band between lo and hi.
        capsule(g, x, tensionY, w, h, BAR_RIM);
        capsule(g, x + 2, tensionY + 2, inner, h - 4, 0xFF3A1220);

        int bandX = x + 2 + Math.round(inner * lo);
        int bandR = x + 2 + Math.round(inner * hi);
        // The safe band is at least 6 wide, so a zero-width band still shows.
        capsule(g, bandX, tensionY + 2, Math.max(6, bandR - bandX), h - 4, 0xFF1F6B4A);

        int fill = Math.round(inner * tension);
        boolean safe = tension >= lo && tension <= hi;
        if (fill > 4) capsule(g, x + 2, tensionY + 3, fill, h - 6,
                tension > hi ? 0xFFE2727C : (safe ? 0xFF42E08A : 0xFF8FA6BC));
        // The needle, so the fill's edge reads even where it sits on the band.
        int needleX = x + 2 + fill;
        g.m_280509_(needleX - 1, tensionY - 3, needleX + 2, tensionY + h + 3, 0xFFFFFFFF);

        // A run on: pulse red past the band's top.
        if (run > 0.01f) {
            // The run pulse alpha swings between 0 and 90 plus 90 times the run, up to 180.
            int pulse = (int) ((Math.sin(Util.m_137550_() / 70.0) * 0.5 + 0.5) * (90f + run * 90f));
            int from = x + 2 + Math.round(inner * hi);
            g.m_280509_(from, tensionY + 1, x + 2 + inner, tensionY + h - 1, (pulse << 24) | 0xE4453F);
        }

        float heft = Mth.m_14036_(FishingHudState.channel(6), 0f, 1f);
        // Thresholds 0.30, 0.55 and 0.80 split heft into four keys; the colour table uses the same
        // cut points.
        String heftKey = heft < 0.30f ? "light" : heft < 0.55f ? "medium" : heft < 0.80f ? "heavy" : "monster";
        int heftColour = heft < 0.30f ? 0xBFD8EA : heft < 0.55f ? 0xFFE9B8 : heft < 0.80f ? 0xFFB86B : 0xE2727C;
        Component state = Component.m_237115_(winding ? "hud.velvarix.winding" : "hud.velvarix.giving_line")
                .m_7220_(Component.m_237113_("   "))
                .m_7220_(Component.m_237115_("hud.velvarix.heft." + heftKey).m_130938_(s -> s.m_178520_(heftColour)));
        Layout.drawCentered(g, f_96547_, state, f_96543_ / 2, tensionY + h + 6,
                Math.min(420, f_96543_ - 40), winding ? 0xFFE9B8 : 0xBFD8EA);
        Layout.drawCentered(g, f_96547_, Component.m_237115_("hud.velvarix.reel_how"),
                f_96543_ / 2, tensionY + h + 18, Math.min(420, f_96543_ - 40), 0x8FA6BC);
    }

    /** HOLD phase: keep the band over the fish; the bar fills while it is held there. */
    private void drawHold(GuiGraphics g, int mouseX, float partialTick) {
        int x = barX();
        int y = barY();
        int w = barW();
        int h = barH();
        int inner = w - 4;

        float fish = Mth.m_14036_(FishingHudState.channel(6, partialTick), 0f, 1f);
        float band = Mth.m_14036_(FishingHudState.channel(7, partialTick), 0f, 1f);
        float bandW = Mth.m_14036_(FishingHudState.channel(8), 0.05f, 1f);
        float held = Mth.m_14036_(FishingHudState.channel(9, partialTick), 0f, 1f);
        boolean inside = Math.abs(fish - band) <= bandW * 0.5f;

        capsule(g, x, y, w, h, BAR_RIM);
        capsule(g, x + 2, y + 2, inner, h - 4, inside ? BAR_TRACK_LIT : BAR_TRACK);

        int done = Math.round(inner * held);
        if (done > 4) {
            capsule(g, x + 2, y + 2, done, h - 4, BAR_DONE);
        }

        // The band.
        int bandPx = Math.max(8, Math.round(inner * bandW));
        int bandX = x + 2 + Math.round(inner * band) - bandPx / 2;
        // The band is kept inside the track like the sweep window.
        bandX = Mth.m_14045_(bandX, x + 2, x + 2 + inner - bandPx);
        capsule(g, bandX, y + 3, bandPx, h - 6, inside ? BAND_LIT : BAND);
        g.m_280509_(bandX + 3, y + 4, bandX + bandPx - 3, y + 5, 0x55FFFFFF);

        // The bobber on the bar, the fish below it.
        int fishX = x + 2 + Math.round(inner * fish);
        bobber(g, fishX, y + h / 2 - 4);
        fish(g, fishX, y + h + 6, inside);

        float tension = FishingHudState.tension(partialTick);
        if (tension > 0.02f) {
            int tw = Math.round(w * tension);
            g.m_280509_(x, y + h + 3, x + w, y + h + 4, 0x33000000);
            g.m_280509_(x, y + h + 3, x + tw, y + h + 4, tension > 0.75f ? 0xFFE2727C : 0xFF79B4D8);
        }

        // The cursor's position over the bar.
        int handX = Mth.m_14045_(mouseX, x + 2, x + w - 2);
        g.m_280509_(handX, y - 22, handX + 1, y - 4, 0x55FFFFFF);
        g.m_280509_(handX - 2, y - 5, handX + 3, y - 4, 0xAAFFFFFF);

        // Out of the band: pulse its edges red.
        if (!inside) {
            int pulse = (int) ((Math.sin(Util.m_137550_() / 90.0) * 0.5 + 0.5) * 120.0);
            g.m_280509_(bandX - 2, y + 1, bandX + bandPx + 2, y + 2, (pulse << 24) | 0xE4453F);
            g.m_280509_(bandX - 2, y + h - 2, bandX + bandPx + 2, y + h - 1, (pulse << 24) | 0xE4453F);
        }

        // The lunge warning.
        if (FishingHudState.channel(3) > 0.2f) {
            // The blink alpha stays between 165 and 255 so the warning never vanishes.
            int blink = (int) ((Math.sin(Util.m_137550_() / 70.0) * 0.5 + 0.5) * 90.0) + 165;
            g.m_280509_(x, y - 2, x + w, y - 1, (blink << 24) | 0xE4453F);
            Layout.drawCentered(g, f_96547_, Component.m_237115_("fight.velvarix.lunge"),
                    x + w / 2, y - 36, w, (blink << 24) | 0xFFD7D7);
        }
    }

    private static void bobber(GuiGraphics g, int cx, int cy) {
        g.m_280509_(cx - 3, cy - 1, cx + 4, cy + 8, 0xFF10202C);
        g.m_280509_(cx - 2, cy, cx + 3, cy + 3, 0xFFE8536F);
        g.m_280509_(cx - 2, cy + 3, cx + 3, cy + 7, 0xFFF2F2F2);
        g.m_280509_(cx - 1, cy - 3, cx, cy, 0xFF10202C);
    }

    private static void fish(GuiGraphics g, int cx, int cy, boolean inside) {
        int body = inside ? 0xFFFFFFFF : 0xFF9FB4C4;
        g.m_280509_(cx - 3, cy + 1, cx + 2, cy + 5, body);
        g.m_280509_(cx - 4, cy + 2, cx - 3, cy + 4, body);
        g.m_280509_(cx + 2, cy + 2, cx + 4, cy + 4, body);
        g.m_280509_(cx + 3, cy, cx + 4, cy + 6, body);
        g.m_280509_(cx, cy + 2, cx + 1, cy + 3, 0xFF10202C);
    }

    /** PULSE: a growing ring to stop on the target ring, inside a soft window band. */
    private void drawPulse(GuiGraphics g, float partialTick) {
        int cx = f_96543_ / 2;
        int cy = pulseCentreY();
        int span = pulseSpan();

        float target = Mth.m_14036_(FishingHudState.channel(1), 0f, 1f);
        float window = Math.max(0.02f, FishingHudState.channel(2));
        float ringValue = Mth.m_14036_(FishingHudState.channel(0, partialTick), 0f, 1f);
        drawnRing = ringValue;
        boolean active = FishingHudState.channel(7) > 0.5f;
        float flash = Mth.m_14036_(FishingHudState.channel(6), 0f, 1f);
        int judge = Math.round(FishingHudState.channel(5));

        int targetR = Math.max(10, Math.round(span * target));
        int windowOuter = Math.round(span * (target + window));
        // The inner window edge never drops under 4, so a large window around a small target keeps
        // a hole.
        int windowInner = Math.max(4, Math.round(span * Math.max(0f, target - window)));

        // The window (soft band), the target ring and the centre point.
        ring(g, cx, cy, windowOuter, Math.max(2, windowOuter - windowInner), 0x38FFE9B8);
        ring(g, cx, cy, targetR, 2, 0xFFE9EEF1);
        disc(g, cx, cy, 3, 0x66FFE9B8);

        // The player's ring — white while within the window.
        if (active) {
            int r = Math.max(3, Math.round(span * ringValue));
            boolean near = Math.abs(ringValue - target) <= window;
            ring(g, cx, cy, r, near ? 3 : 2, near ? 0xFFFFFFFF : 0xFF3E9BE8);
        }

        // The judgement of the last beat, fading out.
        if (flash > 0.01f) {
            int alpha = Math.round(flash * 190) << 24;
            // Judgement 2 or more is clean, 1 scraped, anything lower missed.
            int tint = judge >= 2 ? 0x8CF0C8 : (judge == 1 ? 0xFFE9B8 : 0xE4453F);
            ring(g, cx, cy, targetR + 6, 2, alpha | tint);
            Component word = Component.m_237115_(judge >= 2 ? "hud.velvarix.pulse_clean"
                    : judge == 1 ? "hud.velvarix.pulse_scraped" : "hud.velvarix.pulse_missed");
            g.m_280614_(f_96547_, word, cx - f_96547_.m_92852_(word) / 2, cy + targetR + 14,
                    (Math.round(flash * 255) << 24) | tint, false);
        }

        // Beats landed out of those needed.
        int needed = Math.max(1, Math.round(FishingHudState.channel(8)));
        int landed = Mth.m_14045_(Math.round(FishingHudState.channel(3)), 0, needed);
        int pip = 6;
        int pipsW = needed * pip + (needed - 1) * 3;
        int pipX = cx - pipsW / 2;
        int pipY = cy + span + 12;
        for (int i = 0; i < needed; i++) {
            int px = pipX + i * (pip + 3);
            g.m_280509_(px, pipY, px + pip, pipY + pip, i < landed ? 0xFFE9EEF1 : 0xFF15405F);
        }

        float tension = FishingHudState.tension(partialTick);
        if (tension > 0.02f) {
            int tw = Math.min(220, Math.max(120, f_96543_ / 4));
            int tx = cx - tw / 2;
            g.m_280509_(tx, pipY + 12, tx + tw, pipY + 13, 0x55000000);
            g.m_280509_(tx, pipY + 12, tx + Math.round(tw * tension), pipY + 13,
                    tension > 0.75f ? 0xFFE2727C : 0xFF79B4D8);
        }
    }

    private void drawStatus(GuiGraphics g) {
        MinigameType style = FishingHudState.type();
        Rarity rarity = FishingHudState.rarity();

        Component stage;
        if (holdPhase()) {
            stage = Component.m_237115_("hud.velvarix.hold_it");
        } else if (style == MinigameType.SURGE) {
            int needed = Math.max(1, Math.round(FishingHudState.channel(5)));
            int struck = Mth.m_14045_(Math.round(FishingHudState.channel(3)), 0, needed);
            stage = Component.m_237110_("hud.velvarix.strikes", struck, needed);
        } else if (style == MinigameType.PULSE) {
            int needed = Math.max(1, Math.round(FishingHudState.channel(8)));
            int landed = Mth.m_14045_(Math.round(FishingHudState.channel(3)), 0, needed);
            stage = Component.m_237110_("hud.velvarix.beats", landed, needed);
        } else {
            int count = markCount();
            // The shown mark index is clamped so it never exceeds the count once every mark is
            // answered.
            stage = Component.m_237110_("hud.velvarix.marks", Mth.m_14045_(nextMark(), 0, count), count);
        }

        // The instruction line for the current style.
        int room = Math.min(420, f_96543_ - 40);
        if (holdPhase()) {
            Layout.drawCentered(g, f_96547_, Component.m_237115_("hud.velvarix.hold_how"),
                    f_96543_ / 2, barY() + barH() + 16, room, 0xBFD8EA);
        } else if (style == MinigameType.SURGE) {
            Layout.drawCentered(g, f_96547_, Component.m_237115_("hud.velvarix.strike_how"),
                    f_96543_ / 2, barY() + barH() + 21, room, 0xBFD8EA);
        } else if (style == MinigameType.PULSE) {
            // In the footer row above the HUD (see writingHeight).
            Layout.drawCentered(g, f_96547_, Component.m_237115_("hud.velvarix.pulse_how"),
                    f_96543_ / 2, f_96544_ - hudRoom() - tutorialHeight() - 11, room, 0xBFD8EA);
        }

        Component line = Component.m_237119_()
                .m_7220_(Component.m_237115_(style.translationKey()).m_130948_(rarity.color()))
                .m_7220_(Component.m_237113_("   "))
                .m_7220_(Units.kg(FishingHudState.weight(), 2))
                .m_7220_(Component.m_237113_("   "))
                .m_7220_(stage);
        // Above the pulse ring, otherwise above the bar.
        int y = style == MinigameType.PULSE && !holdPhase()
                ? Math.max(6, pulseCentreY() - pulseSpan() - 16)
                : barY() - 18;
        Layout.drawCentered(g, f_96547_, line, f_96543_ / 2, y, room, 0xE6F2FF);
    }

    private void drawTutorial(GuiGraphics g) {
        if (holdPhase() || tutorialHeight() <= 0) return;

        List<FormattedCharSequence> lines = tutorialLines();
        int y = f_96544_ - hudRoom() - tutorialHeight();
        int widest = 0;
        for (FormattedCharSequence line : lines) widest = Math.max(widest, f_96547_.m_92724_(line));
        int plateW = widest + 16;
        // Rounds an odd width up, so half of it is a whole number.
        plateW += plateW % 2; // even, so it centres exactly
        int left = f_96543_ / 2 - plateW / 2;
        int top = y - 5;
        int bottom = y + lines.size() * 11 + 1;
        g.m_280509_(left, top, left + plateW, bottom, Ink.alpha(0xFF070B10, 0.84f));
        Surface.keyline(g, left, top, plateW, bottom - top, 0xFF24303F);
        for (FormattedCharSequence line : lines) {
            // Each line is centred on its own width less 1, since the font's reported width
            // includes a trailing pixel.
            g.m_280649_(f_96547_, line, f_96543_ / 2 - Math.max(0, f_96547_.m_92724_(line) - 1) / 2, y,
                    0xFFC8D8E8, false);
            y += 11;
        }
    }

    private static int sq(int v) {
        return v * v;
    }

    /** A filled circle, one scanline at a time. */
    private static void disc(GuiGraphics g, int cx, int cy, int radius, int color) {
        if (radius <= 0) return;
        for (int dy = -radius; dy <= radius; dy++) {
            // For each scanline the half-width is the integer square root of r² − dy², so the disc
            // is 2·dx + 1 wide.
            int dx = (int) Math.sqrt((double) radius * radius - (double) dy * dy);
            g.m_280509_(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

    /** A ring; {@code thickness} measured inward from {@code radius}. */
    private static void ring(GuiGraphics g, int cx, int cy, int radius, int thickness, int color) {
        // A ring whose thickness would fill or pass its centre draws nothing.
        if (radius <= thickness) return;
        int inner = radius - thickness;
        for (int dy = -radius; dy <= radius; dy++) {
            int outerDx = (int) Math.sqrt((double) radius * radius - (double) dy * dy);
            if (Math.abs(dy) > inner) {
                // Above or below the hole entirely — a chord of the band.
                g.m_280509_(cx - outerDx, cy + dy, cx + outerDx + 1, cy + dy + 1, color);
                continue;
            }
            int innerDx = (int) Math.sqrt((double) inner * inner - (double) dy * dy);
            g.m_280509_(cx - outerDx, cy + dy, cx - innerDx, cy + dy + 1, color);
            g.m_280509_(cx + innerDx + 1, cy + dy, cx + outerDx + 1, cy + dy + 1, color);
        }
    }

    /**
     * A horizontal pill — a rectangle with fully-rounded ends (the radius is half the height).
     * Used for the gauges.
     */
    private static void capsule(GuiGraphics g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        int r = h / 2;
        g.m_280509_(x + r, y, x + w - r, y + h, color);
        for (int dy = 0; dy < h; dy++) {
            int off = dy - r;
            // The max with 0 guards the square root where an odd height puts the row offset past
            // r.
            int dx = (int) Math.sqrt(Math.max(0, (double) r * r - (double) off * off));
            g.m_280509_(x + r - dx, y + dy, x + r, y + dy + 1, color);
            g.m_280509_(x + w - r, y + dy, x + w - r + dx, y + dy + 1, color);
        }
    }

    @Override
    public boolean m_7043_() {
        // Returning false means opening this screen does not pause the game.
        return false;
    }

    /** Open the catching screen once the session is reeling and no other screen is open. */
    public static void openIfNeeded() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // Only opens when no screen is open at all, including this one, so it can run every tick
        // without reopening.
        if (mc.f_91080_ != null) return; // never clobber another screen

        if (!FishingHudState.isActive()) return;
        if (FishingHudState.phase() != FishingSession.Phase.REELING) return;

        mc.m_91152_(new CatchScreen());
    }
}
