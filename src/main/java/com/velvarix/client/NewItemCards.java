/*
 * Checks the client player's inventory every 10 player ticks and records newly seen mod items by
 * registry path in a text file through GuideStore. Each new non-fish item with a use line is
 * queued as a one-count copy. render, given the screen width, shows queued items one at a time for
 * seven seconds in a slot reserved from RightColumn, fading each out. reload drops the cached set,
 * so the next tick re-reads the file and primes again.
 */
package com.velvarix.client;

import com.velvarix.client.widget.Surface;
import com.velvarix.item.FishItem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A short card, seven seconds, top-right, for mod items (fish excluded)
 * that newly turn up in the player's inventory and have a use line.
 *
 * Items already in the pack on the first sweep are recorded as seen
 * without a card, so a fresh start doesn't read out the whole inventory.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class NewItemCards {

    private static final String FILE = "velvarix-new-items.txt";
    private static final long SHOW_MS = 7000L;
    private static final int W = 190, PAD = 6;

    private static Set<String> seen;
    private static boolean primed;
    private static final Deque<ItemStack> QUEUE = new ArrayDeque<>();
    private static ItemStack shown = ItemStack.f_41583_;
    private static long shownAt;

    private NewItemCards() {}

    public static void reload() {
        seen = null;
        primed = false;
    }

    private static Set<String> seen() {
        // The set is read from the file once and then kept in memory. onTick adds to it and writes
        // it back whole.
        if (seen == null) seen = new HashSet<>(GuideStore.lines(FILE));
        return seen;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !GuideStore.ready() || mc.f_91074_.f_19797_ % 10 != 0) return;
        Set<String> known = seen();
        // True only on a first sweep when the file gave no paths: those items are recorded but not
        // queued.
        boolean fresh = known.isEmpty() && !primed;
        boolean added = false;
        Inventory inventory = mc.f_91074_.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_()) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            // Only items in the "velvarix" namespace are tracked, and the known set stores the
            // path alone.
            if (id == null || !"velvarix".equals(id.m_135827_())) continue;
            if (stack.m_41720_() instanceof FishItem) continue;
            // A path already in the set is skipped, so each item gets at most one card, even
            // across several stacks.
            if (!known.add(id.m_135815_())) continue;
            added = true;
            if (!fresh && ItemHowTo.useLine(stack) != null) QUEUE.add(stack.m_255036_(1));
        }
        primed = true;
        // The file is rewritten only when this sweep added a path.
        if (added) GuideStore.write(FILE, String.join("\n", known));
    }

    public static void render(GuiGraphics g, int width) {
        Minecraft mc = Minecraft.m_91087_();
        long now = Util.m_137550_();
        // The next item is polled when nothing is shown or the current card has passed 7000 ms. An
        // empty queue leaves shown empty and restarts the clock.
        if (shown.m_41619_() || now - shownAt > SHOW_MS) {
            shown = QUEUE.isEmpty() ? ItemStack.f_41583_ : QUEUE.poll();
            shownAt = now;
        }
        if (shown.m_41619_() || mc.f_91066_.f_92062_) return;
        Font font = mc.f_91062_;
        Component use = ItemHowTo.useLine(shown);
        List<FormattedCharSequence> lines =
                font.m_92923_(use == null ? Component.m_237119_() : use, W - 32);
        // Body text wraps at 158 px, and at most four lines are drawn. Two lines give 16+20+6=42,
        // while no use line gives 22, which is raised to the 30 minimum.
        int h = 16 + Math.min(4, lines.size()) * 10 + PAD;
        h = Math.max(h, 30);
        int x = width - PAD - W;
        int y = RightColumn.reserve(h);
        // left falls from 1 to 0 over the display time. The alpha is min(1, left*4), so the card
        // stays opaque until its last 1.75 s; at 6 s, for example, it is about 0.57.
        float left = 1f - (now - shownAt) / (float) SHOW_MS;
        Surface.hud(g, x, y, W, h, -866468, Math.min(1f, left * 4f));
        g.m_280480_(shown, x + PAD, y + PAD);
        int tx = x + PAD + 20;
        g.m_280614_(font, Component.m_237110_("item.velvarix.new_item", shown.m_41786_()),
                tx, y + PAD, -866468, false);
        int ty = y + PAD + 10;
        for (int i = 0; i < lines.size() && i < 4; i++) {
            g.m_280649_(font, lines.get(i), tx, ty, -6442816, false);
            ty += 10;
        }
    }
}
