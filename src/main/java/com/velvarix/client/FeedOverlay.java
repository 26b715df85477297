package com.velvarix.client;

import com.velvarix.client.sound.UiSound;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Surface;
import com.velvarix.feed.FeedKind;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Stacked temporary notifications, shown briefly in the screen corners and
 * kept in a log that can be read back.
 */
@OnlyIn(Dist.CLIENT)
public final class FeedOverlay implements IGuiOverlay {

    public static final FeedOverlay INSTANCE = new FeedOverlay();

    private static final int MARGIN = 6;
    private static final int PAD = 4;
    private static final int GAP = 3;
    private static final int MAX_WIDTH = 170;
    private static final int MAX_VISIBLE = 3;

    /** Most entries kept in the log. */
    private static final int HISTORY = 120;

    /** Logged notifications since the log was last marked read. */
    private static int unread;

    private static final int BODY = 0xD00C1826;
    private static final int OUTLINE = 0xFF060D16;

    /** One finished notification in the log - the raw record, not the card. */
    public record Entry(FeedKind kind, Component message, long stamp, int count) {}

    private static final class Live {
        FeedKind kind;
        Component message;
        int age;
        int count = 1;
        /** Recurring hint; at most one exists at a time. */
        boolean hint;
        List<FormattedCharSequence> lines;
        int width;
    }

    private static final List<Live> live = new ArrayList<>();

    /**
     * Received events, newest first. Kept after the cards fade so they can be
     * read back, and used to count unread events.
     */
    private static final Deque<Entry> log = new ArrayDeque<>();

    private FeedOverlay() {}

    /** Pushes a notification of the given category. */
    public static void push(FeedKind kind, Component message) {
        // Notifications are shown without bold formatting.
        message = DivertingChat.unbold(message);

        // Logged kinds are recorded regardless of the popup filters below.
        if (kind.logged()) log(kind, message);

        if (!kind.popup()) return;

        // The player's per-kind switch.
        if (FeedPrefs.hidden(kind)) return;

        // Below the full HUD level, hideable kinds get no card.
        if (!HudLevel.full() && kind.hideable()) return;

        // A repeated note over the same line folds into a count instead of
        // stacking - it would otherwise hide whatever else just arrived.
        String key = message.getString();
        // Cards are matched on the flattened text alone, so two kinds with the same wording fold
        // into one card that keeps the first card's kind and column.
        for (Live existing : live) {
            if (existing.message.getString().equals(key)) {
                existing.count++;
                existing.age = 0; // refresh its life
                // Nulling the wrapped lines makes render rewrap the card with the new " ×count"
                // suffix and measure its width again.
                existing.lines = null;
                return;
            }
        }
        Live entry = new Live();
        entry.kind = kind;
        entry.message = message;
        live.add(entry);
        // Only the column the new card joins is trimmed here; the other column is trimmed by
        // hint() and while the helm overlay is showing.
        trim(entry.kind.left());

        // hint() adds its card without going through here, so hints make no sound.
        UiSound.play(UiSound.forFeed(kind));
    }

    /**
     * Keeps each column from running off the screen, dropping the oldest cards
     * first. The right column holds only one card while the helm overlay is
     * showing.
     */
    private static void trim(boolean left) {
        // For example, with three right-hand cards and the helm overlay showing, the cap is 1 and
        // the two oldest right-hand cards are removed.
        int cap = left ? MAX_VISIBLE : (HelmOverlay.showing() ? 1 : MAX_VISIBLE);
        int count = 0;
        for (Live e : live) if (e.kind.left() == left) count++;
        // The index only moves past cards from the other column, since a removal shifts the next
        // card into slot i. Oldest cards sit first in the list, so they go first.
        for (int i = 0; i < live.size() && count > cap; ) {
            if (live.get(i).kind.left() == left) { live.remove(i); count--; }
            else i++;
        }
    }

    /**
     * Sets a recurring aid note. Unlike {@link #push} there is at most ONE of
     * these on screen, and it is swapped in place rather than added, so a
     * prompt that repeats does not grow the stack.
     */
    public static void hint(Component message) {
        for (Live existing : live) {
            if (existing.hint) {
                boolean same = existing.message.getString().equals(message.getString());
                existing.message = message;
                existing.lines = null;
                // Either way the age drops back to at most the slide-in time,
                // keeping the card alive.
                existing.age = same ? existing.age : Math.min(existing.age, 6);
                // A repeated message gets the same cap, so a fading hint stays up while its prompt
                // keeps coming back.
                if (same) existing.age = Math.min(existing.age, 6);
                return;
            }
        }

        Live entry = new Live();
        // Hints use the CHAT kind for their lifetime, colour and column; a hint that is never
        // refreshed expires like any chat card.
        entry.kind = FeedKind.CHAT;
        entry.message = message;
        entry.hint = true;
        live.add(entry);
        // Hints count against the right column's budget.
        trim(false);
    }

