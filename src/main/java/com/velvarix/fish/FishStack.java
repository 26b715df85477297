package com.velvarix.fish;

import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.Prices;
import com.velvarix.economy.WaterTiers;
import com.velvarix.location.Shards;
import com.velvarix.registry.FCItems;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The identity of one catch. Everything about a fish lives in its item stack's {@code FishData}
 * tag: the species, the weight, the quality, the coin value, who caught it, and where.
 */
public final class FishStack {
    public static final String ROOT = "FishData";

    private static final String SPECIES = "Species";
    private static final String WEIGHT = "Weight";
    private static final String QUALITY = "Quality";
    private static final String VALUE = "Value";
    private static final String MUTATION = "Mutation";
    private static final String CATCHER = "Catcher";
    private static final String LOCATION = "Location";
    private static final String ECO = "Eco";

    /** The price schedule version stamped on newly created fish. */
    private static final int ECO_LADDER = 2;

    private FishStack() {}

    public static ItemStack create(FishSpecies species, float weight, int quality, int value,
                                   String catcherName, ResourceLocation location) {
        ItemStack stack = new ItemStack(FCItems.FISH.get());
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(SPECIES, species.id().toString());
        tag.m_128350_(WEIGHT, weight);
        tag.m_128405_(QUALITY, quality);
        // The stored value is capped at 100000 coins; a larger value passed in is cut to the cap
        // before narrowing to int.
        tag.m_128405_(VALUE, (int) Math.min(value, 100000));
        // New fish are stamped with the current schedule, so value() returns the stored value
        // without repricing.
        tag.m_128405_(ECO, ECO_LADDER);
        tag.m_128359_(CATCHER, catcherName);
        // Only the base of a shard location is stored; with no location the tag is left out and
        // location() later returns null.
        if (location != null) tag.m_128359_(LOCATION, Shards.base(location).toString());
        // The FishData compound is what isFish() checks for, so a stack without it is not treated
        // as a fish.
        stack.m_41784_().m_128365_(ROOT, tag);
        return stack;
    }

    public static boolean isFish(ItemStack stack) {
        return stack.m_150930_(FCItems.FISH.get()) && stack.m_41737_(ROOT) != null;
    }

    /**
     * Returns an empty tag when FishData is absent, so every getter yields its tag default (empty
     * string, 0) instead of failing.
     */
    private static CompoundTag data(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(ROOT);
        return tag == null ? new CompoundTag() : tag;
    }

    public static ResourceLocation speciesId(ItemStack stack) {
        String id = data(stack).m_128461_(SPECIES);
        // An empty or absent species string reads as no species rather than an invalid resource
        // location.
        return id.isEmpty() ? null : new ResourceLocation(id);
    }

    /**
     * Unlike speciesId(), this returns the raw string, which is empty when no species is recorded.
     */
    public static String speciesKey(ItemStack stack) {
        return data(stack).m_128461_(SPECIES);
    }

    public static Optional<FishSpecies> species(ItemStack stack) {
        ResourceLocation id = speciesId(stack);
        return id == null ? Optional.empty() : VelvaRixData.species(id);
    }

    public static float weight(ItemStack stack) {
        return data(stack).m_128457_(WEIGHT);
    }

    public static int quality(ItemStack stack) {
        return data(stack).m_128451_(QUALITY);
    }

    /**
     * The coin value this fish is worth. Fish stamped with an older price schedule are
     * repriced through {@link WaterTiers} from their weight, quality, location and mutation;
     * if their species is unknown, the stored value is used, capped.
     */
    public static int value(ItemStack stack) {
        CompoundTag tag = data(stack);
        // Fish that predate the current schedule re-price from their own recorded
        // weight and quality.
        if (tag.m_128451_(ECO) < ECO_LADDER && tag.m_128441_(VALUE)) {
            FishSpecies species = species(stack).orElse(null);
            // A species that no longer resolves cannot be repriced, so the stored value is
            // returned, held to the same 100000 cap as create().
            if (species == null) return (int) Math.min(tag.m_128451_(VALUE), 100000);
            Mutation mutation = mutation(stack);
            return (int) WaterTiers.reprice(species, tag.m_128457_(WEIGHT),
                    tag.m_128451_(QUALITY), location(stack), mutation == null ? 1f : mutation.value());
        }
        return tag.m_128451_(VALUE);
    }

    /** What a sale pays for this fish. */
    public static long salePrice(ItemStack stack) {
        return Prices.sale(value(stack));
    }

    public static String catcher(ItemStack stack) {
        return data(stack).m_128461_(CATCHER);
    }

    public static ResourceLocation location(ItemStack stack) {
        String id = data(stack).m_128461_(LOCATION);
        return id.isEmpty() ? null : new ResourceLocation(id);
    }

    public static Rarity rarity(ItemStack stack) {
        // Fish with an unknown or missing species display as common.
        return species(stack).map(FishSpecies::rarity).orElse(Rarity.COMMON);
    }

    /** The fish's mutation, or null. */
    public static Mutation mutation(ItemStack stack) {
        String id = data(stack).m_128461_(MUTATION);
        return id.isEmpty() ? null : Mutation.byId(id);
    }

    /**
     * Bake a mutation into the catch and multiply its coin value by the mutation's factor.
     */
    public static void mutate(ItemStack stack, Mutation mutation) {
        CompoundTag tag = stack.m_41737_(ROOT);
        // Only stacks that already carry FishData are changed; a null mutation leaves the stack
        // untouched.
        if (tag == null || mutation == null) return;
        tag.m_128359_(MUTATION, mutation.id());
        // Multiplying in double and capping through WaterTiers keeps the product from overflowing
        // int before the cast.
        tag.m_128405_(VALUE, (int) WaterTiers.cap((double) tag.m_128451_(VALUE) * mutation.value()));
    }

    /**
     * Adjust the quality, clamped to 0..100, and scale the value by the given factor.
     */
    public static void polish(ItemStack stack, int qualityDelta, float valueFactor) {
        CompoundTag tag = stack.m_41737_(ROOT);
        if (tag == null) return;
        // Quality is clamped after the delta, so a delta of -30 on quality 10 gives 0, and +20 on
        // 95 gives 100.
        tag.m_128405_(QUALITY, Math.max(0, Math.min(100, tag.m_128451_(QUALITY) + qualityDelta)));
        tag.m_128405_(VALUE, (int) WaterTiers.cap((double) tag.m_128451_(VALUE) * valueFactor));
    }

    /** The translation key for a quality score. */
    public static String qualityKey(int quality) {
        // Thresholds are checked from the top down: 95 and over is pristine, 80 to 94 excellent,
        // 55 to 79 good, 30 to 54 fair, below 30 poor.
        if (quality >= 95) return "quality.velvarix.pristine";
        if (quality >= 80) return "quality.velvarix.excellent";
        if (quality >= 55) return "quality.velvarix.good";
        if (quality >= 30) return "quality.velvarix.fair";
        return "quality.velvarix.poor";
    }
}
