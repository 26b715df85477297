package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.FishingHudState;
import com.velvarix.client.VitalsOverlay;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishStack;
import com.velvarix.fishing.minigame.KnotMinigame;
import com.velvarix.fishing.minigame.MinigameType;
import com.velvarix.fishing.minigame.RhythmMinigame;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SFishingAim;
import com.velvarix.net.c2s.C2SFishingHit;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the arcade minigames (hookset, rhythm, waves, knot, track) inside {@link CatchScreen}
 * and turns the player's clicks and keys into hits for the server.
 *
 * <p>Everything drawn is read from the fishing HUD channels; server-rate values are eased
 * with {@link Ramp} so they move smoothly between updates.
 */
@OnlyIn(Dist.CLIENT)
public final class ArcadeView {

    private static final int GAUGE_H = 11;
    /** Minimum room kept free at the bottom of the screen for the hotbar. */
    private static final int HOTBAR_ROOM = 48;

    // The two keys, coloured by which button answers them.
    private static final int LMB = 0xFF6FD0DD;
    private static final int RMB = 0xFFF2C75C;
    private static final int PERFECT_TINT = 0x8CF0C8;
    private static final int GOOD_TINT   = 0xFFE9B8;
    private static final int MISS_TINT   = 0xE4453F;

    private final CatchScreen screen;
    private int hudRoom() {
        // Keeps room for the hotbar and for the vitals overlay, 4px above it, whichever is taller.
        return Math.max(HOTBAR_ROOM, height() - VitalsOverlay.top(height()) + 4);
    }

    private final Ramp approach = new Ramp();
    private final Ramp clock    = new Ramp();
    private final Ramp wave     = new Ramp();

    // Judgement bursts, kept in a small ring buffer.
    private static final int BURSTS = 6;
    private final float[] burstX   = new float[BURSTS];
    private final float[] burstY   = new float[BURSTS];
    private final long[]  burstAt  = new long[BURSTS];
    private final int[]   burstTint= new int[BURSTS];
    private int burstNext;

    private int missFlash;    // ticks of red screen flash left after a miss
    private int   lastJudgeSeen;
    private float lastFlash;
    private long comboPopAt, milestoneAt;
    /** Notes already pressed locally, so one note is not answered twice before the server reports it. */
    private int pressedNotes;

    /** When each button was last pressed, for lighting its receptor ring. */
    private final long[] receptorAt = new long[2];
    /** The eased rhythm clock the notes were last drawn with. */
    private float shownClock;

    /** Last rendered position of the target circle, where hookset bursts are drawn. */
    private float lastCircleX;
    private float lastCircleY;

    ArcadeView(CatchScreen screen) {
        this.screen = screen;
    }

    private static MinigameType type() {
        return FishingHudState.type();
    }

    static boolean handles(MinigameType type) {
        return type == MinigameType.HOOKSET || type == MinigameType.RHYTHM
                || type == MinigameType.WAVES
                || type == MinigameType.KNOT || type == MinigameType.TRACK;
    }

    private static float ch(int index) {
        return FishingHudState.channel(index);
    }

    private int width()  { return screen.f_96543_; }
    private int height() { return screen.f_96544_; }

    /** Width of the field, between 220 and 380. */
    private int stageW() {
        return Math.min(380, Math.max(220, width() - 100));
    }
    private int stageX() {
        return width() / 2 - stageW() / 2;
    }
    /** Whether the tutorial panel is showing. */
    private boolean teaching() {
        return screen.tutorialHeightPublic() > 0;
    }

    /** The lowest point the field may reach: above the hotbar, above the tutorial. */
    private int bottomLimit() {
        // With the tutorial showing, the field sits above it with 12px to spare; without it, 6px
        // above the hotbar area.
        return teaching()
                ? height() - hudRoom() - screen.tutorialHeightPublic() - 12
                : height() - hudRoom() - 6;
    }
    /** Room needed under the field for the progress bar, plus the how-to line when there is no tutorial. */
    private int belowStage() {
        return 33 + (teaching() ? 0 : 20);
    }

    /** The field's height, between 100 and 150, fitted above what sits below it. */
    private int stageH() {
        // The 34px is for the header above the field.
        return Mth.m_14045_(bottomLimit() - 34 - belowStage(), 100, 150);
    }
    /** Where the field sits: near the middle, but never below the bottom limit. */
    private int stageTop() {
        int wanted = Math.max(34, height() / 2 - stageH() / 2 - 20);
        // The field stays at least 28px from the top, even if this pushes it past the bottom limit
        // on short screens.
        return Math.max(28, Math.min(wanted, bottomLimit() - stageH() - belowStage()));
    }

    // === Frame maintenance (called from CatchScreen.tick) ==========================================

    void tick() {
        if (missFlash > 0) missFlash--;

        if (type() == MinigameType.TRACK) sendAim();
        if (type() == MinigameType.KNOT)  syncKnot();
        // A rising judgement flash means the server has just judged something.
        float flash = ch(flashChannel());
        int judge = Math.round(ch(judgeChannel()));
        // Works on the rising edge of the flash, so each server judgement fires once even though
        // the channel stays lit for several ticks.
        if (flash > lastFlash + 0.01F && judge != 0) onServerJudge(judge);
        lastFlash = flash;

        // The combo pops when it rises, and every tenth hit plays a chime.
        int combo = Math.round(ch(21));
        // A reset or drop updates lastCombo without a pop.
        if (combo != lastCombo) {
            if (combo > lastCombo) {
                comboPopAt = Util.m_137550_();
                // Checked only while the combo is rising, so falling back onto a multiple of ten
                // does not chime.
                if (combo % 10 == 0) {
                    milestoneAt = comboPopAt;
                    sound(SoundEvents.f_12275_, 1.6F, 0.5F);
                }
            }
            lastCombo = combo;
        }
    }

    private int lastCombo;

    private int flashChannel() {
        // Rhythm keeps its flash and judgement on channels 10 and 11; every other minigame uses 5
        // and 6.
        return switch (type()) {
            case HOOKSET -> 5;
            case RHYTHM  -> 10;
            case KNOT    -> 5;
            case TRACK   -> 5;
            default      -> 5;
        };
    }

    private int judgeChannel() {
        return switch (type()) {
            case HOOKSET -> 6;
            case RHYTHM  -> 11;
            case KNOT    -> 6;
            case TRACK   -> 6;
            default      -> 6;
        };
    }

    /** A judgement arrived from the server this tick. */
    private void onServerJudge(int judge) {
        // Any negative judgement, including -2 for a lost combo, starts a five-tick red flash.
        if (judge < 0) missFlash = 5;
        if (type() == MinigameType.HOOKSET) {
            burst(lastCircleX, lastCircleY,
                    judge >= 2 ? PERFECT_TINT : judge == 1 ? GOOD_TINT : MISS_TINT);
            if (judge < 0) sound(SoundEvents.f_12209_.m_203334_(), 0.6F, 0.6F);
        } else if (type() == MinigameType.WAVES) {
            // The burst sits on the float, in the centre of the field.
            burst(width() / 2F, wavesCentreY(),
                    judge >= 2 ? PERFECT_TINT : judge == 1 ? GOOD_TINT : MISS_TINT);
            // Only -1 plays the miss sound here; -2 is silent for waves.
            if (judge == -1) sound(SoundEvents.f_12209_.m_203334_(), 0.6F, 0.6F);
        } else if (type() == MinigameType.KNOT) {
            burst(width() / 2F, knotRowY(),
                    judge >= 2 ? PERFECT_TINT : judge == 1 ? GOOD_TINT : MISS_TINT);
            if (judge < 0) sound(SoundEvents.f_12209_.m_203334_(), 0.6F, 0.6F);
            else sound(SoundEvents.f_12275_, 1.4F + Math.min(0.5F, lastCombo * 0.02F), 0.35F);
        } else if (judge == -1) {
            sound(SoundEvents.f_12209_.m_203334_(), 0.7F, 0.5F);
        }
    }

    // === Input ====================================================================================

