package com.velvarix.client;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Chat skinning: the vanilla chat opacity is zeroed while chat renders,
 *  messages without a colour are tinted, join/leave messages are dropped,
 *  arriving lines are counted for the panel height, and scroll and
 *  scrollbar input in the chat screen is routed to {@link DivertingChat}. */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ChatSkin {

    private ChatSkin() {}

    private static final int PLATE      = 0xA6081826;
    private static final int PLATE_TOP  = 0x86081826;
    private static final int INPUT      = 0xC4091C2E;
    private static final int MAX_LINES  = 12;

    /** Set while this class changes options itself. */
    static boolean adjusting;

    /**
     * The flag stays set only while change runs and is cleared even if it throws.
     */
    private static void quiet(Runnable change) {
        adjusting = true;
        try {
            change.run();
        } finally {
            adjusting = false;
        }
    }

    @SubscribeEvent
    public static void onChatPanelPre(RenderGuiOverlayEvent.Pre event) {
        if (event.getOverlay() != VanillaGuiOverlay.CHAT_PANEL.type()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Puts back any opacity still stashed before stashing again, so a stash left over from an
        // earlier frame is not overwritten and lost.
        restore(mc);
        ChatComponent gui = mc.f_91065_.m_93076_();

        int lines = visibleLines(mc, gui);

        // The chat opacity is zeroed for the vanilla panel and put back in onChatPanelPost.
        stashed = mc.f_91066_.m_232104_().m_231551_();
        // The opacity is zeroed even when no lines show, and onChatPanelPost restores it whatever
        // happens here.
        quiet(() -> mc.f_91066_.m_232104_().m_231514_(0.0));
        if (lines <= 0) return;

        float scale = (float) gui.m_93815_();
        int screenH = mc.m_91268_().m_85446_();

        int originX = Math.round(4.0f - 4.0f * scale);
        int chatW   = Math.round(4.0f + gui.m_93813_() + 8.0f * scale);
        int bottom  = screenH - 40;
        // Example: 5 lines at scale 1.0 give 45 pixels, so top is bottom - 45.
        int top     = bottom - Math.round(lines * 9.0f * scale);
    }

    /** Put the opacity back once the panel has rendered. */
    @SubscribeEvent
    public static void onChatPanelPost(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.CHAT_PANEL.type()) return;
        restore(Minecraft.m_91087_());
    }

    /** The stashed chat opacity; negative when nothing is stashed. */
    private static double stashed = -1.0;

    private static void restore(Minecraft mc) {
        // A negative value marks "nothing stashed", since real opacities are never below zero.
        if (stashed < 0.0) return; // nothing stashed
        double prior = stashed;
        quiet(() -> mc.f_91066_.m_232104_().m_231514_(prior));
        stashed = -1.0;
    }

    /** The number of lines the panel shows, capped at MAX_LINES. */
    private static int visibleLines(Minecraft mc, ChatComponent gui) {
        if (mc.f_91066_.m_232090_().m_231551_() == ChatVisiblity.HIDDEN) return 0;
        // With the chat screen open, the last arrivals count; otherwise only recent ones.
        boolean open = mc.f_91080_ instanceof ChatScreen;
        // Never more lines than the chat component reports.
        int lines = Math.min(gui.m_93816_(), open ? openLines : countRecent());
        return Math.min(MAX_LINES, lines);
    }

    // Arrived messages with their wrapped line counts, measured by the
    // chat width and font.

    private static final ArrayDeque<long[]> ARRIVALS = new ArrayDeque<>();
    private static int openLines;

    /** How long a line counts as recent. */
    private static final long LIFETIME_MS = 10_000;

    /** The colour given to messages that carry none. */
    private static final int DEFAULT_TEXT = 0xC3D8E4;

    /** Join and leave messages are dropped. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onComingAndGoing(ClientChatReceivedEvent event) {
        Component message = event.getMessage();
        // Only translated messages carry a key; literal text is never dropped.
        if (!(message.m_214077_() instanceof TranslatableContents contents)) return;
        if (!contents.m_237508_().startsWith("multiplayer.player.")) return;
        // Runs at HIGHEST priority so a dropped join or leave message is cancelled before
        // onMessage counts or tints it.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onMessage(ClientChatReceivedEvent event) {
        // Overlay (action bar) messages are not chat lines.
        if (event instanceof ClientChatReceivedEvent.System system && system.isOverlay()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91065_ == null) return;

        event.setMessage(painted(event.getMessage()));

        int width = mc.f_91065_.m_93076_().m_93813_();
        // A width of zero or less counts as one line, and every message counts as at least one.
        int lines = width <= 0 ? 1 : Math.max(1, mc.f_91062_.m_92923_(event.getMessage(), width).size());
        ARRIVALS.addLast(new long[] { System.currentTimeMillis(), lines });
        // Only the newest 24 arrivals are kept; the line counts of those removed are taken off
        // openLines so it stays their sum.
        openLines += lines;
        while (ARRIVALS.size() > 24) openLines -= (int) ARRIVALS.removeFirst()[1];
    }

    /** Only a line with no colour of its own is given one; a coloured line is
     *  returned as it came. */
    private static Component painted(Component message) {
        if (message.m_7383_().m_131135_() != null) return message;
        return message.m_6881_().m_130938_(s -> s.m_131148_(TextColor.m_131266_(DEFAULT_TEXT)));
    }

    /** Forgets all counted arrivals. */
    public static void reset() {
        ARRIVALS.clear();
        openLines = 0;
    }

    private static int countRecent() {
        long now = System.currentTimeMillis();
        int count = 0;
        // Entries are counted when younger than LIFETIME_MS, not removed, so they count again when
        // the chat screen opens.
        for (long[] entry : ARRIVALS) if (now - entry[0] < LIFETIME_MS) count += (int) entry[1];
        return count;
    }

    @SubscribeEvent
    public static void onChatScreenPre(ScreenEvent.Render.Pre event) {
        if (!(event.getScreen() instanceof ChatScreen screen)) return;
        Minecraft mc = Minecraft.m_91087_();
        // Like restore in onChatPanelPre, a stash left from a frame with no matching Post is
        // restored first.
        restoreInput(mc);
        // Opacity and the chat-only background option are stashed while the
        // screen renders and restored in onChatScreenPost.
        stashedInput  = mc.f_91066_.m_232104_().m_231551_();
        stashedChatOnly = mc.f_91066_.m_231827_().m_231551_();
        quiet(() -> mc.f_91066_.m_231827_().m_231514_(false));
        quiet(() -> mc.f_91066_.m_232104_().m_231514_(0.0));

        GuiGraphics g = event.getGuiGraphics();
        // The input bar backdrop is drawn over the screen bottom, at the same rows the target
        // label uses.
        g.m_280509_(2, screen.f_96544_ - 14, screen.f_96543_ - 2, screen.f_96544_ - 2, INPUT);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChatScroll(ScreenEvent.MouseScrolled.Pre event) {
        if (!(event.getScreen() instanceof ChatScreen screen)) return;
        // While typing a command, the wheel is left to the screen.
        if (typingCommand(screen)) return;
        if (Minecraft.m_91087_().f_91065_.m_93076_() instanceof DivertingChat div) {
            event.setCanceled(true);
            // Only the direction counts, so a large delta still scrolls a single step.
            double notches = Math.signum(event.getScrollDelta());
            if (notches != 0.0) {
                // One line per notch with shift held, three otherwise.
                div.wheel((int) notches * (Screen.m_96638_() ? 1 : 3));
            }
        }
    }

    // A left click on the scrollbar is taken by the chat.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onChatPress(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only the left button can grab the scrollbar.
        if (event.getButton() != 0) return;
        if (!(event.getScreen() instanceof ChatScreen)) return;
        if (Minecraft.m_91087_().f_91065_.m_93076_() instanceof DivertingChat div
                && div.pressBar(event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onChatDrag(ScreenEvent.MouseDragged.Pre event) {
        if (!(event.getScreen() instanceof ChatScreen)) return;
        if (Minecraft.m_91087_().f_91065_.m_93076_() instanceof DivertingChat div
                && div.dragBar(event.getMouseY())) {
            event.setCanceled(true);
        }
    }

    // Checked on any screen, so a scrollbar drag ends wherever the button is released.
    @SubscribeEvent
    public static void onChatRelease(ScreenEvent.MouseButtonReleased.Pre event) {
        if (Minecraft.m_91087_().f_91065_.m_93076_() instanceof DivertingChat div && div.releaseBar()) {
            event.setCanceled(true);
        }
    }

    private static boolean typingCommand(ChatScreen screen) {
        for (var child : screen.m_6702_()) if (child instanceof EditBox box) {
            return box.m_94155_().startsWith("/");
        }
        return false;
    }

    @SubscribeEvent
    public static void onChatScreenPost(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof ChatScreen screen)) return;
        restoreInput(Minecraft.m_91087_());
    }

    private static double stashedInput = -1.0;
    private static boolean stashedChatOnly = true;

    private static void restoreInput(Minecraft mc) {
        // A negative stashedInput means nothing is stashed; stashedChatOnly is read only together
        // with it.
        if (stashedInput < 0.0) return;
        double master = stashedInput;
        boolean chatOnly = stashedChatOnly;
        quiet(() -> mc.f_91066_.m_232104_().m_231514_(master));
        quiet(() -> mc.f_91066_.m_231827_().m_231514_(chatOnly));
        stashedInput = -1.0;
    }

}
