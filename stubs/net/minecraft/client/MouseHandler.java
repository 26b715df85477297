// Stand-in for the host: mouse input (buttons, movement, wheel) routed to the screen or the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean isLeftPressed, isMiddlePressed, isRightPressed;
    private double xpos, ypos;
    private int activeButton = -1;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    private double guiX() { return xpos * minecraft.m_91268_().m_85445_() / Math.max(1, minecraft.m_91268_().m_85443_()); }
    private double guiY() { return ypos * minecraft.m_91268_().m_85446_() / Math.max(1, minecraft.m_91268_().m_85444_()); }

    public void m_91530_(long window, int button, int action, int modifiers) {
        boolean press = action == 1;
        if (button == 0) isLeftPressed = press;
        else if (button == 1) isRightPressed = press;
        else if (button == 2) isMiddlePressed = press;
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers))) return;
        activeButton = press ? button : -1;
        if (press) minecraft.m_264033_(InputType.MOUSE);
        Screen screen = minecraft.f_91080_;
        if (screen != null && minecraft.m_91265_() == null) {
            double x = guiX(), y = guiY();
            if (press) {
                if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button))) {
                    boolean handled = screen.m_6375_(x, y, button);
                    MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Post(screen, x, y, button, handled));
                }
            } else {
                if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, button))) {
                    boolean handled = screen.m_6348_(x, y, button);
                    MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Post(screen, x, y, button, handled));
                }
            }
        } else if (minecraft.f_91080_ == null) {
            InputConstants.Key key = InputConstants.Type.MOUSE.m_84895_(button);
            KeyMapping.m_90837_(key, press);
            if (press) KeyMapping.m_90835_(key);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, modifiers));
    }

    public void m_91526_(long window, double xOffset, double yOffset) {
        double delta = (minecraft.f_91066_.m_231821_().m_231551_() ? Math.signum(yOffset) : yOffset)
                * minecraft.f_91066_.m_232122_().m_231551_();
        Screen screen = minecraft.f_91080_;
        if (screen != null && minecraft.m_91265_() == null) {
            double x = guiX(), y = guiY();
            if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, x, y, delta))) {
                if (screen.m_6050_(x, y, delta)) return;
                MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Post(screen, x, y, delta));
            }
        } else if (minecraft.f_91074_ != null) {
            if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta, isLeftPressed, isMiddlePressed, isRightPressed, xpos, ypos))) return;
            var inventory = minecraft.f_91074_.m_150109_();
            int steps = (int) Math.signum(delta);
            inventory.f_35977_ = Math.floorMod(inventory.f_35977_ - steps, 9);
        }
    }

    public void m_91561_(long window, double x, double y) {
        double oldX = guiX(), oldY = guiY();
        this.xpos = x;
        this.ypos = y;
        Screen screen = minecraft.f_91080_;
        if (screen != null && minecraft.m_91265_() == null) {
            double gx = guiX(), gy = guiY();
            screen.m_94757_(gx, gy);
            if (activeButton != -1) {
                double dx = gx - oldX, dy = gy - oldY;
                if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(screen, gx, gy, activeButton, dx, dy))) {
                    if (!screen.m_7979_(gx, gy, activeButton, dx, dy))
                        MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Post(screen, gx, gy, activeButton, dx, dy));
                }
            }
        }
    }

    public boolean m_91560_() { return isLeftPressed; }
    public boolean m_91584_() { return isMiddlePressed; }
    public boolean m_91586_() { return isRightPressed; }
    public double m_91589_() { return xpos; }
    public double m_91594_() { return ypos; }
    public boolean m_91600_() { return mouseGrabbed; }
    public void m_91601_() { if (minecraft.m_91302_()) mouseGrabbed = true; }
    public void m_91602_() { mouseGrabbed = false; }
}
