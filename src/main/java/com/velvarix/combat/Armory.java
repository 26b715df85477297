package com.velvarix.combat;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.Discount;
import com.velvarix.economy.Premium;
import com.velvarix.feed.FeedKind;
import com.velvarix.fish.Rarity;
import com.velvarix.net.s2c.S2CSuccess;
import com.velvarix.progression.GoalTracker;
import com.velvarix.registry.FCEnchantments;
import com.velvarix.sea.DropLoot;
import com.velvarix.server.SurvivalRules;
import com.velvarix.server.db.Database;
import com.velvarix.ship.ShipUpgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The armoury: armour, weapons, enchanted books and supplies, sold for coins
 * or pearls, by shelf and tier.
 */
public final class Armory {
  private Armory() {}

  /** Where the goods are laid out. */
  public enum Section {
    ARMOUR("armour"),
    WEAPONS("weapons"),
    BOOKS("books"),
    SUPPLIES("supplies");

    private final String key;

    Section(String key) {
      this.key = key;
    }

    public String translationKey() {
      return "armory.velvarix.section." + key;
    }
  }

  /** How many gear tiers there are. */
  public static final int TIERS = 5;

  /**
   * One thing on offer. {@code coins} and {@code pearls} are its prices; zero means
   * it cannot be bought that way. {@code tier} gates who may buy it and sets its
   * colour. {@code stack} builds a fresh copy on every sale.
   */
  public record Ware(
      String id, Section section, int tier, long coins, long pearls, Supplier<ItemStack> stack) {
    public ItemStack sample() {
      return stack.get();
    }

    public boolean forCoins() {
      return coins > 0;
    }

    public boolean forPearls() {
      return pearls > 0;
    }
  }

  /**
   * Insertion order is kept, so all() and section() list wares in the order the static blocks
   * register them.
   */
  private static final Map<String, Ware> WARES = new LinkedHashMap<>();

  // ---- Prices -----------------------------------------------------------
  // A pearl price derived from coins: a tenth of the coins, at least five.
  private static final int PEARL_RATE = 10;

  /**
   * Example: 30 coins gives round(3.0), which is raised to the minimum of 5. 1400 coins gives 140.
   * Zero or negative coins gives 0, meaning no pearl price.
   */
  private static long pearlsFor(long coins) {
    return coins <= 0 ? 0 : Math.max(5, Math.round(coins / (double) PEARL_RATE));
  }

  /** Registers a ware under its id, with its prices steeped. */
  private static void put(Ware ware) {
    // A second ware with the same id replaces the first one, keeping the later one's prices.
    WARES.put(ware.id(), steep(ware));
  }

  private static Ware steep(Ware ware) {
    // Example: a tier 1 helmet at 30 coins sells for 90. A tier 5 chestplate at 3600 coins sells
    // for 3600 × 3 × 18 = 194400.
    long coins = Math.round(ware.coins() * 3.0 * boost(ware));
    long pearls;
    // Armour, weapons and books arrive with pearlsFor already applied, so they take this branch.
    // Only supplies with pearls 0 reach the else.
    if (ware.pearls() > 0) {
      // Already priced in pearls: scale that price.
      pearls = Math.round(ware.pearls() * 8.0);
    } else {
      // No pearl price: derive one from the scaled base coin price.
      pearls = pearlsFor(Math.round(ware.coins() * 8.0));
    }
    // Example: a 120-coin book has 12 base pearls, which becomes 96 and then 384.
    if (ware.section() == Section.BOOKS) pearls *= 4; // books are dearest in pearls too
    return new Ware(ware.id(), ware.section(), ware.tier(), coins, pearls, ware.stack());
  }

  /** The extra coin multiplier on top of the base steep of three, by shelf and tier. */
  private static double boost(Ware ware) {
    if (ware.section() == Section.BOOKS) {
      return 5.0 + ware.tier() * 0.8; // 5.8x at tier 1 up to 9.0x at tier 5
    }
    if (ware.section() == Section.ARMOUR || ware.section() == Section.WEAPONS) {
      // Tier 5 is 18x, tier 4 is 7.5x, tier 3 is 2.2x, and tiers 1 and 2 are 1x.
      return ware.tier() >= TIERS ? 18.0 : ware.tier() == TIERS - 1 ? 7.5 : ware.tier() == 3 ? 2.2 : 1.0;
    }
    return 1.0; // supplies stay as priced
  }

