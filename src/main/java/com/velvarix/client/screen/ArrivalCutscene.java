package com.velvarix.client.screen;

import com.velvarix.VelvaRix;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * Watchable intro: seven shots with a slow push/pan, each dissolving into the
 * next. Skippable; when it ends it moves on to {@link IntroScreen}.
 *
 * <p>Timing runs off {@link #elapsed} ticks and partial-tick interpolation.
 */
@OnlyIn(Dist.CLIENT)
public class ArrivalCutscene extends Screen {

  /** One plate: source art plus its camera push and caption keyframe. */
  private record Shot(String texture, int ticks, String caption,
      float fromZ, float toZ, float panX, float panY, float shake) {

    ResourceLocation location() {
      return VelvaRix.id("textures/gui/cutscene/" + texture + ".png");
    }
  }

  /**
   * Seven plates in playback order; shot_5 carries no caption.
   *
   * <pre>
   * texture    ticks  from→to    panX    panY    shake  caption key
   * shot_1     100    1.02→1.12  0.040   0.000   0      cutscene.velvarix.1
   * shot_2      95    1.08→1.22  -0.028  0.020   0.8    cutscene.velvarix.2
   * shot_3     100    1.04→1.13  -0.050  0.000   0      cutscene.velvarix.3
   * shot_4     100    1.20→1.04  0.045   0.000   1.4    cutscene.velvarix.4
   * shot_5      70    1.24→1.06  0.020   -0.020  2.6    (none)
   * shot_6     100    1.08→1.16  0.045   -0.010  0      cutscene.velvarix.5
   * shot_7     120    1.02→1.18  -0.020  -0.020  0      cutscene.velvarix.6
   * </pre>
   *
   * The opening frames of plate N+1 fade in over the last frames of plate N,
   * so the cuts always move.
   */
  private static final List<Shot> SHOTS = List.of(
      new Shot("shot_1", 100, "cutscene.velvarix.1", 1.02f, 1.12f, 0.040f, 0.000f, 0.0f),
      new Shot("shot_2", 95,  "cutscene.velvarix.2", 1.08f, 1.22f, -0.028f, 0.020f, 0.8f),
      new Shot("shot_3", 100,  "cutscene.velvarix.3", 1.04f, 1.13f, -0.050f, 0.000f, 0.0f),
      new Shot("shot_4", 100, "cutscene.velvarix.4", 1.20f, 1.04f, 0.045f, 0.000f, 1.4f),
      new Shot("shot_5",  70, null,                    1.24f, 1.06f, 0.020f, -0.020f, 2.6f),
      new Shot("shot_6", 100, "cutscene.velvarix.5", 1.08f, 1.16f, 0.045f, -0.010f, 0.0f),
      new Shot("shot_7",120, "cutscene.velvarix.6", 1.02f, 1.18f, -0.020f, -0.020f, 0.0f));

  /** Caption fade and plate dissolve lengths, in ticks. */
  private static final int FADE = 14;
  private static final int DISSOLVE = 18;

  /** Letterbox bar height as a fraction of screen height. */
  private static final float BAR = 0.11f;

  /** Source art size; every shot uses the same 16:9 framing. */
  private static final int ART_W = 1024;
  private static final int ART_H = 576;

  private int shot;
  private int elapsed;
  private float clock;
  private int flash;
  private boolean finished;
  /** Passed on to {@link IntroScreen} when the cutscene finishes. */
  private final boolean firstRun;

  public ArrivalCutscene() {
    this(true);
  }

  public ArrivalCutscene(boolean firstRun) {
    super(Component.m_237115_("cutscene.velvarix.title"));
    this.firstRun = firstRun;
  }

  @Override
  protected void m_7856_() {
    // Skip button in the bottom-right corner.
    m_142416_(new OceanButton(
        f_96543_ - 108, f_96544_ - 26, 96, 20,
        Component.m_237115_("intro.velvarix.skip"), b -> finish())
        .noIcon());
    preload();
  }

  /**
   * Load every plate into the texture manager up front so no shot stalls
   * when it first appears.
   */
  private void preload() {
    // Returns early when the screen has no client yet.
    if (f_96541_ == null) return;
    for (Shot s : SHOTS) {
      f_96541_.m_91097_().m_118506_(s.location());
    }
  }

  @Override
  public void m_86600_() {
    OceanBackground.tick();
    clock += 1.0f;
    if (flash > 0) flash--;

    elapsed++;

    // One-off effects at fixed ticks within particular plates:
    if (shot == 1 && (elapsed == 30 || elapsed == 78)) strike();
    if (shot == 2 && elapsed == 24) {
      strike();
      play(SoundEvents.f_11917_, 1.0f, 0.6f);
    }
    if (shot == 4 && elapsed == 10) {
      play(SoundEvents.f_12590_, 0.7f, 1.0f);
    }
    if (shot == 6 && elapsed == 20) {
      play(SoundEvents.f_11941_, 0.6f, 1.0f);
    }

    // Plates advance on tick count alone, and finish only runs once the final plate's ticks are
    // spent, so playback always ends on the last entry.
    if (elapsed >= SHOTS.get(shot).ticks()) {
      elapsed = 0;
      if (shot < SHOTS.size() - 1) {
        shot++;
      } else {
        finish();
      }
    }
  }

  private void strike() {
    flash = 6;
    // Pitch varies randomly between 0.8 and 1.1 so repeated strikes differ.
    play(SoundEvents.f_12090_, 0.8f, 0.8f + (float) Math.random() * 0.3f);
  }

  private void play(SoundEvent sound, float volume, float pitch) {
    if (f_96541_ == null) return;
    // The factory takes pitch before volume, hence the swapped order.
    f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
  }

  private void finish() {
    // Guard so the skip button, a key press and the natural end cannot each push a new
    // IntroScreen.
    if (finished) return;
    finished = true;
    f_96541_.m_91152_(new IntroScreen(firstRun));
  }

  // ── Input ─────────────────────────────────────────────────────────────

  @Override
  public boolean m_7933_(int key, int scan, int modifiers) {
    if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_ENTER
        || key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_KP_ENTER) {
      finish();
      return true;
    }
    return super.m_7933_(key, scan, modifiers);
  }

  /**
   * The screen does not close on its own escape handling; escape goes through finish instead.
   */
  @Override public boolean m_7043_() { return false; }
  @Override public boolean m_6913_() { return false; }

  // ── Render ────────────────────────────────────────────────────────────

  @Override
  public void m_280273_(GuiGraphics g) {
    // Solid black backdrop behind the plates.
    g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF000000);
  }

  @Override
  public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    m_280273_(g);
    float t = clock + partialTick;
    int dur = SHOTS.get(shot).ticks();
    // Max(1, dur) keeps a zero-tick plate from dividing by zero.
    float f = (elapsed + partialTick) / Math.max(1, dur);

    // Plates after the first count their dissolve as the opening of their own timeline.
    int lead = shot > 0 ? DISSOLVE : 0;
    paint(g, shot, (elapsed + partialTick + lead) / Math.max(1, dur + lead), t, 1.0f);
    // Dissolve: the next plate's opening frames fade in over the final
    // frames of this one.
    float tail = dur - (elapsed + partialTick);
    // The last plate has no successor, so its end is covered by the edge fade instead of a
    // dissolve.
    if (tail < DISSOLVE && shot < SHOTS.size() - 1) {
      // Opacity rises from 0 to 1 over the final DISSOLVE ticks of the current plate; with 9 ticks
      // left it is 0.5.
      float u = Mth.m_14036_((DISSOLVE - tail) / DISSOLVE, 0.0f, 1.0f);
      Shot next = SHOTS.get(shot + 1);
      // The incoming plate starts its own timeline at the dissolve progress, so its push is
      // already moving when it appears instead of starting from rest.
      paint(g, shot + 1, (DISSOLVE - tail) / Math.max(1, next.ticks() + DISSOLVE), t, u);
    }

    // Vignette, then the lightning washout over everything.
    vignette(g);
    if (flash > 0) {
      // Flash counts down from 6, so alpha starts at min(220, 216) = 216 and drops by 36 each tick
      // to zero.
      g.m_280509_(0, 0, f_96543_, f_96544_, (Math.min(220, flash * 36) << 24) | 0xFFFFFF);
    }

    int edge = edgeFade();
    if (edge > 0) {
      g.m_280509_(0, 0, f_96543_, f_96544_, edge << 24);
    }

    letterbox(g);
    caption(g, partialTick);
    if (shot == SHOTS.size() - 1) title(g, f);

    super.m_88315_(g, mouseX, mouseY, partialTick);
  }

  /** Draw one plate at its timeline fraction with the given opacity. */
  private void paint(GuiGraphics g, int index, float f, float t, float alpha) {
    Shot spec = SHOTS.get(index);
    // Smoothstep so every plate eases in AND out of its keyframe pair.
    float e = ease(Mth.m_14036_(f, 0.0f, 1.0f));
    // Cover-fit the 16:9 source into the window, then clear the shake/pan
    // margins with a wider term below; pan moves a fixed fraction of the
    // window per shot so framing means the same thing at any resolution.
    float art = (float) ART_W / ART_H;
    float win = (float) f_96543_ / Math.max(1, f_96544_);
    // Scale needed so the 16:9 art fills the window both ways; a 4:3 window gives 1.778 / 1.333,
    // about 1.33, and an exactly 16:9 window gives 1.0.
    float cover = win > art ? win / art : art / win;
    float zoom = Mth.m_14179_(e, spec.fromZ(), spec.toZ()) * cover;
    float px = spec.panX() * f_96543_ * e;
    float py = spec.panY() * f_96544_ * e;
    if (spec.shake() > 0) {
      px += Mth.m_14031_(t * 1.7f) * spec.shake() + Mth.m_14031_(t * 0.9f) * spec.shake() * 0.5f;
      py += Mth.m_14089_(t * 1.3f) * spec.shake() * 0.6f;
    }
    // Pan and shake must never expose the backdrop: the zoom is raised to at
    // least the cover plus the travel that actually occurs this frame.
    float margin = cover * (1.02f + Math.max(
        Math.abs(px) * 2f / f_96543_, Math.abs(py) * 2f / f_96544_));
    zoom = Math.max(zoom, margin);

    // Zoom is applied around the window centre, offset by pan and shake.
    g.m_280168_().m_85836_();
    g.m_280168_().m_252880_(f_96543_ / 2f + px, f_96544_ / 2f + py, 0f);
    g.m_280168_().m_85841_(zoom, zoom, 1f);
    g.m_280168_().m_252880_(-f_96543_ / 2f, -f_96544_ / 2f, 0f);
    RenderSystem.enableBlend();
    // Plate opacity comes from the shader colour; it is reset after drawing so later widgets draw
    // opaque.
    RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
    // Draw the full source image at its own aspect, centred; the zoom above handles cover.
    int dw = win > art ? Math.round(f_96544_ * art) : f_96543_;
    int dh = win > art ? f_96544_ : Math.round(f_96543_ / art);
    g.m_280411_(spec.location(), (f_96543_ - dw) / 2, (f_96544_ - dh) / 2, dw, dh,
        0f, 0f, ART_W, ART_H, ART_W, ART_H);
    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    RenderSystem.disableBlend();
    g.m_280168_().m_85849_();
  }

  /** Smoothstep over [0,1]. */
  private static float ease(float f) {
    float x = Mth.m_14036_(f, 0.0f, 1.0f);
    return x * x * (3.0f - 2.0f * x);
  }

  /**
   * Global fade-in from black at the very start and fade-out to black at
   * the very end. Both spans overlap whatever plate happens to be at the ends
   * of the playlist, so the cutscene enters and exits clean.
   */
  private int edgeFade() {
    int dur = SHOTS.get(shot).ticks();
    // Alpha falls from 255 at tick 0 to 0 at tick DISSOLVE on the first plate.
    if (shot == 0 && elapsed < DISSOLVE) {
      return (int) (255 * (1.0f - (float) elapsed / DISSOLVE));
    }
    // dur - elapsed counts ticks left in the last plate; alpha climbs toward 255 as it nears zero.
    if (shot == SHOTS.size() - 1 && dur - elapsed < DISSOLVE) {
      return (int) (255 * (1.0f - (float) (dur - elapsed) / DISSOLVE));
    }
    return 0;
  }

  /** Soft dark edges around the image. */
  private void vignette(GuiGraphics g) {
    int steps = 6;
    // Vignette depth is a twelfth of the shorter side, never under 8 pixels.
    int depth = Math.max(8, Math.min(f_96543_, f_96544_) / 12);
    g.m_286007_(() -> {
      for (int i = 0; i < steps; i++) {
        int inset = depth * i / steps;
        // Alpha steps 12, 10, 8, 6, 4, 2, and the slabs overlap so the edges add up darkest.
        int a = (12 - i * 2);
        if (a <= 0) continue;
        int c = a << 24;
        // Thin slabs inward from each edge, fading by step.
        int band = Math.max(1, depth / steps);
        g.m_280509_(0, inset, f_96543_, inset + band, c);
        g.m_280509_(0, f_96544_ - inset - band, f_96543_, f_96544_ - inset, c);
        g.m_280509_(inset, 0, inset + band, f_96544_, c);
        g.m_280509_(f_96543_ - inset - band, 0, f_96543_ - inset, f_96544_, c);
      }
    });
  }

  /** Title at triple scale with a dark outline, fading in over the final plate. */
  private void title(GuiGraphics g, float f) {
    // The title starts at 25% of the final plate and is fully opaque at 65%.
    float local = Mth.m_14036_((f - 0.25f) / 0.40f, 0.0f, 1.0f);
    int a = (int) (local * 255);
    // Near-zero alpha is skipped; very small alpha values may be treated as opaque by the text
    // renderer.
    if (a <= 8) return;

    Component name = Component.m_237115_("cutscene.velvarix.title");
    g.m_280168_().m_85836_();
    g.m_280168_().m_252880_(f_96543_ / 2f, f_96544_ * 0.20f, 0f);
    g.m_280168_().m_85841_(3.0f, 3.0f, 1.0f);
    int nx = -f_96547_.m_92852_(name) / 2;
    for (int dx = -1; dx <= 1; dx++) {
      for (int dy = -1; dy <= 1; dy++) {
        if (dx == 0 && dy == 0) continue;
        // Eight offset copies around the centre draw the outline at three quarters of the title
        // alpha.
        g.m_280614_(f_96547_, name, nx + dx, dy, (a * 3 / 4) << 24 | 0x0A1420, false);
      }
    }
    g.m_280614_(f_96547_, name, nx, 0, (a << 24) | 0xFFF0CE, false);
    g.m_280168_().m_85849_();
  }

  private void letterbox(GuiGraphics g) {
    int bar = (int) (f_96544_ * BAR);
    g.m_280509_(0, 0, f_96543_, bar, 0xFF000000);
    g.m_280509_(0, f_96544_ - bar, f_96543_, f_96544_, 0xFF000000);
  }

  private void caption(GuiGraphics g, float partialTick) {
    int bar = (int) (f_96544_ * BAR);
    float f = elapsed + partialTick;

    // Prompt line in the bottom bar: fades in after a beat on the first plate.
    float hint = Mth.m_14036_((f + shot * 40f - 20f) / 25.0f, 0.0f, 1.0f);
    if (hint > 0.02f) {
      // The prompt's full alpha is capped at 102 of 255, about 40%.
      int a = (int) (hint * 102.0f);
      Layout.drawCentered(g, f_96547_,
          Component.m_237115_("cutscene.velvarix.prompt"),
          f_96543_ / 2, f_96544_ - bar / 2 - 4, f_96543_ - 240, (a << 24) | 0xFFFFFF);
    }

    // Progress pips: done / current (fills) / pending.
    int pipW = 10, gap = 4;
    int total = SHOTS.size() * pipW + (SHOTS.size() - 1) * gap;
    int px = (f_96543_ - total) / 2;
    int py = f_96544_ - bar / 2 + 8;
    for (int i = 0; i < SHOTS.size(); i++) {
      int x = px + i * (pipW + gap);
      boolean done = i < shot;
      g.m_280509_(x, py, x + pipW, py + 2, 0x33FFFFFF);
      if (done) {
        g.m_280509_(x, py, x + pipW, py + 2, 0xAAE9C08A);
      } else if (i == shot) {
        // The current pip fills with the plate's own progress.
        float f2 = Mth.m_14036_(f / Math.max(1, SHOTS.get(shot).ticks()), 0.0f, 1.0f);
        g.m_280509_(x, py, x + (int) (pipW * f2), py + 2, 0xFFE9C08A);
      }
    }

    String key = SHOTS.get(shot).caption();
    if (key == null) return;

    int dur = SHOTS.get(shot).ticks();
    // Captions fade in over the first FADE ticks and fade out over the last FADE ticks; the lower
    // of the two governs.
    float in = Mth.m_14036_(f / FADE, 0.0f, 1.0f);
    float out = Mth.m_14036_((dur - f) / FADE, 0.0f, 1.0f);
    float alpha = Math.min(in, out);
    int a = (int) (alpha * 255);
    // Same near-zero cutoff as the title.
    if (a <= 8) return;

    // Wrap width is 62% of the window, held between 320 and 900 pixels.
    int maxW = Mth.m_14045_((int) (f_96543_ * 0.62f), 320, 900);
    Component line = Component.m_237115_(key);
    List<FormattedCharSequence> lines = f_96547_.m_92923_(line, maxW);
    int lh = 12;
    int capBlock = lines.size() * lh;
    // The caption block sits just above the bottom letterbox bar, growing upward as lines are
    // added.
    int cy = f_96544_ - bar - 10 - capBlock;

    // Dark plate behind the caption, padded around the widest line.
    int textW = 0;
    for (FormattedCharSequence seq : lines) textW = Math.max(textW, f_96547_.m_92724_(seq));
    int plateA = (int) (alpha * 150.0f);
    g.m_280509_(f_96543_ / 2 - textW / 2 - 10, cy - 5,
        f_96543_ / 2 + textW / 2 + 10, cy + capBlock + 3, (plateA << 24));

    int y = cy;
    for (FormattedCharSequence seq : lines) {
      g.m_280649_(f_96547_, seq, (f_96543_ - f_96547_.m_92724_(seq)) / 2, y,
          (a << 24) | 0xFFE9B8, false);
      y += lh;
    }
  }
}
