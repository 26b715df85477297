// Stand-in for the host: the server's loaded advancements.
package net.minecraft.server;

import java.util.Collection;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementList;

public class ServerAdvancementManager {
    private final AdvancementList f_136022_ = new AdvancementList();

    /** getAllAdvancements */
    public Collection<Advancement> m_136028_() {
        return f_136022_.m_139344_();
    }
}
