/*
 * Defines crate key items, each tied by an id string to a Crate that is resolved on first access
 * and then cached. The name, glint and tooltip overrides all read that crate, and the name and
 * tooltip take their colour from its tier tint. The static helpers scan every inventory slot to
 * count or take keys whose crate matches, and of builds a one-item stack from the registered key
 * for a crate.
 */
package com.velvarix.item;

import com.velvarix.economy.Crate;
import com.velvarix.registry.FCItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A crate key. The item records which crate it opens; the static helpers
 * count and take keys from a player's inventory.
 */
public class CrateKeyItem extends Item {

    private final String crateId;
    /**
     * Starts as null and is filled by crate() from Crate.byId on first call. If byId returns null,
     * the lookup runs again on every call.
     */
    private Crate crate;

    public CrateKeyItem(String crateId, Properties properties) {
        super(properties);
        this.crateId = crateId;
    }

    public Crate crate() {
        if (crate == null) {
            crate = Crate.byId(crateId);
        }
        return crate;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The name keeps its translation key but is coloured with the crate's tier tint.
        return Component.m_237115_(m_5671_(stack)).m_130938_(s -> s.m_178520_(crate().tier().tint()));
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Only the all-or-nothing crate's key glints.
        return crate() == Crate.ALL_OR_NOTHING;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237110_("item.velvarix.crate_key.opens",
                        Component.m_237115_(crate().translationKey()).m_130938_(s -> s.m_178520_(crate().tier().tint())))
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("item.velvarix.crate_key.use")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    // ---------- Shared helpers ----------

    public static int count(Player player, Crate crate) {
        // Sums stack sizes across all m_6643_ slots, matching crates by identity. For example,
        // stacks of 3 and 5 keys for the same crate give 8, and keys for other crates are ignored.
        int total = 0;
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41720_() instanceof CrateKeyItem key && key.crate() == crate) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    public static boolean take(Player player, Crate crate) {
        Inventory inventory = player.m_150109_();
        // Takes one key from the first matching slot in slot order and marks the inventory changed
        // with m_6596_. Returns false, changing nothing, when no slot holds a key for that crate.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41720_() instanceof CrateKeyItem key && key.crate() == crate) {
                stack.m_41774_(1);
                inventory.m_6596_();
                return true;
            }
        }
        return false;
    }

    public static ItemStack of(Crate crate) {
        // The registered key is looked up in FCItems.CRATE_KEYS by the crate's id, and the
        // returned stack holds a single key.
        return new ItemStack(FCItems.CRATE_KEYS.get(crate.id()).get());
    }
}
