package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientCompany;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.ShipEntity;
import com.velvarix.fish.Rarity;
import com.velvarix.location.FishingLocation;
import com.velvarix.menu.ShipyardMenu;
import com.velvarix.net.s2c.S2CCompany;
import com.velvarix.registry.FCEntities;
import com.velvarix.ship.ShipUpgrade;
import com.velvarix.social.ClanShip;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * The ship, seen from outside, turning on a small stage of sea and sky.
 *
 * Two subjects share the one stage:
 *
 *   • OWN — your vessel, with a track per upgrade beside it and, at a
 *     shipyard, the buttons to buy the next tier.
 *
 *   • CLAN — the company's ship, its tier, bonus and coffers, and for those
 *     who manage the company the button to build or upgrade it.
 *
 * Any tier from the first to the last can be browsed to; tiers not yet owned
 * are shown behind a lock.
 */
@OnlyIn(Dist.CLIENT)
public class ShipViewScreen extends net.minecraft.client.gui.screens.Screen {

    public enum Mode { OWN, CLAN }

    private final Screen parent;
    private Mode mode;
    /** The tier shown in detail; -1 stands for "follow what you own". */
    private int browse = -1;

    private int panelX, panelY, panelW, panelH;
    private int viewX, viewY, viewW, viewH, infoX, infoW;

    private ShipEntity model;
    private static final int MAX_HULL = 10;
    private static final float SPIN = 18f;
    private final long opened = Util.m_137550_();

    public ShipViewScreen(Screen parent, Mode mode) {
        super(Component.m_237115_(mode == Mode.CLAN
                ? "shipview.velvarix.title_clan" : "shipview.velvarix.title"));
        this.parent = parent;
        this.mode = mode;
    }

    // ---- the ship being shown ------------------------------------------------

    /** The menu the upgrade buttons act through, if the player is at one. */
    private ShipyardMenu shipyard() {
        // Null unless the player's open container is a shipyard. Upgrade buttons stay inert
        // without one.
        return f_96541_ != null && f_96541_.f_91074_ != null
                && f_96541_.f_91074_.f_36096_ instanceof ShipyardMenu m ? m : null;
    }

    /** The company, if this browser has one. */
    private static S2CCompany clan() {
        S2CCompany c = ClientCompany.get();
        // A company the player is not enrolled in counts the same as having none.
        return c == null || !c.enrolled ? null : c;
    }

    // ---- layout --------------------------------------------------------------

    private static final int PAD = 10;

    @Override
    protected void m_7856_() {
        panelW = Math.min(f_96543_ - 16, 640);
        // Tall enough to fit every upgrade track.
        panelH = Math.min(f_96544_ - 40, Math.max(340, contentHeight() + 20 + 22));
        panelX = (f_96543_ - panelW) / 2;
        // Centred in the space under the logo, not the whole screen.
        panelY = Logo.fitTop(f_96544_, panelH);
        viewX = panelX + PAD;
        viewY = panelY + PAD + 22;
        viewW = Math.round(panelW * 0.52f);
        viewH = panelY + panelH - PAD - viewY;
        infoX = viewX + viewW + PAD;
        infoW = panelX + panelW - PAD - infoX;
        rebuild();
    }

    private void rebuild() {
        m_169413_();

        int doneW = 54;
        m_142416_(new OceanButton(panelX + panelW - PAD - doneW, panelY + PAD - 2,
                doneW, 16, Component.m_237115_("gui.done"), b -> m_7379_()).subtle());

        // The tabs. A player with no company has only one to look at.
        int tx = panelX + panelW - PAD - doneW - 6;
        for (Mode m : new Mode[]{Mode.CLAN, Mode.OWN}) {
            Component label = Component.m_237115_(m == Mode.CLAN
                    ? "shipview.velvarix.tab_clan" : "shipview.velvarix.tab_own");
            int w = f_96547_.m_92852_(label) + 20;
            tx -= w;
            OceanButton tab = new OceanButton(tx, panelY + PAD - 2, w, 16, label, b -> {
                // Changing tab drops any browsed tier, so the new subject opens on the tier it
                // owns.
                mode = m; browse = -1; rebuild();
            }).subtle();
            // The tab already open is disabled. The clan tab only works while clan() reports an
            // enrolled company.
            tab.f_93623_ = mode != m && (m == Mode.OWN || clan() != null);
            m_142416_(tab);
            tx -= 4;
        }

        // Browsing through the hulls.
        int bw = 16;
        OceanButton prev = new OceanButton(viewX + viewW - 4 - bw * 2 - 4, viewY + 3, bw, 15,
                Component.m_237113_("‹"), b -> { browse = Math.max(minTier(), shownTier() - 1); rebuild(); })
                .noIcon().subtle();
        // Browsing is clamped to minTier..maxTier. These flags disable an arrow at either end.
        prev.f_93623_ = shownTier() > minTier();
        m_142416_(prev);
        OceanButton next = new OceanButton(viewX + viewW - 4 - bw, viewY + 3, bw, 15,
                Component.m_237113_("›"), b -> { browse = Math.min(maxTier(), shownTier() + 1); rebuild(); })
                .noIcon().subtle();
        next.f_93623_ = shownTier() < maxTier();
        m_142416_(next);

        if (mode == Mode.OWN) buildOwn(); else buildClan();
    }

