// Stand-in for the host: an option value with an id and a translation key.
package net.minecraft.client;

import net.minecraft.util.OptionEnum;

public enum GraphicsStatus implements OptionEnum {
    FAST(0, "options.graphics.fast"),
    FANCY(1, "options.graphics.fancy"),
    FABULOUS(2, "options.graphics.fabulous");

    private final int id;
    private final String key;

    GraphicsStatus(int id, String key) {
        this.id = id;
        this.key = key;
    }

    /**
     * The id has no getter here, unlike Minecraft.
     */
    @Override public String m_35968_() { return key; }
}