    /** A mouse press on the screen, answered by the current minigame. */
    boolean press(double mouseX, double mouseY, int button) {
        return switch (type()) {
            case HOOKSET -> pressHookset(mouseX, mouseY);
            case RHYTHM  -> pressRhythm(button == 1 ? 1 : 0);
            case WAVES   -> pressWaves();
            // Knot and track take no mouse input but consume the click.
            case KNOT    -> true;
            case TRACK   -> true;
            default      -> false;
        };
    }

    /**
     * A keyboard press. The knot reads arrow and WASD keys; elsewhere Space and Z stand in for
     * the left button and X for the right one.
     */
    boolean key(int keyCode, double mouseX, double mouseY) {
        // The knot reads directions only; the track uses no keys.
        if (type() == MinigameType.KNOT) return pressKnot(keyCode);
        if (type() == MinigameType.TRACK) return false;
        // X is the right button and Space or Z the left; other keys are not consumed.
        boolean right = keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_X;
        boolean known = keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE
                || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_Z
                || right;
        if (!known) return false;
        // Space is not a rhythm key.
        if (type() == MinigameType.RHYTHM && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE) {
            return false;
        }
        return press(mouseX, mouseY, right ? 1 : 0);
    }

    private boolean pressHookset(double mouseX, double mouseY) {
        int next = Math.round(ch(1));
        int count = Math.round(ch(0));
        // Presses are consumed even when nothing is hit, so they never fall through to other
        // handlers.
        if (next < 0 || next >= count) return true;   // every circle is already done

        float a = hooksetApproach();
        if (a < 0) return true;   // the circle has not appeared yet
        int cx = circleX(ch(10));
        int cy = circleY(ch(11));
        int r = circleRadius();
        // The press must land on the circle, with 3px of slack.
        double dx = mouseX - cx, dy = mouseY - cy;
        // Squared distances avoid a square root: radius 13 accepts presses up to 16px from the
        // centre.
        if (dx * dx + dy * dy > (double) (r + 3) * (r + 3)) return true;

        lastCircleX = cx;
        lastCircleY = cy;
        // The eased approach is sent with the hit, so the server judges the press against what the
        // player saw.
        FCNetwork.toServer(new C2SFishingHit(next, a));
        float error = Math.abs(a - 1.0F);
        float perfect = ch(15);
        float good = ch(16);
        // Only a hit inside the good window plays the climbing note.
        if (error <= good) {
            // The pitch climbs with the circle's index, and a perfect hit adds 0.2 on top; sound()
            // clamps it to 0.5 to 2.0.
            sound(SoundEvents.f_12210_.m_203334_(), 1.0F + next * 0.12F + (error <= perfect ? 0.2F : 0.0F), 0.6F);
        }
        return true;
    }

    private boolean pressRhythm(int button) {
        receptorAt[button] = Util.m_137550_();
        double[] times = rhythmTimes();
        // A note counts as resolved if the server hit it, missed it, or this client already
        // pressed it.
        int resolved = Math.round(ch(7))
                | Math.round(ch(9)) | pressedNotes;
        // The eased clock the notes are drawn with, so the press matches what is on screen.
        float now = shownClock;

        // The nearest unresolved note — one press answers one note, whatever lane it is in.
        int best = -1;
        double bestError = Double.MAX_VALUE;
        for (int i = 0; i < times.length; i++) {
            if ((resolved >> i & 1) != 0) continue;
            double error = Math.abs(times[i] - now);
            if (error < bestError) {
                bestError = error;
                best = i;
            }
        }

        // A press farther than 5.6 ticks from every open note is sent as a stray press; codes from
        // 1000 keep it apart from note codes, which are note * 2 + button.
        if (best < 0 || bestError > 5.6F) {
            // A press with no note near it.
            FCNetwork.toServer(new C2SFishingHit(1000 + button, now));
            sound(SoundEvents.f_12215_.m_203334_(), 0.8F, 0.3F);
            return true;
        }
        // Marks the note locally so a second press cannot claim it before the server's hit or miss
        // mask includes it; render clears these bits once the server reports them.
        pressedNotes |= 1 << best;
        // Encodes note and button as one number: note 3 with the right button is sent as 7.
        FCNetwork.toServer(new C2SFishingHit(best * 2 + button, now));
        // Each bit of the kind channel says which button a note wants.
        int kind = (Math.round(ch(2)) >> best) & 1;
        // The chime plays only for the right button within 3.6 ticks; the server makes the real
        // judgement.
        if (kind == button && bestError <= 3.6F) {
            float pitch = button == 0 ? 1.2F : 0.9F;
            sound(button == 0 ? SoundEvents.f_12210_.m_203334_() : SoundEvents.f_12211_.m_203334_(),
                    pitch + Math.min(0.5F, lastCombo * 0.02F), 0.6F);
        } else {
            sound(SoundEvents.f_12209_.m_203334_(), 0.6F, 0.5F);
        }
        return true;
    }

    private boolean pressWaves() {
        // With no wave running the press is still reported, without a value.
        if (ch(11) < 0.5F) {
            // -1 marks a press made while no wave was running.
            FCNetwork.toServer(new C2SFishingHit(Math.round(ch(12)), -1.0F));
            return true;
        }
        // The smoothed value, same as what is drawn.
        float v = wavesValue();
        FCNetwork.toServer(new C2SFishingHit(Math.round(ch(12)), v));

        float error = Math.abs(v - 1.0F);
        if (error <= ch(2)) {
            // A note climbing with the combo.
            sound(SoundEvents.f_12216_.m_203334_(), 1.0F + Math.min(0.8F, lastCombo * 0.04F), 0.6F);
        }
        return true;
    }

