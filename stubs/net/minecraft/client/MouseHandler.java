// Stand-in for the host: mouse input (buttons, movement, wheel) routed to the screen or the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean isLeftPressed;
    private double xpos, ypos;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    private double guiX() { return xpos * minecraft.m_91268_().m_85445_() / Math.max(1, minecraft.m_91268_().m_85443_()); }
    private double guiY() { return ypos * minecraft.m_91268_().m_85446_() / Math.max(1, minecraft.m_91268_().m_85444_()); }

    /**
     * The window handle and modifiers are ignored here; the game drops events from other windows
     * and, on macOS, turns Control with a left click into a right click.
     */
    public void m_91530_(long window, int button, int action, int modifiers) {
        boolean press = action == 1;
        if (button == 0) isLeftPressed = press;
        Screen screen = minecraft.f_91080_;
        if (screen != null && minecraft.m_91265_() == null) {
            double x = guiX(), y = guiY();
            if (press) {
                if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button))) screen.m_6375_(x, y, button);
            } else if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, button))) {
                screen.m_6348_(x, y, button);
            }
        } else if (screen == null) {
            InputConstants.Key key = InputConstants.Type.MOUSE.m_84895_(button);
            KeyMapping.m_90837_(key, press);
            if (press) KeyMapping.m_90835_(key);
        }
    }

    public boolean m_91560_() { return isLeftPressed; }
    public double m_91589_() { return xpos; }
    public double m_91594_() { return ypos; }
    public void m_91601_() { if (minecraft.m_91302_()) mouseGrabbed = true; }
    public void m_91602_() { mouseGrabbed = false; }
}
