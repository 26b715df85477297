package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.client.widget.Heads;
import com.mojang.blaze3d.systems.RenderSystem;

import javax.annotation.Nullable;

import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.ComponentRenderUtils;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Chat that drops the system notices {@link ChatDivert} does not keep and draws its own rows.
 *
 *  - Unfocused, at most {@value #UNFOCUSED_LINES} lines show, and older ones fade out (10s clear).
 *  - Each entry's first wrapped line gets the sender's player head; continuation lines line up
 *    underneath it.
 *  - Bold is stripped from every message.
 *  - Focused, the panel pages through its own wrapped rows, with a scrollbar when there is more
 *    to scroll.
 */
@OnlyIn(Dist.CLIENT)
public final class DivertingChat extends ChatComponent {

    private static final int HEAD = 8;
    private static final int HISTORY = 100;

    public DivertingChat(Minecraft minecraft) {
        super(minecraft);
    }

    /** Sort first, then let chat display it, then remember it. */
    @Override
    public void m_240964_(Component message, @Nullable MessageSignature signature, @Nullable GuiMessageTag tag) {
        // Only unsigned messages with no tag or one of the two stock tags count as system notices;
        // signed player chat is never dropped here.
        boolean system = signature == null && (tag == null
            || GuiMessageTag.m_240701_().equals(tag) || GuiMessageTag.m_257673_().equals(tag));
        if (system && !ChatDivert.keep(message)) {
            return;
        }
        // Bold comes off before the spacer is added, so the spacer's own width stays the plain
        // space width that spacer() measured.
        message = unbold(message);
        if (speaker(message) != null) {
            message = Component.m_237119_()
                .m_7220_(Component.m_237113_(spacer()))
                .m_7220_(message);
        }
        // The display and remember() both get the unbolded, spaced message, so a rebuild from
        // history wraps exactly what was first shown.
        super.m_240964_(message, signature, tag);
        remember(message);
    }

    /**
     * A fresh tree with the bold bit pulled off and all other styling intact. Translatable args
     * are walked too.
     */
    public static Component unbold(Component message) {
        MutableComponent copy;
        if (message.m_214077_() instanceof TranslatableContents t) {
            // The args array is cloned so the unbolded copies never write into the original
            // message's arguments.
            Object[] args = t.m_237523_().clone();
            for (int i = 0; i < args.length; i++) {
                Object o = args[i];
                if (o instanceof Component c) {
                    args[i] = unbold(c);
                }
            }
            copy = Component.m_264642_(t.m_237508_(), t.m_264577_(), args);
        } else {
            copy = message.m_6879_();
        }
        Style style = message.m_7383_();
        // Only a bold style is replaced; any other style is reused as it stands.
        copy.m_6270_(style.m_131154_() ? style.m_131136_(false) : style);
        for (Component sibling : message.m_7360_()) {
            copy.m_7220_(unbold(sibling));
        }
        return copy;
    }

    /** Width of the head plus its indent, as spaces, so the first line leaves room for the head. */
    private static String spacer() {
        net.minecraft.client.gui.Font font = Minecraft.m_91087_().f_91062_;
        int space = Math.max(1, font.m_92895_(" "));
        // Rounds up so the spaces cover at least HEAD + 3 px; with 4px spaces that is (8 + 3 + 3)
        // / 4 = 3 spaces, 12px.
        return " ".repeat(Math.max(1, (HEAD + 3 + space - 1) / space));
    }

    /** The sender's uuid, read out of the "fc:who:" insertion on the message's styles. */
    private static java.util.UUID speaker(Component message) {
        java.util.UUID[] found = new java.util.UUID[1];
        // The visit stops at the first matching insertion, so the earliest "fc:who:" on the
        // message decides the speaker.
        message.m_7451_((style, text) -> {
            String insertion = style.m_131189_();
            if (insertion != null && insertion.startsWith("fc:who:")) {
                // A malformed uuid gives null, which reads as no speaker, so the row gets no head
                // and no indent.
                found[0] = parse(insertion.substring("fc:who:".length()));
                return java.util.Optional.of(Boolean.TRUE);
            }
            return java.util.Optional.empty();
        }, Style.f_131099_);
        return found[0];
    }

    private static java.util.UUID parse(String text) {
        try {
            return java.util.UUID.fromString(text);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /** One logical message, kept whole so a new wrap width re-wraps it intact. */
    private record Entry(Component message, int addedTime) {}

    /**
     * One physical row.
     *
     * @param who the sender, or null when the row has none
     * @param first whether this row is the entry's first
     */
    private record Line(FormattedCharSequence content, int addedTime, boolean endOfEntry,
                        java.util.UUID who, boolean first) {}

    private final java.util.List<Entry> history = new java.util.ArrayList<>();
    /** Wrapped rows, newest first. */
    private final java.util.List<Line> own = new java.util.ArrayList<>();
    private int builtFor = -1;
    private int scroll; // physical rows back from live

    /** Wrap width in unscaled px, never under 40. */
    private int wrapWidth() {
        return Math.max(40, Mth.m_14107_(m_93813_() / m_93815_()));
    }

    /** Drops the wrapped rows so they are rebuilt, and returns to the newest. */
    public void refilter() {
        builtFor = -1;
        scroll = 0;
    }

    /**
     * Rows go in at index 0 one by one, so the entry's last row ends up topmost; newer entries
     * wrapped later sit above older ones, keeping the list newest first.
     */
    private void wrapInto(Entry entry) {
        // Messages hidden by the current tab take no rows, so scroll limits count only what can be
        // seen.
        if (!ChatTabs.shows(entry.message())) {
            return;
        }

        java.util.List<FormattedCharSequence> rows =
            ComponentRenderUtils.m_94005_(entry.message(), wrapWidth(), Minecraft.m_91087_().f_91062_);
        java.util.UUID who = speaker(entry.message());
        for (int j = 0; j < rows.size(); j++) {
            own.add(0, new Line(rows.get(j), entry.addedTime(), j == rows.size() - 1, who, j == 0));
        }
    }

    /** Wrapped rows, rebuilt from the history whenever the wrap width changes. */
    private java.util.List<Line> lines() {
        int width = wrapWidth();
        if (width != builtFor) {
            builtFor = width;
            own.clear();
            // Walking from the oldest entry up means the newest entry is wrapped last and lands at
            // index 0.
            for (int i = history.size() - 1; i >= 0; i--) {
                wrapInto(history.get(i));
            }
        }
        return own;
    }

    /** Wrap it now, so it never waits behind the next render to show up. */
    private void remember(Component message) {
        Entry entry = new Entry(message, Minecraft.m_91087_().f_91065_.m_93079_());
        // Rows are brought up to date before the entry joins the history, so it is wrapped once.
        int before = lines().size();
        history.add(0, entry);
        while (history.size() > HISTORY) {
            history.remove(history.size() - 1);
        }

        wrapInto(entry);
        // Rows are capped at three times the entry cap, so an entry that wraps long can lose its
        // oldest rows while the entry itself stays in the history.
        while (own.size() > HISTORY * 3) {
            own.remove(own.size() - 1);
        }

        // Reading history and a message lands: keep looking at the same messages.
        if (scroll > 0) {
            // The offset grows by the rows just added, so the view stays on the same rows; for
            // example scroll 5 with 2 new rows becomes 7, clamped to maxScroll().
            scroll = Math.min(maxScroll(), scroll + Math.max(0, own.size() - before));
        }
    }

    /** Clearing the chat clears the backlog too. */
    @Override
    public void m_93795_(boolean clearHistory) {
        super.m_93795_(clearHistory);
        history.clear();
        own.clear();
        scroll = 0;
    }

    /** How far back, in physical rows. */
    private int scrolled() {
        return scroll;
    }

    @Override
    public void m_205360_(int lines) {
        // Our own offset, clamped to the rows we have.
        super.m_205360_(lines);
        // Never below 0, the newest rows, or above maxScroll(), the oldest full page.
        scroll = Math.max(0, Math.min(scroll + lines, maxScroll()));
    }

    private int maxScroll() {
        // Zero whenever every row fits on one page.
        return Math.max(0, lines().size() - m_93816_());
    }

    public void wheel(int lines) {
        m_205360_(lines);
    }

    /** The scrollbar's last-painted rect in screen px; barX is -1 when there isn't one. */
    private int barX = -1;
    private int barTop;
    private int barBottom;
    private int thumbTop;
    private int thumbH;
    private boolean dragging;
    /** Grab offset inside the thumb, so a drag doesn't jump the grip to the cursor. */
    private double grabOffset;

    /** Lines shown while the chat is closed. */
    private static final int UNFOCUSED_LINES = 8;
    /** Tint of the backing plate. */
    private static final int PLATE = 0x06101A;

    /** The scroll as it is being drawn, eased toward the real one so a jump glides. */
    private double shownScroll;
    /** 0 shut, 1 focused, easing between. */
    private float openness;
    private long lastFrame;

    /** Starts a drag when the press lands on or near the scrollbar. */
    public boolean pressBar(double mouseX, double mouseY) {
        // The hit area is a few px wider than the drawn bar on each side so a thin bar is easy to
        // grab.
        if (barX < 0 || mouseX < barX - 4 || mouseX > barX + 6
            || mouseY < barTop - 2 || mouseY > barBottom + 2) {
            return false;
        }
        dragging = true;
        boolean onThumb = mouseY >= thumbTop && mouseY <= thumbTop + thumbH;
        // A press on the track rather than the thumb grabs the thumb's middle, so the thumb
        // centres on the cursor.
        grabOffset = onThumb ? mouseY - thumbTop : thumbH / 2.0;
        dragBar(mouseY);
        return true;
    }

    public boolean dragBar(double mouseY) {
        if (!dragging) {
            return false;
        }
        // At least 1, so a thumb filling the whole track can't divide by zero.
        double travel = Math.max(1.0, (barBottom - barTop) - thumbH);
        double fromBottom = (barBottom - thumbH) - (mouseY - grabOffset);
        // Scroll counts up from the bottom, so the track's bottom maps to 0 and its top to
        // maxScroll().
        int target = (int) Math.round(Math.max(0.0, Math.min(1.0, fromBottom / travel)) * maxScroll());
        if (target != scroll) {
            // Goes through m_205360_ so the clamp and vanilla's own scroll stay in step.
            m_205360_(target - scroll);
        }
        return true;
    }

    public boolean releaseBar() {
        boolean was = dragging;
        dragging = false;
        return was;
    }

    /** Skipped while the skin is adjusting; otherwise rebuilds the rows and keeps the scroll. */
    @Override
    public void m_93769_() {
        // Rebuilding is skipped while ChatSkin.adjusting is set; the rows keep their old wrap
        // until a later rebuild.
        if (ChatSkin.adjusting) {
            return;
        }

        // The saved offset is put back after super resets it, clamped in case the rebuild leaves
        // fewer rows.
        int keep = scroll;
        super.m_93769_();
        // Marks the rows stale so the next lines() re-wraps the history at the current width.
        builtFor = -1;
        scroll = Math.min(keep, maxScroll());
    }

    /** Back to the newest rows, and any scrollbar drag ends. */
    @Override
    public void m_93810_() {
        super.m_93810_();
        scroll = 0;
        dragging = false;
    }

    private int wrappedAt = -1;
    private boolean hitReady;

    /**
     * Chat width, kept to the space beside the hotbar and to 40% of the screen, never under 170.
     */
    @Override
    public int m_93813_() {
        Minecraft mc = Minecraft.m_91087_();
        int base = super.m_93813_();
        if (mc.m_91268_() == null) {
            return base;
        }

        int screen = mc.m_91268_().m_85445_();
        // 182 is the hotbar width; this is the space to its left less a 22px margin.
        int beside = (screen - 182) / 2 - 22;
        int cap = Math.min((int) (screen * 0.4), Math.max(170, beside));
        // 170 wins over the cap, so on narrow windows the chat can reach past 40% of the screen.
        return Math.max(170, Math.min(base, cap));
    }

    /** Chat scale, eased down on short windows to no less than 0.72 of the setting. */
    @Override
    public double m_93815_() {
        Minecraft mc = Minecraft.m_91087_();
        double base = super.m_93815_();
        if (mc.m_91268_() == null) {
            return base;
        }

        // Windows 330px tall or more keep the full setting; at 165px the raw fit would be 0.5 but
        // it is held at 0.72.
        double fit = Mth.m_14008_(mc.m_91268_().m_85446_() / 330.0, 0.72, 1.0);
        return base * fit;
    }

    public void m_280165_(GuiGraphics g, int tickCount, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        hitReady = false;
        if (mc.f_91066_.m_232090_().m_231551_() == net.minecraft.world.entity.player.ChatVisiblity.HIDDEN) {
            return;
        }
        int width = m_93813_();
        if (width != wrappedAt) {
            // The first width seen only records itself; later changes rebuild, since there is
            // nothing wrapped yet to redo at first.
            boolean first = wrappedAt < 0;
            wrappedAt = width;
            if (!first) {
                m_93769_();
            }
        }

        java.util.List<Line> lines = lines();

        boolean focused = mc.f_91080_ instanceof ChatScreen;
        long now = net.minecraft.Util.m_137550_();
        // Easing is per 60fps frame, capped at 6 frames so a stall doesn't snap the animation
        // straight to its end.
        float frames = Math.min(6f, Math.max(0, now - lastFrame) / 16.6f);
        lastFrame = now;
        float to = focused ? 1f : 0f;
        // Each frame closes 30% of the gap; the snap below stops it creeping forever.
        openness += (to - openness) * (1f - (float) Math.pow(0.7, frames));
        if (Math.abs(openness - to) < 0.01f) {
            openness = to;
        }

        // Closing the chat returns to the newest rows.
        if (!focused && scroll > 0) {
            m_93810_();
        }
        // This local shadows the field: unfocused it is always 0, focused it is clamped to the
        // rows there are.
        int scroll = focused ? Math.min(this.scroll, maxScroll()) : 0;

        shownScroll += (scroll - shownScroll) * (1.0 - Math.pow(0.62, frames));
        if (Math.abs(scroll - shownScroll) < 0.02) {
            shownScroll = scroll;
        }

        if (lines.isEmpty()) {
            return;
        }

        // Vanilla's own code, so the spacing the player set still matches.
        float scale = (float) m_93815_();
        double spacing = mc.f_91066_.m_232101_().m_231551_();
        // With spacing 0 a line is 10px high and textShift is -8.
        int lineHeight = (int) (9.0 * (spacing + 1.0)) + 1;
        int textShift = (int) Math.round(-8.0 * (spacing + 1.0) + 4.0 * spacing);
        // Width divided by scale, so after the pose is scaled the plate spans the chat's on-screen
        // width.
        int inner = Mth.m_14167_(width / scale); // unscaled, so the bg tracks the wrap if the window changes
        int bottomGui = g.m_280206_() - 40;

        // When the panel reaches beside the hotbar, it sits above the vitals while closed and
        // eases back down as it opens.
        if (4f + (width + 15) * scale > (g.m_280182_() - 182) / 2f && mc.f_91074_ != null) {
            int lifted = Math.min(bottomGui, VitalsOverlay.top(g.m_280206_()) - 4);
            bottomGui = Math.round(lifted + (bottomGui - lifted) * openness);
        }

        int bottom = Mth.m_14143_(bottomGui / scale);
        int perPage = focused ? m_93816_() : Math.min(UNFOCUSED_LINES, m_93816_());
        double opacity = mc.f_91066_.m_232098_().m_231551_() * 0.9 + 0.1;

        // The plate grows from the recent rows to a full page as the chat opens.
        int recent = 0;
        // Counts the unbroken run of newest rows under 200 ticks old; one older row ends the run.
        for (int j = 0; j < lines.size() && j < perPage && tickCount - lines.get(j).addedTime() < 200; j++) {
            recent++;
        }
        int pageLines = Math.min(perPage, lines.size());
        // Closed, the plate covers just the recent rows; open, it covers the whole page, with
        // openness easing between.
        float shownLines = recent + (pageLines - recent) * openness;
        if (shownLines <= 0.01F) {
            return;
        }

        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1f);
        // Vanilla's 4px left inset.
        g.m_280168_().m_252880_(4f, 0f, 50f);
        RenderSystem.enableBlend();

        // Backing plate, fading in toward the bottom.
        int plateTop = bottom - Math.round(shownLines * lineHeight) - 2;
        float plateAlpha = (float) ((0.28f + 0.42f * openness) * opacity);
        int alphaTop = Math.round(plateAlpha * 0.35f * 255f);
        int alphaBottom = Math.round(plateAlpha * 255f);
        // Alpha sits in the top byte over the PLATE tint; the top edge uses 35% of the bottom's
        // alpha.
        g.m_280024_(-4, plateTop, inner + 15, bottom + 1, (alphaTop << 24) | PLATE, (alphaBottom << 24) | PLATE);

        // Clip the rows to the plate.
        int clipTop = Math.round(plateTop * scale);
        int clipBottom = Math.round((bottom + 1) * scale);
        // The scissor takes screen px, so the scaled plate bounds are used.
        g.m_280588_(0, Math.max(0, clipTop), g.m_280182_(), clipBottom);

        // A row past both ends, so a line gliding in isn't missing mid-glide.
        int first = Math.max(0, (int) Math.floor(shownScroll) - 1);
        int last = Math.min(lines.size(), (int) Math.ceil(shownScroll) + perPage + 1);

        // Recorded so hit testing uses the same layout that was drawn.
        hitReady = focused;
        hitScale = scale;
        hitBottom = bottom;
        hitLineHeight = lineHeight;
        hitScroll = shownScroll;
        // Hit rows are the exact page, with no spare row either side, so a click can't reach a row
        // being clipped.
        hitFirst = Math.max(0, (int) Math.floor(shownScroll));
        hitLast = Math.min(lines.size(), hitFirst + perPage);

        for (int j = first; j < last; j++) {
            Line line = lines.get(j);
            if (line == null) {
                continue;
            }

            int age = tickCount - line.addedTime();

            // Focused shows the whole page; unfocused shows only the newest recent rows, fading.
            double fade;
            if (focused) {
                // j - scroll counts rows from the bottom of the page being viewed.
                fade = j - scroll < recent ? 1.0 : openness;
            } else {
                if (j >= UNFOCUSED_LINES || age >= 200) {
                    continue;
                }
                fade = fadeFor(age);
            }

            // New rows fade and slide in over a few ticks.
            float appear = Mth.m_14036_(age / 5f, 0f, 1f);
            float alpha = (float) (fade * opacity) * (0.35f + 0.65f * appear);
            // Below about 3 of 255 the row is skipped outright.
            if (alpha * 255 <= 3) {
                continue; // too faint to show
            }

            // Rows sit at fractional y while the scroll glides; the whole part positions the text
            // and the fraction goes on the pose below.
            float y = (float) (bottom - (j - shownScroll) * lineHeight + textShift);
            // Quadratic ease: a new row starts 10px left and slides to 0 as appear reaches 1.
            float slide = (1f - appear) * (1f - appear) * -10f;

            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(slide, y - Math.round(y), 0f);
            int top = Math.round(y);
            java.util.UUID who = line.who();
            if (who != null && !line.first()) {
                // Continuation rows start past the head.
                g.m_280168_().m_252880_(11f, 0f, 0f);
            }
            if (who != null && line.first()) {
                // The shader colour carries the row's alpha to the head and is reset at once, so
                // later draws aren't tinted.
                g.m_280246_(1f, 1f, 1f, alpha);
                Heads.draw(g, who, 1, top, 7);
                g.m_280246_(1f, 1f, 1f, 1f);
            }
            // At least 4, since the font draws lower alphas fully opaque.
            int a = Mth.m_14045_(Math.round(alpha * 255f), 4, 255);
            g.m_280649_(mc.f_91062_, line.content(), 0, top, 0xFFFFFF | (a << 24), true);
            g.m_280168_().m_85849_();
        }

        g.m_280618_();

        // ---- the scrollbar, only while focused and there is something above to scroll to.
        barX = -1;
        int max = maxScroll();
        if (focused && max > 0 && openness > 0.5f) {
            int trackTop = bottom - perPage * lineHeight;
            int trackH = bottom - trackTop;
            // Thumb height is the page's share of all rows, never under 8px.
            int thumb = Math.max(8, trackH * perPage / (perPage + max));
            double at = Math.max(0.0, Math.min(1.0, shownScroll / max));
            int thumbY = bottom - thumb - (int) Math.round((trackH - thumb) * at);

            int bx = inner + 11;
            int a = Math.round(openness * 255);
            g.m_280509_(bx, trackTop, bx + 2, bottom, (a / 4 << 24) | 0xFFFFFF);
            // Brighter and fatter while held or hovered.

            boolean hot = dragging || (mouseX >= (bx + 4) * scale - 4 && mouseX <= (bx + 6) * scale + 4
                && mouseY >= trackTop * scale && mouseY <= bottom * scale);
            g.m_280509_(bx - (hot ? 1 : 0), thumbY, bx + 2 + (hot ? 1 : 0), thumbY + thumb,
                (a << 24) | (hot ? 0x9FE3F0 : 0x6FAFC8));

            // Kept in screen px: mouse events arrive in those.
            barX = Math.round((bx + 4) * scale);
            barTop = Math.round(trackTop * scale);
            barBottom = Math.round(bottom * scale);
            thumbTop = Math.round(thumbY * scale);
            thumbH = Math.max(1, Math.round(thumb * scale));
        }

        RenderSystem.disableBlend();
        g.m_280168_().m_85849_();
    }

    /** Snapshot of what the pass above let through, so the click matches what was drawn. */
    private float hitScale = 1f;
    private int hitBottom;
    private int hitLineHeight = 10;
    private double hitScroll;
    private int hitFirst;
    private int hitLast;

    /** The style under the mouse, found on the rows as they were last drawn. */
    @Override
    @Nullable
    public Style m_93800_(double mouseX, double mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        // Clicks only resolve after a focused draw pass and while the chat screen is open.
        if (!hitReady || mc.f_91066_.f_92062_ || !(mc.f_91080_ instanceof ChatScreen)) {
            return null;
        }

        java.util.List<Line> lines = lines();
        // Undoes the draw transform: divides out the scale, then takes off the 4px left inset.
        double cx = mouseX / hitScale - 4.0;
        double cy = mouseY / hitScale;
        if (cx < -2) {
            return null;
        }

        for (int j = hitFirst; j < hitLast && j < lines.size(); j++) {
            double rowBottom = hitBottom - (j - hitScroll) * hitLineHeight;
            // Each row covers its own lineHeight span ending 1px below its text baseline.
            if (cy > rowBottom + 1 || cy <= rowBottom - hitLineHeight + 1) {
                continue;
            }
            Line line = lines.get(j);
            if (line == null) {
                return null;
            }
            // A continuation line begins its text 11px in, not 0.
            double x = cx;
            if (line.who() != null && !line.first()) {
                x -= 11;
            }
            // Clicking in the first row's head area returns the style that runs /plmenu, if the
            // row has one.
            if (line.who() != null && line.first() && x < HEAD + 2) {
                // Over the head: the style carrying the player menu command.
                return nickStyle(line.content());
            }

            if (x < 0) {
                return null;
            }
            return mc.f_91062_.m_92865_().m_92338_(line.content(), Mth.m_14107_(x));
        }
        return null;
    }

    /** The first style in the row whose click runs {@code /plmenu}, or null. */
    @Nullable
    private static Style nickStyle(FormattedCharSequence content) {
        Style[] found = new Style[1];
        content.m_13731_((index, style, cp) -> {
            net.minecraft.network.chat.ClickEvent click = style.m_131182_();
            if (click != null && click.m_130622_() == ClickEvent.Action.RUN_COMMAND
                && click.m_130623_().startsWith("/plmenu ")) {
                found[0] = style;
                return false;
            }
            return true;
        });
        return found[0];
    }

    /**
     * Opacity from recency: stays solid, eases out over the last second, and clears entirely
     * at 10 seconds.
     */
    private static double fadeFor(int age) {
        double t = 1.0 - age / 200.0; // 1 fresh -> 0 at 10s
        // For example age 190 gives t = 0.05, so 0.5 and then 0.25 opacity; any age under 180
        // stays at 1.
        t = Mth.m_14008_(t * 10.0, 0.0, 1.0); // stay solid for 9s, fade out in the last second
        return t * t;
    }

    // Swaps the first ChatComponent field in Gui for this one. Failure leaves vanilla's chat.
    static void install() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns early if the swap has already been made, so it is never done twice.
        if (mc.f_91065_ == null || mc.f_91065_.m_93076_() instanceof DivertingChat) {
            return;
        }

        try {
            // Only the first field whose declared type is exactly ChatComponent is replaced; a
            // subclass-typed field would not match.
            for (java.lang.reflect.Field field : Gui.class.getDeclaredFields()) {
                if (field.getType() == ChatComponent.class) {
                    field.setAccessible(true);
                    field.set(mc.f_91065_, new DivertingChat(mc));
                    VelvaRix.LOGGER.info("[VelvaRix] chat notices from the client are sorted too");
                    return;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not take over the chat; client-side notices stay in it", e);
        }
    }

    @OnlyIn(Dist.CLIENT)
    @Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Install {
        private Install() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Queued work runs on the main thread after setup, where Gui already exists.
            event.enqueueWork(DivertingChat::install);
        }
    }
}