    /** Records one received event in the log the player can scroll back through. */
    public static void log(FeedKind kind, Component message) {
        // A repeat folds into the entry on top, so identical events do not
        // leave pages of identical lines.
        Entry head = log.peekFirst();
        // Only the newest entry is compared, so an identical event folds in only when nothing else
        // was logged in between. The entry keeps its first stamp.
        if (head != null && head.kind() == kind && head.message().getString().equals(message.getString())) {
            log.removeFirst();
            log.addFirst(new Entry(kind, message, head.stamp(), head.count() + 1));
            // A folded repeat returns before the unread count, so a run of repeats counts as one
            // unread event.
            return;
        } else {
            log.addFirst(new Entry(kind, message, System.currentTimeMillis(), 1));
            while (log.size() > HISTORY) log.removeLast();
        }

        // WARN entries never count as unread.
        if (kind != FeedKind.WARN) unread = Math.min(99, unread + 1);
    }

    /** Events recorded since the log was last marked read. */
    public static int unread() { return unread; }

    /** Marks the whole log as seen. */
    public static void markRead() { unread = 0; }

    /** Everything recorded, newest first. */
    public static java.util.List<Entry> history() { return java.util.List.copyOf(log); }

    /** Clears the stack, the log and the unread count. */
    public static void clear() { live.clear(); log.clear(); unread = 0; }

    /** Ages the stack. Called each client tick. */
    public static void tick() {
        // Each tick ages every card by one; a card is dropped once its age passes its kind's
        // lifetime plus FADE, which gives the fade-out those last 14 ticks before it goes.
        live.removeIf(entry -> ++entry.age > entry.kind.lifetime() + FADE);
    }

    private static final int FADE = 14;
    private static final int SLIDE = 6;

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partial, int sw, int sh) {
        if (live.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;

        // No cards while the fishing HUD is up.
        if (com.velvarix.client.FishingHudState.isActive()) return;

        // The card width is a fifth of the screen, at least 110 and at most MAX_WIDTH. For
        // example, sw=480 gives 110, sw=1000 gives 170.
        int cardW = Math.min(MAX_WIDTH, Math.max(110, sw / 5));
        int inner = cardW - PAD * 2 - 3; // minus the accent stripe

        // Re-applies the one-card cap on the right while the helm overlay is showing.
        if (HelmOverlay.showing()) trim(false);

        // Cards are drawn oldest first, each reserving space in its column.
        for (Live entry : List.copyOf(live)) {
            if (entry.lines == null) {
                Component shown = entry.count > 1
                        ? entry.message.m_6881_().m_7220_(Component.m_237113_(" ×" + entry.count))
                        : entry.message;
                entry.lines = mc.f_91062_.m_92923_(shown, inner);
                int widest = 0;
                for (FormattedCharSequence line : entry.lines)
                    widest = Math.max(widest, mc.f_91062_.m_92724_(line));
                entry.width = Math.min(cardW, widest + PAD * 2 + 3);
            }

            // Each line is 9 pixels tall; the last line's 2 pixels below the text are not counted.
            // For example, 2 lines give 4*2+18-2 = 24.
            int cardH = PAD * 2 + entry.lines.size() * 9 - 2;

            // Eased in from the side it lives in; after its lifetime it slides
            // back and fades out.
            float t = entry.age + partial;
            float slide = Mth.m_14036_(t / SLIDE, 0f, 1f);
            float out = 1f - Mth.m_14036_((t - entry.kind.lifetime()) / FADE, 0f, 1f);
            if (out <= 0f) continue;

            // The slide-in offset eases as the square of the remaining slide, and the fade-out
            // adds up to half the card's width.
            float off = (1f - slide) * (1f - slide) * entry.width + (1f - out) * entry.width * 0.5f;
            boolean left = entry.kind.left();
            int x = left ? Math.round(MARGIN - off) : Math.round(sw - MARGIN - entry.width + off);
            int alpha = Math.round(out * 255f);
            // Cards that are nearly transparent are skipped before they reserve a place in their
            // column.
            if (alpha <= 4) continue;

            // Each side stacks in its own column.
            if (left) {
                int y = LeftColumn.reserve(cardH);
                // The left column stops 110 pixels above the bottom, and the right column stops 70
                // pixels above it.
                if (y + cardH > sh - 110) continue;
                drawCard(g, x, y, entry.width, cardH, entry, alpha);
                continue;
            }

            // Cards that would run into the bottom of the screen are skipped.
            int y = RightColumn.reserve(cardH);
            if (y + cardH > sh - 70) continue;

            drawCard(g, x, y, entry.width, cardH, entry, alpha);
        }
    }

    private static void drawCard(GuiGraphics g, int x, int y, int w, int h, Live entry, int alpha) {
        Minecraft mc = Minecraft.m_91087_();
        int tint = Ink.solid(entry.kind.colour());
        float opacity = alpha / 255f;

        // Opaque-ish body with a keyline border, then the category stripe.
        g.m_280509_(x, y, x + w, y + h, Ink.alpha(0xFF0E141D, 0.94f * opacity));
        Surface.keyline(g, x, y, w, h, Ink.alpha(0xFF24303F, opacity));
        g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, Ink.alpha(tint, opacity));

        int left = x + PAD + 2;
        int lineY = y + PAD;
        int text = Ink.alpha(0xFFE9F1F6, opacity);
        for (FormattedCharSequence line : entry.lines) {
            g.m_280649_(mc.f_91062_, line, left, lineY, text, false);
            lineY += 9;
        }
    }
}
