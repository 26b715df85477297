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

    /** add */
    public void add(Advancement advancement) {
        advancements.put(advancement.m_138327_(), advancement);
        if (advancement.m_138320_() == null) roots.add(advancement);
        else tasks.add(advancement);
    }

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

    /** clear */
    public void m_139332_() {
        advancements.clear();
        roots.clear();
        tasks.clear();
    }

    /** getRoots */
    public Iterable<Advancement> m_139343_() { return roots; }

    /** getAllAdvancements */
    public Collection<Advancement> m_139344_() { return advancements.values(); }

    /** get */
    public Advancement m_139337_(ResourceLocation id) { return advancements.get(id); }
}