    // ---- what we are showing -------------------------------------------------

    /** The tier you actually own, for whichever building this is. */
    private int ownedTier() {
        if (mode == Mode.CLAN) {
            S2CCompany c = clan(); return c == null ? 0 : c.shipTier;
        }
        return ClientProgress.get().ship().tier(ShipUpgrade.HULL);
    }

    /** The lowest tier that can be browsed to. */
    private int minTier() { return 1; }

    private int maxTier() { return mode == Mode.CLAN ? 5 : ShipUpgrade.HULL.maxTier(); }

    /** The tier in view — the detail panel describes this one. */
    private int shownTier() { return browse < 0 ? ownedTier() : browse; }

    /** True when the tier in view is still an upgrade you must buy to sail. */
    private boolean shownLocked() { return shownTier() > ownedTier(); }

    /** The hull actually drawn for what's shown. */
    private int shownHull() {
        // Clan tiers are mapped to a hull class through ClanShip. Own tiers are hull classes
        // directly.
        return mode == Mode.CLAN ? ClanShip.hull(shownTier()) : shownTier();
    }

    /** The rigging drawn for what's shown. */
    private int shownRigging() {
        // Rigging is kept at 1 or more, so a zero result still draws one mast.
        return mode == Mode.CLAN ? Math.max(1, ClanShip.rigging(shownTier())) : currentRigging();
    }

    private int currentHull() {
        if (mode == Mode.CLAN) { S2CCompany c = clan(); return c == null ? 0 : ClanShip.hull(c.shipTier); }
        return ClientProgress.get().ship().tier(ShipUpgrade.HULL);
    }

    private int currentRigging() {
        if (mode == Mode.CLAN) { S2CCompany c = clan(); return c == null ? 1 : Math.max(1, ClanShip.rigging(c.shipTier)); }
        return Math.max(1, ClientProgress.get().ship().tier(ShipUpgrade.SPEED));
    }

    private int nextHull() {
        if (mode == Mode.CLAN) { S2CCompany c = clan(); return c == null ? 0 : ClanShip.hull(Math.min(5, c.shipTier + 1)); }
        return Math.min(ShipUpgrade.HULL.maxTier(), currentHull() + 1);
    }

    private int nextRigging() {
        if (mode == Mode.CLAN) { S2CCompany c = clan(); return c == null ? 1 : Math.max(1, ClanShip.rigging(Math.min(5, c.shipTier + 1))); }
        // For your own ship the next hull keeps the current rigging, because rigging is bought
        // separately as SPEED.
        return currentRigging();
    }

