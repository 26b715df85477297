package com.velvarix.ship;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

public class ShipData {
	private int hull = 0;
	private int speed = 1;
	private int hold = 1;
	//	the ship's state, kept beside the stats the upgrades raise
	private int condition = 100;
	//	the guns the player owns
	private int cannons = 0;
	//	the most guns any of your own hulls can carry
	public static final int MAX_OWN_CANNONS = 5;

	public static int maxCannons(int hull) {
		if (hull < 2) return 0;
		// Hulls 0–1 carry none, 2–3 one, 4–6 three, 7 and up five.
		return hull <= 3 ? 1 : hull <= 6 ? 3 : MAX_OWN_CANNONS;
	}

	public int cannons() {
		return cannons;
	}

	public void setCannons(int tier) {
		cannons = Mth.m_14045_(tier, 0, MAX_OWN_CANNONS);
	}

	public int condition() {
		return condition;
	}

	public void setCondition(int value) {
		condition = Mth.m_14045_(value, 0, 100);
	}

	//	ask by upgrade, never by which slot the tier sits in
	public int tier(ShipUpgrade upgrade) {
		return switch (upgrade) {
			case HULL -> hull;
			case SPEED -> speed;
			case HOLD -> hold;
		};
	}

	public void setTier(ShipUpgrade upgrade, int tier) {
		// Out-of-range tiers are clamped to the upgrade's bounds instead of rejected.
		int clamped = Mth.m_14045_(tier, upgrade.minTier(), upgrade.maxTier());
		switch (upgrade) {
			case HULL -> hull = clamped;
			case SPEED -> speed = clamped;
			case HOLD -> hold = clamped;
		}
	}

	//	false at the last notch
	public boolean canUpgrade(ShipUpgrade upgrade) {
		return tier(upgrade) < upgrade.maxTier();
	}

	public int hull() {
		return hull;
	}

	//	hull 0 means no ship yet
	public boolean hasShip() {
		return hull >= 1;
	}

	//	each hold tier adds one more row of nine
	public int cargoSlots() {
		// Hold 1 gives 18 slots, hold 3 gives 36.
		return 9 * (hold + 1);
	}

	//	each speed tier shortens the sail time to a destination
	public float travelSpeedMultiplier() {
		// Speed 1 keeps travel time, speed 2 gives 1/1.22 ≈ 0.82, speed 5 gives 1/1.88 ≈ 0.53.
		return 1.0f / (1.0f + (speed - 1) * 0.22f);
	}

	//	the reel bonus each speed tier above the first adds
	public float reelBonus() {
		return (speed - 1) * 0.05f;
	}

	public CompoundTag save() {
		CompoundTag nbt = new CompoundTag();
		nbt.m_128405_("Hull", hull);
		nbt.m_128405_("Speed", speed);
		nbt.m_128405_("Hold", hold);
		nbt.m_128405_("Condition", condition);
		nbt.m_128405_("Cannons", cannons);
		return nbt;
	}

	public void load(CompoundTag nbt) {
		//	an absent Hull loads as hull 1
		hull = nbt.m_128441_("Hull")
				? Mth.m_14045_(nbt.m_128451_("Hull"), ShipUpgrade.HULL.minTier(), ShipUpgrade.HULL.maxTier()) : 1;
		// An absent or zero Speed or Hold loads as 1; values are not capped to the upgrade's
		// maximum.
		speed = Math.max(1, nbt.m_128451_("Speed"));
		hold = Math.max(1, nbt.m_128451_("Hold"));
		//	a save without a condition starts at full condition
		condition = nbt.m_128441_("Condition") ? Mth.m_14045_(nbt.m_128451_("Condition"), 0, 100) : 100;
		//	a save without cannons gives a hull 2 or better its one gun
		cannons = nbt.m_128441_("Cannons") ? Mth.m_14045_(nbt.m_128451_("Cannons"), 0, 5) : (hull >= 2 ? 1 : 0);
	}

	public void toNetwork(FriendlyByteBuf buf) {
		// Field order here must match fromNetwork exactly, since varints carry no names.
		buf.m_130130_(hull);
		buf.m_130130_(speed);
		buf.m_130130_(hold);
		buf.m_130130_(condition);
		buf.m_130130_(cannons);
	}

	public void fromNetwork(FriendlyByteBuf buf) {
		// Read values are taken as sent, without the clamps the setters and load apply.
		hull = buf.m_130242_();
		speed = buf.m_130242_();
		hold = buf.m_130242_();
		condition = buf.m_130242_();
		cannons = buf.m_130242_();
	}
}
