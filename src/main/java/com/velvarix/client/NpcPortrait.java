package com.velvarix.client;

import com.velvarix.client.render.IslanderRenderer;
import com.velvarix.client.screen.NpcPanel;
import com.velvarix.entity.tide.IslanderEntity;

import java.lang.ref.WeakReference;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * A still portrait of an islander drawn to the left of the panel of a screen
 * that opened shortly after talking to them, while they stay alive and within
 * 16 blocks of the player.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class NpcPortrait {

    /** How soon after talking to an islander a screen must open to get the portrait. */
    private static final long OPEN_WINDOW_MS = 2500L;

    private static WeakReference<LivingEntity> talking = new WeakReference<>(null);
    private static long clickedAt;
    private static Screen shownOn;

    /** A slight three-quarter turn away from facing the viewer square-on. */
    private static final float TURN = 14f;

    private NpcPortrait() {}

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Only the client side of the interaction records the talk.
        if (!event.getLevel().m_5776_()) return;
        if (event.getTarget() instanceof IslanderEntity npc) {
            talking = new WeakReference<>(npc);
            clickedAt = Util.m_137550_();
            // Clears the last screen, so a screen kept open from an earlier talk no longer shows
            // the portrait.
            shownOn = null;             // wait for the screen this talk opens
        }
    }

    @SubscribeEvent
    public static void onOpen(ScreenEvent.Opening event) {
        Screen screen = event.getNewScreen();
        // Chat and pause screens neither receive the portrait nor replace the remembered screen.
        if (screen == null || screen instanceof ChatScreen
                || screen instanceof PauseScreen) return;
        // Remember a screen opened within the window after a talk; onRender draws on it.
        if (talking.get() != null && Util.m_137550_() - clickedAt < OPEN_WINDOW_MS) shownOn = screen;
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        Screen screen = event.getScreen();
        LivingEntity npc = talking.get();
        // Only the exact screen instance remembered in onOpen gets drawn on; the weak reference
        // drops islanders that are gone.
        if (screen != shownOn || npc == null || !npc.m_6084_()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Squared distance against 16 squared avoids a square root.
        if (mc.f_91074_ == null || npc.m_20280_(mc.f_91074_) > 16.0 * 16.0) return;

        // Centre the figure in the free strip to the left of the panel.
        int left = panelLeft(screen);
        int room = left - 12;       // px of free canvas beside the panel edge, margins
        // With less than 60 px beside the panel the portrait is skipped; panelLeft gives 0 for
        // other screens, which always skips.
        if (room < 60) return;
        // Fit the figure to the room beside the panel, capped relative to the screen height.
        int size = Math.min(Math.round(room / 1.25f), Math.round(screen.f_96544_ * 0.26f));
        int x = left / 2;
        // The y passed is the figure's base, set about one size below mid-screen so the figure
        // sits roughly centred.
        int y = screen.f_96544_ / 2 + Math.round(size * 1.05f);
        drawStill(event.getGuiGraphics(), x, y, size, npc);
    }

    /** Draw a single still portrait facing the viewer, restoring the entity's pose afterwards. */
    private static void drawStill(GuiGraphics g, int x, int y, int size, LivingEntity npc) {
        float bodyRot = npc.f_20883_;
        float yRot = npc.m_146908_();
        float xRot = npc.m_146909_();
        float headO = npc.f_20886_;
        float head = npc.f_20885_;
        // Every field changed below is saved here and restored in finally, so the live entity's
        // pose is the same after drawing even if rendering throws.
        boolean named = npc.m_20151_();

        // Turn them toward the viewer and flip the pose by half a turn to keep them upright.
        float face = 180f - TURN;
        npc.f_20883_ = face;
        npc.m_146922_(face - 5.6f);
        npc.m_146926_(0f);
        npc.f_20885_ = npc.m_146908_();
        npc.f_20886_ = npc.m_146908_();
        // The name tag is hidden for the portrait.
        npc.m_20340_(false);

        // The flag is cleared in finally so world rendering of islanders is never left in GUI
        // mode.
        IslanderRenderer.inGui = true;
        try {
            Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
            InventoryScreen.m_280432_(g, x, y, size, pose, null, npc);
        } finally {
            IslanderRenderer.inGui = false;
            npc.f_20883_ = bodyRot;
            npc.m_146922_(yRot);
            npc.m_146926_(xRot);
            npc.f_20886_ = headO;
            npc.f_20885_ = head;
            npc.m_20340_(named);
        }
    }

    /** The screen's own panel left edge, whichever it is. */
    private static int panelLeft(Screen screen) {
        if (screen instanceof AbstractContainerScreen<?> c)
            return c.getGuiLeft();
        if (screen instanceof NpcPanel np) return np.npcPanelLeft();
        return 0;
    }
}
