// Stand-in for the host: which items an enchantment applies to (extensible by name, as Forge allows).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/**
 * A class rather than the game's enum, so there is no values() or ordinal; the game's leg, chest,
 * wearable and vanishable categories are absent.
 */
public class EnchantmentCategory {
    private static final Map<String, EnchantmentCategory> BY_NAME = new LinkedHashMap<>();

    public static final EnchantmentCategory ARMOR = new EnchantmentCategory("ARMOR", i -> i instanceof ArmorItem);
    public static final EnchantmentCategory ARMOR_FEET = new EnchantmentCategory("ARMOR_FEET", i -> i instanceof ArmorItem a && a.m_40402_() == EquipmentSlot.FEET);
    public static final EnchantmentCategory ARMOR_HEAD = new EnchantmentCategory("ARMOR_HEAD", i -> i instanceof ArmorItem a && a.m_40402_() == EquipmentSlot.HEAD);
    public static final EnchantmentCategory WEAPON = new EnchantmentCategory("WEAPON", i -> i instanceof SwordItem);
    public static final EnchantmentCategory DIGGER = new EnchantmentCategory("DIGGER", i -> i instanceof DiggerItem);
    /**
     * Compares with one item by identity, where the game accepts any instance of its fishing rod
     * class.
     */
    public static final EnchantmentCategory FISHING_ROD = new EnchantmentCategory("FISHING_ROD", i -> i == Items.f_42523_);
    public static final EnchantmentCategory TRIDENT = new EnchantmentCategory("TRIDENT", i -> i instanceof TridentItem);
    public static final EnchantmentCategory BREAKABLE = new EnchantmentCategory("BREAKABLE", Item::m_41465_);
    public static final EnchantmentCategory BOW = new EnchantmentCategory("BOW", i -> i instanceof BowItem);
    public static final EnchantmentCategory CROSSBOW = new EnchantmentCategory("CROSSBOW", i -> i instanceof CrossbowItem);

    private final String name;
    private final Predicate<Item> delegate;

    private EnchantmentCategory(String name, Predicate<Item> delegate) {
        this.name = name;
        this.delegate = delegate;
        BY_NAME.put(name, this);
    }

    /** Forge's way to add a category. */
    public static EnchantmentCategory create(String name, Predicate<Item> delegate) {
        EnchantmentCategory existing = BY_NAME.get(name);
        return existing != null ? existing : new EnchantmentCategory(name, delegate);
    }

    /** canEnchant */
    public boolean m_7454_(Item item) { return delegate.test(item); }

    @Override
    public String toString() { return name; }
}
