package com.velvarix.client;

import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.KeyCap;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.net.s2c.S2CStoryQuests;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The guide card at the top left of the HUD: what to do now.
 *
 * <p>While the opening course runs it shows the {@link Onboarding} stage. Otherwise, in order: a
 * blocking hint from {@link Guide} (no rod, no bait, a full bag), the open lesson of the
 * {@link Tutorial} course, any other advice, the heart-line story quest, and finally the act of the
 * story or the current goal with its bar. With the guide hidden ({@link Guide#hidden}) only a
 * blocking hint is shown. The left column of the HUD starts under the card ({@link #bottom}).
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class GuideOverlay implements IGuiOverlay {
    public static final GuideOverlay INSTANCE = new GuideOverlay();

    private static final int X = 6;
    private static final int Y = 6;
    private static final int W = 184;
    private static final int PAD = 6;
    private static final int ROW = 10;
    /** Wrapped lines kept of the detail and of the footnote. */
    private static final int DETAIL_LINES = 3;
    private static final int FOOT_LINES = 2;
    /** How long the card's edge glows after its task changes. */
    private static final long FLASH_MS = 1500L;

    private static final int TEXT = 0xFFE9F1F6;
    private static final int TEXT_DIM = 0xFF9DB0C0;

    /** What the card can lead with. */
    private enum Kind {
        ONBOARDING(0xFFF2C75C),
        BLOCKER(0xFFE2727C),
        STEP(0xFF6FD0DD),
        ADVICE(0xFF79B4D8),
        STORY(0xFFF2C75C),
        ACT(0xFF74D69A);

        final int accent;

        Kind(int accent) {
            this.accent = accent;
        }
    }

    /** One card's content; {@code progress} below zero draws no bar. */
    private record Card(Kind kind, Component header, Component counter, Component title, Component detail,
                        Component footnote, List<List<KeyCap.Part>> prompts, float progress) {}

    /** Bottom edge of the card drawn this frame, in HUD units; 0 when none was drawn. */
    private static int bottom;
    /** What the card drawn last led with, or null. */
    private static Kind shown;
    /** The task last shown, to notice a change. */
    private static String lastTask;
    private static long changedAt;

    private GuideOverlay() {}

    /** The card's bottom edge in the HUD's units, or 0 when no card is up. */
    public static int bottom() {
        return bottom;
    }

    /** Whether the player is steering a ship: the card and the quest strip stand down. */
    public static boolean piloting(Minecraft mc) {
        return mc.f_91074_ != null && ClientSea.helm() != null;
    }

    /** Whether the card shows the heart-line story quest, so the quest strip leaves it out. */
    public static boolean leadsWithStory() {
        return shown == Kind.STORY;
    }

    /** Forgets the card, for a new world. */
    public static void reset() {
        bottom = 0;
        shown = null;
        lastTask = null;
        changedAt = 0L;
    }

    @SubscribeEvent
    public static void onFrame(RenderGuiEvent.Pre event) {
        // Cleared every frame, so a card that is not drawn this frame holds no room in the column.
        bottom = 0;
        shown = null;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        bottom = 0;
        shown = null;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_ || piloting(mc)) return;
        Card card = card();
        if (card == null) return;

        String task = card.kind() + ":" + card.title().getString();
        if (!task.equals(lastTask)) {
            // The first card after joining does not flash.
            changedAt = lastTask == null ? 0L : Util.m_137550_();
            lastTask = task;
        }

        // Drawn at the same scale as HudStack, so the bottom edge is in the left column's units.
        float s = HudScale.total(width, height);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(s, s, 1f);
        try {
            int h = draw(g, mc.f_91062_, card);
            bottom = Y + h;
            shown = card.kind();
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /** The card for now, or null when there is nothing to show. */
    private static Card card() {
        if (Onboarding.active()) {
            List<List<KeyCap.Part>> prompts = new ArrayList<>();
            List<KeyCap.Part> prompt = Onboarding.cardPrompt();
            if (!prompt.isEmpty()) prompts.add(prompt);
            for (Onboarding.Shortcut shortcut : Onboarding.shortcuts()) {
                prompts.add(List.of(KeyCap.Part.key(shortcut.key()), KeyCap.Part.text(shortcut.label())));
            }
            return new Card(Kind.ONBOARDING, Onboarding.cardHeader(), Onboarding.cardCounter(),
                    Onboarding.cardTitle(), Onboarding.cardDetail(), null, prompts, Onboarding.cardProgress());
        }

        if (Guide.hidden()) {
            // Hidden: only what blocks play gets through.
            Guide.Hint urgent = Guide.urgent();
            return urgent == null ? null : hint(Kind.BLOCKER, urgent);
        }

        Guide.Hint hint = Guide.current();
        if (hint != null && hint.blocking()) return hint(Kind.BLOCKER, hint);

        Tutorial.Step step = Tutorial.current();
        if (step != null) {
            int done = Tutorial.completed();
            int total = Tutorial.total();
            Component header = Tutorial.Stage.of(step).title();
            Component counter = Component.m_237110_("tutorial.velvarix.header", Math.min(done + 1, total), total);
            return new Card(Kind.STEP, header, counter, step.title(), step.detail(), step.why(), List.of(),
                    total == 0 ? -1f : (float) done / total);
        }

        // Advice is a hint with neither an act header nor a goal bar.
        if (hint != null && !hint.goalBar()) return hint(Kind.ADVICE, hint);

        S2CStoryQuests.Quest heart = ClientQuests.heart();
        if (heart != null) {
            boolean counted = heart.need() > 0;
            Component detail = heart.ready()
                    ? Component.m_237110_("guide.velvarix.story.ready", heart.dative())
                    : Component.m_237113_(heart.text());
            return new Card(Kind.STORY, Component.m_237115_("guide.velvarix.story"),
                    counted ? Component.m_237113_(heart.have() + "/" + heart.need()) : null,
                    Component.m_237113_(heart.npc()), detail, null, List.of(),
                    counted ? Math.min(1f, (float) heart.have() / heart.need()) : -1f);
        }

        if (hint == null) return null;
        Card act = hint(Kind.ACT, hint);
        if (!Guide.hasJournal()) return act;
        // The journal holds the whole story, so the card points to it once the player has one.
        return new Card(act.kind(), act.header(), act.counter(), act.title(), act.detail(), act.footnote(),
                List.of(List.of(KeyCap.Part.key(FCKeys.OPEN_JOURNAL), KeyCap.Part.text("guide.velvarix.prompt.journal"))),
                act.progress());
    }

    private static Card hint(Kind kind, Guide.Hint hint) {
        return new Card(kind, hint.header(), null, hint.title(), hint.detail(), hint.footnote(), List.of(),
                hint.goalBar() ? Guide.goalProgress() : -1f);
    }

    /** Draws the card at the top left and returns its height. */
    private static int draw(GuiGraphics g, Font font, Card card) {
        int inner = W - PAD * 2;
        List<FormattedCharSequence> detail = card.detail() == null ? List.of()
                : cut(font.m_92923_(card.detail(), inner), DETAIL_LINES);
        List<FormattedCharSequence> foot = card.footnote() == null ? List.of()
                : cut(font.m_92923_(card.footnote(), inner), FOOT_LINES);
        boolean headed = card.header() != null || card.counter() != null;

        // Height must follow the drawing order below.
        int h = PAD;
        if (headed) h += ROW + 2;
        h += ROW + 1;
        h += detail.size() * ROW;
        if (!foot.isEmpty()) h += 3 + foot.size() * ROW;
        h += card.prompts().size() * (KeyCap.H + 3);
        if (card.progress() >= 0f) h += 7;
        h += PAD - 2;

        int accent = card.kind().accent;
        Surface.hud(g, X, Y, W, h, accent, 1f);
        long since = Util.m_137550_() - changedAt;
        if (changedAt > 0L && since < FLASH_MS) {
            // A fresh task glows at the edge, fading out over FLASH_MS.
            float glow = 1f - Mth.m_14036_(since / (float) FLASH_MS, 0f, 1f);
            Surface.keyline(g, X, Y, W, h, Ink.alpha(accent, glow));
        }

        int x = X + PAD;
        int y = Y + PAD;
        if (headed) {
            int counterW = card.counter() == null ? 0
                    : Layout.drawRight(g, font, card.counter(), x + inner, y, inner / 2, TEXT_DIM);
            if (card.header() != null) {
                Layout.drawLeft(g, font, card.header(), x, y, inner - counterW - 6, accent);
            }
            y += ROW + 2;
        }
        Layout.drawLeft(g, font, card.title(), x, y, inner, TEXT);
        y += ROW + 1;
        for (FormattedCharSequence line : detail) {
            g.m_280649_(font, line, x, y, TEXT_DIM, false);
            y += ROW;
        }
        if (!foot.isEmpty()) {
            y += 3;
            for (FormattedCharSequence line : foot) {
                g.m_280649_(font, line, x, y, Ink.alpha(TEXT_DIM, 0.8f), false);
                y += ROW;
            }
        }
        for (List<KeyCap.Part> prompt : card.prompts()) {
            y += 1;
            KeyCap.row(g, font, x, y, prompt, TEXT, accent);
            y += KeyCap.H + 2;
        }
        if (card.progress() >= 0f) {
            y += 2;
            Surface.meter(g, x, y, inner, 4, card.progress(), accent);
        }
        return h;
    }

    private static List<FormattedCharSequence> cut(List<FormattedCharSequence> lines, int max) {
        return lines.size() <= max ? lines : lines.subList(0, max);
    }
}
