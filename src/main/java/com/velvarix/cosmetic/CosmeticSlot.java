package com.velvarix.cosmetic;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * Where a cosmetic sits.
 */
public enum CosmeticSlot implements StringRepresentable {
    /** A hat, cap or crown. */
    HAT("hat"),
    /** A pair of wings. */
    WINGS("wings"),
    /**
     * A trail.
     */
    TRAIL("trail");

    /**
     * The codec serialises a slot by its lowercase name, so changing a name breaks data that was
     * already saved.
     */
    public static final Codec<CosmeticSlot> CODEC =
            StringRepresentable.m_216439_(CosmeticSlot::values);

    private final String name;

    CosmeticSlot(String name) {
        this.name = name;
    }

    /**
     * Returns the serialised name, which the codec relies on.
     */
    public String m_7912_() {
        return name;
    }

    /** Lang key naming the slot. */
    public String translationKey() {
        return "slot.velvarix." + name;
    }
}
