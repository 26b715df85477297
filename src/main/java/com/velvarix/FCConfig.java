/*
 * Declares the mod's common settings as a Forge config spec and exposes one instance whose fields
 * are handles onto the loaded values. The static initializer passes the private constructor to
 * ForgeConfigSpec.Builder.configure. That call runs the constructor once against a fresh builder
 * and returns both the instance and the finished spec. The constructor walks the builder through a
 * fixed series of push and pop pairs, so each value lands in a named TOML section with its
 * comment, default and allowed range. The mod's constructor registers the spec as a COMMON config,
 * and code reads a setting through COMMON and the handle's get().
 */
package com.velvarix;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Final with a private constructor, so it cannot be subclassed and cannot be instantiated from
 * outside; the static block is the only place an instance is made.
 */
public final class FCConfig {

    /**
     * Built from the same builder pass as COMMON; this is the object Forge loads, corrects and
     * saves, and the handles held in COMMON read their values through it.
     */
    public static final ForgeConfigSpec SPEC;
    /**
     * The single instance, assigned once in the static block from the left side of the pair that
     * configure returns.
     */
    public static final FCConfig COMMON;

    /**
     * Each handle is assigned exactly once in the constructor. The field holds the handle, not a
     * number, so get() returns whatever the loaded file holds at the moment of the call rather
     * than a value captured at startup.
     */
    public final ForgeConfigSpec.IntValue islandSpacing;
    public final ForgeConfigSpec.IntValue islandsPerRow;
    public final ForgeConfigSpec.IntValue islandRadius;

    public final ForgeConfigSpec.IntValue spawnX;
    public final ForgeConfigSpec.IntValue spawnZ;
    public final ForgeConfigSpec.IntValue spawnY;
    public final ForgeConfigSpec.IntValue spawnRadius;
    public final ForgeConfigSpec.DoubleValue goalItemScale;
    public final ForgeConfigSpec.DoubleValue goalCoinScale;
    public final ForgeConfigSpec.IntValue landingX;
    public final ForgeConfigSpec.IntValue landingY;
    public final ForgeConfigSpec.IntValue landingZ;
    /**
     * Column offsets inside a schematic, counted from its own corner rather than world
     * coordinates, which is why their range is 0 to 4096 and not the world limits used by the
     * other harbour values.
     */
    public final ForgeConfigSpec.IntValue schematicAnchorX;
    public final ForgeConfigSpec.IntValue schematicAnchorZ;

    public final ForgeConfigSpec.BooleanValue protectIslands;

    public final ForgeConfigSpec.IntValue minBiteTicks;
    public final ForgeConfigSpec.IntValue maxBiteTicks;
    public final ForgeConfigSpec.IntValue biteGraceTicks;
    public final ForgeConfigSpec.BooleanValue singleMinigame;
    public final ForgeConfigSpec.BooleanValue mixedMinigames;
    public final ForgeConfigSpec.IntValue approachTicks;

    public final ForgeConfigSpec.DoubleValue lineSlackBlocks;
    public final ForgeConfigSpec.DoubleValue lineSnapBlocks;

    /**
     * This value is stored under the key travelTimePerKiloBlock in the ship section, so a search
     * of the config file by field name will not find it.
     */
    public final ForgeConfigSpec.DoubleValue baseTravelCostPerBlock;
    public final ForgeConfigSpec.IntValue travelCooldownTicks;
    public final ForgeConfigSpec.DoubleValue valueScale;

    public final ForgeConfigSpec.ConfigValue<String> jdbcUrl;
    public final ForgeConfigSpec.ConfigValue<String> dbUser;
    public final ForgeConfigSpec.ConfigValue<String> dbPassword;

    public final ForgeConfigSpec.BooleanValue invulnerable;
    public final ForgeConfigSpec.BooleanValue noHunger;
    public final ForgeConfigSpec.BooleanValue noDrowning;
    public final ForgeConfigSpec.DoubleValue regenScale;
    public final ForgeConfigSpec.DoubleValue hungerScale;
    public final ForgeConfigSpec.IntValue combatLockTicks;

