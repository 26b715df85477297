// Stand-in for the host: net.minecraft.world.level.material.Fluids, the vanilla fluids, registered under minecraft:<name>.
package net.minecraft.world.level.material;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public class Fluids {
    public static final Fluid f_76191_ = register("empty", new Fluid() {
        @Override public boolean m_7444_(FluidState state) { return false; }

        @Override public int m_7430_(FluidState state) { return 0; }
    }, List.of());
    public static final FlowingFluid f_76192_ = register("flowing_water", new FlowingFluid(false, 5), List.of(FluidTags.f_13131_));
    public static final FlowingFluid f_76193_ = register("water", new FlowingFluid(true, 5), List.of(FluidTags.f_13131_));
    public static final FlowingFluid f_76194_ = register("flowing_lava", new FlowingFluid(false, 30), List.of());
    public static final FlowingFluid f_76195_ = register("lava", new FlowingFluid(true, 30), List.of());

    static {
        f_76192_.still = f_76193_;
        f_76192_.flowing = f_76192_;
        f_76193_.still = f_76193_;
        f_76193_.flowing = f_76192_;
        f_76194_.still = f_76195_;
        f_76194_.flowing = f_76194_;
        f_76195_.still = f_76195_;
        f_76195_.flowing = f_76194_;
    }

    /**
     * Binds the given tags at registration, and the lava fluids get none; the game fills fluid
     * tags from data packs, where lava carries the lava tag.
     */
    private static <T extends Fluid> T register(String name, T fluid, List<TagKey<Fluid>> tags) {
        MappedRegistry<Fluid> registry = BuiltInRegistries.f_257020_;
        Holder.Reference<Fluid> holder = registry.m_255290_(
                ResourceKey.m_135785_(registry.m_123023_(), new ResourceLocation("minecraft", name)), fluid);
        holder.m_205769_(tags);
        return fluid;
    }
}
