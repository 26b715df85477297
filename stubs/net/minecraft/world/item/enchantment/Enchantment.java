// Stand-in for the host: an enchantment type with its levels, costs and compatibility.
package net.minecraft.world.item.enchantment;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike the game's enchantment, rarity and slots are stored but never read back, and no damage,
 * protection or after-hit hooks exist.
 */
public abstract class Enchantment {
    private final EquipmentSlot[] slots;
    private final Enchantment.Rarity rarity;
    public final EnchantmentCategory f_44672_;
    protected String f_44673_;

    protected Enchantment(Enchantment.Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
        this.rarity = rarity;
        this.f_44672_ = category;
        this.slots = slots;
    }

    public int m_6586_() { return 1; }

    public int m_6183_(int level) { return 1 + level * 10; }

    public int m_6175_(int level) { return m_6183_(level) + 5; }

    public final boolean m_44695_(Enchantment other) { return m_5975_(other) && other.m_5975_(this); }

    protected boolean m_5975_(Enchantment other) { return this != other; }

    public String m_44704_() {
        if (f_44673_ == null) {
            ResourceLocation key = BuiltInRegistries.f_256876_.m_7981_(this);
            f_44673_ = key == null ? "enchantment.unregistered" : "enchantment." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return f_44673_;
    }

    public Component m_44700_(int level) {
        MutableComponent name = Component.m_237115_(m_44704_());
        name.m_130940_(m_6589_() ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || m_6586_() != 1) {
            name.m_130946_(" ").m_7220_(Component.m_237115_("enchantment.level." + level));
        }
        return name;
    }

    public boolean m_6081_(ItemStack stack) { return stack.canApplyAtEnchantingTable(this); }

    public boolean m_6591_() { return false; }

    public boolean m_6589_() { return false; }

    public boolean m_6594_() { return true; }

    public boolean m_6592_() { return true; }

    public enum Rarity {
        COMMON(10),
        UNCOMMON(5),
        RARE(2),
        VERY_RARE(1);

        private final int weight;

        Rarity(int weight) { this.weight = weight; }
    }
}
