package com.velvarix.client;

import com.velvarix.VelvaRixConfig;
import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.cinema.Cinema;
import com.velvarix.client.cinema.VideoScreen;
import com.velvarix.data.VelvaRixData;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.weather.WeatherType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces the F3 text with the mod's own debug lines and draws a small FPS
 * counter in the bottom-right corner.
 */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class DebugOverlay {

    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private DebugOverlay() {}

    /**
     * Clears the vanilla F3 text and, when the debug overlay is enabled, puts
     * the mod's lines in its place.
     */
    @SubscribeEvent
    public static void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        boolean on = VelvaRixConfig.CONFIG.debugOverlay.get();
        var left = event.getLeft();
        var right = event.getRight();
        // Both sides are cleared even when the overlay is off, so F3 shows no text at all in that
        // case.
        left.clear();
        right.clear();
        if (!on) return;

        left.addAll(body(mc));
    }

    /**
     * When the debug flag gets set while the debug overlay is off, clears it
     * again, flips the FPS counter instead and says so on the hotbar.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With the debug overlay on, the flag stays set so the mod's lines stay in view. Otherwise
        // it is cleared on the same tick it is seen set, so each set flips the counter exactly once.
        if (!mc.f_91066_.f_92063_ || VelvaRixConfig.CONFIG.debugOverlay.get()) return;

        mc.f_91066_.f_92063_ = false;

        var counter = VelvaRixConfig.CONFIG.fpsCounter;
        counter.set(!counter.get());
        // Saving keeps the choice across restarts.
        counter.save();

        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237115_(counter.get()
                    ? "debug.velvarix.fps_on" : "debug.velvarix.fps_off"), true);
        }
    }

    /**
     * The FPS counter in the bottom-right corner, with the ping when known.
     */
    @SubscribeEvent
    public static void onRender(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn without a player or while the HUD is hidden.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        if (!VelvaRixConfig.CONFIG.fpsCounter.get()) return;
        // Hidden while a cutscene or video is playing.
        if (Cinema.active() || VideoScreen.active()) return;

        int fps = mc.m_260875_();
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;

        // Dot colour: green from 55, yellow from 30, red below.
        int dot = fps >= 55 ? 0xFF6FD98A : fps >= 30 ? 0xFFE8C65A : 0xFFE8705A;
        String num = String.valueOf(fps);
        String unit = " fps";
        String ping = pingText(mc);
        String key = "F3";

        int pad = 4;
        int h = 12;
        // The width is the sum of the pieces drawn below: the left pad plus dot and gap (4 + 7 = 3
        // + 8), the number, the unit, an optional 6 pixel gap with the ping, an 8 pixel gap, the
        // key, a 4 pixel keycap allowance and the right pad. For example, with widths 12, 20 and
        // 12 and no ping, the total is 3 + 8 + 12 + 20 + 8 + 12 + 4 + 4 = 71.
        int w = 3 + 8 + font.m_92895_(num) + font.m_92895_(unit)
                + (ping.isEmpty() ? 0 : 6 + font.m_92895_(ping)) + 8 + font.m_92895_(key)
                + pad + 4;
        // The box is anchored to the bottom-right corner, pad pixels in from both edges.
        int x = g.m_280182_() - w - pad, y = g.m_280206_() - h - pad;

        // Lifted above the rest of the HUD.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);

        // Translucent backing with clipped corners.
        g.m_280509_(x + 1, y, x + w - 1, y + h, 0x66000000);
        // Two overlapping rectangles leave the four corner pixels unpainted.
        g.m_280509_(x, y + 1, x + w, y + h - 1, 0x66000000);

        int cx = x + pad;
        g.m_280509_(cx, y + 5, cx + 3, y + 8, dot);
        cx += 3 + 4;

        g.m_280056_(font, num, cx, y + 2, 0xFFEDEDED, false);
        cx += font.m_92895_(num);
        g.m_280056_(font, unit, cx, y + 2, 0xFF8C99A6, false);
        cx += font.m_92895_(unit);

        if (!ping.isEmpty()) {
            cx += 6;
            g.m_280056_(font, ping, cx, y + 2, 0xFF8C99A6, false);
            cx += font.m_92895_(ping);
        }

        // Keycap outline around the key label.
        cx += 8;
        int kw = font.m_92895_(key) + 4;
        // These four one-pixel lines form a box that is kw = key width + 4 wide, starting two
        // pixels left of the label.
        g.m_280509_(cx - 2, y + 1, cx + kw - 2, y + 2, 0x40FFFFFF);
        g.m_280509_(cx - 2, y + h - 2, cx + kw - 2, y + h - 1, 0x40FFFFFF);
        g.m_280509_(cx - 2, y + 2, cx - 1, y + h - 2, 0x40FFFFFF);
        g.m_280509_(cx + kw - 3, y + 2, cx + kw - 2, y + h - 2, 0x40FFFFFF);
        g.m_280056_(font, key, cx, y + 2, 0xFF6E7B88, false);

        // This pop matches the push above, so the z lift does not leak into later drawing.
        g.m_280168_().m_85849_();
    }

    /**
     * The player's latency from the player list, or empty when it is not known.
     */
    private static String pingText(Minecraft mc) {
        if (mc.m_91403_() == null || mc.f_91074_ == null) return "";
        PlayerInfo info = mc.m_91403_().m_104949_(mc.f_91074_.m_20148_());
        return info == null ? "" : info.m_105330_() + " ms";
    }

    private static String label(String key) {
        String text = Component.m_237115_("debug.velvarix." + key).getString();
        // The label is padded to 8 characters with at least one space. For example, a 3 character
        // label gets 5 spaces, and anything of 7 or more characters gets 1.
        return "§f " + text + " ".repeat(Math.max(1, 8 - text.length())) + "§7";
    }

    private static List<String> body(Minecraft mc) {
        List<String> out = new ArrayList<>();
        PlayerProgress p = ClientProgress.get();

        String rule = "§8" + "-".repeat(28);

        out.add("§bVelvaRix §8- §7" + version());
        out.add(rule);

        int fps = mc.m_260875_();
        // The colour thresholds match the dot colours of the corner counter: 55 and 30.
        out.add(label("fps") + rate(fps) + fps + "§8   "
                + Component.m_237115_("debug.velvarix.ping").getString() + " "
                + latency(mc));
        out.add(rule);
        out.add(label("place") + place(mc, p));
        out.add(label("sky") + sky(mc));
        out.add(label("coords") + String.format(Locale.ROOT,
                "%.0f  %.0f  %.0f", mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_()));
        out.add(label("facing") + facing(mc));

        out.add(rule);
        out.add(label("coins") + "§6" + Units.grouped(p.coins()) + "§8   "
                + Component.m_237115_("debug.velvarix.pearls").getString() + " §d" + p.premium());
        out.add(label("catches") + Units.grouped(p.totalCatches())
                + "§8   " + Component.m_237115_("debug.velvarix.species").getString()
                + " §7" + p.uniqueSpecies() + "§8/§7" + VelvaRixData.allSpecies().size());

        return out;
    }

    private static String version() {
        // "dev" is shown when no container is registered under the id.
        return ModList.get().getModContainerById("velvarix")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("dev");
    }

    private static String rate(int fps) {
        if (fps >= 55) return "§a";
        if (fps >= 30) return "§e";
        return "§c";
    }

    private static String latency(Minecraft mc) {
        if (mc.m_91403_() == null || mc.f_91074_ == null) return "§8-";
        PlayerInfo info = mc.m_91403_().m_104949_(mc.f_91074_.m_20148_());
        if (info == null) return "§8-";
        int ms = info.m_105330_();
        // Green is shown below 80 ms, yellow below 200 ms and red from 200 ms up.
        String colour = ms < 80 ? "§a" : ms < 200 ? "§e" : "§c";
        return colour + ms + " ms";
    }

    private static String place(Minecraft mc, PlayerProgress p) {
        if (mc.f_91073_ == null) return "-";
        if (mc.f_91073_.m_46472_().equals(SpawnZone.SPAWN)) {
            return Component.m_237115_("debug.velvarix.at_harbour").getString();
        }
        if (mc.f_91073_.m_46472_().equals(LocationManager.ISLANDS)) {
            return Component.m_237115_("debug.velvarix.at_island").getString();
        }

        // Otherwise the name of the current fishing location, if there is one.
        String open = Component.m_237115_("debug.velvarix.at_open").getString();
        ResourceLocation id = p.currentLocation();
        // Without a current location, the open-water text is shown.
        if (id == null) return open;
        return VelvaRixData.location(id)
                .map(l -> Component.m_237115_(l.nameKey()).getString())
                .orElse(open);
    }

    private static String sky(Minecraft mc) {
        if (mc.f_91073_ == null) return "-";
        WeatherType weather = WeatherType.of(mc.f_91073_);
        return Component.m_237115_(weather.translationKey()).getString();
    }

    private static String facing(Minecraft mc) {
        if (mc.f_91074_ == null) return "-";
        // The direction's name together with the axis it points along.
        return switch (mc.f_91074_.m_6350_()) {
            case NORTH -> Component.m_237115_("debug.velvarix.north").getString() + " §8(-Z)";
            case SOUTH -> Component.m_237115_("debug.velvarix.south").getString() + " §8(+Z)";
            case WEST  -> Component.m_237115_("debug.velvarix.west").getString() + " §8(-X)";
            case EAST  -> Component.m_237115_("debug.velvarix.east").getString() + " §8(+X)";
            // Any other value of m_6350_ shows a dash.
            default    -> "-";
        };
    }

    /**
     * Keeps the vanilla debug toggles (hitboxes, chunk borders and the other
     * flags below) in a fixed state every tick.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_ == null) return;

        // Whenever m_114377_ reports true, it is set back to false each tick.
        if (mc.m_91290_().m_114377_()) {
            mc.m_91290_().m_114473_(false);
        }
        // The toggle returns the new state; toggling again when it came back on
        // leaves chunk borders off either way.
        if (mc.f_91064_.m_113506_()) {
            mc.f_91064_.m_113506_();
        }

        // These are written every tick, so any change made elsewhere lasts at most until the next
        // tick ends.
        mc.f_91066_.f_92125_ = false;
        mc.f_91066_.f_92064_ = false;
        mc.f_91066_.f_92065_ = false;
        mc.f_167842_ = false;
        mc.f_90978_ = false;
        mc.f_90979_ = false;
        // This is the only flag here forced to true.
        mc.f_90980_ = true;
        mc.f_91079_ = false;
    }
}
