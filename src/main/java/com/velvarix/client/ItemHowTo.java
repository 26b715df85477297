/*
 * Adds how-to lines to item tooltips. onTooltip finds the item's registry id, picks a lang key
 * stem, and appends a ".use" line and a "› "-marked ".get" line when the current language has
 * those keys. For VelvaRix items the stem comes from keyFor, which prefers the item's own entries
 * and otherwise falls back to a shared stem chosen by rod style, path prefix or suffix, or item
 * class. Other mods' items use a namespace_path stem. useLine returns the same use line for
 * callers outside tooltips.
 */
package com.velvarix.client;

import com.velvarix.item.DrinkItem;
import com.velvarix.item.FishingRodItem;
import com.velvarix.item.RodTier;
import com.velvarix.item.TrapBlockItem;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Adds how-to lines to item tooltips: what an item is for and where to get it.
 */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ItemHowTo {
    /**
     * Prefix of every how-to key; each stem built from it gets ".use" or ".get" appended.
     */
    private static final String STEM = "tooltip.velvarix.how.";
    private ItemHowTo() {}

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // other mods' items only get lines when the lang file has a .get entry for them
        if (id == null) return;
        // Example: for "othermod:pearl" this looks for "tooltip.velvarix.how.othermod_pearl.get";
        // without that entry nothing is added, even if a ".use" entry exists.
        if (!"velvarix".equals(id.m_135827_())
                && !Language.m_128107_().m_6722_(STEM + id.m_135827_() + "_" + id.m_135815_() + ".get")) return;
        String key = "velvarix".equals(id.m_135827_()) ? keyFor(stack, id.m_135815_())
                : STEM + id.m_135827_() + "_" + id.m_135815_();
        if (key == null) return;
        Language lang = Language.m_128107_();
        // long tooltips fold the how-to behind Shift
        boolean shift = Screen.m_96638_();
        // With more than six existing lines and Shift up, only the hint is added and both how-to
        // lines are skipped, so this count is taken before anything is appended.
        boolean folded = event.getToolTip().size() > 6 && !shift;
        if (folded) {
            event.getToolTip().add(Component.m_237115_(STEM + "hold_shift")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            return;
        }
        // Each line needs its own key, so a stem with only one of the two entries shows only that
        // line.
        if (lang.m_6722_(key + ".use"))
            event.getToolTip().add(Component.m_237115_(key + ".use").m_130940_(ChatFormatting.GRAY));
        // where to get it, behind a marker
        if (lang.m_6722_(key + ".get"))
            event.getToolTip().add(Component.m_237113_("› ").m_130940_(ChatFormatting.DARK_AQUA)
                    .m_7220_(Component.m_237115_(key + ".get").m_130940_(ChatFormatting.AQUA)));
    }

    /** The how-to use line of a VelvaRix item, or null if it has none. */
    public static Component useLine(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !"velvarix".equals(id.m_135827_())) return null;
        String key = keyFor(stack, id.m_135815_());
        // Returns only the use line; the ".get" line is never part of this result, and a null stem
        // from keyFor also gives null.
        return key == null || !Language.m_128107_().m_6722_(key + ".use")
                ? null : Component.m_237115_(key + ".use");
    }

    private static String keyFor(ItemStack stack, String path) {
        Language lang = Language.m_128107_();
        // an item's own lang entry wins over the shared ones
        if (lang.m_6722_(STEM + path + ".use") || lang.m_6722_(STEM + path + ".get"))
            return STEM + path;
        // rods share a line per casting style
        if (stack.m_41720_() instanceof FishingRodItem rod) {
            // Any casting style other than ICE or SPINNING falls to the float stem, except the
            // DRIFTWOOD tier, which has its own.
            return switch (rod.tier().style()) {
                case ICE -> STEM + "rod_ice";
                case SPINNING -> STEM + "rod_spin";
                default -> rod.tier() == RodTier.DRIFTWOOD ? STEM + "rod_driftwood" : STEM + "rod_float";
            };
        }
        // Path prefixes are tested before item classes, so an item whose path starts with "line_"
        // gets the line stem whatever its class.
        if (path.startsWith("line_")) return STEM + "line";
        if (path.startsWith("hook_")) return STEM + "hook";
        if (path.startsWith("bait_")) return STEM + "bait";
        if (path.startsWith("charm_")) return STEM + "charm";
        // The first match wins, so armour is tested before the weapon classes and an item fitting
        // both gets the armour stem.
        if (stack.m_41720_() instanceof ArmorItem) return STEM + "armour";
        if (stack.m_41720_() instanceof SwordItem
                || stack.m_41720_() instanceof AxeItem
                || stack.m_41720_() instanceof ProjectileWeaponItem
                || stack.m_41720_() instanceof TridentItem) return STEM + "weapon";
        if (stack.m_41720_() instanceof EnchantedBookItem) return STEM + "book";
        if (stack.m_41720_() instanceof DrinkItem) return STEM + "drink";
        if (stack.m_41720_() instanceof TrapBlockItem) return STEM + "trap";
        // Seats are matched by path suffix only, so an item whose path ends in "_bench" gets the
        // seat stem whatever its class, unless an earlier check matched.
        if (path.endsWith("_seat") || path.endsWith("_stool") || path.endsWith("_bench") || path.endsWith("_chair"))
            return STEM + "seat";
        return null; // no how-to for this item
    }
}