    /** Sends the cursor's position along the track lane, as a fraction, when it has moved. */
    private void sendAim() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91067_ == null) return;
        // Converts the raw window mouse position to GUI-scaled units, the same space laneX is in.
        double mouseX = mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_() / mc.m_91268_().m_85443_();
        // A scripted aim from 0 upward replaces the cursor completely.
        float aim = scriptAim >= 0 ? scriptAim
                : Mth.m_14036_((float) (mouseX - laneX()) / Math.max(1, laneW()), 0, 1);
        // Sends only when the aim moves by 0.002 or more, to limit packets as the cursor jitters.
        if (Math.abs(aim - sentAim) < 0.002F) return;
        sentAim = aim;
        FCNetwork.toServer(new C2SFishingAim(aim));
    }
    /** The aim last sent to the server. */
    private float sentAim = -1;

    /** The lane the track minigame's net moves across. */
    private int laneX() { return stageX() + 16; }
    private int laneW() { return stageW() - 32; }

    /** Where the track lane was last drawn. */
    public static int lastLaneX = -1;
    public static int lastLaneW = -1;
    /** When 0 or more, the aim sent instead of the cursor's; -1 leaves the cursor in charge. */
    public static float scriptAim = -1;

    /** The aim drawn this frame. */
    private float shownAim = 0.5F;

    private void sound(SoundEvent s, float pitch, float vol) {
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(s, Mth.m_14036_(pitch, 0.5F, 2.0F), vol));
    }

    private void burst(float x, float y, int tint) {
        // Overwrites the oldest of the six slots once all are used.
        int slot = burstNext++ % BURSTS;
        burstX[slot] = x;
        burstY[slot] = y;
        burstAt[slot] = Util.m_137550_();
        burstTint[slot] = tint;
    }

    // === Smoothed reads of the channels ===========================================================

    /** The hookset circle's approach, eased between server updates. Negative while it is appearing. */
    private float hooksetApproach() {
        float raw = ch(2);
        // Floored at 1 so the rate per tick never divides by zero.
        float ticks = Math.max(1F, ch(14));
        // While the circle is still appearing, the approach runs at 1/14 per tick; after that it
        // runs at one over the channel's tick count, floored at 1.
        return approach.value(raw, raw < 0 ? 1F / 14F
                : 1F / ticks);
    }

    /** The waves value, eased the same way; 0 while no wave is running. */
    private float wavesValue() {
        // Returns 0 while no wave is running; this keeps the Ramp on its last value until the next
        // wave.
        if (ch(11) < 0.5F) return 0F;
        float raw = ch(1);
        float ticks = Math.max(1F, ch(14));
        return wave.value(raw, 1F / ticks);
    }

    /** The note times of the current rhythm chart, built from the channels. */
    private double[] rhythmTimes() {
        return RhythmMinigame.times(Math.round(ch(1)),
                ch(14), ch(3),
                ch(5), Math.round(ch(6)));
    }

    // === Rendering ================================================================================

    void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        int x = stageX(), y = stageTop(), w = stageW(), h = stageH();

        water(g, x, y, w, h);

        switch (type()) {
            case HOOKSET -> hookset(g, font, mouseX, mouseY);
            case RHYTHM  -> rhythm(g, font);
            case KNOT   -> knot(g, font);
            case TRACK -> track(g, font, mouseX);
            case WAVES -> waves(g, font);
            default      -> { }
        }

        bursts(g);
        header(g, font);
        judgeWord(g, font);

        progress(g, font);
        howTo(g, font);

        if (missFlash > 0) {
            // Five ticks at 6 alpha each fade from 30 down to 6, then disappear.
            g.m_280509_(0, 0, width(), height(), (missFlash * 6 << 24) | MISS_TINT);
        }
    }

    /** The water the field is drawn on, framed in the fish's rarity colour. */
    private void water(GuiGraphics g, int x, int y, int w, int h) {
        int tint = FishingHudState.rarity().tint();
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1,
                Ink.alpha(Ink.mix(0xFF000000 | tint, 0xFF070B10, 0.55F), 0.9F));
        g.m_280509_(x, y, x + w, y + h, 0xD00A1A2A);

        // Depth without a texture: a lighter sheet over the upper half.
        g.m_280509_(x, y, x + w, y + h / 2, 0x220E3A5A);
        // A bright line along the surface.
        g.m_280509_(x, y, x + w, y + 1, 0x33FFFFFF);

        // Surface ripples, drawn as short passing glints so the eye reads "motion".
        long now = Util.m_137550_();
        int rows = Math.max(3, h / 22);
        for (int row = 0; row < rows; row++) {
            int base = y + 10 + row * (h - 20) / Math.max(1, rows - 1);
            double speed = (row % 2 == 0 ? 1.0 : -0.7) * now / 900.0;
            for (int px = x + 4 + row * 7 % 9; px < x + w - 4; px += 9) {
                double phase = px * 0.045 + speed + row;
                int dy = (int) Math.round(Math.sin(phase) * 2.0);
                int alpha = (int) (18 + 14 * (Math.sin(phase * 0.5) * 0.5 + 0.5));
                g.m_280509_(px, base + dy, px + 4, base + dy + 1, (alpha << 24) | 0xBFE4F5);
            }
        }
    }

    private void header(GuiGraphics g, Font font) {
        MinigameType type = type();
        int top = stageTop() - 14;
        int left = stageX(), right = left + stageW();

        g.m_280509_(left, top - 4, right, stageTop() - 1, 0xD8070D14);
        g.m_280509_(left, stageTop() - 2, right, stageTop() - 1, 0x60E9F1F6);

        // The minigame's name in the rarity colour, then the fish's weight.
        Component title = Component.m_237119_()
                .m_7220_(Component.m_237115_(type.translationKey())
                        .m_130948_(FishingHudState.rarity().color()))
                .m_7220_(Component.m_237113_("   "))
                .m_7220_(Units.kg(FishingHudState.weight(), 2));

        // Allowed mistakes as small marks, spent ones crossed out and the last one painted red.
        int allowed;
        int used;
        // The stored counts are one below what is allowed, hence the + 1; waves, knot and track
        // use channels 9 and 10.
        switch (type) {
            case HOOKSET -> { allowed = Math.round(ch(8)) + 1;
                used = Math.round(ch(7)); }
            case RHYTHM  -> { allowed = Math.round(ch(13)) + 1;
                used = Math.round(ch(15)); }
            default      -> { allowed = Math.round(ch(10)) + 1;
                used = Math.round(ch(9)); }
        }
        // Capped at nine marks so the row fits in the header.
        allowed = Mth.m_14045_(allowed, 1, 9);
        int size = 7, gap = 3;
        // Right-aligned marks with their label to the left.
        Component label = Component.m_237115_("hud.velvarix.errors");
        int marks = allowed * (size + gap) - gap;
        int marksAt = right - 6 - marks;
        int labelAt = marksAt - 4 - font.m_92852_(label);
        for (int i = 0; i < allowed; i++) {
            int mx = marksAt + i * (size + gap);
            boolean spent = i < used;
            boolean hot = i == allowed - 1;
            g.m_280509_(mx - 1, top - 1, mx + size + 1, top + size + 1, 0xFF04070A);
            g.m_280509_(mx, top, mx + size, top + size,
                    spent ? 0xFFE4453F : (hot ? 0xFF3A1A22 : 0xFF24303F));
            if (spent) {
                for (int k = 1; k < size - 1; k++) {
                    g.m_280509_(mx + k, top + k, mx + k + 1, top + k + 1, 0xFFFFD0D0);
                    g.m_280509_(mx + size - 1 - k, top + k, mx + size - k, top + k + 1, 0xFFFFD0D0);
                }
            }
        }
        g.m_280614_(font, label, labelAt, top, 0x9DB0C0, false);

        // The title is cut short before it reaches the label.
        Layout.drawLeft(g, font, title, left + 6, top, Math.max(40, labelAt - 8 - left - 6), 0xE6F2FF);

        combo(g, font);
    }

    /**
     * Combo chip: the count, a ten-cell ladder with the last cell gold, and a hint line.
     */
    private void combo(GuiGraphics g, Font font) {
        int combo = Math.round(ch(21));
        long now = Util.m_137550_();
        float pop = Mth.m_14036_(1F - (now - comboPopAt) / 220F, 0F, 1F);
        float gold = Mth.m_14036_(1F - (now - milestoneAt) / 1400F, 0F, 1F);

        Component text = Component.m_237110_("hud.velvarix.combo", combo);
        int tw = font.m_92852_(text);
        // The hint wraps to the chip's width.
        int cells = 10, cell = 5;
        Component hint = Component.m_237115_("hud.velvarix.combo_hint");
        // The chip is at least wide enough for the ten-cell ladder plus padding.
        int room = Math.max(cells * (cell + 1) + 11, stageW() / 2 - stageH() / 2 - 14);
        int cellsW = cells * (cell + 1) - 1;
        List<FormattedCharSequence> hintLines = font.m_92923_(hint, room - 12);
        int hw = 0;
        for (FormattedCharSequence l : hintLines) hw = Math.max(hw, font.m_92724_(l));
        int chipW = Math.min(room, Math.max(Math.max(tw, hw), cellsW) + 12);
        int chipH = 23 + hintLines.size() * 10;
        // Top-right corner of the field.
        int x = stageX() + stageW() - chipW - 6;
        int y = stageTop() + 6;

        int back = gold > 0 ? Ink.mix(0xCC04070A, 0xCCA87A22, gold) : 0xCC04070A;
        // Drawn above the field's contents.
        g.m_280168_().m_85836_();
        // Raised in z so it draws over the field's contents drawn earlier in the frame.
        g.m_280168_().m_252880_(0, 0, 220F);
        g.m_280509_(x, y, x + chipW, y + chipH, back);
        g.m_280509_(x, y + chipH - 1, x + chipW, y + chipH, combo > 0 ? RMB : 0xFF34455A);

        int textColour = combo == 0 ? 0xFF7B8FA2
                : Ink.mix(0xFFFFE9B8, 0xFFFFFFFF, pop);
        g.m_280614_(font, text, x + chipW / 2 - tw / 2,
                y + 3 - Math.round(pop * 2F), textColour, false);

        int filled = combo % cells;
        // A combo on a multiple of ten would otherwise show an empty ladder; during the gold glow
        // it shows full.
        if (combo > 0 && filled == 0 && gold > 0) filled = cells;   // show a full ladder on a milestone
        int cx = x + chipW / 2 - (cells * (cell + 1) - 1) / 2;
        for (int i = 0; i < cells; i++) {
            int colour = i < filled
                    ? (i == cells - 1 ? 0xFFFFE39B : RMB)
                    : 0xFF24303F;
            g.m_280509_(cx + i * (cell + 1), y + 15, cx + i * (cell + 1) + cell, y + 19, colour);
        }
        for (int i = 0; i < hintLines.size(); i++) {
            FormattedCharSequence l = hintLines.get(i);
            g.m_280649_(font, l, x + chipW / 2 - font.m_92724_(l) / 2,
                    y + 23 + i * 10, 0xFF8FA6BC, false);
        }
        g.m_280168_().m_85849_();
    }

    private void judgeWord(GuiGraphics g, Font font) {
        float flash = Mth.m_14036_(ch(flashChannel()), 0F, 1F);
        int judge = Math.round(ch(judgeChannel()));
        if (flash <= 0.01F || judge == 0) return;

        int tint = judge >= 2 ? PERFECT_TINT : judge == 1 ? GOOD_TINT : MISS_TINT;
        // -2 means the combo was lost, which gets its own word.
        String key = judge >= 2 ? "hud.velvarix.pulse_clean"
                : judge == 1 ? "hud.velvarix.pulse_scraped"
                : judge == -2 ? "hud.velvarix.combo_lost"
                : "hud.velvarix.pulse_missed";
        Component word = Component.m_237115_(key);
        float scale = 1.5F;
        int ww = Layout.displayWidth(font, word, scale);
        // Drawn above the header and the combo chip, rising as it fades in.
        g.m_280168_().m_85836_();
        // 230 puts the word above the combo chip, which sits at 220.
        g.m_280168_().m_252880_(0, 0, 230F);
        Layout.display(g, font, word, width() / 2 - ww / 2,
                stageTop() + 8 + Math.round((1F - flash) * -5F), scale,
                (Math.round(flash * 255) << 24) | tint, 0);
        g.m_280168_().m_85849_();
    }

    private void bursts(GuiGraphics g) {
        long now = Util.m_137550_();
        for (int i = 0; i < BURSTS; i++) {
            long age = now - burstAt[i];
            // A zero timestamp marks a slot that was never used; bursts last 360ms.
            if (burstAt[i] == 0 || age > 360) continue;
            float t = age / 360F;
            int r = Math.round(10 + t * 26);
            int alpha = Math.round((1F - t) * 220);
            ring(g, Math.round(burstX[i]), Math.round(burstY[i]), r,
                    t < 0.5F ? 3 : 2, (alpha << 24) | burstTint[i]);
            // A second, whiter inner ring.
            ring(g, Math.round(burstX[i]), Math.round(burstY[i]), Math.round(r * 0.6F),
                    1, (Math.round(alpha * 0.6F) << 24) | 0xFFFFFF);
        }
    }

    private void progress(GuiGraphics g, Font font) {
        int x = stageX(), w = stageW();
        int y = stageTop() + stageH() + 16;
        float gained = Mth.m_14036_(FishingHudState.progress(0), 0F, 1F);

        capsule(g, x, y, w, GAUGE_H, 0xFF12485C);
        capsule(g, x + 2, y + 2, w - 4, GAUGE_H - 4, 0xFF2E93AC);
        // The fill is only drawn past 4px, since a thinner capsule would have no flat middle.
        int done = Math.round((w - 4) * gained);
        if (done > 4) capsule(g, x + 2, y + 2, done, GAUGE_H - 4, 0xFFB4C3CF);

        Layout.drawLeft(g, font, Component.m_237115_("hud.velvarix.gauge_line"),
                x, y - GAUGE_H, w / 2, 0x8FA6BC);
        if (type() == MinigameType.RHYTHM) {
            // Rhythm shows its accuracy instead of a percentage.
            accuracy(g, font, x + w, y - GAUGE_H, w / 2);
        } else {
            int pct = Math.round(gained * 100);
            Layout.drawRight(g, font, Component.m_237113_(pct + "%"), x + w, y - GAUGE_H, w / 2, 0xE6F2FF);
        }
    }

    /** One line under the bar saying how to play, unless the tutorial is showing. */
    private void howTo(GuiGraphics g, Font font) {
        if (teaching()) return;
        String key = switch (type()) {
            case HOOKSET -> "hud.velvarix.act.hookset_how";
            case RHYTHM  -> "hud.velvarix.act.rhythm_how";
            case KNOT    -> "hud.velvarix.act.knot_how";
            case TRACK   -> "hud.velvarix.act.track_how";
            case WAVES   -> "hud.velvarix.act.waves_how";
            default      -> "hud.velvarix.act.waves_how";
        };
        int y = stageTop() + stageH() + 16 + GAUGE_H + 8;
        Layout.drawCentered(g, font, Component.m_237115_(key), width() / 2, y,
                Math.min(stageW(), width() - 40), 0x8FA6BC);
    }

    // === Target rendering =========================================================================

    private int circleRadius() {
        // Scales with the field's height, never below 13px.
        return Math.max(13, Math.round(ch(3) * stageH() * 1.15F));
    }

    /** Where a horizontal fraction lands, keeping three radii of margin at each side. */
    private int circleX(float fraction) {
        int r = circleRadius();
        // Three radii of margin at each side keep the approach ring, which starts at 3.3 radii,
        // mostly inside the field.
        int margin = r * 3;
        int usable = Math.max(1, stageW() - margin * 2);
        return stageX() + margin + Math.round(Mth.m_14036_(fraction, 0, 1) * usable);
    }

    /** Where a vertical fraction lands, keeping the whole circle inside the field. */
    private int circleY(float fraction) {
        int r = circleRadius();
        // Starts 34px below the top, below the header and combo area, and keeps the bottom 18px
        // clear for the pip strip.
        int top = stageTop() + 34 + r;
        int usable = Math.max(1, stageTop() + stageH() - 18 - r - top);
        return top + Math.round(Mth.m_14036_(fraction, 0, 1) * usable);
    }

    private void hookset(GuiGraphics g, Font font, int mouseX, int mouseY) {
        int count = Math.round(ch(0));
        int next = Math.round(ch(1));
        int errors = Math.round(ch(7));
        int tint = 0xFF000000 | FishingHudState.rarity().tint();

        // Sequence strip: done, current and still to come.
        int pip = 6, px = stageX() + 8, py = stageTop() + stageH() - 12;
        for (int i = 0; i < count; i++) {
            int colour = i < next ? 0xFF74D69A : (i == next ? 0xFFFFFFFF : 0xFF34455A);
            disc(g, px + i * (pip + 5) + pip / 2, py + pip / 2, pip / 2, colour);
        }
        if (errors > 0) {
            Component missed = Component.m_237110_("hud.velvarix.hookset_missed", errors);
            g.m_280614_(font, missed, px + count * (pip + 5) + 4, py - 1, 0xFFE4453F, false);
        }

        // Nothing is drawn past the last circle, and the press is ignored there as well.
        if (next >= count) return;   // every circle is done

        float a = hooksetApproach();
        int cx = circleX(ch(10));
        int cy = circleY(ch(11));
        int r = circleRadius();
        lastCircleX = cx;
        lastCircleY = cy;

        // The following circle, when there is one: a dotted path to it and a faint numbered ring.
        float nextXf = ch(12);
        if (nextXf >= 0) {
            int nx = circleX(nextXf);
            int ny = circleY(ch(13));
            double dist = Math.hypot(nx - cx, ny - cy);
            int dots = (int) (dist / 10);
            for (int i = 1; i < dots; i++) {
                double t = (double) i / dots;
                int dx = (int) Math.round(cx + (nx - cx) * t);
                int dy = (int) Math.round(cy + (ny - cy) * t);
                // Dots within r + 4 of either centre are skipped so the path does not cross the
                // rings.
                if (Math.hypot(dx - cx, dy - cy) < r + 4 || Math.hypot(dx - nx, dy - ny) < r + 4) {
                    continue;   // no dots inside either circle
                }
                g.m_280509_(dx - 1, dy - 1, dx + 1, dy + 1, 0x55FFFFFF);
            }
            ring(g, nx, ny, r, 1, 0x40FFFFFF);
            numberIn(g, font, next + 2, nx, ny, 0x66FFFFFF);
        }

        // Fades in as the approach rises from -1 to 0.
        float appear = a < 0 ? Mth.m_14036_(1F + a, 0, 1) : 1F;
        int alpha = Math.round(appear * 255);
        // The fill is stronger while the cursor is over the circle.
        boolean hovered = (mouseX - cx) * (mouseX - cx) + (mouseY - cy) * (mouseY - cy) <= (r + 3) * (r + 3);
        disc(g, cx, cy, r, (Math.round(appear * (hovered ? 120 : 80)) << 24) | (tint & 0xFFFFFF));
        ring(g, cx, cy, r, 2, (alpha << 24) | 0xFFFFFF);
        ring(g, cx, cy, r - 3, 1, (Math.round(appear * 90) << 24) | (tint & 0xFFFFFF));
        numberIn(g, font, next + 1, cx, cy, (alpha << 24) | 0xFFFFFF);

        // The approach ring closes onto the circle and slightly past its edge, coloured by
        // how good a press would be right now.
        if (a >= 0) {
            float perfect = ch(15);
            float good = ch(16);
            float error = Math.abs(a - 1F);
            // The ring keeps closing past a = 1 down to 0.3 radii inside the edge, so a late press
            // still has something to aim at.
            float closing = Mth.m_14036_(1F - a, -0.30F, 1F);
            // At a = 0 the radius is 3.3r, at a = 1 it is r, and at a = 1.3 it is 0.7r.
            int miss = Math.round(r * (1F + 2.3F * Math.max(0F, closing)))
                    + (closing < 0 ? Math.round(closing * r) : 0);
            int colour = error <= perfect ? PERFECT_TINT
                    : error <= good ? GOOD_TINT : 0xFFFFFFFF;
            // It brightens as it closes.
            int ringAlpha = Math.round(Mth.m_14179_(Mth.m_14036_(a, 0, 1), 90, 255));
            // Never drawn more than 6px inside the circle's own edge.
            ring(g, cx, cy, Math.max(r - 6, miss), error <= good ? 3 : 2, (ringAlpha << 24) | (colour & 0xFFFFFF));
        }
    }

    private void numberIn(GuiGraphics g, Font font, int number, int cx, int cy, int colour) {
        String text = String.valueOf(number);
        g.m_280056_(font, text, cx - font.m_92895_(text) / 2 + 1, cy - 3, colour, false);
    }

    // === Rhythm ===================================================================================

    /** The note lanes, leaving room on the left for the key labels; hitX is the hit line. */
    private int laneLeft()  { return stageX() + 58; }
    private int laneRight() { return stageX() + stageW() - 10; }
    private int hitX()      { return laneLeft() + 22; }

    /** The y of a lane: 0 for the left button, 1 for the right one. */
    private int rowY(int kind) {
        int mid = stageTop() + 51 + Math.max(0, stageH() - 100) / 2;
        return kind == 0 ? mid - 13 : mid + 13;
    }

    private void rhythm(GuiGraphics g, Font font) {
        float raw = ch(0);
        // Rates at one tick per tick, so the clock moves between reports in step with server time.
        shownClock = clock.value(raw, 1F);

        int hit = Math.round(ch(7));
        int perfect = Math.round(ch(8));
        int missed = Math.round(ch(9));
        int kinds = Math.round(ch(2));
        float travel = Math.max(10F, ch(12));
        double[] times = rhythmTimes();

        // Notes the server has resolved no longer need the local guard.
        pressedNotes &= ~(hit | missed);

        long now = Util.m_137550_();
        int left = laneLeft(), right = laneRight(), hx = hitX();

        for (int kind = 0; kind < 2; kind++) {
            int y = rowY(kind);
            int colour = kind == 0 ? LMB : RMB;

            capsule(g, left, y - 8, right - left, 16, 0xAA04070A);
            g.m_280509_(left + 8, y, right - 8, y + 1, Ink.alpha(colour, 0.18F));

            // The receptor lights on a press and fades out.
            float lit = Mth.m_14036_(1F - (now - receptorAt[kind]) / 160F, 0F, 1F);
            ring(g, hx, y, 9, 2, Ink.mix(Ink.alpha(colour, 0.8F), 0xFFFFFFFF, lit));
            if (lit > 0) disc(g, hx, y, 7, (Math.round(lit * 120) << 24) | (colour & 0xFFFFFF));
            Component key = Component.m_237115_(kind == 0
                    ? "hud.velvarix.rhythm_lmb" : "hud.velvarix.rhythm_rmb");
            g.m_280614_(font, key, stageX() + 8, y - 4, colour, false);
        }

        for (int i = 0; i < times.length; i++) {
            // Notes appear when at most 'travel' ticks ahead and stay for 12 ticks past the line
            // for their fade.
            double ahead = times[i] - shownClock;   // ticks until this note reaches the hit line
            if (ahead > travel || ahead < -12) continue;

            int bit = 1 << i;
            int kind = (kinds >> i) & 1;
            int y = rowY(kind);
            // Half of the travel time puts a note halfway between the hit line and 12px short of
            // the right edge.
            int nx = hx + (int) Math.round((ahead / travel) * (right - 12 - hx));
            // Notes that would be drawn left of the lane are skipped.
            if (nx < left + 6) continue;

            int colour = kind == 0 ? LMB : RMB;
            if ((hit & bit) != 0) {
                // A hit note expands into a ring on the hit line and fades.
                float t = (float) Mth.m_14008_(-ahead / 6.0, 0, 1);
                if (t < 1) {
                    int tint = (perfect & bit) != 0 ? PERFECT_TINT : GOOD_TINT;
                    ring(g, hx, y, Math.round(9 + t * 10), 2, (Math.round((1F - t) * 230) << 24) | tint);
                }
                continue;
            }

            boolean lost = (missed & bit) != 0;
            int fill = lost ? 0xFF4C6076 : colour;
            // Missed notes fade as they pass the line; unplayed ones fade once past the window.
            float fade = lost ? (float) Mth.m_14008_(1.0 + ahead / 8.0, 0, 1)
                    : (float) Mth.m_14008_(1.0 + (ahead + 3.6F) / 8.0, 0, 1);
            int alpha = Math.round(fade * 255);
            if (alpha <= 8) continue;
            // The note: a disc, a bright rim, and a small highlight.
            disc(g, nx, y, 6, (alpha << 24) | (fill & 0xFFFFFF));
            ring(g, nx, y, 7, 1, (Math.round(fade * 200) << 24) | 0xFFFFFF);
            g.m_280509_(nx - 2, y - 3, nx + 1, y - 2, (Math.round(fade * 140) << 24) | 0xFFFFFF);
        }

        // The hit line across both lanes.
        g.m_280509_(hx - 1, rowY(0) - 12, hx + 1, rowY(1) + 12, 0x66FFFFFF);

        treasureScale(g, font);
    }

    /** Accuracy over judged notes: perfects count fully, other hits 0.6, misses nothing. */
    private float rhythmAccuracy() {
        // This value is not used in the result.
        int n = Math.max(1, Math.round(ch(1)));
        int hit = Math.round(ch(7));
        int perfect = Math.round(ch(8));
        int missed = Math.round(ch(9));
        // Notes counted as judged are those hit or missed; with none judged the accuracy reads
        // 100%.
        int judged = Integer.bitCount(hit | missed);
        if (judged == 0) return 1F;

        int clean = Integer.bitCount(perfect);
        int dirty = Integer.bitCount(hit) - clean;
        // Example: 3 perfect, 2 other hits, 1 miss gives (3 + 1.2) / 6 = 0.70.
        return Math.min(1F, (clean + dirty * 0.6F) / judged);
    }

    /** The accuracy readout, coloured by its band. */
    private void accuracy(GuiGraphics g, Font font, int right, int y, int room) {
        float accuracy = rhythmAccuracy();
        int colour = accuracy >= 0.97F ? 0xFFCFBBFF : accuracy >= 0.80F ? 0xFF74D69A
                : accuracy >= 0.50F ? 0xFFFFE9B8 : 0xFFE4453F;
        Layout.drawRight(g, font, Component.m_237110_("hud.velvarix.accuracy",
                Math.round(accuracy * 100)), right, y, room, colour);
    }

    /**
     * A scale under the lanes with bands at 50%, 80% and 97% accuracy and a marker at the
     * current accuracy.
     */
    private void treasureScale(GuiGraphics g, Font font) {
        int x = stageX() + 12, w = stageW() - 24;
        int y = stageTop() + stageH() - 12;
        float accuracy = rhythmAccuracy();

        g.m_280509_(x, y, x + w, y + 3, 0xFF24303F);
        int half = x + Math.round(w * 0.5F);
        int good = x + Math.round(w * 0.8F);
        int top = x + Math.round(w * 0.97F);
        g.m_280509_(half, y, good, y + 3, 0xFF6E5A34);
        g.m_280509_(good, y, top, y + 3, 0xFF1F6B4A);
        g.m_280509_(top, y, x + w, y + 3, 0xFF9C7BEE);

        int at = x + Math.round(w * accuracy);
        g.m_280509_(at - 1, y - 3, at + 1, y + 6, 0xFFFFFFFF);
        Component treasure = Component.m_237115_("hud.velvarix.rhythm_treasure");
        // Centred on the top band's start, kept inside the right edge.
        int tw = font.m_92852_(treasure);
        // Centred on the 97% mark but pushed left so it never passes the right end of the scale.
        g.m_280614_(font, treasure, Math.min(x + w - tw, top - tw / 2), y - 11, 0xFFCFBBFF, false);

        Component better = Component.m_237115_("hud.velvarix.rhythm_better");
        int bw = font.m_92852_(better);
        // Only when it does not run into the treasure label.
        if (good - bw / 2 + bw < top - tw / 2 - 6) {
            g.m_280614_(font, better, good - bw / 2, y - 11, 0xFF74D69A, false);
        }
    }

    // === Waves ====================================================================================

    /** Centre of the waves field, where the float is drawn. */
    private int wavesCentreY() { return stageTop() + stageH() / 2 + 2; }

    private void waves(GuiGraphics g, Font font) {
        int cx = width() / 2;
        int cy = wavesCentreY();
        int span = Math.max(24, stageH() / 2 - 18);
        int floatR = 6;
        int tint = 0xFF000000 | FishingHudState.rarity().tint();
        boolean active = ch(11) > 0.5F;
        int kind = Math.round(ch(0));
        float v = wavesValue();

        float perfect = ch(3);
        float good = ch(2);
        int reach = span - floatR;

        if (kind == 0) {
            // Outward wave: the ring grows towards the outer mark; press when it reaches it.
            int markR = floatR + reach;
            int band = Math.max(2, Math.round(reach * good));
            ring(g, cx, cy, markR + band, band * 2, 0x22FFE9B8);
            ring(g, cx, cy, markR + 1, 2, active ? 0xFFFFE9B8 : 0x66FFE9B8);
            if (active) {
                float error = Math.abs(v - 1.0F);
                // Limited to the far edge of the good band, so the ring does not run far past the
                // mark.
                int r = floatR + Math.round(reach * Math.min(v, 1F + good));
                int colour = error <= perfect ? 0xFF8CF0C8
                        : error <= good ? 0xFFFFFFFF : 0xFFBFD8EA;
                ring(g, cx, cy, r, error <= good ? 3 : 2, colour);
                // A trailing ring so the motion reads.
                if (r > floatR + 8) ring(g, cx, cy, r - 5, 1, 0x40BFD8EA);
            }
        } else {
            // Inward wave: rings close onto the float's own ring; press when the last one reaches it.
            ring(g, cx, cy, floatR + 5, 2, active ? 0xFFFFE9B8 : 0x66FFE9B8);
            int band = Math.max(2, Math.round(reach * good));
            ring(g, cx, cy, floatR + 4 + band, band * 2, 0x22FFE9B8);
            if (active) {
                // Three rings spaced 0.24 apart; only the last one is judged.
                for (int k = 0; k < 3; k++) {
                    // Leading rings are 0.48 and 0.24 ahead of the judged one.
                    float lead = (2 - k) * 0.24F;
                    float left = (1F - v) - lead;
                    boolean last = k == 2;
                    if (left < 0 && !last) {
                        // A leading ring that has arrived fades out as a short ripple.
                        float t = Mth.m_14036_(-left / 0.2F, 0F, 1F);
                        if (t < 1F) {
                            int fade = Math.round((1F - t) * 160F);
                            ring(g, cx, cy, floatR + 4 + Math.round(t * 8), 1, (fade << 24) | 0xBFD8EA);
                        }
                        continue;
                    }
                    // The judged ring may pass inside the float's ring by the good band, never by
                    // more.
                    int r = floatR + 5 + Math.round(reach * Math.max(-good, left));
                    float error = Math.abs(v - 1);
                    int colour = !last ? 0x99BFD8EA
                            : (error <= perfect ? 0xFF8CF0C8 : error <= good ? 0xFFFFFFFF : 0xFFBFD8EA);
                    ring(g, cx, cy, Math.max(floatR + 2, r), last ? 3 : 1, colour);
                }
            }
        }

        bobber(g, cx, cy, floatR, tint);

        // Which kind of wave this is.
        Component word = Component.m_237115_(kind == 0
                ? "hud.velvarix.waves_out" : "hud.velvarix.waves_in");
        g.m_280614_(font, word, stageX() + 8, stageTop() + 8, active ? 0xFFFFE9B8 : 0x99FFE9B8, false);

        // Hits so far out of the hits needed, as pips.
        int needed = Math.max(1, Math.round(ch(8)));
        int hits = Math.round(ch(7));
        int pip = 6, total = needed * (pip + 4) - 4;
        int px = cx - total / 2, py = stageTop() + stageH() - 12;
        for (int i = 0; i < needed; i++) {
            disc(g, px + i * (pip + 4) + pip / 2, py + pip / 2, pip / 2,
                    i < hits ? 0xFF74D69A : 0xFF34455A);
        }
    }


    // === Knot =======================================================================================

    /** The row the arrow sequence is drawn on, just above the field's centre. */
    private int knotRowY() { return stageTop() + stageH() / 2 - 4; }

    private final Ramp knotTime = new Ramp();
    private int knotPos;
    private int knotSerial = -1;
    private float knotFlash;

    /** Keeps the local position in the sequence in step with what the server reports. */
    private void syncKnot() {
        int serial = Math.round(ch(13));
        int server = Math.round(ch(2));
        // A fresh miss from the server resets the position even within the same round.
        float flash = ch(5);
        // Only a rising flash paired with a negative judgement counts as a fresh miss; a flash
        // that is merely still lit is ignored.
        boolean missed = flash > knotFlash + 0.01F
                && Math.round(ch(6)) < 0;
        knotFlash = flash;
        // A new round takes the server's position as it is; otherwise it only moves forward.
        if (serial != knotSerial || missed) {
            knotSerial = serial;
            knotPos = server;
        } else if (server > knotPos) {
            knotPos = server;
        }
    }

    /** A direction for a key (0 up, 1 left, 2 down, 3 right), or -1. Arrows and WASD both work. */
    private static int knotDirection(int keyCode) {
        return switch (keyCode) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_W, org.lwjgl.glfw.GLFW.GLFW_KEY_UP    -> 0;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_A, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT  -> 1;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_S, org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN  -> 2;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_D, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> 3;
            default -> -1;
        };
    }

    private boolean pressKnot(int keyCode) {
        int dir = knotDirection(keyCode);
        if (dir < 0) return false;
        int length = Math.round(ch(1));
        // A missing sequence or an inactive round still consumes the key.
        if (length <= 0 || ch(11) < 0.5F) return true;
        if (knotPos >= length) return true;

        // The round serial lets the server tell which round the press was meant for.
        FCNetwork.toServer(new C2SFishingHit(knotPos * 4 + dir, knotSerial));
        int expected = KnotMinigame.arrow(ch(0), knotPos);
        if (dir == expected) {
            sound(SoundEvents.f_12210_.m_203334_(), 0.9F + knotPos * 0.09F, 0.55F);
            // The position is advanced locally before the server replies; syncKnot only moves it
            // forward within a round, so it is not set back by a report that lags this press.
            knotPos++;
        } else {
            sound(SoundEvents.f_12209_.m_203334_(), 0.6F, 0.6F);
            // A wrong arrow starts the sequence over.
            missFlash = 5;
            // The server's miss flash also resets the position in syncKnot, so a miss seen on
            // either side restarts the sequence.
            knotPos = 0;
        }
        return true;
    }

    /** One arrow, drawn from rectangles rather than font glyphs. */
    private static void arrow(GuiGraphics g, int cx, int cy, int dir, int colour) {
        // The head: rows widening away from the tip.
        for (int k = 0; k < 5; k++) {
            int half = k;       // half-width of this row
            int along = -4 + k; // offset from the centre along the arrow
            switch (dir) {
                case 0 -> g.m_280509_(cx - half, cy + along, cx + half + 1, cy + along + 1, colour);
                case 1 -> g.m_280509_(cx + along, cy - half, cx + along + 1, cy + half + 1, colour);
                case 2 -> g.m_280509_(cx - half, cy - along, cx + half + 1, cy - along + 1, colour);
                default -> g.m_280509_(cx - along, cy - half, cx - along + 1, cy + half + 1, colour);
            }
        }
        // The shaft behind the head.
        switch (dir) {
            case 0 -> g.m_280509_(cx - 1, cy, cx + 2, cy + 5, colour);
            case 1 -> g.m_280509_(cx, cy - 1, cx + 5, cy + 2, colour);
            case 2 -> g.m_280509_(cx - 1, cy - 4, cx + 2, cy + 1, colour);
            default -> g.m_280509_(cx - 4, cy - 1, cx + 1, cy + 2, colour);
        }
    }

    /** The round counter, the arrow sequence with its time bar, and the round pips. */
    private void knot(GuiGraphics g, Font font) {
        int length = Math.round(ch(1));
        int round = Math.round(ch(7));
        int rounds = Math.max(1, Math.round(ch(8)));
        int cx = width() / 2;
        int cy = knotRowY();
        int tint = 0xFF000000 | FishingHudState.rarity().tint();

        Component label = Component.m_237110_("hud.velvarix.knot_round",
                Math.min(round + 1, rounds), rounds);
        g.m_280614_(font, label, stageX() + 8, stageTop() + 8, 0xFFFFE9B8, false);

        if (length > 0) {
            int cell = 22, gap = 4;
            int total = length * (cell + gap) - gap;
            int x0 = cx - total / 2;
            // The whole sequence is packed into one channel.
            float packed = ch(0);
            long now = Util.m_137550_();
            for (int i = 0; i < length; i++) {
                int x = x0 + i * (cell + gap);
                int y = cy - cell / 2;
                boolean done = i < knotPos;
                boolean current = i == knotPos;
                int face = done ? 0xFF1F6B4A : current ? 0xFF2B4A66 : 0xFF1A2633;
                int edge = done ? 0xFF74D69A : current ? 0xFFFFFFFF : 0xFF34455A;
                // The current key bobs up and down.
                int lift = current ? (int) Math.round(Math.sin(now / 120.0)) : 0;
                g.m_280509_(x - 1, y - 1 + lift, x + cell + 1, y + cell + 1 + lift, 0xFF04070A);
                g.m_280509_(x, y + lift, x + cell, y + cell + lift, face);
                g.m_280509_(x, y + lift, x + cell, y + 1 + lift, Ink.alpha(edge, 0.9F));
                g.m_280509_(x, y + cell - 2 + lift, x + cell, y + cell + lift, 0x66000000);
                arrow(g, x + cell / 2, y + cell / 2 + lift, KnotMinigame.arrow(packed, i),
                        done ? 0xFFBFF5D6 : (current ? 0xFFFFFFFF : 0xFF7B8FA2));
            }

            // Time left in the round, eased and counting down between updates.
            float ticks = Math.max(1F, ch(12));
            // A negative rate makes the eased bar count down between reports.
            float left = Mth.m_14036_(knotTime.value(ch(3), -1F / ticks), 0F, 1F);
            int barW = Math.max(60, total);
            int bx = cx - barW / 2;
            int by = cy + cell / 2 + 10;
            capsule(g, bx, by, barW, 5, 0xFF24303F);
            int colour = left > 0.5F ? 0xFF74D69A : left > 0.25F ? RMB : 0xFFE4453F;
            // Drawn at least 5px wide while any time is left, so a nearly spent bar stays visible.
            if (left > 0) capsule(g, bx, by, Math.max(5, Math.round(barW * left)), 5, colour);
        } else {
            // No sequence yet: say the knot is ready instead of leaving the field empty.
            Component ready = Component.m_237115_("hud.velvarix.knot_ready");
            g.m_280614_(font, ready, cx - font.m_92852_(ready) / 2, cy - 4, Ink.alpha(tint, 0.9F), false);
        }

        // Rounds done, as pips.
        int pip = 6, py = stageTop() + stageH() - 12;
        int span = rounds * (pip + 4) - 4;
        int px = cx - span / 2;
        for (int i = 0; i < rounds; i++) {
            disc(g, px + i * (pip + 4) + pip / 2, py + pip / 2, pip / 2,
                    i < round ? 0xFF74D69A : 0xFF34455A);
        }
    }

    // === Track ======================================================================================

    /** The fish item shown on the track, rebuilt only when the species changes. */
    private static ItemStack trackFish = ItemStack.f_41583_;
    private static ResourceLocation trackSpecies;

    private ItemStack trackFishStack() {
        ResourceLocation species = FishingHudState.species();
        if (species == null) return ItemStack.f_41583_;
        // The stack is rebuilt only when the species changes; it keeps the weight it was first
        // built with.
        if (!species.equals(trackSpecies)) {
            trackSpecies = species;
            trackFish = VelvaRixData.species(species)
                    .map(s -> FishStack.create(s, FishingHudState.weight(), 50, 0, "", null))
                    .orElse(ItemStack.f_41583_);
        }
        return trackFish;
    }

    /** The fish position last taken from the server, and when. */
    private float fishShown = -1;
    private long fishAt;

    private void track(GuiGraphics g, Font font, int mouseX) {
        int x = laneX(), w = laneW();
        lastLaneX = x;
        lastLaneW = w;
        int cy = stageTop() + stageH() / 2 + 4;
        int laneH = 30;
        // The fish moves on from its reported position at its reported speed until the next update.
        float raw = ch(0);
        long now2 = Util.m_137550_();
        // A new fish position is taken only after at least 45ms, so reports coming in quick
        // succession do not make the fish jump back and forth.
        if (fishShown < 0 || (Math.abs(raw - fishShown) > 0.0001F && now2 - fishAt > 45)) {
            fishShown = raw;
            fishAt = now2;
        }
        // The fish moves on from the raw position at the reported speed for up to 50ms, one tick,
        // then holds.
        float fish = Mth.m_14036_(raw + ch(3)
                * Math.min(1F, (now2 - fishAt) / 50F), 0, 1);
        // The net is drawn at the cursor.
        shownAim = Mth.m_14036_((float) (mouseX - x) / Math.max(1, w), 0, 1);
        float half = ch(2);
        boolean inside = Math.abs(fish - shownAim) <= half;

        capsule(g, x - 4, cy - laneH / 2, w + 8, laneH, 0xAA04070A);
        g.m_280509_(x, cy, x + w, cy + 1, 0x22BFD8EA);

        // The net: its span either side of the aim, green while the fish is inside it.
        int netL = x + Math.round((shownAim - half) * w);
        int netR = x + Math.round((shownAim + half) * w);
        int netColour = inside ? 0xFF74D69A : 0xFFE4453F;
        g.m_280509_(netL, cy - laneH / 2 + 2, netR, cy + laneH / 2 - 2, Ink.alpha(netColour, 0.16F));
        g.m_280509_(netL, cy - laneH / 2 + 2, netL + 2, cy + laneH / 2 - 2, netColour);
        g.m_280509_(netR - 2, cy - laneH / 2 + 2, netR, cy + laneH / 2 - 2, netColour);
        g.m_280509_(netL, cy - laneH / 2 + 2, netR, cy - laneH / 2 + 3, Ink.alpha(netColour, 0.6F));
        g.m_280509_(netL, cy + laneH / 2 - 3, netR, cy + laneH / 2 - 2, Ink.alpha(netColour, 0.6F));

        // The fish item, wobbling as it swims; a plain disc when there is none.
        int x2 = x + Math.round(fish * w);
        ItemStack stack = trackFishStack();
        if (!stack.m_41619_()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x2, cy, 150F);
            float wobble = (float) Math.sin(now2 / 90.0) * 8F;
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(wobble));
            g.m_280168_().m_85841_(1.25F, 1.25F, 1);
            g.m_280480_(stack, -8, -8);
            g.m_280168_().m_85849_();
        } else {
            disc(g, x2, cy, 5, 0xFFBFD8EA);
        }

        // A word over the fish while it dashes.
        if (ch(11) > 0.5F) {
            Component dash = Component.m_237115_("hud.velvarix.track_dash");
            g.m_280614_(font, dash, x2 - font.m_92852_(dash) / 2, cy - laneH / 2 - 11, RMB, false);
        }

        // How long the fish has been outside the net, as a bar below the track.
        float out = Mth.m_14036_(ch(7), 0, 1);
        int barW = 90, bx = width() / 2 - barW / 2;
        int by = stageTop() + stageH() - 12;
        capsule(g, bx, by, barW, 5, 0xFF24303F);
        if (out > 0.02F) capsule(g, bx, by, Math.max(5, Math.round(barW * out)), 5, 0xFFE4453F);

        Component word = Component.m_237115_(inside ? "hud.velvarix.track_in" : "hud.velvarix.track_out");
        g.m_280614_(font, word, stageX() + 8, stageTop() + 8, inside ? 0xFF74D69A : 0xFFE4453F, false);
    }

    /** A red-and-white bobber with a rarity-coloured halo, bobbing gently. */
    private void bobber(GuiGraphics g, int cx, int cy, int r, int tint) {
        long now = Util.m_137550_();
        int bob = (int) Math.round(Math.sin(now / 260.0));

        disc(g, cx, cy + bob, r + 2, Ink.alpha(tint, 0.5F));
        disc(g, cx, cy + bob, r, 0xFFF4F4F4);
        for (int dy = -r; dy <= 0; dy++) {
            // Fills only the upper half, dy -r to 0, in red over the white disc.
            int dx = (int) Math.sqrt((double) r * r - (double) dy * dy);
            g.m_280509_(cx - dx, cy + bob + dy, cx + dx + 1, cy + bob + dy + 1, 0xFFE4453F);
        }
        // The stem on top and a small highlight.
        g.m_280509_(cx - 1, cy + bob - r - 3, cx + 1, cy + bob - r, 0xFF2A2A2A);
        g.m_280509_(cx - 2, cy + bob - r + 2, cx, cy + bob - r + 3, 0x88FFFFFF);
    }

    // === Primitives ===============================================================================

    private static void disc(GuiGraphics g, int cx, int cy, int radius, int color) {
        if (radius <= 0) return;
        for (int dy = -radius; dy <= radius; dy++) {
            int dx = (int) Math.sqrt((double) radius * radius - (double) dy * dy);
            g.m_280509_(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

    private static void ring(GuiGraphics g, int cx, int cy, int radius, int thickness, int color) {
        // A ring no thicker than its radius is drawn as a solid disc.
        if (radius <= thickness) {
            disc(g, cx, cy, radius, color);
            return;
        }
        int inner = radius - thickness;
        for (int dy = -radius; dy <= radius; dy++) {
            int outerDx = (int) Math.sqrt((double) radius * radius - (double) dy * dy);
            // Rows above or below the inner circle are drawn as one full span.
            if (Math.abs(dy) > inner) {
                g.m_280509_(cx - outerDx, cy + dy, cx + outerDx + 1, cy + dy + 1, color);
            } else {
                int innerDx = (int) Math.sqrt((double) inner * inner - (double) dy * dy);
                g.m_280509_(cx - outerDx, cy + dy, cx - innerDx, cy + dy + 1, color);
                g.m_280509_(cx + innerDx + 1, cy + dy, cx + outerDx + 1, cy + dy + 1, color);
            }
        }
    }

    private static void capsule(GuiGraphics g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        // The rounded ends use radius h/2. For odd heights such as 11 the last row has no cap,
        // since r is 5.
        int r = h / 2;
        g.m_280509_(x + r, y, x + w - r, y + h, color);
        for (int dy = 0; dy < h; dy++) {
            int off = dy - r;
            // Width of the rounded end for this row.
            int dx = (int) Math.sqrt(Math.max(0D, (double) r * r - (double) off * off));
            g.m_280509_(x + r - dx, y + dy, x + r, y + dy + 1, color);
            g.m_280509_(x + w - r, y + dy, x + w - r + dx, y + dy + 1, color);
        }
    }

    /**
     * Eases a server-rate value at frame rate. Between reports the value moves on at the given
     * rate per tick for up to {@link #HOLD_MS}; a new report within four ticks of motion of what
     * is shown is blended in over {@link #SMOOTH_MS}, a larger jump is taken at once.
     */
    private static final class Ramp {

        /**
         * Time over which a small correction is blended in.
         */
        private static final long SMOOTH_MS = 100L;

        /**
         * Cap on how long the value keeps moving on its own after a report.
         */
        private static final long HOLD_MS = 150L;

        private float raw = Float.NaN;
        private float anchor, drift;
        private float rate;
        private long at;

        /**
         * Eases toward a server value. A changed report is compared with what is shown now: a gap
         * of at most four ticks of motion (e.g. perTick 0.1 allows 0.4) is kept as drift and
         * blended in over SMOOTH_MS, so the value does not snap; anything larger, or a first
         * report, resets the anchor to the report.
         */
        float value(float fresh, float perTick) {
            long now = Util.m_137550_();
            // Float.compare treats NaN as equal to itself, so the NaN start state counts as
            // changed only until the first real report arrives.
            if (Float.compare(fresh, raw) != 0) {
                // First report: show it as it is.
                float current = Float.isNaN(raw) ? fresh : shown(now);
                float gap = fresh - current;
                raw = fresh;
                at = now;

                // The negated comparison makes a NaN gap fall through to the else branch and take
                // the fresh value as it is.
                if (!Float.isNaN(current) && !(Math.abs(gap) > Math.abs(perTick) * 4.0F + 0.0001F)) {
                    anchor = current;
                    drift = gap;
                } else {
                    anchor = fresh;
                    drift = 0;
                }
            }
            // The rate is refreshed on every call, even without a new report, so a caller that
            // changes its rate (the knot timer's tick count, say) takes effect at once.
            rate = perTick;
            return shown(now);
        }

        /** The anchor moved on at the rate per 50ms tick, plus the blended-in correction. */
        private float shown(long now) {
            // Motion stops after HOLD_MS, so a late report cannot let the value run far: at most
            // three 50ms ticks of drift past the last report.
            long elapsed = Math.min(HOLD_MS, Math.max(0L, now - at));
            // Example: anchor 0.5, rate 0.1 per tick, 100ms elapsed, drift 0.2 gives 0.5 + 2 * 0.1
            // + 0.2 * 1 = 0.9.
            return anchor + elapsed / 50F * rate
                    + drift * Math.min(1F, elapsed / (float) SMOOTH_MS);
        }
    }
}
