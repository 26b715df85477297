package com.velvarix.tackle;

import com.velvarix.fish.Rarity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * The rig of a rod: line, hook, bait, feeder and their wear, stored in the
 * stack's NBT.
 */
public final class Rig {

    private static final String ROOT = "VelvaRixRig";
    private static final String LINE = "Line";
    private static final String HOOK = "Hook";
    private static final String BAIT = "Bait";
    private static final String BAIT_COUNT = "BaitCount";
    private static final String FEEDER = "Feeder";
    private static final String LINE_WEAR = "LineWear";
    private static final String HOOK_WEAR = "HookWear";

    /** Wear at which a line or hook breaks. */
    public static final int WORN_OUT = 100;

    public static final int BAIT_CAPACITY = 18;

    private Rig() {
    }

    /** Rig tag, created if missing. */
    private static CompoundTag root(ItemStack stack) {
        // Creates the tag, so only call this when writing; readers use peek to avoid adding NBT to
        // untouched stacks.
        return stack.m_41698_(ROOT);
    }

    /** Rig tag, or null without creating it. */
    private static CompoundTag peek(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(ROOT) ? tag.m_128469_(ROOT) : null;
    }

    public static LineType line(ItemStack stack) {
        CompoundTag tag = peek(stack);
        return tag == null ? LineType.NONE : LineType.byId(tag.m_128461_(LINE));
    }

    public static void setLine(ItemStack stack, LineType line) {
        root(stack).m_128359_(LINE, line.id());
        // Each call to root fetches the same tag, so both writes land in one compound.
        root(stack).m_128473_(LINE_WEAR);  // a new line starts unworn
    }

    public static HookType hook(ItemStack stack) {
        CompoundTag tag = peek(stack);
        return tag == null ? HookType.NONE : HookType.byId(tag.m_128461_(HOOK));
    }

    public static void setHook(ItemStack stack, HookType hook) {
        CompoundTag tag = root(stack);
        tag.m_128359_(HOOK, hook.id());
        tag.m_128473_(HOOK_WEAR);
        // Drop bait beyond the new hook's capacity.
        int have = tag.m_128451_(BAIT_COUNT);
        if (have > hook.baitCapacity()) {
            tag.m_128405_(BAIT_COUNT, hook.baitCapacity());
        }
    }

    public static int lineWear(ItemStack stack) {
        CompoundTag tag = peek(stack);
        return tag == null ? 0 : tag.m_128451_(LINE_WEAR);
    }

    public static int hookWear(ItemStack stack) {
        CompoundTag tag = peek(stack);
        return tag == null ? 0 : tag.m_128451_(HOOK_WEAR);
    }

    /**
     * Wears line and hook after a fight: per mistake, plus extra when the line
     * snapped. Mythic parts never wear. Returns a bitmask of broken parts
     * (1 = line, 2 = hook).
     */
    public static int wear(ItemStack stack, int mistakes, boolean snapped) {
        // A rod with neither part has nothing to wear, and no rig tag is created.
        if (line(stack) == LineType.NONE && hook(stack) == HookType.NONE) {
            return 0;
        }
        // One mistake costs the line 6 and the hook 3; a snap adds 35 and 10, so a snap plus 11
        // mistakes breaks a fresh line: 35 + 66 = 101.
        int lineHits = mistakes * 6 + (snapped ? 35 : 0);
        int hookHits = mistakes * 3 + (snapped ? 10 : 0);
        if (lineHits == 0 && hookHits == 0) {
            return 0;
        }
        CompoundTag tag = root(stack);
        int broke = 0;
        if (line(stack) != LineType.NONE && !line(stack).mythic()) {
            int now = tag.m_128451_(LINE_WEAR) + lineHits;
            // A broken part is reset to NONE with its wear cleared, so a later part starts fresh.
            if (now >= WORN_OUT) {
                tag.m_128359_(LINE, LineType.NONE.id());
                tag.m_128473_(LINE_WEAR);
                broke |= 1;
            } else tag.m_128405_(LINE_WEAR, now);
        }
        if (hook(stack) != HookType.NONE && !hook(stack).mythic()) {
            int now = tag.m_128451_(HOOK_WEAR) + hookHits;
            if (now >= WORN_OUT) {
                tag.m_128359_(HOOK, HookType.NONE.id());
                tag.m_128473_(HOOK_WEAR);
                broke |= 2;
            } else tag.m_128405_(HOOK_WEAR, now);
        }
        return broke;
    }

    public static FeederType feeder(ItemStack stack) {
        CompoundTag tag = peek(stack);
        return tag == null ? FeederType.NONE : FeederType.byId(tag.m_128461_(FEEDER));
    }

