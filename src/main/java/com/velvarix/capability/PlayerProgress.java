package com.velvarix.capability;

import com.velvarix.altar.AltarProgress;
import com.velvarix.altar.AltarUpgrade;
import com.velvarix.cosmetic.PetType;
import com.velvarix.island.IslandUpgrade;
import com.velvarix.progression.Goal;
import com.velvarix.saga.Chapter;
import com.velvarix.saga.Repair;
import com.velvarix.ship.ShipData;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.items.ItemStackHandler;

public class PlayerProgress {

    public static final int MAX_CARGO_SLOTS = 54;

    private final ShipData ship = new ShipData();
    private final Set<ResourceLocation> unlocked = new LinkedHashSet<>();
    private final Map<ResourceLocation, AltarProgress> altars = new HashMap<>();
    private final Map<ResourceLocation, Integer> catches = new HashMap<>();
    private final Map<ResourceLocation, Float> records = new HashMap<>();
    private final Set<UUID> trusted = new LinkedHashSet<>();
    private final Map<UUID, String> trustedNames = new HashMap<>();
    private final Set<String> pets = new LinkedHashSet<>();
    private final ItemStackHandler cargo = new ItemStackHandler(MAX_CARGO_SLOTS);
    private final java.util.Map<IslandUpgrade, Integer> islandLevels =
            new java.util.EnumMap<>(IslandUpgrade.class);
    private long coins;
    private long coinsEarned;
    private long fishSold;
    private long premium;
    private int crateKeys;
    private int topupBonus;
    private long topupUntil;
    private boolean kitTaken;
    private int islandIndex = -1;
    private boolean courseRewarded;
    /** Whether the guide books have already been handed out. */
    private boolean guidesIssued;

    /** What the player has jotted into their guide books — one entry per book,
     *  persisted with the rest of the progress. */
    private final java.util.Map<String, String> guideNotes = new java.util.LinkedHashMap<>();

    /** Named counters grouped per zone: one compound per zone, one int per key.
     *  Persisted with the progress and sent to the client. */
    private CompoundTag tallies = new CompoundTag();
    private ResourceLocation currentLocation;
    private int travelCooldown;
    private int totalCatches;
    private int winterCatches;
    private int smokehouseTimer;
    /** What the player has done, not which trigger they are standing on: one
     *  system, one definition of the finish line — see {@link Goal}. */
    private final java.util.Set<Goal> questsDone = java.util.EnumSet.noneOf(Goal.class);
    private float heaviestEver;
    private ResourceLocation heaviestSpecies;
    private int bestRarity = -1;

    /** The saga's chapter (see {@link Chapter}). */
    private int chapter;
    /** Saga repairs completed. */
    private final java.util.Set<Repair> repairs = java.util.EnumSet.noneOf(Repair.class);
    private int tidespawnKills;
    private int gearRank;
    private final Set<ResourceLocation> landed = new LinkedHashSet<>();
    /** Treasures, charts and named things found in the world. */
    private final java.util.Set<String> finds = new java.util.LinkedHashSet<>();
    // Guide steps whose reward was already paid; persisted so a re-run talk
    // script never pays twice.
    private final Set<String> guideRewards = new LinkedHashSet<>();
    private long betaUntil;
    private boolean tester;
    private final java.util.Set<ResourceLocation> freedHarbours = new java.util.LinkedHashSet<>();
    private final java.util.Set<ResourceLocation> charters = new java.util.LinkedHashSet<>();
    /** Harbours mirrored as freed / restored (see {@link #setHarbourMirror}). */
    private final java.util.Set<ResourceLocation> liberated = new java.util.LinkedHashSet<>();
    private final java.util.Set<ResourceLocation> restored = new java.util.LinkedHashSet<>();
    private long contractDay = -1;
    private int contractPool = -1;
    private final int[] contractProgress = new int[3];
    private final boolean[] contractClaimed = new boolean[3];
    /** Where the player should be sent back to — runtime only, never persisted. */
    @javax.annotation.Nullable
    private transient net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> returnDimension;
    @javax.annotation.Nullable
    private transient net.minecraft.core.BlockPos returnPos;
    /** The last time the daily drop was claimed, in epoch-millis (-1 = never).
     *  A new claim opens on the next calendar day in {@link #DAILY_ZONE} —
     *  see {@link #dailyReady}. */
    private long dailyAt = -1;
    public static final long DAILY_MS = 86_400_000L;
    /** Where "a day" turns, in real-world terms — streaks read like a
     *  calendar, not a stopwatch (the server can run in any country). */
    public static final java.time.ZoneId DAILY_ZONE = java.time.ZoneId.of("Europe/Moscow");

    /** The calendar day a moment belongs to — the streak's whole notion of
     *  "today". */
    public static long dayOf(long epochMs) {
        return java.time.Instant.ofEpochMilli(epochMs).atZone(DAILY_ZONE).toLocalDate().toEpochDay();
    }

    /**
     * The inverse of dayOf: dayOf(dayStart(d)) == d.
     */
    public static long dayStart(long day) {
        return java.time.LocalDate.ofEpochDay(day).atStartOfDay(DAILY_ZONE).toInstant().toEpochMilli();
    }
    private int dailyStreak;
    private boolean dirty = true;

    public ShipData ship() {
        return ship;
    }

    public ItemStackHandler cargo() {
        return cargo;
    }

    public long coins() {
        return coins;
    }

    // ---- economy audit (CoinAudit: who received what) ----
    private transient java.util.UUID auditOwner;
    private transient String auditName;

    /** Add a positive coin grant; counts as earned and is recorded in the audit log. */
    public void addBonusCoins(long amount) {
        if (amount <= 0) return;
        this.coins = Math.max(0, this.coins + amount);
        this.coinsEarned += amount;
        markDirty();
        com.velvarix.economy.CoinAudit.record(auditOwner, auditName, amount, coins);
    }

    /** Bind this ledger to its player, so each grant is traceable back to them. */
    public void owner(java.util.UUID id, String name) {
        this.auditOwner = id;
        this.auditName = name;
    }

    /** Add (or, with a negative amount, take) coins; positive grants count as
     *  earned and are recorded in the audit log. */
    public void addCoins(long amount) {
        this.coins = Math.max(0, this.coins + amount);
        if (amount > 0) this.coinsEarned += amount;
        markDirty();
        if (amount > 0) com.velvarix.economy.CoinAudit.record(auditOwner, auditName, amount, coins);
    }

    /** Receive coins without counting them as earned income; the audit trail
     *  still records every coin. */
    public void receiveCoins(long amount) {
        if (amount <= 0) return;
        this.coins += amount;
        markDirty();
        com.velvarix.economy.CoinAudit.record(auditOwner, auditName, amount, coins);
    }

    public long fishSold() {
        return fishSold;
    }

