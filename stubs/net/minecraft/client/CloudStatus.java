// Stand-in for the host: an option value with an id and a translation key.
package net.minecraft.client;

import net.minecraft.util.OptionEnum;

public enum CloudStatus implements OptionEnum {
    OFF(0, "options.off"),
    FAST(1, "options.clouds.fast"),
    FANCY(2, "options.clouds.fancy");

    private final int id;
    private final String key;

    CloudStatus(int id, String key) {
        this.id = id;
        this.key = key;
    }

    /**
     * The id has no getter here, unlike Minecraft.
     */
    @Override public String m_35968_() { return key; }
}
