package com.velvarix.client.render;

import com.velvarix.VelvaRix;
import com.velvarix.entity.tide.Breed;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Resolves the optional per-breed skin for a rig.
 *
 * <p>Several breeds may wear the same rig, so a breed may provide its own coat in place of the
 * stock one. The convention is purely by name:
 *
 * <pre>textures/entity/rig/&lt;rig&gt;__&lt;breed&gt;.png</pre>
 *
 * <p>Note the double underscore, which keeps a rig's name and a breed's name apart.
 *
 * <p>Existence is checked once per file and cached.
 */
@OnlyIn(Dist.CLIENT)
public final class BreedSkins {

    /**
     * Both caches keep an entry per name for good, found or not, until clear() runs; a texture
     * added later is not seen before then.
     */
    private static final Map<String, ResourceLocation> SKINS = new HashMap<>();
    private static final Map<String, ResourceLocation> GLOWS = new HashMap<>();
    /**
     * Stored for names whose file is missing, so a miss is cached too; a null from the map then
     * means only "not yet looked up".
     */
    private static final ResourceLocation NONE = VelvaRix.id("none"); // marker for "known absent"

    private BreedSkins() {}

    /**
     * The breed's own skin, or {@code null} when it has none.
     *
     * <p>{@code null} means "wear the rig's own coat" — callers must treat it as meaningful
     * rather than as an error.
     */
    public static ResourceLocation skin(String rig, Breed breed) {
        return find(SKINS, rig + "__" + breed.id());
    }

    /**
     * The breed's glow mask for {@code rig}, or {@code null} when there isn't one.
     */
    public static ResourceLocation glow(String rig, Breed breed) {
        // The glow mask shares the skin's name with "_glow" added, so a breed can have a mask
        // without its own skin, or a skin without a mask.
        return find(GLOWS, rig + "__" + breed.id() + "_glow");
    }

    private static ResourceLocation find(Map<String, ResourceLocation> cache, String name) {
        ResourceLocation known = cache.get(name);
        // A cached NONE becomes null, so callers never see the marker.
        if (known != null) return known == NONE ? null : known;
        ResourceLocation file = VelvaRix.id("textures/entity/rig/" + name + ".png");
        // The resource manager is asked only on the first lookup of each name.
        boolean present = Minecraft.m_91087_().m_91098_().m_213713_(file).isPresent();
        cache.put(name, present ? file : NONE);
        return present ? file : null;
    }

    /** Forgets every cached lookup, so textures are checked again. */
    public static void clear() {
        SKINS.clear();
        GLOWS.clear();
    }
}