    /** The model the stage draws, dressed as the tier in view. */
    private ShipEntity model() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;
        // The preview entity belongs to a level. It is rebuilt after a level change so it never
        // holds a stale one.
        if (model == null || model.m_9236_() != mc.f_91073_)
            model = new ShipEntity(FCEntities.SHIP.get(), mc.f_91073_);
        int hull = shownHull(), rigging = shownRigging();
        UUID owner = mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
        // The owner is only passed for the clan ship. Your own vessel is previewed without one.
        model.dressForPreview(hull, rigging, mode == Mode.CLAN ? owner : null);
        // The tick count is copied from the player so that animated parts of the model move in
        // step with the world.
        if (mc.f_91074_ != null) model.f_19797_ = mc.f_91074_.f_19797_;
        return model;
    }

    // ---- the upgrade buttons -------------------------------------------------

    private final List<OceanButton> upgradeButtons = new ArrayList<>();

    private void buildOwn() {
        upgradeButtons.clear();
        PlayerProgress p = ClientProgress.get();
        ShipyardMenu yard = shipyard();

        int y = viewY + 30;
        for (ShipUpgrade u : ShipUpgrade.values()) {
            int tier = p.ship().tier(u);
            int h = trackHeight(p, u);
            if (tier < u.maxTier()) {
                long cost = ShipyardMenu.discountedCost(p, u, tier);
                Component label = yard != null
                        ? Component.m_237110_("shipview.velvarix.upgrade", Units.grouped(cost))
                        : Component.m_237115_("shipview.velvarix.at_yard");
                int bw = Math.min(infoW - 12, f_96547_.m_92852_(label) + 16);
                // The one-slot array lets the click handler reach its own button, which does not
                // exist yet while the lambda is written.
                OceanButton[] self = new OceanButton[1];
                self[0] = new OceanButton(infoX + infoW - bw - 6,
                        y + h - 21, bw, 16, label, btn -> {
                    ShipyardMenu m = shipyard();
                    if (m == null) return;
                    PlayerProgress now = ClientProgress.get();
                    // The price is read again at click time from current progress. The cost
                    // captured when the button was built may be stale.
                    int at = now.ship().tier(u);
                    long price = ShipyardMenu.discountedCost(now, u, at);
                    if (now.coins() < price) { self[0].refuseCoins(price - now.coins()); return; }
                    // Button ids start at 1 for the first upgrade and follow the enum order of
                    // ShipUpgrade. Reordering the enum changes which upgrade the server is asked
                    // for.
                    f_96541_.f_91072_.m_105208_(m.f_38840_, 1 + u.ordinal());
                }).noIcon().tinted(yard != null ? 0xFFF2C75C : 0xFF6C7F91);
                self[0].f_93623_ = yard != null;
                upgradeButtons.add(m_142416_(self[0]));
            }
            y += h + 4;
        }
    }

    /** Every line a track wants, in the order it is drawn — wrapped or not. */
    private List<Component> trackLines(PlayerProgress p, ShipUpgrade u) {
        int tier = p.ship().tier(u);
        List<Component> lines = new ArrayList<>();
        lines.add(now(u, tier));
        // A maxed upgrade shows only its current state and a maxed note, with no next tier.
        if (tier >= u.maxTier()) { lines.add(Component.m_237115_("shipview.velvarix.maxed")); return lines; }
        lines.add(next(u, tier + 1));
        if (u == ShipUpgrade.HULL) {
            // Only the hull track lists the waters that the next tier opens.
            Component waters = watersAt(tier + 1);
            if (waters != null) lines.add(waters);
        }
        return lines;
    }

    /** How many display lines a line of text takes at this width. */
    private int linesOf(Component text, int width) {
        // Every line counts as at least one row, and wrapping never uses a width under 20 px.
        return Math.max(1, f_96547_.m_92923_(text, Math.max(20, width)).size());
    }

    private int trackHeight(PlayerProgress p, ShipUpgrade u) {
        int textW = Math.max(40, infoW - PAD - 4);
        int rows = 0;
        for (Component line : trackLines(p, u)) rows += linesOf(line, textW);
        boolean button = p.ship().tier(u) < u.maxTier();
        // The height is 4 px of top margin and 14 px of title, then the wrapped text rows, then 4
        // px. After that come 22 px for a buy button or 4 px without one.
        return 4 + 14 + rows * f_96547_.f_92710_ + 4 + (button ? 22 : 4);
    }

    /** The tallest the panel wants to be — the track, laid out honestly. */
    private int contentHeight() {
        // Mirror init's derivation of the stage/info split without panel size.
        int w = Math.min(f_96543_ - 16, 640);
        // This writes infoW as a side effect. init calls contentHeight before it assigns infoW, so
        // trackHeight needs a width here. For example, with w = 640: 640 - 10 - 333 - 10 - 10 =
        // 277. The floor is 120.
        infoW = Math.max(120, w - PAD - Math.round(w * 0.52f) - PAD - PAD);
        PlayerProgress p = ClientProgress.get();
        int sum = 30;
        for (ShipUpgrade u : ShipUpgrade.values()) sum += trackHeight(p, u) + 4;
        return sum;
    }

    // ---- the readout ---------------------------------------------------------

    private void renderOwn(GuiGraphics g) {
        PlayerProgress p = ClientProgress.get();
        int hull = p.ship().tier(ShipUpgrade.HULL);

        int x = infoX, y = viewY;
        Component klass = Component.m_237115_(ShipUpgrade.hullClassKey(hull));
        Layout.drawLeft(g, f_96547_, klass, x, y + 2, infoW, 0xFFF2C75C);
        Layout.drawLeft(g, f_96547_, Component.m_237110_(
                "shipview.velvarix.crew", ShipEntity.capacityOf(Math.max(1, hull))), x, y + 14, infoW, 0xFF9DB0C0);
        y += 30;

        for (ShipUpgrade u : ShipUpgrade.values()) {
            int h = trackHeight(p, u);
            track(g, p, u, x, y, infoW, h);
            y += h + 4;
        }
    }

    private void track(GuiGraphics g, PlayerProgress p, ShipUpgrade u, int x, int y, int w, int trackH) {
        int tier = p.ship().tier(u), max = u.maxTier();
        // Tier 0 gets a flat grey. Higher tiers take the rarity colour for their step out of max,
        // with alpha forced opaque.
        int tint = tier <= 0 ? 0xFF4C6076
                : 0xFF000000 | Rarity.ofStep(Math.max(0, tier - 1), max).tint();

        Surface.plate(g, x, y, w, trackH, 0xFF131C26);
        Surface.keyline(g, x, y, w, trackH, Ink.alpha(tint, 0.55f));
        g.m_280509_(x + 1, y + 1, x + 3, y + trackH - 1, tint);

        Layout.drawLeft(g, f_96547_, Component.m_237115_(u.translationKey()),
                x + PAD - 2, y + 5, w / 2, 0xFFE9F1F6);
        // The segments take what room there is, at most 10px and at least 3px wide.
        int segW = Math.max(3, Math.min(10, (w / 2 - (PAD - 2)) / max - 1));
        // The segments are right-aligned, with one pixel of gap after each.
        int px = x + w - 6 - max * (segW + 1);
        for (int i = 0; i < max; i++)
            g.m_280509_(px + i * (segW + 1), y + 7, px + i * (segW + 1) + segW, y + 11,
                    i < tier ? tint : 0xFF24303F);

        int line = y + 4 + 14;
        int textW = w - PAD - 4;
        List<Component> lines = trackLines(p, u);
        for (int i = 0; i < lines.size(); i++) {
            // The first line is current state, the second is the next tier, and any third line is
            // the waters opened.
            int colour = i == 0 ? 0xFF9DB0C0 : i == 1 ? 0xFF74D69A : 0xFF6FD0DD;
            int rows = linesOf(lines.get(i), textW);
            Layout.drawWrapped(g, f_96547_, lines.get(i), x + PAD - 2, line, textW, rows, colour);
            line += rows * f_96547_.f_92710_;
        }
    }

    /** Where the upgrade stands now — the thing worth seeing. */
    private Component now(ShipUpgrade u, int tier) {
        return switch (u) {
            case HULL -> Component.m_237110_("shipview.velvarix.hull_now",
                    Component.m_237115_(ShipUpgrade.hullClassKey(tier)), ShipEntity.capacityOf(Math.max(1, tier)));
            case SPEED -> Component.m_237110_("shipview.velvarix.speed_now",
                    speedPercent(tier), masts(tier));
            // The hold holds 9 slots per tier plus a base of 9. Tier 0 gives 9 and tier 2 gives
            // 27.
            case HOLD -> Component.m_237110_("shipview.velvarix.hold_now", 9 * (tier + 1));
        };
    }

    /** Where the next tier takes the ship — the thing worth buying for. */
    private Component next(ShipUpgrade u, int tier) {
        return switch (u) {
            case HULL -> Component.m_237110_("shipview.velvarix.hull_next",
                    Component.m_237115_(ShipUpgrade.hullClassKey(tier)), ShipEntity.capacityOf(tier));
            case SPEED -> Component.m_237110_("shipview.velvarix.speed_next",
                    speedPercent(tier), masts(tier));
            case HOLD -> Component.m_237110_("shipview.velvarix.hold_next", 9 * (tier + 1));
        };
    }

    private static int speedPercent(int speed) {
        // Each speed tier above the first adds 22 %. Speed 1 shows 0 and speed 3 shows round(0.44
        // * 100) = 44. Tier 0 is treated as tier 1.
        return Math.round((1f + (Math.max(1, speed) - 1) * 0.22f - 1f) * 100f);
    }

    /**
     * Tiers 1 to 1 get one mast, tiers 2 to 4 get two, and tier 5 and above get three.
     */
    private static int masts(int rigging) { return rigging >= 5 ? 3 : rigging >= 2 ? 2 : 1; }

    /** The waters a hull opens — drawn from the location data itself. */
    private static Component watersAt(int hull) {
        List<String> names = new ArrayList<>();
        for (FishingLocation loc : VelvaRixData.sortedLocations())
            if (loc.requiredHull() == hull) names.add(Component.m_237115_(loc.nameKey()).getString());
        // Returns null when no location needs this hull, so the track adds no line.
        if (names.isEmpty()) return null;
        return Component.m_237110_("shipview.velvarix.opens", String.join(", ", names));
    }

    // ---- the clan side -------------------------------------------------------

    private void buildClan() {
        S2CCompany c = clan();
        // A player with no company gets no button, and neither does a ship at the top tier, 5.
        if (c == null || c.shipTier >= 5) return;
        long cost = ClanShip.cost(c.shipTier);
        Component label = Component.m_237110_(c.shipTier == 0
                ? "clanship.velvarix.build" : "clanship.velvarix.upgrade", Units.grouped(cost));
        int bw = Math.min(infoW - 12, f_96547_.m_92852_(label) + 16);
        OceanButton[] self = new OceanButton[1];
        self[0] = new OceanButton(infoX + infoW - bw - 6, viewY + 150, bw, 18, label, btn -> {
            S2CCompany now = clan();
            if (now == null) return;
            // The cost is re-read from the current company snapshot, because the tier may have
            // moved since the button was built.
            long price = ClanShip.cost(now.shipTier);
            if (now.coffers < price) {
                self[0].refuse(Component.m_237110_("clanship.velvarix.no_coffers", Units.grouped(price - now.coffers)));
                return;
            }
            ClientCompany.run("velvarix company ship upgrade");
        }).noIcon().tinted(0xFFF2C75C);
        // Only members who manage the company can press it. Everyone else sees it greyed out.
        self[0].f_93623_ = c.manages();
        m_142416_(self[0]);
    }

    private void renderClan(GuiGraphics g) {
        S2CCompany c = clan();
        int x = infoX, y = viewY, w = infoW;
        if (c == null) {
            Layout.drawWrapped(g, f_96547_, Component.m_237115_("clanship.velvarix.no_clan"),
                    x, y + 4, w, 4, 0xFF9DB0C0);
            return;
        }
        int tier = c.shipTier;

        Layout.drawLeft(g, f_96547_, Component.m_237110_("clanship.velvarix.name", c.name), x, y + 2, w, 0xFFF2C75C);
        Layout.drawLeft(g, f_96547_, Component.m_237110_("clanship.velvarix.tier", tier, 5), x, y + 14, w, 0xFF9DB0C0);

        // five tiers, laid out as a timber run rather than a bar
        int segW = (w - 4) / 5;
        // There are always five segments, one per clan tier, each 1 px apart.
        for (int i = 0; i < 5; i++)
            g.m_280509_(x + i * (segW + 1), y + 26, x + i * (segW + 1) + segW, y + 29,
                    i < tier ? 0xFFF2C75C : 0xFF24303F);
        y += 36;

        Surface.plate(g, x, y, w, 104, 0xFF131C26);
        Surface.keyline(g, x, y, w, 104, Ink.alpha(0xFFF2C75C, 0.4f));
        int line = y + PAD - 4;

        if (tier > 0) {
            Layout.drawLeft(g, f_96547_, Component.m_237110_("clanship.velvarix.now_hull",
                    Component.m_237115_(ShipUpgrade.hullClassKey(ClanShip.hull(tier))),
                    ShipEntity.capacityOf(ClanShip.hull(tier))), x + PAD - 2, line, w - 16, 0xFFE9F1F6);
            line += 12;
            Layout.drawLeft(g, f_96547_, Component.m_237110_("clanship.velvarix.now_bonus",
                    Math.round(ClanShip.valueBonus(tier) * 100)), x + PAD - 2, line, w - 16, 0xFF74D69A);
            line += 16;
        } else {
            line += Layout.drawWrapped(g, f_96547_, Component.m_237115_("clanship.velvarix.none"),
                    x + PAD - 2, line, w - 16, 3, 0xFF9DB0C0) + 4;
        }

        if (tier < 5) {
            int n = tier + 1;
            Layout.drawLeft(g, f_96547_, Component.m_237110_("clanship.velvarix.next_hull",
                    Component.m_237115_(ShipUpgrade.hullClassKey(ClanShip.hull(n))),
                    ShipEntity.capacityOf(ClanShip.hull(n))), x + PAD - 2, line, w - 16, 0xFF6FD0DD);
            line += 12;
            Layout.drawLeft(g, f_96547_, Component.m_237110_("clanship.velvarix.next_bonus",
                    Math.round(ClanShip.valueBonus(n) * 100)), x + PAD - 2, line, w - 16, 0xFF6FD0DD);
        } else {
            Layout.drawLeft(g, f_96547_, Component.m_237115_("clanship.velvarix.maxed"),
                    x + PAD - 2, line, w - 16, 0xFF74D69A);
        }
        // This skips past the 104 px plate plus 6 px of spacing.
        y += 110;

        Layout.drawLeft(g, f_96547_, Component.m_237110_("clanship.velvarix.coffers",
                Units.grouped(c.coffers)), x, y + 44, w, 0xFFF5C542);
        Layout.drawWrapped(g, f_96547_, Component.m_237115_(c.manages()
                        ? "clanship.velvarix.how" : "clanship.velvarix.leaders_only"),
                x, y + 58, w, 4, 0xFF6C7F91);
    }

    // ---- the stage -----------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, panelX, panelY, panelW, panelH);
        Logo.crown(g, panelX + panelW / 2, panelY);

        Component heading = Component.m_237115_(mode == Mode.CLAN
                ? "shipview.velvarix.title_clan" : "shipview.velvarix.title");
        Layout.drawLeft(g, f_96547_, heading, panelX + PAD, panelY + PAD + 2, panelW / 2, 0xFF6FD0DD);

        stage(g, partialTick);
        if (mode == Mode.OWN) renderOwn(g); else renderClan(g);

        super.m_88315_(g, mouseX, mouseY, partialTick);
        tickButtons();
    }

    /** Buttons only make sense at a shipyard — keep them inert elsewhere. */
    private void tickButtons() {
        if (mode != Mode.OWN) return;
        PlayerProgress p = ClientProgress.get();
        ShipyardMenu yard = shipyard();
        int i = 0;
        for (ShipUpgrade u : ShipUpgrade.values()) {
            int tier = p.ship().tier(u);
            if (tier >= u.maxTier()) continue;
            // The buttons are matched to upgrades by position. This only holds because buildOwn
            // skips maxed upgrades in the same order. A rebuild after any tier change keeps the
            // two in step.
            if (i >= upgradeButtons.size()) break;
            upgradeButtons.get(i++).f_93623_ = yard != null;
        }
    }

    private void stage(GuiGraphics g, float partialTick) {
        // sea and sky, so she is on the water rather than floating in a panel
        int horizon = viewY + viewH * 58 / 100;
        g.m_280024_(viewX, viewY, viewX + viewW, horizon, 0xFF1E3E5A, 0xFF5E8FAF);
        g.m_280024_(viewX, horizon, viewX + viewW, viewY + viewH, 0xFF1B5673, 0xFF071A26);

        // drifting wave streaks, so there is a sea, not fog
        float t = Ink.time();
        for (int i = 0; i < 18; i++) {
            // Multiples of the golden ratio spread the 18 streaks evenly without visible repeats.
            float seed = (i * 0.618034f) % 1f;
            // Streaks drift at one of three speeds, chosen by i % 3, and wrap across the stage
            // width.
            int wx = viewX + (int) (((seed + t * 0.02f * (1 + (i % 3))) % 1f) * viewW);
            int wy = horizon + 4 + (int) (((i * 0.37f) % 1f) * (viewY + viewH - horizon - 8));
            int len = 4 + (i % 4) * 3;
            g.m_280509_(wx, wy, Math.min(viewX + viewW, wx + len), wy + 1, 0x33BFEFFF);
        }
        Surface.keyline(g, viewX, viewY, viewW, viewH, 0xFF24303F);

        ShipEntity ship = model();
        if (ship == null) return;

        // No hull yet: the model is drawn as a wreck, with a caption under it.
        int shown = shownHull();
        // A hull of 0 or less means nothing is built yet. The stage then falls back to hull 1
        // dimensions with wreck framing.
        boolean wreck = shown <= 0;
        Component wreckText = wreck ? Component.m_237115_(mode == Mode.CLAN
                ? "shipview.velvarix.wreck_clan" : "shipview.velvarix.wreck") : null;
        // The wreck caption can wrap to two lines; reserve room for it or the
        // model runs up underneath the words.
        int bottomBar = wreck ? linesOf(wreckText, viewW - 24) * f_96547_.f_92710_ + 10 : 0;
        int areaTop = viewY + 20, areaBottom = viewY + viewH - bottomBar;

        // Camera and scale come from the same dimensions the entity actually
        // renders with for this tier.
        int hull = Math.max(1, shown);
        float len = (float) ShipEntity.deckHalfLength(hull);
        float wide = (float) ShipEntity.hullHalfWidth(hull);
        float top = wreck ? 1.3f : ShipEntity.visualTop(hull);
        float bottom = wreck ? -0.6f : -0.7f;
        float cx = wreck ? 0.35f : 0f;
        float cz = wreck ? -len * 0.28f : len * 0.08f;
        float reach = wreck ? Mth.m_14116_(len * 0.75f * len * 0.75f + (wide + 1.2f) * (wide + 1.2f))
                : Mth.m_14116_((float) (ShipEntity.visualHalfLength(hull) * ShipEntity.visualHalfLength(hull)) + wide * wide);

        // Fit against the *projected* bounding box, not a scale derived from
        // side-profile alone. The camera is tilted 18 degrees down and spinning,
        // so the vertical extent on screen is never just (top-bottom) — it mixes
        // horizontal and vertical extents by sin/cos of that tilt.
        float tilt = 18f;
        // The vertical extent on screen is the height tilted by cos(18°) plus the full horizontal
        // reach tilted by sin(18°). Sizing from height alone would clip the bow and stern as the
        // model turns.
        float projH = (top - bottom) * Mth.m_14089_(tilt * 0.017453292f) + reach * 2f * Mth.m_14031_(tilt * 0.017453292f);
        // Divide by the reference (class 10) size for the whole browsable
        // range, not this hull's — otherwise smaller tiers would rescale to
        // fill the frame and all look the same size.
        float refLen = (float) ShipEntity.visualHalfLength(MAX_HULL);
        float refWide = (float) ShipEntity.hullHalfWidth(MAX_HULL);
        float refTop = ShipEntity.visualTop(MAX_HULL);
        float refReach = Mth.m_14116_(refLen * refLen + refWide * refWide);
        float refH = (refTop - bottom) * Mth.m_14089_(tilt * 0.017453292f) + refReach * 2f * Mth.m_14031_(tilt * 0.017453292f);
        // A wreck is scaled to its own size so that it fills the stage. Every real hull uses the
        // class-10 reference, so lower tiers show up smaller.
        float scale = wreck ? Math.min((viewW - 24) / (reach * 2f), (areaBottom - areaTop - 12) / projH)
                : Math.min((viewW - 24) / (refReach * 2f), (areaBottom - areaTop - 12) / refH);

        // The model turns at SPIN degrees per second from a starting yaw of 200°. After 10 s it
        // stands at 200 + 180 = 380°.
        float yaw = 200f + ((Util.m_137550_() - opened) / 1000f) * SPIN;

        // The model is clipped to the stage so a large hull cannot draw over the info column.
        g.m_280588_(viewX + 1, viewY + 1, viewX + viewW - 1, viewY + viewH - 1);
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(viewX + viewW / 2f, (areaTop + areaBottom) / 2f, 250f);
        // The negative z scale flips depth so that the entity faces the GUI camera. The 180° turn
        // that follows puts it upright again.
        pose.m_252931_(new Matrix4f().scaling(scale, scale, -scale));
        pose.m_252781_(Axis.f_252403_.m_252977_(180f));
        pose.m_252781_(Axis.f_252529_.m_252977_(-tilt));
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        // Pivot about the model's vertical middle: the wreck's own, or the reference hull's.
        pose.m_252880_(-cx, wreck ? -(top + bottom) / 2f : -(refTop + bottom) / 2f, -cz);
        Lighting.m_166384_();
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        // Shadows are switched off for the preview and switched back on afterwards. Leaving them
        // off would affect world rendering.
        dispatcher.m_114468_(false);
        // Drawn as under fancy graphics, whatever the player's setting.
        RenderSystem.runAsFancy(() ->
                dispatcher.m_114384_(ship, 0.0, 0.0, 0.0, 0f, partialTick, pose, g.m_280091_(), 0xF000F0));
        g.m_280262_();
        dispatcher.m_114468_(true);
        pose.m_85849_();
        Lighting.m_84931_();
        g.m_280618_();

        // Everything below sits on guiGraphics at the default z, with the
        // model at z=250 — without lifting these the model draws over them.

        // scale
        boolean locked = shownLocked();
        if (!wreck) {
            Component size = Component.m_237110_("shipview.velvarix.length", Math.round(len * 2));
            // The text is lifted to z = 600, above the model drawn at z = 250.
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0f, 0f, 600f);
            g.m_280614_(f_96547_, size, viewX + PAD - 2, areaBottom - 12, 0xFF6C7F91, false);
            g.m_280168_().m_85849_();
        }

        // A tier you have not built yet is only a drawing: tint the glass and
        // put a lock plate over it so nobody mistakes it for the one you own.
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0f, 0f, 600f);
        if (locked) {
            g.m_280509_(viewX + 1, areaTop, viewX + viewW - 1, areaBottom, 0x7A071019);
            Component need = Component.m_237110_(
                    mode == Mode.CLAN ? "shipview.velvarix.locked_clan" : "shipview.velvarix.locked",
                    shownTier());
            int needW = Math.min(viewW - 24, f_96547_.m_92852_(need));
            int plateW = needW + 30;
            int plateX = viewX + (viewW - plateW) / 2, plateY = areaTop + 4;
            Surface.plate(g, plateX, plateY, plateW, 18, 0xE0071019);
            Surface.keyline(g, plateX, plateY, plateW, 18, Ink.alpha(0xFFF2B457, 0.55f));
            // a padlock, drawn from rectangles, because the font has no glyph
            int lx = plateX + 11, ly = plateY + 4;
            g.m_280509_(lx - 4, ly + 4, lx + 5, ly + 11, 0xFFB9C3CC);
            g.m_280509_(lx - 3, ly, lx - 1, ly + 4, 0xFFB9C3CC);
            g.m_280509_(lx + 2, ly, lx + 4, ly + 4, 0xFFB9C3CC);
            g.m_280509_(lx - 3, ly - 1, lx + 4, ly + 1, 0xFFB9C3CC);
            g.m_280509_(lx, ly + 6, lx + 1, ly + 9, 0xFF0B1620);
            Layout.drawLeft(g, f_96547_, need, plateX + 22, plateY + 5, needW, 0xFFE9F1F6);
        }

        // the tier in the corner
        Component caption = Component.m_237110_(
                locked ? "shipview.velvarix.caption_locked"
                        : shownTier() == ownedTier() ? "shipview.velvarix.caption_now"
                        : "shipview.velvarix.caption_past",
                Component.m_237115_(ShipUpgrade.hullClassKey(Math.max(0, shown))),
                shownTier(), maxTier());
        // The corner caption is capped so that it stops short of the two 16 px browse arrows at
        // the top right.
        int capW = Math.min(f_96547_.m_92852_(caption) + 10, viewW - 4 - 16 * 2 - 12);
        Surface.plate(g, viewX + 4, viewY + 4, capW, 13, 0xAA071019);
        Layout.drawLeft(g, f_96547_, caption, viewX + 9, viewY + 7, capW - 10,
                locked ? 0xFFF2B457 : shownTier() == ownedTier() ? 0xFF74D69A : 0xFF9DB0C0);

        if (wreckText != null) {
            g.m_280509_(viewX + 1, areaBottom, viewX + viewW - 1, viewY + viewH - 1, 0xCC071019);
            g.m_280509_(viewX + 1, areaBottom, viewX + viewW - 1, areaBottom + 1, Ink.alpha(0xFFF2B457, 0.35f));
            int rows = linesOf(wreckText, viewW - 24);
            Layout.drawWrappedCentered(g, f_96547_, wreckText, viewX + viewW / 2,
                    areaBottom + 5, viewW - 24, rows, 0xFFF2B457);
        }
        g.m_280168_().m_85849_();
    }

    // ---- state ---------------------------------------------------------------

    @Override
    public void m_86600_() {
        // a purchase made, a company made — keep the readout honest
        int hash = ClientProgress.get().ship().tier(ShipUpgrade.HULL) * 100
                + ClientProgress.get().ship().tier(ShipUpgrade.SPEED) * 10
                + ClientProgress.get().ship().tier(ShipUpgrade.HOLD);
        S2CCompany c = clan();
        hash = hash * 10 + (c == null ? 0 : c.shipTier);
        // Each tier is packed as one decimal digit of a fingerprint. For example, hull 3, speed 2,
        // hold 1 and clan tier 4 give 321 * 10 + 4 = 3214. Any change to a tier changes the
        // fingerprint and causes a rebuild.
        if (hash != seen) { seen = hash; rebuild(); }
    }

    /**
     * Starts at -1, which no packed set of tiers produces, so the first tick always rebuilds.
     */
    private int seen = -1;

    /**
     * Closing returns to the screen this one was opened from.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    /**
     * The screen does not pause the game, so tier changes still arrive and are picked up by the
     * tick.
     */
    @Override public boolean m_7043_() { return false; }
}
