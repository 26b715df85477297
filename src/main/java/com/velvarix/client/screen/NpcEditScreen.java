/*
 * Edits an NpcScript held by reference and sends it to the server tagged with entityId. m_7856_
 * fills every widget from the script and from the page index. Each button that changes the script
 * first calls keep() to copy the typed name, title, page text and button rows back into it, then
 * calls m_232761_. Because m_7856_ refills the fields from the script, that copy is what lets
 * typed text carry over when the fields are built again. Move and save send script.write() in a
 * C2SNpc, remove sends an empty tag after a confirmation, and cancel sends nothing.
 */
package com.velvarix.client.screen;

import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.cosmetic.FishermanSkin;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SNpc;
import com.velvarix.npc.NpcScript;
import com.velvarix.npc.Story;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A visual editor for one NPC's script: name, title, face, rooting, pages and their buttons.
 */
@OnlyIn(Dist.CLIENT)
public class NpcEditScreen extends Screen {
    private static final int PAD = 10;
    private static final int FACES = FishermanSkin.values().length;

    /** The skin portraits first, then each story face. */
    private static final int[] ALL_FACES = IntStream.concat(
                    IntStream.range(0, FACES),
                    Arrays.stream(Story.Line.values()).mapToInt(Story.Line::face))
            .toArray();

    /**
     * Returns the first position holding face, so a value listed twice resolves to its first slot.
     * Any other value is folded into the skin range: if FACES were 4, face 9 would give position 1
     * and face -5 would give 3.
     */
    private static int facePos(int face) {
        for (int i = 0; i < ALL_FACES.length; i++) if (ALL_FACES[i] == face) return i;
        return Math.floorMod(face, FACES); // an unknown face maps onto one of the skin portraits
    }

    private final int entityId;
    private final NpcScript script;
    /**
     * Index into script.pages of the page being edited; starts at 0 and is moved by the tabs, the
     * + button and the - button.
     */
    private int page;
    private int px, py, pw, ph;
    private EditBox name, title;
    private MultiLineEditBox text;
    private final EditBox[] labels = new EditBox[3];
    private final EditBox[] args = new EditBox[3];
    private final NpcScript.Action[] actions = new NpcScript.Action[3];
    /**
     * Every single-line box made by field(), cleared at the start of m_7856_ so boxes from an
     * earlier build are neither drawn nor ticked.
     */
    private final List<EditBox> boxes = new ArrayList<>();

    NpcEditScreen(int entityId, NpcScript script) {
        super(Component.m_237115_("npc.velvarix.edit_title"));
        this.entityId = entityId;
        this.script = script;
    }

    /**
     * The box sits 4 px inside a w by 16 area at (x, y), matching the well drawn 4 px out from it;
     * a null value shows as empty.
     */
    private EditBox field(int x, int y, int w, int max, String value, String hint) {
        EditBox box = new EditBox(f_96547_, x + 4, y + 4, w - 8, 10, Component.m_237119_());
        box.m_94182_(false);
        box.m_94199_(max);
        box.m_94144_(value == null ? "" : value);
        box.m_94202_(-1445386);
        if (hint != null) box.m_257771_(Component.m_237115_(hint).m_130938_(s -> s.m_178520_(7110545)));
        boxes.add(box);
        return m_142416_(box);
    }

