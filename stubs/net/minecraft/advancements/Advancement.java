// Stand-in for the host: an advancement: its id, parent and children.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final Advancement parent;
    private final Set<Advancement> children = new LinkedHashSet<>();

    public Advancement(ResourceLocation id, Advancement parent) {
        this.id = id;
        this.parent = parent;
        if (parent != null) parent.m_138317_(this);
    }

    /** getParent */
    public Advancement m_138320_() { return parent; }

    /** getId */
    public ResourceLocation m_138327_() { return id; }

    /** getChildren */
    public Iterable<Advancement> m_138322_() { return children; }

    /** addChild */
    public void m_138317_(Advancement child) { children.add(child); }

    /**
     * Shows only id and parent id; the game's string lists display, rewards, criteria and
     * requirements too.
     */
    @Override
    public String toString() { return "SimpleAdvancement{id=" + id + ", parent=" + (parent == null ? "null" : parent.id) + "}"; }
}
