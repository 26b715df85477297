/*
 * Builds a dialog of actions aimed at one other player, picked either from a loaded entity or from
 * a typed name. m_7856_ picks one of three pages from the look and duel flags and adds one button
 * per row. It also stores the panel bounds px, py, pw and ph, which the render method draws
 * around; setting a flag and calling m_232761_ switches page. Each tick re-checks the distance to
 * the target, closing the dialog or leaving the duel page when it is out of reach. Most actions
 * end in command, which sends a command line through the player's connection and closes the
 * dialog.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.ClientAppearances;
import com.velvarix.client.ClientFriends;
import com.velvarix.client.ClientTrade;
import com.velvarix.client.render.IslanderRenderer;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.Catalogue;
import com.velvarix.cosmetic.CosmeticDef;
import com.velvarix.cosmetic.CosmeticSlot;
import com.velvarix.cosmetic.PetType;
import com.velvarix.net.c2s.C2STrade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Dialog of actions for another player: trade, duel, friends, messages, visits,
 * reports and a look at what they wear. Trade and duel only appear within reach.
 */
@OnlyIn(Dist.CLIENT)
public class PlayerActionsScreen extends Screen {

    /**
     * PAD is the panel inset and FIGURE the width of the left well holding the target's figure or
     * face; the button strip starts FIGURE + 8 to the right of that well.
     */
    private static final int PAD = 10, FIGURE = 116;
    /**
     * Maximum distance, compared against m_20270_, for trade and duel to be offered and for a
     * dialog opened from an entity to stay open.
     */
    private static final double REACH = 12;

    /**
     * Entity id of the target, or -1 when opened by a name that matched no loaded player; target()
     * treats any negative id as no target.
     */
    private final int targetId;
    private final String targetName;

    /** Whether the duel setup page is shown. */
    private boolean duel;
    /**
     * look selects the page of try-on rows; kit below is the index into the duel page's kits array
     * and starts at 0.
     */
    private boolean look;
    private int kit;
    /**
     * Recreated on each duel-page layout, with the previous text carried over so a typed stake
     * survives picking another kit.
     */
    private EditBox stake;
    /**
     * Panel bounds computed in m_7856_ and read by the render method.
     */
    private int px, py, pw, ph;

    /** Opened from a name; such a dialog does not close when the player is out of reach. */
    private boolean byName;

    /**
     * Keeps only the id and profile name, so the entity is looked up again through target()
     * whenever it is needed.
     */
    public PlayerActionsScreen(Player target) {
        super(target.m_5446_());
        this.targetId = target.m_19879_();
        this.targetName = target.m_36316_().getName();
    }

    /** Opens from a name; the player need not be loaded nearby. */
    public PlayerActionsScreen(String name) {
        super(Component.m_237113_(name));
        // If several loaded players match the name ignoring case, the loop keeps the last one.
        Player match = null;
        var level = Minecraft.m_91087_().f_91073_;
        if (level != null)
            for (Player p : level.m_6907_())
                if (p.m_36316_().getName().equalsIgnoreCase(name)) match = p;
        // With no match the id stays -1 and the typed name is used as given; a match replaces it
        // with the profile's own spelling.
        this.targetId = match == null ? -1 : match.m_19879_();
        this.targetName = match == null ? name : match.m_36316_().getName();
        // Marks the dialog so the tick method does not close it when the target is absent or far
        // away.
        this.byName = true;
    }

