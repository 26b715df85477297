package com.velvarix.altar;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Per-player altar state: the essence banked and the level of every upgrade.
 * Levels are kept in an {@link EnumMap}; unspent essence is capped at zero,
 * never negative.
 */
public class AltarProgress {

    private int essence;
    private int totalOffered; // lifetime essence offered

    private final Map<AltarUpgrade, Integer> levels = new EnumMap<>(AltarUpgrade.class);

    public int essence() {
        return essence;
    }

    public int totalOffered() {
        return totalOffered;
    }

    /** Banks essence. Negative amounts are a cost and never over-draw. */
    public void addEssence(int amount) {
        essence = Math.max(0, essence + amount);
        // Costs (negative amounts) never reduce the lifetime total; only gains add to it.
        if (amount > 0) totalOffered += amount;
    }

    /** Spends essence if affordable; returns whether it could be paid. */
    public boolean spendEssence(int amount) {
        // A negative amount always passes this check and raises essence without adding to
        // totalOffered.
        if (essence < amount) return false;
        essence -= amount;
        return true;
    }

    /** Level of {@code upgrade} (0 when never purchased). */
    public int level(AltarUpgrade upgrade) {
        return levels.getOrDefault(upgrade, 0);
    }

    /** Sets a level, clamped to the upgrade's ceiling. */
    public void setLevel(AltarUpgrade upgrade, int level) {
        levels.put(upgrade, Math.max(0, Math.min(level, upgrade.maxLevel())));
    }

    /** The value an upgrade currently grants at its stored level. */
    public float bonus(AltarUpgrade upgrade) {
        return upgrade.valueAt(level(upgrade));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Essence", essence);
        tag.m_128405_("TotalOffered", totalOffered);
        CompoundTag lv = new CompoundTag();
        levels.forEach((u, l) -> lv.m_128405_(u.getName(), l));
        tag.m_128365_("Levels", lv);
        return tag;
    }

    public static AltarProgress load(CompoundTag tag) {
        AltarProgress p = new AltarProgress();
        // Essence is restored as stored, without the zero floor that addEssence applies.
        p.essence = tag.m_128451_("Essence");
        p.totalOffered = tag.m_128451_("TotalOffered");
        CompoundTag lv = tag.m_128469_("Levels");
        for (AltarUpgrade u : AltarUpgrade.values()) {
            // Only names that are present are loaded; a missing upgrade stays absent and level()
            // reports 0 for it.
            if (lv.m_128441_(u.getName())) p.setLevel(u, lv.m_128451_(u.getName()));
        }
        return p;
    }

    public void toNetwork(FriendlyByteBuf buf) {
        buf.m_130130_(essence);
        buf.m_130130_(totalOffered);
        // Levels go out in enum declaration order with no names or count, so fromNetwork only
        // reads them back if both sides share the same AltarUpgrade list and order.
        for (AltarUpgrade u : AltarUpgrade.values()) buf.m_130130_(level(u));
    }

    public static AltarProgress fromNetwork(FriendlyByteBuf buf) {
        AltarProgress p = new AltarProgress();
        p.essence = buf.m_130242_();
        p.totalOffered = buf.m_130242_();
        // Each level read is clamped by setLevel to 0..maxLevel, so an out-of-range value cannot
        // be stored.
        for (AltarUpgrade u : AltarUpgrade.values()) p.setLevel(u, buf.m_130242_());
        return p;
    }
}