    public final ForgeConfigSpec.IntValue battlepassPrice;
    public final ForgeConfigSpec.IntValue battlepassSeasonDays;
    /**
     * A LongValue because epoch milliseconds do not fit in an int; 0 is a marker for the built-in
     * start rather than a real instant.
     */
    public final ForgeConfigSpec.LongValue battlepassSeasonStart;

    public final ForgeConfigSpec.BooleanValue fishpassEnabled;
    public final ForgeConfigSpec.IntValue fishpassPrice;
    public final ForgeConfigSpec.IntValue fishpassDays;
    public final ForgeConfigSpec.IntValue fishpassHoldHours;
    public final ForgeConfigSpec.IntValue fishpassReservedSlots;

    public final ForgeConfigSpec.IntValue seasonDays;
    public final ForgeConfigSpec.LongValue seasonStart;
    public final ForgeConfigSpec.IntValue ratingPerRecord;
    public final ForgeConfigSpec.DoubleValue ratingPremiumBonus;

    public final ForgeConfigSpec.IntValue seaRadius;
    public final ForgeConfigSpec.BooleanValue seaPvp;
    public final ForgeConfigSpec.IntValue dropIntervalMinutes;
    public final ForgeConfigSpec.IntValue dropLifetimeMinutes;
    public final ForgeConfigSpec.IntValue dropCaptureSeconds;
    public final ForgeConfigSpec.IntValue dropSpotCooldownMinutes;
    public final ForgeConfigSpec.IntValue dropMinPlayers;

    public final ForgeConfigSpec.BooleanValue locationPvp;
    public final ForgeConfigSpec.IntValue pvpCombatTicks;
    public final ForgeConfigSpec.IntValue departSeconds;
    public final ForgeConfigSpec.IntValue harbourSafeRadius;
    public final ForgeConfigSpec.BooleanValue corpses;
    public final ForgeConfigSpec.BooleanValue combatLogCorpse;
    public final ForgeConfigSpec.IntValue corpseMinMinutes;
    public final ForgeConfigSpec.IntValue corpseMaxMinutes;

    /** Weekly tournament: the heaviest single fish wins, Moscow time. */
    public final ForgeConfigSpec.BooleanValue tournamentEnabled;
    public final ForgeConfigSpec.IntValue tournamentDay;
    public final ForgeConfigSpec.IntValue tournamentHour;
    public final ForgeConfigSpec.IntValue tournamentMinutes;

    public final ForgeConfigSpec.ConfigValue<String> siteUrl;
    public final ForgeConfigSpec.ConfigValue<String> siteSecret;
    /**
     * Although declared here beside the site fields, this value is defined inside the tournament
     * section and appears there in the file.
     */
    public final ForgeConfigSpec.IntValue weeklyRecordFishers;
    public final ForgeConfigSpec.IntValue sitePollSeconds;

    static {
        // configure calls FCConfig::new with the builder, so every define in the constructor runs
        // first; it then builds the spec and returns the pair, with the instance on the left and
        // the spec on the right.
        final Pair<FCConfig, ForgeConfigSpec> pair =
            new ForgeConfigSpec.Builder().configure(FCConfig::new);
        COMMON = pair.getLeft();
        SPEC = pair.getRight();
    }

