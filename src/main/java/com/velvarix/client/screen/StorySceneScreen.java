/*
 * Plays a scripted story scene: a table maps each scene name to a list of panels, and each panel
 * names a picture, a caption key, an optional speaker, a number of choices and whether the pick is
 * sent. The screen steps an index through that list. A tick counter types the caption out two
 * characters at a time and reveals any choice buttons once the caption is complete. Clicks and
 * keys either finish the typing, move to the next panel, or wait for a button. Each frame a new
 * Painter draws the current picture as a function of elapsed ticks, and the fade, letterbox bars,
 * title card, caption box and skip hint are drawn over it. Leaving the last panel, ESC or m_7379_
 * runs finish, which sends the scene and chosen index to the server unless replaying and then
 * passes returnTo to ClientHeart.closed.
 */
package com.velvarix.client.screen;

import com.velvarix.client.ClientHeart;
import com.velvarix.client.widget.Marked;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SHeartChoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A story scene: a procedurally painted picture above a typewritten
 * caption, panel by panel. {hero} in a caption becomes the player's name.
 */
@OnlyIn(Dist.CLIENT)
public class StorySceneScreen extends Screen implements ClientHeart.Queued {

    /**
     * paint selects a Painter picture; key is the caption key suffix and may contain {L} or {M};
     * who is a speaker id or null for no name line; choices is the button count; send marks a
     * panel whose pick is stored in chosen and where ESC-skipping stops.
     */
    private record Panel(String paint, String key, String who, int choices, boolean send) {}

    /**
     * A plain panel: no buttons, and nothing is recorded when it is left.
     */
    private static Panel p(String paint, String key, String who) {
        return new Panel(paint, key, who, 0, false);
    }

    /**
     * A question panel; with send true, the button pressed here becomes the value finish
     * transmits.
     */
    private static Panel ask(String paint, String key, String who, int choices, boolean send) {
        return new Panel(paint, key, who, choices, send);
    }

    /**
     * Scene names double as the middle segment of every key and as the value sent to the server.
     * Map.ofEntries gives an immutable map and throws at class load on a duplicate name. Caption
     * keys are per-scene panel numbers, so scene "bottle" panel "1" reads scene.velvarix.bottle.1.
     */
    private static final Map<String, List<Panel>> SCENES = Map.ofEntries(
        Map.entry("prologue", List.of(
            p("study", "0", null),
            p("study", "1", null),
            p("study", "2", "elena"),
            p("study", "3", "hero"),
            p("study", "4", "elena"),
            ask("port", "5", "hank", 3, false),
            p("port", "6", "hank"),
            p("sea", "7", null),
            p("sea", "8", "hank"),
            p("hurricane", "9", null),
            p("black", "10", "voice"),
            p("title", "11", null))),
        Map.entry("lord_coral_shelf", List.of(
            p("coral", "0", null),
            p("coral", "1", "coral"),
            p("coral", "2", null),
            p("ghost", "3", null))),
        Map.entry("lord_drowned_ruins", List.of(
            p("fog", "0", null),
            p("fog", "1", "illusion"),
            p("fog_lantern", "2", null),
            p("fog_lantern", "3", "veyr"),
            p("ghost", "4", null))),
        Map.entry("lord_frozen_straits", List.of(
            p("ice", "0", null),
            p("ice", "1", "hjold"),
            p("ghost", "2", null))),
        Map.entry("twist", List.of(
            p("forge", "0", "ignar"),
            p("forge", "1", "hero"),
            p("forge", "2", "ignar"),
            p("forge", "3", null),
            p("ghost", "4", null))),
        Map.entry("lord_the_first_deep", List.of(
            p("temple", "0", null),
            p("temple", "1", "tiel"),
            p("temple", "2", "tiel"),
            p("ghost", "3", null))),
        Map.entry("lord_kelp_reef", List.of(
            p("swamp", "0", null),
            p("swamp", "1", "murra"),
            p("ghost", "2", null))),
        Map.entry("lord_storm_banks", List.of(
            p("storm", "0", null),
            p("storm", "1", "kael"),
            p("ghost", "2", null))),
        Map.entry("maw", List.of(
            p("void", "0", null),
            p("void", "1", null),
            p("vortex", "2", null))),
        Map.entry("naya", List.of(
            p("icetemple", "0", null),
            p("icetemple", "1", "naya"),
            p("icetemple", "2", "hero"),
            p("icetemple", "3", "naya"))),
        Map.entry("bottle", List.of(
            p("lighthouse_green", "0", null),
            p("letter", "1", "note"),
            ask("campfire", "2", "hank", 3, true))),
        Map.entry("betrayal", List.of(
            p("harbour_fire", "0", null),
            p("harbour_fire", "1", null),
            p("archive_empty", "2", null),
            p("letter", "3", "note"))),
        Map.entry("finale", List.of(
            p("vortex", "0", null),
            p("gates", "1", "corvus"),
            p("gates", "2", "hero"),
            p("gates", "3", "corvus"),
            p("gates", "4{L}", null),
            p("heart", "5{M}", "arthur"),
            p("heart", "6", "hero"),
            p("heart", "7", "arthur"),
            p("heart", "8", "hero"),
            p("heart", "9", "arthur"),
            ask("heart", "10", "arthur", 3, true))),
        Map.entry("ending_1", List.of(
            p("heart", "0", null),
            p("dawn_lighthouse", "1", null),
            p("harbour_cracked", "2", null))),
        Map.entry("ending_2", List.of(
            p("heart", "0", "hero"),
            p("heart", "1{L}", null),
            p("dawn_lighthouse", "2", null))),
        Map.entry("ending_3", List.of(
            p("heart", "0", "naya"),
            p("heart", "1", "hero"),
            p("heart", "2", "arthur"),
            p("heart", "3", "hero"),
            p("heart_lords", "4", null),
            p("dawn_lighthouse", "5{L}", null),
            p("heart", "6", null)))
    );

    /** The height of the caption box under the picture. */
    private static final int TEXT_BOX = 74;

    /**
     * The scene name: part of every caption key and sent in C2SHeartChoice.
     */
    private final String scene;
    /**
     * Bit flags read by textKey and choiceCount: bit value 1 and bit value 2 steer the {L} variant
     * and the finale's third choice, and bits 2–3 give the {M} variant number 0–3.
     */
    private final int arg;
    /**
     * When true, finish sends nothing and ESC ends the scene at once instead of stopping at a send
     * panel.
     */
    private final boolean replay;
    /**
     * Never empty: an unknown scene falls back to a single black panel, so panel() can always
     * index into it.
     */
    private final List<Panel> panels;
    /**
     * Handed to ClientHeart.closed on finish; it stays null if returnTo(Screen) is never called
     * before then.
     */
    private Screen returnTo;

    /**
     * The current panel; next never moves it past panels.size() - 1, and panel() clamps it as
     * well.
     */
    private int index;
    /**
     * Ticks since the current panel appeared; next resets it, and 10_000 marks the caption as
     * fully typed. It drives the typewriter, the fade from black and the title fade.
     */
    private int panelTicks;
    /**
     * Ticks since the screen opened, never reset. Pictures animate from it, so rising, blooming or
     * opening effects keyed to it have already played out on later panels that reuse the same
     * picture.
     */
    private int ticks;
    /**
     * The last pick made on a send panel; if none was made, finish sends 0.
     */
    private int chosen;
    /**
     * Guards finish so the server message and the close happen at most once, since the last panel,
     * ESC and m_7379_ can each reach finish.
     */
    private boolean finished;

    /**
     * The buttons added for the current panel; buildChoices removes and replaces them on every
     * panel change.
     */
    private final List<OceanButton> choiceButtons = new ArrayList<>();

    public StorySceneScreen(String scene, int arg, boolean replay) {
        // The title key is built from the scene name even when the scene is unknown.
        super(Component.m_237115_("scene.velvarix." + scene + ".title"));
        this.scene = scene;
        this.arg = arg;
        this.replay = replay;
        // An unknown scene plays one black panel whose caption key is scene.velvarix.<scene>.0.
        this.panels = SCENES.getOrDefault(scene, List.of(p("black", "0", null)));
    }

    /**
     * Lets callers test a name before opening, since the constructor silently accepts unknown
     * names.
     */
    public static boolean exists(String scene) {
        return SCENES.containsKey(scene);
    }

    @Override
    public void returnTo(Screen screen) {
        this.returnTo = screen;
    }

    private Panel panel() {
        // Clamping keeps this in range even if index were ever past the end; with an empty list it
        // would fail, but panels is never empty.
        return panels.get(Math.min(index, panels.size() - 1));
    }

    // {L} and {M} pick the caption variant from the bits of arg.
    private String textKey(Panel panel) {
        // Worked example with arg 5 (binary 0101) in "finale": bit value 2 is clear and the scene
        // is not an ending, so {L} becomes "b" and "4{L}" reads "4b"; (5 >> 2) & 3 is 1, so "5{M}"
        // reads "5m1". In "ending_2" with arg 1, the ending test with bit value 1 set makes {L}
        // "a", giving "1a". Keys without placeholders pass through unchanged.
        String key = panel.key()
            .replace("{L}", ((arg & 2) == 0 && !(scene.startsWith("ending") && (arg & 1) != 0))
                ? "b" : "a")
            .replace("{M}", "m" + ((arg >> 2) & 3));
        // The same key, with ".c0", ".c1" and so on appended, also names the choice button labels.
        return "scene.velvarix." + scene + "." + key;
    }

    /**
     * Null means no name line is drawn and the caption starts at the top of the box.
     */
    private Component speaker(Panel panel) {
        if (panel.who() == null) {
            return null;
        }
        // "hero" uses the player's own m_7755_ component, or a literal "?" when no player is
        // present.
        if (panel.who().equals("hero")) {
            return f_96541_ != null && f_96541_.f_91074_ != null
                ? f_96541_.f_91074_.m_7755_() : Component.m_237113_("?");
        }
        // Every other speaker id is looked up as scene.velvarix.who.<id>.
        return Component.m_237115_("scene.velvarix.who." + panel.who());
    }

    /**
     * Substitutes the player's profile name for {hero}; with no player present the placeholder
     * becomes empty.
     */
    private String text(Panel panel) {
        String name = f_96541_ != null && f_96541_.f_91074_ != null
            ? f_96541_.f_91074_.m_36316_().getName() : "";
        // Resolved as a plain String, so its length drives the typewriter and the typed() test.
        return Language.m_128107_()
            .m_6834_(textKey(panel)).replace("{hero}", name);
    }