  private static String idOf(Item item) {
    ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
    // Uses only the path of the registry name, so items from different namespaces that share a
    // path would collide in WARES.
    return key == null ? "unknown" : key.m_135815_();
  }

  // ---- Armour: one ware per piece of a set. ----------

  private static void armour(
      int tier, Item head, Item chest, Item legs, Item boots, long h, long c, long l, long f) {
    Item[] pieces = {head, chest, legs, boots};
    long[] priced = {h, c, l, f};
    for (int i = 0; i < pieces.length; i++) {
      Item piece = pieces[i];
      // The loop assumes pieces and priced line up as head, chest, legs, feet.
      put(new Ware(idOf(piece), Section.ARMOUR, tier, priced[i], pearlsFor(priced[i]), () -> new ItemStack(piece)));
    }
  }

  static {
    armour(
        1,
        Items.f_42407_,
        Items.f_42408_,
        Items.f_42462_,
        Items.f_42463_,
        30,
        50,
        45,
        25);
    armour(
        2,
        Items.f_42464_,
        Items.f_42465_,
        Items.f_42466_,
        Items.f_42467_,
        80,
        130,
        115,
        65);
    armour(
        3,
        Items.f_42468_,
        Items.f_42469_,
        Items.f_42470_,
        Items.f_42471_,
        450,
        750,
        650,
        360);
    armour(
        4,
        Items.f_42472_,
        Items.f_42473_,
        Items.f_42474_,
        Items.f_42475_,
        1000,
        1650,
        1400,
        800);
    armour(
        5,
        Items.f_42480_,
        Items.f_42481_,
        Items.f_42482_,
        Items.f_42483_,
        2200,
        3600,
        3000,
        1800);
  }

  // ---- Weapons: breakable ones come pre-enchanted ------

  private static void weapon(int tier, Item item, int count, long coins) {
    put(
        new Ware(idOf(item), Section.WEAPONS, tier, coins, pearlsFor(coins), () -> {
          ItemStack stack = new ItemStack(item, count);
          // Only damageable stacks get the enchantment; stacked items come plain. Tiers 1 and 2
          // get level 2, and higher tiers get level 1.
          if (stack.m_41763_()) {
            stack.m_41663_(Enchantments.f_44986_, tier <= 2 ? 2 : 1);
          }
          return stack;
        }));
  }

  static {
    weapon(1, Items.f_42425_, 1, 60);
    weapon(1, Items.f_42411_, 1, 150);
    weapon(1, Items.f_42412_, 16, 40);
    weapon(2, Items.f_42717_, 1, 300);
    weapon(3, Items.f_42383_, 1, 540);
    weapon(3, Items.f_42737_, 8, 120);
    weapon(4, Items.f_42388_, 1, 1400);
    weapon(4, Items.f_42713_, 1, 2400);
    weapon(5, Items.f_42393_, 1, 3400);
  }

  // ---- Books: each priced level is its own ware ------

  private static void book(Enchantment enchantment, long... coinsByLevel) {
    String name = idOf(enchantment);
    // Skip the leading zero prices; levels count from the first priced entry.
    int first = 0;
    while (first < coinsByLevel.length && coinsByLevel[first] <= 0) first++;
    for (int i = first; i < coinsByLevel.length; i++) {
      long coins = coinsByLevel[i];
      if (coins <= 0) continue;
      // The level is capped at the enchantment's maximum, so extra price entries would reuse the
      // top level and overwrite its id.
      int level = Math.min(enchantment.m_6586_(), i - first + 1);
      // The tier counts from the start of the array, not from the first priced entry. For example,
      // {0, 350, 750} puts level 1 in tier 2 and level 2 in tier 3.
      int tier = Math.min(TIERS, i + 1); // later entries sit in higher tiers
      put(new Ware(
          "book_" + name + "_" + level, Section.BOOKS, tier, coins, pearlsFor(coins), () -> DropLoot.book(enchantment, level)));
    }
  }

