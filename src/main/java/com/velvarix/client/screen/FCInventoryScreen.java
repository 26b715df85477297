package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.BackpackScreens;
import com.velvarix.client.ClientAppearances;
import com.velvarix.client.ClientLoadouts;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.ClientRanks;
import com.velvarix.client.InventorySkin;
import com.velvarix.client.render.HatOverHelmet;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.Discount;
import com.velvarix.inventory.BackpackSlot;
import com.velvarix.inventory.Backpacks;
import com.velvarix.inventory.LockedSlot;
import com.velvarix.inventory.TankSlot;
import com.velvarix.item.Tanks;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SOpenCargo;
import com.velvarix.net.c2s.C2SOpenPouch;
import com.velvarix.registry.FCItems;
import com.velvarix.social.Rank;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The player inventory, rebuilt: a preview figure of the worn appearance, a card with rank, pass status and
 *  fishing stats, a strip of side buttons, and no crafting grid. */
@OnlyIn(Dist.CLIENT)
public class FCInventoryScreen extends InventoryScreen {

    /** Bare player body size in blocks, and texture pixels per block. */
    private static final float BARE_WIDE = 0.95F, BARE_TALL = 1.86F, PX_PER_BLOCK = 16F;
    /** Largest figure scale. */
    private static final int MAX_SCALE = 60;
    /** Share of the wingspan counted when fitting the figure. */
    private static final float WINGS_SHOWN = 0.6F;
    private static final int MARGIN = 1;
    private static final int OFFHAND_SLOT = 45;
    private OceanButton pouch;
    private OceanButton lockers;
    private OceanButton hold;
    private OceanButton armorEye;

    public FCInventoryScreen(Player player) {
        super(player);
        f_97727_ += 0;
        // The extra 48 pixels of width make room for the info card; the height is left as
        // vanilla's.
        f_97726_ += 48;
    }

    /** A main inventory or hotbar slot moved down into the reworked panel. */
    private static final class Lowered extends LockedSlot {
        Lowered(Slot old, Player owner) {
            // Moved 24 pixels right and kept at the same height, which lines the slot up with the
            // panel made 48 pixels wider.
            super(owner, old.f_40218_, old.m_150661_(), old.f_40220_ + 24, old.f_40221_ + 0);
            this.f_40219_ = old.f_40219_;        // keep the menu index
        }
    }

    private final List<OceanButton> armorRows = new ArrayList<>();
    /** Whether the armor-visibility rows are shown; kept across screen openings. */
    private static boolean armorOpen;

    /** Side strip button size. */
    private static final int STRIP_W = 16;
    private static final int STRIP_H = 15;

    /** Width the side strip needs, or 0 when no strip button shows. */
    public int stripRoom() {
        for (OceanButton b : new OceanButton[]{pouch, hold, lockers, armorEye}) {
            // 20 is the 16-pixel button plus the 3-pixel gap used in layoutStrip, with a pixel to
            // spare.
            if (b != null && b.f_93624_) return 20;
        }
        return 0;
    }

    /** Armor pieces as hide bits, index-aligned with {@link #ARMOR_KEYS}; the last entry covers every piece. */
    private static final int[] ARMOR_BITS = {8, 4, 2, 1, 15};
    private static final String[] ARMOR_KEYS = {"head", "chest", "legs", "boots", "all"};

    /** Height of an armor-visibility row. */
    private static final int CARD_BUTTON_H = 14;

