package com.velvarix.client;

import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.item.RodTier;
import com.velvarix.net.s2c.S2CRodUpgrade;
import com.velvarix.registry.FCItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.RegistryObject;

/**
 * The card shown after a rod upgrade: the new rod, what it replaced, and the ranks of its style.
 */
@OnlyIn(Dist.CLIENT)
public final class RodUpgradeCard {

  /** Ticks on screen, and how long it takes to arrive and to go. */
  private static final int LIFE = 140, IN = 8, OUT = 14;

  private static final int WIDTH = 180, HEIGHT = 46, PAD = 5;

  /**
   * from is null for a first rod; the title and the rod line both change on that.
   */
  private static RodTier from, to;
  private static ItemStack icon = ItemStack.f_41583_;
  private static int ticks;

  private RodUpgradeCard() {}

  public static void show(S2CRodUpgrade packet) {
    from = packet.from;
    to = packet.to;
    RegistryObject<Item> item = FCItems.RODS.get(to);
    // A tier with no registered rod item shows no icon.
    icon = item == null ? ItemStack.f_41583_ : new ItemStack(item.get());
    ticks = LIFE;
  }

  public static void tick() {
    if (ticks > 0) ticks--;
  }

  public static boolean showing() {
    return ticks > 0 && to != null;
  }

  /** Paints into the right column and claims its rows there. */
  public static void render(GuiGraphics g, int screenW, float partial) {
    if (!showing()) return;
    Minecraft mc = Minecraft.m_91087_();
    Font font = mc.f_91062_;

    // Slide in from the right over the first ticks, fade out over the last.
    float age = LIFE - (ticks - partial);
    float in = Ink.easeOut(Mth.m_14036_(age / IN, 0f, 1f));
    // out falls from 1 to 0 over the last 14 ticks; before that it is clamped to 1.
    float out = Mth.m_14036_((ticks - partial) / OUT, 0f, 1f);
    // The card is only as visible as the weaker of arrival and departure.
    float fade = Math.min(in, out);
    if (fade <= 0.01f) return;

    int accent = Ink.solid(to.tier().tint());
    int x = screenW - RightColumn.MARGIN - WIDTH;
    // The rows are claimed only after the fade check, so a card faded out takes no space in the
    // column.
    int y = RightColumn.reserve(HEIGHT);
    // Starts 30 pixels right of its place and eases to 0 as it arrives.
    int drop = Math.round((1f - in) * 30f);
    x += drop;

    Surface.hud(g, x, y, WIDTH, HEIGHT, accent, fade);

    // Title, the rod's name, and its icon.
    int textX = x + PAD + 22, textW = WIDTH - PAD - 22 - PAD;
    Component head = from == null ? Component.m_237115_("rod.velvarix.card.new")
        : Component.m_237115_("rod.velvarix.card.upgraded");
    Layout.tracked(g, font, head, textX, y + PAD, textW, Ink.fade(accent, fade), 1);

    Component name = Component.m_237115_(to.translationKey()).m_130948_(to.color());
    Component line = from == null ? name
        : Component.m_237110_("rod.velvarix.card.from",
            Component.m_237115_(from.translationKey()).m_130948_(from.color()), name);
    Layout.drawFittedLeft(g, font, line, textX, y + PAD + 10, textW, Ink.fade(0xFFE9F1F6, fade));

    if (!icon.m_41619_()) {
      g.m_280168_().m_85836_();
      g.m_280168_().m_252880_(x + PAD, y + PAD + 1, 0);
      g.m_280480_(icon, 0, 0);
      g.m_280168_().m_85849_();
    }

    // One notch per rank in this rod's style; reached ranks are lit, the newest brightest.
    RodTier[] track = RodTier.ofStyle(to.style());
    int notches = track.length;
    int trackX = x + PAD, trackW = WIDTH - PAD * 2, trackY = y + HEIGHT - PAD - 4;
    // With 4 notches: (170 - 6) / 4 = 41 pixels each; never below 3, so many notches may run past
    // the card's edge.
    int gap = 2, notchW = Math.max(3, (trackW - gap * (notches - 1)) / notches);
    int reached = 0;
    // reached is one past the last tier whose rank is not above the new rod's, so it assumes the
    // style's tiers are sorted by rank.
    for (int i = 0; i < notches; i++) if (track[i].rank() <= to.rank()) reached = i + 1;
    for (int i = 0; i < notches; i++) {
      int nx = trackX + i * (notchW + gap);
      // peak is the newest reached notch; with reached 0 it matches no notch.
      boolean lit = i < reached, peak = i == reached - 1;
      int colour = !lit ? Ink.alpha(0xFF04070A, 0.8f * fade)
          : peak ? Ink.fade(Ink.lighten(accent, 0.4f), fade) : Ink.fade(accent, fade * 0.85f);
      g.m_280509_(nx, trackY, nx + notchW, trackY + 3, colour);
      if (lit) g.m_280509_(nx, trackY, nx + notchW, trackY + 1, Ink.alpha(0xFFFFFFFF, 0.25f * fade));
    }
    Component rank = Component.m_237110_("rod.velvarix.card.rank", to.rank(), RodTier.maxRank());
    Layout.drawRight(g, font, rank, x + WIDTH - PAD, trackY - 11, 90,
        Ink.fade(0xFF9DB0C0, fade));
    // The style's name, above the notches.
    Component style = Component.m_237115_(to.style().translationKey());
    Layout.drawLeft(g, font, style, textX, trackY - 11, 100, Ink.fade(0xFF6C7F91, fade));
  }
}
