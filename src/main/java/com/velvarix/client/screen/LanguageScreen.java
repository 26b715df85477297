/*
 * Shows a pick list of languages built once in the constructor: the codes in ALLOWED that the
 * language manager knows, in ALLOWED order, or, if none match, every known code sorted. Each
 * frame, renderRow compares a row's code with the manager's current code to decide its highlight.
 * rowClicked hands the code to the manager, copies it into the options, calls an options method,
 * then reloads resources.
 */
package com.velvarix.client.screen;

import com.velvarix.client.ocean.RenderUtil;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanTheme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.LanguageInfo;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/** A short list of the languages VelvaRix offers. */
public class LanguageScreen extends OceanListScreen {
    /** The languages listed, in this order, when they are available. */
    private static final String[] ALLOWED = {"en_us", "ru_ru"};

    /**
     * Row index i is codes.get(i), so rowCount, renderRow and rowClicked all read this one list.
     */
    private final List<String> codes = new ArrayList<>();
    private final Map<String, LanguageInfo> languages;

    public LanguageScreen(Screen lastScreen) {
        super(lastScreen, Component.m_237115_("velvarix.options.language"));
        LanguageManager manager = Minecraft.m_91087_().m_91102_();
        // Keyed by language code; codes only ever holds keys of this map, so languages.get in
        // renderRow finds an entry.
        languages = manager.m_264450_();

        for (String code : ALLOWED) {
            if (languages.containsKey(code)) codes.add(code);
        }
        // Never leave the screen empty: fall back to every language, sorted by code.
        if (codes.isEmpty()) {
            codes.addAll(languages.keySet());
            // Plain string order, so "en_us" sorts before "ru_ru".
            codes.sort(Comparator.naturalOrder());
        }
    }

    @Override protected int rowCount() { return codes.size(); }

    @Override
    protected void renderRow(GuiGraphics graphics, int index, int x, int y, int width, int height, boolean hovered) {
        String code = codes.get(index);
        LanguageInfo info = languages.get(code);
        // Checked every frame against the manager, so the highlight follows a new choice without
        // rebuilding the list.
        boolean current = code.equals(Minecraft.m_91087_().m_91102_().m_264236_());

        graphics.m_280262_();
        RenderUtil.begin();
        Matrix4f m = graphics.m_280168_().m_85850_().m_252922_();
        // The current language sits on a plank; the others get a translucent backing.
        if (current) OceanTheme.plank(m, x, y, width, height, 0.3F, 1);
        else RenderUtil.rect(m, x, y, width, height, hovered ? 0x40FFFFFF : 0x30000000);
        if (current || hovered) OceanTheme.fishIcon(m, x + 5, y + height / 2F - 3, -14184268, -9449251, 1);
        RenderUtil.end();

        Layout.drawCentered(graphics, OceanTheme.font(), info.m_264517_(), x + width / 2, y + (height - 8) / 2,
                width - 16, current ? -9449251 : -1445386);
    }

    @Override
    protected void rowClicked(int index, int button) {
        String code = codes.get(index);
        Minecraft minecraft = Minecraft.m_91087_();
        // Clicking the language already in use returns early and skips the resource reload.
        if (code.equals(minecraft.m_91102_().m_264236_())) return;

        minecraft.m_91102_().m_264110_(code);
        // The options get the same code as the manager, so both agree before the options method
        // runs.
        minecraft.f_91066_.f_92075_ = code;
        minecraft.f_91066_.m_92169_();
        // Reload resources so the change takes effect now.
        minecraft.m_91391_();
    }
}
