/*
 * Wires backpack slot locks into container screens. Before a container screen is built, its menu
 * and the local player go to Backpacks.wrap. During the foreground pass, every LockedSlot that
 * passes m_6659_ and reports locked() gets a dark shade and a padlock. If the mouse rests on one,
 * a tooltip names what unlocks it.
 */
package com.velvarix.client;

import com.velvarix.inventory.Backpacks;
import com.velvarix.inventory.LockedSlot;
import com.velvarix.item.BackpackItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Marks locked backpack slots with a padlock and explains, on hover, what
 * unlocks them.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class BackpackScreens {

    private BackpackScreens() {}

    /** Lets the backpack code wrap the screen's menu before the screen is built. */
    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Pre event) {
        // With no local player there is nothing to hand to Backpacks.wrap, so the event is left
        // alone.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (event.getScreen() instanceof AbstractContainerScreen<?> screen) {
            Backpacks.wrap(screen.m_6262_(), mc.f_91074_);
        }
    }

    @SubscribeEvent
    public static void onForeground(ContainerScreenEvent.Render.Foreground event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.m_7500_()) return;

        AbstractContainerScreen<?> screen =
                event.getContainerScreen();
        GuiGraphics g = event.getGuiGraphics();

        boolean any = false;
        // Slot x and y are used as they are, so the shade and padlock are drawn in the container's
        // own coordinate frame.
        for (Slot slot : screen.m_6262_().f_38839_) {
            if (!(slot instanceof LockedSlot locked)) continue;
            if (!slot.m_6659_() || !locked.locked()) continue;

            any = true;
            int x = slot.f_40220_, y = slot.f_40221_;

            g.m_280168_().m_85836_();
            // Depth 260 puts the shade and padlock in front of what the slot already shows; each
            // slot pushes and pops the pose, so the shift never builds up.
            g.m_280168_().m_252880_(0.0F, 0.0F, 260.0F);
            g.m_280509_(x, y, x + 16, y + 16, 0xB0070B10);
            int lx = x + 5, ly = y + 4;
            int steel = 0xFF7D8B99;
            // The padlock is built from rectangles around (x+5, y+4): a top bar and two posts make
            // the shackle, an 8 by 5 body sits below, and a dark 2 by 2 square is the keyhole.
            g.m_280509_(lx + 1, ly, lx + 5, ly + 1, steel);
            g.m_280509_(lx, ly + 1, lx + 1, ly + 3, steel);
            g.m_280509_(lx + 5, ly + 1, lx + 6, ly + 3, steel);
            g.m_280509_(lx - 1, ly + 3, lx + 7, ly + 8, steel);
            g.m_280509_(lx + 2, ly + 5, lx + 4, ly + 7, 0xFF20262E);
            g.m_280168_().m_85849_();
        }
        if (!any) return;

        // Say what is needed, not just what is wrong.
        Slot hovered = screen.getSlotUnderMouse();
        if (hovered instanceof LockedSlot locked
                && locked.locked()
                // Only while nothing is carried.
                && screen.m_6262_().m_142621_().m_41619_()) {
            // Slot indexes below 27 get the second-row text and all others the third; index 10
            // gives locked_row2, index 30 gives locked_row3.
            int row = hovered.m_150661_() < 27 ? 2 : 3;
            Component need =
                    Component.m_237115_(
                            row == 2 ? "inventory.velvarix.locked_row2"
                                     : "inventory.velvarix.locked_row3");

            // The mouse is moved into the same container-relative frame as the slots, and depth
            // 300 keeps the tooltip in front of the padlocks at 260.
            int mx = event.getMouseX() - screen.getGuiLeft();
            int my = event.getMouseY() - screen.getGuiTop();
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
            g.m_280245_(mc.f_91062_, mc.f_91062_.m_92923_(need, 200), mx, my);
            g.m_280168_().m_85849_();
        }
    }

    /** The hint shown on an empty backpack slot. */
    public static Component emptySlotTip() {
        return Component.m_237115_(
                "inventory.velvarix.backpack_slot");
    }

    /** Whether the player is wearing a large backpack. */
    public static boolean wearsLarge() {
        Minecraft mc = Minecraft.m_91087_();
        // False with no local player; otherwise compares the size Backpacks reports for that
        // player.
        return mc.f_91074_ != null
                && Backpacks.size(mc.f_91074_) == BackpackItem.Size.LARGE;
    }
}
