// Stand-in for the host: a language's name and region.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public record LanguageInfo(String region, String name, boolean bidirectional) {
    public Component m_264517_() {
        return Component.m_237113_(name + " (" + region + ")");
    }
}
