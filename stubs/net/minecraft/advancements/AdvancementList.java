// Stand-in for the host: the loaded advancements by id, with their roots.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class AdvancementList {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();
    private final Set<Advancement> roots = new LinkedHashSet<>();
    private final Set<Advancement> tasks = new LinkedHashSet<>();

    /**
     * Unlike the game's, this removal tells no listener about each root or task it drops.
     */
    private void remove(Advancement advancement) {
        for (Advancement child : advancement.m_138322_()) remove(child);
        advancements.remove(advancement.m_138327_());
        if (advancement.m_138320_() == null) roots.remove(advancement);
        else tasks.remove(advancement);
    }

    /** remove: each id and everything below it */
    public void m_139335_(Set<ResourceLocation> ids) {
        for (ResourceLocation id : ids) {
            Advancement advancement = advancements.get(id);
            if (advancement != null) remove(advancement);
        }
    }

    /** getAllAdvancements */
    public Collection<Advancement> m_139344_() { return advancements.values(); }
}