  static {
    book(Enchantments.f_44965_, 120, 300, 700, 1400);
    book(Enchantments.f_44969_, 100, 250, 550, 1100);
    book(Enchantments.f_44972_, 0, 350, 750, 1400);
    book(Enchantments.f_44977_, 130, 320, 700, 1300, 2200);
    book(Enchantments.f_44980_, 0, 250, 600);
    book(Enchantments.f_44983_, 0, 200, 450, 900);
    book(Enchantments.f_44981_, 0, 0, 500, 1000);
    book(Enchantments.f_44988_, 130, 320, 700, 1300, 2200);
    book(Enchantments.f_44989_, 0, 300, 700);
    book(Enchantments.f_44990_, 0, 0, 0, 900);
    book(Enchantments.f_44952_, 0, 0, 0, 1800);
    book(Enchantments.f_44960_, 0, 250, 550, 1000);
    book(Enchantments.f_44959_, 0, 0, 900);
    book(Enchantments.f_44961_, 0, 200, 450, 800, 1400);
    book(Enchantments.f_44955_, 0, 0, 350, 700, 1200);
    book(Enchantments.f_44986_, 120, 400, 900);
    book(Enchantments.f_44973_, 150, 400, 800);
    book(Enchantments.f_44970_, 120, 350, 700);
    book(Enchantments.f_44971_, 250);
    pearlBook(Enchantments.f_44962_, 1, 4, 300);
    book(Enchantments.f_44953_, 0, 900, 2200, 4800);
    book(Enchantments.f_44954_, 0, 700, 1800, 4000);
    // Mutagen I-III, tiers 3 to 5.
    long[] mutagen = {1500, 3500, 7000};
    for (int i = 0; i < mutagen.length; i++) {
      final int level = i + 1;
      // Registered directly rather than through book(), so these tiers are fixed at 3 to 5
      // whatever the array length.
      put(new Ware("book_mutagen_" + level, Section.BOOKS, 3 + i, mutagen[i], pearlsFor(mutagen[i]),
          () -> DropLoot.book(FCEnchantments.MUTAGEN.get(), level)));
    }
  }

  /**
   * Coins are 0, so the ware is never sold for coins. After steep the pearls are × 8 × 4, so 300
   * becomes 9600.
   */
  private static void pearlBook(Enchantment enchantment, int level, int tier, long pearls) {
    put(new Ware(
        "book_" + idOf(enchantment) + "_" + level,
        Section.BOOKS,
        tier,
        0,
        pearls,
        () -> DropLoot.book(enchantment, level)));
  }

  private static String idOf(Enchantment enchantment) {
    ResourceLocation key = ForgeRegistries.ENCHANTMENTS.getKey(enchantment);
    return key == null ? "unknown" : key.m_135815_();
  }

  // ---- Supplies -----------------------------------------------------------

  private static void supply(String key, int tier, Supplier<ItemStack> stack, long coins, long pearls) {
    put(new Ware(key, Section.SUPPLIES, tier, coins, pearls, stack));
  }

  private static ItemStack potion(Item bottle, Potion brewed) {
    return PotionUtils.m_43549_(new ItemStack(bottle), brewed);
  }

  static {
    supply("lapis", 1, () -> new ItemStack(Items.f_42534_, 8), 40, 0);
    supply("experience_bottle", 1, () -> new ItemStack(Items.f_42612_, 6), 120, 0);
    supply("experience_bottle_crate", 2, () -> new ItemStack(Items.f_42612_, 24), 420, 0);
    supply("golden_apple", 3, () -> new ItemStack(Items.f_42436_), 1100, 0);
    supply("healing_splash", 3, () -> potion(Items.f_42736_, Potions.f_43581_), 450, 0);
    supply("swiftness", 2, () -> potion(Items.f_42589_, Potions.f_43612_), 220, 0);
    supply("regeneration", 4, () -> potion(Items.f_42589_, Potions.f_43587_), 900, 0);
    supply("strength", 4, () -> potion(Items.f_42589_, Potions.f_43590_), 1200, 0);
    supply("enchanted_golden_apple", 5, () -> new ItemStack(Items.f_42437_), 4500, 0);
    // Pearls only.
    supply("totem", 5, () -> new ItemStack(Items.f_42747_), 0, 300);
  }

  // ---- Reforge prices ---------------------------

