// Stand-in for the host: the vanilla stat types and custom stats the mod names.
package net.minecraft.stats;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class Stats {
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>("minecraft:custom", ResourceLocation::toString, ResourceLocation::m_135820_);
    public static final StatType<Item> f_12982_ = new StatType<>("minecraft:used", item -> String.valueOf(BuiltInRegistries.f_257033_.m_7981_(item)),
            key -> {
                ResourceLocation id = ResourceLocation.m_135820_(key);
                return id == null ? null : BuiltInRegistries.f_257033_.m_6612_(id).orElse(null);
            });

    public static final ResourceLocation f_144255_ = custom("play_time");

    /**
     * Unlike vanilla, this does not register the id in the custom stat registry.
     */
    private static ResourceLocation custom(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        f_12988_.m_12902_(id);
        return id;
    }

    static StatType<?> byName(String name) {
        if (name.equals(f_12988_.name())) return f_12988_;
        if (name.equals(f_12982_.name())) return f_12982_;
        return null;
    }
}
