package com.velvarix.fish;

import com.velvarix.fishing.minigame.MinigameType;
import com.velvarix.weather.WeatherAffinity;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * A species. Pure data, read through {@link #CODEC} and sent over the network.
 * The fight fields are OPTIONAL: omit them and a fight is derived from size,
 * difficulty and rarity.
 */
public record FishSpecies(
        ResourceLocation id,
        String nameKey,
        Rarity rarity,
        float minWeight,
        float maxWeight,
        int basePrice,
        float difficulty,
        int tint,
        Category category,
        Optional<MinigameType> fight,
        Optional<Float> lineStrain,
        Optional<ResourceLocation> exclusiveTo,
        Optional<WeatherAffinity> weather
) {

    /**
     * Every field except name is optional and falls back to the defaults below; a missing id
     * becomes velvarix:unnamed.
     */
    public static final Codec<FishSpecies> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.f_135803_.optionalFieldOf("id", new ResourceLocation("velvarix", "unnamed")).forGetter(FishSpecies::id),
            Codec.STRING.fieldOf("name").forGetter(FishSpecies::nameKey),
            Rarity.CODEC.optionalFieldOf("rarity", Rarity.COMMON).forGetter(FishSpecies::rarity),
            Codec.FLOAT.optionalFieldOf("min_weight", 0.2f).forGetter(FishSpecies::minWeight),
            Codec.FLOAT.optionalFieldOf("max_weight", 2f).forGetter(FishSpecies::maxWeight),
            Codec.INT.optionalFieldOf("base_price", 10).forGetter(FishSpecies::basePrice),
            Codec.FLOAT.optionalFieldOf("difficulty", 0.35f).forGetter(FishSpecies::difficulty),
            Codec.INT.optionalFieldOf("tint", -1).forGetter(FishSpecies::tint),
            Category.CODEC.optionalFieldOf("category", Category.FISH).forGetter(FishSpecies::category),
            MinigameType.CODEC.optionalFieldOf("fight").forGetter(FishSpecies::fight),
            Codec.FLOAT.optionalFieldOf("line_strain").forGetter(FishSpecies::lineStrain),
            ResourceLocation.f_135803_.optionalFieldOf("exclusive_to").forGetter(FishSpecies::exclusiveTo),
            WeatherAffinity.CODEC.optionalFieldOf("weather").forGetter(FishSpecies::weather))
            .apply(i, FishSpecies::new));

    /** Same data under a new id. */
    public FishSpecies withId(ResourceLocation newId) {
        // Every component is carried over unchanged except the id.
        return new FishSpecies(newId, nameKey, rarity, minWeight, maxWeight, basePrice, difficulty, tint, category, fight, lineStrain, exclusiveTo, weather);
    }

    public int effectiveTint() {
        // A tint of -1 is the marker for "use the rarity colour", so -1 can never be an explicit
        // tint.
        return tint == -1 ? rarity.tint() : tint;
    }

    public float averageWeight() {
        return (minWeight + maxWeight) * 0.5f;
    }

    /** The fight this fish starts, resolving the default when the JSON stays quiet. */
    public MinigameType fightStyle() {
        // The fallback is only computed when the data gives no fight.
        return fight.orElseGet(() -> MinigameType.defaultFor(maxWeight, difficulty, rarity.ordinal()));
    }

    /**
     * How hard this fish strains the line at a given weight.
     * An explicit {@code line_strain} sets the base; otherwise it scales with max
     * weight and rarity. Heavier fish relative to the species' average strain more.
     */
    public float strainFor(float weight) {
        // For example, max 4 at rarity ordinal 2 with no line_strain gives a base of 2.2 + 2.8 =
        // 5.0. An average-weight fish then strains 5.0 * 1.2 = 6.0.
        float base = lineStrain.orElseGet(() -> maxWeight * 0.55f + rarity.ordinal() * 1.4f);
        // A zero or negative average counts as size 1, which avoids dividing by zero.
        float size = averageWeight() <= 0 ? 1f : weight / averageWeight();
        return base * (0.55f + size * 0.65f);
    }

    public WeatherAffinity weatherAffinity() {
        return weather.orElseGet(() -> WeatherAffinity.defaultFor(maxWeight, difficulty, rarity.ordinal()));
    }

    public boolean isExclusive() {
        return exclusiveTo.isPresent();
    }

    public void toNetwork(FriendlyByteBuf buf) {
        // The field order here must match fromNetwork exactly; both sides read the same sequence
        // with nothing to mark the fields.
        buf.m_130085_(id);
        buf.m_130070_(nameKey);
        buf.m_130068_(rarity);
        buf.writeFloat(minWeight);
        buf.writeFloat(maxWeight);
        buf.m_130130_(basePrice);
        buf.writeFloat(difficulty);
        buf.m_130130_(tint);
        buf.m_130068_(category);
        buf.m_236835_(fight, FriendlyByteBuf::m_130068_);
        buf.m_236835_(lineStrain, FriendlyByteBuf::writeFloat);
        buf.m_236835_(exclusiveTo, FriendlyByteBuf::m_130085_);
        buf.m_236835_(weather, FriendlyByteBuf::m_130068_);
    }

    public static FishSpecies fromNetwork(FriendlyByteBuf buf) {
        // The arguments are read in the same order toNetwork writes them, following the record's
        // component order.
        return new FishSpecies(
                buf.m_130281_(),
                buf.m_130277_(),
                buf.m_130066_(Rarity.class),
                buf.readFloat(),
                buf.readFloat(),
                buf.m_130242_(),
                buf.readFloat(),
                buf.m_130242_(),
                buf.m_130066_(Category.class),
                buf.m_236860_(b -> b.m_130066_(MinigameType.class)),
                buf.m_236860_(FriendlyByteBuf::readFloat),
                buf.m_236860_(FriendlyByteBuf::m_130281_),
                buf.m_236860_(b -> b.m_130066_(WeatherAffinity.class)));
    }
}
