package com.velvarix.client;

import com.velvarix.client.render.ShipRenderer;
import com.velvarix.entity.ShipEntity;
import com.velvarix.net.s2c.S2CCompany;
import com.velvarix.sea.SeaClash;
import com.velvarix.ship.ShipUpgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Ships and the roaming fish reported by the server, and the sea HUD built from them:
 *  contact labels, the roamer's bearing, the boarding prompt and the cannon battery. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientSeaShips {
    /** The roaming fish the server is tracking near the player, and whether it is hooked. */
    public record Roamer(String species, double x, double z, long until, boolean hooked) {}
    private static Roamer roamer;
    /** How far away the roamer is still shown on the HUD. */
    private static final double SHARK_CHIP_RANGE = 320D;
    /**
     * Returns null once the expiry passes, even if the server sent no clearing packet.
     */
    public static Roamer roamer() { return roamer != null && Util.m_137550_() < roamer.until() ? roamer : null; }

    /** A ship is close enough to board while you are at the helm. */
    public static boolean boardOffered() { return Util.m_137550_() < boardOfferUntil && ClientSea.helm() != null; }
    private static long boardOfferUntil;

    /** One ship in sight. */
    public record Ship(UUID owner, String name, String clan, int x, int z, float yaw, int hull,
                        int condition, boolean boarding, boolean wreck) {}

    private static List<Ship> ships = List.of();
    /** Time at which each gun is loaded again. */
    private static final Map<Integer, Long> GUN_READY = new HashMap<>();
    /** When the last fired gun is loaded again. */
    private static long cannonReadyAt;
    /** Cooldown of the last shot in ticks, used to scale the reload bars. */
    private static int cannonCooldownTicks = 50;

    static {
        // Rebuilds the whole contact list from each packet, so a ship missing from the latest
        // packet disappears from the HUD at once.
        ClientActs.on("sea_ships", tag -> {
            List<Ship> out = new ArrayList<>();
            ListTag list = tag.m_128437_("s", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.m_128728_(i);
                // Keys per entry: o owner, n name, c clan, x and z position, y yaw, h hull, k
                // condition, b boarding, w wreck.
                out.add(new Ship(t.m_128342_("o"), t.m_128461_("n"), t.m_128461_("c"), t.m_128451_("x"),
                        t.m_128451_("z"), t.m_128457_("y"), t.m_128451_("h"), t.m_128451_("k"),
                        t.m_128471_("b"), t.m_128471_("w")));
            }
            // Publishes an unmodifiable snapshot, so the HUD loop never sees a half-built list.
            ships = List.copyOf(out);
        });
        // the boarding prompt stays up for six seconds after each offer
        ClientActs.on("board_offer", tag -> boardOfferUntil = Util.m_137550_() + 6000L);
        // A packet without "s" clears the roamer; otherwise "left" is turned into an absolute
        // expiry on the client clock.
        ClientActs.on("roamer", tag -> {
            if (!tag.m_128441_("s")) { roamer = null; return; }
            roamer = new Roamer(tag.m_128461_("s"), tag.m_128459_("x"), tag.m_128459_("z"),
                    Util.m_137550_() + tag.m_128454_("left"), tag.m_128471_("hooked"));
        });
        ClientActs.on("gun_recoil", tag -> ShipRenderer.recoil(tag.m_128451_("e"), tag.m_128451_("g")));
        // start that gun's reload from the cooldown the server reports
        ClientActs.on("cannon_fired", tag -> {
            // Floors the cooldown at 1 tick, so reload() never divides by zero. A server value of
            // 0 still gives a 50 ms reload.
            cannonCooldownTicks = Math.max(1, tag.m_128451_("cd"));
            // Converts ticks to milliseconds at 50 ms per tick, so 50 ticks means ready 2500 ms
            // from now.
            cannonReadyAt = Util.m_137550_() + cannonCooldownTicks * 50L;
            // Each gun keeps its own ready time, but the bar scale uses only the latest shot's
            // cooldown.
            GUN_READY.put(tag.m_128451_("g"), cannonReadyAt);
            CannonAim.kick();
        });
    }

    private ClientSeaShips() {}

    /**
     * Hides every ship while not at sea, but keeps the stored list.
     */
    public static List<Ship> ships() { return ClientSea.atSea() ? ships : List.of(); }

    /** Your own ship, or one sailing under your company's name.
     *  @return true if the ship is friendly */
    public static boolean friend(Ship ship) {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player, no ship counts as friendly.
        if (mc.f_91074_ == null) return false;
        if (ship.owner().equals(mc.f_91074_.m_20148_())) return true;
        S2CCompany company = ClientCompany.get();
        String mine = company == null ? null : company.name;
        // An empty company name matches nothing, so clanless ships are not treated as friends of a
        // clanless player.
        return mine != null && !mine.isEmpty() && mine.equals(ship.clan());
    }

    /** No-op; kept for the tick loop that calls it. */
    public static void tickHelm() {}

    // ------------------------------------------------------------------ the battery

    /** While gunning at sea, the attack key fires the cannon instead of swinging. */
    @SubscribeEvent
    public static void onAttackClick(InputEvent.InteractionKeyMappingTriggered event) {
        // Only attack presses are taken over; use and pick keys pass through.
        if (!event.isAttack() || !ClientSea.atSea() || !gunner()) return;
        // Cancelling stops the vanilla attack, and setSwingHand(false) also suppresses the arm
        // swing.
        event.setCanceled(true);
        event.setSwingHand(false);
        // Control or the sprint key held sets the "v" flag on the shot
        boolean take = Screen.m_96637_() || Minecraft.m_91087_().f_91066_.f_92091_.m_90857_();
        CompoundTag shot = new CompoundTag();
        shot.m_128379_("v", take);
        ClientActs.send("cannon", shot);
    }

    /** Gunning means an armed, intact ship at sea: at its helm, or in one of its gun seats. */
    public static boolean gunner() {
        ShipEntity ship = ClientSea.aboard();
        // An unarmed, wrecked or beached ship offers no battery.
        if (ship == null || !ship.atSea() || ship.wrecked() || ship.cannons() <= 0) return false;
        Minecraft mc = Minecraft.m_91087_();
        // Gun seats are numbered from 1, so a result below 1 means the player is not seated at a
        // gun.
        return ClientSea.helm() == ship || (mc.f_91074_ != null && ship.gunOfSeat(mc.f_91074_) >= 1);
    }

    /** The gun your view lines up with, or -1 if none. */
    public static int aimedGun() {
        ShipEntity ship = ClientSea.aboard();
        Minecraft mc = Minecraft.m_91087_();
        if (ship == null || mc.f_91074_ == null) return -1;
        // At the helm, -1 lets gunFor pick among all guns; in a seat, the choice is limited to
        // that seat's gun.
        int only = ClientSea.helm() == ship ? -1 : ship.gunOfSeat(mc.f_91074_);
        // Neither at the helm nor seated at a gun, so no gun is aimed.
        if (ClientSea.helm() != ship && only < 1) return -1;
        return ship.gunFor(mc.f_91074_.m_20154_(), only);
    }

    /**
     * Reload state of the aimed gun: 0 ready, up to 1 just fired.
     * @return the remaining reload fraction
     */
    public static float reload() { return reload(aimedGun()); }

    /** Remaining reload fraction of one gun. */
    public static float reload(int gun) {
        Long at = GUN_READY.get(gun);
        // A gun that has never fired has no entry and counts as loaded.
        long left = at == null ? 0L : at - Util.m_137550_();
        // Example: cooldown 50 ticks and 1250 ms left gives 1250 / 2500 = 0.5. Clamped to 1 in
        // case an older gun's ready time is longer than the current scale.
        return left <= 0L ? 0F : Mth.m_14036_(left / (cannonCooldownTicks * 50F), 0F, 1F);
    }

    /** The battery: a top-down hull with each gun drawn at its port, the aimed one lit and
     *  loading ones showing a reload bar, plus a caption naming the aimed side. */
    private static void battery(GuiGraphics g, Font font, int cx, int y, int right) {
        ShipEntity ship = ClientSea.aboard();
        if (ship == null) return;
        // The drawing supports at most 8 guns: the bow gun plus pairs down the sides.
        int guns = Math.min(8, ship.cannons());
        int aimed = aimedGun();

        // Floors at 1 pair, so a one-gun ship still has a body. Example: 5 guns gives 2 pairs and
        // bodyH 40.
        int pairs = Math.max(1, guns / 2);
        // half-width of the hull body
        int hw = 8;
        int bodyH = 16 + pairs * 12;
        int hull = 0xFF8A6A48, deck = 0xFFB08A5C, edge = 0xFF3A2A1A;

        // one backing plate for the hull and both side captions
        g.m_280509_(cx - 32, y - 10, cx + 32, y + bodyH + 8, 0x88000000);
        // side captions, left and right of the hull
        g.m_280614_(font, Component.m_237115_("seaclash.velvarix.side_l"),
                cx - 28, y + bodyH / 2 - 4, 0xFF6C7F91, false);
        g.m_280614_(font, Component.m_237115_("seaclash.velvarix.side_r"),
                cx + 23, y + bodyH / 2 - 4, 0xFF6C7F91, false);

        // the bow: one pixel wider each row
        for (int i = 0; i < 8; i++) {
            // Row i is 2 × (1 + i) pixels wide, going from 2 to 16, which meets the body width of
            // 2 × hw.
            int half = 1 + i;
            g.m_280509_(cx - half - 1, y + i, cx + half + 1, y + i + 1, edge);
            g.m_280509_(cx - half, y + i, cx + half, y + i + 1, i < 2 ? hull : deck);
        }
        // the main body
        g.m_280509_(cx - hw - 1, y + 8, cx + hw + 1, y + bodyH + 1, edge);
        g.m_280509_(cx - hw, y + 8, cx + hw, y + bodyH, deck);
        // plank seams
        for (int ly = y + 11; ly < y + bodyH - 1; ly += 3) {
            g.m_280509_(cx - hw + 1, ly, cx + hw - 1, ly + 1, 0x30000000);
        }

        // The guns: one on the bow, then pairs down the sides. Grey while loading, yellow when
        // aimed and ready, pale otherwise.
        for (int gun = 0; gun < guns; gun++) {
            int side = ShipEntity.gunSide(gun);
            float rl = reload(gun);
            boolean on = gun == aimed && rl <= 0F;
            int colour = rl > 0F ? 0xFF5E5E5E : on ? 0xFFFFD25C : 0xFFE6ECF0;
            int x0, y0, x1, y1;
            // Gun 0 sits alone on the bow, straddling the centre line.
            if (gun == 0) { x0 = cx - 1; y0 = y - 6; x1 = cx + 2; y1 = y + 4; }
            else {
                // Guns 1 and 2 share the first row, 3 and 4 the next, and so on, 12 pixels apart.
                int row = y + 13 + ((gun - 1) / 2) * 12;
                // gunSide decides the port; a positive side is drawn to the right of the hull.
                x0 = side > 0 ? cx + hw - 3 : cx - hw - 6;
                x1 = x0 + 9; y0 = row; y1 = row + 4;
            }
            if (on) g.m_280509_(x0 - 2, y0 - 2, x1 + 2, y1 + 2, 0x80FFD25C); // glow around the aimed gun
            g.m_280509_(x0, y0, x1, y1, colour);
            // reload bar under a loading gun
            if (rl > 0F) g.m_280509_(x0, y1 + 1, x0 + Math.round((x1 - x0) * (1F - rl)), y1 + 2, 0xFFF2C75C);
        }

        // The aimed side in words: dim when no gun is aimed, muted while it reloads, bright when ready.
        Component side = aimed < 0 ? Component.m_237115_("seaclash.velvarix.gun_none_here")
                : Component.m_237110_("seaclash.velvarix.gun_side",
                Component.m_237115_(SeaClash.sideKey(ShipEntity.gunSide(aimed))));
        int tw = font.m_92852_(side) + 8;
        int ty = y + bodyH + 12;
        // clamped so the caption stays inside the right edge
        int lx = Math.min(cx - tw / 2, right - tw - 2);
        g.m_280509_(lx, ty, lx + tw, ty + 11, 0x99000000);
        int ink = aimed < 0 ? 0xFF6C7F91 : reload(aimed) > 0F ? 0xFF9DB0C0 : 0xFFF2C75C;
        g.m_280614_(font, side, lx + 4, ty + 2, ink, false);

        // second line: the broadside hint, only with two or more guns
        if (guns >= 2) {
            Component volley = Component.m_237115_("seaclash.velvarix.broadside_key");
            int vw = font.m_92852_(volley) + 8;
            int vx = Math.min(cx - vw / 2, right - vw - 2);
            g.m_280509_(vx, ty + 12, vx + vw, ty + 23, 0x77000000);
            g.m_280614_(font, volley, vx + 4, ty + 14, 0xFF9DB0C0, false);
        }
    }

    @SubscribeEvent
    public static void onHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Hidden when the GUI is toggled off, while any screen is open, or when the player is not
        // at sea.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null || !ClientSea.atSea()) return;
        if (ClientEvents.passageLocked() || VoyageCutscene.settling()) return;
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int w = g.m_280182_();
        double px = mc.f_91074_.m_20185_(), pz = mc.f_91074_.m_20189_();
        float yaw = mc.f_91074_.m_146908_();

        // Contacts: labels along the top with name and distance, and a condition bar when close.
        int drawn = 0;
        for (Ship s : ships) {
            // Your own ship never gets a contact label.
            if (s.owner().equals(mc.f_91074_.m_20148_())) continue;
            double dx = s.x() - px, dz = s.z() - pz;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Ships closer than 40 or farther than 2500 blocks are not labelled.
            if (dist < 40D || dist > 2500D) continue;
            // atan2 in radians times 180/π, minus 90, gives the bearing in the same convention as
            // the player's yaw.
            float bearing = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875D) - 90F;
            // Wrapped to -180..180 so the 75-degree field test works across the seam.
            float rel = Mth.m_14177_(bearing - yaw);
            if (Math.abs(rel) > 75F) continue; // outside the forward view
            // Maps -75..75 degrees onto the screen width, keeping a 30-pixel margin on each side.
            int x = w / 2 + Math.round(rel / 75F * (w / 2F - 30F));
            // Alternate labels drop 11 pixels to reduce overlap. The row sits lower at the helm to
            // clear the helm HUD.
            int y = (ClientSea.helm() != null ? 124 : 22) + (drawn % 2) * 11;
            boolean friend = friend(s);
            int tint = s.wreck() ? 0xFF6C7F91 : s.boarding() ? 0xFFF2B457 : friend ? 0xFF74D69A : 0xFFF0737F;
            String who = s.name().isEmpty()
                    // unnamed ships are shown by hull class
                    ? Component.m_237110_("seaclash.velvarix.stranger_ship",
                        Component.m_237115_(ShipUpgrade.hullClassKey(s.hull()))).getString()
                    : s.name();
            // The distance unit is a fixed string and is not translated.
            Component label = Component.m_237113_((s.wreck() ? "✕ " : "⚓ ") + who
                    + " · " + Math.round(dist) + " м");
            int lw = font.m_92852_(label);
            g.m_280509_(x - lw / 2 - 3, y - 2, x + lw / 2 + 3, y + 9, 0x88000000);
            g.m_280614_(font, label, x - lw / 2, y, tint, false);
            // The condition bar appears only within 260 blocks and never on wrecks.
            if (!s.wreck() && dist <= 260D) {
                // Condition is read as a percentage: above 60 is green, above 25 is yellow,
                // otherwise orange.
                int color = s.condition() > 60 ? 0xFF74D69A : s.condition() > 25 ? 0xFFF2C75C : 0xFFF2B457;
                g.m_280509_(x - lw / 2 - 3, y + 9, x + lw / 2 + 3, y + 11, 0xAA000000);
                g.m_280509_(x - lw / 2 - 3, y + 9,
                        x - lw / 2 - 3 + Math.round((lw + 6) * Mth.m_14036_(s.condition() / 100F, 0F, 1F)),
                        y + 11, color);
            }
            drawn++;
            // At most 8 labels are drawn each frame, in list order.
            if (drawn >= 8) break;
        }

        // The roamer: a bearing arrow and range, or a plain "here" message when very close.
        Roamer r = roamer();
        if (r != null) {
            double dx = r.x() - px, dz = r.z() - pz;
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist <= SHARK_CHIP_RANGE) {
                float bearing = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875D) - 90F;
                float rel = Mth.m_14177_(bearing - yaw);
                // Eight 45-degree sectors centred on straight ahead. A positive rel points to the
                // right.
                String arrow = Math.abs(rel) < 22.5F ? "↑" : Math.abs(rel) > 157.5F ? "↓"
                        : rel > 0 ? (rel < 67.5F ? "↗" : rel < 112.5F ? "→" : "↘")
                        : (rel > -67.5F ? "↖" : rel > -112.5F ? "←" : "↙");
                // The species id has its namespace prefix stripped to form the translation key.
                String name = I18n.m_118938_(
                        "fish.velvarix." + r.species().replace("velvarix:", ""));
                // Within 14 blocks, the range and arrow give way to a "here" message.
                Component text = dist <= 14D
                        ? Component.m_237110_(r.hooked() ? "roamer.velvarix.hud_hooked" : "roamer.velvarix.hud_here", name)
                        : Component.m_237110_(r.hooked() ? "roamer.velvarix.hud_far_hooked" : "roamer.velvarix.hud_far",
                                name, Math.round(dist), arrow);
                // drawn at the HUD scale, in the right column
                float sc = HudScale.total(w, g.m_280206_());
                // Scaling is pushed and popped so it does not leak into later HUD drawing.
                g.m_280168_().m_85836_();
                g.m_280168_().m_85841_(sc, sc, 1F);
                // Width in scaled units, so the right-aligned box lines up with the real screen
                // edge.
                int vw = Math.round(w / sc);
                int bw = font.m_92852_(text) + 10;
                // Takes a 13-pixel slot from the shared right column instead of a fixed y
                // position.
                int bx = vw - 6 - bw, by = RightColumn.reserve(13);
                g.m_280509_(bx, by, bx + bw, by + 13, 0x99081A24);
                g.m_280509_(bx, by, bx + 2, by + 13, r.hooked() ? 0xFF6C7F91 : 0xFF6FD0DD);
                g.m_280614_(font, text, bx + 6, by + 3, r.hooked() ? 0xFF9DB0C0 : 0xFFBFF3FF, false);
                g.m_280168_().m_85849_();
            }
        }

        // Boarding prompt with the key to press, with a pulsing underline.
        if (boardOffered()) {
            Component offer = Component.m_237110_("seaclash.velvarix.board_key",
                    FCKeys.label(FCKeys.TRADE));
            int ow = font.m_92852_(offer) + 12;
            int ox = w / 2 - ow / 2, oy = g.m_280206_() - 122;
            // The underline alpha swings between 0.2 and 1.0, a full cycle every 2π × 180 ms
            // (about 1.1 s).
            float pulse = 0.6F + 0.4F * Mth.m_14031_(Util.m_137550_() / 180F);
            g.m_280509_(ox, oy, ox + ow, oy + 14, 0xC0200808);
            g.m_280509_(ox, oy + 13, ox + ow, oy + 14, ((int) (pulse * 255) << 24) | 0x00E06F6F);
            g.m_280614_(font, offer, ox + 6, oy + 3, 0xFFFFD0D0, false);
        }

        // The battery, at 0.8 of the HUD scale on the middle of the right edge.
        if (gunner()) {
            float sc = HudScale.total(w, g.m_280206_()) * 0.8F;
            g.m_280168_().m_85836_();
            g.m_280168_().m_85841_(sc, sc, 1F);
            int vw = Math.round(w / sc), vh = Math.round(g.m_280206_() / sc);
            // The hull centre sits 40 scaled units in from the right edge, halfway down the
            // screen.
            battery(g, font, vw - 40, vh / 2 + 6, vw);
            g.m_280168_().m_85849_();
        }
    }
}
