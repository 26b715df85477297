package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientMarket;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.fish.FishGrade;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.FishStack;
import com.velvarix.fishing.CatchChoices;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SCatchChoice;
import com.velvarix.net.s2c.S2CCatchChoice;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The decision after a catch — keep it, or release it. Shows the fish, its weight, grade and
 * price, the two buttons and a countdown. When the countdown runs out, or the screen is closed,
 * it defaults to KEEP.
 */
@OnlyIn(Dist.CLIENT)
public class CatchChoiceScreen extends Screen {

    private static final int BUTTON_W = 110;
    private static final int BUTTON_H = 20;

    private final ItemStack fish;
    private final int count;
    /** The instant the choice times out. */
    private final long until;
    private boolean answered;

    private CatchChoiceScreen(S2CCatchChoice packet) {
        super(Component.m_237115_("catch.velvarix.title"));
        this.fish = packet.fish;
        this.count = packet.count;
        // The deadline is an absolute time taken when the screen is built. Time spent before
        // construction is not counted.
        this.until = Util.m_137550_() + packet.seconds * 1000L;
    }

    public static void open(S2CCatchChoice packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player, any answer would have no connection to go to, so the choice is
        // dropped.
        if (mc.f_91074_ == null) return; // between worlds
        mc.m_91152_(new CatchChoiceScreen(packet));
    }

    /** The mode button's label reads the *current* choice, so it is built on demand. */
    private static Component modeLabel() {
        PlayerProgress progress = ClientProgress.get();
        // A missing progress record counts as ordinal 0, so the label and the cycle below agree on
        // the starting mode.
        CatchChoices.Mode mode = CatchChoices.Mode.byOrdinal(progress == null ? 0 : progress.catchMode());
        return Component.m_237110_("catch.velvarix.mode", Component.m_237115_(mode.translationKey()));
    }

    @Override
    protected void m_7856_() {
        int cy = f_96544_ / 2 + 46;
        int gap = 10;

        // Releasing is the shy button; keeping is the tinted one.
        m_142416_(new OceanButton(f_96543_ / 2 - gap / 2 - BUTTON_W, cy, BUTTON_W, BUTTON_H,
                Component.m_237115_("catch.velvarix.release"), b -> answer(false)).noIcon().subtle());
        m_142416_(new OceanButton(f_96543_ / 2 + gap / 2, cy, BUTTON_W, BUTTON_H,
                Component.m_237115_("catch.velvarix.keep"), b -> answer(true)).noIcon()
                .tinted(0xFF74D69A));

        // Cycles the catch mode and tells the server.
        OceanButton mode = new OceanButton(f_96543_ / 2 - 100, f_96544_ - 30, 200, 16, modeLabel(),
                b -> {
                    PlayerProgress progress = ClientProgress.get();
                    // Action code 2 carries the new mode. Codes 0 and 1 are keep and release, sent
                    // from answer.
                    int next = CatchChoices.Mode.byOrdinal(progress == null ? 0 : progress.catchMode()).next().ordinal();
                    // Updating the local copy first lets modeLabel on the next line already show
                    // the new mode.
                    if (progress != null) progress.setCatchMode(next); // instant, before the server answers
                    FCNetwork.toServer(new C2SCatchChoice(2, next));
                    b.m_93666_(modeLabel());
                }).noIcon().subtle();
        mode.m_257544_(Tooltip.m_257550_(Component.m_237115_("catch.velvarix.mode_hint")));
        m_142416_(mode);
    }

    private void answer(boolean keep) {
        // Timeout, Escape and both buttons all route here. The flag makes sure only one answer
        // packet is ever sent per catch.
        if (answered) return;
        answered = true;
        // The second field is unused for keep and release, so it is always 0 here.
        FCNetwork.toServer(new C2SCatchChoice(keep ? 0 : 1, 0));
        // Close at once.
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public void m_86600_() {
        // Past the deadline plus a short grace, settle on keeping.
        if (Util.m_137550_() > until + 500) answer(true);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280024_(0, 0, f_96543_, f_96544_, 0xE0040A10, 0xF0020508);

        FishSpecies species = FishStack.species(fish).orElse(null);
        float weight = FishStack.weight(fish);
        // An item with no readable species falls back to COUNTED, and the grade marks line below
        // is skipped.
        FishGrade grade = species == null ? FishGrade.COUNTED : FishGrade.of(species, weight);

        int cx = f_96543_ / 2;
        int top = f_96544_ / 2 - 92;

        // Halo in the grade colour, then the fish itself, large.
        int glow = grade.colour();
        g.m_280024_(cx - 70, top, cx + 70, top + 70, 0,
                Ink.alpha(glow, grade.trophy() ? 0.30f : 0.14f));

        // A slow bob so the fish seems to hang in water.
        float bob = (float) Math.sin(Util.m_137550_() / 400.0) * 2f;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx - 32, top + 4 + bob, 0);
        g.m_280168_().m_85841_(4, 4, 1);
        g.m_280480_(fish, 0, 0);
        g.m_280168_().m_85849_();

        int y = top + 76;
        Component name = fish.m_41786_().m_6881_();
        if (count > 1) name = name.m_6881_().m_7220_(Component.m_237113_(" ×" + count));
        Layout.drawCentered(g, f_96547_, name, cx, y, f_96543_ - PAD2, 0xFFE9F1F6);
        y += 13;
        Layout.drawCentered(g, f_96547_, Component.m_237110_("catch.velvarix.weight_line", Units.kg(weight, 2), grade.label()),
                cx, y, f_96543_ - PAD2, 0xFF9DB0C0);
        y += 13;
        long value = ClientMarket.price(fish);
        int priceW = Icons.priceWidth(f_96547_, value);
        Icons.price(g, f_96547_, value, false, cx - priceW / 2, y, 0xFFF5C542);
        y += 13;
        if (species != null) {
            Layout.drawCentered(g, f_96547_, Component.m_237110_("tooltip.velvarix.grade_marks",
                    Units.kg(FishGrade.countWeight(species), 2),
                    Units.kg(FishGrade.trophyWeight(species), 2),
                    Units.kg(FishGrade.rareWeight(species), 2)), cx, y, f_96543_ - PAD2, 0xFF6C7F91);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);

        // The countdown bar, with the seconds left beneath it.
        long left = Math.max(0, until - Util.m_137550_());
        float part = left / 20_000f;
        int barY = f_96544_ / 2 + 46 + BUTTON_H + 6;
        int barW = 230;
        g.m_280509_(cx - barW / 2, barY, cx + barW / 2, barY + 2, 0x40FFFFFF);
        g.m_280509_(cx - barW / 2, barY, cx - barW / 2 + Math.round(barW * part), barY + 2, 0xFF6FD0DD);
        // Seconds are rounded up so the label shows 0 only at the very end. For example, 1500 ms
        // left reads 2 and 1 ms reads 1.
        Layout.drawCentered(g, f_96547_, Component.m_237110_("catch.velvarix.auto", (left + 999) / 1000),
                cx, barY + 6, f_96543_ - PAD2, 0xFF6C7F91);
    }

    @Override
    public void m_7379_() {
        // Closing by any route counts as keeping the catch, so the server always receives an
        // answer.
        answer(true); // Escape may not leave the server waiting for an answer
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static final int PAD2 = 20;
}
