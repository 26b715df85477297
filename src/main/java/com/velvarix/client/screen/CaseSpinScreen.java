package com.velvarix.client.screen;

import com.velvarix.client.widget.CrateArt;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.cosmetic.PetType;
import com.velvarix.fish.Rarity;
import com.velvarix.item.PetTokenItem;
import com.velvarix.net.s2c.S2CCaseSpin;
import com.velvarix.registry.FCItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The opening reel. A horizontal strip of items scrolls behind a fixed pointer and slows until
 * the {@linkplain S2CCaseSpin#winner winning} card sits near the centre — the rolled drop is picked
 * by the server, so this is look, not luck.
 */
@OnlyIn(Dist.CLIENT)
public class CaseSpinScreen extends Screen {

    private static final int CARD = 40;
    private static final int STEP = CARD + 6;
    /**
     * Total reel time in milliseconds. Both the eased progress and the finished flag read it, so
     * the glow, the fanfare and the result line all appear together once it has passed.
     */
    private static final long SPIN_MS = 5200;

    private static final int PAD = 10, HEAD = 22, LANE_H = CARD + 16, RESULT_H = 30, FOOT = 28;
    private static final int PANEL_H = 154;

    private final Screen parent;
    private final S2CCaseSpin spin;
    private final long started;
    /** Where in the final card the reel stops — off-centre a touch, like a real case opening. */
    private final float jitter;
    /** The last card under the pointer, for the tick. */
    private int lastIndex = -1;
    private int px, py, pw;

    private CaseSpinScreen(Screen parent, S2CCaseSpin spin) {
        super(Component.m_237115_("curio.velvarix.spin_title." + spin.kind));
        this.parent = parent;
        this.spin = spin;
        this.started = System.currentTimeMillis();
        this.jitter = (float) (Math.random() * 0.6 - 0.3);
    }

    /**
     * When a spin arrives while another spin screen is open, the new screen takes over the old
     * one's parent. Back-to-back spins then never stack, and Done returns to the screen that was
     * open before the first spin.
     */
    public static void show(S2CCaseSpin spin) {
        Minecraft mc = Minecraft.m_91087_();
        Screen back = mc.f_91080_ instanceof CaseSpinScreen open ? open.parent : mc.f_91080_;
        mc.m_91152_(new CaseSpinScreen(back, spin));
    }

    @Override
    protected void m_7856_() {
        pw = Math.min(f_96543_ - 16, 470);
        px = (f_96543_ - pw) / 2;
        py = Logo.fitTop(f_96544_, PANEL_H);
        int bw = 96;
        m_142416_(new OceanButton(px + (pw - bw) / 2, py + PANEL_H - FOOT + 2, bw, 18,
                Component.m_237115_("gui.done"), b -> m_7379_()).noIcon().subtle());
    }

    /** 0→1, eased so it rushes then settles. */
    private float progress() {
        // Clamped at 1, so the reel holds still after SPIN_MS. With the 3.2 power curve, half the
        // time (t = 0.5) already covers about 89% of the distance.
        float t = Math.min(1f, (System.currentTimeMillis() - started) / (float) SPIN_MS);
        return 1f - (float) Math.pow(1 - t, 3.2f);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, px, py, pw, PANEL_H);
        Logo.crown(g, px + pw / 2, py);

        Layout.drawCentered(g, f_96547_, f_96539_, f_96543_ / 2, py + PAD, pw - PAD * 2, 0xFFE9F1F6);
        Surface.rule(g, px + PAD, py + PAD + 13, pw - PAD * 2);

        boolean finished = System.currentTimeMillis() - started >= SPIN_MS;
        float seconds = Ink.time();

        int laneY = py + PAD + HEAD;
        int laneX = px + PAD;
        int laneW = pw - PAD * 2;
        int cx = f_96543_ / 2;

        // the lane: an inset well the cards scroll behind
        Surface.well(g, laneX, laneY, laneW, LANE_H);

        // Offset at which the winner's centre lands on the pointer, moved by jitter. For winner 30
        // with jitter 0 the target is 30.5 × 46 = 1403. Card 30's centre is then cx + 30·46 + 23 −
        // 1403, which equals cx.
        float target = (spin.winner + 0.5f + jitter) * STEP;
        float offset = target * progress();
        int cardY = laneY + (LANE_H - CARD) / 2;

        // a glow under the winner once the strip has come to rest, so you know where to look
        if (finished) {
            int tint = tintOf(spin.strip.get(spin.winner));
            float pulse = 0.55f + 0.2f * Mth.m_14031_(seconds * 3f);
            CrateArt.glow(g, cx, cardY + CARD / 2, CARD + 10, tint, pulse);
        }

        // scissor to the lane; cards fly past the centre pointer
        g.m_280588_(laneX + 1, laneY + 1, laneX + laneW - 1, laneY + LANE_H - 1);
        // Stays empty unless the cursor is over a card drawn this frame. The tooltip below also
        // needs the reel to have finished.
        ItemStack hovered = ItemStack.f_41583_;
        for (int i = 0; i < spin.strip.size(); i++) {
            float cardCentre = cx + i * (float) STEP + STEP / 2f - offset;
            // cheap cull: only the handful near the centre are anywhere near the screen
            if (cardCentre < px - STEP || cardCentre > px + pw + STEP) continue;

            int x = Math.round(cardCentre - CARD / 2f);
            ItemStack stack = spin.strip.get(i);
            int tint = tintOf(stack);
            boolean won = finished && i == spin.winner;

            // the winner's card is lit and rimmed; the rest are plain
            Surface.card(g, x, cardY, CARD, CARD, tint, won ? 1f : 0f, won);
            // a coloured rarity bar along the foot
            g.m_280509_(x + 3, cardY + CARD - 4, x + CARD - 3, cardY + CARD - 2,
                    Ink.alpha(tint, won ? 1f : 0.75f));

            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + CARD / 2f, cardY + CARD / 2f - 1, 0);
            g.m_280168_().m_85841_(1.5f, 1.5f, 1f);
            g.m_280480_(stack, -8, -8);
            g.m_280370_(f_96547_, stack, -8, -8);
            g.m_280168_().m_85849_();

            if (mouseX >= x && mouseX < x + CARD && mouseY >= cardY && mouseY < cardY + CARD) {
                hovered = stack;
            }
        }
        // Releases the scissor before the end fades and pointer are drawn. The brass wedges sit
        // just above and below the lane, outside the clipped area.
        g.m_280618_();

        // fade the strip at both ends — the eye should land dead centre, not catch an oncoming item
        int well = 24;
        for (int i = 0; i < well; i++) {
            float t = 1f - i / (float) well;
            int a = Ink.alpha(0xFF070E15, 0.55f * t);
            g.m_280509_(laneX + 1 + i, laneY + 1, laneX + 2 + i, laneY + LANE_H - 1, a);
            g.m_280509_(laneX + laneW - 2 - i, laneY + 1, laneX + laneW - 1 - i, laneY + LANE_H - 1, a);
        }

        // the pointer — a brass hairline down the centre
        int pin = 0xFFFFC857;
        g.m_280509_(cx, laneY + 2, cx + 1, laneY + LANE_H - 2, Ink.alpha(pin, 0.85f));
        for (int i = 0; i < 4; i++) {
            g.m_280509_(cx - 3 + i, laneY - 3 + i, cx + 4 - i, laneY - 2 + i, pin);
            g.m_280509_(cx - 3 + i, laneY + LANE_H + 2 - i, cx + 4 - i, laneY + LANE_H + 3 - i, pin);
        }

        // tick when the pointer crosses into a new card
        int under = (int) Math.floor(offset / STEP);
        // Ticks stop once progress reaches 1. This keeps the tick from overwriting the MAX_VALUE
        // marker and replaying the fanfare.
        if (under != lastIndex && progress() < 1f) {
            lastIndex = under;
            Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12215_.m_203334_(), 1.6f, 0.35f));
        }

        // the result line: the prize once settled, a spinning note before
        int resultY = laneY + LANE_H + 10;
        if (finished) {
            // Integer.MAX_VALUE serves as the played-fanfare marker. A card index stays below the
            // strip size and can never reach it.
            if (lastIndex != Integer.MAX_VALUE) {
                lastIndex = Integer.MAX_VALUE; // one fanfare, not one per frame
                Minecraft.m_91087_().m_91106_().m_120367_(
                        SimpleSoundInstance.m_119755_(SoundEvents.f_12275_, 1.2f, 0.6f));
            }
            Layout.drawWrappedCentered(g, f_96547_, spin.label, f_96543_ / 2, resultY, pw - PAD * 3, 2, 0xFFE9F1F6);
        } else {
            Layout.drawCentered(g, f_96547_, Component.m_237115_("curio.velvarix.spinning"),
                    f_96543_ / 2, resultY, pw - PAD * 3, 0xFF6C7F91);
        }

        Surface.rule(g, px + PAD, py + PANEL_H - FOOT - 3, pw - PAD * 2);

        super.m_88315_(g, mouseX, mouseY, partialTick);

        // The tooltip only appears after settling, so cards sliding under a still cursor do not
        // flash tooltips.
        if (!hovered.m_41619_() && finished) {
            g.m_280153_(f_96547_, hovered, mouseX, mouseY);
        }
    }

    /** Lane tint per card — cosmetic cards read as what they are, the rest by their stack size. */
    private static int tintOf(ItemStack stack) {
        PetType pet = PetTokenItem.pet(stack);
        if (pet != null) return 0xff000000 | pet.rarity().tint();
        if (stack.m_41720_() == FCItems.TALENT_SCROLL_EPIC.get()) {
            return 0xff000000 | Rarity.EPIC.tint();
        }
        // Plain rewards are graded by stack size. For example, 10 or more shows legendary, 8–9
        // rare, 5–7 uncommon and fewer than 5 common. A stack of 7 is therefore tinted uncommon.
        int n = stack.m_41613_();
        var tier = n >= 10 ? Rarity.LEGENDARY
                : n >= 8 ? Rarity.RARE
                : n >= 5 ? Rarity.UNCOMMON
                : Rarity.COMMON;
        return 0xff000000 | tier.tint();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // Returns to the screen captured in show, not to nothing, so closing a spin lands back
        // where the player was.
        f_96541_.m_91152_(parent);
    }
}
