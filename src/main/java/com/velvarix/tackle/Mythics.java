package com.velvarix.tackle;

import com.velvarix.registry.FCItems;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** Mythic tackle prizes. */
public final class Mythics {

    private Mythics() {
    }

    /** Picks one of the mythic line, hook or bait at random. */
    public static ItemStack tackle(RandomSource random) {
        // Each of the three outcomes has an equal chance; the default arm covers result 2.
        return switch (random.m_188503_(3)) {
            case 0 -> new ItemStack(FCItems.LINES.get(LineType.KRAKEN_SINEW).get());
            case 1 -> new ItemStack(FCItems.HOOKS.get(HookType.ABYSS_CROWN).get());
            default -> new ItemStack(FCItems.BAITS.get(BaitType.TIDE_EMBER).get());
        };
    }
}
