/*
 * Draws a command-hint panel over the chat screen after it renders, whenever the input text starts
 * with "/". It reads the first edit box's text, asks CommandHints for matching hints with a staff
 * flag, and sizes the panel from the widths of the first MAX_ROWS hints. The panel sits at the
 * right edge just above the input bar, with an ellipsis when more hints matched than fit.
 */
package com.velvarix.client;

import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.command.CommandHints;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** A slash-command hint panel drawn above the chat bar while a command is typed. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ChatHints {

    private ChatHints() {}

    /**
     * Caps both the rows measured and the rows drawn; extra hints only trigger the ellipsis.
     */
    private static final int MAX_ROWS = 8;
    private static final int ROW = 11;

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof ChatScreen screen)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        String typed = input(screen);
        if (typed == null || !typed.startsWith("/")) return;

        boolean staff = mc.f_91074_.m_20310_(2) || ClientRanks.staff(mc.f_91074_.m_20148_());
        List<CommandHints.Hint> hints = CommandHints.matching(typed, staff);
        if (hints.isEmpty()) return;

        GuiGraphics g = event.getGuiGraphics();
        Font f = mc.f_91062_;

        int rows = Math.min(MAX_ROWS, hints.size());
        int usageW = 0;
        int descW = 0;
        for (int i = 0; i < rows; i++) {
            usageW = Math.max(usageW, f.m_92895_(hints.get(i).usage()));
            descW = Math.max(descW, f.m_92852_(Component.m_237115_(hints.get(i).descKey())));
        }

        // Example: usage 60 and description 100 give 186, which beats the 180 minimum; the screen
        // width minus 8 caps it.
        int w = Math.min(screen.f_96543_ - 8, Math.max(180, usageW + descW + 26));
        // The usage column takes at most half the panel; the description gets the rest minus 20
        // for the 6 left, 8 gap and 6 right padding.
        int uw = Math.min(usageW, w / 2);
        int textW = w - uw - 20;

        // Each description gets at most two wrapped lines.
        int[] lines = new int[rows];
        // The 20 covers the 16-pixel header plus bottom padding; three one-line rows give 20 + 33
        // = 53, and each second line adds 9.
        int h = 20;
        for (int i = 0; i < rows; i++) {
            lines[i] = Math.min(2, f.m_92923_(Component.m_237115_(hints.get(i).descKey()), textW).size());
            // This must match the row advance in the drawing loop, or rows overrun the panel's
            // height.
            h += ROW + (lines[i] - 1) * 9;
        }

        int x = screen.f_96543_ - w - 4;
        // The panel's bottom ends 18 above the screen bottom, clearing the input bar.
        int y = screen.f_96544_ - 16 - h - 2;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);

        g.m_280509_(x, y, x + w, y + h, 0xE00A1118);
        g.m_280509_(x, y, x + w, y + 1, Ink.alpha(0xFF6FD0DD, 0.9f));
        g.m_280509_(x, y + h - 1, x + w, y + h, 0x80000000);

        Layout.drawLeft(g, f, Component.m_237115_("hint.velvarix.panel"),
            x + 6, y + 4, w - 12, 0xFFA8ECF3);

        int ry = y + 16;
        for (int i = 0; i < rows; i++) {
            CommandHints.Hint hint = hints.get(i);
            Component usage = Component.m_237113_(hint.usage());
            Layout.drawLeft(g, f, usage, x + 6, ry, uw,
                hint.staff() ? 0xFFF2C75C : 0xFFE6F2FF);
            Layout.drawWrapped(g, f, Component.m_237115_(hint.descKey()),
                x + 6 + uw + 8, ry, textW, lines[i], 0xFF6C7F91);
            ry += ROW + (lines[i] - 1) * 9;
        }
        // The ellipsis sits at the header's top-right corner.
        if (hints.size() > rows) {
            g.m_280056_(f, "…", x + w - 10, y + 4, 0xFF6C7F91, false);
        }

        g.m_280168_().m_85849_();
    }

    /**
     * Returns null when the screen has no edit box, so nothing is drawn.
     */
    private static String input(ChatScreen screen) {
        for (var child : screen.m_6702_()) {
            if (child instanceof EditBox box) return box.m_94155_();
        }
        return null;
    }
}