    /** Tally fish sold; the count persists like the other lifetime counters. */
    public void addFishSold(long n) {
        if (n <= 0) return;
        fishSold += n;
        markDirty();
    }

    /** Lifetime coins earned. Kept apart from {@code coins}, which is the
     *  current spendable balance. */
    public long coinsEarned() {
        return coinsEarned;
    }

    public long premium() {
        return premium;
    }

    public int crateKeys() {
        return crateKeys;
    }

    /** Has the beginner kit already been handed out to this character? */
    public boolean kitTaken() {
        return kitTaken;
    }

    public void setKitTaken(boolean take) {
        if (kitTaken == take) return;
        kitTaken = take;
        markDirty();
    }

    // ---- crate keys ----

    public void addCrateKeys(int n) {
        // Negative n removes keys, but the count never drops below zero.
        crateKeys = Math.max(0, crateKeys + n);
        markDirty();
    }

    // ---- top-up bonus: timed multiplier ----

    /** The live multiplier — zero once it has run out. */
    public int topupBonus() {
        // The stored multiplier is not reset when it expires; it is hidden here, so read the bonus
        // through this method, not the field.
        return topupUntil > System.currentTimeMillis() ? topupBonus : 0;
    }

    /** 0 = none, else the epoch-milli instant it runs out. */
    public long topupUntil() {
        return topupUntil;
    }

    /** Grant a multiplier for {@code days}. A bigger bonus overrides; an
     *  equal one stacks onto the current expiry rather than shrinking it. */
    public void grantTopupBonus(int multiplier, long days) {
        if (multiplier > topupBonus() || topupUntil <= System.currentTimeMillis()) {
            topupBonus = multiplier;
            topupUntil = System.currentTimeMillis() + days * 86400000L;
        } else {
            topupUntil = Math.max(topupUntil, System.currentTimeMillis() + days * 86400000L);
        }
        markDirty();
    }

    /** Drop the bonus. */
    public void clearTopupBonus() {
        topupBonus = 0;
        topupUntil = 0;
        markDirty();
    }

    /** Consume one key; true if a key was there to spend. */
    public boolean useCrateKey() {
        if (crateKeys <= 0) return false;
        crateKeys--;
        markDirty();
        return true;
    }

    /** Mirror the premium balance into this object. Read off {@link #premium()}. */
    public void setPremiumMirror(long amount) { this.premium = amount; }

    /** Spend from the live coin balance; false (and no change) if broke. */
    public boolean spendCoins(long cost) {
        if (coins < cost) return false;
        coins -= cost;
        markDirty();
        return true;
    }

    /** A shard id collapsed to the base zone it belongs to. */
    private static ResourceLocation zone(ResourceLocation id) {
        return com.velvarix.location.Shards.base(id);
    }

    public boolean hasUnlocked(ResourceLocation id) {
        return unlocked.contains(zone(id));
    }

    public boolean unlock(ResourceLocation id) {
        boolean added = unlocked.add(zone(id));
        if (added) {
            markDirty();
            // The board is drawn from the unlocked zones, so its roster rolls with them at once and
            // the stored slot progress never meets goals it was not earned on.
            rollContracts(contractDay);
        }
        return added;
    }

    public Set<ResourceLocation> unlocked() {
        return unlocked;
    }

    public ResourceLocation currentLocation() {
        return currentLocation;
    }

    /** A shard is stored as its base zone, the same way
     *  {@link #hasUnlocked} reads it. */
    public void setCurrentLocation(ResourceLocation id) {
        // Null is not guarded here and goes straight into zone.
        this.currentLocation = zone(id);
        markDirty();
    }

    public int travelCooldown() {
        return travelCooldown;
    }

    public void setTravelCooldown(int ticks) {
        this.travelCooldown = ticks;
        markDirty();
    }

    public void tickCooldown() {
        if (travelCooldown > 0) {
            travelCooldown--;
            // The client only needs to learn when the cooldown ends, so only the step to 0 is
            // marked dirty, not every tick.
            if (travelCooldown == 0) markDirty();
        }
    }

    /**
     * Creates and keeps an empty entry on first access without marking dirty; the caller must
     * markDirty after changing it.
     */
    public AltarProgress altar(ResourceLocation location) {
        return altars.computeIfAbsent(zone(location), k -> new AltarProgress());
    }

    /** Total Blessings placed across every altar. */
    public int totalBlessings() {
        int n = 0;
        for (AltarProgress p : altars.values()) {
            for (AltarUpgrade u : AltarUpgrade.values()) n += p.level(u);
        }
        return n;
    }

    public Map<ResourceLocation, AltarProgress> altars() {
        return altars;
    }

    public float altarBonus(ResourceLocation location, AltarUpgrade upgrade) {
        AltarProgress progress = altars.get(zone(location));
        return progress == null ? 0.0f : progress.bonus(upgrade);
    }

    public int islandLevel(IslandUpgrade upgrade) {
        return islandLevels.getOrDefault(upgrade, 0);
    }

    public void setIslandLevel(IslandUpgrade upgrade, int level) {
        // Clamped to 0..maxLevel, so a stray value cannot exceed the upgrade's cap.
        islandLevels.put(upgrade, Math.max(0, Math.min(level, upgrade.maxLevel())));
        markDirty();
    }

    /** Sum of every island upgrade level. */
    public int islandRank() {
        int n = 0;
        for (IslandUpgrade up : IslandUpgrade.values()) n += islandLevel(up);
        return n;
    }

    public int smokehouseTimer() {
        return smokehouseTimer;
    }

    /**
     * Not marked dirty, so a change alone triggers neither a sync nor a save.
     */
    public void setSmokehouseTimer(int ticks) {
        this.smokehouseTimer = ticks;
    }

    // ---- quests: one system, one finish line ----

    public int goalsDone() {
        return questsDone.size();
    }

    public boolean hasFinished(Goal goal) {
        return questsDone.contains(goal);
    }

    /** Mark a goal done — returns true exactly once, so the reward pays once. */
    public boolean finish(Goal goal) {
        if (!questsDone.add(goal)) return false;
        markDirty();
        return true;
    }

    public java.util.Set<Goal> questsDone() {
        return questsDone;
    }

    public int islandIndex() {
        return islandIndex;
    }

    /** Claim the given island grid slot. */
    public void setIslandIndex(int index) {
        this.islandIndex = index;
        markDirty();
    }

    /** True once an island grid slot is assigned. */
    public boolean hasIsland() {
        return islandIndex >= 0;
    }

    public boolean courseRewarded() {
        return courseRewarded;
    }

    public void setCourseRewarded(boolean rewarded) {
        this.courseRewarded = rewarded;
        markDirty();
    }

    /**
     * Has this character already been given the guide books
     * (see {@link #setGuidesIssued}) — so they're handed over exactly once.
     */
    public boolean guidesIssued() {
        return guidesIssued;
    }

    // ---- the books notebook: what the player jotted in their guides ----

