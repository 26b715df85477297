// Stand-in for the host: an enchanted book, its enchantments stored in its tag.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

/**
 * Adds no tooltip lines here, whereas the real book lists its stored enchantments under its name.
 */
public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Item.Properties properties) { super(properties); }

    @Override public boolean m_5812_(ItemStack stack) { return true; }

    @Override public boolean m_8120_(ItemStack stack) { return false; }

    /** getEnchantments */
    public static ListTag m_41163_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128437_("StoredEnchantments", 10) : new ListTag();
    }

    /** addEnchantment */
    public static void m_41153_(ItemStack stack, EnchantmentInstance instance) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128425_("StoredEnchantments", 9)) tag.m_128365_("StoredEnchantments", new ListTag());
        ListTag list = tag.m_128437_("StoredEnchantments", 10);
        ResourceLocation id = EnchantmentHelper.m_182432_(instance.f_44947_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation at = EnchantmentHelper.m_182446_(entry);
            if (at != null && at.equals(id)) {
                if (EnchantmentHelper.m_182438_(entry) < instance.f_44948_) EnchantmentHelper.m_182440_(entry, instance.f_44948_);
                return;
            }
        }
        list.add(EnchantmentHelper.m_182443_(id, instance.f_44948_));
    }

    /** createForEnchantment */
    public static ItemStack m_41161_(EnchantmentInstance instance) {
        ItemStack stack = new ItemStack(Items.f_42690_);
        m_41153_(stack, instance);
        return stack;
    }
}