    /**
     * The finale overrides the panel's own count: 3 buttons when arg bit value 1 is set, otherwise
     * 2, so its third label ".c2" is hidden without that flag. A panel with choices 0 never gets
     * buttons in any scene.
     */
    private int choiceCount(Panel panel) {
        if (panel.choices() == 0) {
            return 0;
        }
        if (scene.equals("finale")) {
            return (arg & 1) != 0 ? 3 : 2;
        }
        return panel.choices();
    }

    @Override
    protected void m_7856_() {
        // Buttons are only ever created through buildChoices, here and on each panel change.
        buildChoices();
    }

    private void buildChoices() {
        // Old buttons must be removed first; otherwise the previous panel's buttons would stay on
        // screen and could still be pressed.
        choiceButtons.forEach(this::m_169411_);
        choiceButtons.clear();
        Panel panel = panel();
        int n = choiceCount(panel);
        if (n == 0) {
            return;
        }
        // The button width is the widest label plus 24 of padding, capped at f_96543_ - 32. Labels
        // 80 and 120 wide give 144; with f_96543_ 150 the cap gives 118.
        int bw = 0;
        List<Component> labels = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Component label = Component.m_237115_(textKey(panel) + ".c" + i);
            labels.add(label);
            bw = Math.max(bw, f_96547_.m_92852_(label) + 24);
        }
        bw = Math.min(f_96543_ - 32, bw);
        // Buttons stack 20 apart, each 16 tall, so the last one ends 16 above the caption box.
        // With n 3 and f_96544_ 240: top = 240 - 74 - 12 - 60 = 94, buttons at 94, 114 and 134,
        // the last ending at 150.
        int top = f_96544_ - TEXT_BOX - 12 - n * 20;
        for (int i = 0; i < n; i++) {
            // The loop index is copied into a final local so each lambda keeps its own pick.
            final int pick = i;
            OceanButton button = new OceanButton((f_96543_ - bw) / 2, top + i * 20, bw, 16,
                labels.get(i), b -> choose(pick)).noIcon();
            button.f_93624_ = false; // Only after the text is printed
            // The button is added to the screen and kept in the list so the next rebuild can
            // remove it.
            choiceButtons.add(m_142416_(button));
        }
    }

    /** Whether the caption has finished typing. */
    private boolean typed() {
        // Two characters per tick: a 50-character caption counts as typed after 25 ticks. An empty
        // caption is typed at once, and 10_000 covers any caption up to 20,000 characters.
        return panelTicks * 2 >= text(panel()).length();
    }

    private void choose(int pick) {
        Panel panel = panel();
        // On a panel without send the pick is not stored; it only advances.
        if (panel.send()) {
            chosen = pick;
        }
        next();
    }

    private void next() {
        // On the last panel the scene ends instead of stepping further, so index never goes past
        // the end.
        if (index >= panels.size() - 1) {
            finish();
            return;
        }
        index++;
        // Restarts the typewriter and the fade for the new panel before its buttons are built.
        panelTicks = 0;
        buildChoices();
    }

    private void finish() {
        if (finished) {
            return;
        }
        finished = true;
        if (!replay) {
            // The scene name and the last recorded pick go to the server only when not replaying.
            FCNetwork.toServer(new C2SHeartChoice(scene, chosen));
        }
        // Runs in replays too, so the screen is left either way.
        ClientHeart.closed(returnTo);
    }

    @Override
    public void m_86600_() {
        // Both counters advance together; panelTicks restarts per panel, ticks never does.
        ticks++;
        panelTicks++;
        // Button visibility is recomputed on every call, so buttons built hidden in buildChoices
        // appear once the caption is fully typed.
        boolean show = typed();
        for (OceanButton b : choiceButtons) {
            b.f_93624_ = show;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets get the press first, so a button press does not also advance the scene.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true; // A button took the click
        }
        // Any other press acts like space or enter, and returning true consumes it either way.
        advance();
        return true;
    }

    private void advance() {
        if (!typed()) {
            // Setting panelTicks this high also ends the fade, since (panelTicks + partial) / 10
            // then clamps fade to 0.
            panelTicks = 10_000; // Finish typing first
            return;
        }
        // While buttons are up, a click on empty space does nothing; only a button moves the scene
        // on.
        if (choiceCount(panel()) > 0) {
            return; // The buttons decide
        }
        next();
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Example: in "finale" at index 2 and not replaying, the first send panel is index 10, so
        // ESC jumps there with the caption fully typed and its buttons built. A second ESC there
        // finds i equal to index and does nothing. The prologue's question has send false, so ESC
        // ends that scene at once.
        if (key == 256) { // ESC
            // Skipping stops at the next choice that has to be sent
            for (int i = index; i < panels.size(); i++) {
                if (panels.get(i).send() && !replay) {
                    if (i != index) {
                        index = i;
                        // Marks the caption typed so the next tick shows the buttons straight
                        // away.
                        panelTicks = 10_000;
                        buildChoices();
                    }
                    return true;
                }
            }
            // No send panel ahead, or a replay: the scene ends without asking anything.
            finish();
            return true;
        }
        // Key codes 32, 257 and 335 behave exactly like a click on empty space.
        if (key == 32 || key == 257 || key == 335) { // space / enter
            advance();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // If the scene has already finished, the finished guard keeps this from sending or closing
        // a second time.
        finish();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Ticks plus the partial value make pictures move smoothly between ticks.
        float t = ticks + partial;
        int pictureH = f_96544_;
        // The base fill covers any area a picture leaves unpainted.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF000000);
        // A new Painter each frame; currentIndex is copied in so the ice picture can tell its
        // first panel from later ones.
        Painter painter = new Painter(g, f_96543_, pictureH, t);
        painter.currentIndex = index;
        painter.paint(panel().paint());
        // Fade in from black on each new picture.
        float fade = Mth.m_14036_(1F - (panelTicks + partial) / 10F, 0, 1);
        // Same picture as the previous panel: no fade
        boolean samePicture = index > 0
            && panels.get(index - 1).paint().equals(panel().paint());
        // Fade alpha is fade * 255 in the top byte. At panelTicks 0 the picture starts black, at 5
        // it is half covered, and from 10 on it is clear. Panels that repeat the previous picture,
        // like study panels 1–4, skip the fade.
        if (!samePicture && fade > 0) {
            g.m_280509_(0, 0, f_96543_, f_96544_, ((int) (fade * 255) << 24) | 0x000000);
        }
        // f_96544_ 240 gives bars of 15; any f_96544_ below 128 gives the minimum of 8.
        int bar = Math.max(8, f_96544_ / 16); // Letterbox bars
        g.m_280509_(0, 0, f_96543_, bar, 0xFF000000);
        g.m_280509_(0, f_96544_ - bar, f_96543_, f_96544_, 0xFF000000);
        Panel panel = panel();
        // The title text is drawn on top of the picture's own calm sea, before the caption box.
        if (panel.paint().equals("title")) {
            drawTitle(g, t);
        }
        drawText(g, panel);
        // The skip hint sits 8 in from the right edge inside the top bar, never above y 2; bar 15
        // gives y max(2, 3) = 3.
        String skip = Component.m_237115_("scene.velvarix.skip").getString();
        g.m_280056_(f_96547_, skip, f_96543_ - f_96547_.m_92895_(skip) - 8, Math.max(2, bar / 2 - 4),
            0xFF8A9AA8, false);
        // Called last so the choice buttons draw over the picture and the caption box.
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    private void drawTitle(GuiGraphics g, float t) {
        // The title card in spaced-out capitals between two lines.
        String title = Component.m_237115_("scene.velvarix.title_card")
            .getString().toUpperCase(Locale.ROOT);
        // Puts one space between every pair of letters: "SEA" becomes "S E A".
        StringBuilder spaced = new StringBuilder();
        for (int i = 0; i < title.length(); i++) {
            if (i > 0) {
                spaced.append(' ');
            }
            spaced.append(title.charAt(i));
        }
        String s = spaced.toString();
        int cy = f_96544_ / 2 - 30;
        // Fades over 30 ticks of the panel: at panelTicks 15, a is 0.5 and the alpha is 127.
        float a = Mth.m_14036_(panelTicks / 30F, 0, 1); // Fade in
        int alpha = ((int) (a * 255)) << 24;
        g.m_280056_(f_96547_, s, (f_96543_ - f_96547_.m_92895_(s)) / 2, cy, alpha | 0xE8C46A, false);
        // The gold rules above and below reach 20 past each end of the spaced title.
        int lw = f_96547_.m_92895_(s) / 2 + 20;
        g.m_280509_(f_96543_ / 2 - lw, cy + 14, f_96543_ / 2 + lw, cy + 15, alpha | 0x6A5A30);
        g.m_280509_(f_96543_ / 2 - lw, cy - 6, f_96543_ / 2 + lw, cy - 5, alpha | 0x6A5A30);
    }

    private void drawText(GuiGraphics g, Panel panel) {
        String full = text(panel);
        // An empty caption draws no box at all, and so no speaker name and no continue mark
        // either.
        if (full.isEmpty()) {
            return;
        }
        // The typewriter: two characters per tick.
        int shown = Math.min(full.length(), panelTicks * 2);
        // The box is at most 440 wide with at least 16 of margin each side, and its bottom sits 6
        // above the bottom edge.
        int boxW = Math.min(440, f_96543_ - 32);
        int x = (f_96543_ - boxW) / 2;
        int y = f_96544_ - TEXT_BOX - 6;
        g.m_280509_(x, y, x + boxW, y + TEXT_BOX, 0xC80A1218);
        g.m_280509_(x, y, x + boxW, y + 1, 0x80E8C46A);
        int ty = y + 7;
        Component who = speaker(panel);
        if (who != null) {
            g.m_280614_(f_96547_, who, x + 10, ty, 0xFFF2C75C, false);
            ty += 12;
        }
        // Only the typed prefix is marked up and wrapped, so the lines reflow as characters
        // appear.
        Component body = Marked.of(full.substring(0, shown), 0xFFF2EEE4, 0xFFF2C75C);
        List<FormattedCharSequence> lines = f_96547_.m_92923_(body, boxW - 20);
        // Only as many lines as fit at 10 each: without a speaker ty is y + 7, giving (74 - 6 - 7)
        // / 10 = 6 lines; with a speaker ty is y + 19, giving 4. Lines beyond that are not drawn.
        int max = (y + TEXT_BOX - 6 - ty) / 10;
        for (int i = 0; i < lines.size() && i < max; i++) {
            g.m_280649_(f_96547_, lines.get(i), x + 10, ty, 0xFFF2EEE4, false);
            ty += 10;
        }
        // The continue mark only when there is no question: questions have buttons.
        if (typed() && choiceCount(panel) == 0) {
            // "•" marks the last panel and "»" any other; the blink switches between full and half
            // alpha every 10 ticks.
            String more = index >= panels.size() - 1 ? "•" : "»";
            int blink = (ticks / 10) % 2 == 0 ? 0xFFE8C46A : 0x80E8C46A;
            g.m_280056_(f_96547_, more, x + boxW - 14, y + TEXT_BOX - 12, blink, false);
        }
    }

    /**
     * Paints the pictures procedurally. Pictures are functions of time, so
     * they can move.
     */
    private static final class Painter {
        /**
         * All pictures draw through this one GuiGraphics, sized w by h and posed at time t.
         */
        private final GuiGraphics g;
        private final int w;
        private final int h;
        private final float t;
        /**
         * Set by the screen after construction; only the ice picture reads it.
         */
        private int currentIndex;

        Painter(GuiGraphics g, int w, int h, float t) {
            this.g = g;
            this.w = w;
            this.h = h;
            this.t = t;
        }

        /**
         * Unknown ids fall back to the black picture, as does the screen's fallback panel.
         */
        void paint(String id) {
            switch (id) {
                case "study" -> study();
                case "port" -> port();
                case "sea" -> sea();
                case "hurricane" -> hurricane();
                case "black" -> black();
                case "title" -> titleCard();
                case "coral" -> coral();
                case "fog" -> fog(false);
                case "fog_lantern" -> fog(true);
                case "ice" -> ice();
                case "forge" -> forge();
                case "temple" -> temple();
                case "swamp" -> swamp();
                case "storm" -> storm();
                case "void" -> voidReef();
                case "vortex" -> vortex();
                case "ghost" -> ghost();
                case "icetemple" -> iceTemple();
                case "lighthouse_green" -> lighthouseGreen();
                case "letter" -> letter();
                case "campfire" -> campfire();
                case "harbour_fire" -> harbourFire();
                case "archive_empty" -> archiveEmpty();
                case "gates" -> gates();
                case "heart" -> heart(false);
                case "heart_lords" -> heart(true);
                case "dawn_lighthouse" -> dawn();
                case "harbour_cracked" -> harbourCracked();
                default -> black();
            }
        }

        // --- The small painter library ---

        private int X(float fx) { return Math.round(fx * w); }

        /**
         * Fractions of the height become pixels by rounding: with h 241, Y(0.5F) is 121.
         */
        private int Y(float fy) { return Math.round(fy * h); }

        /** A sky as a vertical gradient. */
        private void sky(int top, int bottom) {
            // One gradient over the whole picture area, which later shapes paint over.
            g.m_280024_(0, 0, w, h, top, bottom);
        }

        private void band(float y0, float y1, int top, int bottom) {
            // The same gradient, limited to the band between heights y0 and y1.
            g.m_280024_(0, Y(y0), w, Y(y1), top, bottom);
        }

        /** A filled circle, one fill per row. */
        private void disc(int cx, int cy, int r, int color) {
            // Each row's half width is the integer square root of r² - dy²: with r 3, the middle
            // row spans 7 pixels and the top and bottom rows 1.
            for (int dy = -r; dy <= r; dy++) {
                int half = (int) Math.sqrt(Math.max(0, r * r - dy * dy));
                g.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
            }
        }

        /** A glow: concentric translucent discs of one color. */
        private void glow(int cx, int cy, int r, int rgb, float strength) {
            // Five discs from radius 5r/3 down to r/3, drawn largest first; alpha is strength * 40
            // / k, so with strength 1 the outer disc has 8 and the core 40. Overlapping discs make
            // the middle brightest.
            for (int k = 5; k >= 1; k--) {
                int a = (int) (strength * 40F / k);
                disc(cx, cy, r * k / 3, (Mth.m_14045_(a, 0, 255) << 24) | rgb);
            }
        }

        private void stars(int seed, int count, float maxY) {
            // A fixed seed gives the same positions every frame; only brightness changes, with
            // alpha between 120 and 240.
            Random random = new Random(seed);
            for (int i = 0; i < count; i++) {
                int x = random.nextInt(Math.max(1, w));
                int y = random.nextInt(Math.max(1, Y(maxY)));
                // Each star twinkles with its own phase.
                float tw = 0.5F + 0.5F * Mth.m_14031_(t * 0.08F + i);
                g.m_280509_(x, y, x + 1, y + 1, ((int) (120 + 120 * tw) << 24) | 0xFFFFFF);
            }
        }

        /** The sea: a gradient with moving glints along the waves. */
        private void water(float horizon, int top, int bottom, int glint, float speed) {
            int y0 = Y(horizon);
            g.m_280024_(0, y0, w, h, top, bottom);
            // Fourteen rows of glints from the horizon down: row 0 glints are 6 long and 26 apart,
            // row 13 ones are 32 long and 104 apart. Lower rows scroll faster.
            for (int row = 0; row < 14; row++) {
                float fy = horizon + (1F - horizon) * row / 14F;
                int y = Y(fy) + 2;
                int len = 6 + row * 2;
                int step = 26 + row * 6;
                // Taking the shift modulo step makes the pattern repeat with no jump; starting one
                // step to the left keeps the left edge covered.
                int shift = (int) (t * speed * (1 + row * 0.15F)) % step;
                for (int x = -step + shift + (row * 17) % step; x < w; x += step) {
                    // The wobble amplitude grows with the row: 1 pixel at the horizon, 3.6 at row
                    // 13.
                    int wy = y + (int) (Mth.m_14031_((x + t * 2F) * 0.05F) * (1 + row * 0.2F));
                    g.m_280509_(x, wy, x + len, wy + 1, glint);
                }
            }
        }

        /** An island: a dome as a stack of rows. */
        private void island(float cx, float baseY, float iw, float ih, int color) {
            int rows = 12;
            // Twelve rows; the half width shrinks as 1 - k², so row 6 (k 0.5) is three quarters as
            // wide as the base. A fixed Mth.m_14031_ term varies each row by up to 10 percent, the
            // same every frame.
            for (int i = 0; i < rows; i++) {
                float k = (float) i / rows;
                float half = (iw / 2F) * (1F - k * k) * (0.9F + 0.1F * Mth.m_14031_(i * 1.7F));
                int y = Y(baseY - ih * k);
                g.m_280509_(X(cx - half), y - Y(ih / rows) - 1, X(cx + half), y, color);
            }
        }

        /** The lighthouse: a striped tower, a lamp room and, if lit, a sweeping beam. */
        private void lighthouse(float x, float baseY, float scale, int beamRgb, boolean lit) {
            int bx = X(x);
            int by = Y(baseY);
            // Minimum sizes keep a tiny scale visible; scale 1.2 gives a tower 19 wide and 84
            // tall.
            int tw = Math.max(6, (int) (16 * scale));
            int th = Math.max(20, (int) (70 * scale));
            // Seven stripes alternating light and red, each a little narrower than the one below.
            for (int i = 0; i < 7; i++) {
                int y0 = by - th * (i + 1) / 7;
                int y1 = by - th * i / 7;
                int half = (tw / 2) - (i * tw / 30);
                g.m_280509_(bx - half, y0, bx + half, y1, i % 2 == 0 ? 0xFFDCD6CC : 0xFFB0403A);
            }
            // The lamp room sits above the tower, with a wider cap 4 * scale above it.
            int lampY = by - th - (int) (8 * scale);
            g.m_280509_(bx - tw / 3, lampY, bx + tw / 3, by - th, 0xFF2A2A2E);
            g.m_280509_(bx - tw / 2, lampY - (int) (4 * scale), bx + tw / 2, lampY, 0xFF1A1A1E);
            if (lit) {
                // The lamp's glow and beam only appear when lit.
                glow(bx, lampY + (int) (4 * scale), (int) (14 * scale) + 4,
                    beamRgb, 1.2F);
                beam(bx, lampY + (int) (4 * scale), t * 0.035F, beamRgb,
                    (int) (w * 0.6F));
            }
        }

        /**
         * A horizontal beam swinging with the angle, widening and fading
         * with distance.
         */
        private void beam(int x, int y, float angle, int rgb, int length) {
            // dir, from Mth.m_14089_ of the angle, scales both the reach and the alpha, so as its
            // magnitude falls the beam shortens and fades before swinging to the other side.
            float dir = Mth.m_14089_(angle);
            for (int d = 6; d < length; d += 3) {
                int half = d / 10;
                int px = x + (int) (dir * d);
                // Alpha falls off linearly with distance: at d 100 of length 300 with dir 1 it is
                // 46.
                int a = Mth.m_14045_((int) (70 * (1F - (float) d / length)
                    * Math.abs(dir)), 0, 255);
                g.m_280509_(px, y - half, px + 3, y + half + 1, (a << 24) | rgb);
            }
        }

        /**
         * A ship: a hull, a mast, sails and, if the lantern color is not 0,
         * a lantern at the stern.
         */
        private void ship(float x, float waterY, float scale, int hull,
                          int sail, int lantern) {
            int bx = X(x);
            // Scale shapes size, while the bob of up to 2 pixels comes from t alone.
            int by = Y(waterY) + (int) (Mth.m_14031_(t * 0.06F) * 2); // Bobbing on the water
            int len = (int) (60 * scale);
            int hh = (int) (10 * scale);
            for (int i = 0; i < hh; i++) {
                // Rows run from top to bottom; with scale 1 the hull is 60 long and 10 high, the
                // top row inset 12 on each side and the bottom row 1. When hh is 0 the loop never
                // runs, so the division is never reached.
                int inset = (hh - i) * len / (hh * 5);
                g.m_280509_(bx - len / 2 + inset, by - hh + i,
                    bx + len / 2 - inset, by - hh + i + 1, hull);
            }
            int mast = (int) (52 * scale);
            g.m_280509_(bx - 1, by - hh - mast, bx + 1, by - hh, hull);
            // Two sail halves per row, the right one sw/2 wide and the left one sw/3; sw shrinks
            // row by row from top to bottom.
            for (int i = 0; i < mast - 8; i++) { // The sails as triangles
                int sw = (int) ((mast - i) * 0.45F);
                g.m_280509_(bx + 2, by - hh - mast + 4 + i, bx + 2 + sw / 2,
                    by - hh - mast + 5 + i, sail);
                g.m_280509_(bx - 1 - sw / 3, by - hh - mast + 4 + i, bx - 1,
                    by - hh - mast + 5 + i, sail);
            }
            // 0 means no lantern. The glow uses only the low 24 bits of the color, while the solid
            // core forces full alpha.
            if (lantern != 0) {
                int lx = bx + len / 2 - 4;
                int ly = by - hh - (int) (12 * scale);
                g.m_280509_(lx, ly, lx + 1, by - hh, hull);
                glow(lx, ly, (int) (10 * scale) + 3, lantern & 0xFFFFFF, 1.4F);
                disc(lx, ly, Math.max(1, (int) (2 * scale)),
                    0xFF000000 | lantern);
            }
        }

        /** A figure: a head, a body, two legs. */
        private void person(float x, float baseY, float scale, int color) {
            int bx = X(x);
            int by = Y(baseY);
            // All parts scale from s = 28 * scale; the head radius never drops below 2.
            int s = (int) (28 * scale);
            disc(bx, by - s, Math.max(2, s / 7), color);
            g.m_280509_(bx - s / 6, by - s + s / 7, bx + s / 6, by - s / 3, color);
            g.m_280509_(bx - s / 6, by - s / 3, bx - 1, by, color);
            g.m_280509_(bx + 1, by - s / 3, bx + s / 6, by, color);
        }

        /** Rain: slanted falling streaks. */
        private void rain(int color, float slant) {
            // Seed 7 gives every streak a fixed column and speed; only the fall position changes
            // with t.
            Random random = new Random(7);
            for (int i = 0; i < 140; i++) {
                int x = random.nextInt(Math.max(1, w + 60)) - 30;
                int speed = 8 + random.nextInt(6);
                // The start height plus t * speed, taken modulo h, wraps each streak from bottom
                // to top.
                int y = (int) ((random.nextInt(Math.max(1, h)) + t * speed) % h);
                int dx = (int) (slant * 8);
                for (int k = 0; k < 8; k++) {
                    // Each streak is 8 one-pixel steps; slant tilts it and also shifts it sideways
                    // by slant * y / 4 as it falls.
                    g.m_280509_(x + (int) (dx * k / 8F) + (int) (slant * y / 4F), y + k,
                        x + 1 + (int) (dx * k / 8F) + (int) (slant * y / 4F), y + k + 1, color);
                }
            }
        }

        /**
         * Lightning: a short flash of the whole sky and a jagged bolt.
         */
        private void lightning(float x, int seed) {
            // A flash every 90 ticks; the bolt shape is seeded by time, so it changes each flash.
            float flash = (t + seed * 31) % 90F;
            // Only the first 6 of every 90 ticks flash, and seed * 31 offsets the phase per call.
            // The sky's alpha falls from 108 at the start to 0 at tick 6.
            if (flash > 6F) {
                return;
            }
            g.m_280509_(0, 0, w, h, ((int) ((6 - flash) * 18) << 24) | 0xDDE6FF);
            // The seed changes once per cycle, so each flash has a new bolt that holds still while
            // it shows.
            Random random = new Random(seed + (int) ((t + seed * 31) / 90F));
            int px = X(x);
            // The bolt steps down 8 to 17 and sideways -10 to 10 until it passes 60 percent of the
            // height.
            for (int py = 0; py < h * 0.6F; ) {
                int nx = px + random.nextInt(21) - 10, ny = py + 8 + random.nextInt(10);
                line(px, py, nx, ny, 0xFFF4F6FF);
                px = nx;
                py = ny;
            }
        }

        private void line(int x0, int y0, int x1, int y1, int color) {
            // The larger axis delta sets the step count, so there are no gaps; zero-length lines
            // draw one point because the divisor never drops below 1.
            int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
            for (int i = 0; i <= steps; i++) {
                int x = x0 + (x1 - x0) * i / Math.max(1, steps);
                int y = y0 + (y1 - y0) * i / Math.max(1, steps);
                g.m_280509_(x, y, x + 2, y + 1, color);
            }
        }

        /** Fog: horizontal bands fading above and below, scrolling slowly. */
        private void fogBands(int rgb, int alpha, float speed) {
            // Seven bands from 0.3 to 0.9 of the height. Each is two gradients meeting at full
            // alpha at y and fading to alpha/3 14 pixels above and below.
            for (int i = 0; i < 7; i++) {
                float fy = 0.3F + i * 0.1F;
                int shift = (int) (t * speed * (1 + i * 0.3F)) % (w + 200);
                int y = Y(fy);
                int bw = w / 2 + i * 30;
                // Four copies per band, bw + 120 apart, shifted modulo w + 200 so the scroll
                // repeats.
                for (int k = -1; k < 3; k++) {
                    int x = k * (bw + 120) + shift - 200 + i * 47;
                    g.m_280024_(x, y - 14, x + bw, y, (alpha / 3) << 24 | rgb,
                        (alpha << 24) | rgb);
                    g.m_280024_(x, y, x + bw, y + 14, (alpha << 24) | rgb,
                        (alpha / 3) << 24 | rgb);
                }
            }
        }

        /** Paper: a cream sheet with a shadow, shaded edges and scribbled lines. */
        private void parchment(int x, int y, int pw, int ph) {
            // A shadow offset by 4 and 5, then the sheet and its tinted top and bottom edges.
            g.m_280509_(x + 4, y + 5, x + pw + 4, y + ph + 5, 0x60000000);
            g.m_280509_(x, y, x + pw, y + ph, 0xFFEFE3C2);
            g.m_280024_(x, y, x + pw, y + 12, 0xFFD9BBE4, 0xFFEFE3C2);
            g.m_280024_(x, y + ph - 12, x + pw, y + ph, 0xFFEFE3C2, 0xFFD9BBE4);
            // Seed 3 gives the same scribbles every frame; lines run at 9-pixel spacing.
            Random random = new Random(3);
            for (int ly = y + 18; ly < y + ph - 16; ly += 9) {
                int lw = pw - 30 - random.nextInt(Math.max(1, pw / 3));
                for (int lx = x + 14; lx < x + 14 + lw; lx += 2 + random.nextInt(4)) {
                    g.m_280509_(lx, ly + random.nextInt(2), lx + 1 + random.nextInt(3),
                        ly + 2, 0xB03A2A12);
                }
            }
        }

        // --- The pictures ---

        /** The study: shelves, a rainy window, a table with a compass and a candle. */
        private void study() {
            sky(0xFF1A1512, 0xFF0C0A08);
            int wx = X(0.56F), wy = Y(0.16F), ww = X(0.3F), wh = Y(0.44F);
            g.m_280024_(wx, wy, wx + ww, wy + wh, 0xFF0E1622, 0xFF1C2A3A);
            // Rain, lightning and the lighthouse are clipped to the window.
            g.m_280588_(wx, wy, wx + ww, wy + wh);
            rain(0x90A8C0D8, 0.5F);
            lightning(0.7F, 3);
            lighthouseMini(wx + ww * 3 / 4, wy + wh - 6);
            g.m_280618_();
            g.m_280509_(wx - 4, wy - 4, wx + ww + 4, wy, 0xFF3A2A1A);
            g.m_280509_(wx - 4, wy + wh, wx + ww + 4, wy + wh + 6, 0xFF3A2A1A);
            g.m_280509_(wx - 4, wy, wx, wy + wh, 0xFF3A2A1A);
            g.m_280509_(wx + ww, wy, wx + ww + 4, wy + wh, 0xFF3A2A1A);
            g.m_280509_(wx + ww / 2 - 1, wy, wx + ww / 2 + 2, wy + wh, 0xFF3A2A1A);
            g.m_280509_(wx, wy + wh / 2 - 1, wx + ww, wy + wh / 2 + 2, 0xFF3A2A1A);
            // The lighthouse beam sweeping through the room.
            float sweep = (t * 0.02F) % 1F;
            int bx = (int) (w * (1.2F - sweep * 1.6F));
            g.m_280024_(bx - 40, 0, bx + 40, Y(0.7F), 0x00F2E2A0, 0x22F2E2A0);
            // Shelves with books of random heights and colors.
            for (int i = 0; i < 3; i++) {
                int sy = Y(0.2F + i * 0.14F);
                g.m_280509_(X(0.06F), sy, X(0.4F), sy + 3, 0xFF4A3420);
                // A seed per shelf keeps each shelf's books fixed; shelf 0 uses seed 0.
                Random random = new Random(i * 11);
                for (int bxk = X(0.07F); bxk < X(0.39F); bxk += 5 + random.nextInt(4)) {
                    int bh = 14 + random.nextInt(10);
                    int c = new int[]{0xFF6A2A20, 0xFF2A4A5A, 0xFF5A5030, 0xFF3A3A2A}[
                        random.nextInt(4)];
                    g.m_280509_(bxk, sy - bh, bxk + 4, sy, c);
                }
            }
            // Floor
            g.m_280509_(0, Y(0.72F), w, h, 0xFF2A1C10);
            // Table
            g.m_280509_(X(0.1F), Y(0.68F), X(0.9F), Y(0.73F), 0xFF5A3A20);
            // A map on the table
            g.m_280509_(X(0.3F), Y(0.64F), X(0.42F), Y(0.68F), 0xFF6A3A24);
            g.m_280509_(X(0.31F), Y(0.645F), X(0.41F), Y(0.675F), 0xFFE8DCC0);
            // The compass with a turning needle
            disc(X(0.55F), Y(0.65F), Y(0.035F), 0xFF8A6A30);
            disc(X(0.55F), Y(0.65F), Y(0.025F), 0xFFD8C890);
            // The needle keeps turning at 0.3 radians per tick of t.
            float needle = t * 0.3F;
            line(X(0.55F), Y(0.65F),
                X(0.55F) + (int) (Mth.m_14089_(needle) * Y(0.022F)),
                Y(0.65F) + (int) (Mth.m_14031_(needle) * Y(0.022F)), 0xFFB03020);
            // The candle
            int cx = X(0.75F), cy = Y(0.6F);
            g.m_280509_(cx - 2, cy, cx + 3, Y(0.68F), 0xFFE8E0C8);
            // The candle's glow radius varies by up to 15 percent.
            float flick = 1F + 0.15F * Mth.m_14031_(t * 0.7F);
            glow(cx, cy - 3, (int) (Y(0.08F) * flick), 0xF2C060, 1F);
            disc(cx, cy - 3, 2, 0xFFFFE6A0);
            // The hero's silhouette in the foreground
            person(0.2F, 0.98F, 3.2F, 0xFF0A0806);
        }

        /** A tiny lighthouse seen through the window. */
        private void lighthouseMini(int x, int baseY) {
            g.m_280509_(x - 3, baseY - 26, x + 3, baseY, 0xFF2A3038);
            g.m_280509_(x - 4, baseY - 30, x + 4, baseY - 26, 0xFF3A4048);
            glow(x, baseY - 28, 10, 0xF2E2A0, 1F);
        }

        /** The harbour: houses on the quay, a ship, gulls, two people. */
        private void port() {
            sky(0xFF8EB8D8, 0xFFF0D8B0);
            disc(X(0.8F), Y(0.25F), Y(0.07F), 0xFFFFF0C8);
            // Houses with triangular roofs
            for (int i = 0; i < 9; i++) {
                int hx = X(0.02F + i * 0.065F);
                int hh = Y(0.12F + (i % 3) * 0.04F);
                g.m_280509_(hx, Y(0.55F) - hh, hx + X(0.055F), Y(0.55F),
                    new int[]{0xFF8A6A50, 0xFFA07A5A, 0xFF7A5A40}[i % 3]);
                for (int r = 0; r < X(0.035F); r++) {
                    g.m_280509_(hx - 2 + r, Y(0.55F) - hh - r / 2,
                        hx + X(0.055F) + 2 - r, Y(0.55F) - hh - r / 2 + 1,
                        0xFF6A3028);
                }
            }
            water(0.55F, 0xFF4A86A8, 0xFF1E4A6A, 0x80FFFFFF, 0.6F);
            // The pier on its posts
            g.m_280509_(0, Y(0.6F), X(0.5F), Y(0.63F), 0xFF5A4028);
            for (int i = 0; i < 6; i++) {
                g.m_280509_(X(0.03F + i * 0.08F), Y(0.63F), X(0.03F + i * 0.08F) + 3,
                    Y(0.75F), 0xFF4A3020);
            }
            ship(0.7F, 0.66F, 1.6F, 0xFF3A2A1E, 0xFFEDE6D4, 0);
            // Gulls
            for (int i = 0; i < 4; i++) {
                // Gulls enter 20 left of the picture and wrap after crossing w + 40.
                float gx = (t * 0.6F + i * 90) % (w + 40) - 20;
                int gy = Y(0.18F + i * 0.05F) + (int) (Mth.m_14031_(t * 0.1F + i) * 4);
                int flap = (int) (Mth.m_14031_(t * 0.4F + i) * 2);
                g.m_280509_((int) gx - 4, gy + flap, (int) gx, gy + 1 + flap, 0xFF303030);
                g.m_280509_((int) gx, gy, (int) gx + 4, gy + 1 + flap, 0xFF303030);
            }
            person(0.25F, 0.6F, 1.6F, 0xFF2A2018);
            person(0.33F, 0.6F, 1.4F, 0xFF3A2A20);
        }

        /** The open sea at night under the moon. */
        private void sea() {
            sky(0xFF050A18, 0xFF142844);
            stars(11, 120, 0.5F);
            // The moon with a halo and craters
            disc(X(0.5F), Y(0.3F), Y(0.2F), 0x30E8F0FF);
            disc(X(0.5F), Y(0.3F), Y(0.16F), 0xFFDCE4F0);
            disc(X(0.46F), Y(0.27F), Y(0.03F), 0xFFC4CCDA);
            disc(X(0.55F), Y(0.35F), Y(0.025F), 0xFFC8D0DE);
            water(0.56F, 0xFF0E2A44, 0xFF041018, 0x60A0E0FF, 0.5F);
            // Bioluminescence under the surface
            Random random = new Random(5);
            for (int i = 0; i < 14; i++) {
                int x = random.nextInt(Math.max(1, w));
                int y = Y(0.62F) + random.nextInt(Math.max(1, Y(0.35F)));
                glow(x, y, 10 + random.nextInt(14), 0x40E0C0, 0.6F + 0.4F * Mth.m_14031_(t * 0.05F + i));
            }
            // Small fish swimming to the left
            for (int i = 0; i < 10; i++) {
                // Subtracting from w moves the fish leftward, wrapping over w + 40.
                int fx = (int) (w - (t * 0.8F + i * 70) % (w + 40));
                int fy = Y(0.7F) + (i * 23) % Y(0.25F);
                g.m_280509_(fx, fy, fx + 6, fy + 2, 0xA060F0D0);
            }
            ship(0.3F, 0.64F, 1.3F, 0xFF101418, 0xFF8A949E, 0);
        }

        /**
         * The hurricane: a rotating spiral of clouds, a distant ship, a wall
         * of waves, rain and lightning.
         */
        private void hurricane() {
            sky(0xFF0A0E14, 0xFF1A2430);
            int cx = X(0.5F), cy = Y(0.32F);
            // Inner rings turn faster: the speed factor (16 - ring) / 8 is 1.875 for ring 1 and
            // 0.125 for ring 15. Squashing y to 0.45 makes the spiral elliptical.
            for (int ring = 1; ring < 16; ring++) {
                int r = ring * Math.max(w, h) / 24;
                for (int k = 0; k < 40; k++) {
                    float a = k * 6.2831855F / 40 + t * 0.03F * (16 - ring) / 8F;
                    int x = cx + (int) (Mth.m_14089_(a) * r);
                    int y = cy + (int) (Mth.m_14031_(a) * r * 0.45F);
                    g.m_280509_(x, y, x + 10, y + 2, 0x50607080);
                }
            }
            glow(cx, cy, Y(0.12F), 0x60FFA0, 0.4F);
            // A small distant ship with a green lantern, drawn before the waves so they can cover
            // it.
            ship(0.5F, 0.36F, 0.5F, 0xFF0A1410, 0xFF304038, 0x60FF80);
            // The wall of waves, with foam on top
            for (int x = 0; x < w; x += 2) {
                int top = Y(0.5F) - (int) (Mth.m_14031_(x * 0.01F + t * 0.05F) * Y(0.12F)) - Y(0.08F);
                g.m_280024_(x, top, x + 2, h, 0xFF2A4A5A, 0xFF0A1A24);
                g.m_280509_(x, top, x + 2, top + 2, 0xC0D0E8F0);
            }
            rain(0x80C0D0E0, 1.2F);
            lightning(0.25F, 9);
            // The foreground ship comes last, so it sits over the rain and the waves.
            ship(0.24F, 0.8F, 1.5F, 0xFF080A0C, 0xFF3A4048, 0);
        }

        /**
         * Darkness with a single pulsing glow.
         */
        private void black() {
            g.m_280509_(0, 0, w, h, 0xFF000000);
            // The glow pulses between strength 0.3 and 0.7.
            float pulse = 0.5F + 0.5F * Mth.m_14031_(t * 0.08F);
            glow(w / 2, h / 2 - 20, Y(0.12F), 0x40FF80, 0.3F + 0.4F * pulse);
        }

        /** A calm sea behind the title card. */
        private void titleCard() {
            sky(0xFF02060A, 0xFF0A1A22);
            water(0.7F, 0xFF06141C, 0xFF020608, 0x3060C0A0, 0.3F);
            glow(w / 2, Y(0.7F), Y(0.2F), 0x40FF90, 0.4F);
        }

        /** The coral shelf: a giant made of stacked discs and a bed of coral. */
        private void coral() {
            sky(0xFF7EC8D8, 0xFFE0F0E8);
            water(0.45F, 0xFF3AA8B8, 0xFF0E5A6A, 0x70FFFFFF, 0.5F);
            int gx = X(0.5F);
            // Six stacked discs, each Y(0.06F) higher and 3 smaller than the one below.
            for (int i = 0; i < 6; i++) {
                disc(gx, Y(0.62F) - i * Y(0.06F), Y(0.08F) - i * 3, 0xFFC86A6A);
            }
            disc(gx, Y(0.2F), Y(0.06F), 0xFFE08A7A);
            // Seven spikes; the Math.abs(4 - Math.abs(k)) * 4 term makes the middle one 16 taller
            // and the outer ones 4.
            for (int k = -3; k <= 3; k++) {
                int sx = gx + k * Y(0.025F);
                g.m_280509_(sx - 2, Y(0.1F) - Math.abs(4 - Math.abs(k)) * 4, sx + 2,
                    Y(0.16F), 0xFFF0B0A0);
            }
            glow(gx, Y(0.4F), Y(0.25F), 0xFFC0B0, 0.3F + 0.2F * Mth.m_14031_(t * 0.05F));
            // Branching corals
            Random random = new Random(4);
            // Seed 4 fixes the eighteen corals; each is a stem with one branch to the left and one
            // to the right.
            for (int i = 0; i < 18; i++) {
                int cx = random.nextInt(Math.max(1, w));
                int base = Y(0.95F);
                int hh = Y(0.12F) + random.nextInt(Math.max(1, Y(0.15F)));
                int c = new int[]{0xFFE06A5A, 0xFFF0A040, 0xFFD04A8A, 0xFFF08080}[
                    random.nextInt(4)];
                g.m_280509_(cx, base - hh, cx + 4, base, c);
                g.m_280509_(cx - 8, base - hh / 2, cx, base - hh / 2 + 3, c);
                g.m_280509_(cx - 8, base - hh / 2 - 10, cx - 5, base - hh / 2, c);
                g.m_280509_(cx + 4, base - hh * 2 / 3, cx + 12, base - hh * 2 / 3 + 3, c);
                g.m_280509_(cx + 9, base - hh * 2 / 3 - 12, cx + 12,
                    base - hh * 2 / 3, c);
            }
        }

        /** The drowned ruins in fog; with the lantern, the fog thins. */
        private void fog(boolean lantern) {
            sky(0xFF5A646A, 0xFF8A949A);
            water(0.62F, 0xFF4A5458, 0xFF1E2628, 0x40FFFFFF, 0.3F);
            island(0.2F, 0.63F, 0.5F, 0.18F, 0xFF2E3A34);
            island(0.85F, 0.63F, 0.4F, 0.1F, 0xFF3A443E);
            // A broken pillar
            g.m_280509_(X(0.16F), Y(0.3F), X(0.16F) + 8, Y(0.5F), 0xFF2A302C);
            // A translucent figure, only without the lantern
            if (!lantern) {
                // The faint figure only shows in the fog without the lantern.
                person(0.55F, 0.66F, 2.8F, 0xC0181C1E);
            }
            // The lantern thins the fog from alpha 150 to 40.
            fogBands(0xD8DEE2, lantern ? 40 : 150, 0.4F);
            if (lantern) {
                glow(X(0.3F), Y(0.75F), Y(0.3F), 0xF2E2A0, 1F);
                g.m_280509_(X(0.3F) - 3, Y(0.75F), X(0.3F) + 3, Y(0.8F), 0xFF3A3020);
                disc(X(0.3F), Y(0.74F), 4, 0xFFFFF0B0);
            }
        }

        /** The frozen straits: icebergs, ice arches, birds and snow. */
        private void ice() {
            sky(0xFFB8D4E8, 0xFFEAF4FA);
            // Icebergs as triangles with white tips.
            for (int k = 0; k < 4; k++) {
                float px = 0.1F + k * 0.27F;
                for (int i = 0; i < 30; i++) {
                    int hw = (30 - i) * Y(0.012F);
                    g.m_280509_(X(px) - hw, Y(0.55F) - i * Y(0.012F), X(px) + hw,
                        Y(0.55F) - i * Y(0.012F) + Y(0.012F),
                        i > 22 ? 0xFFFFFFFF : 0xFF9AB0C4);
                }
            }
            water(0.55F, 0xFF6A90A8, 0xFF2A4A60, 0x80FFFFFF, 0.4F);
            // Ice arches as half circles of dots.
            for (int i = 0; i < 5; i++) {
                int wx = X(0.1F + i * 0.18F);
                int wy = Y(0.48F);
                for (int r = 0; r < 18; r++) {
                    float a = r / 18F * 3.1415927F;
                    g.m_280509_(wx + (int) (Mth.m_14089_(a) * 20), wy - (int) (Mth.m_14031_(a) * 26),
                        wx + (int) (Mth.m_14089_(a) * 20) + 3,
                        wy - (int) (Mth.m_14031_(a) * 26) + 3, 0xE0E8F4FF);
                }
            }
            // Birds: frozen still on the first panel, flying after it.
            boolean thawed = index() > 0;
            for (int i = 0; i < 6; i++) {
                float bx = 0.15F + i * 0.13F;
                int by = Y(0.15F + (i % 3) * 0.04F) + (thawed
                    ? (int) (Mth.m_14031_(t * 0.2F + i) * 3) : 0);
                // Thawed birds drift up to 40 to the right, then jump back.
                int x = X(bx) + (thawed ? (int) (t * 0.5F) % 40 : 0);
                g.m_280509_(x - 4, by, x, by + 1, 0xFF404850);
                g.m_280509_(x, by - 1, x + 4, by, 0xFF404850);
            }
            // Falling snow
            Random random = new Random(2);
            for (int i = 0; i < 60; i++) {
                int x = random.nextInt(Math.max(1, w));
                // Snow falls at 0.6 per tick and wraps at the bottom.
                int y = (int) ((random.nextInt(Math.max(1, h)) + t * 0.6F) % h);
                g.m_280509_(x, y, x + 2, y + 2, 0xC0FFFFFF);
            }
        }

        private int index() {
            return currentIndex;
        }

        /** The forge: a lava sea, an anvil, a smith and rising sparks. */
        private void forge() {
            sky(0xFF1A0A06, 0xFF3A1208);
            glow(X(0.5F), Y(1F), Y(0.6F), 0xFF5010, 1.0F);
            g.m_280024_(0, Y(0.85F), w, h, 0xFFFF7A20, 0xFFB02A08);
            // Bubbling crust on the lava
            for (int x = 0; x < w; x += 6) {
                int bub = (int) (Mth.m_14031_(x * 0.1F + t * 0.1F) * 3F);
                g.m_280509_(x, Y(0.85F) + bub, x + 6, Y(0.85F) + bub + 2, 0xFFFFC060);
            }
            // The anvil
            int ax = X(0.5F), ay = Y(0.7F);
            g.m_280509_(ax - Y(0.16F), ay - Y(0.06F), ax + Y(0.18F), ay - Y(0.02F), 0xFF2A2A2E);
            g.m_280509_(ax - Y(0.22F), ay - Y(0.06F), ax - Y(0.16F), ay - Y(0.04F), 0xFF2A2A2E);
            g.m_280509_(ax - Y(0.07F), ay - Y(0.02F), ax + Y(0.07F), ay + Y(0.06F), 0xFF1E1E22);
            g.m_280509_(ax - Y(0.12F), ay + Y(0.06F), ax + Y(0.12F), ay + Y(0.1F), 0xFF1E1E22);
            // The iron on the anvil
            g.m_280509_(ax - Y(0.1F), ay - Y(0.075F), ax + Y(0.06F), ay - Y(0.06F), 0xFFD8C890);
            // The smith
            person(0.78F, 0.86F, 5.0F, 0xFF140806);
            glow(X(0.78F), Y(0.86F) - Y(0.25F), Y(0.04F), 0xFF6020, 0.8F);
            // Sparks rise and fade out.
            Random random = new Random(8);
            for (int i = 0; i < 40; i++) {
                float life = (t * 0.02F + random.nextFloat()) % 1F;
                int sx = ax + (int) ((random.nextFloat() - 0.5F) * Y(0.5F) * life);
                int sy = ay - Y(0.06F) - (int) (life * Y(0.4F));
                g.m_280509_(sx, sy, sx + 2, sy + 2, ((int) ((1F - life) * 255) << 24) | 0xFFC040);
            }
        }

        /** The temple: light rays, columns, an altar and a figure rising above it. */
        private void temple() {
            sky(0xFF0A3A5A, 0xFF02101C);
            // Swaying light rays
            for (int i = 0; i < 5; i++) {
                int rx = X(0.15F + i * 0.18F) + (int) (Mth.m_14031_(t * 0.02F + i) * 10F);
                g.m_280024_(rx, 0, rx + 18, Y(0.8F), 0x30A0E0FF, 0x00A0E0FF);
            }
            // Columns
            for (int i = 0; i < 4; i++) {
                int cx = X(0.12F + i * 0.25F);
                g.m_280509_(cx, Y(0.25F), cx + Y(0.05F), Y(0.85F), 0xFF2A4A5A);
                g.m_280509_(cx - 4, Y(0.23F), cx + Y(0.05F) + 4, Y(0.26F), 0xFF3A5A6A);
            }
            // Floor and altar
            g.m_280509_(0, Y(0.85F), w, h, 0xFF0E2A36);
            g.m_280509_(X(0.42F), Y(0.72F), X(0.58F), Y(0.85F), 0xFF3A5A6A);
            // The rise uses t, which counts from the opening of the screen, so it completes at 60
            // ticks and later temple panels show the figure already raised.
            float rise = Mth.m_14036_(t / 60F, 0, 1);
            int fy = Y(0.72F) - (int) (rise * Y(0.1F));
            glow(X(0.5F), fy - Y(0.1F), Y(0.12F), 0x80F0FF, 0.9F);
            // The figure slowly rises above the altar.
            person(0.5F, (float) fy / h, 2.4F, 0x90C0F0FF);
            // Rising bubbles
            Random random = new Random(6);
            for (int i = 0; i < 30; i++) {
                int bx = random.nextInt(Math.max(1, w));
                // Subtracting from h makes the bubbles rise, wrapping at the top.
                int by = h - (int) ((random.nextInt(Math.max(1, h)) + t * 0.8F) % h);
                disc(bx, by, 1 + i % 2, 0x80C0E8FF);
            }
        }

        /** The kelp reef: trees in a swamp; flowers bloom after a while. */
        private void swamp() {
            sky(0xFF4A5A3A, 0xFF8A946A);
            water(0.6F, 0xFF3A4A2A, 0xFF1A2414, 0x40D0E0A0, 0.2F);
            // Trees with roots and crowns
            Random random = new Random(12);
            for (int i = 0; i < 9; i++) {
                int x = random.nextInt(Math.max(1, w));
                int top = Y(0.1F) + random.nextInt(Math.max(1, Y(0.2F)));
                g.m_280509_(x, top, x + 8, Y(0.66F), 0xFF2A2418);
                for (int r = 0; r < 4; r++) {
                    line(x + 4, Y(0.6F), x - 14 + r * 10, Y(0.7F), 0xFF2A2418);
                }
                disc(x + 4, top, Y(0.08F), 0xFF2E4A24);
            }
            // Buds, blooming after 30 ticks
            boolean bloom = t > 30F;
            for (int i = 0; i < 26; i++) {
                int x = random.nextInt(Math.max(1, w));
                int y = Y(0.7F) + random.nextInt(Math.max(1, Y(0.25F)));
                if (bloom) {
                    disc(x, y, 3, new int[]{0xFFF0A0C0, 0xFFF0E070, 0xFFE0F0F0}[i % 3]);
                    disc(x, y, 1, 0xFFF0C040);
                } else {
                    disc(x, y, 4, 0xFF4A3A20);
                }
            }
        }

        /** The storm banks: drifting clouds, a winged shape, rain and lightning. */
        private void storm() {
            sky(0xFF1A2028, 0xFF3A4450);
            for (int i = 0; i < 12; i++) {
                // Clouds drift right, wrapping across w + 100 from 50 off the left edge.
                int cx = (int) ((i * 97 + t * 0.4F) % (w + 100)) - 50;
                disc(cx, Y(0.12F + (i % 3) * 0.05F), Y(0.08F), 0xFF2A323C);
            }
            // The wings beat slowly.
            int bx = X(0.5F), by = Y(0.32F);
            float flap = Mth.m_14031_(t * 0.08F) * Y(0.06F);
            for (int k = 0; k < 40; k++) {
                int dx = k * Y(0.012F);
                // The droop grows with k² toward the wing tips: at k 39 it adds 25 on top of the
                // flap.
                int dy = (int) (flap * k / 40F) + k * k / 60;
                g.m_280509_(bx - dx - 6, by + dy, bx - dx, by + dy + 4, 0xFF0E1218);
                g.m_280509_(bx + dx, by + dy, bx + dx + 6, by + dy + 4, 0xFF0E1218);
            }
            disc(bx, by + 4, Y(0.03F), 0xFF0E1218);
            water(0.62F, 0xFF2A3A48, 0xFF0A1218, 0x70FFFFFF, 1.6F);
            rain(0x70B0C0D0, 0.8F);
            lightning(0.4F, 1);
            lightning(0.7F, 5);
        }

        /** The void reef: swaying stalks, three glowing lights and floating specks. */
        private void voidReef() {
            sky(0xFF06020A, 0xFF120818);
            for (int k = 0; k < 6; k++) {
                float base = k * 0.17F + 0.05F;
                // Each stalk is 60 discs from radius 8 at the bottom to 1 at the top; the sway is
                // widest at the base and vanishes at the tip.
                for (int i = 0; i < 60; i++) {
                    float f = i / 60F;
                    int x = X(base) + (int) (Mth.m_14031_(f * 6 + t * 0.03F + k) * Y(0.05F) * (1 - f));
                    int y = h - (int) (f * Y(0.7F));
                    int r = (int) ((1 - f) * 7) + 1;
                    disc(x, y, r, 0xFF2A0E3A);
                }
            }
            for (int i = 0; i < 3; i++) {
                int ix = X(0.25F + i * 0.25F), iy = Y(0.82F);
                glow(ix, iy, Y(0.1F), 0xF2E2A0, 0.7F);
                g.m_280509_(ix - Y(0.05F), iy, ix + Y(0.05F), iy + 4, 0xFFC8B880);
            }
            stars(21, 30, 0.4F);
        }

        /** The vortex: a rotating spiral with a lighthouse and a ship drawn into it. */
        private void vortex() {
            sky(0xFF020812, 0xFF08202C);
            int cx = w / 2, cy = h / 2;
            for (int ring = 1; ring < 22; ring++) {
                int r = ring * Math.max(w, h) / 30;
                for (int k = 0; k < 48; k++) {
                    float a = k * 6.2831855F / 48 + t * 0.02F * (22 - ring) / 10F
                        + ring * 0.3F;
                    int x = cx + (int) (Mth.m_14089_(a) * r);
                    int y = cy + (int) (Mth.m_14031_(a) * r * 0.6F);
                    // Addition binds before the shift, so the alpha is 60 + ring * 6: 66 for the
                    // inner ring up to 186 for the outer.
                    g.m_280509_(x, y, x + 6, y + 2, (60 + ring * 6 << 24) | 0x3A8AA0);
                }
            }
            glow(cx, cy, Y(0.1F), 0x60FFA0, 0.8F);
            lighthouseScene(X(0.18F), Y(0.3F), 0.4F);
            ship(0.8F, 0.3F, 0.4F, 0x9030303A, 0x90A0A8B0, 0x60FF80);
        }

        /** A translucent lighthouse silhouette with its light. */
        private void lighthouseScene(int x, int y, float scale) {
            // Sizes are tripled from scale: 0.4 gives a tower 12 wide and 48 tall.
            g.m_280509_(x - (int) (5 * scale * 3), y - (int) (40 * scale * 3),
                x + (int) (5 * scale * 3), y, 0x80D8D0C0);
            glow(x, y - (int) (40 * scale * 3), (int) (10 * scale * 3), 0xF2E2A0, 0.6F);
        }

        /** A ghost ship drifting under the moon. */
        private void ghost() {
            sky(0xFF040A14, 0xFF10203A);
            stars(31, 140, 0.55F);
            disc(X(0.2F), Y(0.2F), Y(0.06F), 0xFFE8ECF4);
            water(0.6F, 0xFF0A1A2E, 0xFF02060C, 0x50A0C0E0, 0.3F);
            // Multiplication and % bind left to right, so x is 0.3 plus (t * 0.0015) modulo 0.6:
            // the ship crosses from 0.3 to 0.9 every 400 ticks, then starts over.
            float x = 0.3F + t * 0.0015F % 0.6F;
            ship(x, 0.6F, 0.7F, 0x6090A8A0, 0x40C0D0C8, 0x60FF80);
        }

        /** The ice temple: icicles and a figure in a block of ice that melts. */
        private void iceTemple() {
            sky(0xFF0E2A3A, 0xFF2A5A70);
            for (int i = 0; i < 9; i++) {
                int x = X(i / 8F);
                // Icicle lengths vary through (i * 37) % Y(0.15F); each narrows from its root to a
                // point.
                int len = Y(0.12F) + i * 37 % Y(0.15F);
                for (int k = 0; k < len; k++) {
                    g.m_280509_(x - (len - k) / 8, k, x + (len - k) / 8, k + 1, 0xFFA8D0E0);
                }
            }
            g.m_280509_(0, Y(0.85F), w, h, 0xFFA8C8D8);
            int bx = X(0.5F);
            int by = Y(0.85F);
            // The melt completes 80 ticks after the screen opens: the ice's alpha falls from 200
            // to 60 while the glow's strength rises from 0 to 1.
            float melt = Mth.m_14036_(t / 80F, 0, 1);
            g.m_280509_(bx - Y(0.1F), by - Y(0.42F), bx + Y(0.1F), by,
                ((int) ((1F - melt * 0.7F) * 200) << 24) | 0xC8E8F4);
            person(0.5F, 0.83F, 3.6F, 0xFF2A4A5A);
            disc(bx, by - Y(0.36F), 6, 0xFFE0F0F8);
            glow(bx, by - Y(0.2F), Y(0.2F), 0xF2E2A0, melt);
        }

        /** The lighthouse with its green light and a bottle drifting on the sea. */
        private void lighthouseGreen() {
            sky(0xFF040A12, 0xFF0E1E2E);
            stars(41, 100, 0.5F);
            water(0.66F, 0xFF0A1A28, 0xFF02080E, 0x40A0FFC0, 0.3F);
            island(0.35F, 0.67F, 0.6F, 0.12F, 0xFF101810);
            lighthouse(0.35F, 0.56F, 1.2F, 0x60FF90, true);
            // The bottle with a note inside
            int bx = X(0.62F), by = Y(0.72F)
                + (int) (Mth.m_14031_(t * 0.08F) * 2);
            g.m_280509_(bx, by, bx + 12, by + 5, 0xC060A080);
            g.m_280509_(bx + 12, by + 1, bx + 16, by + 4, 0xC060A080);
            g.m_280509_(bx + 3, by + 1, bx + 9, by + 4, 0xFFE8DCC0);
            glow(bx + 6, by + 2, 10, 0x60FF90, 0.6F);
        }

        /** The letter: a sheet of paper. */
        private void letter() {
            sky(0xFF1A1410, 0xFF0A0806);
            // The sheet is at most 260 by 200 and keeps at least 30 of margin each side.
            int pw = Math.min(260, w - 60), ph = Math.min(200, h - 120);
            parchment((w - pw) / 2, Y(0.12F), pw, ph);
        }

        /** A campfire on the shore with two figures. */
        private void campfire() {
            sky(0xFF050810, 0xFF141C2A);
            stars(51, 120, 0.55F);
            water(0.6F, 0xFF0A1420, 0xFF02060A, 0x3080A0C0, 0.2F);
            // The shore
            g.m_280509_(0, Y(0.68F), w, h, 0xFF2A2418);
            int fx = X(0.5F), fy = Y(0.8F);
            glow(fx, fy - 10, Y(0.25F), 0xF08030, 1F);
            // Nine flame strips; the (4 - Math.abs(i - 4)) * 5 term adds up to 20 to the middle
            // one.
            for (int i = 0; i < 9; i++) {
                int fh = 14 + (int) (Mth.m_14031_(t * 0.5F + i * 1.3F) * 6)
                    + (4 - Math.abs(i - 4)) * 5;
                g.m_280509_(fx - 18 + i * 4, fy - fh, fx - 14 + i * 4, fy,
                    i % 2 == 0 ? 0xFFF09030 : 0xFFF8D060);
            }
            g.m_280509_(fx - 22, fy, fx + 22, fy + 4, 0xFF3A2A1A);
            person(0.36F, 0.84F, 2.4F, 0xFF0A0806);
            person(0.64F, 0.84F, 2.6F, 0xFF0A0806);
        }

        /** The harbour on fire, with a dark lighthouse and rising embers. */
        private void harbourFire() {
            sky(0xFF2A0A06, 0xFF8A3A14);
            for (int i = 0; i < 12; i++) {
                int hx = X(i / 12F);
                int hh = Y(0.14F + (i % 4) * 0.04F);
                g.m_280509_(hx, Y(0.62F) - hh, hx + X(0.07F), Y(0.62F), 0xFF1A0E08);
                // Only even-numbered houses burn.
                if (i % 2 == 0) {
                    for (int k = 0; k < 5; k++) {
                        int fh = 10 + (int) (Mth.m_14031_(t * 0.4F + i + k) * 6)
                            + (k % 3) * 4;
                        g.m_280509_(hx + k * 6, Y(0.62F) - hh - fh, hx + k * 6 + 5,
                            Y(0.62F) - hh, k % 2 == 0 ? 0xFFF07020 : 0xFFF8C040);
                    }
                }
            }
            lighthouse(0.88F, 0.62F, 1.0F, 0xF2E2A0, false);
            // The sea's gradient covers the lower part, then wavy dark columns fill below it.
            g.m_280024_(0, Y(0.62F), w, h, 0xFF1A0E1E, 0xFF06020A);
            for (int x = 0; x < w; x += 3) {
                int wy = Y(0.75F) + (int) (Mth.m_14031_(x * 0.03F + t * 0.06F) * 6F);
                g.m_280509_(x, wy, x + 3, h, 0xFF0E0414);
            }
            Random random = new Random(9);
            for (int i = 0; i < 30; i++) {
                // Embers rise once every 66.7 ticks from random fixed phases and fade as they go.
                float life = (t * 0.015F + random.nextFloat()) % 1F;
                int ex = random.nextInt(Math.max(1, w));
                int ey = Y(0.6F) - (int) (life * Y(0.5F));
                g.m_280509_(ex, ey, ex + 2, ey + 2, ((int) ((1 - life) * 255) << 24) | 0xFFA040);
            }
        }

        /** The archive: shelves with missing books, a window, a single sheet of paper. */
        private void archiveEmpty() {
            sky(0xFF2A1E14, 0xFF140E08);
            for (int i = 0; i < 4; i++) {
                int sy = Y(0.15F + i * 0.13F);
                g.m_280509_(0, sy, w, sy + 4, 0xFF4A3420);
                Random random = new Random(i * 7 + 1);
                for (int x = 4; x < w - 4; x += 6 + random.nextInt(5)) {
                    // A slot is left empty whenever nextInt(4) gives 0, about one slot in four.
                    if (random.nextInt(4) != 0) { // Some books are missing
                        g.m_280509_(x, sy - 16 - random.nextInt(8), x + 5, sy,
                            new int[]{0xFF5A2A20, 0xFF2A3A4A, 0xFF4A4428}[
                                random.nextInt(3)]);
                    }
                }
            }
            // Floor and window
            g.m_280509_(0, Y(0.7F), w, h, 0xFF3A2814);
            // Sizes come from Y even for the horizontal extent, so the window keeps its shape as
            // the width changes.
            int fx = X(0.5F) - Y(0.2F), fy = Y(0.55F), fw = Y(0.4F), fh = Y(0.16F);
            g.m_280509_(fx - 4, fy - 4, fx + fw + 4, fy + fh + 4, 0xFF6A4A24);
            g.m_280509_(fx, fy, fx + fw, fy + fh, 0xFF1A120A);
            for (int k = 1; k < 4; k++) {
                g.m_280509_(fx + fw * k / 4, fy, fx + fw * k / 4 + 2, fy + fh, 0xFF6A4A24);
            }
            g.m_280509_(fx, fy + fh / 2, fx + fw, fy + fh / 2 + 2, 0xFF6A4A24);
            // A sheet of paper on the floor
            g.m_280509_(X(0.7F), Y(0.72F), X(0.7F) + 26, Y(0.72F) + 18, 0xFFEFE3C2);
            glow(X(0.2F), Y(0.6F), Y(0.1F), 0xF2C060, 0.4F);
        }

        /**
         * The gates: a shimmering wall with a lighthouse behind it, slowly
         * opening, between two figures.
         */
        private void gates() {
            sky(0xFF020A14, 0xFF0A1A28);
            int gx = X(0.25F), gw = X(0.5F);
            g.m_280024_(gx, Y(0.05F), gx + gw, Y(0.9F),
                0xC03A6A8A, 0xC01A3A5A);
            for (int y = Y(0.05F); y < Y(0.9F); y += 6) {
                int off = (int) (Mth.m_14031_(y * 0.05F + t * 0.08F) * 4F);
                g.m_280509_(gx + off, y, gx + gw + off, y + 1, 0x40C0E8FF);
            }
            // What lies behind the gate is clipped to it.
            g.m_280588_(gx, Y(0.05F), gx + gw, Y(0.9F));
            g.m_280024_(gx, Y(0.4F), gx + gw, Y(0.9F),
                0x30F0C080, 0x10402010);
            lighthouseScene(gx + gw / 2, Y(0.75F), 0.6F);
            g.m_280618_();
            // The gate opens slowly.
            float open = Mth.m_14036_((t) / 200F, 0, 0.3F);
            g.m_280509_(X(0.5F) - (int) (open * gw / 2F), Y(0.05F),
                X(0.5F) + (int) (open * gw / 2F), Y(0.9F), 0x2060FFA0);
            // Ground
            g.m_280509_(0, Y(0.9F), w, h, 0xFF0A1218);
            // A figure with circling orbs
            person(0.14F, 0.9F, 3.0F, 0xFF06080A);
            int cx = X(0.14F), cy = Y(0.9F) - Y(0.18F);
            // Eight orbs on an ellipse Y(0.12F) wide and Y(0.06F) tall, circling the left figure.
            for (int k = 0; k < 8; k++) {
                float a = k * 6.2831855F / 8 + t * 0.05F;
                int px = cx + (int) (Mth.m_14089_(a) * Y(0.12F));
                int py = cy + (int) (Mth.m_14031_(a) * Y(0.06F));
                g.m_280509_(px - 4, py - 3, px + 4, py + 3, 0xFFD8C890);
                g.m_280509_(px - 3, py - 2, px + 3, py + 2, 0xFF8A6A30);
            }
            person(0.86F, 0.9F, 2.6F, 0xFF06080A);
        }

        /** The Heart: a beating glow with rays, a figure above it, optionally ringed by the lords. */
        private void heart(boolean lords) {
            sky(0xFF010408, 0xFF04121C);
            int cx = X(0.5F), cy = Y(0.66F);
            // The heart pulses by 4 percent in size.
            float beat = 1F + 0.04F * Mth.m_14031_(t * 0.12F);
            glow(cx, cy, (int) (Y(0.3F) * beat), 0x60D0F0, 1.2F);
            disc(cx, cy, (int) (Y(0.16F) * beat), 0xC080D8F0);
            disc(cx, cy, (int) (Y(0.1F) * beat), 0xE0C0F0FF);
            for (int k = 0; k < 8; k++) { // Eight slowly turning rays
                float a = k * 6.2831855F / 8 + t * 0.01F;
                line(cx, cy, cx + (int) (Mth.m_14089_(a) * Y(0.3F)),
                    cy + (int) (Mth.m_14031_(a) * Y(0.18F)), 0x6080E0FF);
            }
            person(0.5F, 0.5F, 2.6F, 0xB0102028);
            // A small green light above and right of the figure's head.
            int lx = cx + Y(0.05F), ly = cy - Y(0.16F) - Y(0.12F);
            glow(lx, ly, Y(0.06F), 0x60FF90, 1.0F);
            disc(lx, ly, 3, 0xFFA0FFC0);
            if (lords) {
                // Eight translucent figures in a ring around the Heart.
                for (int k = 0; k < 8; k++) {
                    // Starting at -π/2 puts the first figure straight above the center; the ring
                    // spans x 0.14 to 0.86 and y 0.32 to 0.92.
                    float a = k * 6.2831855F / 8 - 1.5707964F;
                    float px = 0.5F + Mth.m_14089_(a) * 0.36F, py = 0.62F + Mth.m_14031_(a) * 0.3F;
                    person(px, py + 0.1F, 3.4F, 0x5080C0D0);
                    glow(X(px), Y(py) - Y(0.08F), Y(0.05F), 0xA0E0FF, 0.5F);
                }
            }
        }

        /** Dawn: the sun over the sea, a lit lighthouse, a ship and birds. */
        private void dawn() {
            sky(0xFFE89A6A, 0xFFF8E0B0);
            disc(X(0.7F), Y(0.6F), Y(0.12F), 0xFFFFE8A0);
            glow(X(0.7F), Y(0.6F), Y(0.3F), 0xFFD080, 0.6F);
            water(0.6F, 0xFFD08A6A, 0xFF3A4A6A, 0xA0FFF0C0, 0.4F);
            island(0.22F, 0.61F, 0.36F, 0.1F, 0xFF3A2A28);
            lighthouse(0.22F, 0.52F, 1.3F, 0xFFF0C0, true);
            ship(0.55F, 0.7F, 0.9F, 0xFF3A2A28, 0xFFEDE0D0, 0);
            person(0.3F, 0.52F, 1.2F, 0xFF2A1A18);
            // Birds
            for (int i = 0; i < 3; i++) {
                // Birds enter 20 left of the picture and wrap after w + 40.
                float gx = (t * 0.5F + i * 140) % (w + 40) - 20;
                int gy = Y(0.25F + i * 0.05F);
                g.m_280509_((int) gx - 4, gy, (int) gx, gy + 1, 0xFF4A3A38);
                g.m_280509_((int) gx, gy - 1, (int) gx + 4, gy, 0xFF4A3A38);
            }
        }

        private void harbourCracked() {
            // A dusk sky with a crack, houses, a pier with one figure and three flickering lights.
            sky(0xFF1A1430, 0xFF6A4A6A);
            // A crack in the sky
            int px = X(0.3F);
            Random random = new Random(4);
            for (int py = 0; py < Y(0.4F); ) {
                // Sideways steps run from -10 to 20, so the crack drifts right as it goes down;
                // seed 4 keeps its shape fixed.
                int nx = px + random.nextInt(31) - 10, ny = py + 6 + random.nextInt(8);
                line(px, py, nx, ny, 0xFFE0F0FF);
                px = nx;
                py = ny;
            }
            glow(X(0.4F), Y(0.2F), Y(0.1F), 0xC0E0FF, 0.3F + 0.3F * Mth.m_14031_(t * 0.2F));
            for (int i = 0; i < 10; i++) {
                int hx = X(i / 10F);
                int hh = Y(0.1F + (i % 3) * 0.04F);
                g.m_280509_(hx, Y(0.6F) - hh, hx + X(0.08F), Y(0.6F), 0xFF1A1420);
                // Only houses 1, 4 and 7 have a lit window.
                if (i % 3 == 1) {
                    g.m_280509_(hx + 6, Y(0.6F) - hh + 6, hx + 10, Y(0.6F) - hh + 10, 0xFFF0C060);
                }
            }
            water(0.6F, 0xFF2A2A4A, 0xFF0A0A1A, 0x50C0C0FF, 0.6F);
            // A pier with a lone figure, and flickering lights
            g.m_280509_(X(0.5F), Y(0.63F), w, Y(0.66F), 0xFF2A1E14);
            person(0.62F, 0.63F, 1.0F, 0xFF0A0808);
            for (int i = 0; i < 3; i++) {
                // Each light switches between full strength and 0.3 with the sign of its
                // Mth.m_14031_ term.
                float flick = Mth.m_14031_(t * 0.3F + i * 2) > 0 ? 1F : 0.3F;
                glow(X(0.15F + i * 0.3F), Y(0.4F), Y(0.03F), 0xF2E2A0, flick);
            }
        }
    }

    // The picture fills the whole screen itself.
    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

}
