package com.velvarix.client;

import com.velvarix.client.screen.FCScreenStyle;
import com.velvarix.social.Rank;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Reskins the survival inventory and chest screens in VelvaRix's panel style, with slot wells,
 * a figure box and an info box, and highlights the hovered slot on every container screen.
 */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class InventorySkin {
    private static final int SLOT = 18;   // grid pitch — what every item drops into
    private static final int WELL = 1;    // overhang around a slot, so it reads set into the panel
    // screen-local slot positions
    public static final int ARMOUR_X  = 8;
    public static final int ARMOUR_Y  = 8;
    public static final int ARMOUR_ROWS = 4;
    public static final int BAG_X     = 8;
    public static final int BAG_Y     = 84;
    public static final int HOTBAR_Y  = 142;
    // left and right edge of the slot grid, where the hotbar divider runs
    public static final int GRID_LEFT  = BAG_X - 2;            // 6
    /**
     * Nine slots at an 18px pitch, 2px either side: 8 + 162 + 2 = 172.
     */
    public static final int GRID_RIGHT = BAG_X + 9 * SLOT + 2; // 172
    /**
     * 18 + 1*2 + 2 = 22, so FIGURE_X = 6 + 22 + 2 = 30.
     */
    public static final int ARMOUR_WELL_W = SLOT + WELL * 2 + 2;   // width of the armour column's well
    public static final int BAG_WELL_Y    = BAG_Y - 2;             // where the bag's well sits in the panel
    public static final int FIGURE_X = GRID_LEFT + ARMOUR_WELL_W + 2;   // 30
    public static final int FIGURE_Y = ARMOUR_Y - 2;                    // 6
    public static final int INV_EXTRA = 0;
    public static final int INV_WIDE = 48;
    public static final int FIGURE_H = ARMOUR_ROWS * SLOT + 2;          // 74
    /** The info box beside the player figure. */
    public static final int INFO_Y = ARMOUR_Y - 2;   // 6 — level with the figure box
    public static final int INFO_H = FIGURE_H;       // 74 — bottom at y80
    /** The offhand column: offhand at the bottom, backpack above it, tank on top. */
    public static final int OFFHAND_Y = INFO_Y + INFO_H - SLOT; // 62, flush with the box's bottom
    public static final int BACKPACK_Y = INFO_Y + INFO_H - SLOT * 2; // 44, above the offhand
    /**
     * Three slots stacked up from the box bottom at y80: 62, 44, 26.
     */
    public static final int TANK_Y = INFO_Y + INFO_H - SLOT * 3; // 26, above the backpack
    /** Width of the info box: fits the widest rank label, clamped to 62..90. */
    public static int infoW() {
        var f = Minecraft.m_91087_().f_91062_;
        int w = f.m_92852_(Component.m_237115_("gui.velvarix.rank"));
        for (var r : Rank.values())
            w = Math.max(w, f.m_92852_(Component.m_237115_(r.translationKey())));
        w = Math.max(w, f.m_92852_(Component.m_237115_("rank.velvarix.fishpass")));
        // Padding of 10px; e.g. a 70px label gives 80, and a 30px label is raised to 62.
        return Mth.m_14045_(w + 10, 62, 90);
    }
    /** The figure box takes whatever width the info box leaves. */
    public static int figureW() { return 188 - infoW(); }
    /** The info box rides the figure's right edge with a 2px gap. */
    public static int infoX() { return FIGURE_X + figureW() + 2; }
    /** The offhand column, just inside the figure box's right edge. */
    public static int offhandX() { return FIGURE_X + figureW() - SLOT - 2; }

    private InventorySkin() {
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Pre event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> abstractScreen)) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // The survival inventory gets the full reskin, drawn deferred so it lands after the
        // vanilla background; the hover highlight follows on top.
        if (abstractScreen instanceof InventoryScreen inv) {
            g.m_286007_(() -> drawInventory(g, inv));
            hover(g, inv, event.getMouseX(), event.getMouseY());
        } else if (abstractScreen instanceof ContainerScreen chest) {
            // Chests get the same panel treatment; only ContainerScreen is matched, so other
            // container screens fall through to the creative check or get nothing.
            g.m_286007_(() -> drawChest(g, chest));
            hover(g, chest, event.getMouseX(), event.getMouseY());
        } else if (abstractScreen instanceof CreativeModeInventoryScreen creative) {
            // creative keeps its own panel; only the hover highlight
            hover(g, creative, event.getMouseX(), event.getMouseY());
        }
    }

    // the creative screen's static selected tab, found by type through reflection
    private static Field selectedTabField;
    private static boolean selectedTabLooked;

    /** Redraws the selected creative tab's name on a dark backing. */
    @SubscribeEvent
    public static void onRenderPost(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof CreativeModeInventoryScreen c)) return;
        // The field lookup runs at most once per session, even when it finds nothing; a null field
        // after that means the label is simply skipped.
        if (!selectedTabLooked) {
            selectedTabLooked = true;
            for (var f : CreativeModeInventoryScreen.class.getDeclaredFields()) {
                // The field is found by type rather than name, so it takes the first static
                // CreativeModeTab field declared on the screen class.
                if (f.getType() == CreativeModeTab.class
                        && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    selectedTabField = f;
                    break;
                }
            }
        }
        if (selectedTabField == null) return;
        try {
            if (!(selectedTabField.get(null) instanceof CreativeModeTab tab)) return;
            // Search and inventory tabs are left alone, and they keep their own header.
            if (tab.m_257962_() == CreativeModeTab.Type.SEARCH
                    || tab.m_257962_() == CreativeModeTab.Type.INVENTORY) return;
            GuiGraphics g = event.getGuiGraphics();
            Font font = Minecraft.m_91087_().f_91062_;
            int x = c.getGuiLeft() + 8;
            int y = c.getGuiTop() + 6;
            g.m_280168_().m_85836_();
            // Raising z by 300 puts the backing and label above the items drawn in the same frame.
            g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
            g.m_280509_(x - 2, y - 2, x + font.m_92852_(tab.m_40786_()) + 2, y + 10, 0xFF0E141D);
            g.m_280614_(font, tab.m_40786_(), x, y, 0xFF6FD0DD, false);
            g.m_280168_().m_85849_();
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Clearing the field while the looked flag stays set makes any failure permanent for
            // the session.
            selectedTabField = null; // give up on the label rather than fail every frame
        }
    }

    /** Highlights the active slot under the mouse. */
    private static void hover(GuiGraphics g, AbstractContainerScreen<?> s, int mx, int my) {
        Slot hovered = s.getSlotUnderMouse();
        // Inactive slots, such as hidden ones, get no highlight.
        if (hovered == null || !hovered.m_6659_()) return;
        g.m_286007_(() -> FCScreenStyle.slotHover(g, s.getGuiLeft() + hovered.f_40220_,
                s.getGuiTop() + hovered.f_40221_));
    }

    private static void drawInventory(GuiGraphics g, InventoryScreen s) {
        int x = s.getGuiLeft();
        int y = s.getGuiTop();
        FCScreenStyle.panel(g, x, y, s.getXSize(), s.getYSize());
        // armour column: 4 slots in one well
        well(g, x, y, ARMOUR_X, ARMOUR_Y, 1, ARMOUR_ROWS);
        for (int row = 0; row < ARMOUR_ROWS; row++) {
            FCScreenStyle.slot(g, x + ARMOUR_X, y + ARMOUR_Y + row * SLOT);
        }
        // box behind the player figure
        FCScreenStyle.inset(g, x + FIGURE_X, y + FIGURE_Y, figureW(), FIGURE_H);
        FCScreenStyle.inset(g, x + infoX(), y + INFO_Y, infoW(), INFO_H); // the info box
        // offhand column: tank, backpack and offhand share one well
        well(g, x, y, offhandX(), TANK_Y, 1, 3);
        FCScreenStyle.slot(g, x + offhandX(), y + BACKPACK_Y);
        FCScreenStyle.slot(g, x + offhandX(), y + TANK_Y);
        FCScreenStyle.slot(g, x + offhandX(), y + OFFHAND_Y);
        // main inventory and hotbar
        drawBag(g, x + 24, y + INV_EXTRA);
    }

    private static void drawChest(GuiGraphics g, ContainerScreen s) {
        int x = s.getGuiLeft();
        int y = s.getGuiTop();
        // The row count sizes both the well and the grid.
        int rows = s.m_6262_().m_39265_();
        FCScreenStyle.panel(g, x, y, s.getXSize(), s.getYSize());
        well(g, x, y, BAG_X, 18, 9, rows);
        FCScreenStyle.slotGrid(g, x + BAG_X, y + 18, 9, rows);
        // the player's inventory sits at the bottom of the panel
        drawBag(g, x, y + s.getYSize() - 166);
    }

    private static void drawBag(GuiGraphics g, int x, int y) {
        well(g, x, y, BAG_X, BAG_Y, 9, 3);
        FCScreenStyle.slotGrid(g, x + BAG_X, y + BAG_Y, 9, 3);
        // faint lines between the bag rows
        for (int row = 1; row < 3; row++) {
            // The line sits 1px above each row boundary, for rows 1 and 2 only.
            int split = y + BAG_Y + row * SLOT - 1;
            g.m_280509_(x + BAG_X, split, x + BAG_X + 9 * SLOT, split + 1, 0x18FFFFFF);
        }
        well(g, x, y, BAG_X, HOTBAR_Y, 9, 1);
        FCScreenStyle.slotGrid(g, x + BAG_X, y + HOTBAR_Y, 9, 1);
        // a dark rule above the hotbar, with a hairline highlight under it
        // so it reads set into the panel rather than painted onto it.
        int pocketRim = y + HOTBAR_Y - WELL - 2;
        g.m_280509_(x + GRID_LEFT, pocketRim, x + GRID_RIGHT, pocketRim + 1, 0x33000000);
        g.m_280509_(x + GRID_LEFT, pocketRim + 1, x + GRID_RIGHT, pocketRim + 2, 0x10FFFFFF);
    }

    /** Deepen the well around a slot region so the slots read set into the panel. */
    private static void well(GuiGraphics g, int panelX, int panelY, int slotX, int slotY, int cols, int rows) {
        // The inset overhangs the slots by WELL + 1 on each side; e.g. one slot gives a 22px
        // square starting 2px up and left.
        FCScreenStyle.inset(g, panelX + slotX - WELL - 1, panelY + slotY - WELL - 1,
                cols * SLOT + (WELL + 1) * 2, rows * SLOT + (WELL + 1) * 2);
    }
}
