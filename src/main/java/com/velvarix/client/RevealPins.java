package com.velvarix.client;

import com.velvarix.client.render.WorldLabels;
import com.velvarix.client.widget.Ink;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Short-lived markers for revealed caches and records, sent by the server.
 *
 * <p>Each push replaces all current pins and sets how long they stay on screen.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class RevealPins {

  private record Pin(Vec3 at, boolean cache) {}

  private static final List<Pin> PINS = new ArrayList<>();
  private static long until;

  static {
    ClientActs.on("reveal_pins", tag -> {
      // A fresh reading replaces the last one entirely.
      PINS.clear();
      // 10 is the NBT compound type id, so only compound entries are read.
      for (Tag t : tag.m_128437_("p", 10)) {
        CompoundTag c = (CompoundTag) t;
        // Block coordinates are moved to the block centre and 1.6 up.
        PINS.add(new Pin(new Vec3(
            c.m_128451_("x") + 0.5, c.m_128451_("y") + 1.6, c.m_128451_("z") + 0.5),
            "cache".equals(c.m_128461_("k"))));
      }
      // "ms" is relative; the expiry is an absolute millisecond clock value, so a missing or zero
      // duration expires the pins on the next frame.
      until = Util.m_137550_() + tag.m_128454_("ms");
    });
  }

  private RevealPins() {}

  /**
   * Draws each pin: on screen as a diamond with a distance label above it, off screen as a label
   * with an arrow on the side the pin lies.
   */
  @SubscribeEvent
  public static void onGui(RenderGuiEvent.Post event) {
    Minecraft mc = Minecraft.m_91087_();
    // Pins are hidden, but kept, while any screen is open.
    if (PINS.isEmpty() || mc.f_91074_ == null || mc.f_91080_ != null) return;
    // Expired pins are dropped here, at render time, rather than by a timer.
    if (Util.m_137550_() > until) { PINS.clear(); return; }

    GuiGraphics g = event.getGuiGraphics();
    if (!WorldLabels.available(g)) return;
    WorldLabels.begin(g);
    try {
      int width = WorldLabels.width(), height = WorldLabels.height();
      int shelfR = 0, shelfL = 0;
      Font font = mc.f_91062_;
      // Nearest first, so the nearest labels keep their place and farther ones climb around them.
      List<Pin> order = new ArrayList<>(PINS);
      // Sorted by squared distance, which gives the same order as true distance without the square
      // root.
      order.sort(Comparator.comparingDouble(
          p -> mc.f_91074_.m_20182_().m_82557_(p.at())));
      // Label rectangles already drawn this frame.
      List<int[]> occupied = new ArrayList<>();
      for (Pin pin : order) {
        double dist = mc.f_91074_.m_20182_().m_82554_(pin.at());
        // Too close to be worth a marker.
        if (dist < 2.5) continue;
        int tint = pin.cache() ? 0xFFF2C75C : 0xFF6FD0FF;
        Component label = Component.m_237110_(pin.cache()
            ? "reveal.velvarix.cache" : "reveal.velvarix.record", Math.round(dist));
        int lw = font.m_92852_(label);

        WorldLabels.Spot spot = WorldLabels.project(pin.at());
        // Pins projected within 10 pixels of the sides, 20 of the top or 40 of the bottom count as
        // off screen and take the edge label.
        if (spot != null && spot.x() >= 10 && spot.x() <= width - 10
            && spot.y() >= 20 && spot.y() <= height - 40) {
          int cx = WorldLabels.snap(spot.x()), cy = WorldLabels.snap(spot.y());
          // A filled diamond at the pin.
          for (int i = 0; i < 4; i++) g.m_280509_(cx - i, cy - 4 + i, cx + i + 1, cy - 3 + i, tint);
          for (int i = 0; i < 4; i++) g.m_280509_(cx - 3 + i, cy + i, cx + 4 - i, cy + 1 + i, tint);
          // Climb clear of labels already placed, at most six steps.
          int x0 = cx - lw / 2 - 4, x1 = cx + lw / 2 + 4;
          int top = cy - 18;
          for (int tries = 0; tries < 6; tries++) {
            boolean hit = false;
            for (int[] r : occupied) {
              // Rectangles are {x0, top, x1, bottom}; a strict overlap test, so labels sharing an
              // edge do not collide.
              if (x0 < r[2] && x1 > r[0] && top < r[3] && top + 12 > r[1]) { hit = true; break; }
            }
            if (!hit) break;
            // Each climb is 13 pixels, one more than the 12-pixel label height, leaving a 1-pixel
            // gap; after six tries the label is drawn where it is, overlap or not.
            top -= 13;
          }
          // A thread back to the diamond when the label had to climb.
          if (top != cy - 18)
            g.m_280509_(cx, top + 12, cx + 1, cy - 4, Ink.alpha(tint, 0.6f));
          occupied.add(new int[]{x0, top, x1, top + 12});
          g.m_280509_(x0, top, x1, top + 12, 0xC80B1620);
          g.m_280509_(x0, top + 11, x1, top + 12, tint);
          g.m_280614_(font, label, cx - lw / 2, top + 2, tint, false);
          continue;
        }

        // Off screen: a label at the edge on the side the pin lies, stacked per side.
        double dx = pin.at().f_82479_ - mc.f_91074_.m_20185_(), dz = pin.at().f_82481_ - mc.f_91074_.m_20189_();
        // Yaw convention where 0 faces +z and angles grow towards -x, matching the player's yaw.
        float towards = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // The signed difference is wrapped to -180..180, so a positive value means the pin lies to
        // the right.
        boolean right = Mth.m_14177_(towards - mc.f_91074_.m_146908_()) > 0;
        // Shelves start 30 pixels above mid-screen and step down 14 per label on each side
        // independently.
        int shelf = height / 2 - 30 + 14 * (right ? shelfR++ : shelfL++);
        int x = right ? width - 12 - lw - 8 : 12, y = shelf;
        g.m_280509_(x, y, x + lw + 8, y + 12, 0xC80B1620);
        g.m_280509_(x, y + 11, x + lw + 8, y + 12, tint);
        g.m_280614_(font, label, x + 4, y + 2, tint, false);
        // An arrowhead pointing the way to turn.
        int ax = right ? width - 6 : 6;
        for (int k = 0; k < 4; k++)
          if (right) g.m_280509_(ax - 4 + k, y + 2 + k, ax - 3 + k, y + 10 - k, tint);
          else g.m_280509_(ax + 3 - k, y + 2 + k, ax + 4 - k, y + 10 - k, tint);
      }
    } finally {
      // end() runs even if drawing throws, so begin's state never leaks past this frame.
      WorldLabels.end(g);
    }
  }
}
