package com.velvarix.client;

import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.net.s2c.S2CStoryQuests;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The story quest strip, drawn in the left column of the HUD. Heart-line quests
 * are skipped while {@link Onboarding} is active or the guide book leads with the story.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientQuests {

    /**
     * Strip width in pixels; text wraps to W - 2 * PAD, so 164 pixels per line.
     */
    private static final int W = 176;
    private static final int PAD = 6;

    /**
     * Replaced whole on each packet and reset to an empty list, never null, so render and the
     * loops need no null check.
     */
    private static List<S2CStoryQuests.Quest> quests = List.of();

    private ClientQuests() {}

    public static void accept(final S2CStoryQuests packet) {
        quests = packet.quests;
    }

    public static void forget() {
        quests = List.of();
    }

    /** The first heart-line quest, if any. */
    public static S2CStoryQuests.Quest heart() {
        for (final S2CStoryQuests.Quest q : quests) {
            if (q.line().equals("heart")) return q;
        }
        return null;
    }

    /** Every living quest, for the journal. */
    public static List<S2CStoryQuests.Quest> all() {
        return quests;
    }

    /** The marker above an NPC by the quest facing them; 0 none, 1 give, 2 claim. */
    public static int mark(final int face) {
        for (final S2CStoryQuests.Quest q : quests) {
            // The first quest facing the NPC decides the marker; later quests for the same face
            // are never looked at.
            if (q.face() == face) return q.ready() ? 2 : 1;
        }
        return 0;
    }

    public static void render(final GuiGraphics g, final int width) {
        if (quests.isEmpty()) return;
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || GuideOverlay.piloting(mc)) return;   // HUD hidden / piloting

        final Font font = mc.f_91062_;
        int shown = 0;
        for (final S2CStoryQuests.Quest q : quests) {
            // heart-line quests stay hidden while onboarding runs
            if (Onboarding.active() && q.line().equals("heart")) continue;
            // or while the guide book leads with the story
            if (q.line().equals("heart") && GuideOverlay.leadsWithStory()) continue;
            // Counts only quests that passed the heart filters, so at most three cards are drawn
            // and hidden ones leave no gap.
            if (shown++ >= 3) break;

            final int textW = W - 2 * PAD;
            final boolean counted = q.need() > 0;
            final Component task = q.ready() && counted
                    ? Component.m_237113_("Готово. Вернись к " + q.dative())
                    : Component.m_237113_(q.text());
            final List<FormattedCharSequence> lines = font.m_92923_(task, textW);
            // Text past the second wrapped line is dropped; the card height below counts only
            // these rows.
            final int rows = Math.min(2, lines.size());
            // Top pad, a 10-pixel giver line, 10 pixels per text row, 7 for the bar when counted,
            // bottom pad minus 2; two rows with a bar give 6+10+20+7+6-2 = 47.
            final int h = PAD + 10 + rows * 10 + (counted ? 7 : 0) + PAD - 2;
            final int x = PAD;
            // Each card claims its height from the shared left column, so cards stack downward in
            // quest order.
            final int y = LeftColumn.reserve(h);

            final int tint = q.ready() ? 0xFF74D69A : 0xFFF2C75C;
            Surface.hud(g, x, y, W, h, tint, 1f);

            // the giver line + the running count on the right
            final String count = counted ? q.have() + "/" + q.need() : "";
            // An uncounted quest has an empty count, so the giver name gets nearly the full width.
            final int countW = font.m_92895_(count);
            Layout.drawLeft(g, font, Component.m_237113_(q.npc()), x + PAD, y + PAD,
                    textW - countW - 6, tint);
            g.m_280056_(font, count, x + W - PAD - countW, y + PAD,
                    q.ready() ? 0xFF74D69A : 0xFF9DB0C0, false);

            int ty = y + PAD + 11;
            for (int i = 0; i < rows; i++) {
                g.m_280649_(font, lines.get(i), x + PAD, ty, q.ready() ? 0xFFDDF5D2 : 0xFFE9F1F6, false);
                ty += 10;
            }

            if (!counted) continue;
            final int by = ty + 3;
            // The bar never overfills: have 7 of need 5 still draws full width.
            final float f = q.need() <= 0 ? 1f : Math.min(1f, (float) q.have() / q.need());
            g.m_280509_(x + PAD, by, x + W - PAD, by + 3, 0x70000000);
            g.m_280509_(x + PAD, by, x + PAD + Math.round((W - 2 * PAD) * f), by + 3, tint);
        }
    }
}
