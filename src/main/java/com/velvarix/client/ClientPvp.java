package com.velvarix.client;

import com.velvarix.client.widget.Ink;
import com.velvarix.location.LocationManager;
import com.velvarix.net.s2c.S2CPvpState;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.PvpRules;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

@OnlyIn(Dist.CLIENT)
public final class ClientPvp implements IGuiOverlay {

    public static final ClientPvp INSTANCE = new ClientPvp();

    /** The synced timers, in ticks. */
    private static int combatTicks;
    private static int departTicks;
    private static int departTotal;
    private static String destinationKey = "";

    private ClientPvp() {
    }

    public static void accept(S2CPvpState packet) {
        combatTicks = packet.combatTicks;
        departTicks = packet.departTicks;
        departTotal = packet.departTotal;
        destinationKey = packet.destinationKey;
    }

    public static void tick() {
        if (combatTicks > 0) {
            combatTicks--;
        }
        if (departTicks > 0) {
            departTicks--;
        }
    }

    /** Reset all timers. */
    public static void clear() {
        combatTicks = 0;
        departTicks = 0;
        departTotal = 0;
        destinationKey = "";
    }

    // ---------------------------------------------------------------------
    // The timers the server sent
    // ---------------------------------------------------------------------

    /** Whether the combat timer is running. */
    public static boolean inCombat() {
        return combatTicks > 0;
    }

    /** Combat ticks left as whole seconds, rounding the last one up. */
    public static int combatSeconds() {
        // Adding 19 before dividing rounds up: 21 ticks show 2 seconds, 20 show 1, and 0 shows 0.
        return (combatTicks + 19) / 20;
    }

    /** Whether a departure countdown is running. */
    public static boolean departing() {
        // A departTotal of zero means no countdown, and it also prevents a divide by zero in
        // departFraction.
        return departTicks > 0 && departTotal > 0;
    }

    /** Departure ticks left as whole seconds, rounding up. */
    public static int departSeconds() {
        return (departTicks + 19) / 20;
    }

    /** The destination's name, or an empty component when there is none. */
    public static net.minecraft.network.chat.Component departWhere() {
        return destinationKey.isEmpty()
                ? net.minecraft.network.chat.Component.m_237119_()
                : net.minecraft.network.chat.Component.m_237115_(destinationKey);
    }

    /** How far along the departure is, 0–1. */
    public static float departFraction() {
        // For example, 30 ticks left of 120 gives 0.75.
        return departTotal <= 0 ? 0F : 1F - (float) departTicks / departTotal;
    }

    // ---------------------------------------------------------------------
    // Where we are
    // ---------------------------------------------------------------------

