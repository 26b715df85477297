/*
 * Maps each zone to a fixed block palette and an isle recipe. The palette has seven block roles:
 * deck, rail, post, dais, dais trim, accent and lantern. The isle recipe is an Isle record holding
 * a landform, six blocks and a clump count. Each constant is built once at class load and never
 * changes. `of` turns a zone id into its base path and searches the constants for a matching id.
 * It returns DEFAULT, the HOME_SHOALS style, when the id is null or nothing matches.
 */
package com.velvarix.location;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Block palette and isle recipe of a zone, keyed by the zone's base path.
 * Any zone without a style of its own falls back to {@link #DEFAULT}.
 */
public enum ZoneStyle {

    /**
     * Arguments run id, deck, rail, post, dais, daisTrim, accent, lantern, then the Isle. The id
     * string must equal the base path `of` compares; a misspelled id never matches, so that zone
     * silently gets DEFAULT.
     */
    HOME_SHOALS    ("home_shoals",    Blocks.f_50742_, Blocks.f_50480_, Blocks.f_50001_, Blocks.f_50387_, Blocks.f_50602_, Blocks.f_50386_, Blocks.f_50681_,
            new Isle(Landform.SHOAL, Blocks.f_50440_, Blocks.f_50493_, Blocks.f_49992_, Blocks.f_50001_, Blocks.f_50052_, Blocks.f_50034_, 26)),
    SUNKEN_PIER    ("sunken_pier",    Blocks.f_50745_, Blocks.f_50483_, Blocks.f_50009_, Blocks.f_50223_, Blocks.f_50645_, Blocks.f_50079_, Blocks.f_50681_,
            new Isle(Landform.SHOAL, Blocks.f_50599_, Blocks.f_50546_, Blocks.f_49994_, Blocks.f_50009_, Blocks.f_50079_, Blocks.f_50072_, 18)),
    /**
     * One block may fill several roles, as here where accent and lantern share a block; each
     * getter still returns its own field independently.
     */
    KELP_REEF      ("kelp_reef",      Blocks.f_50741_, Blocks.f_50479_, Blocks.f_50000_, Blocks.f_50377_, Blocks.f_50383_, Blocks.f_50386_, Blocks.f_50386_,
            new Isle(Landform.REEF, Blocks.f_152544_, Blocks.f_50493_, Blocks.f_49992_, Blocks.f_50000_, Blocks.f_152544_, Blocks.f_152543_, 15)),
    CORAL_SHELF    ("coral_shelf",    Blocks.f_244477_, Blocks.f_244641_, Blocks.f_256831_, Blocks.f_50378_, Blocks.f_50384_, Blocks.f_50386_, Blocks.f_50386_,
            new Isle(Landform.SHOAL, Blocks.f_49992_, Blocks.f_50062_, Blocks.f_49992_, Blocks.f_256831_, Blocks.f_50053_, Blocks.f_50036_, 28)),
    /**
     * Inside an Isle, the same block may also repeat across roles; nothing requires the six blocks
     * to differ.
     */
    DROWNED_RUINS  ("drowned_ruins",  Blocks.f_50378_, Blocks.f_50605_, Blocks.f_50379_, Blocks.f_50379_, Blocks.f_50385_, Blocks.f_50386_, Blocks.f_50386_,
            new Isle(Landform.TERRACE, Blocks.f_50377_, Blocks.f_50379_, Blocks.f_50378_, Blocks.f_50379_, Blocks.f_50386_, Blocks.f_50384_, 20)),
    BONE_ATOLL     ("bone_atoll",     Blocks.f_50471_, Blocks.f_50613_, Blocks.f_50063_, Blocks.f_50064_, Blocks.f_50649_, Blocks.f_50453_, Blocks.f_50681_,
            new Isle(Landform.ATOLL, Blocks.f_49992_, Blocks.f_50062_, Blocks.f_49992_, Blocks.f_50453_, Blocks.f_50453_, Blocks.f_50036_, 30)),
    STORM_BANKS    ("storm_banks",    Blocks.f_152559_, Blocks.f_152562_, Blocks.f_152555_, Blocks.f_152555_, Blocks.f_152557_, Blocks.f_152587_, Blocks.f_50681_,
            new Isle(Landform.STACK, Blocks.f_50334_, Blocks.f_152550_, Blocks.f_49994_, Blocks.f_152555_, Blocks.f_152587_, Blocks.f_50409_, 14)),
    THUNDER_SHALLOWS("thunder_shallows", Blocks.f_152575_, Blocks.f_152562_, Blocks.f_152571_, Blocks.f_152577_, Blocks.f_152585_, Blocks.f_152587_, Blocks.f_50681_,
            new Isle(Landform.REEF, Blocks.f_152574_, Blocks.f_152496_, Blocks.f_49994_, Blocks.f_152575_, Blocks.f_152587_, Blocks.f_152583_, 22)),
    FROZEN_STRAITS ("frozen_straits", Blocks.f_50127_, Blocks.f_50479_, Blocks.f_50354_, Blocks.f_50127_, Blocks.f_50125_, Blocks.f_50568_, Blocks.f_50681_,
            new Isle(Landform.BERG, Blocks.f_50127_, Blocks.f_50354_, Blocks.f_50127_, Blocks.f_50354_, Blocks.f_50568_, Blocks.f_50125_, 20)),
    WINTER_HOLLOW  ("winter_hollow",  Blocks.f_50354_, Blocks.f_50479_, Blocks.f_50005_, Blocks.f_50568_, Blocks.f_50125_, Blocks.f_50386_, Blocks.f_50682_,
            new Isle(Landform.BERG, Blocks.f_50127_, Blocks.f_50568_, Blocks.f_50354_, Blocks.f_50005_, Blocks.f_50354_, Blocks.f_50125_, 12)),
    EMBERFLOW_VENTS("emberflow_vents", Blocks.f_50734_, Blocks.f_50732_, Blocks.f_50137_, Blocks.f_50735_, Blocks.f_50738_, Blocks.f_50450_, Blocks.f_50682_,
            new Isle(Landform.CONE, Blocks.f_50137_, Blocks.f_50730_, Blocks.f_50730_, Blocks.f_50137_, Blocks.f_50450_, Blocks.f_50733_, 26)),
    THE_FIRST_DEEP ("the_first_deep", Blocks.f_152589_, Blocks.f_152592_, Blocks.f_152550_, Blocks.f_152559_, Blocks.f_152561_, Blocks.f_220855_, Blocks.f_50682_,
            new Isle(Landform.STACK, Blocks.f_152550_, Blocks.f_152550_, Blocks.f_220855_, Blocks.f_152559_, Blocks.f_220857_, Blocks.f_220855_, 18)),
    /**
     * The semicolon after the last constant closes the list, so a new constant goes before it.
     */
    VOID_TRENCH    ("void_trench",    Blocks.f_50080_, Blocks.f_50732_, Blocks.f_50723_, Blocks.f_50734_, Blocks.f_50708_, Blocks.f_50723_, Blocks.f_50682_,
            new Isle(Landform.STACK, Blocks.f_50080_, Blocks.f_50730_, Blocks.f_50137_, Blocks.f_50723_, Blocks.f_50723_, Blocks.f_50733_, 14));

    /** The fallback style for unknown or missing zones. */
    public static final ZoneStyle DEFAULT = HOME_SHOALS;

    /** Isle recipe: the landform plus the palette worldgen cuts it in. */
    public record Isle(Landform form, Block ground, Block subsoil, Block shore,
                       Block trunk, Block canopy, Block scatter, int clumps) {}

    /**
     * Compared by `of` with case-sensitive String.equals; if two constants shared an id, the
     * earlier-declared one would always win, since values() is in declaration order.
     */
    private final String id;
    private final Block deck, rail, post, dais, daisTrim, accent, lantern;
    private final Isle isle;

    /**
     * Enum constructors run only while constants are created; no argument is checked for null.
     */
    ZoneStyle(String id, Block deck, Block rail, Block post, Block dais,
              Block daisTrim, Block accent, Block lantern, Isle isle) {
        this.id = id;
        this.deck = deck;
        this.rail = rail;
        this.post = post;
        this.dais = dais;
        this.daisTrim = daisTrim;
        this.accent = accent;
        this.lantern = lantern;
        this.isle = isle;
    }

    public Isle isle() { return isle; }

    public Block deck() { return deck; }
    public Block rail() { return rail; }
    public Block post() { return post; }
    public Block dais() { return dais; }
    public Block daisTrim() { return daisTrim; }
    public Block accent() { return accent; }
    public Block lantern() { return lantern; }
    public String id() { return id; }

    /** The style keyed by a zone's base id; the default style for anything else. */
    public static ZoneStyle of(ResourceLocation zoneId) {
        // A null id returns the fallback before any path work is done.
        if (zoneId == null) return DEFAULT;
        // Only the path of the base id is kept, so ids that differ only in namespace resolve to
        // the same style.
        String path = Shards.base(zoneId).m_135815_();
        // Linear scan over all constants; values() returns a fresh array on every call.
        for (ZoneStyle style : values()) {
            if (style.id.equals(path)) return style;
        }
        // Reached for any path matching no constant id, for example a zone added without its own
        // style.
        return DEFAULT;
    }
}
