/*
 * Keeps the crew and shoal state from the latest social packet in static fields and draws it as a
 * box in the right-hand HUD column. accept() stores a packet and zeroes the age counter, and
 * tick() ages it and wipes everything once 60 ticks pass without a new one. render() only reads
 * these fields. It sizes the box from the rows and the widest text, asks RightColumn for a y
 * position, and then draws the frame, the lines and a progress bar.
 */
package com.velvarix.client;

import com.velvarix.client.widget.Layout;
import com.velvarix.net.s2c.S2CSocial;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * HUD социалки: состав экипажа с бонусами и прогресс косяка.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientSocial implements IGuiOverlay {

    public static final ClientSocial INSTANCE = new ClientSocial();

    private static int crew;
    private static List<String> mates = List.of();
    private static float valueBonus;
    private static float biteBonus;
    private static float shoalProgress;
    private static int shoalSeconds;

    /**
     * Ticks since the last packet. MAX_VALUE means there is no data, and tick() never increments
     * it past that value, so it cannot overflow.
     */
    private static int age = Integer.MAX_VALUE;

    private static final int MARGIN = 6;
    private static final int PAD = 6;
    private static final int WIDTH = 132;
    private static final int BODY = 0xE00C1826;
    private static final int OUTLINE = 0xFF060D16;

    private ClientSocial() {
    }

    public static void accept(S2CSocial packet) {
        crew = packet.crew;
        mates = packet.names;
        valueBonus = packet.valueBonus;
        biteBonus = packet.biteBonus;
        shoalProgress = packet.shoalProgress;
        shoalSeconds = packet.shoalSeconds;
        age = 0;
    }

    public static void clear() {
        crew = 0;
        mates = List.of();
        // This chained assignment zeroes all three floats, so after a timeout the render gate sees
        // no crew and no shoal, and the box disappears.
        valueBonus = biteBonus = shoalProgress = 0.0F;
        shoalSeconds = 0;
        age = Integer.MAX_VALUE;
    }

    /** Без свежего пакета больше 60 тиков всё сбрасываем. */
    public static void tick() {
        // The guard stops age from wrapping to a negative value. A negative age would never exceed
        // 60 again.
        if (age < Integer.MAX_VALUE) {
            age++;
        }
        // After clear() the age is MAX_VALUE again, so later ticks call clear() repeatedly until
        // the next packet resets age to 0.
        if (age > 60) {
            clear();
        }
    }

    /** Идет ли косяк. */
    public static boolean shoalRunning() {
        return shoalSeconds > 0;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        // Пока активен HUD рыбалки, не рисуем.
        if (FishingHudState.isActive()) {
            return;
        }
        // Показываем только когда есть что сказать
        boolean shoal = shoalSeconds > 0 || shoalProgress > 0.02F;
        if (crew <= 0 && !shoal) {
            return;
        }
        boolean running = shoalSeconds > 0;

        // One row holds the crew count, one the bonuses, and one each mate name; the shoal line
        // always adds one more. For example, crew 3 with 2 mates gives 2+2+1 = 5 rows.
        int rows = (crew > 0 ? 2 + mates.size() : 0) + 1;
        // Each row is 11 px tall, padding goes on both sides, and 3 px are left for the bar. For 5
        // rows: 6*2 + 5*11 + 3 = 70.
        int h = PAD * 2 + rows * 11 + 3;

        // These width measurements must build the same components that are drawn below, or the box
        // will not fit its text.
        int widest = mc.f_91062_.m_92852_(running
                ? Component.m_237110_("hud.velvarix.shoal_running", shoalSeconds)
                : Component.m_237115_("hud.velvarix.shoal_building"));
        if (crew > 0) {
            widest = Math.max(widest, mc.f_91062_.m_92852_(Component.m_237110_("hud.velvarix.crew", crew)));
            widest = Math.max(widest, mc.f_91062_.m_92852_(Component.m_237110_("hud.velvarix.crew_bonus",
                    Math.round(valueBonus * 100), Math.round(biteBonus * 100))));
            for (String mate : mates) {
                widest = Math.max(widest, mc.f_91062_.m_92895_("• " + mate));
            }
        }
        // The width is at least 132 and otherwise text width plus padding, capped at half the
        // screen. With widest 150 on a 400-wide screen: max(132, min(200, 162)) = 162.
        int boxW = Math.max(WIDTH, Math.min(width / 2, widest + PAD * 2));

        int x = width - MARGIN - boxW;
        // Занимаем место в правой колонке.
        int y = RightColumn.reserve(h);

        g.m_286007_(() -> {
            g.m_280509_(x, y, x + boxW, y + h, BODY);
            // These four 1 px rectangles form the outline, and the two after them draw a small
            // accent corner at the top left.
            g.m_280509_(x, y, x + boxW, y + 1, OUTLINE);
            g.m_280509_(x, y + h - 1, x + boxW, y + h, OUTLINE);
            g.m_280509_(x, y, x + 1, y + h, OUTLINE);
            g.m_280509_(x + boxW - 1, y, x + boxW, y + h, OUTLINE);
            g.m_280509_(x + 1, y + 1, x + 4, y + 2, 0xFF6FD0DD);
            g.m_280509_(x + 1, y + 1, x + 2, y + 4, 0xFF6FD0DD);
        });

        int lineY = y + PAD;
        if (crew > 0) {
            Layout.drawLeft(g, mc.f_91062_, Component.m_237110_("hud.velvarix.crew", crew),
                    x + PAD, lineY, boxW - PAD * 2, 0xFFE9F1F6);
            lineY += 11;
            Layout.drawLeft(g, mc.f_91062_, Component.m_237110_("hud.velvarix.crew_bonus",
                            Math.round(valueBonus * 100), Math.round(biteBonus * 100)),
                    x + PAD, lineY, boxW - PAD * 2, 0xFF6FC98A);
            lineY += 11;
            for (String mate : mates) {
                Layout.drawLeft(g, mc.f_91062_, Component.m_237113_("• " + mate),
                        x + PAD, lineY, boxW - PAD * 2, 0xFF9DB0C0);
                lineY += 11;
            }
        }
        if (running) {
            Layout.drawLeft(g, mc.f_91062_,
                    Component.m_237110_("hud.velvarix.shoal_running", shoalSeconds),
                    x + PAD, lineY, boxW - PAD * 2, 0xFF6FC98A);
            lineY += 11;
        } else {
            Layout.drawLeft(g, mc.f_91062_, Component.m_237115_("hud.velvarix.shoal_building"),
                    x + PAD, lineY, boxW - PAD * 2, 0xFF9DB0C0);
            lineY += 11;
        }
        // The bar sits PAD+1 above the bottom edge. It shows full and green while the shoal runs,
        // and otherwise fills by shoalProgress.
        Layout.bar(g, x + PAD, y + h - PAD - 1, boxW - PAD * 2, 2,
                running ? 1.0F : shoalProgress, 0xFF16232F, running ? 0xFF6FC98A : 0xFF4FC3F7);
    }
}