    /** The note this character wrote in the named book, or null if untouched. */
    @javax.annotation.Nullable
    public String guideNote(String book) {
        return guideNotes.get(book);
    }

    /** Has a note been stored for this book? */
    public boolean hasGuideNote(String book) {
        return guideNotes.containsKey(book);
    }

    /** Store the note for a book; a null note erases the stored one. */
    public void setGuideNote(String book, @javax.annotation.Nullable String note) {
        if (note == null) {
            if (guideNotes.remove(book) != null) markDirty();
            return;
        }
        String prev = guideNotes.put(book, note);
        if (!note.equals(prev)) markDirty();
    }

    /** Drop every hand-written note. */
    public void clearGuideNotes() {
        if (guideNotes.isEmpty()) return;
        guideNotes.clear();
        markDirty();
    }

    public void setGuidesIssued(boolean issued) {
        guidesIssued = issued;
        markDirty();
    }

    /** The saga chapter the captain has reached (never goes backwards). */
    public Chapter chapter() {
        return Chapter.byIndex(chapter);
    }

    /** Step the saga forward — returns true only on a real advance. */
    public boolean setChapter(Chapter next) {
        // Chapters only move forward; equal or earlier chapters are refused, so replaying a scene
        // cannot send the saga back.
        if (next.ordinal() <= chapter) return false;
        this.chapter = next.ordinal();
        markDirty();
        return true;
    }

    /** Has this repair been done? */
    public boolean hasRepaired(Repair repair) {
        return repairs.contains(repair);
    }

    /** Mark a repair done — true exactly once. */
    public boolean repair(Repair repair) {
        if (!repairs.add(repair)) return false;
        markDirty();
        return true;
    }

    public java.util.Set<Repair> repairs() {
        return java.util.Collections.unmodifiableSet(repairs);
    }

    /** Bit per map spot found this search. */
    private int huntMask;

    public int huntMask() {
        return huntMask;
    }

    public boolean hasFound(int spot) {
        // Spots are bits of an int, so valid values are 0..31; Java masks the shift, so 32 aliases
        // spot 0.
        return (huntMask & (1 << spot)) != 0;
    }

    /** Mark a map spot found — true exactly once. */
    public boolean findSpot(int spot) {
        int bit = 1 << spot;
        if ((huntMask & bit) != 0) return false;
        huntMask |= bit;
        markDirty();
        return true;
    }

    /** How many of the map's spots are found. */
    public int huntFound() {
        return Integer.bitCount(huntMask);
    }

    /** A fresh search: the map goes blank again. */
    public void clearHunt() {
        huntMask = 0;
        markDirty();
    }

    public int repairsDone() {
        return repairs.size();
    }

    public int tidespawnKills() {
        return tidespawnKills;
    }

    public void addTidespawnKill() {
        this.tidespawnKills++;
        markDirty();
    }

    public int gearRank() {
        return gearRank;
    }

    /** Raise the gear rank to {@code rank} — kept if already higher. */
    public void raiseGearRank(int rank) {
        if (rank <= gearRank) return;
        this.gearRank = rank;
        markDirty();
    }

    /** Mark a find discovered — true exactly once, so rewards pay once. */
    public boolean addFind(String key) {
        if (key == null || !finds.add(key)) return false;
        markDirty();
        return true;
    }

    public boolean hasFind(String key) {
        return finds.contains(key);
    }

    public java.util.Set<String> finds() {
        return java.util.Collections.unmodifiableSet(finds);
    }

    // ---- tallies: per-zone named counters ----

    public int tally(String zone, String key) {
        return tallies.m_128469_(zone).m_128451_(key);
    }

    /** Add to a counter, saturating at {@link Integer#MAX_VALUE}. */
    public void addTally(String zone, String key, int amount) {
        if (zone == null || amount <= 0) return;
        CompoundTag zoneTag = tallies.m_128469_(zone);
        // Adds in long and caps at Integer.MAX_VALUE instead of wrapping negative. A zone compound
        // is created on first write; put stores it back in case get returned a detached empty tag.
        zoneTag.m_128405_(key, (int) Math.min(Integer.MAX_VALUE, (long) zoneTag.m_128451_(key) + amount));
        tallies.m_128365_(zone, zoneTag);
        dirty = true;
    }

    /** Raise a counter to {@code value}; a higher stored value is kept. */
    public void maxTally(String zone, String key, int value) {
        if (zone == null) return;
        CompoundTag zoneTag = tallies.m_128469_(zone);
        // Writes only on an increase, so a lower or equal value leaves the counter and the dirty
        // flag alone.
        if (zoneTag.m_128451_(key) >= value) return;
        zoneTag.m_128405_(key, value);
        tallies.m_128365_(zone, zoneTag);
        dirty = true;
    }

    /** Pay a step's reward exactly once — a re-run talk script must not
     *  double-pay. True the first time only: see {@link #guideRewards}. */
    public boolean claimGuideReward(String step) {
        if (step == null || !guideRewards.add(step)) return false;
        markDirty();
        return true;
    }

    public boolean guideRewarded(String step) {
        return guideRewards.contains(step);
    }

    public java.util.Set<String> guideRewards() {
        return java.util.Collections.unmodifiableSet(guideRewards);
    }

    public long betaUntil() {
        return betaUntil;
    }

    public void setBetaUntil(long until) {
        // Not marked dirty: this flag is sent but not part of the save, and is carried over only
        // by copyFrom.
        this.betaUntil = Math.max(0, until);
    }

    public boolean tester() {
        return tester;
    }

    public void setTester(boolean value) {
        this.tester = value;
    }

    /** Mark a zone as stepped on — true exactly once. */
    public boolean markLanded(ResourceLocation zone) {
        if (zone == null || !landed.add(zone(zone))) return false;
        markDirty();
        return true;
    }

    // ---- freed harbours ----

    /** Has the player freed this harbour? */
    public boolean hasFreedHarbour(ResourceLocation harbour) {
        return harbour != null && freedHarbours.contains(zone(harbour));
    }

    /** Record a freed harbour — true exactly once. */
    public boolean freeHarbour(ResourceLocation harbour) {
        if (harbour == null || !freedHarbours.add(zone(harbour))) return false;
        markDirty();
        return true;
    }

    public java.util.Set<ResourceLocation> freedHarbours() {
        return java.util.Collections.unmodifiableSet(freedHarbours);
    }

    public boolean hasLanded(ResourceLocation zone) {
        return zone != null && landed.contains(zone(zone));
    }

    /** Record a chartered harbour — true the first time only. */
    public boolean claimCharter(ResourceLocation island) {
        if (island == null || !charters.add(zone(island))) return false;
        markDirty();
        return true;
    }

    public boolean hasCharter(ResourceLocation island) {
        return island != null && charters.contains(zone(island));
    }