    /** Whether PvP rules apply in this dimension: the open sea or the ocean. */
    public static boolean pvpLevel() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return false;
        }
        return OpenSea.isSea(mc.f_91073_)
                || mc.f_91073_.m_46472_().equals(LocationManager.OCEAN);
    }

    /** Whether the player is inside a harbour at sea. */
    public static boolean inHarbour() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        return mc.f_91074_ != null && ClientSea.atSea()
                && ClientSea.harbourAt(mc.f_91074_.m_20185_(), mc.f_91074_.m_20189_()) != null;
    }

    public static boolean pvpHere() {
        // Being near the drop means PvP even in a harbour, on land or in the safe ring.
        return pvpLevel() && (nearDrop() || (!inHarbour() && !onLand() && !safeRing()));
    }

    /** Whether the player is near the active drop at sea. */
    public static boolean nearDrop() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        return mc.f_91074_ != null && ClientSea.atSea() && ClientSea.active() != null
                && PvpRules.nearDrop(mc.f_91074_, ClientSea.cache());
    }

    /** Whether the player is in the safe ring. */
    public static boolean safeRing() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        return mc.f_91074_ != null && PvpRules.inSafeRing(mc.f_91074_);
    }

    /** Peacefulness at the last check; a change is announced. */
    private static Boolean wasPeaceful;

    private static void borderNotice(net.minecraft.client.Minecraft mc) {
        // Not at sea: forget the last state.
        if (!com.velvarix.sea.OpenSea.isSea(mc.f_91073_)) {
            wasPeaceful = null;
            return;
        }
        boolean peaceful = !pvpHere();
        if (wasPeaceful != null && wasPeaceful != peaceful
                && !(onLand() && !nearDrop() && peaceful)) {
            mc.f_91065_.m_93063_(net.minecraft.network.chat.Component.m_237115_(
                            peaceful ? "pvp.velvarix.enter_safe" : "pvp.velvarix.enter_pvp")
                    .m_130938_(s -> s.m_178520_(peaceful ? 0xFF74D69A : 0xFFF0737F)), false);
        }
        wasPeaceful = peaceful;
    }

    /** Whether the player stands on land, as {@link PvpRules} decides it. */
    public static boolean onLand() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        return mc.f_91074_ != null && com.velvarix.sea.PvpRules.onLand(mc.f_91074_);
    }

    // ---------------------------------------------------------------------
    // Drawing
    // ---------------------------------------------------------------------

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        if (com.velvarix.client.ClientEvents.passageLocked()) {
            return;
        }
        borderNotice(mc);
        if (pvpLevel()) {
            zoneChip(g, mc, width);
        }
        return;
    }

    /** The corner chip naming the kind of zone the player stands in. */
    private static void zoneChip(GuiGraphics g, net.minecraft.client.Minecraft mc, int width) {
        net.minecraft.network.chat.Component text;
        int accent;
        if (inCombat()) {
            text = net.minecraft.network.chat.Component.m_237110_(
                    "pvp.velvarix.hud.fight", combatSeconds());
            accent = 0xFFF0737F;
        } else if (nearDrop() && !inHarbour()) {
            text = net.minecraft.network.chat.Component.m_237115_("pvp.velvarix.hud.drop");
            accent = 0xFFF0737F;
        } else if (inHarbour()) {
            text = net.minecraft.network.chat.Component.m_237115_("pvp.velvarix.hud.harbour");
            accent = 0xFF74D69A;
        } else if (safeRing()) {
            text = net.minecraft.network.chat.Component.m_237115_("pvp.velvarix.hud.safe_ring");
            accent = 0xFF74D69A;
        } else if (onLand()) {
            text = net.minecraft.network.chat.Component.m_237115_("pvp.velvarix.hud.land");
            accent = 0xFF74D69A;
        } else {
            text = net.minecraft.network.chat.Component.m_237115_("pvp.velvarix.hud.zone");
            accent = Ink.alpha(0xFFF0737F, 0.70F);
        }
        int w = HudStyle.chipWidth(text) + 8;
        int h = HudStyle.chipHeight();
        // The chip's vertical slot comes from RightColumn, so it stacks with other entries in the
        // right column.
        int y = RightColumn.reserve(h);
        int x = width - 6 - w;
        g.m_280509_(x, y, x + w, y + h, 0xC005080B);
        g.m_280509_(x, y + h - 1, x + w, y + h, accent);
        g.m_280614_(mc.f_91062_, text,
                x + (w - mc.f_91062_.m_92852_(text)) / 2, y + 3,
                inCombat() ? 0xFFF0737F : 0xFFE9EEF1, false);
    }

    /**
     * A ring as a progress bar: {@code done} of the way round, clockwise from the top,
     * drawn pixel by pixel.
     */
    static void ring(GuiGraphics g, int cx, int cy, int r, int thick, float done, int color, int track) {
        float r2 = r - thick;
        for (int y = -r; y <= r; y++) {
            for (int x = -r; x <= r; x++) {
                // Distances are measured from pixel centres, which is why 0.5 is added on both
                // axes.
                float d = (float) Math.sqrt((x + 0.5F) * (x + 0.5F) + (y + 0.5F) * (y + 0.5F));
                if (d > r || d < r2) {
                    continue;
                }
                // atan2(x, -y) puts zero at the top and grows clockwise on screen, where y points
                // down. The result is a fraction of a full turn, from -0.5 to 0.5.
                float a = (float) (Math.atan2(x + 0.5F, -(y + 0.5F)) / (2 * Math.PI));
                if (a < 0F) {
                    // Negative fractions are moved into 0–1 so they can be compared against done.
                    a += 1F;
                }
                g.m_280509_(cx + x, cy + y, cx + x + 1, cy + y + 1, a <= done ? color : track);
            }
        }
    }

}
