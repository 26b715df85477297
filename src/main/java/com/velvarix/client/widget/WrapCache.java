package com.velvarix.client.widget;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A small memo for line wrapping, because {@code Font.split} is not free. Keyed by the component and
 * width; a LinkedHashMap with an eviction cap keeps it bounded.
 */
@OnlyIn(Dist.CLIENT)
public final class WrapCache {
    private WrapCache() {
    }

    private static final int CAPACITY = 16;

    private record Key(Component text, int width) {
    }

    /**
     * With access order set to true, each lookup moves its entry to the newest position. Once
     * there are more than 16 entries, the least recently used one is dropped.
     */
    private static final Map<Key, List<FormattedCharSequence>> CACHE = new LinkedHashMap<>(CAPACITY, .75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, List<FormattedCharSequence>> eldest) {
            return size() > CAPACITY;
        }
    };
    private static Language language;

    public static List<FormattedCharSequence> split(Font font, Component text, int width) {
        // A width of zero or less returns an empty list and is never cached.
        if (width <= 0)
            return List.of();
        Language installed = Language.m_128107_();
        if (installed != language) { // cached wraps are laid out in the old language's glyphs
            language = installed;
            CACHE.clear();
        }
        // The same list object is returned to every caller that asks with an equal key.
        return CACHE.computeIfAbsent(new Key(text, width), key -> font.m_92923_(key.text(), key.width()));
    }

    public static void clear() {
        CACHE.clear();
    }
}
