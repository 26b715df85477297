// Stand-in for the host: net.minecraft.world.level.material.Fluid, a kind of fluid (empty, water, lava).
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;

public abstract class Fluid {
    private FluidState defaultState;

    public FluidState m_76145_() {
        if (defaultState == null) defaultState = new FluidState(this);
        return defaultState;
    }

    public boolean m_6212_(Fluid other) { return other == this; }

    public boolean m_205067_(TagKey<Fluid> tag) {
        return BuiltInRegistries.f_257020_.m_263177_(this).m_203656_(tag);
    }

    public int m_6718_(LevelReader level) { return 5; }

    /** Whether a state of this fluid is a source block. */
    public abstract boolean m_7444_(FluidState state);

    /** The fluid's level in its block, 0 to 8. */
    public abstract int m_7430_(FluidState state);

    @Override
    public String toString() {
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(this);
        return "Fluid{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
