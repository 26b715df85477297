package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.inventory.BackpackSlot;
import com.velvarix.inventory.TankSlot;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SCreativeSlot;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shows the tank and backpack slots on the creative inventory tab and sends
 * changes made to them there to the server.
 *
 * The creative menu wraps the player's slots, so the wrappers of the tank and
 * backpack are moved into place by reflection before the screen is drawn.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class CreativeSlots {

    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private CreativeSlots() {}

    /** Where the tank and backpack stand on the inventory tab. */
    private static final int X = 127;
    private static final int TANK_Y = 6;
    private static final int BACKPACK_Y = 33;

    /** The Slot fields holding position, looked up once. */
    private static Field slotX, slotY;
    /** The field through which a creative wrapper reaches the slot it stands for. */
    private static Field wrapperTarget;
    private static boolean looked;

    /** What was last seen in each of them, so that only changes are sent. */
    private static ItemStack sentBackpack, sentTank;

    /**
     * Runs at most once per session. The flag is set before the search so a failed search is not
     * retried every frame. slotX then stays null and the slots are never moved.
     */
    private static void look() {
        if (looked) return;
        looked = true;
        try {
            // The first two public final instance ints of Slot are taken as its x and y.
            List<Field> ints = new ArrayList<>();
            // This relies on the declared field order of Slot. With fewer than two matching ints,
            // both fields stay null and the move is skipped.
            for (Field f : Slot.class.getDeclaredFields()) {
                int m = f.getModifiers();
                if (f.getType() == int.class && Modifier.isPublic(m)
                        && Modifier.isFinal(m) && !Modifier.isStatic(m)) {
                    ints.add(f);
                }
            }
            if (ints.size() >= 2) {
                slotX = ints.get(0); slotY = ints.get(1);
                slotX.setAccessible(true); slotY.setAccessible(true);
            }
        } catch (RuntimeException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] creative slots: no slot position fields", e);
        }
    }

    /** The carried slot a creative wrapper stands for, or itself for one of ours. */
    private static Slot target(Slot wrapper) {
        // The tank and backpack slots are returned as themselves, with no field lookup.
        if (wrapper instanceof BackpackSlot || wrapper instanceof TankSlot) return wrapper;
        try {
            // The cached field is reused while the wrapper is of its declaring class. A wrapper of
            // another class triggers a fresh search that takes the first Slot-typed field.
            if (wrapperTarget == null || !wrapperTarget.getDeclaringClass().isInstance(wrapper)) {
                wrapperTarget = null;
                for (Field f : wrapper.getClass().getDeclaredFields()) {
                    if (Slot.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        wrapperTarget = f;
                        break;
                    }
                }
            }
            // Null when no Slot field exists or the read fails. Callers skip such slots.
            return wrapperTarget == null ? null : (Slot) wrapperTarget.get(wrapper);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static boolean inventoryTab(CreativeModeInventoryScreen screen) {
        return screen.m_258017_();
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Pre event) {
        if (!(event.getScreen() instanceof CreativeModeInventoryScreen screen)
                || !inventoryTab(screen)) return;
        look();
        // Without the position fields the creative tab is left as it is.
        if (slotX == null) return;

        for (Slot slot : screen.m_6262_().f_38839_) {
            Slot target = target(slot);
            if (target == null) continue;
            // -1 marks a slot that is neither ours, and such a slot is left in place.
            int y = target instanceof TankSlot ? TANK_Y
                  : target instanceof BackpackSlot ? BACKPACK_Y : -1;
            if (y < 0) continue;
            // A slot already at its place is skipped, so after the first frame no reflective write
            // is made.
            if (slot.f_40220_ == X && slot.f_40221_ == y) continue;
            try {
                slotX.setInt(slot, X);
                slotY.setInt(slot, y);
            } catch (IllegalAccessException | RuntimeException e) {
                // Clearing slotX makes every later frame return early above. Slots moved before
                // the failure keep their new place.
                slotX = null;
                return;
            }
        }
    }

    /**
     * Draws a slot frame behind the tank and backpack on the inventory tab.
     */
    @SubscribeEvent
    public static void onBackground(ContainerScreenEvent.Render.Background event) {
        if (!(event.getContainerScreen() instanceof CreativeModeInventoryScreen screen)
                || !inventoryTab(screen)) return;
        GuiGraphics g = event.getGuiGraphics();
        int left = screen.getGuiLeft(), top = screen.getGuiTop();
        for (int y : new int[] { TANK_Y, BACKPACK_Y }) {
            // Each frame is 18 by 18 pixels, starting one pixel up and left of the slot. With X =
            // 127 it spans left + 126 to left + 144.
            int x = left + X - 1, sy = top + y - 1;
            // The dark fill is painted first. The white fill shifted one pixel leaves a dark top
            // and left edge. The grey fill then leaves a white bottom and right edge.
            g.m_280509_(x, sy, x + 18, sy + 18, 0xFF373737);
            g.m_280509_(x + 1, sy + 1, x + 18, sy + 18, 0xFFFFFFFF);
            g.m_280509_(x + 1, sy + 1, x + 17, sy + 17, 0xFF8B8B8B);
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Checked once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !mc.f_91074_.m_7500_()
                || !(mc.f_91080_ instanceof CreativeModeInventoryScreen)) {
            // Resetting here means the next opening records the contents instead of sending them
            // as a change.
            sentBackpack = sentTank = null;
            return;
        }
        for (Slot slot : mc.f_91074_.f_36095_.f_38839_) {
            boolean bag = slot instanceof BackpackSlot;
            if (!bag && !(slot instanceof TankSlot)) continue;
            ItemStack now = slot.m_7993_();
            ItemStack was = bag ? sentBackpack : sentTank;
            if (was == null) {
                // First sight of this screen: note what is there, but do not send it.
                if (bag) sentBackpack = now.m_41777_(); else sentTank = now.m_41777_();
                continue;
            }
            // When the stacks are equal, nothing is sent.
            if (ItemStack.m_41728_(was, now)) continue;
            // A copy is kept so that later changes to the live stack do not alter the baseline it
            // is compared with.
            if (bag) sentBackpack = now.m_41777_(); else sentTank = now.m_41777_();
            FCNetwork.toServer(new C2SCreativeSlot(slot.f_40219_, now.m_41777_()));
        }
    }
}