    @Override
    protected void m_7856_() {
        boxes.clear();
        // The panel is at most 470 by 300, and on small windows keeps 8 px side margins and 40 px
        // of height free.
        pw = Math.min(f_96543_ - 16, 470);
        ph = Math.min(f_96544_ - 40, 300);
        px = (f_96543_ - pw) / 2;
        py = Logo.fitTop(f_96544_, ph);
        int x = px + PAD;
        int inner = pw - PAD * 2;
        int half = (inner - 8) / 2;
        name = field(x, py + 30, half, 32, script.name, "npc.velvarix.f.name");
        title = field(x + half + 8, py + 30, half, 32, script.title, "npc.velvarix.f.title");
        // Shows the face as a 1-based position; a click moves to the next ALL_FACES entry,
        // wrapping from the last back to the first.
        m_142416_(new OceanButton(x, py + 52, 120, 16,
                Component.m_237110_("npc.velvarix.face", facePos(script.face) + 1, ALL_FACES.length),
                b -> { keep(); script.face = ALL_FACES[(facePos(script.face) + 1) % ALL_FACES.length]; m_232761_(); }).noIcon().subtle());
        m_142416_(new OceanButton(x + 126, py + 52, 150, 16,
                Component.m_237115_(script.rooted ? "npc.velvarix.rooted_on" : "npc.velvarix.rooted_off"),
                b -> { keep(); script.rooted = !script.rooted; m_232761_(); }).noIcon().subtle());

        int tx = x, ty = py + 76;
        for (int i = 0; i < script.pages.size(); i++) {
            int index = i;
            m_142416_(new OceanButton(tx, ty, 26, 16,
                    Component.m_237113_(Integer.toString(i + 1)),
                    b -> { keep(); page = index; m_232761_(); }).noIcon().tinted(-9449251).quiet(i != page));
            tx += 30;
        }
        // Adding stops at eight pages; a new page is empty and becomes the selected one.
        if (script.pages.size() < 8) {
            m_142416_(new OceanButton(tx, ty, 26, 16, Component.m_237113_("+"),
                    b -> { keep(); script.pages.add(new NpcScript.Page("", new ArrayList<>())); page = script.pages.size() - 1; m_232761_(); }).noIcon().subtle());
            tx += 30;
        }
        // The last remaining page cannot be removed. Removing page 3 of 3 selects page 2, while
        // removing page 1 keeps index 0, which now holds the former second page.
        if (script.pages.size() > 1) {
            m_142416_(new OceanButton(tx, ty, 26, 16, Component.m_237113_("-"),
                    b -> { keep(); script.pages.remove(page); page = Math.max(0, page - 1); m_232761_(); }).noIcon().danger());
        }

        NpcScript.Page current = script.page(page);
        int textY = ty + 22;
        // The text area gets what is left after the header, 60 px for three 20 px rows and 34 px
        // for the footer, but never less than 40. With ph 300, textY is 98 below py, giving 300 -
        // 98 - 94 = 108.
        int textH = Math.max(40, ph - (textY - py) - 60 - 34);
        text = new MultiLineEditBox(f_96547_, x, textY, inner, textH, Component.m_237115_("npc.velvarix.f.text"), Component.m_237119_());
        text.m_239313_(600);
        text.m_240159_(current.text());
        m_142416_(text);

        int ry = textY + textH + 6;
        for (int i = 0; i < 3; i++) {
            // Rows past the stored buttons start empty with CLOSE; only the first three stored
            // buttons get rows.
            NpcScript.Button button = i < current.buttons().size() ? current.buttons().get(i) : null;
            actions[i] = button == null ? NpcScript.Action.CLOSE : button.action();
            labels[i] = field(x, ry, 130, 28, button == null ? "" : button.label(), "npc.velvarix.f.label");
            // The copy of i is captured by the lambda; a click stores the rows with the new action
            // before the fields are built again.
            int index = i;
            // Cycles only through the actions up to and including COMMAND.
            m_142416_(new OceanButton(x + 136, ry, 104, 16,
                    Component.m_237115_(actions[i].key()),
                    b -> { keep(); actions[index] = NpcScript.Action.values()[(actions[index].ordinal() + 1) % (NpcScript.Action.COMMAND.ordinal() + 1)]; storeButtons(); m_232761_(); }).noIcon().subtle());
            args[i] = field(x + 246, ry, inner - 246, 200, button == null ? "" : button.arg(),
                    actions[i] == NpcScript.Action.PAGE ? "npc.velvarix.f.arg_page"
                            : actions[i] == NpcScript.Action.COMMAND ? "npc.velvarix.f.arg_command" : "npc.velvarix.f.arg_none");
            args[i].m_94186_(actions[i] != NpcScript.Action.CLOSE);
            ry += 20;
        }

        int fy = py + ph - PAD - 18;
        addRemoveButton(x, fy);
        // keep() runs first so the sent script includes edits still sitting in the boxes.
        m_142416_(new OceanButton(x + 126, fy, 100, 18,
                Component.m_237115_("npc.velvarix.move"),
                b -> { keep(); FCNetwork.toServer(new C2SNpc(3, entityId, 0, 0, script.write())); f_96541_.m_91152_(null); } // 3: move
        ).noIcon().subtle());
        m_142416_(new OceanButton(px + pw - PAD - 210, fy, 100, 18,
                Component.m_237115_("gui.cancel"), b -> m_7379_()).noIcon().subtle());
        m_142416_(new OceanButton(px + pw - PAD - 104, fy, 104, 18,
                Component.m_237115_("npc.velvarix.save"),
                b -> { keep(); FCNetwork.toServer(new C2SNpc(1, entityId, 0, 0, script.write())); f_96541_.m_91152_(null); } // 1: save
        ).noIcon().tinted(-9120102));
    }

