// Stand-in for the host: key input (press, release, typed characters) routed to the screen or the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class KeyboardHandler {
    public static final int RELEASE = 0, PRESS = 1, REPEAT = 2;
    private final Minecraft minecraft;
    private final Set<Integer> held = new HashSet<>();
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Whether the key (a GLFW key code) is held. */
    public boolean isHeld(int key) { return held.contains(key); }

    public void m_90893_(long window, int key, int scanCode, int action, int modifiers) {
        if (action == RELEASE) held.remove(key); else held.add(key);
        Screen screen = minecraft.f_91080_;
        boolean handled = false;
        if (screen != null) {
            if (action != RELEASE && key >= 262 && key <= 265) minecraft.m_264033_(InputType.KEYBOARD_ARROW);
            else if (action != RELEASE && key == 258) minecraft.m_264033_(InputType.KEYBOARD_TAB);
            if (action == PRESS || action == REPEAT) {
                if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, key, scanCode, modifiers))) {
                    handled = screen.m_7933_(key, scanCode, modifiers);
                    if (!handled) handled = MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Post(screen, key, scanCode, modifiers));
                } else handled = true;
            } else {
                if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(screen, key, scanCode, modifiers))) {
                    handled = screen.m_7920_(key, scanCode, modifiers);
                    if (!handled) handled = MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Post(screen, key, scanCode, modifiers));
                } else handled = true;
            }
        }
        if (!handled && minecraft.f_91080_ == null) {
            InputConstants.Key input = InputConstants.m_84827_(key, scanCode);
            if (action == RELEASE) {
                KeyMapping.m_90837_(input, false);
            } else {
                KeyMapping.m_90837_(input, true);
                KeyMapping.m_90835_(input);
                if (key == 256 && action == PRESS && minecraft.f_91073_ != null) minecraft.m_91152_(new PauseScreen(true));
            }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    public String m_90876_() { return clipboard; }
    public void m_90911_(String text) { clipboard = text == null ? "" : text; }
}
