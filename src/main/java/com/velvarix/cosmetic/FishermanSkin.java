/*
 * Gives each fisherman outfit a lowercase id, a texture location built once from that id, and a
 * translation key, and turns a stored id back into an outfit, falling back to DEFAULT when nothing
 * matches.
 */
package com.velvarix.cosmetic;

import com.velvarix.VelvaRix;

import net.minecraft.resources.ResourceLocation;

/** All 13 fisherman roles, each a distinct outfit. */
public enum FishermanSkin {
    FISHER("fisher"),
    DECKHAND("deckhand"),
    SKIPPER("skipper"),
    NETMENDER("netmender"),
    HARBOURMASTER("harbourmaster"),
    DREDGER("dredger"),
    TRAWLERHAND("trawlerhand"),
    ICEFISHER("icefisher"),
    REEFDIVER("reefdiver"),
    STORMRIDER("stormrider"),
    PEARLSEEKER("pearlseeker"),
    EMBERHAND("emberhand"),
    ABYSSWARD("abyssward");

    public static final FishermanSkin DEFAULT = FISHER;

    private final String id;
    private final ResourceLocation texture;

    FishermanSkin(String id) {
        this.id = id;
        // For example, "deckhand" passes textures/entity/fisherman/deckhand.png to VelvaRix.id.
        this.texture = VelvaRix.id("textures/entity/fisherman/" + id + ".png");
    }

    public String id() { return id; }

    public ResourceLocation texture() { return texture; }

    public String translationKey() { return "fisherman.velvarix." + id; }

    public static FishermanSkin byId(String id) {
        // The match is exact and case-sensitive, so a null or unknown id returns FISHER, never
        // null.
        for (FishermanSkin skin : values()) if (skin.id.equals(id)) return skin;
        return DEFAULT;
    }
}
