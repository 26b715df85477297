package com.velvarix.client;

import com.velvarix.Units;
import com.velvarix.client.screen.LoreBookScreen;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.item.RelicItem;
import com.velvarix.net.s2c.S2CDiscovery;
import com.velvarix.registry.FCItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Overlay card for discoveries, relic finds, relic readings, story endings and voyage
 * arrivals, as announced by {@link S2CDiscovery}. A relic stack can also be opened in the
 * reading screen through {@link #read}.
 */
@OnlyIn(Dist.CLIENT)
public final class LoreCard implements IGuiOverlay {

    /**
     * Single shared instance; the card state is static, so every reference draws the same card.
     */
    public static final LoreCard INSTANCE = new LoreCard();

    private static final int W = 300;
    private static final long FADE_IN = 350, FADE_OUT = 900;
    private static final int PAPER = 0xF2201C14;
    private static final int GOLD = 0xFFC9A86A;

    /**
     * Only one card at a time: a new show() replaces the current card and restarts its clock.
     */
    private static S2CDiscovery shown;
    /**
     * pausedAt of 0 means "not paused"; render() uses it to shift since forward by the time spent
     * hidden.
     */
    private static long since, lifetime, pausedAt;

    private LoreCard() { /* singleton */ }

    public static void show(S2CDiscovery d) {
        shown = d;
        since = System.currentTimeMillis();
        // Clears any pause left over from a card that was replaced while a screen was open.
        pausedAt = 0;
        // long enough to read at a calm pace: ~30 characters a second, clamped.
        String text = Component.m_237115_(d.index == -2 && readText != null
                ? readText
                : d.index < 0 ? "arrive.velvarix." + d.zone : textKey(d.zone, d.index)).getString();
        // The read-time rule runs at 30 characters a second and is clamped to 6 to 14 seconds. A
        // 90-character text gives 3000 ms, which rises to 6000; a 600-character text gives 20000
        // ms, which drops to 14000.
        lifetime = Math.max(6000, Math.min(14000, text.length() * 1000L / 30));
        // Discovery and relic cards (index 0 and up, except the ending at 200) always get a fixed
        // 5 seconds whatever their text length. Only arrivals, readings and endings use the
        // read-time rule.
        if (d.index >= 0 && d.index != 200) {
            lifetime = 5000;
        }
    }

    /**
     * The index picks the kind of card. 200 is a story ending, 100 to 199 are relics numbered from
     * 0 (index 104 gives relic 4), and anything lower is a discovery. textKey must follow the same
     * mapping.
     */
    public static String titleKey(String zone, int index) {
        return index == 200 ? "story.velvarix." + zone + ".end.title"
                : index >= 100 ? "relic.velvarix." + zone + "." + (index - 100) + ".title"
                : "explore.velvarix." + zone + "." + index + ".title";
    }

    public static String textKey(String zone, int index) {
        return index == 200 ? "story.velvarix." + zone + ".end.text"
                : index >= 100 ? "relic.velvarix." + zone + "." + (index - 100) + ".text"
                : "explore.velvarix." + zone + "." + index + ".text";
    }

    // Keys supplied by the last relic stack that was read.
    private static String readTitle, readText;

    /** Open a relic stack in the reading screen. */
    public static void read(ItemStack stack) {
        var title = RelicItem.titleKey(stack);
        // A stack without a relic title is ignored, and readTitle and readText keep their earlier
        // values.
        if (title == null) {
            return;
        }
        // These values stay set after the screen closes, so a later reading card (index -2) in
        // show() and render() shows this relic's title and text.
        readTitle = title;
        readText = RelicItem.textKey(stack);
        // the spine names where it was found; journals without one use the common voice.
        CompoundTag tag = stack.m_41783_();
        // A missing tag and a missing Zone entry both give the empty string, which selects the
        // common log title.
        String z = tag != null && tag.m_128441_("Zone") ? tag.m_128461_("Zone") : "";
        Minecraft.m_91087_().m_91152_(new LoreBookScreen(
                Component.m_237115_(z.isEmpty() ? "chronicle.velvarix.log_title"
                        : "location.velvarix." + z),
                Component.m_237115_(readTitle),
                Component.m_237115_(readText), null));
    }

    private static ItemStack icon(int index) {
        if (index == 200) {
            return new ItemStack(Items.f_42615_);
        }
        // Readings (-2) and relic finds (100 to 199) share the relic icon. Discovery indices above
        // 3 and arrivals (-1) fall through to the default item.
        if (index == -2 || index >= 100) {
            return new ItemStack(FCItems.RELIC.get());
        }
        return new ItemStack(switch (index) {
            case 0 -> Items.f_151059_;
            case 1 -> Items.f_42453_;
            case 2 -> Items.f_42342_;
            case 3 -> Items.f_151065_;
            default -> Items.f_42522_;
        });
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        if (shown == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();

        // while a screen is open or the HUD is hidden the card waits, and its clock pauses
        // so that time is not spent where nobody can see it.
        long now = System.currentTimeMillis();
        // The card waits while any screen is open or the HUD is hidden. Only the first hidden
        // frame records pausedAt, so a long pause counts once.
        if (mc.f_91080_ != null || mc.f_91066_.f_92062_) {
            if (pausedAt == 0) {
                pausedAt = now;
            }
            return;
        }
        if (pausedAt != 0) {
            // Moving since forward by the hidden span makes the card resume at the same age it had
            // when it was hidden.
            since += now - pausedAt;
            pausedAt = 0;
        }
        long age = now - since;
        // The card lives for lifetime plus the fade-out. For example, 5000 + 900 means it is
        // cleared after 5.9 s of visible time.
        if (age > lifetime + FADE_OUT) {
            shown = null;
            return;
        }
        // Fade in over the first 350 ms, hold at full, then fade out over 900 ms. At age 5450 with
        // a 5000 lifetime, alpha = 1 - 450/900 = 0.5.
        float alpha = age < FADE_IN ? age / (float) FADE_IN
                : age > lifetime ? 1 - (age - lifetime) / (float) FADE_OUT : 1;
        alpha = Mth.m_14036_(alpha, 0, 1);
        // Near-transparent frames are skipped entirely rather than drawn as faint ghosts.
        if (alpha <= 0.02f) {
            return;
        }

        Font font = mc.f_91062_;
        // Narrow windows shrink the card to leave 16 px on each side. Wider windows cap it at 300.
        int w = Math.min(W, sw - 32);
        int x = (sw - w) / 2;
        // below the top stack and any boss bars.
        int y = Math.max(18, Math.max(TopStack.peek() + 4, TargetFrame.bossBottom() + 6));

        // Exactly one of these four flags, or none, is true: -2 means reading, other negatives
        // mean arrival, 200 means ending, and 100 to 199 mean relic. With none true, the card is a
        // plain discovery.
        boolean reading = shown.index == -2;
        boolean arrival = shown.index < 0 && !reading;
        boolean ending = shown.index == 200;
        boolean relic = shown.index >= 100 && !ending;
        // wording per kind.
        Component kicker = reading ? Component.m_237115_(shown.nameKey)
                : ending
                ? Component.m_237110_("story.velvarix.kicker_end", Component.m_237115_(shown.nameKey))
                : relic
                ? Component.m_237110_("relic.velvarix.kicker", Component.m_237115_(shown.nameKey),
                shown.found, shown.total)
                : arrival
                ? (shown.salvage > 0
                ? Component.m_237110_("arrive.velvarix.kicker", shown.salvage)
                : Component.m_237115_("arrive.velvarix.kicker_pass"))
                : Component.m_237110_("explore.velvarix.found_kicker", Component.m_237115_(shown.nameKey),
                shown.found, shown.total);
        Component title = reading ? Component.m_237115_(readTitle)
                : arrival ? Component.m_237115_(shown.nameKey)
                : Component.m_237115_(titleKey(shown.zone, shown.index));
        // a voyage cutscene shown within the last minute already told the arrival; the card
        // then leaves the body out.
        boolean told = arrival
                && System.currentTimeMillis()
                - VoyageCutscene.storyShownAt < 60_000;
        // kickers, titles, bodies and the footer are laid out once; both the height and the
        // drawing use the same lines, so nothing is laid out twice and nothing can disagree.
        int textW = w - 20;
        // The title wraps 26 px narrower than the body to leave room for the icon well.
        var titleLines = font.m_92923_(title, textW - 26);
        // discovery and relic cards are title plus gains; the body is kept for arrivals,
        // readings and endings.
        boolean compact = !arrival && !reading && !ending;
        var lines = told || compact ? List.<FormattedCharSequence>of()
                : font.m_92923_(Component.m_237115_(reading ? readText
                        : arrival ? "arrive." + "velvarix." + shown.zone : textKey(shown.zone, shown.index))
                        .m_130940_(ChatFormatting.ITALIC), textW);
        // This is the arrival or discovery footer by default. The branches below override it for
        // readings, endings and relics.
        Component reward = arrival ? (shown.coins > 0
                ? Component.m_237110_("arrive.velvarix.tasks_free", shown.found)
                : Component.m_237110_("arrive.velvarix.tasks", shown.found, shown.total))
                : shown.salvage > 0
                ? Component.m_237110_("explore.velvarix.reward_all", Units.grouped(shown.coins), shown.salvage)
                : Component.m_237110_("explore.velvarix.reward", Units.grouped(shown.coins));
        if (reading) {
            reward = Component.m_237115_("relic.velvarix.read_foot");
        } else if (ending) {
            reward = Component.m_237115_("story.velvarix.end_foot");
        } else if (relic) {
            reward = shown.salvage > 0
                    ? Component.m_237110_("relic.velvarix.reward_all", Units.grouped(shown.coins), shown.salvage)
                    : Component.m_237110_("relic.velvarix.reward", Units.grouped(shown.coins));
        }
        var foot = font.m_92923_(reward, textW);
        // discovery and relic cards point to where they can be read again.
        Component hint = arrival || reading || ending ? null
                : Component.m_237115_(relic ? "relic.velvarix.card_hint" : "explore.velvarix.card_book");
        // The header is at least 22 px so the 20 px icon well fits even when the title is one
        // line.
        int headH = Math.max(22, 10 + titleLines.size() * 10 + 2);
        // This height sum must match the drawing steps below, piece by piece: top pad 8, header,
        // gap 4, body lines, a 6 px gap only if there is a body, footer lines, a hint row, and
        // bottom pad 8.
        int h = 8 + headH + 4 + lines.size() * 10 + (lines.isEmpty() ? 0 : 6) + foot.size() * 10 + (hint == null ? 0 : 10) + 8;

        // The card is pushed to z 200 so it draws above other HUD layers. The matching pop sits at
        // the end of the method.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 200);
        int a = Math.round(alpha * 255);

        Surface.shadow(g, x, y, w, h, 3);
        g.m_280509_(x, y, x + w, y + h, Ink.alpha(PAPER, alpha));
        // masthead: a dark wash fading down from the top edge.
        g.m_280024_(x + 1, y + 1, x + w - 1, y + 24,
                Ink.alpha(0xFF3A3020, 0.55f * alpha), Ink.alpha(0xFF3A3020, 0));
        // long keyline with four L-shaped corner brackets — reads as an engraved plaque.
        Surface.keyline(g, x, y, w, h, Ink.alpha(GOLD, 0.85f * alpha));
        for (int[] c : new int[][]{{x + 2, y + 2}, {x + w - 6, y + 2}, {x + 2, y + h - 6}, {x + w - 6, y + h - 6}}) {
            g.m_280509_(c[0], c[1], c[0] + 4, c[1] + 1, Ink.alpha(GOLD, 0.7f * alpha));
            // The vertical arm of each bracket goes on the outer side: right-hand corners shift 3
            // px so the L faces outward.
            g.m_280509_(c[0] + (c[0] > x + w / 2 ? 3 : 0), c[1], c[0] + (c[0] > x + w / 2 ? 4 : 1), c[1] + 4,
                    Ink.alpha(GOLD, 0.7f * alpha));
        }
        // the icon sits in a framed well beside the kicker and title.
        int tx = x + 10;
        int ty = y + 8;
        g.m_280509_(tx - 1, ty - 1, tx + 19, ty + 19, Ink.alpha(0xFF0E0C08, 0.9f * alpha));
        Surface.keyline(g, tx - 1, ty - 1, 20, 20, Ink.alpha(GOLD, 0.6f * alpha));
        // Item rendering ignores alpha, so the icon appears only once the card is more than half
        // faded in.
        if (alpha > 0.5f) {
            g.m_280480_(icon(shown.index), tx + 1, ty + 1);
        }
        int hx = tx + 26;
        // kicker on top, the wrapped title below it, both right of the icon.
        Layout.drawLeft(g, font, kicker, hx, ty, w - 20 - 26,
                withAlpha(0xFFB9A57A, a));
        int ly = ty + 10;
        for (var line : titleLines) {
            g.m_280649_(font, line, hx, ly, withAlpha(0xFFF2DFA8, a), false);
            ly += 10;
        }
        ty += headH + 4;
        for (var line : lines) {
            g.m_280649_(font, line, tx, ty, withAlpha(0xFFE6DDC7, a), false);
            ty += 10;
        }
        if (!lines.isEmpty()) {
            ty += 6;
        }
        // The divider sits just above the footer, inside the 6 px gap left after the body.
        g.m_280509_(tx, ty - 3, x + w - 10, ty - 2, Ink.alpha(GOLD, 0.35f * alpha));
        for (var line : foot) {
            g.m_280649_(font, line, tx, ty + 1, withAlpha(arrival ? 0xFF6FD0DD : 0xFFF5C542, a), false);
            ty += 10;
        }
        if (hint != null) {
            Layout.drawLeft(g, font, hint, tx, ty + 1, textW, withAlpha(0xFF9C8F70, a));
        }
        g.m_280168_().m_85849_();
    }

    // Replaces the colour's alpha byte, never going below 4.
    private static int withAlpha(int colour, int alpha) {
        // The floor of 4 keeps the alpha byte above 0–3, which text drawing may treat as opaque.
        // This stops fully faded text from flashing to full strength.
        return Math.max(4, alpha) << 24 | (colour & 0xFFFFFF);
    }
}