    private void buildArmorRows() {
        // Removing the old rows before clearing the list keeps buttons from a previous init from
        // staying live and clickable underneath the new ones.
        armorRows.forEach(this::m_169411_);      // the screen rebuilds on resize; old buttons must leave the tree
        armorRows.clear();
        final int w = 112, h = CARD_BUTTON_H;
        // The rows sit left of the panel; the max with 2 keeps them on screen when the panel is
        // close to the left edge.
        int x = Math.max(2, f_97735_ - w - 28);
        int y = f_97736_ + 4;
        // The loop runs one step past the last key on purpose: rows 0 to 4 follow ARMOR_KEYS and
        // ARMOR_BITS, and row 5 is the everyone toggle.
        for (int i = 0; i <= ARMOR_KEYS.length; i++) {
            // index-aligned with ARMOR_KEYS; ARMOR_KEYS.length is the everyone row
            final int row = i;
            var b = new OceanButton(x, y + i * (h + 2), w, h, armorLabel(row),
                    b2 -> {
                        if (row < ARMOR_BITS.length) HatOverHelmet.toggle(ARMOR_BITS[row]);
                        else HatOverHelmet.setEveryone(!HatOverHelmet.everyone());
                        // Every label is rebuilt, not only this one, because the everyone row and
                        // the per-piece rows read the same shared hide state.
                        for (int k = 0; k < armorRows.size(); k++) armorRows.get(k).m_93666_(armorLabel(k));
                    })
                    .noIcon().subtle();
            b.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(Component.m_237115_(
                    row < ARMOR_KEYS.length ? "inventory.velvarix.armor_look.hint"
                            : "inventory.velvarix.armor_look.everyone_hint")));
            // Visibility follows the static flag, so rows built after a resize or a reopen keep
            // whatever the eye button last chose.
            b.f_93624_ = armorOpen;
            armorRows.add(m_142416_(b));
        }
    }

    /** Row label: hidden pieces in red, shown in green; the last row toggles hiding for everyone. */
    private static net.minecraft.network.chat.Component armorLabel(int i) {
        if (i >= ARMOR_KEYS.length) {
            return net.minecraft.network.chat.Component.m_237115_(HatOverHelmet.everyone()
                    ? "inventory.velvarix.armor_look.everyone_off"
                    : "inventory.velvarix.armor_look.everyone_on");
        }
        int mine = HatOverHelmet.mine();
        // A piece counts as hidden only when all of its bits are set; for "all", a mask of 11
        // (head, legs, boots) still reads shown because chest is missing.
        boolean hidden = (mine & ARMOR_BITS[i]) == ARMOR_BITS[i];
        return net.minecraft.network.chat.Component.m_237110_(
                "inventory.velvarix.armor_look." + ARMOR_KEYS[i],
                net.minecraft.network.chat.Component.m_237115_(hidden
                        ? "inventory.velvarix.armor_look.hidden"
                        : "inventory.velvarix.armor_look.shown").m_130940_(hidden
                        ? net.minecraft.ChatFormatting.RED : net.minecraft.ChatFormatting.GREEN));
    }

    /** Stacks the visible strip buttons in a column right of the panel, in a fixed order. */
    private void layoutStrip() {
        int y = f_97736_ + 4;
        for (OceanButton b : new OceanButton[]{pouch, hold, lockers, armorEye}) {
            if (b == null || !b.f_93624_) continue;
            b.m_252865_(f_97735_ + f_97726_ + 3);
            b.m_253211_(y);
            y += STRIP_H + 2;
        }
    }

    /** No title labels; the card is drawn in m_7286_. */
    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
    }

    // Clicks on the hidden crafting slots (result and grid) are ignored.
    @Override
    protected void m_6597_(Slot slot, int slotId, int button, ClickType type) {
        // Indices 0 to 4 are the crafting result and grid, parked offscreen in init; returning
        // early keeps a stray click from taking or placing items in them.
        if (slotId >= 0 && slotId <= 4) return;
        super.m_6597_(slot, slotId, button, type);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Side strip: pouch, ship cargo, realm lockers and the armor-visibility toggle.
        pouch = new OceanButton(0, 0, STRIP_W, STRIP_H, Component.m_237119_(),
                b -> FCNetwork.toServer(new C2SOpenPouch()))
                .noIcon().tinted(0xFFF2C75C);
        pouch.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(Component.m_237115_("inventory.velvarix.pouch_open")));
        pouch.f_93624_ = BackpackScreens.wearsLarge();
        m_142416_(pouch);

        if (ClientProgress.get().ship().hasShip()) {
            hold = new OceanButton(0, 0, STRIP_W, STRIP_H, Component.m_237119_(),
                    b -> FCNetwork.toServer(new C2SOpenCargo()))
                    .noIcon().tinted(0xFF6FD0DD);
            hold.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(Component.m_237115_("inventory.velvarix.cargo_open")));
            m_142416_(hold);
        }
        lockers = new OceanButton(0, 0, STRIP_W, STRIP_H, Component.m_237119_(),
                b -> f_96541_.m_91152_(new RealmInventoryScreen(this)))
                .noIcon().tinted(0xFF74D69A);
        lockers.f_93624_ = true;
        m_142416_(lockers);
        armorEye = new OceanButton(0, 0, STRIP_W, STRIP_H, Component.m_237113_("\u25d0"),
                b -> { armorOpen = !armorOpen; armorRows.forEach(r -> r.f_93624_ = armorOpen); })
                .noIcon().tinted(0xFF6FD0DD);
        armorEye.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(Component.m_237115_("inventory.velvarix.armor_look.button")));
        armorEye.f_93624_ = true;
        m_142416_(armorEye);
        layoutStrip();
        buildArmorRows();

        // Realm inventory button under the panel; it names pending prizes when there are any.
        int bw = Math.min(f_97726_, 150);
        int by = Math.min(this.f_96544_ - 18, f_97736_ + f_97727_ + 3);
        m_142416_(new OceanButton(f_97735_ + (f_97726_ - bw) / 2, by, bw, 15,
                ClientLoadouts.crateCount() > 0
                        ? Component.m_237110_("inventory.velvarix.realm_open_prizes", ClientLoadouts.crateCount())
                        : Component.m_237115_("inventory.velvarix.realm_open"),
                b -> f_96541_.m_91152_(ClientLoadouts.crateCount() > 0
                        ? RealmInventoryScreen.prizes(this)
                        : new RealmInventoryScreen(this))).noIcon().tinted(0xFFF2C75C));

        // Move the vanilla slots onto the reworked layout.
        for (int i = 0; i < this.f_97732_.f_38839_.size(); i++) {
            // The crafting result and grid live at menu indices 0 to 4, the armor at 5 to 8, the
            // main inventory and hotbar at 9 to 44 and the off-hand at 45; the branches below rely
            // on that split.
            Slot old = this.f_97732_.f_38839_.get(i);
            // Each replacement copies the old menu index into f_40219_, because clicks and slot
            // lookups address slots by that index rather than by list position.
            if (old.f_40219_ == OFFHAND_SLOT) {
                // Off-hand, with vanilla's empty shield sprite.
                Slot hand = new Slot(old.f_40218_, old.m_150661_(),
                        InventorySkin.offhandX(), 62) {
                    @Override public Pair<ResourceLocation, ResourceLocation> m_7543_() {
                        return Pair.of(InventoryMenu.f_39692_, InventoryMenu.f_39697_);
                    }
                };
                hand.f_40219_ = old.f_40219_;
                this.f_97732_.f_38839_.set(i, hand);
            } else if (old.f_40219_ >= 9 && old.f_40219_ <= 44) {
                // Main inventory and hotbar.
                if (old instanceof Lowered) continue;   // already moved on an earlier init
                this.f_97732_.f_38839_.set(i, new Lowered(old, this.f_96541_.f_91074_));
            } else if (old instanceof BackpackSlot bag) {
                BackpackSlot placed = new BackpackSlot(bag.f_40218_, bag.owner(),
                        InventorySkin.offhandX(), 44);
                placed.f_40219_ = old.f_40219_;
                this.f_97732_.f_38839_.set(i, placed);
            } else if (old instanceof TankSlot gas) {
                TankSlot placed = new TankSlot(gas.f_40218_, gas.owner(), InventorySkin.offhandX(), 26);
                placed.f_40219_ = old.f_40219_;
                this.f_97732_.f_38839_.set(i, placed);
            } else if (old.f_40219_ <= 4) {
                // Crafting result and grid: parked offscreen and disabled.
                Slot gone = new Slot(old.f_40218_, old.m_150661_(), -20000, -20000) {
                    @Override public boolean m_6659_() { return false; }
                };
                gone.f_40219_ = old.f_40219_;
                this.f_97732_.f_38839_.set(i, gone);
            }
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Re-read every frame so the pouch button appears or hides as soon as a large backpack is
        // put on or taken off, without a rebuild.
        if (pouch != null) pouch.f_93624_ = BackpackScreens.wearsLarge();
        figure(g, mouseX, mouseY);
        card(g);
        backpackHint(g);
        tankHint(g);
    }

    /** Ghost tank over the empty tank slot, tinted by whether the worn chest piece can hold one. */
    private void tankHint(GuiGraphics g) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        if (!Tanks.worn(f_96541_.f_91074_).m_41619_()) return;
        boolean ready = Tanks.holds(f_96541_.f_91074_.m_6844_(EquipmentSlot.CHEST));
        int x = f_97735_ + InventorySkin.offhandX(), y = f_97736_ + 26;
        g.m_280480_(new ItemStack(FCItems.OXYGEN_TANK.get()), x, y);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 200);
        // Pushed to z 200 so the shade covers the ghost tank item; it is lighter when the chest
        // piece can take a tank and darker when it cannot.
        g.m_280509_(x, y, x + 16, y + 16, ready ? 0xA8101A24 : 0xD0101A24);
        g.m_280168_().m_85849_();
    }

    /** Faint bag glyph over the empty backpack slot. */
    private void backpackHint(GuiGraphics g) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        if (!Backpacks.worn(f_96541_.f_91074_).m_41619_()) return;
        int x = f_97735_ + InventorySkin.offhandX() + 3, y = f_97736_ + 44 + 2;
        int ink = 0x55B9C3CC;
        g.m_280509_(x + 3, y, x + 7, y + 2, ink);       // buckle
        g.m_280509_(x + 1, y + 2, x + 9, y + 12, ink);   // satchel body
        g.m_280509_(x + 2, y + 5, x + 8, y + 6, 0x33000000); // seam
        g.m_280509_(x + 3, y + 7, x + 7, y + 10, 0x22000000); // flap
    }

    /** The info card: rank, a tester, discount or pass line, and fishing stats. */
    private void card(GuiGraphics g) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        int x = f_97735_ + InventorySkin.infoX() + 4, w = InventorySkin.infoW() - 8, y = f_97736_ + 6 + 5;
        PlayerProgress p = ClientProgress.get();
        var ranks = ClientRanks.get(f_96541_.f_91074_.m_20148_());
        // The FISHPASS rank is shown as a plain player name, and counted as the pass further down,
        // so a pass holder never sees the pass as a rank.
        var rank = ranks.rank() == Rank.FISHPASS ? Rank.PLAYER : ranks.rank();
        boolean pass = ranks.pass() || ranks.rank() == Rank.FISHPASS;   // the FISHPASS rank counts as holding the pass

        // Rank in its own colour; plain players get the default.
        Integer tc = rank.colour().m_126665_();
        int rankColour = rank == Rank.PLAYER || tc == null ? 0x9DB0C0 : tc;
        Layout.drawLeft(g, f_96547_, rankName(rank), x, y, w, rankColour);
        y += 11;
        // Only one status line is drawn, in order of precedence: tester money, then an active
        // discount, then the pass; the row is kept empty when none applies.
        if (p.tester()) {
            Layout.drawLeft(g, f_96547_, Component.m_237115_("inventory.velvarix.test_money"), x, y, w, 0xF2C75C);
        } else if (Discount.percent(p) > 0) {
            Layout.drawLeft(g, f_96547_, Component.m_237110_("inventory.velvarix.discount",
                    Discount.percent(p), leftText(p)), x, y, w, 0x7FB8FF);
        } else if (pass) {
            Layout.drawLeft(g, f_96547_, Component.m_237115_("rank.velvarix.fishpass"), x, y, w, 0xF2C75C);
        }
        y += 11;
        g.m_280509_(x, y, x + w, y + 1, 0x33243040);   // divider
        y += 4;
        y = stat(g, Component.m_237115_("inventory.velvarix.stat_catch"),
                Component.m_237113_(compact(p.totalCatches())), x, y, w);
        stat(g, Component.m_237115_("inventory.velvarix.stat_species"),
                Component.m_237113_(p.uniqueSpecies() + "/" + VelvaRixData.allSpecies().size()), x, y, w);
    }

    /** Label and value on one row when they fit, otherwise the value goes right-aligned on a second line.
     *  @return the y for whatever sits below the value. */
    private int stat(GuiGraphics g, Component label, Component value, int x, int y, int w) {
        // 6 is the minimum gap between label and value; when they do not fit, the value moves down
        // 10 pixels and the row takes 21 in place of 11.
        if (f_96547_.m_92852_(label) + 6 + f_96547_.m_92852_(value) <= w) {
            Layout.row(g, f_96547_, label, value, x, y, w, 0x9DB0C0, 0xE9F1F6);
            return y + 11;
        }
        Layout.drawLeft(g, f_96547_, label, x, y, w, 0x9DB0C0);
        Layout.drawRight(g, f_96547_, value, x + w, y + 10, w, 0xE9F1F6);
        return y + 10 + 11;
    }

    /** Remaining discount time in days, hours or minutes, at least one minute. */
    private static String leftText(PlayerProgress p) {
        // Integer division floors, so 90 minutes reads as 1 hour and 3000 as 2 days; the floor of
        // one minute keeps an almost-expired discount from showing 0.
        long minutes = Math.max(1, Discount.left(p) / 60_000L);
        if (minutes >= 1440) return (minutes / 1440) + " д";
        if (minutes >= 60)   return (minutes / 60) + " ч";
        return minutes + " мин";
    }

    /** Plain players show the generic rank label. */
    private static Component rankName(Rank r) {
        return Component.m_237115_(r == Rank.PLAYER ? "gui.velvarix.rank" : r.translationKey());
    }

    /** Exact below ten thousand, abbreviated above. */
    private static String compact(long n) {
        return n < 10_000 ? Long.toString(n) : Units.compact(n).getString();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Forced visible every frame, and the strip laid out again before drawing, so a change in
        // which buttons show never leaves a gap in the column.
        if (lockers != null) lockers.f_93624_ = true;
        layoutStrip();
        super.m_88315_(g, mouseX, mouseY, partialTick);
        stripIcon(g, pouch, Items.f_42454_);
        stripIcon(g, hold, Items.f_42768_);
        stripIcon(g, lockers, Items.f_42108_);
        cardTooltip(g, mouseX, mouseY);
        if (lockers != null && lockers.f_93624_ && lockers.m_274382_()) lockerTooltip(g, mouseX, mouseY);
        tankTooltip(g, mouseX, mouseY);
        emptySlotTooltip(g, mouseX, mouseY, 44, Backpacks.worn(f_96541_.f_91074_).m_41619_(), "inventory.velvarix.backpack_slot");
        emptySlotTooltip(g, mouseX, mouseY, 62, f_96541_.f_91074_.m_21206_().m_41619_(), "inventory.velvarix.offhand_slot");
    }

    /** Small item icon drawn over a visible strip button. */
    private static void stripIcon(GuiGraphics g, OceanButton b, Item item) {
        if (b == null || !b.f_93624_) return;
        g.m_280168_().m_85836_();
        // Moved to z 200 so the icon draws over the button, and scaled to 0.75 so a 16-pixel item
        // fits the 16x15 button.
        g.m_280168_().m_252880_(b.m_252754_() + 2F, b.m_252907_() + 1.5F, 200);
        g.m_280168_().m_85841_(0.75F, 0.75F, 1F);
        g.m_280480_(new ItemStack(item), 0, 0);
        g.m_280168_().m_85849_();
    }

    /** Name and hint for an empty side slot, while nothing is carried on the cursor. */
    private void emptySlotTooltip(GuiGraphics g, int mouseX, int mouseY, int slotY, boolean empty, String key) {
        if (!empty || f_96541_ == null || f_96541_.f_91074_ == null
                || !f_97732_.m_142621_().m_41619_()) return;
        int x = f_97735_ + InventorySkin.offhandX(), y = f_97736_ + slotY;
        if (mouseX < x || mouseX >= x + 16 || mouseY < y || mouseY >= y + 16) return;
        g.m_280666_(f_96547_, List.of(
                Component.m_237115_(key).m_130940_(ChatFormatting.AQUA),
                Component.m_237115_(key + ".hint").m_130940_(ChatFormatting.GRAY)), mouseX, mouseY);
    }

    /** Hover text for the empty tank slot: whether the worn chest piece can take a tank. */
    private void tankTooltip(GuiGraphics g, int mouseX, int mouseY) {
        if (f_96541_ == null || f_96541_.f_91074_ == null
                || !f_97732_.m_142621_().m_41619_()) return;
        if (!Tanks.worn(f_96541_.f_91074_).m_41619_()) return;
        int x = f_97735_ + InventorySkin.offhandX(), y = f_97736_ + 26;
        if (mouseX < x || mouseX >= x + 16 || mouseY < y || mouseY >= y + 16) return;
        boolean ready = Tanks.holds(f_96541_.f_91074_.m_6844_(EquipmentSlot.CHEST));
        g.m_280666_(f_96547_, List.of(
                Component.m_237115_("inventory.velvarix.tank_slot").m_130940_(ChatFormatting.AQUA),
                Component.m_237115_(ready ? "inventory.velvarix.tank_slot.ready"
                        : "inventory.velvarix.tank_slot.need_suit").m_130940_(ChatFormatting.GRAY)), mouseX, mouseY);
    }

    /** Names the other realm's inventory that the lockers button opens. */
    private void lockerTooltip(GuiGraphics g, int mouseX, int mouseY) {
        var other = ClientLoadouts.other();
        g.m_280666_(f_96547_, java.util.List.of(
                Component.m_237110_("inventory.velvarix.realm_button",
                        Component.m_237115_(other.translationKey() + ".inventory"))
                        .m_130940_(net.minecraft.ChatFormatting.WHITE),
                Component.m_237115_("inventory.velvarix.realm_button_hint")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY)), mouseX, mouseY);
    }

    /** Full card details on hover. */
    private void cardTooltip(GuiGraphics g, int mouseX, int mouseY) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        int x = f_97735_ + InventorySkin.infoX(), y = f_97736_ + 6, w = InventorySkin.infoW(),
                h = 74 - 4 - CARD_BUTTON_H - 2;
        if (mouseX < x || mouseX >= x + w || mouseY < y || mouseY >= y + h) return;
        PlayerProgress p = ClientProgress.get();
        var ranks = ClientRanks.get(f_96541_.f_91074_.m_20148_());
        var rank = ranks.rank() == Rank.FISHPASS ? Rank.PLAYER : ranks.rank();
        boolean pass = ranks.pass() || ranks.rank() == Rank.FISHPASS;
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(Component.m_237113_(f_96541_.f_91074_.m_36316_().getName()).m_130940_(net.minecraft.ChatFormatting.WHITE));
        lines.add(rankName(rank).m_6881_().m_130940_(net.minecraft.ChatFormatting.GRAY));
        lines.add(Component.m_237115_(pass ? "rank.velvarix.fishpass" : "inventory.velvarix.pass_none")
                .m_130940_(pass ? net.minecraft.ChatFormatting.GOLD : net.minecraft.ChatFormatting.DARK_GRAY));
        if (Discount.percent(p) > 0) {
            lines.add(Component.m_237110_("inventory.velvarix.discount_tip", Discount.percent(p), leftText(p))
                    .m_130940_(net.minecraft.ChatFormatting.BLUE));
        }
        if (p.tester()) {
            lines.add(Component.m_237115_("inventory.velvarix.test_money_tip").m_130940_(net.minecraft.ChatFormatting.GOLD));
        }
        lines.add(Component.m_237110_("inventory.velvarix.catches", p.totalCatches()));
        lines.add(Component.m_237110_("inventory.velvarix.species", p.uniqueSpecies(), VelvaRixData.allSpecies().size()));
        g.m_280666_(f_96547_, lines, mouseX, mouseY);
    }

    /** The player figure, scaled to fit its well with worn wings and hat, following the mouse. */
    private void figure(GuiGraphics g, int mouseX, int mouseY) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        int x = f_97735_ + 30, y = f_97736_ + 6,
                w = InventorySkin.figureW() - 18 - 6, h = 74;
        Silhouette shape = silhouette();
        // Only 60% of the wingspan is counted, since the wings spread partly behind and beyond the
        // figure, and the bare body width is the floor.
        float wide = Math.max(BARE_WIDE, shape.wide() * WINGS_SHOWN);
        // The 0.6 taken off the height fit leaves headroom; with no wings or hat, 72 / 1.94 gives
        // about 37.1, minus 0.6 leaves 36.5, then floored to a scale of 36.
        float fit = Math.min((w - 2) / wide, ((h - 2) / shape.tall()) - 0.6F);
        // The scale is held between 6 and 60, so very large wings shrink the figure but never make
        // it vanish.
        int scale = Math.max(6, Math.min(MAX_SCALE, (int) Math.floor(fit)));
        int x0 = x + w / 2;
        // Feet centred with the figure, kept inside the well.
        int tall = Math.round(shape.tall() * scale);
        // The feet start so the figure is centred vertically, are then capped 3 pixels above the
        // well floor, and finally raised far enough that the head stays 2 pixels below the top;
        // the last clamp wins when the two conflict.
        int feet = y + (h + tall) / 2;
        feet = Math.min(feet, y + h - 3);
        feet = Math.max(feet, y + tall + 2);
        // Eye height for the mouse-follow angle.
        int eye = feet - Math.round(scale * 1.62F);
        g.m_280588_(x + MARGIN, y + MARGIN, x + InventorySkin.figureW() - MARGIN, y + h - MARGIN);
        // Raised in z above the panel.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        com.velvarix.client.render.IslanderRenderer.inGui = true;
        // The finally block resets the renderer flag even when rendering throws, so world
        // rendering never keeps the GUI mode.
        try {
            InventoryScreen.m_274545_(g, x0, feet, scale, x0 - mouseX, eye - mouseY, f_96541_.f_91074_);
        } finally {
            com.velvarix.client.render.IslanderRenderer.inGui = false;
        }
        g.m_280168_().m_85849_();
        g.m_280618_();
    }

    /** Figure bounds in blocks. */
    private record Silhouette(float wide, float tall) {}

    /** The bare body, taller with a hat, wider and taller with textured wings. */
    private Silhouette silhouette() {
        float head = hatWorn() ? 0.38F : 0f;
        var art = wings();
        if (art == null) return new Silhouette(BARE_WIDE, BARE_TALL + head + 0.08F);
        // Wings reach sideways in texture pixels on each side; the 4 pixels added give the body
        // width between them, all converted to blocks at 16 pixels a block.
        float wide = Math.max(BARE_WIDE, (art.reach() * 2 + 4) / PX_PER_BLOCK);
        // The 0.08 added at the end is headroom kept on both paths, with or without wings.
        float tall = Math.max(BARE_TALL + head, 0.93F + art.rise() / PX_PER_BLOCK + 0.6F) + 0.08F;
        return new Silhouette(wide, tall);
    }

    private boolean hatWorn() {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return false;
        var a = ClientAppearances.get(f_96541_.f_91074_.m_20148_());
        return a != null && a.worn(com.velvarix.cosmetic.CosmeticSlot.HAT) != null;
    }

    /** Art of the worn wings when they are textured, otherwise null. */
    private com.velvarix.cosmetic.WingArt wings() {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return null;
        var a = ClientAppearances.get(f_96541_.f_91074_.m_20148_());
        if (a == null) return null;
        String id = a.worn(com.velvarix.cosmetic.CosmeticSlot.WINGS);
        if (id == null) return null;
        var def = com.velvarix.cosmetic.Catalogue.get(id);
        return def != null && def.textured() ? def.art() : null;
    }
}
