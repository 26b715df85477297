package com.velvarix.combat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Threat (1 to 5) scaling for combat: hostile health and damage multipliers, incoming damage against
 * the player's armour tier, and outgoing damage by weapon tier. Unarmed strikes are near-useless.
 */
public final class Toughness {

    public static final int MAX = 5;
    /**
     * Indexed by threat minus 1, so both arrays must hold exactly MAX entries.
     */
    private static final float[] HEALTH = { 1.00f, 1.25f, 1.50f, 1.80f, 2.10f };
    private static final float[] DAMAGE = { 1.00f, 1.10f, 1.20f, 1.30f, 1.40f };
    public static final float FIST = 0.066f;

    private Toughness() {}

    public static float health(int threat) { return HEALTH[clamp(threat) - 1]; }
    public static float damage(int threat) { return DAMAGE[clamp(threat) - 1]; }
    /**
     * Out-of-range threat is pinned to 1..5, so the array lookups never go out of bounds.
     */
    public static int clamp(int threat) { return Math.max(1, Math.min(MAX, threat)); }

    /** Threat for an isle by its required hull. */
    public static int forHull(int requiredHull) {
        // Hull 0-2 is threat 1, 3-4 is 2, 5-6 is 3, 7 is 4, 8+ is 5.
        return requiredHull <= 2 ? 1 : requiredHull <= 4 ? 2 : requiredHull <= 6 ? 3 : requiredHull <= 7 ? 4 : 5;
    }

    /** Weapon tier 0 to 5 by item kind and material; Sharpness or Power of III or more adds one each. */
    public static int weaponTier(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        Item item = stack.m_41720_();
        int tier;
        // Ranged and trident checks come before TieredItem; other tiers such as wood or stone fall
        // through to 1.
        if (item instanceof TridentItem) tier = 4;
        else if (item instanceof CrossbowItem) tier = 2;
        else if (item instanceof BowItem) tier = 1;
        else if (item instanceof TieredItem tiered) {
            Tier t = tiered.m_43314_();
            tier = t == Tiers.NETHERITE ? 5
                : t == Tiers.DIAMOND ? 4
                : t == Tiers.IRON ? 3
                : t == Tiers.GOLD ? 2 : 1;
        } else tier = 0;
        // Both enchant bonuses need a base tier above 0, so an enchanted non-weapon stays at 0.
        if (tier > 0 && EnchantmentHelper.m_44843_(
            Enchantments.f_44977_, stack) >= 3) tier++;
        if (tier > 0 && EnchantmentHelper.m_44843_(
            Enchantments.f_44988_, stack) >= 3) tier++;
        // Cap at MAX: netherite with Sharpness III would be 6 otherwise.
        return Math.min(MAX, tier);
    }

    /** Tier of the weapon behind a hit: a thrown trident counts as 4; an arrow uses the main hand if it
     *  holds a bow or crossbow, else the off hand (at least 1); melee uses the main hand. */
    public static int weaponTier(DamageSource source, Player attacker) {
        if (source.m_7640_() instanceof ThrownTrident) return 4;
        if (source.m_7640_() instanceof AbstractArrow) {
            int main = weaponTier(attacker.m_21205_());
            int off = weaponTier(attacker.m_21206_());
            boolean mainShoots = attacker.m_21205_().m_41720_() instanceof BowItem
                || attacker.m_21205_().m_41720_() instanceof CrossbowItem;
            // A shot always counts as at least tier 1, so it never drops to the fist multiplier.
            return Math.max(1, mainShoots ? main : off);
        }
        return weaponTier(attacker.m_21205_());
    }

    /** Average vanilla armour tier across the four worn slots (leather 1 to netherite 5). */
    public static int armorTier(Player player) {
        int sum = 0;
        for (ItemStack piece : player.m_6168_()) {
            if (piece.m_41720_() instanceof ArmorItem armour) {
                ArmorMaterial mat = armour.m_40401_();
                sum += mat == ArmorMaterials.NETHERITE ? 5
                    : mat == ArmorMaterials.DIAMOND ? 4
                    : mat == ArmorMaterials.IRON ? 3
                    : mat == ArmorMaterials.LEATHER ? 1 : 2;
            }
        }
        // Empty slots add 0 yet still count in the divide-by-4: two iron pieces give 6/4 = 1.5,
        // rounded to 2.
        return Math.round(sum / 4f);
    }

    /** Incoming-damage multiplier: isle threat vs your armour (10% more per point over, capped at 1.35;
     *  15% less per point under, down to 0.5). */
    public static float incoming(int fightThreat, int armorTier) {
        int gap = clamp(fightThreat) - armorTier;
        // Threat 5 vs tier 1 gives gap 4: 1.4 capped to 1.35. Threat 1 vs tier 5 gives gap -4: 0.4
        // floored to 0.5.
        return gap > 0 ? Math.min(1.35f, 1f + 0.10f * gap) : Math.max(0.5f, 1f + 0.15f * gap);
    }

    /** Outgoing-damage multiplier: weapon tier against the local threat; each missing tier cuts damage
     *  further, and no weapon at all barely scratches. */
    public static float multiplier(int weaponTier, int fightThreat) {
        // Tier 0 means bare hand or a non-weapon; damage drops to 6.6%.
        if (weaponTier <= 0) return FIST;
        int gap = clamp(fightThreat) - weaponTier;
        if (gap <= 0) return 1.0f;
        if (gap == 1) return 0.75f;
        if (gap == 2) return 0.5f;
        // A gap of three or more tiers leaves a third of the damage.
        return 0.33f;
    }
}
