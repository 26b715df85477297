// Stand-in for the host: a map from codepoint to value.
package net.minecraft.client.gui.font;

import java.util.HashMap;
import java.util.Map;

public class CodepointMap<T> {
    private final Map<Integer, T> values = new HashMap<>();

    public T m_284412_(int codepoint) { return values.get(codepoint); }
    public T m_284506_(int codepoint, T value) { return values.put(codepoint, value); }
    public void clear() { values.clear(); }
}