    public static void setFeeder(ItemStack stack, FeederType feeder) {
        root(stack).m_128359_(FEEDER, feeder.id());
    }

    /** Bait capacity depends on the fitted hook. */
    public static int baitCapacity(ItemStack stack) {
        return hook(stack).baitCapacity();
    }

    public static BaitType bait(ItemStack stack) {
        CompoundTag tag = peek(stack);
        if (tag == null) {
            return BaitType.NONE;
        }
        // A stale bait id is ignored once the count reaches zero.
        return tag.m_128451_(BAIT_COUNT) > 0 ? BaitType.byId(tag.m_128461_(BAIT)) : BaitType.NONE;
    }

    public static int baitCount(ItemStack stack) {
        CompoundTag tag = peek(stack);
        return tag == null ? 0 : tag.m_128451_(BAIT_COUNT);
    }

    public static void setBait(ItemStack stack, BaitType bait, int amount) {
        CompoundTag tag = root(stack);
        tag.m_128359_(BAIT, bait.id());
        // The amount is clamped to 0 through the hook's capacity, so with no hook nothing is
        // stored.
        tag.m_128405_(BAIT_COUNT, Math.max(0, Math.min(baitCapacity(stack), amount)));
    }

    /**
     * Adds bait if none is loaded or it matches the loaded type; returns the
     * amount that did not fit.
     */
    public static int addBait(ItemStack stack, BaitType bait, int amount) {
        // Uses root, so this creates the rig tag even when nothing gets added.
        BaitType current = BaitType.byId(root(stack).m_128461_(BAIT));
        int have = baitCount(stack);
        // A different loaded bait is never replaced; the whole amount is handed back.
        if (have > 0 && current != bait) {
            return amount;
        }
        int free = baitCapacity(stack) - have;
        if (free <= 0) {
            return amount;
        }
        int taken = Math.min(free, amount);
        setBait(stack, bait, have + taken);
        return amount - taken;
    }

    /**
     * Takes one bait for a cast; mythic bait is never used up.
     * {@link BaitType#NONE} when no bait is loaded.
     */
    public static BaitType consumeBait(ItemStack stack) {
        CompoundTag tag = peek(stack);
        if (tag == null) {
            return BaitType.NONE;
        }
        int have = tag.m_128451_(BAIT_COUNT);
        if (have <= 0) {
            return BaitType.NONE;
        }
        BaitType taken = BaitType.byId(tag.m_128461_(BAIT));
        // Mythic bait is returned without being counted down, so it lasts indefinitely.
        if (!taken.mythic()) {
            root(stack).m_128405_(BAIT_COUNT, have - 1);
        }
        return taken;
    }

    /**
     * Wear from a catch, growing with the rarity of the fish. Mythic parts never
     * wear. Returns a bitmask of broken parts (1 = line, 2 = hook).
     */
    public static int fray(ItemStack stack, Rarity caught) {
        // The first three rarities wear by 1; each later rarity adds one more, for example ordinal
        // 5 gives 1 + 3 = 4.
        int step = 1 + (caught == null ? 0 : Math.max(0, caught.ordinal() - 2));
        CompoundTag tag = root(stack);
        int broke = 0;
        LineType line = line(stack);
        if (line != LineType.NONE && !line.mythic()) {
            int now = tag.m_128451_(LINE_WEAR) + step;
            if (now >= WORN_OUT) {
                tag.m_128359_(LINE, LineType.NONE.id());
                tag.m_128473_(LINE_WEAR);
                broke |= 1;
            } else tag.m_128405_(LINE_WEAR, now);
        }
        HookType hook = hook(stack);
        if (hook != HookType.NONE && !hook.mythic()) {
            int now = tag.m_128451_(HOOK_WEAR) + step;
            if (now >= WORN_OUT) {
                tag.m_128359_(HOOK, HookType.NONE.id());
                tag.m_128473_(HOOK_WEAR);
                broke |= 2;
            } else tag.m_128405_(HOOK_WEAR, now);
        }
        return broke;
    }

    /** Starter rig: monofilament line, plain hook and a full load of worms. */
    public static ItemStack basic(ItemStack rod) {
        // The hook must be set before the bait, because the bait amount is capped at the hook's
        // capacity.
        setLine(rod, LineType.MONOFILAMENT);
        setHook(rod, HookType.PLAIN);
        setBait(rod, BaitType.WORM, baitCapacity(rod));
        return rod;
    }

    public static boolean hasBait(ItemStack stack) {
        return baitCount(stack) > 0;
    }
}