    public java.util.Set<ResourceLocation> charters() {
        return java.util.Collections.unmodifiableSet(charters);
    }

    /** Has this harbour been freed? Reads the mirrored set (set by
     *  {@link #setHarbourMirror}). */
    public boolean isLiberated(ResourceLocation zone) {
        return zone != null && liberated.contains(zone(zone));
    }

    public boolean isRestored(ResourceLocation zone) {
        return zone != null && restored.contains(zone(zone));
    }

    public java.util.Set<ResourceLocation> liberated() { return liberated; }
    public java.util.Set<ResourceLocation> restored() { return restored; }

    /** Replace the mirrored liberation / restoration sets. Returns whether
     *  anything changed. */
    public boolean setHarbourMirror(java.util.Set<ResourceLocation> freed, java.util.Set<ResourceLocation> done) {
        // Replaces the contents instead of swapping the sets, so references handed out by
        // liberated() and restored() stay valid. Not marked dirty; the caller uses the return
        // value.
        if (liberated.equals(freed) && restored.equals(done)) return false;
        liberated.clear();
        liberated.addAll(freed);
        restored.clear();
        restored.addAll(done);
        return true;
    }

    public boolean hasPet(PetType pet) {
        return pet != null && pets.contains(pet.id());
    }

    /** Record a companion as earned — true exactly once. */
    public boolean grantPet(PetType pet) {
        if (pet == null || !pets.add(pet.id())) return false;
        markDirty();
        return true;
    }

    public java.util.Set<String> pets() {
        return java.util.Collections.unmodifiableSet(pets);
    }

    /** Summed bonus over every earned pet of one kind. */
    public float petBonus(PetType.Bonus kind) {
        // Sums every pet of that bonus kind the player owns; pet ids with no PetType add nothing.
        if (pets.isEmpty()) return 0f;
        float total = 0f;
        for (PetType p : PetType.values()) {
            if (p.bonus() == kind && pets.contains(p.id())) total += p.amount();
        }
        return total;
    }

    public java.util.Set<UUID> trusted() {
        return trusted;
    }

    public boolean isTrusted(UUID id) {
        return trusted.contains(id);
    }

    public boolean trust(UUID id, String name) {
        boolean added = trusted.add(id);
        // The name is always refreshed, even when the id was already trusted, but only a new id
        // marks dirty.
        trustedNames.put(id, name);
        if (added) markDirty();
        return added;
    }

    public boolean untrust(UUID id) {
        boolean removed = trusted.remove(id);
        trustedNames.remove(id);
        if (removed) markDirty();
        return removed;
    }

    public String trustedName(UUID id) {
        // With no stored name, the first 8 characters of the UUID are used.
        return trustedNames.getOrDefault(id, id.toString().substring(0, 8));
    }

    /** Records a catch and returns true if it's a new personal record. */
    public boolean recordCatch(ResourceLocation species, float weight, int rarityOrdinal) {
        // Read before the merge below, so the first catch of a species counts as a record only
        // when its weight is above 0.
        boolean newRecord = weight > records.getOrDefault(species, 0.0f);
        catches.merge(species, 1, Integer::sum);
        records.merge(species, weight, Math::max);
        totalCatches++;
        if (weight > heaviestEver) {
            heaviestEver = weight;
            heaviestSpecies = species;
            heaviestAt = System.currentTimeMillis();
        }
        if (rarityOrdinal > bestRarity) bestRarity = rarityOrdinal;
        markDirty();
        return newRecord;
    }

    // ---- trophy counts and value records ----

    private final java.util.Map<ResourceLocation, int[]> trophies = new java.util.HashMap<>();
    private int catchMode;
    /** When the record fish was caught (ms epoch). */
    private long heaviestAt;
    /** The most valuable fish ever caught. */
    private ResourceLocation costliestSpecies;
    private int costliestValue;
    private long costliestAt;

    /** A freshly graded fish: updates the value record, and counts trophy
     *  grades (index 1 = rare trophy, 0 = other trophies). */
    public void recordGrade(ResourceLocation species, int total, com.velvarix.fish.FishGrade grade) {
        if (total > costliestValue) {
            costliestValue = total;
            costliestSpecies = species;
            costliestAt = System.currentTimeMillis();
        }
        if (grade.trophy()) {
            int[] t = trophies.computeIfAbsent(species, k -> new int[2]);
            // Slot 1 counts rare trophies and slot 0 all other trophy grades; non-trophy grades
            // still update the value record.
            t[grade == com.velvarix.fish.FishGrade.RARE_TROPHY ? 1 : 0]++;
        }
        markDirty();
    }

    public int catchMode() { return catchMode; }

    public void setCatchMode(int mode) {
        this.catchMode = mode;
        markDirty();
    }

    public long heaviestAt() { return heaviestAt; }

    public ResourceLocation costliestSpecies() { return costliestSpecies; }

    public int costliestValue() { return costliestValue; }

    public long costliestAt() { return costliestAt; }

    public Map<ResourceLocation, int[]> trophies() { return trophies; }

    /** Regular or rare trophies, across all species. */
    public int trophyCount(boolean rare) {
        int n = 0;
        for (int[] t : trophies.values()) n += t[rare ? 1 : 0];
        return n;
    }

    public boolean hasCaught(ResourceLocation species) {
        return catches.containsKey(species);
    }

    public int uniqueSpecies() {
        return catches.size();
    }

    public float heaviestEver() {
        return heaviestEver;
    }

    public ResourceLocation heaviestSpecies() {
        return heaviestSpecies;
    }

    public int bestRarity() {
        return bestRarity;
    }

    public int catchCount(ResourceLocation species) {
        return catches.getOrDefault(species, 0);
    }

    public float record(ResourceLocation species) {
        return records.getOrDefault(species, 0.0f);
    }

    public int totalCatches() {
        return totalCatches;
    }

    /** Winter catches counter. */
    public int winterCatches() {
        return winterCatches;
    }

    public void addWinterCatch() {
        winterCatches++;
        markDirty();
    }

    public java.util.Map<ResourceLocation, Integer> catches() {
        return catches;
    }

    // ---- harbour contracts: three jobs rolled fresh each day ----

    /** Roll the board for {@code day}. Returns whether a fresh roster landed —
     *  i.e. the day turned OR the number of unlocked zones changed. */
    public boolean rollContracts(long day) {
        int pool = unlocked.size();
        if (contractDay == day && contractPool == pool) return false;
        contractDay = day;
        contractPool = pool;
        java.util.Arrays.fill(contractProgress, 0);
        java.util.Arrays.fill(contractClaimed, false);
        dirty = true;
        return true;
    }

    /** Remember where to send the player back to; kept in memory only. */
    public void setReturnPoint(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                               net.minecraft.core.BlockPos pos) {
        this.returnDimension = dimension;
        this.returnPos = pos;
    }

    @javax.annotation.Nullable public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> returnDimension() {
        return returnDimension;
    }

