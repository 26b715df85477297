// Stand-in for the host: net.minecraft.util.OptionEnum, an option value with an id and a translation key.
package net.minecraft.util;

import net.minecraft.network.chat.Component;

public interface OptionEnum {
    String m_35968_();

    default Component m_216301_() { return Component.m_237115_(m_35968_()); }
}
