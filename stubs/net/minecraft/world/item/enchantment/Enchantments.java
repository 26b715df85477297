// Stand-in for the host: the vanilla enchantments, each registered under minecraft:<name>.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Registers only part of the game's list, with no silk touch, fortune, frost walker or curses
 * among others, and each entry keeps the base cost range of 1 + 10 × level up to 5 more, where the
 * game sets its own per enchantment.
 */
public class Enchantments {
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public static final Enchantment f_44965_ = register("protection", new Vanilla(Enchantment.Rarity.COMMON, EnchantmentCategory.ARMOR, 4, "prot", false, false, false));
    public static final Enchantment f_44967_ = register("feather_falling", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.ARMOR_FEET, 4, "fall", false, false, false));
    public static final Enchantment f_44969_ = register("projectile_protection", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.ARMOR, 4, "prot", false, false, false));
    public static final Enchantment f_44970_ = register("respiration", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR_HEAD, 3, "-", false, false, false));
    public static final Enchantment f_44971_ = register("aqua_affinity", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR_HEAD, 1, "-", false, false, false));
    /**
     * The game files thorns under chestplates and admits other armour through its own check; here
     * it is simply armour.
     */
    public static final Enchantment f_44972_ = register("thorns", new Vanilla(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.ARMOR, 3, "-", false, false, false));
    public static final Enchantment f_44973_ = register("depth_strider", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.ARMOR_FEET, 3, "boots", false, false, false));
    /**
     * Unlike the game, sharpness, smite and bane of arthropods do not also accept axes.
     */
    public static final Enchantment f_44977_ = register("sharpness", new Vanilla(Enchantment.Rarity.COMMON, EnchantmentCategory.WEAPON, 5, "damage", false, false, false));
    public static final Enchantment f_44978_ = register("smite", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.WEAPON, 5, "damage", false, false, false));
    public static final Enchantment f_44979_ = register("bane_of_arthropods", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.WEAPON, 5, "damage", false, false, false));
    public static final Enchantment f_44980_ = register("knockback", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.WEAPON, 2, "-", false, false, false));
    public static final Enchantment f_44981_ = register("fire_aspect", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, 2, "-", false, false, false));
    /**
     * Sharing the loot group makes looting and luck of the sea exclude each other here, though the
     * game lets them combine.
     */
    public static final Enchantment f_44982_ = register("looting", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, 3, "loot", false, false, false));
    public static final Enchantment f_44983_ = register("sweeping", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, 3, "-", false, false, false));
    /**
     * Unlike the game, efficiency does not also accept shears.
     */
    public static final Enchantment f_44984_ = register("efficiency", new Vanilla(Enchantment.Rarity.COMMON, EnchantmentCategory.DIGGER, 5, "-", false, false, false));
    public static final Enchantment f_44986_ = register("unbreaking", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.BREAKABLE, 3, "-", false, false, false));
    public static final Enchantment f_44988_ = register("power", new Vanilla(Enchantment.Rarity.COMMON, EnchantmentCategory.BOW, 5, "-", false, false, false));
    public static final Enchantment f_44989_ = register("punch", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.BOW, 2, "-", false, false, false));
    public static final Enchantment f_44990_ = register("flame", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.BOW, 1, "-", false, false, false));
    public static final Enchantment f_44952_ = register("infinity", new Vanilla(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.BOW, 1, "infinity", false, false, false));
    public static final Enchantment f_44953_ = register("luck_of_the_sea", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.FISHING_ROD, 3, "loot", false, false, false));
    public static final Enchantment f_44954_ = register("lure", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.FISHING_ROD, 3, "-", false, false, false));
    public static final Enchantment f_44955_ = register("loyalty", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.TRIDENT, 3, "-", false, false, false));
    public static final Enchantment f_44956_ = register("impaling", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.TRIDENT, 5, "-", false, false, false));
    public static final Enchantment f_44957_ = register("riptide", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.TRIDENT, 3, "riptide", false, false, false));
    public static final Enchantment f_44958_ = register("channeling", new Vanilla(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.TRIDENT, 1, "-", false, false, false));
    public static final Enchantment f_44959_ = register("multishot", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.CROSSBOW, 1, "multishot", false, false, false));
    public static final Enchantment f_44960_ = register("quick_charge", new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.CROSSBOW, 3, "-", false, false, false));
    public static final Enchantment f_44961_ = register("piercing", new Vanilla(Enchantment.Rarity.COMMON, EnchantmentCategory.CROSSBOW, 4, "multishot", false, false, false));
    /**
     * Mending gets only the main hand here; the game gives it every slot.
     */
    public static final Enchantment f_44962_ = register("mending", new Vanilla(Enchantment.Rarity.RARE, EnchantmentCategory.BREAKABLE, 1, "infinity", true, false, false));

    private static Enchantment register(String name, Enchantment enchantment) {
        return Registry.m_122961_(BuiltInRegistries.f_256876_, new ResourceLocation("minecraft", name), enchantment);
    }

    /** A vanilla enchantment: its maximum level, and the group whose members exclude each other. */
    private static final class Vanilla extends Enchantment {
        private final int maxLevel;
        private final String group;
        private final boolean treasure;
        private final boolean curse;
        private final boolean special;

        Vanilla(Enchantment.Rarity rarity, EnchantmentCategory category, int maxLevel, String group, boolean treasure, boolean curse, boolean special) {
            super(rarity, category, category.toString().startsWith("ARMOR") ? ARMOR_SLOTS : new EquipmentSlot[] {EquipmentSlot.MAINHAND});
            this.maxLevel = maxLevel;
            this.group = group;
            this.treasure = treasure;
            this.curse = curse;
            this.special = special;
        }

        @Override public int m_6586_() { return maxLevel; }
        @Override public boolean m_6591_() { return treasure; }
        @Override public boolean m_6589_() { return curse; }
        @Override public boolean m_6594_() { return !special; }
        @Override public boolean m_6592_() { return !special; }

        @Override
        protected boolean m_5975_(Enchantment other) {
            if (!super.m_5975_(other)) return false;
            if (!(other instanceof Vanilla v) || group.equals("-") || group.equals("curse") || group.equals("special")) return true;
            if (group.equals("prot") && v.group.equals("fall") || group.equals("fall") && v.group.equals("prot")) return true;
            if (group.equals("riptide") || v.group.equals("riptide")) {
                return !(this == f_44955_ || this == f_44958_ || other == f_44955_ || other == f_44958_);
            }
            return !group.equals(v.group);
        }
    }
}