  /** Lowest reforge cost for gear the armoury sells for coins. */
  public static final long REFORGE_MIN = 40;

  /** Reforge cost for gear the armoury does not sell for coins. */
  public static final long REFORGE_OTHER = 400;

  // ---- The lookup ----------------------------------------------------------

  public static List<Ware> all() {
    // Returns a snapshot; later registrations do not show up in a list already returned.
    return Collections.unmodifiableList(new ArrayList<>(WARES.values()));
  }

  public static List<Ware> section(Section section) {
    List<Ware> wares = new ArrayList<>();
    for (Ware ware : WARES.values()) if (ware.section() == section) wares.add(ware);
    return wares;
  }

  public static Ware byId(String id) {
    return WARES.get(id);
  }

  // ---- Rank gating --------

  /** Whether the player's progress allows buying a ware of this tier. */
  public static boolean unlocked(PlayerProgress progress, Ware ware) {
    return ware.tier() <= GearGate.allowed(progress);
  }

  /** Translation key naming a tier, clamped to 1..{@link #TIERS}. */
  public static String tierKey(int tier) {
    // Out-of-range tiers show as the nearest end: 0 reads as tier 1 and 9 reads as tier 5.
    return "armory.velvarix.tier." + Math.max(1, Math.min(TIERS, tier));
  }

  /** A ware's display name: enchanted books by their enchantment, stacks with their count. */
  public static Component title(ItemStack stack) {
    // Enchanted books are titled by their first stored enchantment.
    if (stack.m_41720_() instanceof EnchantedBookItem) {
      Map<Enchantment, Integer> books =
          EnchantmentHelper.m_44882_(EnchantedBookItem.m_41163_(stack));
      if (!books.isEmpty()) {
        // Only the first stored enchantment names the book; any others are left out of the title.
        Map.Entry<Enchantment, Integer> only = books.entrySet().iterator().next();
        return only.getKey().m_44700_(only.getValue())
            .m_6881_()
            .m_130940_(ChatFormatting.AQUA);
      }
    }
    MutableComponent base = stack.m_41786_().m_6881_();
    return stack.m_41613_() > 1 ? base.m_130946_(" ×" + stack.m_41613_()) : base;
  }

  /** Opaque colour of the rarity matching a tier. */
  public static int tierColour(int tier) {
    return 0xFF000000
        | Rarity.values()[Math.max(0, Math.min(4, tier - 1))].tint();
  }

  /** Total coins a captain would spend buying everything on this shelf once. */
  public static long totalCoins(Section section) {
    long total = 0;
    for (Ware ware : section(section)) total += ware.coins();
    return total;
  }

  /** Buy a ware for coins or pearls into the player's current loadout. */
  public static boolean buy(ServerPlayer player, String id, boolean withPearls) {
    return buy(player, id, withPearls, Loadouts.current(player));
  }

