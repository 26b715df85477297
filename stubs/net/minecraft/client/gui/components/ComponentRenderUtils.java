// Stand-in for the host: wraps a chat message into lines for a width.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class ComponentRenderUtils {
    public static List<FormattedCharSequence> m_94005_(FormattedText text, int width, Font font) {
        List<FormattedCharSequence> lines = new ArrayList<>(font.m_92923_(text, width));
        if (lines.isEmpty()) lines.add(FormattedCharSequence.f_13691_);
        return lines;
    }
}
