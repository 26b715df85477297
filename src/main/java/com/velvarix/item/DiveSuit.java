package com.velvarix.item;

import java.util.Locale;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Armour material of the scuba dive suits. Each tier sets its defense, its
 * air rate by worn pieces, its underwater vision, and its swim and walk
 * modifiers.
 */
public enum DiveSuit implements ArmorMaterial {

    /**
     * The columns are: defense in boots, legs, chest, helmet order; toughness; knockback
     * resistance; air rate for 1 to 4 pieces; vision; swim; walk.
     */
    BASIC   (new int[]{1, 1, 2, 1},  0.0F, 0.0F, new float[]{1.5F, 2.0F, 3.0F, 3.0F},     6.0F, 0.0F,  0.0F),
    SCOUT   (new int[]{1, 2, 3, 2},  0.0F, 0.0F, new float[]{2.0F, 3.0F, 4.0F, 6.0F},  10.0F, 0.15F, 0.0F),
    DEEP    (new int[]{2, 3, 4, 2},  1.0F, 0.0F, new float[]{2.0F, 4.0F, 8.0F,  12.0F}, 15.0F, 0.5F,  0.0F),
    /**
     * The combat suit's four-piece air rate of 999 is reachable only with a full set.
     */
    COMBAT  (new int[]{3, 6, 8, 3},  3.0F, 0.1F, new float[]{3.0F, 6.0F, 12.0F, 999.0F}, 22.0F, 0.15F, 0.0F);

    /** 1 for the deep and combat suits, 0 for the others. */
    public int depthBonus() {
        return (this == DEEP || this == COMBAT) ? 1 : 0;
    }

    private final int[] defense;
    private final float toughness;
    private final float knockback;
    /** Air rate by worn pieces, indexed by pieces - 1. */
    private final float[] air;
    private final float vision;
    private final float swim;
    private final float walk;
    public static final float BARE_VISION = 2.5F;

    DiveSuit(int[] defense, float toughness, float knockback, float[] air, float vision, float swim, float walk) {
        this.defense = defense;
        this.toughness = toughness;
        this.knockback = knockback;
        this.air = air;
        this.vision = vision;
        this.swim = swim;
        this.walk = walk;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public float air(int pieces) {
        // With no pieces the rate is 1; higher counts are capped at the last entry. The basic suit
        // given 4 pieces reads its fourth entry, 3.0.
        return pieces <= 0 ? 1.0F : air[Math.min(air.length, pieces) - 1];
    }

    public float vision() {
        return vision;
    }

    public float swim() {
        return swim;
    }

    public float walk() {
        return walk;
    }

    /** Pieces in a full set: 3 for the basic suit, 4 for every other. */
    public int parts() {
        return this == BASIC ? 3 : 4;
    }

    /**
     * The suit of the worn helmet and how many pieces of that suit are worn.
     */
    public record Worn(DiveSuit suit, int pieces) {
        public static final Worn NONE = new Worn(null, 0);

        /** 0 without a suit, 1 for a single piece, 2 for two or more pieces,
         *  3 for the full set. */
        public int tier() {
            if (suit == null) {
                return 0;
            }
            // The basic suit counts as a full set at 3 pieces, the others at 4.
            if (pieces >= suit.parts()) {
                return 3;
            }
            return pieces >= 2 ? 2 : 1;
        }
    }

    /**
     * The suit is chosen by the helmet; with no dive helmet the result is NONE even if other
     * pieces are worn.
     */
    public static Worn worn(Player player) {
        var head = player.m_6844_(EquipmentSlot.HEAD);
        if (!(head.m_41720_() instanceof DiveSuitItem helmet)) {
            return Worn.NONE;
        }
        DiveSuit suit = helmet.suit();
        int pieces = 0;
        for (var slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET}) {
            // Only pieces of the helmet's suit are counted, so mixed tiers lower the piece count.
            if (player.m_6844_(slot).m_41720_() instanceof DiveSuitItem item && item.suit() == suit) {
                pieces++;
            }
        }
        return new Worn(suit, pieces);
    }

    /** The worn tier of this player's dive suit, see {@link Worn#tier()}. */
    public static int tier(Player player) {
        return worn(player).tier();
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        // Durability: a per-slot base times a per-tier scale.
        int[] base = {13, 15, 16, 11}; // boots, legs, chest, helmet
        // The scale is indexed by ordinal, so adding or reordering tiers must keep this array in
        // step; basic chest plates get 16 times 12, which is 192.
        int[] scale = {12, 16, 22, 30};
        return base[type.m_266308_().m_20749_()] * scale[this.ordinal()];
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        // The defense array is indexed by slot index in boots, legs, chest, helmet order, matching
        // the constructor table.
        return defense[type.m_266308_().m_20749_()];
    }

    @Override
    public int m_6646_() {
        return this == COMBAT ? 10 : 14;
    }

    @Override
    public SoundEvent m_7344_() {
        return this == COMBAT ? SoundEvents.f_11677_ : SoundEvents.f_11680_;
    }

    @Override
    public Ingredient m_6230_() {
        return Ingredient.m_43929_(this == COMBAT ? Items.f_42416_ : Items.f_151052_);
    }

    @Override
    public String m_6082_() {
        return "velvarix:diving_" + id();
    }

    @Override
    public float m_6651_() {
        return toughness;
    }

    @Override
    public float m_6649_() {
        return knockback;
    }
}