    private FCConfig(final ForgeConfigSpec.Builder b) {
        // push opens the islands section, and every key defined before the matching pop is nested
        // under it. Keys are relative to their section, so the key radius can be reused later
        // under harbour and sea as a separate setting.
        b.comment("Personal island hub settings").push("islands");
        islandSpacing = b.comment("Distance in blocks between neighbouring island plots.")
            .defineInRange("spacing", 1024, 256, 16384);
        islandsPerRow = b.comment("Plots per row in the allocation grid.")
            .defineInRange("perRow", 32, 4, 1024);
        islandRadius = b.comment("Radius of the generated island.")
            .defineInRange("radius", 26, 8, 48);
        protectIslands = b.comment("Block all non-owner, non-trusted interaction inside island plots.")
            .define("protect", true);
        b.pop();

        b.comment("The shared harbour. Point these at your own build if you import one.").push("harbour");
        // The bounds of plus and minus 30000000 match the world's horizontal coordinate limit, so
        // any point a player can reach is accepted.
        spawnX = b.comment("X of the harbour arrival point.").defineInRange("x", -24, -30000000, 30000000);
        spawnZ = b.comment("Z of the harbour arrival point.").defineInRange("z", -8, -30000000, 30000000);
        // Because 0 marks automatic surface detection, a literal height of 0 cannot be chosen
        // through this key.
        spawnY = b.comment("Y of the arrival point, or 0 to find the surface automatically.")
            .defineInRange("y", 0, 0, 320);
        spawnRadius = b.comment("How far from the arrival point the harbour reaches.")
            .defineInRange("radius", 300, 48, 2048);
        schematicAnchorX = b.comment(
                "When the harbour is built from a .schem in config/velvarix/spawn-map, this is",
                "the column of the schematic (x, z from its own corner) that stands on the",
                "arrival point above. The schematic sea level is lined up with ours by itself.")
            .defineInRange("anchorInSchematicX", 303, 0, 4096);
        // A builder comment attaches only to the next define, so anchorInSchematicZ is written
        // without a comment of its own and relies on the text above the X key.
        schematicAnchorZ = b.defineInRange("anchorInSchematicZ", 253, 0, 4096);
        landingX = b.comment(
                "Where players appear when they come to the harbour. Set it in game where you stand:",
                "/fc admin setspawn. landingY = 0 means the arrival point above.")
            .defineInRange("landingX", 0, -30000000, 30000000);
        // landingY and landingZ also carry no comment of their own; the text above landingX covers
        // all three, including landingY 0 meaning the arrival point.
        landingY = b.defineInRange("landingY", 0, 0, 320);
        landingZ = b.defineInRange("landingZ", 0, -30000000, 30000000);
        b.pop();

        b.comment("How much the goal track pays. Both were hard-coded, in two files, and had to agree.").push("goals");
        // The floor of 0.0 is allowed, and multiplying by zero makes every goal hand over no
        // items; the same holds for coins below.
        goalItemScale = b.comment("Multiplier on every item count a goal hands over.")
            .defineInRange("itemScale", 0.5D, 0.0D, 4.0D);
        goalCoinScale = b.comment("Multiplier on every coin payout a goal makes.")
            .defineInRange("coinScale", 0.3D, 0.0D, 4.0D);
        b.pop();

        b.comment("Fishing minigame tuning").push("fishing");
        // At 20 ticks a second the default wait lies between 240 ticks, 12 seconds, and the 900
        // ticks below, 45 seconds.
        minBiteTicks = b.comment("Minimum ticks before a fish bites (before rod/altar modifiers).")
            .defineInRange("minBiteTicks", 240, 5, 2000);
        maxBiteTicks = b.comment("Maximum ticks before a fish bites (before rod/altar modifiers).")
            .defineInRange("maxBiteTicks", 900, 10, 6000);
        // The default of 26 ticks gives the player 1.3 seconds to react.
        biteGraceTicks = b.comment("Ticks the player has to react to a bite.")
            .defineInRange("biteGraceTicks", 26, 4, 200);
        singleMinigame = b.comment(
                "One fight for every fish: the reel (hold to wind, give line on a run) with the",
                "fish's weight in it, and the rip, the dive and the thrash as the things the fish does.",
                "Off restores the four separate styles chosen per species.")
            .define("singleMinigame", true);
        // Both this switch and singleMinigame default to true.
        mixedMinigames = b.comment(
                "Different games per catch: the hookset circles, the rhythm lane and the waves,",
                "with the reel fight kept for heavy and mythic fish. Overrides singleMinigame.")
            .define("mixedMinigames", true);
        // The default of 70 ticks is 3.5 seconds of visible approach, and 0 is accepted.
        approachTicks = b.comment("Ticks the fish spends visibly swimming up to the float before it takes.")
            .defineInRange("approachTicks", 70, 0, 400);
        lineSlackBlocks = b.comment("Distance from the float at which the line loads and slows the angler.")
            .defineInRange("lineSlackBlocks", 11.0D, 3.0D, 64.0D);
        // Both line distances are doubles in blocks. The default slack of 11 blocks sits below the
        // default snap of 19 blocks.
        lineSnapBlocks = b.comment("Distance from the float at which the line parts.")
            .defineInRange("lineSnapBlocks", 19.0D, 4.0D, 96.0D);
        b.pop();

        b.comment("Ship travel").push("ship");
        baseTravelCostPerBlock = b.comment("Fuel-free for now; used as a travel-time multiplier per 1000 blocks.")
            .defineInRange("travelTimePerKiloBlock", 40.0D, 0.0D, 1000.0D);
        // The default of 100 ticks is five seconds between voyages. The cap of 24000 ticks is
        // twenty minutes.
        travelCooldownTicks = b.comment("Cooldown between two voyages.")
            .defineInRange("cooldownTicks", 100, 0, 24000);
        b.pop();

        b.comment("The open sea: the shared water every island opens onto, the raid islands in it",
            "and the secret drops that land on them.").push("sea");
        seaRadius = b.comment("Radius of the open sea in blocks; the current turns ships back beyond it.")
            .defineInRange("radius", 6000, 1500, 30000);
        seaPvp = b.comment("Whether players can fight each other on the open sea.")
            .define("pvp", true);
        // 24 * 60 caps the interval at 1440 minutes, one day; the lifetime below uses the same
        // cap.
        dropIntervalMinutes = b.comment("Minutes between two secret drops.")
            .defineInRange("dropIntervalMinutes", 40, 1, 24 * 60);
        dropLifetimeMinutes = b.comment("Minutes an unclaimed drop stays on its island before it sinks.")
            .defineInRange("dropLifetimeMinutes", 25, 1, 24 * 60);
        // The default of 300 seconds means a capture takes five minutes of holding.
        dropCaptureSeconds = b.comment("Seconds a player must hold the cache to capture it.")
            .defineInRange("dropCaptureSeconds", 300, 5, 3600);
        // 7 * 24 * 60 is 10080 minutes, so an island can rest up to a week; 0 lets the same island
        // host drops back to back.
        dropSpotCooldownMinutes = b.comment("Minutes an island rests after hosting a drop.")
            .defineInRange("dropSpotCooldownMinutes", 45, 0, 7 * 24 * 60);
        // With 0 the condition of at least this many players holds for any head count.
        dropMinPlayers = b.comment("Drops only land while at least this many players are online.")
            .defineInRange("dropMinPlayers", 1, 0, 1000);
        b.pop();


        // Each string passed to comment becomes its own comment line above the section in the
        // file.
        b.comment("Player fights on the open sea and on the fishing locations.",
            "Home islands and the harbour are always peaceful.").push("pvp");
        locationPvp = b.comment("Whether players can fight each other on the fishing locations too.")
            .define("locations", true);
        pvpCombatTicks = b.comment("Ticks after a player hit during which nobody involved can travel,",
                "teleport or visit an island.")
            .defineInRange("combatTicks", 20 * 20, 0, 12000);
        departSeconds = b.comment("Seconds a voyage or a teleport takes to cast off. Taking damage,",
                "walking away or getting into a fight cancels it.")
            .defineInRange("castOffSeconds", 3, 0, 120);
        harbourSafeRadius = b.comment("Radius around each player's harbour on the open sea where fights",
                "cannot start. Players already in a fight are not protected.")
            .defineInRange("harbourSafeRadius", 128, 0, 400);
        corpses = b.comment("A player who dies in a PvP zone leaves a body holding their items.")
            .define("corpses", true);
        combatLogCorpse = b.comment("Leaving the game during a fight leaves a body as well.")
            .define("combatLogCorpse", true);
        // The two corpse durations have separate 1 to 1440 minute ranges.
        corpseMinMinutes = b.comment("How long an empty or cheap body lasts.")
            .defineInRange("corpseMinMinutes", 15, 1, 24 * 60);
        corpseMaxMinutes = b.comment("How long a body full of valuable items lasts.")
            .defineInRange("corpseMaxMinutes", 120, 1, 24 * 60);
        b.pop();

        b.comment("Weekly fishing tournament: the heaviest single fish wins (Moscow time).").push("tournament");
        // The enabled key here and the one under fishpass are separate settings because they sit
        // in different sections.
        tournamentEnabled = b.define("enabled", true);
        tournamentDay = b.comment("Day of week, 1 = Monday ... 7 = Sunday.").defineInRange("day", 6, 1, 7);
        tournamentHour = b.comment("Start hour, Moscow time.").defineInRange("hour", 19, 0, 23);
        // The default tournament runs 60 minutes, starting on day 6 at hour 19, and the length is
        // bounded to 5 to 240 minutes.
        tournamentMinutes = b.comment("How long it lasts.").defineInRange("minutes", 60, 5, 240);
        weeklyRecordFishers = b.comment("Fishers for the record of the week (the heaviest catch against its species, Moscow week).")
            .defineInRange("weeklyRecordFishers", 25, 0, 10000);
        b.pop();

        b.comment("Economy").push("economy");
        // The lower bound of 0.01 keeps this multiplier above zero, so fish value cannot be scaled
        // away entirely.
        valueScale = b.comment("Global multiplier applied to every fish's computed value.",
                "The economy is drawn for 3600 coins an hour at the start; at 1.0 a real",
                "half hour of fishing paid 300-500, so the default is doubled.")
            .defineInRange("valueScale", 1.0D, 0.01D, 100.0D);
        b.pop();

        b.comment("Player profiles, statistics, currency and boosts.").push("database");
        // String values are defined without a range, so any text is accepted and the empty default
        // reaches the code unchanged.
        jdbcUrl = b.comment("Leave empty to keep everything in a SQLite file inside the world folder.",
                "Set a JDBC URL to use an external MySQL/MariaDB instead, which is what a",
                "network with more than one server needs:",
                "  jdbc:mysql://127.0.0.1:3306/velvarix?useSSL=false",
                "The MySQL driver is not bundled; the host must provide it.")
            .define("jdbcUrl", "");
        dbUser = b.comment("Database user. Ignored for SQLite.").define("user", "");
        dbPassword = b.comment("Database password. Ignored for SQLite.").define("password", "");
        b.pop();

        b.comment("BATTLEPASS: 200 levels for experience from fishing and tasks; a base and a paid track.").push("battlepass");
        // The floor of 1 means the paid track cannot be made free through this key; the fishpass
        // price below has the same bound.
        battlepassPrice = b.comment("Price of the paid track for one season, in pearls (fishers).")
            .defineInRange("price", 990, 1, 1_000_000);
        // seasonDays and seasonStart are reused as key names under rating; being in different
        // sections, the battlepass season and the rating season are configured independently.
        battlepassSeasonDays = b.comment("How long a season lasts. A new season starts the pass from level 1.")
            .defineInRange("seasonDays", 90, 7, 3650);
        battlepassSeasonStart = b.comment("When season 1 began, as epoch millis. 0 uses the built-in date (5 October 2026, Moscow).")
            .defineInRange("seasonStart", 0L, 0L, Long.MAX_VALUE);
        b.pop();

        b.comment(
            "FISHPASS: the pass into premium water and the hold under it.",
            "With the site bridge on, these four are taken from the website's admin",
            "panel with every poll and the values here are ignored; they only count",
            "on a server that runs without the site.").push("fishpass");
        fishpassEnabled = b.comment("Whether the pass can be bought in game at all.")
            .define("enabled", true);
        fishpassPrice = b.comment("Price of the pass, in pearls.")
            .defineInRange("price", 1500, 1, 1_000_000);
        fishpassDays = b.comment("How many days one purchase adds.")
            .defineInRange("days", 30, 1, 3650);
        // 24 * 30 caps the interval at 720 hours, thirty days.
        fishpassHoldHours = b.comment("How often the hold of the abyss can be pulled up.")
            .defineInRange("holdHours", 24, 1, 24 * 30);
        fishpassReservedSlots = b.comment(
            "The last slots of max-players in server.properties are kept for pass holders:",
            "when the server is this close to full, players without a pass (and not ops) are turned away.")
            .defineInRange("reservedSlots", 5, 0, 1000);
        b.pop();

        b.comment(
            "RATING: the seasonal ladder. Points come from landed fish, weighted by",
            "rarity, by how well the angler knows the species, by how deep the water",
            "is, and by how the fish measures against the server record for it.",
            "Nothing here pays for time: there is no point for a cast, an hour or a",
            "login, because a ladder that pays for hours is won by whoever has the",
            "most of them and that is what the season exists to stop.").push("rating");
        seasonDays = b.comment("How many days a season lasts before the board resets.")
            .defineInRange("seasonDays", 28, 1, 365);
        seasonStart = b.comment(
            "When season 1 began, as epoch millis. 0 uses the built-in date, which",
            "is a Monday, so every season since starts on one too.",
            "Changing this renumbers history: the season a row was earned in is",
            "worked out from the clock, not stored. Set it once, before opening.")
            .defineInRange("seasonStart", 0L, 0L, Long.MAX_VALUE);
        ratingPerRecord = b.comment(
            "Points per species record held, per ten-minute sweep, and only while",
            "the holder is online. Holding one record is about six points an hour;",
            "holding twenty is a hundred and twenty. Zero switches it off.")
            .defineInRange("perRecordHeld", 1, 0, 100);
        ratingPremiumBonus = b.comment(
            "A direct multiplier on every point a paying account scores. 0.15 would",
            "mean fifteen per cent more rating for the same fish.",
            "It is 0 by default and that is a decision, not an oversight. Paying",
            "already helps here through the game: a pass opens deeper water and the",
            "depth is in the formula, and bought boosts and worn cosmetics make",
            "better fish more likely. That is a place earned with an advantage.",
            "This setting is a place bought outright, on a server whose own profile",
            "text promises nothing is sold that cannot be fished. Turn it up only",
            "if you mean to change that promise.")
            .defineInRange("premiumBonus", 0.0D, 0.0D, 2.0D);
        b.pop();

        b.comment(
                "The website's game API. Leave the URL empty to run the server standalone.",
                "When set, paid top-ups, promo grants, website hold rewards and passes bought",
                "on the site are pulled from /api/v1/deliveries and applied here.",
                "The secret is GAME_API_SECRET from the site's .env - the same string on both",
                "sides, and nothing else authenticates the link.")
            .push("site");
        siteUrl = b.comment("Base URL of the site, e.g. https://velvarix.example. Empty disables the bridge.")
            .define("url", "");
        siteSecret = b.comment("GAME_API_SECRET from the site.")
            .define("secret", "");
        // The default is one poll every 30 seconds, bounded to 5 to 3600 seconds.
        sitePollSeconds = b.comment("Seconds between polls of the delivery queue.")
            .defineInRange("pollSeconds", 30, 5, 3600);
        b.pop();

        b.comment("Comfort rules. VelvaRix is a calm progression game, not survival.").push("comfort");
        invulnerable = b.comment("Players take no damage and cannot die.").define("invulnerable", true);
        noHunger = b.comment("The food bar never drains. Off by default: fish is grilled on campfires and the cook sells food.")
            .define("foodNeverDrains", false);
        noDrowning = b.comment("Players never run out of air under water.").define("airNeverRunsOut", false);
        regenScale = b.comment("Multiplier on natural health regeneration out of combat.")
            .defineInRange("regenScale", 0.35D, 0.0D, 1.0D);
        // The floor of 0.05 means this key can slow the drain but never stop it; stopping it is
        // left to foodNeverDrains.
        hungerScale = b.comment("Multiplier on how fast the food bar drains. 1.0 empties a full bar in ~55 idle minutes.")
            .defineInRange("hungerScale", 0.75D, 0.05D, 4.0D);
        // The default of 160 ticks is eight seconds without regeneration after taking damage.
        combatLockTicks = b.comment("Ticks after taking Tide damage during which health does not regenerate.")
            .defineInRange("combatLockTicks", 160, 0, 12000);
        // This pop closes the last section, leaving every push in the constructor matched by a
        // pop.
        b.pop();
    }
}
