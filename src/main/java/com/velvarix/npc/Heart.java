/*
 * Runs a per-player main story whose progress is one int stage in the player's persistent NBT,
 * alongside flags, a record bitmask, a part count and a bitmask of played scenes. NPC clicks enter
 * through talk and act. build shows either the main-story step (from token, target and goal) or an
 * idle line, and action checks stage and NPC, advances the stage, pays rewards and returns the
 * reply. The tick handler advances steps that need no dialogue and, when the target NPC is not
 * placed, plays the step through chat. choose only accepts a scene's pick while that scene sits in
 * PENDING.
 */
package com.velvarix.npc;

import com.velvarix.Units;
import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cinema.Cinematics;
import com.velvarix.combat.WandererGear;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.GearRepair;
import com.velvarix.economy.Prices;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.inventory.Backpacks;
import com.velvarix.island.IslandManager;
import com.velvarix.island.StarterKit;
import com.velvarix.item.RelicItem;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Shards;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CHeart;
import com.velvarix.net.s2c.S2CNpc;
import com.velvarix.net.s2c.S2CStoryQuests;
import com.velvarix.registry.FCItems;
import com.velvarix.saga.Exploration;
import com.velvarix.saga.Repair;
import com.velvarix.ship.ShipData;
import com.velvarix.ship.ShipUpgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The "Heart of the Tide" story: progress is one int ({@code stage}), from which the
 * current goal, its target and the side quests shown to the player are derived.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Heart {
  /** The scene each player is currently watching. */
  private static final Map<UUID, HeartScene> PENDING = new HashMap<>();

  /** First portrait index of the cast (face = FACE_BASE + ordinal). */
  public static final int FACE_BASE = 120;

  /**
   * Story tags on NPC scripts are this prefix followed by a Who id, for example the TIM tag is the
   * prefix plus "tim"; Who.of strips it again.
   */
  private static final String PREFIX = "heart:";

  /** The cast, in portrait order. */
  public enum Who {
    /**
     * The order of the constants is significant: face() derives the portrait from ordinal(), so
     * inserting or reordering a constant shifts the portraits of every NPC after it.
     */
    TIM("tim", "Тим", "Юный рыбак", "Тиму"),
    HELGA("helga", "Хельга", "Глава Совета гавани", "Хельге"),
    MARTA("marta", "Марта", "Корабельщица", "Марте"),
    BORN("born", "Борн", "Кузнец", "Борну"),
    FINEAS("fineas", "Финеас", "Вещи с поверхности", "Финеасу"),
    CORVUS("corvus", "Корвус", "Архивариус гавани", "Корвусу"),
    ADELLA("adella", "Аделла", "Старшая ныряльщица", "Аделле"),
    GREG("greg", "Грег", "Отшельник", "Грегу"),
    HANK("hank", "Капитан без имени", "Деревня безымянных", "капитану"),
    ILYA("ilya", "Илья", "Штурман", "Илье"),
    NAYA("naya", "Ная", "Последняя из Наэри", "Нае"),
    SAM("sam", "Сэм", "Плотник", "Сэму"),
    TIEL("tiel", "Оракул Тиэль", "Дух храма", "Тиэль"),
    LOUISA("louisa", "Луиза", "Кок с болот", "Луизе"),
    PIP("pip", "Пип", "Буревой гонщик", "Пипу"),
    ORDAN("ordan", "Ордан", "Страж Края", "Ордану");

    private final String id;
    private final String name;
    private final String title;
    /**
     * Dative form of the name, shown as the quest giver in the story quest list and side quests.
     */
    private final String dative;

    Who(String id, String name, String title, String dative) {
      this.id = id;
      this.name = name;
      this.title = title;
      this.dative = dative;
    }

    /** The NPC id as it appears after {@link #PREFIX}. */
    public String id() {
      return id;
    }

    public String displayName() {
      return name;
    }

    /** Portrait index. */
    public int face() {
      // For example ORDAN has ordinal 15 and gets portrait 120 + 15 = 135.
      return FACE_BASE + ordinal();
    }

    /**
     * Accepts either a bare id or a full story tag and compares case-insensitively, so "heart:TIM"
     * and "tim" both give TIM; null input or an unknown id gives null, which callers treat as not
     * a story NPC.
     */
    public static Who of(String id) {
      if (id == null) return null;
      if (id.startsWith(PREFIX)) id = id.substring(PREFIX.length());
      for (Who w : values()) if (w.id.equalsIgnoreCase(id)) return w;
      return null;
    }
  }

  /** A lord's island: its zone, the companion who belongs there, the lord and the
   *  scene played for it. */
  private record Isle(String zone, String name, Who local, String lord, HeartScene scene) {
    /**
     * The zone name becomes a mod resource id; the same id is used for exploration spots,
     * liberation checks and lordKey.
     */
    ResourceLocation id() {
      return VelvaRix.id(zone);
    }
  }

  /**
   * An island's position in this array is the i used by isle(i, sub), by the freed.i flags, by the
   * n(i+1) records and by WandererGear.reward, so reordering it changes which stages, flags and
   * records belong to which island.
   */
  private static final Isle[] ISLES = {
      new Isle("coral_shelf", "Коралловый шельф", Who.ADELLA, "Кора'Ли, Мать Рифов", HeartScene.LORD_CORAL),
      new Isle("drowned_ruins", "Затонувшие руины", Who.HANK, "Вейр Безликий", HeartScene.LORD_FOG),
      new Isle("frozen_straits", "Ледяные проливы", Who.ILYA, "Хьёльд, Застывший Король", HeartScene.LORD_ICE),
      new Isle("emberflow_vents", "Жерла Углепотока", Who.SAM, "Игнар Плавильщик", HeartScene.TWIST),
      new Isle("the_first_deep", "Первая глубина", Who.TIEL, "Безголосая", HeartScene.LORD_TEMPLE),
      new Isle("kelp_reef", "Ламинариевый риф", Who.LOUISA, "Матушка Мурра", HeartScene.LORD_SWAMP),
      new Isle("storm_banks", "Штормовые банки", Who.PIP, "Каэль Буревестник", HeartScene.LORD_STORM),
      new Isle("void_trench", "Пустотный жёлоб", Who.ORDAN, "Пасть Отлива", HeartScene.MAW),
  };

  /* Story stages. Each island takes ISLE_STEP stages, starting at ISLE_BASE. */
  static final int PROLOGUE  = 0;
  /**
   * Stages 0 to 6 form the harbour opening; 3 has no dialogue token and is advanced by onTick when
   * the player reaches their own island.
   */
  static final int TIM = 1;
  static final int HELGA     = 2;
  static final int HOME      = 3;
  static final int MARTA     = 4;

  static final int BORN      = 5;
  static final int CORVUS    = 6;

  /**
   * Island i occupies stages 10 + 5i to 14 + 5i, so the eight islands fill 10 to 49.
   */
  private static final int ISLE_BASE = 10;
  private static final int ISLE_STEP = 5;

  /**
   * Example: isle(2, 2) = 10 + 2 * 5 + 2 = 22, the fight step of the third island.
   */
  private static int isle(int i, int sub) {
    return ISLE_BASE + i * ISLE_STEP + sub;
  }

  /**
   * Sub-step meanings inside an island's block: 0 meet the local companion, 1 read all records, 2
   * cleanse the island and beat its lord, 3 report back; offset 4 is only used by MOTIVE and
   * SWAMP_HELGA.
   */
  private static final int LOCAL = 0, RECORDS = 1, FREE = 2, RETURN = 3;

  /**
   * MOTIVE is isle(3, 4) and SWAMP_HELGA is isle(4, 4), so both lie inside island blocks; the
   * switches in token, goal and target list them before the isleOf fallback, and knownStage
   * accepts them only through its explicit check.
   */
  static final int MOTIVE       = 29;
  static final int SWAMP_HELGA  = 34;
  static final int FINALE       = 70;
  static final int END   = 80;

  /** Inverse of {@link #isle}. */
  private static int isleOf(int stage) {
    // Stages below 10 or from 50 upward belong to no island and give -1; for instance 49 gives (49
    // - 10) / 5 = 7.
    if (stage < ISLE_BASE || stage >= ISLE_BASE + ISLES.length * ISLE_STEP) return -1;
    return (stage - ISLE_BASE) / ISLE_STEP;
  }

  /**
   * Only meaningful when isleOf(stage) is not -1; for stage 22 it gives (22 - 10) % 5 = 2.
   */
  private static int subOf(int stage) {
    return (stage - ISLE_BASE) % ISLE_STEP;
  }

  /** Record ids; an id's index is its bit in the stored Records mask. */
  public static final String[] RECORDS_IDS = {
      "n0", "n1", "n2", "n3", "n4", "n5", "n6", "n7", "n8",
      "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8",
      "d1", "d2", "d3"
  };

  /**
   * Linear search by id; returns -1 for an id not in RECORDS_IDS, which giveRecord and hasRecord
   * treat as no record. With 20 ids every bit fits in the int mask.
   */
  private static int rec(String id) {
    for (int i = 0; i < RECORDS_IDS.length; i++) {
      if (RECORDS_IDS[i].equals(id)) return i;
    }
    return -1;
  }

  // ── Stored data ───────────────────────────────────────────────────────

  private static CompoundTag data(Player player) {
    // All story state lives in a velvarix_heart compound under the PlayerPersisted compound of the
    // player's persistent data.
    CompoundTag t = player.getPersistentData();
    CompoundTag p = t.m_128469_("PlayerPersisted");
    // If the key was absent, the compound just obtained is stored under it, so writes to it are
    // kept with the player's data; the same is done one level down.
    if (!t.m_128441_("PlayerPersisted")) t.m_128365_("PlayerPersisted", p);
    CompoundTag heart = p.m_128469_("velvarix_heart");
    if (!p.m_128441_("velvarix_heart")) p.m_128365_("velvarix_heart", heart);
    return heart;
  }

  static int stage(Player player) {
    // A missing Stage key reads as 0, so a fresh player starts at PROLOGUE.
    return data(player).m_128451_("Stage");
  }

  /** Stages this version knows. */
  private static boolean knownStage(int stage) {
    // Harbour stages 0 to 6 are known; 7 to 9 are not.
    if (stage >= PROLOGUE && stage <= CORVUS) return true;
    if (stage == MOTIVE || stage == SWAMP_HELGA || stage == FINALE || stage == END) return true;
    int i = isleOf(stage);
    // Inside an island block only sub-steps 0 to 3 are known; offset 4 is covered above only for
    // MOTIVE and SWAMP_HELGA.
    return i >= 0 && subOf(stage) <= RETURN;
  }

  /** Moves an unknown stage back to the nearest known stage below it. */
  public static void validate(ServerPlayer player) {
    // Example traces: stage 9 steps down past 8 and 7 to 6; stage 55 steps down to 49, which is
    // island 7 offset 4 and rejected, then to 48, its return step.
    int stage = stage(player);
    if (knownStage(stage)) return;
    // The loop stops at PROLOGUE at the latest, so a negative stored stage becomes 0.
    int fixed = stage;
    while (fixed > PROLOGUE && !knownStage(fixed)) fixed--;
    VelvaRix.LOGGER.warn(
        "[VelvaRix] {}: story stage {} is unknown to this version, moved to {}",
        player.m_36316_().getName(), stage, fixed);
    // setStage also sends the corrected state to the client.
    setStage(player, fixed);
  }

  /**
   * Every stage change goes out to the client at once through sendState, even while act holds an
   * outbox.
   */
  private static void setStage(ServerPlayer player, int stage) {
    data(player).m_128405_("Stage", stage);
    sendState(player);
  }

  /**
   * Flags are booleans stored under keys prefixed with "f."; an unset flag reads as false.
   */
  private static boolean flag(Player player, String key) {
    return data(player).m_128471_("f." + key);
  }

  private static void setFlag(Player player, String key) {
    data(player).m_128379_("f." + key, true);
  }

  /**
   * Bit n set means RECORDS_IDS[n] has been granted.
   */
  private static int records(Player player) {
    return data(player).m_128451_("Records");
  }

  private static boolean hasRecord(Player player, String id) {
    int bit = rec(id);
    // An unknown id never counts as held.
    return bit >= 0 && (records(player) & (1 << bit)) != 0;
  }

  private static int parts(Player player) {
    return data(player).m_128451_("Parts");
  }

  private static int motive(Player player) {
    // Motive is stored as the chosen option plus 1, so an unset value gives -1 and stored values 1
    // to 3 give 0 to 2.
    return data(player).m_128451_("Motive") - 1;
  }

  /** Cutscenes already played — bit per {@link HeartScene}. */
  private static int scenes(Player player) {
    // Each HeartScene contributes its own bit(), so one int holds every played scene.
    return data(player).m_128451_("Scenes");
  }

  // ── Granting ──────────────────────────────────────────────────────────

  /** Grants a record once, tells the player and sends the new state. */
  private static void giveRecord(ServerPlayer player, String id) {
    // Returns silently for an unknown id or a record already held, so granting twice neither
    // repeats the chat line and sound nor resends packets.
    int bit = rec(id);
    if (bit < 0 || hasRecord(player, id)) return;
    // Sets the record's bit in the stored mask before the state is sent, so the state packet
    // already includes it.
    data(player).m_128405_("Records", records(player) | (1 << bit));
    player.m_213846_(Component.m_237110_("heart.velvarix.record_got",
        Component.m_237115_("heart.velvarix.rec." + id + ".title"))
        .m_130940_(ChatFormatting.GOLD));
    player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11713_,
        SoundSource.PLAYERS, 1f, 0.9f);
    sendState(player);
    // Goes through send, so inside act it waits in the outbox until the reply dialogue has been
    // shown.
    send(player, S2CHeart.record(id));
  }

  /** Marks the scene as played, remembers it as pending and tells the client to show it. */
  private static void play(ServerPlayer player, HeartScene scene, int arg) {
    // The scene's bit is stored before the client is told, so it counts as played even if the
    // client never reports a choice.
    data(player).m_128405_("Scenes", scenes(player) | scene.bit());
    // PENDING holds at most one scene per player; a new play replaces the previous one, and
    // callers that need no choice remove it again right after.
    PENDING.put(player.m_20148_(), scene);
    sendState(player);
    send(player, S2CHeart.scene(scene.id(), arg));
  }

  /** Messages held back per player until {@link #flush} sends them. */
  private static final Map<UUID, List<Object>> OUTBOX = new HashMap<>();

  /** Queues the message while the player has an outbox, otherwise sends it now. */
  private static void send(ServerPlayer player, Object packet) {
    // act installs an outbox before running an action and flushes it in its finally block; outside
    // act no outbox exists and packets go straight out.
    List<Object> queued = OUTBOX.get(player.m_20148_());
    if (queued != null) queued.add(packet);
    else FCNetwork.toPlayer(player, packet);
  }

  /** Sends and drops the player's held messages. */
  private static void flush(ServerPlayer player) {
    // Removing the list also ends queueing, so later sends go straight out.
    List<Object> queued = OUTBOX.remove(player.m_20148_());
    if (queued == null) return;
    for (Object packet : queued) FCNetwork.toPlayer(player, packet);
  }

  /**
   * Sends the four stored values (stage, records mask, parts, scenes mask) in one packet.
   */
  public static void sendState(ServerPlayer player) {
    FCNetwork.toPlayer(player, S2CHeart.state(
        stage(player), records(player), parts(player), scenes(player)));
  }

  /** Empties the stored data, not just the stage. */
  public static void reset(ServerPlayer player) {
    // Clears every key of the story compound: stage, flags, records, parts, motive, scenes and
    // ending all return to their defaults, with stage back to PROLOGUE.
    CompoundTag t = data(player);
    // Keys are copied into a list first so removing them does not change the key set being
    // iterated.
    for (String k : new ArrayList<>(t.m_128431_())) t.m_128473_(k);
    PENDING.remove(player.m_20148_());
    sendState(player);
  }

  /** Moves the save to the given stage and resyncs the story. */
  public static void force(ServerPlayer player, int stage) {
    // Sets the raw stage without validation or rewards, then Story.sync refreshes whatever Story
    // derives from it.
    setStage(player, stage);
    Story.sync(player);
  }

  private static PlayerProgress progress(ServerPlayer player) {
    return FCCapabilities.get(player);
  }

  /**
   * This count is the number of records needed on the island: mainTalk, action, goal and
   * objectives compare read against it.
   */
  private static int total(ServerPlayer player, Isle isle) {
    // Spots of the player's shard of the island first, then of the base island; 4 if neither has any.
    Exploration ex = Exploration.get(player.m_284548_());
    FishingLocation loc = VelvaRixData.location(isle.id()).orElse(null);
    // Shards.mine picks the player's own copy of the zone; an unknown zone falls through to the
    // base island's spots.
    int n = loc == null ? 0 : ex.spotsOf(Shards.mine(player, loc).id()).size();
    if (n == 0) n = ex.spotsOf(isle.id()).size();
    // Example: no spots on the shard and none on the base island gives 4.
    return n == 0 ? 4 : n;
  }

  /**
   * Exploration.found receives the total so the count of found spots is judged against the same
   * number the checks compare it with.
   */
  private static int read(ServerPlayer player, Isle isle) {
    return Exploration.found(progress(player), isle.id(), total(player, isle));
  }

  /**
   * Decides whether the island counts as cleansed for the tick handler's sub-step 2 check.
   */
  private static boolean cleansed(ServerPlayer player, Isle isle) {
    PlayerProgress p = progress(player);
    if (p.hasFreedHarbour(isle.id())) return true;
    // A freed harbour counts from anywhere; liberation alone only counts through the location
    // check below.
    if (!p.isLiberated(isle.id())) return false;
    // A liberated island only counts while the player stands on it.
    FishingLocation here = LocationManager.locationAt(player.m_9236_(), player.m_20183_());
    // Shards.base maps the current shard back to its base island, so any shard of the island
    // qualifies.
    return here != null && Shards.base(here.id()).equals(isle.id());
  }

  /** Standing on their own island in the islands dimension. */
  private static boolean onOwnIsland(ServerPlayer player) {
    PlayerProgress p = progress(player);
    // All three must hold: being in the islands dimension, owning an island and standing inside
    // the island slot whose index matches the player's own.
    return player.m_9236_().m_46472_().equals(LocationManager.ISLANDS)
        && p.hasIsland()
        && IslandManager.indexAt(player.m_20183_()) == p.islandIndex();
  }

  /** " (нужен корпус 2-го уровня, верфь Марты)" — or "" when the hull is enough. */
  private static String hullHint(ServerPlayer player, Isle isle) {
    // Used inside goal text; an unknown zone yields no hint.
    FishingLocation loc = VelvaRixData.location(isle.id()).orElse(null);
    if (loc == null) return "";
    int hull = progress(player).ship().tier(ShipUpgrade.HULL);
    // The hint appears only while the ship's hull tier is below the zone's required tier.
    return hull >= loc.requiredHull() ? ""
        : " (нужен корпус " + loc.requiredHull() + "-го уровня, верфь Марты)";
  }

    // Hint about the hull tier still needed to reach the isle; empty when it is already reachable.
    private static String hullNote(ServerPlayer player, Isle isle) {
        // Same test as hullHint but returns a longer note for dialogue pages, with the required
        // and current tiers.
        FishingLocation location = VelvaRixData.location(isle.id()).orElse(null);
        if (location == null) {
            return "";
        }
        int hull = progress(player).ship().tier(ShipUpgrade.HULL);
        if (hull >= location.requiredHull()) {
            return "";
        }
        return "\n\n\u0414\u043e \u043d\u0435\u0433\u043e \u043d\u0443\u0436\u0435\u043d \u043a\u043e\u0440\u043f\u0443\u0441 ["
                + location.requiredHull()
                + "-\u0433\u043e \u0443\u0440\u043e\u0432\u043d\u044f] \u0443 \u041c\u0430\u0440\u0442\u044b \u043d\u0430 \u0432\u0435\u0440\u0444\u0438 (\u0441\u0435\u0439\u0447\u0430\u0441 "
                + hull + "-\u0439).";
    }

    /**
     * Counts the five crew flags: crew.greg comes from the greg action, the other four from
     * afterRecordsReward on islands 2, 3, 5 and 6; secret needs all five.
     */
    private static int crew(Player player) {
        int n = 0;
        for (String c : new String[]{"greg", "ilya", "sam", "louisa", "pip"}) {
            if (flag(player, "crew." + c)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Each freed.i flag is set by onTick when island i is cleansed, so this is true once all eight
     * islands have been cleansed.
     */
    private static boolean allFreed(ServerPlayer player) {
        for (int i = 0; i < ISLES.length; i++) {
            if (!flag(player, "freed." + i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The lighthouse flag is set only by the lighthouse action with TIM.
     */
    private static boolean lighthouse(Player player) {
        return flag(player, "lighthouse");
    }

    // True once every record, crew member, isle and side quest is done.
    private static boolean secret(ServerPlayer player) {
        // bitCount against RECORDS_IDS.length means all 20 records are held; together with the
        // flags this decides whether the third ending can be chosen.
        return Integer.bitCount(records(player)) >= RECORDS_IDS.length && crew(player) >= 5 && flag(player, "hank")
                && flag(player, "naya.1") && flag(player, "naya.2") && allFreed(player) && flag(player, "ordan")
                && lighthouse(player);
    }

    /**
     * Pays the reward and returns a text suffix describing it, which callers append to the reply
     * page; an empty string means nothing was granted.
     */
    private static String reward(ServerPlayer player, long coins, ItemStack... items) {
        // The base amount goes through Prices.reward first; only a positive adjusted amount is
        // credited, synced and listed.
        coins = Prices.reward(coins);
        List<String> parts = new ArrayList<>();
        if (coins > 0L) {
            PlayerProgress progress = progress(player);
            progress.addBonusCoins(coins);
            FCCapabilities.sync(player, progress);
            parts.add("\ue000 " + Units.grouped(coins));
        }
        // Each item's display name is captured before the stack is handed to Backpacks.give.
        for (ItemStack item : items) {
            parts.add(item.m_41786_().getString());
            Backpacks.give(player, item);
        }
        // The sound plays even when nothing was granted.
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.2F);
        return parts.isEmpty() ? ""
                : "\n\n\u041d\u0430\u0433\u0440\u0430\u0434\u0430: [" + String.join(", ", parts) + "].";
    }

    /**
     * Salvage stacks, used for example in the tim reward of 4 pieces.
     */
    private static ItemStack salvage(int count) {
        return new ItemStack(FCItems.SALVAGE.get(), count);
    }

    // Named dagger marked with a tag so it can be found and taken back later.
    private static ItemStack dirk(boolean forged) {
        // The same base item serves as both the plain and the reforged dirk; only the name and
        // enchantments differ.
        ItemStack stack = new ItemStack(Items.f_42383_);
        stack.m_41714_(Component.m_237113_(forged
                ? "\u041a\u043e\u0440\u0442\u0438\u043a \u0410\u0440\u0442\u0443\u0440\u0430, \u043f\u0435\u0440\u0435\u043a\u043e\u0432\u0430\u043d\u043d\u044b\u0439"
                : "\u041a\u043e\u0440\u0442\u0438\u043a \u0410\u0440\u0442\u0443\u0440\u0430")
                .m_130938_(s -> s.m_131155_(false).m_178520_(15254634)));
        // This custom tag is what takeDirk looks for, so renaming the item does not stop it from
        // being found.
        stack.m_41784_().m_128379_("FcArthurDirk", true);
        // Only the reforged dirk gets two enchantments at level 2.
        if (forged) {
            stack.m_41663_(Enchantments.f_44977_, 2);
            stack.m_41663_(Enchantments.f_44986_, 2);
        }
        return stack;
    }

    /**
     * Scans every inventory slot in order and clears the first stack that carries the dirk tag;
     * returns false if none is found.
     */
    private static boolean takeDirk(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            // The tag check guards the tag read, so untagged stacks are skipped.
            if (stack.m_41782_() && stack.m_41783_().m_128471_("FcArthurDirk")) {
                inventory.m_6836_(i, ItemStack.f_41583_);
                return true;
            }
        }
        return false;
    }

    /**
     * Sums stack sizes of every relic stack, so two relics in one slot count as 2.
     */
    private static int relics(ServerPlayer player) {
        int n = 0;
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (inventory.m_8020_(i).m_41720_() instanceof RelicItem) {
                n += inventory.m_8020_(i).m_41613_();
            }
        }
        return n;
    }

    /**
     * Removes a single relic from the first relic stack found and returns whether one was taken;
     * the fineas action relies on the false case to refuse.
     */
    private static boolean takeRelic(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41720_() instanceof RelicItem) {
                // Shrinks the stack in place, then marks the inventory changed so the change is
                // picked up.
                stack.m_41774_(1);
                // Without marking the inventory changed, the shrunk stack may not reach the
                // client.
                inventory.m_6596_();
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the stored script for a story NPC: rooted in place, tagged with the story id and
     * holding one empty page, since the real pages are built on each talk.
     */
    public static NpcScript preset(Who who) {
        NpcScript script = new NpcScript();
        script.name = who.name;
        script.title = who.title;
        script.face = who.face();
        script.rooted = true;
        script.story = "heart:" + who.id;
        script.pages.add(new NpcScript.Page("", new ArrayList<>()));
        return script;
    }

    /**
     * Only TIM, FINEAS, CORVUS and PIP hold an item; every other NPC has its main hand emptied.
     */
    public static void equip(IslanderEntity npc, Who who) {
        Item held = switch (who) {
            case TIM -> Items.f_42523_;
            case FINEAS -> Items.f_151059_;
            case CORVUS -> Items.f_42614_;
            case PIP -> Items.f_42522_;
            default -> null;
        };
        // Clears the hand only when something is held, so repeated talks do not rewrite an empty
        // slot.
        if (held == null) {
            if (!npc.m_21205_().m_41619_()) {
                npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            }
            return;
        }
        // Skips re-equipping when the held item already matches, so each talk does not replace the
        // stack.
        if (npc.m_21205_().m_150930_(held)) {
            return;
        }
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(held));
        npc.m_21409_(EquipmentSlot.MAINHAND, 0.0f);
    }

    /**
     * An NPC counts as a story NPC only if its tag has the prefix and names a known Who.
     */
    public static boolean isHeart(IslanderEntity npc) {
        NpcScript script = npc.script();
        return script != null && script.story.startsWith("heart:") && Who.of(script.story) != null;
    }

    /**
     * Pairs the entity id of the NPC being talked to with the script last sent for it.
     */
    private record Shown(int npc, NpcScript script) {}

    /**
     * One entry per player; show replaces it, while forget and logout remove it.
     */
    private static final Map<UUID, Shown> SHOWN = new HashMap<>();

    /**
     * Returns the script only if it was shown for this same entity, so a stale dialogue from
     * another NPC is not reused.
     */
    static NpcScript shown(ServerPlayer player, IslanderEntity npc) {
        Shown shown = SHOWN.get(player.m_20148_());
        return shown != null && shown.npc() == npc.m_19879_() ? shown.script() : null;
    }

    /**
     * Records the pairing before sending, so shown() can match the player's later button presses
     * against this script.
     */
    static void show(ServerPlayer player, IslanderEntity npc, NpcScript script, int page) {
        SHOWN.put(player.m_20148_(), new Shown(npc.m_19879_(), script));
        FCNetwork.toPlayer(player, new S2CNpc(0, npc.m_19879_(), script.write(), page));
    }

    static void forget(ServerPlayer player) {
        SHOWN.remove(player.m_20148_());
    }

    /**
     * Rebuilds the dialogue on every click from the current stage, so what is shown always matches
     * stored progress.
     */
    public static void talk(ServerPlayer player, IslanderEntity npc) {
        Who who = Who.of(npc.script().story);
        if (who == null) {
            return;
        }
        // Re-applies the held item on each talk, so NPCs are kept consistent with equip.
        equip(npc, who);
        Talk talk = build(player, who);
        show(player, npc, talk.into(npc.script(), nameFor(player, who)), 0);
        // Runs after the page is sent, so Story sees any state changes before the next update.
        Story.sync(player);
    }

    /**
     * Dialogue button presses use the non-silent path, which shows the reply as a dialogue.
     */
    static void act(ServerPlayer player, IslanderEntity npc, String token) {
        act(player, npc, token, false);
    }

    /**
     * silent sends the reply pages as chat lines instead of a dialogue screen.
     */
    static void act(ServerPlayer player, IslanderEntity npc, String token, boolean silent) {
        Who who = Who.of(npc.script().story);
        if (who == null) {
            return;
        }
        // The smith's gear repair opens its own menu instead of a dialogue branch.
        if ("repair_gear".equals(token) && who == Who.BORN) {
            GearRepair.open(player, GearRepair.Master.SMITH);
            return;
        }
        // The outbox is installed before the action runs, so records and scenes it grants are
        // delivered after the reply dialogue.
        OUTBOX.put(player.m_20148_(), new ArrayList<>());
        try {
            Talk reply = action(player, who, token);
            // A refused token (wrong stage or NPC) re-shows the normal talk so the screen matches
            // the current state; in silent mode nothing is shown.
            if (reply == null) {
                if (!silent) {
                    talk(player, npc);
                }
                return;
            }
            // In silent mode each reply page becomes one chat line, and the stored dialogue
            // pairing is dropped.
            if (silent) {
                String name = nameFor(player, who);
                for (NpcScript.Page page : reply.pages) {
                    chat(player, name, page.text());
                }
                forget(player);
            } else {
                show(player, npc, reply.into(npc.script(), nameFor(player, who)), 0);
            }
        } finally {
            // The finally block sends queued packets and removes the outbox even when the action
            // throws, so a later send is not left queuing forever.
            flush(player);
        }
        Story.sync(player);
    }

    /**
     * The displayed name can differ from the enum's name depending on the hank flag and the stage.
     */
    private static String nameFor(ServerPlayer player, Who who) {
        if (who == Who.HANK && flag(player, "hank")) {
            return "Капитан Хэнк";
        }
        // The first condition with the inequality means stages above 43, that is from 44 on; at 43
        // CORVUS still shows his own name.
        if (who == Who.CORVUS && stage(player) >= isle(6, 3) && stage(player) != isle(6, 3)) {
            return "Пустой архив";
        }
        return who.name;
    }

    /**
     * Button that flips to the given page of the same dialogue.
     */
    private static NpcScript.Button go(String label, int page) {
        return new NpcScript.Button(label, NpcScript.Action.PAGE, Integer.toString(page));
    }

    private static NpcScript.Button bye(String label) {
        return new NpcScript.Button(label, NpcScript.Action.CLOSE, "");
    }

    private static NpcScript.Button act(String label, String token) {
        return new NpcScript.Button(label, NpcScript.Action.STORY, token);
    }

    /**
     * The main story step takes priority; idle is used only when mainTalk returns null.
     */
    private static Talk build(ServerPlayer player, Who who) {
        int stage = stage(player);
        Talk main = mainTalk(player, who, stage);
        if (main != null) {
            return main;
        }
        return idle(player, who, stage);
    }

    /**
     * The main-story dialogue: when the stage points to this NPC and has a step to take, the
     * current goal with the button that takes it. Null when the stage points elsewhere or the
     * step is not ready yet (records unread, pier not repaired), so the idle talk shows.
     */
    private static Talk mainTalk(ServerPlayer player, Who who, int stage) {
        // A stage without a token, or whose target is another NPC, has no main step here.
        String token = token(stage);
        if (token == null || who != target(player, stage)) return null;
        int i = isleOf(stage);
        // On the records sub-step the step is held back until every record on the island has been
        // read, matching the check in action.
        if (i >= 0 && subOf(stage) == RECORDS && read(player, ISLES[i]) < total(player, ISLES[i])) return null;
        // At stage 4 MARTA waits until the pier has been repaired.
        if (stage == MARTA && !progress(player).hasRepaired(Repair.PIER)) return null;
        String goal = goal(player, stage);
        Talk t = new Talk();
        // A single page with the goal and two buttons: one fires the stage token through act, the
        // other closes.
        t.page(goal == null ? "" : "Сейчас: [" + goal + "].", act("Понял", token), bye("Потом"));
        return t;
    }

    /**
     * Fallback talk per NPC; most branches append the current goal through whereNow.
     */
    private static Talk idle(ServerPlayer player, Who who, int stage) {
        Talk t = new Talk();
        // Empty when the stage has no goal, for example at END.
        String where = whereNow(player, stage);

        switch (who) {
            // The text changes once the stage passes isle(4, 2) = 32.
            case TIEL -> t.page(stage > isle(4, 2)
                    ? "Сердце это шов между двумя морями. Хранитель держит его своими руками." + where
                    : "(Алтарь тихо гудит. Кажется, кто-то зовёт из глубины.)" + where,
                    bye("Уйти"));

            case TIM -> {
                // Пока маяк не зажжён, Тим показывает, каких частей ещё не хватает
                if (stage >= 3 && !lighthouse(player)) {
                    boolean lens = flag(player, "lens");
                    boolean gear = flag(player, "gear");
                    boolean light = flag(player, "light");
                    boolean tower = progress(player).hasRepaired(Repair.LIGHTHOUSE);
                    // Only when the lens, gear and light flags and the lighthouse repair are all
                    // present is the lighting button offered.
                    if (lens && gear && light && tower) {
                        t.page("Линза, механизм и фонарь, всё есть, и башня стоит! Давай зажжём маяк твоего отца.",
                                act("Зажечь маяк", "lighthouse"), bye("Потом"));
                        return t;
                    }
                    t.page("Маяк твоего отца потух. Чтобы зажечь его, нужно:\n"
                            + "[" + (tower ? "+" : "-") + "] башня (почини на острове)\n"
                            + "[" + (lens ? "+" : "-") + "] линза (Ледяные проливы)\n"
                            + "[" + (gear ? "+" : "-") + "] механизм (Жерла Углепотока)\n"
                            + "[" + (light ? "+" : "-") + "] фонарь (Штормовые банки)"
                            + where, bye("Понял"));
                    return t;
                }
                t.page("Я научусь вязать узлы и читать карты, вот увидишь. Когда-нибудь у меня будет свой корабль." + where, bye("Удачи, Тим"));
            }

            case GREG -> {
                // Before stage isle(0, 0) = 10 GREG only brushes the player off; the greg action
                // also refuses below 10.
                if (stage < isle(0, 0)) {
                    t.page("Чего тебе? Я здесь просто живу. Иди своей дорогой.", bye("Ухожу"));
                    return t;
                }
                if (!flag(player, "crew.greg")) {
                    t.page("У тебя глаза Артура. И такая же дурная привычка лезть туда, куда не зовут. Я Грег «Якорь», боцман «Странника». Когда мы расстались, я остался с ныряльщиками.",
                            go("Пойдёшь в экипаж?", t.next() + 1));
                    t.page("В экипаж сына Артура? Пойду. Держи, Артур когда-то написал про меня. Проиграл я ему тогда в кости…", act("Взять запись", "greg"));
                    return t;
                }
                t.page("Артур никогда не бросал своих. Однажды прыгнул за мной в шторм, хотя сам плавал как топор." + where, bye("Спасибо, Грег"));
            }

            case HANK -> {
                if (!flag(player, "hank")) {
                    t.page("Кто ты? Мы знакомы? Не помню… Ничего не помню." + where, bye("Отойти"));
                    return t;
                }
                t.page("Артур вытащил меня из воды, когда мне было столько же, сколько тебе. Теперь моя очередь вытаскивать его сына." + where, bye("Спасибо, Хэнк"));
            }

            case HELGA -> {
                if (stage >= isle(5, 0) && flag(player, "letter.start") && !flag(player, "letter")) {
                    t.page("Письма Корвуса дочери? В архиве есть тайник, ключ от него у Совета. Возьми их. Там же лежит записка твоего отца для Корвуса.",
                            act("Взять письма", "letter"));
                    return t;
                }
                t.page("Гавань помнит твоего отца. Теперь и тебя." + where, bye("До встречи"));
            }

            case NAYA -> {
                // Below stage isle(2, 2) = 22 the frozen text is shown; break leaves the switch
                // and returns this single page.
                if (stage < isle(2, 2)) { t.page("(Девушка во льду. Глаза закрыты. Лёд тёплый на ощупь.)", bye("Отойти")); break; }
                if (!flag(player, "naya.1")) {
                    t.page("Человек с поверхности. Ещё один, кто пришёл за Сердцем?\n\n- Я пришёл за отцом.\n\nВсе так говорят. Хорошо. Я пойду с тобой. Чтобы видеть, когда ты солжёшь.", act("Идём", "naya"));
                } else if (!flag(player, "naya.2")) {
                    t.page("Я Ная, последняя из [Наэри]. Мы слышали воду. Ищи храм [Первой глубины], там мой дом." + where, bye("Найду"));
                } else {
                    t.page("На каждом очищенном острове я учу тебя одному слову Наэри. Рост, Память, Покой… Восемь слов, клятва Хранителя. Пусть тебе она никогда не понадобится." + where, bye("Пусть"));
                }
            }

            // The calmer line appears only at END and has no goal suffix.
            case ORDAN -> t.page(stage >= END
                    ? "Край спокоен. Спасибо тебе."
                    : "(Холодный ветер с края рифа. Голос шепчет без слов.)" + where,
                    bye("Уйти"));

            case FINEAS -> {
                if (!flag(player, "fineas")) {
                    int have = relics(player);
                    // The hand-over button is offered only while the player carries at least one
                    // relic; otherwise both buttons just close.
                    t.page("Пиратский пистолет, плёночный фотоаппарат, шлем лётчика. Я собираю [вещи с поверхности]. В тайниках островов бывают [реликвии]. Принесёшь одну, хорошо заплачу.",
                            (have > 0 ? act("Отдать реликвию", "fineas") : bye("Поищу")), bye("Потом"));
                } else {
                    t.page("Моя коллекция растёт. Заходи ещё, вдруг попадётся что-то с поверхности." + where, bye("Зайду"));
                }
            }

            case CORVUS -> {
                // From stage isle(7, 0) = 45 on, CORVUS's post shows the empty chair.
                if (stage >= isle(7, 0)) {
                    t.page("(Кресло Корвуса пустое. На столе пустая рама Карты Течений.)", bye("Уйти"));
                    break;
                }
                t.page("Работы много, а рама пуста только наполовину. Не задерживайся." + where, bye("Иду"));
            }

            default -> {
                // Борн вдобавок чинит снаряжение
                if (who == Who.BORN) {
                    t.page(idleLine(player, who) + where, act("Починить снаряжение", "repair_gear"), bye("До встречи"));
                    break;
                }
                t.page(idleLine(player, who) + where, bye("До встречи"));
            }
        }
        return t;
    }

    // ---------- реплики вне квеста ----------

    /** Реплика жителя; Борн после освобождения Странника рассказывает о его снаряжении. */
    private static String idleLine(ServerPlayer player, Who who) {
        // freed.0 is set when the first island is cleansed, after which BORN's idle line changes.
        if (who == Who.BORN && flag(player, "freed.0")) {
            return "Снаряжение Странника, вижу. Кожа вымочена в соли, не гниёт и не рвётся. "
                    + "В открытом море надень [две части], и сможешь дышать под водой и плыть "
                    + "как дельфин, а все [четыре], и прилив сам прикроет тебя от ударов.";
        }
        return idleLine(who);
    }

    /** Обычная реплика участника; для остальных пустая строка. */
    private static String idleLine(Who who) {
        // NPCs with no entry here get an empty string, so their idle page holds only the goal
        // suffix.
        return switch (who) {
            case PIP -> "Артур однажды отдал мне штурвал в бурю. С тех пор я не боюсь ветра.";
            case BORN -> "Тупой клинок хуже, чем никакой. Береги кортик.";
            case MARTA -> "Корабль это доски, смола и терпение. Нужно новое? Приходи на верфь.";
            case ILYA -> "Я считаю дни. Привычка штурмана. По моему счёту, мы здесь уже очень долго.";
            case ADELLA -> "Риф снова растёт в меру. Спасибо тебе.";
            case SAM -> "Руки помнят работу. Будет нужна мастерская, зови.";
            case LOUISA -> "Ешь, пока горячее. На болоте холодно даже летом.";
            default -> "";
        };
    }

    /** Строка с текущей целью для этой стадии или пустая строка, если цели нет. */
    private static String whereNow(ServerPlayer player, int stage) {
        // The same goal text as the quest list, prefixed with two line breaks so it can be
        // appended to a page.
        String goal = goal(player, stage);
        return goal == null ? "" : "\n\nСейчас: [" + goal + "].";
    }

    /**
     * Runs the story step that the token stands for, if the player's stage and
     * the NPC fit it, and returns the talk to show. Returns null when the step
     * does not apply.
     */
    private static Talk action(ServerPlayer player, Who who, String token) {
        // The stage is read once at the start; each branch checks it, the NPC and any extra
        // condition before changing anything, and returns null on refusal so nothing is granted.
        int stage = stage(player);
        Talk t = new Talk();
        switch (token) {
            case "tim" -> {
                // Accepts stage 0 or 1, matching token(), which maps both to "tim".
                if (stage > 1 || who != Who.TIM) return null;
                giveRecord(player, "n0");
                // Offers the starter kit only if it has not been taken yet.
                if (!StarterKit.taken(player)) StarterKit.offer(player);
                setStage(player, 2);
                t.page("Держи. Тетрадь мокрая, но читать можно. А удочка целая.\n\n"
                        + "Сначала иди к [Хельге], главе Совета: она на площади, стрелка доведёт. Без её грамоты на свой остров не попасть.\n\n"
                        + "А на острове у причала тихая вода: там [забросишь] и [вытащишь] первую рыбу, а улов продашь на своей [верфи].\n\n"
                        + "И вот ещё [обломки «Бриза»], что вынесло на берег. Пригодятся: из них чинят причалы и лодки." + reward(player, 80, salvage(4)),
                        bye("Иду к Хельге"));
            }
            case "helga" -> {
                if (stage != 2 || who != Who.HELGA) return null;
                setStage(player, 3);
                t.page("Плыви на свой остров из меню причала («На мой остров»). Осмотри дом, склад, мастерскую и потухший маяк."
                        + reward(player, 150), bye("Плыву"));
            }
            case "marta" -> {
                // Requires the pier repair, the same condition mainTalk applies at this stage.
                if (stage != 4 || who != Who.MARTA || !progress(player).hasRepaired(Repair.PIER)) return null;
                setStage(player, 5);
                ShipData ship = progress(player).ship();
                // Raises the hull to tier 1 only if it is below, then marks progress dirty and
                // syncs so the client sees the new tier.
                if (ship.tier(ShipUpgrade.HULL) < 1) {
                    ship.setTier(ShipUpgrade.HULL, 1);
                    progress(player).markDirty();
                    FCCapabilities.sync(player, progress(player));
                }
                t.page("И сходи к [Борну] в кузню. Отцовский кортик пора перековать."
                        + reward(player, 200), bye("Схожу"));
            }
            case "born" -> {
                if (stage != 5 || who != Who.BORN) return null;
                // The result of takeDirk is ignored; the reforged dirk is granted through reward
                // either way.
                takeDirk(player);
                setStage(player, 6);
                t.page("Готово. Теперь это оружие. А карту отнеси [Корвусу] в архив, он знал твоего отца лучше всех."
                        + reward(player, 0, dirk(true)), bye("Спасибо"));
            }
            case "corvus" -> {
                if (stage != 6 || who != Who.CORVUS) return null;
                // Enters the island part of the story at stage 10, the first island's meeting
                // step.
                setStage(player, isle(0, 0));
                // t.next() is 1 while this page is built, so "Почему?" jumps to page 2, the page
                // added next.
                t.page("Попутного ветра. И вот ещё: если увидишь ночью корабль с [зелёным фонарём], не гонись за ним." + reward(player, 1000), go("Почему?", t.next() + 1));
                t.page("Его видели все, кто ходил с Артуром, и никто его не догнал. Кто гнался всерьёз, не вернулся. Придёт время, и он сам тебя найдёт. А пока: [Коралловый шельф], старшая ныряльщица [Аделла].", bye("Понял"));
            }
            case "swamp" -> {
                if (stage != SWAMP_HELGA || who != Who.HELGA) return null;
                setStage(player, isle(5, 0));
                t.page("Будь осторожен на болоте."
                        + reward(player, 1000), bye("Буду"));
            }
            case "local" -> {
                int i = isleOf(stage);
                // Only at sub-step 0 of an island and only with that island's local companion.
                if (i < 0 || subOf(stage) != 0 || who != ISLES[i].local()) return null;
                setStage(player, isle(i, 1));
                t.page("Удачи. Записи читают по порядку, от первой к последней.", bye("Понял"));
            }
            case "records" -> {
                int i = isleOf(stage);
                if (i < 0 || subOf(stage) != 1 || who != ISLES[i].local()) return null;
                // Read records are rechecked here, so a stale button cannot skip ahead.
                if (read(player, ISLES[i]) < total(player, ISLES[i])) return null;
                setStage(player, isle(i, 2));
                // Grants the island's flags and records after the stage has moved to the fight
                // step.
                afterRecordsReward(player, i);
                t.page("Теперь к Лорду. ["
                        + ISLES[i].lord() + "] ждёт." + reward(player, 500L * (i + 1)), bye("Иду"));
            }
            case "return" -> {
                int i = isleOf(stage);
                // Only CORVUS takes reports, and only for islands 0 to 5; island 6 reports through
                // the betrayal token, and island 7 jumps straight to FINALE in onTick.
                if (i < 0 || subOf(stage) != 3 || who != Who.CORVUS || i >= 6) return null;
                long coins = 1000L * (i + 1);
                // Island 3 leads to MOTIVE, island 4 to SWAMP_HELGA, any other island to the next
                // island's meeting step; for example i = 2 pays 1000 * 3 = 3000 before
                // Prices.reward adjusts it and moves to isle(3, 0) = 25.
                if (i == 3) {
                    setStage(player, MOTIVE);
                    t.page("Отдыхай. Загляни на свой остров. Тим говорит, там что-то происходит." + reward(player, coins), bye("Загляну"));
                } else if (i == 4) {
                    setStage(player, SWAMP_HELGA);
                    t.page("Следующие острова: [Ламинариевый риф] и [Штормовые банки]. И тебя искала Хельга, что-то с припасами." + reward(player, coins), bye("Иду к Хельге"));
                } else {
                    // Safe for i + 1 because i is at most 5 here.
                    setStage(player, isle(i + 1, 0));
                    Isle next = ISLES[i + 1];
                    t.page("Следующий остров: [" + next.name() + "]. Там тебя встретит "
                            + next.local().name + '.' + hullNote(player, next) + reward(player, coins), bye("Плыву"));
                }
            }
            case "betrayal" -> {
                // Only from island 6's report step, 43, and only with HELGA; it moves to island
                // 7's meeting step, 45.
                if (stage != isle(6, 3) || who != Who.HELGA) return null;
                setStage(player, isle(7, 0));
                // The scene argument is 1 when the letter flag is set, otherwise 0.
                play(player, HeartScene.BETRAYAL, flag(player, "letter") ? 1 : 0);
                t.page("Илья рассчитал курс: Корвус ушёл к [Пустотному жёлобу], к Чёрному рифу. Там последняя часть. Там его и ищи." + hullNote(player, ISLES[7]) + reward(player, 7000), bye("Иду"));
            }
            case "finale" -> {
                // Example for the scene argument: secret true, letter taken, motive 2 gives 1 | 2
                // | (2 << 2) = 11; an unset motive of -1 is raised to 0.
                if (stage != FINALE || who != Who.ORDAN) return null;
                // Bit 0: secret, bit 1: letter, the bits above: motive.
                play(player, HeartScene.FINALE,
                        (secret(player) ? 1 : 0) | (flag(player, "letter") ? 2 : 0)
                                | (Math.max(0, motive(player)) << 2));
                t.page("Иди. Свет фонаря не даст тебе пропасть.", bye("Иду"));
            }
            case "greg" -> {
                // Needs GREG, stage 10 or later and no crew.greg flag yet, so the record s1 and
                // the reward are granted once.
                if (who != Who.GREG || flag(player, "crew.greg") || stage < isle(0, 0)) return null;
                setFlag(player, "crew.greg");
                giveRecord(player, "s1");
                t.page("Если кому-то в гавани нужен боцман, я на месте."
                        + reward(player, 1000), bye("Добро пожаловать"));
            }
            case "naya" -> {
                // Available from stage isle(2, 2) = 22, once per player.
                if (who != Who.NAYA || flag(player, "naya.1") || stage < isle(2, 2)) return null;
                setFlag(player, "naya.1");
                t.page("Хьёльд спрятал меня во льду от Первого Столкновения. Триста лет. Значит, Аэлина больше нет… Пойдём. Я покажу, как слушать воду."
                        + reward(player, 1000), bye("Пойдём"));
            }
            case "fineas" -> {
                // takeRelic runs last and only when the other checks pass, so a relic is removed
                // only when the trade happens.
                if (who != Who.FINEAS || flag(player, "fineas") || !takeRelic(player)) return null;
                setFlag(player, "fineas");
                t.page("О! Такого у меня ещё не было. Держи, как обещал."
                        + reward(player, 2500), bye("Спасибо"));
            }
            case "letter" -> {
                // Requires letter.start, which island 5's record reward sets.
                if (who != Who.HELGA || flag(player, "letter") || !flag(player, "letter.start")) return null;
                setFlag(player, "letter");
                giveRecord(player, "d3");
                t.page("В последнем письме он пишет, что слышит [голос из глубины] и боится стать чудовищем. Береги эти письма. Может быть, однажды они ему понадобятся.", bye("Сберегу"));
            }
            case "lighthouse" -> {
                // The same four conditions TIM's idle page shows, plus the flag not already set.
                if (who != Who.TIM || lighthouse(player) || !flag(player, "lens")
                        || !flag(player, "gear") || !flag(player, "light")
                        || !progress(player).hasRepaired(Repair.LIGHTHOUSE)) return null;
                setFlag(player, "lighthouse");
                t.page("Горит! Маяк Артура снова горит! Теперь ночью к острову безопасно подходить."
                        + reward(player, 3000), bye("Горит"));
            }
            default -> {
                return null;
            }
        }
        // Reached only by branches that did not return null.
        return t;
    }

    /**
     * A talk under construction.
     */
    private static final class Talk {
        /**
         * Pages in the order added; into copies them into the new script.
         */
        private final List<NpcScript.Page> pages = new ArrayList<>();

        /**
         * Buttons are copied into a mutable list for the page.
         */
        Talk page(String text, NpcScript.Button... buttons) {
            pages.add(new NpcScript.Page(text, new ArrayList<>(List.of(buttons))));
            return this;
        }

        /**
         * The number the page currently being added will have, counting from 1; see its use in
         * idle and action.
         */
        int next() {
            return pages.size() + 1;
        }

        /**
         * Keeps the title, face, rooted flag and story tag of the stored script but uses the given
         * display name and this talk's pages.
         */
        NpcScript into(NpcScript base, String name) {
            NpcScript script = new NpcScript();
            script.name = name;
            script.title = base.title;
            script.face = base.face;
            script.rooted = base.rooted;
            script.story = base.story;
            script.pages.addAll(pages);
            return script;
        }
    }

    /** Флаги и записи после награды за записки острова {@code rec}. */
    private static void afterRecordsReward(ServerPlayer p, int rec) {
        // Island indices 0 to 6 have their own branches; the default covers island 7.
        switch (rec) {
            case 0 -> setFlag(p, "flask");
            case 1 -> {
                setFlag(p, "hank");
                giveRecord(p, "s2");
            }
            case 2 -> {
                setFlag(p, "crew.ilya");
                setFlag(p, "lens");
                // Сцену с Наей показываем, только если она ещё не была показана.
                if ((scenes(p) & HeartScene.NAYA.bit()) == 0) {
                    play(p, HeartScene.NAYA, 0);
                    // NAYA's scene is not awaiting a choice, so it is taken out of PENDING right
                    // away and choose will ignore any reply to it.
                    PENDING.remove(p.m_20148_());
                }
                giveRecord(p, "s3");
            }
            case 3 -> { setFlag(p, "crew.sam"); setFlag(p, "gear"); }
            case 4 -> {
                setFlag(p, "naya.2");
                giveRecord(p, "s5");
            }
            case 5 -> { setFlag(p, "crew.louisa"); setFlag(p, "letter.start"); giveRecord(p, "s6"); }
            case 6 -> { setFlag(p, "crew.pip"); setFlag(p, "light"); giveRecord(p, "s7"); }
            // Island 7 grants the ordan flag and record s8, both of which secret needs.
            default -> {
                setFlag(p, "ordan");
                giveRecord(p, "s8");
            }
        }
    }

    /** Пока у игрока нет острова (стадии до 2), подсказывает, к кому идти, и возвращает true. */
    public static boolean deedMissing(ServerPlayer p) {
        // Returns false, with no message, once the player owns an island or has passed stage 2.
        int s = stage(p);
        if (progress(p).hasIsland() || s > 2) return false;
        // Stages 0 and 1 point to TIM, stage 2 to HELGA.
        p.m_5661_(Component.m_237113_(s <= 1
                ? "Сначала поговори с Тимом на пристани. Он нашёл тебя на берегу."
                : "Остров отца тебе выдаст Хельга, глава Совета. Она на площади гавани.")
                .m_130940_(net.minecraft.ChatFormatting.GOLD), true);
        return true;
    }

    /**
     * Advances PROLOGUE to stage 1 once; at any later stage the call does nothing.
     */
    public static void prologueDone(ServerPlayer p) {
        if (stage(p) != PROLOGUE) return;
        setStage(p, 1);
        p.m_213846_(Component.m_237115_("heart.velvarix.start")
                .m_130940_(net.minecraft.ChatFormatting.GOLD));
        Story.sync(p);
        // Runs after the stage change, so the player is turned toward TIM for the next step.
        faceTim(p);
    }

    /** Разворачивает игрока к ближайшему Тиму; наклон ограничен ±20°. */
    private static void faceTim(ServerPlayer p) {
        // The first TIM found in the search box is used, not the nearest one.
        IslanderEntity tim = null;
        // Searches the player's bounding box grown by 64 blocks on every side.
        for (IslanderEntity e : p.m_284548_().m_45976_(IslanderEntity.class, p.m_20191_().m_82400_(64.0))) {
            if (e.script() != null && ("heart:" + Who.TIM.id).equals(e.script().story)) { tim = e; break; }
        }
        if (tim == null) return;
        double dx = tim.m_20185_() - p.m_20185_();
        double dz = tim.m_20189_() - p.m_20189_();
        double dy = tim.m_20188_() - p.m_20188_();
        // Example: TIM straight along +z (dx = 0, dz = 5) gives atan2 = 90 degrees, so yaw = 0.
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / 3.141592653589793) - 90f;
        // Positive height difference gives a negative pitch, looking up; the value is then clamped
        // to -20..20 degrees.
        float pitch = (float) (-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / 3.141592653589793);
        // Sends the player's current position back with the new yaw and clamped pitch, so only the
        // view direction changes.
        p.f_8906_.m_9774_(p.m_20185_(), p.m_20186_(), p.m_20189_(), yaw, Math.max(-20f, Math.min(20f, pitch)));
    }

    /**
     * Handles the player's pick at the end of a scene.
     */
    public static void choose(ServerPlayer p, String sceneId, int choiceIndex) {
        HeartScene scene = HeartScene.of(sceneId);
        // A reply is ignored unless it names the scene currently pending for this player, so late
        // or forged replies for another scene do nothing.
        if (scene == null || PENDING.get(p.m_20148_()) != scene) return;
        // Removed before the stage checks, so a reply that the stage no longer fits still clears
        // the pending scene.
        PENDING.remove(p.m_20148_());
        int s = stage(p);
        switch (scene) {
            case PROLOGUE -> {
                if (s == PROLOGUE) {
                    setStage(p, 1);
                    p.m_213846_(Component.m_237115_("heart.velvarix.start")
                            .m_130940_(net.minecraft.ChatFormatting.GOLD));
                }
            }
            case BOTTLE -> {
                if (s != MOTIVE) return;
                // The index is clamped to 0..2 and stored plus 1; for example a reply of 5 stores
                // 3, which motive() reads as 2.
                data(p).m_128405_("Motive", Math.max(0, Math.min(2, choiceIndex)) + 1);
                setStage(p, isle(4, 0));
                p.m_213846_(Component.m_237113_("Хэнк: «Тогда плывём дальше. Следующий остров: [Первая глубина], храм Наэри.»")
                        .m_130940_(net.minecraft.ChatFormatting.GOLD));
            }
            case FINALE -> {
                if (s != FINALE) return;
                // Ending 0, 1 or 2 after clamping; the third is downgraded to 1 when secret is not
                // met.
                int ending = Math.max(0, Math.min(2, choiceIndex));
                // secret is checked again here, not trusted from the scene argument sent earlier.
                if (ending == 2 && !secret(p)) ending = 1;
                data(p).m_128405_("Ending", ending + 1);
                setStage(p, END);
                // The third ending pays 15 000 before Prices.reward, the other two 10 000; the
                // returned text is not used here.
                long coins = (ending == 2) ? 15_000 : 10_000;
                reward(p, coins);
                // The ending scene is played only to show it; its pending entry is removed below
                // since no further choice is expected.
                play(p, ending == 0
                        ? HeartScene.ENDING_FATHER
                        : ending == 1 ? HeartScene.ENDING_WORLD : HeartScene.ENDING_KEEPER,
                        flag(p, "letter") ? 1 : 0);
                PENDING.remove(p.m_20148_());
                // Announced to every player through the server's player list, with the player's
                // name and the lang key of the chosen ending.
                p.f_8924_.m_6846_().m_240416_(Component.m_237110_("heart.velvarix.finished",
                        p.m_5446_(), Component.m_237115_("heart.velvarix.ending." + (ending + 1)))
                        .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
            }
            default -> {}
        }
        Story.sync(p);
    }

    /**
     * Runs once per player tick on both phases; only the END phase on the server side does any
     * work.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent e) {
        // Client-side players and the START phase are skipped.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        int s = stage(p);
        // Outside the prologue the checks below run once every 40 ticks, on ticks where the
        // counter leaves 11 after division by 40; the prologue is polled every tick so the video
        // starts promptly.
        if (s == PROLOGUE || p.f_19797_ % 40 == 11) {
            // Пролог запускается один раз за вход, когда клиент готов показать видео.
            if (s == PROLOGUE) {
                // Waits more than 2 ticks, then for the client to report the video or for more
                // than 30 ticks, and never while a scene is pending or after a start in this
                // login.
                if (p.f_19797_ > 2 && (Cinematics.videoKnown(p) || p.f_19797_ > 30)
                        && !PENDING.containsKey(p.m_20148_())
                        && !SENT_THIS_LOGIN.contains(p.m_20148_())) {
                    SENT_THIS_LOGIN.add(p.m_20148_());
                    // The prologue bit is stored directly here, before trying the cinematic, so
                    // the scene counts as played whichever path shows it.
                    data(p).m_128405_("Scenes",
                            scenes(p) | HeartScene.PROLOGUE.bit());
                    // If the cinematic cannot start, the prologue scene is played as a normal
                    // scene instead, which leaves it pending for choose.
                    if (!Cinematics.begin(p, "prologue")) play(p, HeartScene.PROLOGUE, 0);
                }
                return;
            }
            // Stage 3 has no NPC; reaching the player's own island grants record d1 and the plain
            // dirk and moves to stage 4.
            if (s == 3 && onOwnIsland(p)) {
                giveRecord(p, "d1");
                Backpacks.give(p, dirk(false));
                p.m_213846_(Component.m_237113_("В кабинете отца [кортик Артура] и порванная [Карта Течений]: пустая рама на восемь частей. А у причала лежит остов «Чайки», отцовского шлюпа: причал разбит, ей некуда встать. Почини [причал] (нажми [ПКМ] по лодке), и Марта в гавани спустит «Чайку» на воду.")
                        .m_130940_(net.minecraft.ChatFormatting.GOLD));
                setStage(p, 4);
                Story.sync(p);
                return;
            }
            // MOTIVE plays the bottle scene once the player is home; the PENDING check stops it
            // from replaying while the choice is open, and choose then moves on to island 4.
            if (s == MOTIVE && onOwnIsland(p) && !PENDING.containsKey(p.m_20148_())) {
                play(p, HeartScene.BOTTLE, 0);
                giveRecord(p, "d2");
                return;
            }
            // Sub-step 2 advances on its own once cleansed reports the island as done.
            int nIsland = isleOf(s);
            if (nIsland >= 0 && subOf(s) == 2
                    && cleansed(p, ISLES[nIsland])) {
                // Parts is capped at 8, one per island.
                data(p).m_128405_("Parts", Math.min(8, parts(p) + 1));
                setFlag(p, "freed." + nIsland);
                // Island 7 skips its report step and goes straight to FINALE; the others go to
                // sub-step 3.
                setStage(p, nIsland == 7 ? FINALE : isle(nIsland, 3));
                play(p, ISLES[nIsland].scene(), 0);
                // The lord scene needs no choice, so it is dropped from PENDING immediately.
                PENDING.remove(p.m_20148_());
                // Island i grants record n(i + 1), so the eight islands give n1 to n8; n0 comes
                // from TIM.
                giveRecord(p, "n" + (nIsland + 1));
                WandererGear.reward(p, nIsland);
                if (nIsland == 3) giveRecord(p, "s4");
                Story.sync(p);
                return;
            }
            // Every other stage may be played through chat if its NPC is absent.
            if (s != PROLOGUE) autoStep(p, s);
            return;
        }
    }

    /** Игроки, которым пролог уже запущен в текущем входе. */
    private static final Set<UUID> SENT_THIS_LOGIN = new HashSet<>();

    /** Кеш сюжетных меток размещённых NPC, обновляется не чаще раза в 200 тиков. */
    private static long placedAt = -1L;

    private static Set<String> placed = Set.of();

    /**
     * The server the cache was filled for; a different server instance forces a refill.
     */
    private static net.minecraft.server.MinecraftServer placedFor;

    /**
     * Collects the Story tag of every registered NPC, then reports whether this NPC's tag is among
     * them.
     */
    private static boolean placed(net.minecraft.server.MinecraftServer server, Who who) {
        long now = server.m_129921_();
        // One cache is shared by all players. The first call on each server always fills it, and
        // after that it refreshes once more than 200 ticks have passed.
        if (placedAt < 0 || placedFor != server || now - placedAt > 200) {
            Set<String> fresh = new HashSet<>();
            // Reads the Story string from each registry entry's script tag.
            for (var e : NpcRegistry.get(server).entries().values()) {
                fresh.add(e.script().m_128461_("Story"));
            }
            placed = fresh;
            placedAt = now;
            placedFor = server;
        }
        // A missing NPC makes autoStep run the step through chat.
        return placed.contains("heart:" + who.id);
    }

    /** Ключ действия для стадии; null — у стадии нет автоматической реплики. */
    private static String token(int s) {
        return switch (s) {
            // Stages 0 and 1 both map to "tim"; stage 3, MOTIVE and END have no token.
            case PROLOGUE, 1 -> "tim";
            case 2 -> "helga";
            case 4 -> "marta";
            case 5 -> "born";
            case 6 -> "corvus";
            case SWAMP_HELGA -> "swamp";
            case FINALE -> "finale";
            default -> {
                int island = isleOf(s);
                if (island < 0) {
                    yield null;
                }
                yield switch (subOf(s)) {
                    case 0 -> "local";
                    case 1 -> "records";
                    // Island 6's report step uses betrayal with HELGA; other report steps use
                    // return.
                    case 3 -> island == 6 ? "betrayal" : "return";
                    default -> null;
                };
            }
        };
    }

    /**
     * Server tick of the last chat-played step per player, used for the 200-tick spacing.
     */
    private static final Map<UUID, Integer> AUTO_AT = new HashMap<>();

    /** Если нужный NPC не поставлен в мире, его реплики для стадии уходят в чат (не чаще раза в 200 тиков). */
    private static void autoStep(ServerPlayer p, int s) {
        // No target NPC (stage 3, MOTIVE, END or a fight step) means nothing to play.
        Who who = target(p, s);
        if (who == null) return;
        // A placed NPC is talked to in the world instead, so chat play stops here.
        if (placed(p.f_8924_, who)) return;
        if (PENDING.containsKey(p.m_20148_())) return;
        int now = p.f_8924_.m_129921_();
        Integer last = AUTO_AT.get(p.m_20148_());
        // Fewer than 200 ticks since the last chat step means wait.
        if (last != null && now - last < 200) return;
        // На первом шаге острова игрок должен находиться на самом этом острове.
        int island = isleOf(s);
        if (island >= 0 && subOf(s) == 0) {
            FishingLocation loc = LocationManager.locationAt(p.m_9236_(), p.m_20183_());
            if (loc == null || !Shards.base(loc.id()).equals(ISLES[island].id())) return;
        }
        // A null token means the stage has no action to run.
        String base = token(s);
        if (base == null) return;
        // The dialogue is built before the action, since the action changes the stage and the goal
        // text would then describe the next step.
        Talk beforeMe = mainTalk(p, who, s);
        Talk after = action(p, who, base);
        if (after == null) return;
        // The timestamp is stored only when the action took effect, so a refused step is retried
        // on the next 40-tick check.
        AUTO_AT.put(p.m_20148_(), now);
        String greet = nameFor(p, who);
        // Sends the goal page first, when there is one, then the reply pages, all under the NPC's
        // display name.
        if (beforeMe != null) for (NpcScript.Page pg : beforeMe.pages) chat(p, greet, pg.text());
        for (NpcScript.Page pg : after.pages) chat(p, greet, pg.text());
        Story.sync(p);
    }

    /** Имя и [выделенные] части золотом, остальной текст белым. */
    private static void chat(ServerPlayer p, String name, String text) {
        MutableComponent line = Component.m_237113_(name + ": ")
                .m_130940_(net.minecraft.ChatFormatting.GOLD);
        // The split pattern cuts before each "[" and after each "]", so "go to [harbour] now"
        // becomes "go to ", "[harbour]" and " now", and only the bracketed piece is gold with its
        // brackets removed.
        for (String part : text.split("(?=\\[)|(?<=\\])")) {
            if (part.startsWith("[") && part.endsWith("]")) {
                line.m_7220_(Component.m_237113_(part.substring(1, part.length() - 1))
                        .m_130940_(net.minecraft.ChatFormatting.GOLD));
            } else {
                line.m_7220_(Component.m_237113_(part)
                        .m_130940_(net.minecraft.ChatFormatting.WHITE));
            }
        }
        p.m_213846_(line);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Sends the stored state on login so the client has it before any talk.
        if (e.getEntity() instanceof ServerPlayer p) sendState(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops the per-player dialogue, scene, prologue and throttle entries, so the prologue can
        // start again on the next login and a pending scene does not survive logout.
        UUID id = e.getEntity().m_20148_();
        SHOWN.remove(id);
        PENDING.remove(id);
        SENT_THIS_LOGIN.remove(id);
        AUTO_AT.remove(id);
    }

    /**
     * Returns the player-facing goal for the stage, or null when there is none (END, or a stage
     * outside every known block).
     */
    private static String goal(ServerPlayer player, int stage) {
        return switch (stage) {
            case 0, 1 -> "Поговори с Тимом: иди за золотой стрелкой и нажми по нему ПКМ";
            case 2 -> "Найди Хельгу на площади гавани (золотая стрелка) и нажми по ней ПКМ";
            case 3 -> "Плыви на свой остров: V → «На мой остров». Осмотри дом отца";
            // Stage 4's goal depends on the pier repair: sail to MARTA once it is done, otherwise
            // repair it, with the coin price read from Repair.PIER.
            case 4 -> progress(player).hasRepaired(Repair.PIER)
                ? "Причал готов! Плыви в гавань (V → «В гавань») и поговори с Мартой на верфи, стрелка доведёт"
                : "Почини причал на своём острове: ПКМ по остову лодки у причала (" + Repair.PIER.coins() + " монет и 4 обломка; монеты дают за рыбу на верфи острова)";
            case 5 -> "Отнеси кортик Борну в кузню гавани (стрелка доведёт, ПКМ по Борну)";
            case 6 -> "Отнеси карту Корвусу в архив гавани (стрелка доведёт, ПКМ по Корвусу)";
            case MOTIVE -> "Вернись на свой остров: V → «На мой остров»";
            case SWAMP_HELGA -> "Поговори с Хельгой на площади гавани (V → «В гавань»)";
            case FINALE -> "Плыви на Пустотный жёлоб (V → «Отплыть») и поговори с Орданом";
            // A null goal removes the main quest entry from objectives.
            case END -> null;
            default -> {
                int i = isleOf(stage);
                if (i < 0) yield null;
                Isle isle = ISLES[i];
                yield switch (subOf(stage)) {
                    case 0 -> "Плыви на «" + isle.name() + "» (V → «Отплыть») и найди там: "
                        + isle.local().name + hullHint(player, isle);
                    case 1 -> read(player, isle) >= total(player, isle)
                        ? "Все записи прочитаны. Вернись к: " + isle.local().name
                        : "Прочитай записи на острове «" + isle.name() + "», стрелка ведёт к следующей";
                    case 2 -> "Очисти «" + isle.name() + "»: разбей лагеря прилива (стрелка), затем победи: " + isle.lord();
                    // Covers sub-step 3, and the offset-4 slots of islands other than 3 and 4;
                    // island 6 sends the player to HELGA, the rest to CORVUS.
                    default -> i == 6 ? "Вернись в гавань к Хельге (V → «В гавань»)" : "Отнеси часть карты Корвусу в архив гавани (V → «В гавань»)";
                };
            }
        };
    }

    /**
     * The NPC who handles the stage's step, used by mainTalk, autoStep and the quest list; null
     * when no NPC does.
     */
    private static Who target(ServerPlayer player, int stage) {
        return switch (stage) {
            case 0, 1 -> Who.TIM;
            case 2, SWAMP_HELGA -> Who.HELGA;
            // These stages are advanced by onTick or are finished, so no NPC is the target.
            case 3, MOTIVE, END -> null;
            case 4 -> Who.MARTA;
            case 5 -> Who.BORN;
            case 6 -> Who.CORVUS;
            case FINALE -> Who.ORDAN;
            default -> {
                int i = isleOf(stage);
                if (i < 0) yield null;
                int sub = subOf(stage);
                // The fight step has no NPC target.
                if (sub == 2) yield null;
                if (sub == 3) {
                    // Report steps go to HELGA for island 6, ORDAN for island 7 and CORVUS
                    // otherwise; other sub-steps go to the island's local companion.
                    yield i == 6 ? Who.HELGA : i == 7 ? Who.ORDAN : Who.CORVUS;
                }
                yield ISLES[i].local();
            }
        };
    }

    /** The quests the player should see, from the stage plus whatever else is open. */
    public static List<S2CStoryQuests.Quest> objectives(ServerPlayer player) {
        // Builds the main quest from goal and target, then adds each side quest that is still
        // open.
        List<S2CStoryQuests.Quest> out = new ArrayList<>();
        int stage = stage(player);
        String goal = goal(player, stage);
        if (goal != null) {
            Who who = target(player, stage);
            int have = 0;
            int need = 0;
            boolean ready = true;
            int i = isleOf(stage);
            // On the records step the quest shows read against total and is ready once all are
            // read.
            if (i >= 0 && subOf(stage) == 1) {
                have = read(player, ISLES[i]);
                need = total(player, ISLES[i]);
                ready = have >= need;
            } else if (i >= 0 && subOf(stage) == 2 || stage == 3 || stage == MOTIVE) {
                ready = false;
            } else if (stage == 4 && !progress(player).hasRepaired(Repair.PIER)) {
                ready = false;
            }
            // Portrait -1 and an empty giver name mark a quest with no NPC.
            out.add(new S2CStoryQuests.Quest("heart", who == null ? -1 : who.face(), "Сердце Прилива",
                who == null ? "" : who.dative, goal, have, need, ready));
        }
        // Side quests follow the same gates as their actions: GREG from stage 10, NAYA from stage
        // 22, the letters once letter.start is set, the lighthouse once all four parts are in
        // place.
        if (stage >= isle(0, 0) && !flag(player, "crew.greg")) {
            out.add(side(Who.GREG, "Найди Грега на Коралловом шельфе"));
        }
        if (stage >= isle(2, 2) && !flag(player, "naya.1")) {
            out.add(side(Who.NAYA, "Поговори с Наей на Ледяных проливах"));
        }
        if (flag(player, "letter.start") && !flag(player, "letter")) {
            out.add(side(Who.HELGA, "Попроси у Хельги письма Корвуса"));
        }
        if (flag(player, "lens") && flag(player, "gear") && flag(player, "light")
                && !lighthouse(player) && progress(player).hasRepaired(Repair.LIGHTHOUSE)) {
            out.add(side(Who.TIM, "Зажги маяк отца вместе с Тимом"));
        }
        return out;
    }

    /**
     * Side quests are keyed by the NPC id, have no progress counter and are always marked ready.
     */
    private static S2CStoryQuests.Quest side(Who who, String text) {
        return new S2CStoryQuests.Quest("heart." + who.id, who.face(), who.name, who.dative, text, 0, 0, true);
    }

    /** Lang key of the lord of the isle whose base zone this is, or null if none. */
    public static String lordKey(ResourceLocation zone) {
        // Maps a shard back to its base island first, so every shard of an island gets the same
        // lord key.
        ResourceLocation base = Shards.base(zone);
        for (Isle isle : ISLES) {
            if (isle.id().equals(base)) return "heart.velvarix.lord." + isle.zone();
        }
        return null;
    }
}