    @javax.annotation.Nullable public net.minecraft.core.BlockPos returnPos() { return returnPos; }

    /** Stamp the daily claim at {@code now} (epoch-millis). The streak extends
     *  if the previous claim was on the same or the previous calendar day,
     *  otherwise it restarts at 1. Returns whether the claim was granted. */
    public boolean claimDaily(long now) {
        if (!dailyReady(now)) return false;
        dailyStreak = dailyStreakAlive(now) ? dailyStreak + 1 : 1;
        dailyAt = now;
        dirty = true;
        return true;
    }

    /** It opens at the next CALENDAR day (Europe/Moscow) — strictly after the
     *  claim. */
    public boolean dailyReady(long now) {
        return dailyAt < 0 || dayOf(now) > dayOf(dailyAt);
    }
    /** The streak survives while the last claim fell on THIS day or the one
     *  before it — whatever the clock says. */
    public boolean dailyStreakAlive(long now) {
        // The dailyStreak > 0 check stops a legacy save with a timestamp but no streak from
        // counting as alive. A gap of two or more calendar days restarts the streak at 1.
        return dailyAt >= 0 && dailyStreak > 0 && dayOf(now) - dayOf(dailyAt) <= 1;
    }
    /** The start of the day after the last claim (0 if never claimed). */
    public long dailyNextAt() { return dailyAt < 0 ? 0 : dayStart(dayOf(dailyAt) + 1); }
    public int dailyStreak() { return dailyStreak; }

    public long contractDay() { return contractDay; }
    public int contractPool() { return contractPool; }
    public int contractProgress(int slot) { return slot >= 0 && slot < contractProgress.length ? contractProgress[slot] : 0; }
    public boolean contractClaimed(int slot) { return slot >= 0 && slot < contractClaimed.length && contractClaimed[slot]; }

    /** Advance slot progress: either add {@code amount}, or with
     *  {@code keepPeak} keep the larger of the stored value and {@code amount}. */
    public void addContractProgress(int slot, int amount, boolean keepPeak) {
        if (slot < 0 || slot >= contractProgress.length || amount <= 0) return;
        // With keepPeak the slot holds the best single result instead of a running sum;
        // non-positive amounts and out-of-range slots are ignored.
        contractProgress[slot] = keepPeak ? Math.max(contractProgress[slot], amount) : contractProgress[slot] + amount;
        dirty = true;
    }

