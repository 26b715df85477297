package com.velvarix.combat;

import com.velvarix.cosmetic.CosmeticSlot;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;

/**
 * Equipment visibility for gear-gated wearers.
 */
public final class GearVisuals {
    private GearVisuals() {
    }

    /**
     * Which cosmetic slots must render hidden for this wearer. Currently always empty.
     */
    public static Set<CosmeticSlot> hiddenBy(LivingEntity wearer) {
        // Returns a new, mutable set on each call, so the caller may change it without affecting
        // later calls.
        Set<CosmeticSlot> hidden = EnumSet.noneOf(CosmeticSlot.class);
        // A null wearer gets the same empty set as any other wearer.
        if (wearer == null) return hidden;
        return hidden;
    }
}
