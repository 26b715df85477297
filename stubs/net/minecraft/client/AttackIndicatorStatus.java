// Stand-in for the host: an option value with an id and a translation key.
package net.minecraft.client;

import net.minecraft.util.OptionEnum;

public enum AttackIndicatorStatus implements OptionEnum {
    OFF(0, "options.off"),
    CROSSHAIR(1, "options.attack.crosshair"),
    HOTBAR(2, "options.attack.hotbar");

    private final int id;
    private final String key;

    AttackIndicatorStatus(int id, String key) {
        this.id = id;
        this.key = key;
    }

    @Override public String m_35968_() { return key; }
}