    public boolean claimContract(int slot) {
        if (slot < 0 || slot >= contractClaimed.length || contractClaimed[slot]) return false;
        contractClaimed[slot] = true;
        dirty = true;
        return true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markDirty() {
        dirty = true;
    }

    public void clearDirty() {
        dirty = false;
    }

    /**
     * The NBT layout written here is what deserialize reads back. Runtime-only state (premium
     * mirror, beta/tester flags, liberated/restored mirrors, return point, audit owner) is
     * deliberately left out.
     */
    public CompoundTag serialize() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Ship", ship.save());
        tag.m_128365_("Cargo", cargo.serializeNBT());
        tag.m_128356_("Coins", coins);
        tag.m_128356_("CoinsEarned", coinsEarned);
        tag.m_128356_("FishSold", fishSold);
        tag.m_128405_("CrateKeys", crateKeys);
        tag.m_128405_("TopupBonus", topupBonus);
        tag.m_128356_("TopupUntil", topupUntil);
        tag.m_128379_("KitTaken", kitTaken);
        tag.m_128405_("Island", islandIndex);
        tag.m_128379_("CourseRewarded", courseRewarded);
        tag.m_128379_("GuidesIssued", guidesIssued);
        CompoundTag notesTag = new CompoundTag();
        guideNotes.forEach(notesTag::m_128359_);
        tag.m_128365_("GuideNotes", notesTag);
        tag.m_128405_("TotalCatches", totalCatches);
        tag.m_128405_("WinterCatches", winterCatches);
        tag.m_128405_("TravelCooldown", travelCooldown);
        ListTag done = new ListTag();
        questsDone.forEach(g -> done.add(net.minecraft.nbt.StringTag.m_129297_(g.getName())));
        tag.m_128365_("Quests", done);
        tag.m_128405_("SmokehouseTimer", smokehouseTimer);
        tag.m_128350_("HeaviestEver", heaviestEver);
        tag.m_128405_("BestRarity", bestRarity);
        tag.m_128405_("HuntMask", huntMask);
        if (heaviestSpecies != null) tag.m_128359_("HeaviestSpecies", heaviestSpecies.toString());
        if (currentLocation != null) tag.m_128359_("CurrentLocation", currentLocation.toString());
        tag.m_128356_("DailyAt", dailyAt);
        tag.m_128405_("DailyStreak", dailyStreak);
        tag.m_128356_("ContractDay", contractDay);
        tag.m_128405_("ContractPool", contractPool);
        // A copy, so later progress changes cannot alter a tag that has already been written.
        tag.m_128385_("ContractProgress", contractProgress.clone());
        byte[] claimed0 = new byte[contractClaimed.length];
        for (int i = 0; i < claimed0.length; i++) claimed0[i] = (byte) (contractClaimed[i] ? 1 : 0);
        tag.m_128382_("ContractClaimed", claimed0);
        CompoundTag islandTag = new CompoundTag();
        islandLevels.forEach((u, l) -> islandTag.m_128405_(u.getName(), l));
        tag.m_128365_("IslandLevels", islandTag);
        ListTag list = new ListTag();
        unlocked.forEach(id -> list.add(net.minecraft.nbt.StringTag.m_129297_(id.toString())));
        tag.m_128365_("Unlocked", list);
        CompoundTag altarTag = new CompoundTag();
        altars.forEach((id, progress) -> altarTag.m_128365_(id.toString(), progress.save()));
        tag.m_128365_("Altars", altarTag);
        CompoundTag catchTag = new CompoundTag();
        catches.forEach((id, count) -> catchTag.m_128405_(id.toString(), count));
        tag.m_128365_("Catches", catchTag);
        CompoundTag recordTag = new CompoundTag();
        records.forEach((id, weight) -> recordTag.m_128350_(id.toString(), weight));
        tag.m_128365_("Records", recordTag);
        tag.m_128356_("HeaviestAt", heaviestAt);
        tag.m_128405_("CatchMode", catchMode);
        // The three costliest fields are written only together, once a species exists; on load,
        // missing keys give 0 for the value and time.
        if (costliestSpecies != null) {
            tag.m_128359_("CostliestSpecies", costliestSpecies.toString());
            tag.m_128405_("CostliestValue", costliestValue);
            tag.m_128356_("CostliestAt", costliestAt);
        }
        CompoundTag trophyTag = new CompoundTag();
        trophies.forEach((id, t) -> trophyTag.m_128385_(id.toString(), t));
        tag.m_128365_("Trophies", trophyTag);
        ListTag trustList = new ListTag();
        trusted.forEach(id -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", id);
            entry.m_128359_("Name", trustedNames.getOrDefault(id, ""));
            trustList.add(entry);
        });
        tag.m_128365_("Trusted", trustList);
        ListTag petList = new ListTag();
        pets.forEach(id -> petList.add(net.minecraft.nbt.StringTag.m_129297_(id)));
        tag.m_128365_("Pets", petList);
        tag.m_128405_("Chapter", chapter);
        // Saved by id as well as index so a reordered Chapter enum still loads correctly (see
        // deserialize).
        tag.m_128359_("ChapterId", Chapter.byIndex(chapter).id());
        tag.m_128405_("TidespawnKills", tidespawnKills);
        tag.m_128405_("GearRank", gearRank);
        ListTag repairList = new ListTag();
        repairs.forEach(r -> repairList.add(net.minecraft.nbt.StringTag.m_129297_(r.id())));
        tag.m_128365_("Repairs", repairList);
        ListTag freedList = new ListTag();
        freedHarbours.forEach(id -> freedList.add(net.minecraft.nbt.StringTag.m_129297_(id.toString())));
        tag.m_128365_("FreedHarbours", freedList);
        ListTag landedList = new ListTag();
        landed.forEach(id -> landedList.add(net.minecraft.nbt.StringTag.m_129297_(id.toString())));
        tag.m_128365_("Landed", landedList);
        ListTag findList = new ListTag();
        finds.forEach(f -> findList.add(net.minecraft.nbt.StringTag.m_129297_(f)));
        tag.m_128365_("Finds", findList);
        tag.m_128365_("Tallies", tallies.m_6426_());
        ListTag rewardList = new ListTag();
        guideRewards.forEach(id -> rewardList.add(net.minecraft.nbt.StringTag.m_129297_(id)));
        tag.m_128365_("GuideRewards", rewardList);
        ListTag charterList = new ListTag();
        charters.forEach(id -> charterList.add(net.minecraft.nbt.StringTag.m_129297_(id.toString())));
        tag.m_128365_("Charters", charterList);
        return tag;
    }

    /**
     * Each collection is cleared before it is refilled, so loading over a live object replaces its
     * state rather than merging into it. Missing keys fall back to 0, false or empty, except where
     * a -1 default is read explicitly.
     */
    public void deserialize(CompoundTag tag) {
        ship.load(tag.m_128469_("Ship"));
        cargo.deserializeNBT(tag.m_128469_("Cargo"));
        coins = tag.m_128454_("Coins");
        coinsEarned = tag.m_128454_("CoinsEarned");
        fishSold = tag.m_128454_("FishSold");
        crateKeys = tag.m_128451_("CrateKeys");
        topupBonus = tag.m_128451_("TopupBonus");
        topupUntil = tag.m_128454_("TopupUntil");
        kitTaken = tag.m_128471_("KitTaken");
        // A missing key means no island; without this check an old save would read slot 0 and look
        // like it owns one.
        islandIndex = tag.m_128441_("Island") ? tag.m_128451_("Island") : -1;
        courseRewarded = tag.m_128471_("CourseRewarded");
        guidesIssued = tag.m_128471_("GuidesIssued");
        guideNotes.clear();
        if (tag.m_128425_("GuideNotes", 10)) { // TAG_COMPOUND
            CompoundTag notes = tag.m_128469_("GuideNotes");
            for (String key : notes.m_128431_()) guideNotes.put(key, notes.m_128461_(key));
        }
        totalCatches = tag.m_128451_("TotalCatches");
        winterCatches = tag.m_128451_("WinterCatches");
        travelCooldown = tag.m_128451_("TravelCooldown");
        // Saves without a Quests list get their goals credited from current
        // progress once loading is done (see migrateLegacyQuests).
        questsDone.clear();
        if (tag.m_128441_("Quests")) {
            ListTag done = tag.m_128437_("Quests", 8);
            // Unknown goal names are skipped, so removing a Goal does not break loading.
            for (int i = 0; i < done.size(); i++) Goal.byName(done.m_128778_(i)).ifPresent(questsDone::add);
        } else {
            // Only a save with no Quests key at all is treated as legacy; an empty list means no
            // goals done yet.
            legacyQuests = true;
        }
        smokehouseTimer = tag.m_128451_("SmokehouseTimer");
        heaviestEver = tag.m_128457_("HeaviestEver");
        // -1 means nothing caught yet, so even the lowest rarity ordinal (0) counts as an
        // improvement.
        bestRarity = tag.m_128441_("BestRarity") ? tag.m_128451_("BestRarity") : -1;
        huntMask = tag.m_128451_("HuntMask");
        heaviestSpecies = tag.m_128441_("HeaviestSpecies")
                ? new ResourceLocation(tag.m_128461_("HeaviestSpecies")) : null;
        currentLocation = tag.m_128441_("CurrentLocation")
                ? new ResourceLocation(tag.m_128461_("CurrentLocation"))
                : null;
        // Older saves stored a day number ("DailyDay") instead of an instant;
        // convert it to epoch-millis.
        dailyAt = tag.m_128441_("DailyAt") ? tag.m_128454_("DailyAt")
                : tag.m_128441_("DailyDay") && tag.m_128454_("DailyDay") >= 0 ? tag.m_128454_("DailyDay") * DAILY_MS : -1;
        dailyStreak = tag.m_128451_("DailyStreak");
        // A missing key gives -1 so the first rollContracts call always rolls a fresh board.
        contractDay = tag.m_128441_("ContractDay") ? tag.m_128454_("ContractDay") : -1;
        contractPool = tag.m_128441_("ContractPool") ? tag.m_128451_("ContractPool") : -1;
        java.util.Arrays.fill(contractProgress, 0);
        java.util.Arrays.fill(contractClaimed, false);
        int[] cp = tag.m_128465_("ContractProgress");
        for (int i = 0; i < Math.min(cp.length, contractProgress.length); i++) contractProgress[i] = cp[i];
        byte[] cc = tag.m_128463_("ContractClaimed");
        for (int i = 0; i < Math.min(cc.length, contractClaimed.length); i++) contractClaimed[i] = cc[i] != 0;
        islandLevels.clear();
        CompoundTag islandTag = tag.m_128469_("IslandLevels");
        for (IslandUpgrade up : IslandUpgrade.values()) {
            if (islandTag.m_128441_(up.getName())) islandLevels.put(up, islandTag.m_128451_(up.getName()));
        }
        unlocked.clear();
        ListTag list = tag.m_128437_("Unlocked", 8); // 8 = TAG_STRING
        for (int i = 0; i < list.size(); i++) unlocked.add(new ResourceLocation(list.m_128778_(i)));
        altars.clear();
        CompoundTag altarTag = tag.m_128469_("Altars");
        for (String key : altarTag.m_128431_()) {
            altars.put(new ResourceLocation(key), AltarProgress.load(altarTag.m_128469_(key)));
        }
        catches.clear();
        CompoundTag catchTag = tag.m_128469_("Catches");
        for (String key : catchTag.m_128431_()) catches.put(new ResourceLocation(key), catchTag.m_128451_(key));
        records.clear();
        CompoundTag recordTag = tag.m_128469_("Records");
        for (String key : recordTag.m_128431_()) records.put(new ResourceLocation(key), recordTag.m_128457_(key));
        heaviestAt = tag.m_128454_("HeaviestAt");
        catchMode = tag.m_128451_("CatchMode");
        costliestSpecies = tag.m_128441_("CostliestSpecies")
                ? ResourceLocation.m_135820_(tag.m_128461_("CostliestSpecies")) : null;
        costliestValue = tag.m_128451_("CostliestValue");
        costliestAt = tag.m_128454_("CostliestAt");
        trophies.clear();
        CompoundTag trophyTag = tag.m_128469_("Trophies");
        for (String key : trophyTag.m_128431_()) {
            int[] t = trophyTag.m_128465_(key);
            ResourceLocation id = ResourceLocation.m_135820_(key);
            // Only two-element arrays are kept, because trophyCount and toNetwork index slots 0
            // and 1 directly.
            if (id != null && t.length == 2) trophies.put(id, t);
        }
        trusted.clear();
        trustedNames.clear();
        ListTag trustList = tag.m_128437_("Trusted", 10); // 10 = TAG_COMPOUND
        for (int i = 0; i < trustList.size(); i++) {
            CompoundTag entry = trustList.m_128728_(i);
            UUID id = entry.m_128342_("Id");
            trusted.add(id);
            trustedNames.put(id, entry.m_128461_("Name"));
        }
        pets.clear();
        ListTag petList = tag.m_128437_("Pets", 8);
        for (int i = 0; i < petList.size(); i++) pets.add(petList.m_128778_(i));
        Chapter byName = tag.m_128441_("ChapterId") ? Chapter.byId(tag.m_128461_("ChapterId")) : null;
        // The ChapterId string is preferred, so reordering the Chapter enum does not move saved
        // players. Saves with only the numeric index are passed through Chapter.migrateOldIndex.
        this.chapter = byName != null ? byName.ordinal() : Chapter.migrateOldIndex(tag.m_128451_("Chapter"));
        tidespawnKills = tag.m_128451_("TidespawnKills");
        gearRank = tag.m_128451_("GearRank");
        repairs.clear();
        ListTag repairList = tag.m_128437_("Repairs", 8);
        for (int i = 0; i < repairList.size(); i++) {
            Repair.byId(repairList.m_128778_(i)).ifPresent(repairs::add);
        }
        // Cleared here but refilled after the freed-harbour block; both sets must be emptied
        // before either is loaded.
        landed.clear();
        freedHarbours.clear();
        ListTag freedTag = tag.m_128437_("FreedHarbours", 8);
        for (int i = 0; i < freedTag.size(); i++) {
            ResourceLocation id = ResourceLocation.m_135820_(freedTag.m_128778_(i));
            if (id != null) freedHarbours.add(id);
        }

        ListTag landedList = tag.m_128437_("Landed", 8);
        for (int i = 0; i < landedList.size(); i++) {
            ResourceLocation id = ResourceLocation.m_135820_(landedList.m_128778_(i));
            if (id != null) landed.add(id);
        }
        finds.clear();
        ListTag findList = tag.m_128437_("Finds", 8);
        for (int i = 0; i < findList.size(); i++) finds.add(findList.m_128778_(i));
        tallies = tag.m_128469_("Tallies").m_6426_();
        guideRewards.clear();
        ListTag rewardList = tag.m_128437_("GuideRewards", 8);
        for (int i = 0; i < rewardList.size(); i++) guideRewards.add(rewardList.m_128778_(i));
        charters.clear();
        ListTag charterList = tag.m_128437_("Charters", 8);
        for (int i = 0; i < charterList.size(); i++) {
            ResourceLocation id = ResourceLocation.m_135820_(charterList.m_128778_(i));
            if (id != null) charters.add(id);
        }
        // Migration runs last so Goal.isMet sees every field already loaded, not a half-filled
        // object.
        if (legacyQuests) {
            legacyQuests = false;
            migrateLegacyQuests();
        }
        // Always dirty after a load, so the freshly loaded state is sent and saved at least once.
        markDirty();
    }

    /** Set while loading a save that has no Quests list. */
    private transient boolean legacyQuests;

    /** Credit every goal whose condition the loaded progress already meets. */
    private void migrateLegacyQuests() {
        for (Goal g : Goal.values()) if (g.isMet(this)) questsDone.add(g);
    }

    /** Replace this capability's contents with {@code other}'s (respawn clone). */
    public void copyFrom(PlayerProgress other) {
        // Goes through a full save and load, so every field serialize omits (premium,
        // liberated/restored, return point, audit owner) is not carried over; the testing flags
        // below are copied by hand for that reason.
        deserialize(other.serialize());
        // the testing flags are not part of the saved tag, so copy them directly
        this.betaUntil = other.betaUntil;
        this.tester = other.tester;
    }

    /**
     * Write order is the wire format and must match fromNetwork field for field; the cargo handler
     * is not sent, while premium, betaUntil, tester and the liberated/restored mirrors are sent
     * though serialize does not save them.
     */
    public void toNetwork(FriendlyByteBuf buf) {
        ship.toNetwork(buf);
        buf.writeLong(premium);
        buf.writeLong(coins);
        buf.writeLong(coinsEarned);
        buf.m_130103_(fishSold);
        buf.writeInt(islandIndex);
        buf.m_130130_(totalCatches);
        buf.m_130130_(winterCatches);
        buf.m_130130_(travelCooldown);
        buf.m_130130_(questsDone.size());
        // Goals travel as enums, so both sides need the same Goal constants in the same order.
        questsDone.forEach(g -> buf.m_130068_(g));
        buf.writeFloat(heaviestEver);
        buf.writeInt(bestRarity);
        buf.writeBoolean(heaviestSpecies != null);
        if (heaviestSpecies != null) buf.m_130085_(heaviestSpecies);
        buf.writeBoolean(currentLocation != null);
        if (currentLocation != null) buf.m_130085_(currentLocation);
        buf.writeLong(dailyAt);
        buf.m_130130_(dailyStreak);
        buf.writeLong(contractDay);
        // Clamped because contractPool starts at -1 before the first roll, so the client receives
        // 0 until a board has been rolled.
        buf.m_130130_(Math.max(0, contractPool));
        for (int i = 0; i < contractProgress.length; i++) {
            buf.m_130130_(contractProgress[i]);
            buf.writeBoolean(contractClaimed[i]);
        }
        // One value per upgrade in enum order with no count, so client and server must share the
        // same IslandUpgrade list; unset upgrades go out as 0.
        for (IslandUpgrade up : IslandUpgrade.values()) buf.m_130130_(islandLevel(up));
        buf.m_130130_(unlocked.size());
        unlocked.forEach(buf::m_130085_);
        buf.m_130130_(altars.size());
        altars.forEach((id, progress) -> {
            buf.m_130085_(id);
            progress.toNetwork(buf);
        });
        buf.m_130130_(catches.size());
        catches.forEach((id, count) -> {
            buf.m_130085_(id);
            buf.m_130130_(count);
            buf.writeFloat(records.getOrDefault(id, 0.0f));
        });
        buf.m_130130_(trusted.size());
        trusted.forEach(id -> {
            buf.m_130077_(id);
            buf.m_130070_(trustedNames.getOrDefault(id, ""));
        });
        buf.m_130130_(pets.size());
        pets.forEach(buf::m_130070_);
        buf.m_130130_(chapter);
        buf.m_130130_(tidespawnKills);
        buf.m_130130_(gearRank);
        buf.m_130130_(repairs.size());
        repairs.forEach(buf::m_130068_);
        buf.m_130130_(landed.size());
        landed.forEach(buf::m_130085_);
        buf.m_130130_(charters.size());
        charters.forEach(buf::m_130085_);
        buf.m_130130_(liberated.size());
        liberated.forEach(buf::m_130085_);
        buf.m_130130_(restored.size());
        restored.forEach(buf::m_130085_);
        buf.m_130130_(huntMask);
        buf.m_130130_(crateKeys);
        buf.m_130130_(topupBonus);
        buf.writeLong(topupUntil);
        buf.writeBoolean(kitTaken);
        buf.m_130130_(guideNotes.size());
        // Book names are capped at 64 characters and notes at 4096; the reader applies the same
        // limits, so longer strings fail to encode rather than being cut.
        guideNotes.forEach((b, n) -> { buf.m_130072_(b, 64); buf.m_130072_(n, 4096); });
        buf.m_130130_(finds.size());
        finds.forEach(f -> buf.m_130072_(f, 96));
        buf.m_130130_(guideRewards.size());
        guideRewards.forEach(f -> buf.m_130072_(f, 64));
        buf.writeLong(betaUntil);
        buf.writeBoolean(tester);
        buf.writeLong(heaviestAt);
        buf.m_130130_(catchMode);
        buf.writeBoolean(costliestSpecies != null);
        if (costliestSpecies != null) {
            buf.m_130085_(costliestSpecies);
            buf.m_130130_(costliestValue);
            buf.writeLong(costliestAt);
        }
        buf.m_130130_(trophies.size());
        trophies.forEach((id, t) -> {
            buf.m_130085_(id);
            buf.m_130130_(t[0]);
            buf.m_130130_(t[1]);
        });
        // The tallies are sent whole so the client can read them too.
        buf.m_130079_(tallies);
    }

    /**
     * Reads fields in exactly the order toNetwork writes them; any field added, removed or
     * reordered on one side must be mirrored on the other, or every later read is misaligned.
     */
    public void fromNetwork(FriendlyByteBuf buf) {
        ship.fromNetwork(buf);
        premium = buf.readLong();
        coins = buf.readLong();
        coinsEarned = buf.readLong();
        fishSold = buf.m_130258_();
        islandIndex = buf.readInt();
        totalCatches = buf.m_130242_();
        winterCatches = buf.m_130242_();
        travelCooldown = buf.m_130242_();
        questsDone.clear();
        int qn = buf.m_130242_();
        for (int i = 0; i < qn; i++) questsDone.add(buf.m_130066_(Goal.class));
        heaviestEver = buf.readFloat();
        bestRarity = buf.readInt();
        heaviestSpecies = buf.readBoolean() ? buf.m_130281_() : null;
        currentLocation = buf.readBoolean() ? buf.m_130281_() : null;
        dailyAt = buf.readLong();
        dailyStreak = buf.m_130242_();
        contractDay = buf.readLong();
        contractPool = buf.m_130242_();
        for (int i = 0; i < contractProgress.length; i++) {
            contractProgress[i] = buf.m_130242_();
            contractClaimed[i] = buf.readBoolean();
        }
        islandLevels.clear();
        for (IslandUpgrade up : IslandUpgrade.values()) islandLevels.put(up, buf.m_130242_());
        unlocked.clear();
        int n = buf.m_130242_();
        for (int i = 0; i < n; i++) unlocked.add(buf.m_130281_());
        altars.clear();
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) {
            ResourceLocation id = buf.m_130281_();
            altars.put(id, AltarProgress.fromNetwork(buf));
        }
        catches.clear();
        records.clear();
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) {
            ResourceLocation id = buf.m_130281_();
            catches.put(id, buf.m_130242_());
            records.put(id, buf.readFloat());
        }
        trusted.clear();
        trustedNames.clear();
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) {
            UUID id = buf.m_130259_();
            trusted.add(id);
            trustedNames.put(id, buf.m_130277_());
        }
        pets.clear();
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) pets.add(buf.m_130277_());
        chapter = buf.m_130242_();
        tidespawnKills = buf.m_130242_();
        gearRank = buf.m_130242_();
        repairs.clear();
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) repairs.add(buf.m_130066_(Repair.class));
        landed.clear();
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) landed.add(buf.m_130281_());
        charters.clear();
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) charters.add(buf.m_130281_());
        liberated.clear();
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) liberated.add(buf.m_130281_());
        restored.clear();
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) restored.add(buf.m_130281_());
        huntMask = buf.m_130242_();
        crateKeys = buf.m_130242_();
        topupBonus = buf.m_130242_();
        topupUntil = buf.readLong();
        kitTaken = buf.readBoolean();
        guideNotes.clear();
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) {
            String b = buf.m_130136_(64);
            guideNotes.put(b, buf.m_130136_(4096));
        }
        finds.clear();
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) finds.add(buf.m_130136_(96));
        guideRewards.clear();
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) guideRewards.add(buf.m_130136_(64));
        betaUntil = buf.readLong();
        tester = buf.readBoolean();
        heaviestAt = buf.readLong();
        catchMode = buf.m_130242_();
        costliestSpecies = null;
        costliestValue = 0;
        costliestAt = 0L;
        if (buf.readBoolean()) {
            costliestSpecies = buf.m_130281_();
            costliestValue = buf.m_130242_();
            costliestAt = buf.readLong();
        }
        trophies.clear();
        n = buf.m_130242_();
        for (int i = 0; i < n; i++) {
            ResourceLocation id = buf.m_130281_();
            trophies.put(id, new int[] {buf.m_130242_(), buf.m_130242_()});
        }
        CompoundTag readTallies = buf.m_130260_();
        tallies = readTallies == null ? new CompoundTag() : readTallies;
    }
}