  /** Buy a ware for coins or pearls into the given realm's loadout. */
  public static boolean buy(ServerPlayer player, String id, boolean withPearls, Realm realm) {
    Ware ware = byId(id);
    if (ware == null) return false;
    PlayerProgress progress = FCCapabilities.get(player);
    // The tier gate is checked before any currency is touched, so a refused buyer is never
    // charged.
    if (!unlocked(progress, ware)) {
      player.m_5661_(
          Component.m_237110_(
                  "armory.velvarix.need_hull",
                  Component.m_237115_(ShipUpgrade.hullClassKey(GearGate.hullFor(ware.tier()))))
              .m_130940_(ChatFormatting.RED),
          true);
      return false;
    }

    if (withPearls) {
      if (!ware.forPearls()) return deny(player, "armory.velvarix.no_pearl_price");
      // Pearl purchases only out of combat and while the store database is open.
      if (SurvivalRules.inCombat(player)) return deny(player, "armory.velvarix.not_in_fight");
      if (!Database.isOpen()) return deny(player, "message.velvarix.store_offline");

      if (!Premium.spend(
          player, Discount.price(progress, ware.pearls()), "armory", ware.id())) return deny(player, "message.velvarix.store_no_pearls");
    } else {
      if (!ware.forCoins()) return deny(player, "armory.velvarix.pearls_only");
      // The discount is worked out here and again for the message and at 552. All three must agree
      // for the shown price to match what was taken.
      if (!progress.spendCoins(Discount.price(progress, ware.coins()))) {
        player.m_5661_(
            Component.m_237110_("message.velvarix.not_enough_coins", Discount.price(progress, ware.coins()))
                .m_130940_(ChatFormatting.RED),
            true);
        return false;
      }
    }

    // A fresh stack is built per sale, so giving it away cannot change the ware's template.
    ItemStack bought = ware.sample();
    Component name = bought.m_41786_();
    // The item is handed over only after payment has succeeded.
    Loadouts.giveTo(player, realm, bought);
    // Buying armour or weapons raises the gear rank.
    if (ware.section() == Section.ARMOUR || ware.section() == Section.WEAPONS)
      progress.raiseGearRank(ware.tier());

    // Recomputed after raiseGearRank, so it is what the message and success packet report as
    // charged.
    long charged = Discount.price(progress, withPearls ? ware.pearls() : ware.coins());
    Component result = Component.m_237110_(withPearls ? "armory.velvarix.bought_pearls" : "armory.velvarix.bought", name, charged);
    player.m_5661_(result.m_6881_().m_130940_(ChatFormatting.GREEN), true);
    FeedKind.TRADE.send(player, result);
    S2CSuccess.bought(
        player, name, withPearls ? 0 : charged, withPearls ? charged : 0);
    player.m_9236_()
        .m_5594_(
            null,
            player.m_20183_(),
            ware.section() == Section.ARMOUR ? SoundEvents.f_11677_ : SoundEvents.f_144243_,
            SoundSource.PLAYERS,
            0.8f,
            1.0f);
    // Syncs after coins and gear rank have both changed, so the client sees one consistent update.
    FCCapabilities.sync(player, progress);
    GoalTracker.check(player);
    return true;
  }

  private static boolean deny(ServerPlayer player, String room) {
    player.m_5661_(Component.m_237115_(room).m_130940_(ChatFormatting.RED), true);
    return false;
  }

  // ---- Tool upkeep ---------------------------------------------------------

  /**
   * Reforge cost: a quarter of the coin price of the ware selling the same item,
   * at least {@link #REFORGE_MIN}; {@link #REFORGE_OTHER} for gear not sold for
   * coins here, zero for anything that is not gear.
   */
  public static long reforgeCost(ItemStack stack) {
    if (!Realm.isGear(stack)) return 0;
    for (Ware ware : WARES.values()) {
      // Matches by item only, so the first coin-priced ware of that item sets the price whatever
      // its count or enchantments.
      if (ware.forCoins() && ware.sample().m_41720_() == stack.m_41720_()) {
        // Example: a helmet selling at 90 coins gives 22, which is raised to the 40 minimum. A
        // 194400-coin chestplate costs 48600.
        return Math.max(REFORGE_MIN, ware.coins() / 4);
      }
    }
    return REFORGE_OTHER;
  }

  /** Restamps the held gear to the other realm for coins; reforging is switched off, so players are refused. */
  public static boolean reforge(ServerPlayer player) {
    if (player != null) return deny(player, "realm.velvarix.reforge_off");
    ItemStack blade = player.m_21205_();
    Realm home = Realm.of(blade);
    if (home == null) return deny(player, "realm.velvarix.reforge_nothing");
    PlayerProgress progress = FCCapabilities.get(player);
    long cost = Discount.price(progress, reforgeCost(blade));
    if (!progress.spendCoins(cost)) {
      player.m_5661_(
          Component.m_237110_("message.velvarix.not_enough_coins", cost)
              .m_130940_(ChatFormatting.RED),
          true);
      return false;
    }
    // Only the realm stamp changes; the item is otherwise left as it was.
    Realm line = home.other();
    Realm.stamp(blade, line);
    player.m_5661_(
        Component.m_237110_("realm.velvarix.reforged", blade.m_41786_(), Component.m_237115_(line.translationKey()), cost)
            .m_130940_(ChatFormatting.GREEN),
        true);
    player.m_9236_()
        .m_5594_(null, player.m_20183_(), SoundEvents.f_11671_, SoundSource.PLAYERS, 0.6f, 1.2f);
    FCCapabilities.sync(player, progress);
    return true;
  }
}
