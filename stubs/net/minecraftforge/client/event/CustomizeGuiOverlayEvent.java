// Stand-in for Forge: lets parts of the vanilla HUD be adjusted while they are drawn.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayList;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class CustomizeGuiOverlayEvent extends Event {
    private final Window window;
    private final GuiGraphics guiGraphics;
    private final float partialTick;

    protected CustomizeGuiOverlayEvent(Window window, GuiGraphics guiGraphics, float partialTick) {
        this.window = window;
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
    }

    @Cancelable
    public static class BossEventProgress extends CustomizeGuiOverlayEvent {
        private final LerpingBossEvent bossEvent;
        private final int x, y;
        private int increment;

        public BossEventProgress(Window window, GuiGraphics g, float partialTick, LerpingBossEvent bossEvent, int x, int y, int increment) {
            super(window, g, partialTick);
            this.bossEvent = bossEvent;
            this.x = x;
            this.y = y;
            this.increment = increment;
        }

        public int getY() { return y; }
        /**
         * Nothing here can change the increment, while Forge's setIncrement lets handlers change
         * the spacing to the next bar.
         */
        public int getIncrement() { return increment; }
    }

    public static class DebugText extends CustomizeGuiOverlayEvent {
        private final ArrayList<String> left, right;

        public DebugText(Window window, GuiGraphics g, float partialTick, ArrayList<String> left, ArrayList<String> right) {
            super(window, g, partialTick);
            this.left = left;
            this.right = right;
        }

        public ArrayList<String> getLeft() { return left; }
        public ArrayList<String> getRight() { return right; }
    }
}
