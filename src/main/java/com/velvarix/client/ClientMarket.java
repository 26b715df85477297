package com.velvarix.client;

import com.velvarix.economy.FishMarket;
import com.velvarix.fish.FishStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.common.Mod;

/**
 * The server's per-species market load, held here so prices can be estimated client-side.
 *
 * <p>The server says how loaded each species is <em>now</em>; untended, that load halves every
 * 15 minutes. So anything asking what a price is replays the decay since the load was reported.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientMarket {

    private record Load(double load, long at) {}

    private static final Map<String, Load> LOADS = new HashMap<>();

    static {
        ClientActs.on("fish_market", tag -> {
            LOADS.clear();
            CompoundTag m = tag.m_128469_("m");
            long now = System.currentTimeMillis();
            for (String key : m.m_128431_())
                LOADS.put(key, new Load(m.m_128469_(key).m_128459_("l"), now));
        });
    }

    private ClientMarket() {}

    /**
     * Unknown or null species read as load 0.
     */
    private static double load(ResourceLocation species) {
        Load l = species == null ? null : LOADS.get(species.toString());
        if (l == null) return 0;
        // 900_000 ms is 15 minutes per halving; 30 minutes since the report gives 2 halves, so a
        // load of 8 reads as 2.
        double halves = (System.currentTimeMillis() - l.at()) / 900_000.0;
        // Clamped at zero halves so a clock that has moved backwards never raises the load.
        return l.load() * Math.pow(0.5, Math.max(0, halves));
    }

    /** Current price factor for a species, from its decayed load. */
    public static double factor(ResourceLocation species) {
        return FishMarket.factorOfLoad(load(species));
    }

    /** Minutes until an untended market is back to its recovered load. Ceiling rather than round,
     *  so it never promises a recovery a minute early. */
    public static int minutesToRecover(ResourceLocation species) {
        double load = load(species);
        // Loads at or below this value count as recovered.
        final double target = 2.3391812865497053;
        if (load <= target) return 0;
        double halves = Math.log(load / target) / Math.log(2.0);
        // Example: load 9.36 is about 2 halvings above the target, which is 30 minutes.
        return (int) Math.ceil(halves * 900_000.0 / 60_000.0);
    }

    /**
     * What a stack is worth <em>right now</em> — each fish counted at the load it would sell
     * into, since every fish sold raises the load for the next. At least 1 per fish; zero for
     * anything that isn't a fish.
     */
    public static long price(ItemStack stack) {
        if (!FishStack.isFish(stack)) return 0;
        long each = FishStack.salePrice(stack);
        double load = load(FishStack.speciesId(stack));
        long total = 0;
        for (int i = 0; i < stack.m_41613_(); i++) {
            // Each fish is priced at the load before it is counted; load rises by 1 per fish, so a
            // stack of 3 at load 0 is priced at loads 0, 1 and 2.
            total += Math.max(1, Math.round(each * FishMarket.factorOfLoad(load)));
            load += 1;
        }
        return total;
    }

    /** Read the load through to this moment, then count the sale in — so the next read decays
     *  from here. */
    public static void sold(ItemStack stack) {
        var id = FishStack.speciesId(stack);
        if (id == null) return;
        // The decay is folded in before adding the count, so the new timestamp does not reset time
        // already elapsed.
        LOADS.put(id.toString(), new Load(load(id) + stack.m_41613_(), System.currentTimeMillis()));
    }
}