    /**
     * The cosmetics the target is wearing, followed by their pet if they have one.
     */
    private List<Object> lookItems() {
        // Returns an empty list when the target is not loaded, which hides the look row and the
        // look page.
        List<Object> out = new ArrayList<>();
        Player p = target();
        if (p == null) return out;
        Appearance appearance = ClientAppearances.get(p.m_20148_());
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            String id = appearance.worn(slot);
            // Null or empty ids are skipped, as are ids Catalogue.get returns null for, so only
            // known cosmetics appear, in slot order.
            var def = id == null || id.isEmpty() ? null : Catalogue.get(id);
            if (def != null) out.add(def);
        }
        if (appearance.pet() != null) out.add(appearance.pet());
        return out;
    }

    /**
     * Looks the entity up by id in the current level on every call; returns null when the id is
     * negative, there is no level, or the entity is not a Player.
     */
    private Player target() {
        var mc = Minecraft.m_91087_();
        if (targetId < 0 || mc.f_91073_ == null) return null;
        return mc.f_91073_.m_6815_(targetId) instanceof Player p ? p : null;
    }

    /**
     * True only when both the target and the local player exist and the distance between them is
     * within REACH.
     */
    private boolean near() {
        Player p = target();
        var mc = Minecraft.m_91087_();
        return p != null && mc.f_91074_ != null && p.m_20270_(mc.f_91074_) <= REACH;
    }

    /**
     * Sends line through the local player's connection if there is one, then closes the dialog in
     * either case.
     */
    private void command(String line) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) mc.f_91074_.f_108617_.m_246623_(line);
        m_7379_();
    }

    /**
     * Opens a chat screen with prefix already filled in.
     */
    private void chat(String prefix) {
        Minecraft.m_91087_().m_91152_(new ChatScreen(prefix));
    }

    @Override
    protected void m_7856_() {
        boolean near = near();
        boolean isFriend = ClientFriends.isFriend(targetName);
        var worn = lookItems();
        // If the target's items have gone since the look page opened, falls back to the main page
        // instead of showing an empty list.
        if (look && worn.isEmpty()) look = false;
        // Counts rows for the height. On the look page that is one per item plus back. Otherwise
        // it is 2 for trade and duel when near, 4 for the friend row plus message, visit and
        // company invite, 1 more for a friend's second row, and 1 for the look row; near, a friend
        // and wearing items gives 2 + 4 + 1 + 1 = 8.
        int rowsShown = look ? worn.size() + 1
                : (near ? 2 : 0) + 4 + (isFriend ? 1 : 0) + (worn.isEmpty() ? 0 : 1);
        pw = Math.min(f_96543_ - 16, 370);
        // The duel page has a fixed height; the others grow with their rows.
        ph = duel ? 200 : Math.max(120, 30 + rowsShown * 22 + 30);
        // Centres the panel horizontally; the vertical position comes from Logo.fitTop.
        px = (f_96543_ - pw) / 2;
        py = Logo.fitTop(f_96544_, ph);

        // strip is the left edge of the button column to the right of the figure well, and sw is
        // its width up to the right inset.
        int strip = px + PAD + FIGURE + 8, sw = px + pw - PAD - strip;
        // Starts one row above the first slot because each row call adds 22 to y first, so the
        // first button lands at py + 30, level with the top of the figure well.
        int y = py + 30 - 22;

        if (look) {
            // One try-on row per worn cosmetic or pet.
            for (Object item : worn) {
                Component name = item instanceof CosmeticDef def
                        ? Component.m_237115_(def.translationKey()).m_130948_(def.rarity().color())
                        : Component.m_237115_(((PetType) item).translationKey());
                // Each row opens CharacterScreen's try-on view for a cosmetic or for a pet; item
                // is captured separately on each pass of the loop.
                row(strip, y += 22, sw, Component.m_237110_("pmenu.velvarix.look_try", name), 0xFFF2C75C,
                        () -> Minecraft.m_91087_().m_91152_(item instanceof CosmeticDef def
                                ? CharacterScreen.tryOn(def)
                                : CharacterScreen.tryOnPet((PetType) item)));
            }
            // Back clears look and calls m_232761_, which brings the main page back.
            m_142416_(new OceanButton(strip, py + ph - PAD - 18, sw, 18, Component.m_237115_("gui.back"),
                    b -> { look = false; m_232761_(); }).noIcon().subtle());
            return;
        }
        if (!duel) {
            // Trade and duel rows exist only while the target is within REACH.
            if (near) {
                // A pending invitation from them turns this into the accept button.
                boolean invited = ClientTrade.invitedBy(targetId);
                row(strip, y += 22, sw, Component.m_237115_(
                        invited ? "pmenu.velvarix.trade_accept" : "pmenu.velvarix.trade"), 0xFFF2C75C, () -> {
                    // The same REQUEST action with 0 is sent whether the label reads trade or
                    // accept.
                    ClientTrade.send(C2STrade.Action.REQUEST, targetId, 0L);
                    m_7379_();
                });
                // Duel only switches to the setup page; nothing is sent until challenge is
                // pressed.
                row(strip, y += 22, sw, Component.m_237115_("pmenu.velvarix.duel"), 0xFFF0737F,
                        () -> { duel = true; m_232761_(); });
            }
            // Three exclusive cases: a friend gets join and call rows, someone with a pending
            // request to us gets accept, and anyone else gets add.
            if (isFriend) {
                row(strip, y += 22, sw, Component.m_237115_("pmenu.velvarix.friend_go"), 0xFF74D69A,
                        () -> { ClientFriends.act("join", targetName); m_7379_(); });
                row(strip, y += 22, sw, Component.m_237115_("pmenu.velvarix.friend_call"), 0xFFCFBBFF,
                        () -> { ClientFriends.act("call", targetName); m_7379_(); });
            } else if (ClientFriends.asksMe(targetName)) {
                // They already sent a friend request; offer to accept it.
                row(strip, y += 22, sw, Component.m_237115_("pmenu.velvarix.friend_accept"), 0xFF74D69A,
                        () -> { ClientFriends.act("accept", targetName); m_7379_(); });
            } else {
                // When a request was already sent, the add button shows the asked label and is
                // made inactive, so it cannot be sent twice from here.
                boolean asked = ClientFriends.asked(targetName);
                OceanButton add = new OceanButton(strip, y += 22, sw, 18, Component.m_237115_(
                        asked ? "pmenu.velvarix.friend_asked" : "pmenu.velvarix.friend_add"),
                        b -> { ClientFriends.act("add", targetName); m_7379_(); })
                        .noIcon().tinted(0xFF74D69A);
                add.f_93623_ = !asked;
                m_142416_(add);
            }
            // Message opens a text prompt with this screen as parent and a limit of 200; the
            // entered text becomes a msg command to the target.
            row(strip, y += 22, sw, Component.m_237115_("pmenu.velvarix.message"), 0xFF6FD0DD,
                    () -> Minecraft.m_91087_().m_91152_(new TextPromptScreen(this,
                            Component.m_237110_("prompt.velvarix.pm_title", targetName),
                            Component.m_237115_("prompt.velvarix.pm_hint"),
                            Component.m_237115_("prompt.velvarix.send"), null, 200,
                            text -> command("msg " + targetName + " " + text))));
            row(strip, y += 22, sw, Component.m_237115_("pmenu.velvarix.visit"), 0xFF6FD0DD,
                    () -> command("velvarix visit " + targetName));
            row(strip, y += 22, sw, Component.m_237115_("pmenu.velvarix.clan"), 0xFF6FD0DD,
                    () -> command("velvarix company invite " + targetName));
            // The look row carries the number of worn items and opens the look page.
            if (!worn.isEmpty())
                row(strip, y += 22, sw, Component.m_237110_("pmenu.velvarix.look", worn.size()), 0xFFF2C75C,
                        () -> { look = true; m_232761_(); });
            // Report sits at the bottom, tinted as danger, beside the done button.
            int rw = (sw - 6) / 2;
            // Report and done share the bottom line, each about half of sw with a 6 pixel gap,
            // pinned to the panel bottom rather than following the rows.
            m_142416_(new OceanButton(strip, py + ph - PAD - 16, rw, 16, Component.m_237115_("pmenu.velvarix.report"),
                    b -> Minecraft.m_91087_().m_91152_(new TextPromptScreen(this,
                            Component.m_237110_("prompt.velvarix.report_title", targetName),
                            Component.m_237115_("prompt.velvarix.report_hint"),
                            Component.m_237115_("prompt.velvarix.report_send"),
                            Component.m_237115_("prompt.velvarix.report_note"), 200,
                            text -> command("report " + targetName + " " + text)))).noIcon().danger());
            m_142416_(new OceanButton(strip + rw + 6, py + ph - PAD - 16, sw - rw - 6, 16,
                    Component.m_237115_("gui.done"), b -> m_7379_()).noIcon().subtle());
            return;
        }
        // Duel setup: kit picker, stake field, back and challenge.
        // Kit buttons share the spare width evenly; the last one fills the rest of the row.
        String[] kits = {"pmenu.velvarix.own", "pmenu.velvarix.kit.leather", "pmenu.velvarix.kit.iron",
                "pmenu.velvarix.kit.netherite", "pmenu.velvarix.spleef"};
        // kwSum starts with the 4 pixel gaps between the five buttons and adds each label's width
        // plus 12; kwBase spreads what is left of sw over them and can be negative. With sw 200
        // and every label 30 wide, kwSum = 16 + 5 * 42 = 226 and kwBase = -26 / 5 = -5, so the
        // first four buttons get 37 each and the last gets 200 - 164 = 36.
        int kg = 4;
        int[] kwn = new int[kits.length];
        int kwSum = kg * (kits.length - 1);
        for (int i = 0; i < kits.length; i++) {
            kwn[i] = f_96547_.m_92852_(Component.m_237115_(kits[i])) + 12;
            kwSum += kwn[i];
        }
        int kwBase = (sw - kwSum) / kits.length, kx = strip;
        for (int i = 0; i < kits.length; i++) {
            final int mode = i;
            // No button goes below 20 wide, and the last one takes exactly the remaining width so
            // the row ends flush with the strip.
            int w = i == kits.length - 1 ? strip + sw - kx : Math.max(20, kwn[i] + kwBase);
            // The selected kit is the only button drawn without quiet; clicking stores its index
            // and lays the page out again to move the highlight.
            m_142416_(new OceanButton(kx, y + 36, w, 18,
                    Component.m_237115_(kits[i]), b -> { kit = mode; m_232761_(); })
                    .noIcon().tinted(0xFF6FD0DD).quiet(kit != mode));
            kx += w + kg;
        }
        // Reads the old field's text before it is replaced, so the typed stake survives each new
        // layout.
        String restart = stake == null ? "" : stake.m_94155_();
        stake = new EditBox(f_96547_, strip + 4, y + 100, sw - 8, 10, Component.m_237119_());
        stake.m_94182_(false);
        // The filter accepts at most seven digits, so the stake never exceeds 9999999 and
        // Long.parseLong at challenge only ever sees digits.
        stake.m_94199_(7);
        stake.m_94153_(s -> s.matches("\\d{0,7}"));
        stake.m_94144_(restart);
        stake.m_94202_(0xFFE9F1F6);
        stake.m_257771_(Component.m_237115_("pmenu.velvarix.stake_hint").m_130938_(s -> s.m_178520_(0x6C7F91)));
        m_142416_(stake);
        m_142416_(new OceanButton(strip, py + ph - PAD - 18, (sw - 6) / 2, 18, Component.m_237115_("gui.back"),
                b -> { duel = false; m_232761_(); }).noIcon().subtle());
        m_142416_(new OceanButton(strip + (sw - 6) / 2 + 6, py + ph - PAD - 18, sw - (sw - 6) / 2 - 6, 18,
                Component.m_237115_("pmenu.velvarix.challenge"), b -> {
                    // An empty field counts as a zero stake.
                    long coins = stake.m_94155_().isEmpty() ? 0 : Long.parseLong(stake.m_94155_());
                    // Maps the kit index to the duel mode word; index 2 falls through to iron.
                    String mode = kit == 0 ? "own" : kit == 1 ? "leather" : kit == 3 ? "netherite" : kit == 4 ? "spleef" : "iron";
                    // The coin amount is appended only when positive; for example, kit 3 with 500
                    // gives "duel <name> netherite 500".
                    String line = "duel " + targetName + " " + mode + (coins > 0 ? " " + coins : "");
                    // A coin stake has to be confirmed before the challenge is sent.
                    if (coins <= 0) { command(line); return; }
                    // ConfirmScreen gets this screen as parent and runs command(line) only if the
                    // stake is confirmed.
                    ConfirmScreen.ask(this,
                            Component.m_237110_("pmenu.velvarix.stake_confirm",
                                    Units.grouped(coins), targetName),
                            List.of(Component.m_237115_("pmenu.velvarix.stake_confirm_note")),
                            () -> command(line));
                }).noIcon().tinted(0xFFF0737F));
    }

    /**
     * Adds an 18 pixel tall button, tinted with hue, that runs action when clicked.
     */
    private void row(int x, int y, int width, Component label, int hue, Runnable action) {
        m_142416_(new OceanButton(x, y, width, 18, label, b -> action.run()).noIcon().tinted(hue));
    }

    @Override
    public void m_86600_() {
        // Close once the target is gone or out of reach, unless the dialog was opened by name.
        var target = target();
        var mc = Minecraft.m_91087_();
        if (!byName && (target == null || mc.f_91074_ == null
                || target.m_20270_(mc.f_91074_) > REACH))
            m_7379_();
        // Leaves the duel page when out of reach even for dialogs opened by name, so a challenge
        // can only be set up while near.
        if (duel && !near()) { duel = false; m_232761_(); }
        // Calls m_94120_ on the stake field whenever one has been created, including after leaving
        // the duel page.
        if (stake != null) stake.m_94120_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, px, py, pw, ph);
        Logo.crown(g, px + pw / 2, py);
        // The title is drawn on the left and the current page's heading on the right.
        Layout.drawLeft(g, f_96547_, f_96539_, px + PAD, py + 10, pw - PAD * 2, 0xFFE9F1F6);
        Layout.drawRight(g, f_96547_, Component.m_237115_(look ? "pmenu.velvarix.look_head"
                : duel ? "pmenu.velvarix.duel_head" : "pmenu.velvarix.head"), px + pw - PAD, py + 10, pw / 2, 0xFF6C7F91);
        Surface.rule(g, px + PAD, py + 23, pw - PAD * 2);
        // fh runs from below the title rule down to the bottom inset; the well is FIGURE wide.
        int fx = px + PAD, fy = py + 30, fh = ph - 30 - PAD;
        Surface.well(g, fx, fy, FIGURE, fh);
        g.m_280024_(fx + 1, fy + 1, fx + FIGURE - 1, fy + fh - 1, 0x3048B6D6, 0x06000000);
        // Dark strip along the bottom of the figure well, with a line above it and one at the top.
        g.m_280509_(fx + 1, fy + fh - 16, fx + FIGURE - 1, fy + fh - 1, 0x60000000);
        g.m_280509_(fx + 1, fy + fh - 16, fx + FIGURE - 1, fy + fh - 15, Ink.alpha(0xFF6FD0DD, 0.5f));
        g.m_280509_(fx + 1, fy + 1, fx + FIGURE - 1, fy + 2, Ink.alpha(0xFF6FD0DD, 0.8f));
        Player p = target();
        if (p != null) {
            // Limits drawing to the well's inner rectangle until the matching m_280618_ after the
            // figure.
            g.m_280588_(fx + 1, fy + 1, fx + FIGURE - 1, fy + fh - 1);
            // Figure size is half of fh minus 30, clamped to 28..46; for example, fh 108 gives 78
            // / 2 = 39.
            int size = Math.max(28, Math.min(46, (fh - 30) / 2));
            // inGui is set only around this draw and reset in finally, so it cannot stay on if
            // drawing throws.
            IslanderRenderer.inGui = true;
            try {
                // The last two offsets run from the figure's centre to the mouse, so the figure
                // turns toward the cursor.
                InventoryScreen.m_274545_(g, fx + FIGURE / 2, fy + fh - 18, size,
                        fx + FIGURE / 2f - mouseX, fy + 40 - mouseY, p);
            } finally {
                IslanderRenderer.inGui = false;
            }
            g.m_280618_();
        } else {
            // When the target is not loaded, the target's face comes from the player list, or the
            // default skin if the name is not there, and the label says online or offline
            // accordingly.
            var mc = Minecraft.m_91087_();
            PlayerInfo info = mc.m_91403_() == null ? null : mc.m_91403_().m_104938_(targetName);
            ResourceLocation skin = info != null ? info.m_105337_() : DefaultPlayerSkin.m_118626_();
            // The face is at most 86 pixels and shrinks with a short well, centred above the
            // bottom strip.
            int s = Math.min(86, fh - 40);
            PlayerFaceRenderer.m_280354_(g, skin, fx + (FIGURE - s) / 2, fy + (fh - 16 - s) / 2, s);
            Layout.drawCentered(g, f_96547_, Component.m_237115_(info != null ? "pmenu.velvarix.online" : "pmenu.velvarix.offline"),
                    fx + FIGURE / 2, fy + fh - 12, FIGURE - 6, info != null ? 0xFF74D69A : 0xFF6C7F91);
        }
        int x = px + PAD + FIGURE + 8, sw = px + pw - PAD - x;
        // Render y is py + 30 while layout used py + 8, so the well at y + 74 (py + 104) frames
        // the stake field placed at py + 108.
        if (duel) {
            int y = py + 30;
            g.m_280614_(f_96547_, Component.m_237115_("pmenu.velvarix.mode"), x, y + 2, 0xFF9DB0C0, false);
            // The note depends on the kit: spleef at index 4, a fixed kit at 1 to 3, or own at 0.
            Layout.drawWrapped(g, f_96547_, Component.m_237115_(kit == 4 ? "pmenu.velvarix.spleef_note"
                            : kit > 0 ? "pmenu.velvarix.kit_note" : "pmenu.velvarix.own_note"), x, y + 36, sw, 2, 0xFF6C7F91);
            g.m_280614_(f_96547_, Component.m_237115_("pmenu.velvarix.stake"), x, y + 62, 0xFF9DB0C0, false);
            Surface.well(g, x, y + 74, sw, 16);
            // The keyline takes the accent colour when stake.m_93696_() is true and a dimmed grey
            // otherwise.
            Surface.keyline(g, x, y + 74, sw, 16, stake.m_93696_() ? 0xFF6FD0DD : Ink.alpha(0xFF24303F, 0.8f));
            Layout.drawWrapped(g, f_96547_, Component.m_237115_("pmenu.velvarix.stake_note"), x, y + 96, sw, 3, 0xFF6C7F91);
        }
        // Widgets are drawn last, over the panel and the figure.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