    private void addRemoveButton(int x, int fy) {
        m_142416_(new OceanButton(x, fy, 120, 18,
                Component.m_237115_("npc.velvarix.remove"),
                b -> ConfirmScreen.ask(this, Component.m_237115_("npc.velvarix.remove_ask"), List.of(), () -> {
                    FCNetwork.toServer(new C2SNpc(2, entityId, 0, 0, new CompoundTag())); // 2: remove
                    f_96541_.m_91152_(null);
                })).noIcon().danger());
    }

    /** Copies the name, title and the current page's edits into the local NPC script. */
    private void keep() {
        if (name == null) return;
        script.name = name.m_94155_();
        script.title = title.m_94155_();
        storeButtons();
    }

    /**
     * Rebuilds the current page from the text area and the three rows. A row whose trimmed label
     * is blank is dropped with its arg, so later rows move up: labels blank, Go, Bye give two
     * buttons. The index is capped at the last page.
     */
    private void storeButtons() {
        if (text == null) return;
        List<NpcScript.Button> buttons = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            if (labels[i] == null) continue;
            String value = labels[i].m_94155_().trim();
            if (!value.isEmpty()) buttons.add(new NpcScript.Button(value, actions[i], args[i].m_94155_()));
        }
        script.pages.set(Math.min(page, script.pages.size() - 1), new NpcScript.Page(text.m_239249_(), buttons));
    }

    private static void well(GuiGraphics g, EditBox box) {
        // The well covers the box plus 4 px on each side at a fixed 16 px height; the keyline
        // switches colour while m_93696_ is true.
        int x = box.m_252754_() - 4, y = box.m_252907_() - 4, w = box.m_5711_() + 8;
        Surface.well(g, x, y, w, 16);
        Surface.keyline(g, x, y, w, 16, box.m_93696_() ? -9449251 : Ink.alpha(-14405569, 0.8f));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, px, py, pw, ph);
        Logo.crown(g, px + pw / 2, py);
        Layout.drawLeft(g, f_96547_, m_96636_(), px + PAD, py + 10, pw - PAD * 2, -1445386);
        Layout.drawRight(g, f_96547_, Component.m_237115_("npc.velvarix.edit_hint"),
                px + pw - PAD, py + 10, pw / 2, -9666671);
        Surface.rule(g, px + PAD, py + 23, pw - PAD * 2);
        // Wells are drawn before super.m_88315_ so the boxes appear on top of them.
        for (EditBox box : boxes) well(g, box);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override public void m_86600_() {
        for (EditBox box : boxes) box.m_94120_();
        if (text != null) text.m_239213_();
    }
    @Override public boolean m_7043_() { return false; }
}
