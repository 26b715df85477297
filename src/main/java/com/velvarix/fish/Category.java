package com.velvarix.fish;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * What KIND of catch this is — decides whether a rod, a net, or both can take it.
 * Fish take the rod, shellfish and crustaceans take the net, and {@link #JUNK}
 * comes up with either.
 */
public enum Category implements StringRepresentable {

    /**
     * The two flags decide which gear can take the category; JUNK is the only one open to both rod
     * and net.
     */
    FISH      ("fish",       true,  false),
    CRUSTACEAN("crustacean", false, true),
    SHRIMP    ("shrimp",     false, true),
    MOLLUSC   ("mollusc",    false, true),

    /** The sea's leftovers. Comes up in the rod and the net alike. */
    JUNK      ("junk",       true,  true);

    /**
     * The codec reads and writes the lowercase names below, so renaming a name breaks existing
     * data files.
     */
    public static final Codec<Category> CODEC = StringRepresentable.m_216439_(Category::values);

    private final String name;
    private final boolean rod;
    private final boolean net;

    Category(String name, boolean rod, boolean net) {
        this.name = name;
        this.rod = rod;
        this.net = net;
    }

    @Override
    public String m_7912_() {
        return name;
    }

    /** Can a rod catch this? */
    public boolean takesRod() {
        return rod;
    }

    /** Can a net catch this? */
    public boolean takesNet() {
        return net;
    }

    public String translationKey() {
        return "category.velvarix." + name;
    }
}
