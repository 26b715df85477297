package com.velvarix.npc;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.island.IslandManager;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Shards;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CHeart;
import com.velvarix.saga.Exploration;
import com.velvarix.ship.ShipUpgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "velvarix")
public final class Heart {
  /** The scene each player is currently watching. */
  private static final Map<UUID, HeartScene> PENDING = new HashMap<>();

  /** First portrait index of the cast (face = FACE_BASE + ordinal). */
  public static final int FACE_BASE = 120;

  private static final String PREFIX = "heart:";

  /** The cast, in portrait order. */
  public enum Who {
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
      // Portraits follow declaration order, so reordering or inserting enum constants moves every
      // later face index.
      return FACE_BASE + ordinal();
    }

    public static Who of(String id) {
      if (id == null) return null;
      // Ids are accepted with or without the "heart:" prefix and compared ignoring case; an
      // unknown or null id gives null.
      if (id.startsWith(PREFIX)) id = id.substring(PREFIX.length());
      for (Who w : values()) if (w.id.equalsIgnoreCase(id)) return w;
      return null;
    }
  }

  /** A lord's island: its zone, the companion who belongs there, the lord and the
   *  scene played for it. */
  private record Isle(String zone, String name, Who local, String lord, HeartScene scene) {
    ResourceLocation id() {
      return VelvaRix.id(zone);
    }
  }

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
  static final int TIM = 1;
  static final int HELGA     = 2;
  static final int HOME      = 3;
  static final int MARTA     = 4;

  static final int BORN      = 5;
  static final int CORVUS    = 6;

  private static final int ISLE_BASE = 10;
  private static final int ISLE_STEP = 5;

  /**
   * Island i at sub-step sub maps to a single stage number; island 2 at RETURN gives 10 + 2*5 + 3
   * = 23. The sub must stay below ISLE_STEP or it spills into the next island's range.
   */
  private static int isle(int i, int sub) {
    return ISLE_BASE + i * ISLE_STEP + sub;
  }

  private static final int LOCAL = 0, RECORDS = 1, FREE = 2, RETURN = 3;

  static final int MOTIVE       = 29;
  static final int SWAMP_HELGA  = 34;
  static final int FINALE       = 70;
  static final int END   = 80;

  /** Inverse of {@link #isle}. */
  private static int isleOf(int stage) {
    // Valid island stages run from ISLE_BASE up to, not including, ISLE_BASE plus ISLES.length
    // times ISLE_STEP; with 8 islands that is 10 to 49. Anything outside gives -1, so callers must
    // check before indexing ISLES.
    if (stage < ISLE_BASE || stage >= ISLE_BASE + ISLES.length * ISLE_STEP) return -1;
    return (stage - ISLE_BASE) / ISLE_STEP;
  }

  private static int subOf(int stage) {
    // Only meaningful after isleOf has confirmed the stage lies in an island range; for stages
    // below ISLE_BASE the result is negative or unrelated.
    return (stage - ISLE_BASE) % ISLE_STEP;
  }

  /** Record ids; an id's index is its bit in the stored Records mask. */
  public static final String[] RECORDS_IDS = {
      "n0", "n1", "n2", "n3", "n4", "n5", "n6", "n7", "n8",
      "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8",
      "d1", "d2", "d3"
  };

  private static int rec(String id) {
    for (int i = 0; i < RECORDS_IDS.length; i++) {
      if (RECORDS_IDS[i].equals(id)) return i;
    }
    return -1;
  }

  // ── Stored data ───────────────────────────────────────────────────────

  private static CompoundTag data(Player player) {
    CompoundTag t = player.getPersistentData();
    // The read creates a fresh tag when the key is missing; the has-check then attaches that tag
    // so writes to it are kept.
    CompoundTag p = t.m_128469_("PlayerPersisted");
    if (!t.m_128441_("PlayerPersisted")) t.m_128365_("PlayerPersisted", p);
    CompoundTag heart = p.m_128469_("velvarix_heart");
    if (!p.m_128441_("velvarix_heart")) p.m_128365_("velvarix_heart", heart);
    return heart;
  }

  static int stage(Player player) {
    return data(player).m_128451_("Stage");
  }

  /** Stages this version knows. */
  private static boolean knownStage(int stage) {
    if (stage >= PROLOGUE && stage <= CORVUS) return true;
    if (stage == MOTIVE || stage == SWAMP_HELGA || stage == FINALE || stage == END) return true;
    int i = isleOf(stage);
    // Sub-step 4 of each island has no name, so stages like 14 or 19 count as unknown and are
    // moved down by validate.
    return i >= 0 && subOf(stage) <= RETURN;
  }

  /** Moves an unknown stage back to the nearest known stage below it. */
  public static void validate(ServerPlayer player) {
    int stage = stage(player);
    if (knownStage(stage)) return;
    int fixed = stage;
    while (fixed > PROLOGUE && !knownStage(fixed)) fixed--;
    VelvaRix.LOGGER.warn(
        "[VelvaRix] {}: story stage {} is unknown to this version, moved to {}",
        player.m_36316_().getName(), stage, fixed);
    setStage(player, fixed);
  }

  private static void setStage(ServerPlayer player, int stage) {
    data(player).m_128405_("Stage", stage);
    sendState(player);
  }

  private static boolean flag(Player player, String key) {
    return data(player).m_128471_("f." + key);
  }

  private static void setFlag(Player player, String key) {
    data(player).m_128379_("f." + key, true);
  }

  private static int records(Player player) {
    return data(player).m_128451_("Records");
  }

  private static boolean hasRecord(Player player, String id) {
    int bit = rec(id);
    // A record's bit is its index in RECORDS_IDS, so reordering or inserting into that array
    // changes what stored masks mean. An unknown id has bit -1 and reports false instead of
    // shifting by a negative amount.
    return bit >= 0 && (records(player) & (1 << bit)) != 0;
  }

  private static int parts(Player player) {
    return data(player).m_128451_("Parts");
  }

  private static int motive(Player player) {
    // The stored value is offset by one so that a missing tag, which reads as 0, comes back as -1,
    // meaning no motive chosen.
    return data(player).m_128451_("Motive") - 1;
  }

  /** Cutscenes already played — bit per {@link HeartScene}. */
  private static int scenes(Player player) {
    return data(player).m_128451_("Scenes");
  }

  // ── Granting ──────────────────────────────────────────────────────────

  /** Grants a record once, tells the player and sends the new state. */
  private static void giveRecord(ServerPlayer player, String id) {
    int bit = rec(id);
    // Returning early on an unknown id or an owned record keeps the chat line, sound and packets
    // from repeating when the same record is granted twice.
    if (bit < 0 || hasRecord(player, id)) return;
    data(player).m_128405_("Records", records(player) | (1 << bit));
    player.m_213846_(Component.m_237110_("heart.velvarix.record_got",
        Component.m_237115_("heart.velvarix.rec." + id + ".title"))
        .m_130940_(ChatFormatting.GOLD));
    player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11713_,
        SoundSource.PLAYERS, 1f, 0.9f);
    sendState(player);
    send(player, S2CHeart.record(id));
  }

  /** Marks the scene as played, remembers it as pending and tells the client to show it. */
  private static void play(ServerPlayer player, HeartScene scene, int arg) {
    // The scene bit is written before the client is told, so a scene counts as played even if the
    // client never shows it.
    data(player).m_128405_("Scenes", scenes(player) | scene.bit());
    // Only one pending scene is kept per player; starting a new scene replaces any earlier one
    // that has not been settled.
    PENDING.put(player.m_20148_(), scene);
    sendState(player);
    send(player, S2CHeart.scene(scene.id(), arg));
  }

  /** Messages held back per player until {@link #flush} sends them. */
  private static final Map<UUID, List<Object>> OUTBOX = new HashMap<>();

  /** Queues the message while the player has an outbox, otherwise sends it now. */
  private static void send(ServerPlayer player, Object packet) {
    List<Object> queued = OUTBOX.get(player.m_20148_());
    // While an outbox exists, scene and record packets wait for flush. sendState never goes
    // through the outbox, so state can reach the client before the queued messages that go with
    // it.
    if (queued != null) queued.add(packet);
    else FCNetwork.toPlayer(player, packet);
  }

  /** Sends and drops the player's held messages. */
  private static void flush(ServerPlayer player) {
    // Removing the list first means later sends go out directly again, and a second flush does
    // nothing.
    List<Object> queued = OUTBOX.remove(player.m_20148_());
    if (queued == null) return;
    for (Object packet : queued) FCNetwork.toPlayer(player, packet);
  }

  public static void sendState(ServerPlayer player) {
    FCNetwork.toPlayer(player, S2CHeart.state(
        stage(player), records(player), parts(player), scenes(player)));
  }

  /** Empties the stored data, not just the stage. */
  public static void reset(ServerPlayer player) {
    CompoundTag t = data(player);
    // The keys are copied first because removing tags while iterating the live key set would
    // disturb the iteration.
    for (String k : new ArrayList<>(t.m_128431_())) t.m_128473_(k);
    // The pending scene is dropped too, so a scene started before the reset is not settled against
    // the emptied save.
    PENDING.remove(player.m_20148_());
    sendState(player);
  }

  /** Moves the save to the given stage and resyncs the story. */
  public static void force(ServerPlayer player, int stage) {
    // No range check is made here, so the stage can be one this version does not know until
    // validate runs.
    setStage(player, stage);
    Story.sync(player);
  }

  private static PlayerProgress progress(ServerPlayer player) {
    return FCCapabilities.get(player);
  }

  private static int total(ServerPlayer player, Isle isle) {
    // Spots of the player's shard of the island first, then of the base island; 4 if neither has any.
    Exploration ex = Exploration.get(player.m_284548_());
    FishingLocation loc = VelvaRixData.location(isle.id()).orElse(null);
    int n = loc == null ? 0 : ex.spotsOf(Shards.mine(player, loc).id()).size();
    if (n == 0) n = ex.spotsOf(isle.id()).size();
    // 4 is the fallback count when neither the shard nor the base island has any spots, so
    // progress is never measured against a total of zero.
    return n == 0 ? 4 : n;
  }

  private static int read(ServerPlayer player, Isle isle) {
    return Exploration.found(progress(player), isle.id(), total(player, isle));
  }

  private static boolean cleansed(ServerPlayer player, Isle isle) {
    PlayerProgress p = progress(player);
    // A freed harbour counts everywhere, while a liberated island counts only on the spot; leaving
    // it makes this return false again.
    if (p.hasFreedHarbour(isle.id())) return true;
    if (!p.isLiberated(isle.id())) return false;
    // A liberated island only counts while the player stands on it.
    FishingLocation here = LocationManager.locationAt(player.m_9236_(), player.m_20183_());
    // Shards.base maps a shard back to its base island, so standing on any shard of the island
    // counts.
    return here != null && Shards.base(here.id()).equals(isle.id());
  }

  /** Standing on their own island in the islands dimension. */
  private static boolean onOwnIsland(ServerPlayer player) {
    PlayerProgress p = progress(player);
    return player.m_9236_().m_46472_().equals(LocationManager.ISLANDS)
        && p.hasIsland()
        && IslandManager.indexAt(player.m_20183_()) == p.islandIndex();
  }

  /** " (нужен корпус 2-го уровня, верфь Марты)" — or "" when the hull is enough. */
  private static String hullHint(ServerPlayer player, Isle isle) {
    FishingLocation loc = VelvaRixData.location(isle.id()).orElse(null);
    if (loc == null) return "";
    int hull = progress(player).ship().tier(ShipUpgrade.HULL);
    // The hint shows the hull tier the island asks for. It is empty when the location is unknown
    // or the current hull already meets the requirement.
    return hull >= loc.requiredHull() ? ""
        : " (нужен корпус " + loc.requiredHull() + "-го уровня, верфь Марты)";
  }

}
