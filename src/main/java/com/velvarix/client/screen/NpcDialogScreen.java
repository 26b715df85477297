package com.velvarix.client.screen;

import com.velvarix.client.ClientHeart;
import com.velvarix.client.render.IslanderRenderer;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Marked;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SNpc;
import com.velvarix.net.s2c.S2CNpc;
import com.velvarix.npc.NpcScript;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * Dialogue with an islander: the islander drawn on the left, the conversation and options on the right.
 */
@OnlyIn(Dist.CLIENT)
public class NpcDialogScreen extends Screen {

    /** Letters per millisecond the NPC speaks at. */
    private static final float CHARS_PER_MS = 0.06f;
    private static final int ROW = 16, ROW_GAP = 3, BOX_PAD = 7, MAX_LOG = 14;

    /** What has been spoken so far, kept across pages so a conversation reads as one. */
    private record Entry(String text, boolean player) {}
    /**
     * Static, so the log outlives each page's screen; a new screen is opened for every page.
     */
    private static final List<Entry> LOG = new ArrayList<>();
    /** Which islander the kept log belongs to; a different face starts the conversation over. */
    private static int logEntity = -1;

    public int entityId() { return entityId; }

    private final int entityId;
    private final NpcScript script;
    private final int page;

    private final long opened = System.currentTimeMillis();
    /** Whether the current line has finished "speaking" (clicking finishes it early). */
    private boolean full;
    /** Which option the pointer rests on. */
    private int hovered = -1;

    /** Where the option column sits; the portrait fills the scene to its left. */
    private int colX, colW, optionsTop, logTop, logBottom, portraitW;

    private NpcDialogScreen(int entityId, NpcScript script, int page) {
        super(Component.m_237113_(script.name));
        this.entityId = entityId;
        this.script = script;
        this.page = page;
    }

    /** Opens, edits or closes the dialogue as the server's packet asks. */
    public static void accept(S2CNpc packet) {
        Minecraft mc = Minecraft.m_91087_();
        switch (packet.mode) {
            case 0 -> {
                NpcScript script = NpcScript.read(packet.script);
                // A different face starts the conversation over; the same one keeps it.
                boolean sameTalk = logEntity == packet.entityId && mc.f_91080_ instanceof NpcDialogScreen;
                if (!sameTalk) LOG.clear();
                logEntity = packet.entityId;
                String spoken = script.page(packet.page).text();
                LOG.add(new Entry(spoken, false));
                while (LOG.size() > MAX_LOG) LOG.remove(0);
                mc.m_91152_(new NpcDialogScreen(packet.entityId, script, packet.page));
            }
            case 1 ->
                mc.m_91152_(new NpcEditScreen(packet.entityId, NpcScript.read(packet.script)));
            case 2 -> {
                LOG.clear();
                logEntity = -1;
                // Only closes the screen when a dialogue is showing, so a close packet does not
                // dismiss some unrelated screen.
                if (mc.f_91080_ instanceof NpcDialogScreen) mc.m_91152_(null);
            }
            default -> { }
        }
    }

    private NpcScript.Page shown() {
        return script.page(page);
    }

    /** Options of the shown page, or a lone exit when there are none. */
    private List<NpcScript.Button> options() {
        List<NpcScript.Button> b = shown().buttons();
        return b.isEmpty() ? List.of(new NpcScript.Button(Component.m_237115_("npc.velvarix.bye").getString(), NpcScript.Action.CLOSE, "")) : b;
    }

    @Override
    protected void m_7856_() {
        // The portrait takes roughly the left half of the screen; the dialogue column sits to its right.
        portraitW = Math.max(120, Math.round(this.f_96543_ * 0.46f));
        // When the portrait leaves less than 200 px, the column falls back to up to 260 px and may
        // overlap the portrait.
        colW = Math.min(310, this.f_96543_ - portraitW - 24);
        if (colW < 200) colW = Math.min(this.f_96543_ - 24, 260);
        colX = this.f_96543_ - colW - Math.max(12, Math.round(this.f_96543_ * 0.05f));

        int opts = options().size();
        // First guess at where the options sit; log() moves optionsTop each frame to just below
        // the conversation.
        optionsTop = this.f_96544_ - 26 - opts * (ROW + ROW_GAP);
        logTop = 46;
        logBottom = optionsTop - 12;
    }

    // input

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (button == 0) {
            int o = optionAt(mx, my);
            // The first click only finishes the typing; it also picks an option if it landed on
            // one.
            if (!full) { full = true; if (o < 0) return true; }
            if (o >= 0) { choose(o); return true; }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // 49 to 57 are the key codes of the digit keys 1 to 9, so key 49 picks option 0.
        if (key >= 49 && key <= 57) {                  // keys 1-9 pick an option
            int o = key - 49;
            if (o < options().size()) { full = true; choose(o); return true; }
        }
        return super.m_7933_(key, scan, modifiers);
    }

