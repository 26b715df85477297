package com.velvarix.client.screen;

import com.velvarix.client.FCKeys;
import com.velvarix.client.KeyDefaults;
import com.velvarix.client.ocean.RenderUtil;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.OceanTheme;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/** The key bindings, each rebindable; "Reset All" lays the defaults back down. */
public class KeyBindsScreen extends OceanListScreen {
    private final KeyMapping[] mappings;
    /** The binding the next key press will become, or null while nothing is being listened for. */
    private KeyMapping selected;

    public KeyBindsScreen(Screen lastScreen) {
        super(lastScreen, Component.m_237115_("velvarix.options.keybinds"));

        Options options = Minecraft.m_91087_().f_91066_;
        // Two vanilla bindings are left out of the list.
        mappings = Arrays.stream(options.f_92059_)
                .filter(m -> m != options.f_92055_ && m != options.f_92101_)
                // Bindings KeyDefaults marks as hidden are not listed.
                .filter(m -> !KeyDefaults.hidden(m))
                // Iris's bindings are left out by name and by category.
                .filter(m -> !m.m_90860_().startsWith("iris.") && !m.m_90858_().startsWith("iris."))
                .toArray(KeyMapping[]::new);
        // Sorted by category first, then by the name as shown in the current language, so rows of
        // one category stay together.
        Arrays.sort(mappings, Comparator.comparing(KeyMapping::m_90858_)
                .thenComparing(m -> Component.m_237115_(m.m_90860_()).getString()));
    }

    @Override protected int rowCount() { return mappings.length; }

    @Override
    protected OceanButton extraButton() {
        return new OceanButton(0, 0, 150, 20, Component.m_237115_("controls.resetAll"), b -> {
            // Only the listed bindings are reset; bindings filtered out above keep whatever key
            // they have.
            for (KeyMapping mapping : mappings) mapping.m_90848_(KeyDefaults.defaultKey(mapping));
            // The key lookup table must be rebuilt after any change, or presses keep reaching the
            // old bindings.
            KeyMapping.m_90854_();
        }).noIcon();
    }

    @Override
    protected void renderRow(GuiGraphics graphics, int index, int x, int y, int width, int height, boolean hovered) {
        KeyMapping mapping = mappings[index];
        boolean listening = selected == mapping;
        // A binding that is unbound is never flagged, so several unbound rows do not all show as
        // conflicting.
        boolean conflict = !mapping.m_90862_() && hasConflict(mapping);
        int keyWidth = 92;

        graphics.m_280262_();
        RenderUtil.begin();
        Matrix4f m = graphics.m_280168_().m_85850_().m_252922_();
        // Translucent row backing.
        RenderUtil.rect(m, x, y, width, height, hovered ? 0x40FFFFFF : 0x30000000);
        // The key sits on a plank; the plank lights up while it is being listened for.
        OceanTheme.plank(m, x + width - keyWidth, y, keyWidth, height, listening ? 0.6F : hovered ? 0.25F : 0.0F, 1);
        if (listening) {
            RenderUtil.outline(m, x + width - keyWidth - 1, y - 1, keyWidth + 2, height + 2, 1, 0xFFFFE08A);
        }
        RenderUtil.end();

        Layout.drawLeft(graphics, OceanTheme.font(), Component.m_237115_(mapping.m_90860_()),
                x + 6, y + (height - 8) / 2, width - keyWidth - 12, -1445386);

        Component key = listening ? Component.m_237113_("> ").m_7220_(FCKeys.label(mapping)).m_130946_(" <") : FCKeys.label(mapping);
        int color = listening ? -9449251 : conflict ? -1936772 : -1445386;
        Layout.drawCentered(graphics, OceanTheme.font(), key,
                x + width - keyWidth + keyWidth / 2, y + (height - 8) / 2, keyWidth - 8, color);
    }

    /** Does some other binding answer the same key? */
    private boolean hasConflict(KeyMapping mapping) {
        // Compares against the listed bindings only, so a clash with a hidden or filtered binding
        // is not flagged.
        for (KeyMapping other : mappings) {
            if (other != mapping && mapping.m_90850_(other)) return true;
        }
        return false;
    }

    @Override
    protected void rowClicked(int index, int button) {
        // Clicking another row while listening simply moves the listening to that row.
        selected = mappings[index];
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While listening, every mouse click becomes the new binding, including clicks on other
        // rows or buttons.
        if (selected != null) {
            // A mouse button rebinds the row just as a key does.
            f_96541_.f_91066_.m_92159_(selected, InputConstants.Type.MOUSE.m_84895_(button));
            selected = null;
            KeyMapping.m_90854_();
            return true;
        }
        // Only reached when nothing is listening, so ordinary clicks work as usual.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While listening, no key reaches the screen, so Escape unbinds rather than closing it.
        if (selected != null) {
            // Escape unbinds the key.
            if (keyCode == 256) {
                f_96541_.f_91066_.m_92159_(selected, InputConstants.f_84822_);
            } else {
                f_96541_.f_91066_.m_92159_(selected, InputConstants.m_84827_(keyCode, scanCode));
            }
            selected = null;
            // Rebuilt after each rebind for the same reason as Reset All.
            KeyMapping.m_90854_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
