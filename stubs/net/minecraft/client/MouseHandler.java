// Stand-in for the host: mouse input (buttons, movement, wheel) routed to the screen or the key mappings.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean isLeftPressed;
    private double xpos, ypos;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public boolean m_91560_() { return isLeftPressed; }
    public double m_91589_() { return xpos; }
    public double m_91594_() { return ypos; }
    public void m_91601_() { if (minecraft.m_91302_()) mouseGrabbed = true; }
    public void m_91602_() { mouseGrabbed = false; }
}