    private int optionAt(double mx, double my) {
        List<NpcScript.Button> opts = options();
        for (int i = 0; i < opts.size(); i++) {
            int y = optionsTop + i * (ROW + ROW_GAP);
            if (mx >= colX && mx < colX + colW && my >= y && my < y + ROW) return i;
        }
        return -1;
    }

    private void choose(int index) {
        if (this.f_96541_ != null)
            this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1f, 0.6f));
        // On a page without buttons, the option shown is the fallback farewell, and picking it
        // just closes the screen.
        if (shown().buttons().isEmpty()) { m_7379_(); return; }
        NpcScript.Button b = shown().buttons().get(index);
        LOG.add(new Entry(b.label(), true));
        // An exit button should leave the log clean rather than carry the choice on.
        if (b.action() == NpcScript.Action.CLOSE) { LOG.clear(); logEntity = -1; }
        FCNetwork.toServer(new C2SNpc(0, entityId, page, index, new CompoundTag()));
    }

    /** Schedules the after-dialogue hook once the screen is removed. */
    @Override
    public void m_7861_() {
        super.m_7861_();
        // Deferred to the client thread so the hook runs after the screen change has finished.
        Minecraft.m_91087_().m_6937_(ClientHeart::afterDialog);
    }

    /** Closing a page whose only button is a story step presses that button silently. */
    @Override
    public void m_7379_() {
        List<NpcScript.Button> here = shown().buttons();
        // A page holding only one STORY button still moves the story on when closed, flagged
        // Silent for the server.
        if (here.size() == 1 && here.get(0).action() == NpcScript.Action.STORY) {
            CompoundTag silent = new CompoundTag();
            silent.m_128379_("Silent", true);
            FCNetwork.toServer(new C2SNpc(0, entityId, page, 0, silent));
        }
        LOG.clear();
        logEntity = -1;
        super.m_7379_();
        ClientHeart.afterDialog();
    }

    // render

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        // Darkening wash over the world.
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0x60000000, 0xB0000000);
        // A darker band behind the dialogue column.
        g.m_280509_(colX - 14, 0, this.f_96543_, this.f_96544_, 0x50060B10);
        Logo.crown(g, this.f_96543_ / 2, 40);

        portrait(g);
        nameplate(g);
        log(g);
        hovered = optionAt(mx, my);
        options(g);

        // A hairline between the log and the options.
        g.m_280509_(colX, optionsTop - 6, colX + colW, optionsTop - 5, 0x40E9F1F6);

        super.m_88315_(g, mx, my, pt);
    }

    /** Draws the islander left of the dialogue column, fading out its lower edge. */
    private void portrait(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        Entity ent = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(entityId);
        if (!(ent instanceof LivingEntity npc)) return;

        int size = Math.max(60, Math.round(this.f_96544_ * 0.46f));
        int cx = Math.min(portraitW / 2, colX - size / 2 - 8);   // left of the dialogue column
        // Half the portrait height sits below the screen edge, so the islander is seen from about
        // the waist up.
        int cy = this.f_96544_ + Math.round(size * 0.50f);       // feet placed below the screen edge
        // Clip the model to the area left of the dialogue column.
        g.m_280588_(0, 0, Math.min(this.f_96543_, colX - 8), this.f_96544_);
        // Keeps the centre at least half a portrait width from the left edge when the column is
        // narrow.
        drawStill(g, Math.max(size / 2, cx), cy, size, npc);
        g.m_280618_();
        // Darkens the lower half-portrait of the strip to the left of the column, hiding where the
        // model is cut off.
        g.m_280024_(0, this.f_96544_ - size / 2, colX - 8, this.f_96544_, 0x00000000, 0xD0000000);
    }

    /** The optional title with its mark, a rule, and the islander's name. */
    private void nameplate(GuiGraphics g) {
        int x = 22, y = 46;
        if (!script.title.isBlank()) {
            // A small diamond mark before the title.
            int mx = x, my = y + 1, c = 0xFF6FD0DD;
            g.m_280509_(mx + 3, my, mx + 4, my + 1, c);
            g.m_280509_(mx + 2, my + 1, mx + 5, my + 2, c);
            g.m_280509_(mx + 1, my + 2, mx + 6, my + 5, c);
            g.m_280509_(mx + 2, my + 5, mx + 5, my + 6, c);
            g.m_280509_(mx + 3, my + 6, mx + 4, my + 7, c);
            Layout.drawLeft(g, this.f_96547_, Component.m_237113_(script.title), x + 11, y,
                    colX - x - 40, 0xFF9DB0C0);
            y += 13;
        }
        // A rule above the name, sized from the title's width.
        int rule = Math.min(colX - 30, Math.max(140, this.f_96547_.m_92895_(script.title) + 60));
        g.m_280509_(0, y, rule, y + 1, 0xC0E9F1F6);
        Layout.drawLeft(g, this.f_96547_, Component.m_237113_(script.name), x + (script.title.isBlank() ? 0 : 11),
                y + 6, colX - x - 40, 0xFFFFFFFF);
    }

    /** Draws the conversation above the options; the newest NPC line types itself out. */
    private void log(GuiGraphics g) {
        // Wrap INSIDE the option column
        int wrap = colW - BOX_PAD * 2;
        long now = System.currentTimeMillis();

        // Measure every entry first so the oldest can be dropped when the log runs too tall.
        int n = LOG.size();
        int[] h = new int[n];
        int total = 0;
        for (int i = 0; i < n; i++) {
            // The same marks the entries will be drawn with, over the same wrap width,
            // so the measured size is the size they actually take.
            Entry e = LOG.get(i);
            // Heights must match the drawing below: player lines wrap 10 px narrower and add 10 px
            // of padding; NPC boxes count at least one line, add 2*BOX_PAD-2 of padding and a 6 px
            // gap. For example, a 3-line NPC entry is 30+12+6 = 48 px.
            h[i] = e.player()
                    ? this.f_96547_.m_92923_(Marked.of(e.text(), 0xFFF2C75C, 0xFFFFE39B), wrap - 10).size() * 10 + 2 * 3 + 4
                    : Math.max(1, this.f_96547_.m_92923_(Marked.of(e.text(), 0xFFE9F1F6, 0xFFF2C75C), wrap).size()) * 10 + BOX_PAD * 2 - 2 + 6;
            total += h[i];
        }

        int gap = 10;                              // space between the log and the options
        int optsH = options().size() * (ROW + ROW_GAP);
        int area = (this.f_96544_ - 18) - logTop;          // just above the bottom line

        // If the whole conversation would run too tall, drop the oldest entries so the
        // most recent ones are always shown.
        int first = 0;
        // Always keeps at least the newest entry, even if that entry alone is taller than the
        // area.
        while (total + gap + optsH > area && first < n - 1) { total -= h[first]; first++; }

        // When everything fits, the log and options are centred together in the space left over.
        int y = logTop + Math.max(0, (area - total - gap - optsH) / 2);

        for (int i = first; i < n; i++) {
            Entry e = LOG.get(i);
            // When older entries were dropped, the first one still shown is drawn faded.
            float fade = (i == first && first > 0) ? 0.45f : 1f;
            String text = e.text();
            boolean current = i == n - 1;
            if (current && !e.player()) {
                // Only the line being spoken now reveals letter by letter.
                int shown = full ? text.length() : Math.min(text.length(), Math.round((now - opened) * CHARS_PER_MS));
                // Once typing is done, later frames skip the timer and the cursor stops blinking.
                if (shown >= text.length()) full = true;
                text = text.substring(0, shown);
            }

            if (e.player()) {
                List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Marked.of(text, 0xFFF2C75C, 0xFFFFE39B), wrap - 10);
                // A chevron marks the player's line.
                g.m_280056_(this.f_96547_, "\u203a", colX + 2, y + 3, Ink.alpha(0xFFF2C75C, fade), false);
                for (int k = 0; k < lines.size(); k++) {
                    g.m_280649_(this.f_96547_, lines.get(k), colX + 12, y + 3 + k * 10, Ink.alpha(0xFFFFFFFF, fade), false);
                }
            } else {
                // The box leaves out the 6 px gap that is counted in h[i].
                int boxH = h[i] - 6;
                List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Marked.of(text, 0xFFE9F1F6, 0xFFF2C75C), wrap);
                // The caption panel: the NPC's latest line reads bolder and brighter.
                g.m_280509_(colX, y, colX + colW, y + boxH, Ink.alpha(current ? 0xF00C141C : 0xD00A1016, fade));
                g.m_280509_(colX, y, colX + 1, y + boxH, Ink.alpha(current ? 0xFF6FD0DD : 0xFF2A3A48, fade));
                for (int k = 0; k < lines.size(); k++) {
                    g.m_280649_(this.f_96547_, lines.get(k), colX + BOX_PAD, y + BOX_PAD + k * 10, Ink.alpha(0xFFFFFFFF, fade), false);
                }
                // While still speaking, a blinking cursor says more is coming.
                if (current && !full && now / 400 % 2 == 0)
                    g.m_280509_(colX + colW - 9, y + boxH - 5, colX + colW - 4, y + boxH - 3, 0xFF6FD0DD);
            }
            y += h[i];
        }
        // Moves the options right under the log; the click test reads this, so it follows whatever
        // was last drawn.
        optionsTop = y + gap;                      // options sit just beneath the log
    }

    /** Draws the options as numbered rows; leaving options get an exit icon instead of a number. */
    private void options(GuiGraphics g) {
        List<NpcScript.Button> opts = options();
        // Exit styling covers both the fallback farewell on a page without buttons
        // and explicit CLOSE buttons.
        boolean exitOnly = shown().buttons().isEmpty();
        for (int i = 0; i < opts.size(); i++) {
            NpcScript.Button b = opts.get(i);
            int y = optionsTop + i * (ROW + ROW_GAP);
            boolean on = i == hovered;
            boolean exit = exitOnly || b.action() == NpcScript.Action.CLOSE;
            int text = on ? 0xFFFFE39B : 0xFFF2C75C;
            // The hovered option gets a highlight and corner brackets.
            if (on) {
                g.m_280509_(colX, y, colX + colW, y + ROW, 0x24FFE39B);
                corners(g, colX, y, colW, ROW, 0xFFF2C75C);
            }

            int nx = colX + 6, ny = y + (ROW - 8) / 2;
            if (exit) {
                exitIcon(g, nx, ny, on ? 0xFFFFE39B : 0xFFF2C75C);
            } else {
                g.m_280056_(this.f_96547_, "" + (i + 1), nx + 1, y + 4, on ? 0xFFFFE39B : Ink.alpha(0xFFF2C75C, 0.7f), false);
            }
            Layout.drawLeft(g, this.f_96547_, Component.m_237113_(b.label()), colX + 20, y + 4, colW - 26, text);
        }
    }

    /** Four L-shaped corners around the row. */
    private static void corners(GuiGraphics g, int x, int y, int w, int h, int c) {
        int L = 5;
        g.m_280509_(x - 2, y - 2, x - 2 + L, y - 1, c);     g.m_280509_(x - 2, y - 2, x - 1, y - 2 + L, c);
        g.m_280509_(x + w + 2 - L, y - 2, x + w + 2, y - 1, c);  g.m_280509_(x + w + 1, y - 2, x + w + 2, y - 2 + L, c);
        g.m_280509_(x - 2, y + h + 1, x - 2 + L, y + h + 2, c);  g.m_280509_(x - 2, y + h + 2 - L, x - 1, y + h + 2, c);
        g.m_280509_(x + w + 2 - L, y + h + 1, x + w + 2, y + h + 2, c); g.m_280509_(x + w + 1, y + h + 2 - L, x + w + 2, y + h + 2, c);
    }

    /** A small doorway with an arrow pointing out, drawn from rectangles. */
    private static void exitIcon(GuiGraphics g, int x, int y, int c) {
        g.m_280509_(x, y, x + 1, y + 8, c);          // doorway jamb
        g.m_280509_(x, y, x + 3, y + 1, c);          // lintel top
        g.m_280509_(x, y + 7, x + 3, y + 8, c);      // sill
        g.m_280509_(x + 2, y + 3, x + 7, y + 5, c);  // arrow shaft, pointing out
        g.m_280509_(x + 6, y + 1, x + 7, y + 7, c);  // arrow head
        g.m_280509_(x + 7, y + 2, x + 8, y + 6, c);
        g.m_280509_(x + 8, y + 3, x + 9, y + 5, c);
    }

    /**
     * Renders the islander in a fixed pose with its name tag hidden, restoring its
     * rotations and name visibility afterwards.
     */
    private static void drawStill(GuiGraphics g, int cx, int cy, int size, LivingEntity npc) {
        // The live entity is posed for the portrait, so its pose and name visibility are saved
        // here and put back in finally, even when rendering throws.
        float bodyO = npc.f_20883_, yrotO = npc.m_146908_(), xrotO = npc.m_146909_();
        float oyRotO = npc.f_20886_, oyRot = npc.f_20885_;
        boolean nameVis = npc.m_20151_();

        // Fixed pose; the head follows the entity's yaw.
        float face = 152f;
        npc.f_20883_ = face; npc.m_146922_(146f); npc.m_146926_(-3f);
        npc.f_20885_ = npc.m_146908_(); npc.f_20886_ = npc.m_146908_();
        npc.m_20340_(false);
        IslanderRenderer.inGui = true;          // tells the renderer it is drawing inside a screen
        try {
            InventoryScreen.m_280432_(g, cx, cy, size,
                    new Quaternionf().rotateZ((float) Math.PI), null, npc);
        } finally {
            IslanderRenderer.inGui = false;
            npc.f_20883_ = bodyO; npc.m_146922_(yrotO); npc.m_146926_(xrotO);
            npc.f_20886_ = oyRotO; npc.f_20885_ = oyRot; npc.m_20340_(nameVis);
        }
    }

    // Does not pause the game.
    @Override public boolean m_7043_() { return false; }
}
