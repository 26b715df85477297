package com.velvarix.client;

import com.velvarix.client.widget.Layout;
import com.velvarix.social.ChatChannel;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Chat channels as tabs above the chat bar, plus a target label left of
 *  the input field that shows and switches the channel a message goes to. */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ChatTabs {

    private ChatTabs() {}

    private static final int TAB_H     = 16;
    private static final int GAP       = 2;
    private static final int PAD       = 8;
    private static final int TEXT_Y    = 4;
    private static final int RULE_Y    = TAB_H - 3;
    private static final int TAB_IDLE  = 0x66102A3C;
    private static final int TAB_HOVER = 0x99195E85;

    /** null listens to everything; a channel shows only its own and unmarked lines. */
    private static ChatChannel listening;

    private static final int TARGET_PAD = 6;

    private static ChatChannel[] tabs() {
        return new ChatChannel[] { null, ChatChannel.GLOBAL, ChatChannel.LOCAL, ChatChannel.CLAN };
    }

    private static Component label(ChatChannel c) {
        return Component.m_237115_(c == null ? "chat.velvarix.tab.all"
            : "chat.velvarix.tab." + c.name().toLowerCase(Locale.ROOT));
    }

    private static int accentOf(ChatChannel c) {
        return c == null ? 0xFF6FD0DD : c.accent();
    }

    private static int stripY(ChatScreen screen) {
        return screen.f_96544_ - 16 - TAB_H - GAP;
    }

    /**
     * Starts at half a pad and adds every tab with its gap.
     */
    private static int stripWidth(Minecraft mc) {
        int w = PAD / 2;
        for (ChatChannel c : tabs()) w += tabWidth(mc, c) + GAP;
        return w;
    }

    // ── Paint ─────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onChatScreen(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof ChatScreen screen)) return;
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = event.getGuiGraphics();

        final int y = stripY(screen);
        final int x = 2;
        // The strip is capped at half the screen less 96, but never below 120.
        int stripW = Math.min(stripWidth(mc), Math.max(120, screen.f_96543_ / 2 - 96));

        // Tabs start at 4, the same origin onClick uses for its hit test.
        int px = x + 2;
        for (ChatChannel c : tabs()) {
            int w = tabWidth(mc, c);
            boolean on    = c == listening;
            boolean hover = event.getMouseX() >= px && event.getMouseX() < px + w
                         && event.getMouseY() >= y && event.getMouseY() < y + TAB_H;
            int accent = accentOf(c);
            // The selected tab gets a tinted body and an accent rule under it.
            if (on) {
                // Keeps the accent's colour, with its alpha replaced by 0x59.
                g.m_280509_(px, y + 2, px + w, y + RULE_Y, (accent & 0x00FFFFFF) | 0x59000000);
                g.m_280509_(px, y + RULE_Y, px + w, y + RULE_Y + 2, accent);
            } else if (hover) {
                g.m_280509_(px, y + 2, px + w, y + RULE_Y, TAB_HOVER);
            } else {
                g.m_280509_(px, y + 2, px + w, y + RULE_Y, TAB_IDLE);
            }
            Layout.drawCentered(g, mc.f_91062_, label(c), px + w / 2, y + TEXT_Y, w - 6,
                    on ? 0xFFFFFFFF : hover ? 0xFFE9F1F6 : 0xFF9DB0C0);
            px += w + GAP;
        }

        drawTarget(g, mc, screen, event.getMouseX(), event.getMouseY());
    }

    // ── The field's target ────────────────────────────────────────────────
    // The first character of the input decides where a message goes:
    //
    //   leading /      → command (no channel)
    //   empty          → local
    //   leading !      → global
    //   leading @      → clan
    //   anything else  → local
    //
    // Clicking the target label cycles local → global → clan.

    // ── Geometry ──────────────────────────────────────────────────────────

    private static int targetWidth(Minecraft mc) {
        // Fits every possible label, not the current one, so the field
        // does not move while typing.
        int widest = 0;
        for (String key : new String[] { "chat.velvarix.tab.local", "chat.velvarix.tab.global",
                "chat.velvarix.tab.clan", "chat.velvarix.target.command" }) {
            widest = Math.max(widest, mc.f_91062_.m_92852_(Component.m_237115_(key)));
        }
        // 12 covers the left padding and the chevron; 6 is the right margin.
        return widest + 12 + 6;
    }

    // ── The field ─────────────────────────────────────────────────────────

    private static EditBox input(ChatScreen screen) {
        for (var child : screen.m_6702_()) if (child instanceof EditBox box) return box;
        return null;
    }

    private static ChatChannel target(EditBox box) {
        String v = box.m_94155_();
        if (v.startsWith("/")) return null;
        if (v.isEmpty()) return ChatChannel.LOCAL;
        if (v.charAt(0) == '!') return ChatChannel.GLOBAL;
        if (v.charAt(0) == '@') return ChatChannel.CLAN;
        return ChatChannel.LOCAL;
    }

    // The input field is moved right of the target label.
    @SubscribeEvent
    public static void onInit(net.minecraftforge.client.event.ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof ChatScreen screen)) return;
        EditBox box = input(screen);
        if (box == null) return;
        // 2 is the label's left edge and 4 is the gap before the field.
        int left = 2 + targetWidth(Minecraft.m_91087_()) + 4;
        box.m_252865_(left);
        // The field fills the rest of the width, with a 2-pixel margin on the right.
        box.m_93674_(screen.f_96543_ - left - 2);
    }

    private static boolean overTarget(Minecraft mc, ChatScreen screen, double mx, double my) {
        // The same rectangle drawTarget paints, so the area that takes the click matches the
        // drawing.
        return mx >= 2 && mx < 2 + targetWidth(mc)
            && my >= screen.f_96544_ - 14 && my < screen.f_96544_ - 2;
    }

    private static void drawTarget(GuiGraphics g, Minecraft mc, ChatScreen screen, int mx, int my) {
        EditBox box = input(screen);
        if (box == null) return;
        ChatChannel to = target(box);
        int w = targetWidth(mc);
        final int x = 2;
        int y1 = screen.f_96544_ - 14;
        int y2 = screen.f_96544_ - 2;
        int accent = to == null ? 0xFF8A9AA6 : to.accent();
        // A command cannot be switched, so its label never lights up under the mouse.
        boolean armed = to != null && overTarget(mc, screen, mx, my);
        g.m_280509_(x, y1, x + w, y2, (accent & 0x00FFFFFF) | (armed ? 0x66000000 : 0x38000000));
        g.m_280509_(x, y1, x + 2, y2, accent);

        Component label = Component.m_237115_(to == null ? "chat.velvarix.target.command"
                : "chat.velvarix.tab." + to.name().toLowerCase(Locale.ROOT));
        g.m_280614_(mc.f_91062_, label, x + 8, y1 + 2, to == null ? 0xFFB4C3CF : 0xFFFFFFFF, false);
        if (to != null) {
            // A small chevron marking the label as clickable.
            int cx = x + w - 6 - 3;
            int cy = y1 + (y2 - y1) / 2 - 1;
            g.m_280509_(cx, cy, cx + 3, cy + 1, 0xB0FFFFFF);
            g.m_280509_(cx + 1, cy + 1, cx + 2, cy + 2, 0xB0FFFFFF);
        }

        if (armed) {
            Component tip = Component.m_237110_(to == ChatChannel.LOCAL ? "chat.velvarix.target.local_tip"
                    : to == ChatChannel.CLAN ? "chat.velvarix.target.clan_tip" : "chat.velvarix.target.global_tip", 120);
            List<FormattedCharSequence> lines = mc.f_91062_.m_92923_(tip, 200);
            g.m_280245_(mc.f_91062_, lines, mx, my);
        }
    }

    private static void toggleTarget(ChatScreen screen) {
        EditBox box = input(screen);
        if (box == null) return;
        ChatChannel to = target(box);
        // A command has no channel to switch.
        if (to == null) return; // a command: nothing here to switch
        // Cycles local, global, clan, and back to local.
        ChatChannel next = to == ChatChannel.LOCAL ? ChatChannel.GLOBAL
                : to == ChatChannel.GLOBAL ? ChatChannel.CLAN : ChatChannel.LOCAL;
        // When a tab other than "all" is selected, it follows the new target.
        if (listening != null) listen(next);
        prefix(screen, next);
        // The click pitch differs per channel.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12490_.get(),
                next == ChatChannel.GLOBAL ? 1.5f : next == ChatChannel.CLAN ? 1.8f : 1.2f, 0.35f));
    }

    // ── Geometry, for the clicks to match the paint ───────────────────────

    private static int tabWidth(Minecraft mc, ChatChannel c) {
        return mc.f_91062_.m_92852_(label(c)) + PAD * 2;
    }

    // ── The field's prefix, kept in step with the channel ─────────────────

    private static void prefix(ChatScreen screen, ChatChannel chosen) {
        if (chosen == null) return;
        EditBox box = null;
        for (var child : screen.m_6702_()) if (child instanceof EditBox b) { box = b; break; }
        if (box == null) return;

        String text = box.m_94155_();
        if (text.startsWith("/")) return; // never rewrite a command

        char c = text.isEmpty() ? 0 : text.charAt(0);
        // Only one leading marker is removed before the new one is added, so switching never
        // stacks markers.
        String body = (c == '!' || c == '@') ? text.substring(1) : text;
        String wanted = chosen == ChatChannel.GLOBAL ? "!" + body
                      : chosen == ChatChannel.CLAN   ? "@" + body
                      : body;

        // Leaves the field alone when nothing changes, so the cursor is not moved needlessly.
        if (wanted.equals(text)) return;
        box.m_94144_(wanted);
        // Moves the cursor to the end after the text is rewritten.
        box.m_94201_();
    }

    // ── Clicks ────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof ChatScreen screen)) return;
        Minecraft mc = Minecraft.m_91087_();

        // The target label is checked first and uses up the click, so it cannot also reach the
        // tabs.
        if (overTarget(mc, screen, event.getMouseX(), event.getMouseY())) {
            toggleTarget(screen);
            event.setCanceled(true);
            return;
        }

        final int y = stripY(screen);
        // Clicks outside the strip's rows pass through to the screen.
        if (event.getMouseY() < y || event.getMouseY() >= y + TAB_H) return;

        int px = 4;
        for (ChatChannel c : tabs()) {
            int w = tabWidth(mc, c);
            if (event.getMouseX() >= px && event.getMouseX() < px + w) {
                listen(c);
                // A null channel (the "all" tab) leaves the field as it is.
                prefix(screen, c);
                event.setCanceled(true);
                return;
            }
            px += w + GAP;
        }
    }

    private static void listen(ChatChannel c) {
        listening = c;
        // Only a DivertingChat is refiltered; any other chat component keeps the lines it has.
        if (Minecraft.m_91087_().f_91065_.m_93076_() instanceof DivertingChat div) div.refilter();
    }

    // A line's channel is tagged in a style insertion starting with "fc:",
    // on the line itself or on one of its siblings.

    /** Lines without a channel tag show in every tab. */
    public static boolean shows(Component message) {
        if (listening == null) return true;
        ChatChannel of = markOf(message);
        // Lines with no tag, or with a tag that byTag does not resolve, show in every tab.
        return of == null || of == listening;
    }

    private static ChatChannel markOf(Component message) {
        String insertion = message.m_7383_().m_131189_();
        if (insertion != null && insertion.startsWith("fc:")) {
            ChatChannel c = ChatChannel.byTag(insertion.substring("fc:".length()));
            // byTag falls back to LOCAL; only a tag naming the channel marks the line.
            if (insertion.equalsIgnoreCase("fc:" + c.tag())) return c;
        }
        // Depth-first through the siblings; the first tag found wins.
        for (Component sibling : message.m_7360_()) {
            ChatChannel inner = markOf(sibling);
            if (inner != null) return inner;
        }
        return null;
    }

    public static void reset() {
        listen(null);
    }
}
