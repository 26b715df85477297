// Stand-in for the host: net.minecraft.world.level.material.FluidState, the fluid in one block.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid m_76152_() { return fluid; }

    public boolean m_76178_() { return fluid == Fluids.f_76191_; }

    public boolean m_76170_() { return fluid.m_7444_(this); }

    public int m_76186_() { return fluid.m_7430_(this); }

    public float m_76182_() { return m_76186_() / 9.0F; }

    public float m_76155_(BlockGetter level, BlockPos pos) {
        return level.m_6425_(pos.m_7494_()).m_76152_().m_6212_(fluid) ? 1.0F : m_76182_();
    }

    public boolean m_192917_(Fluid other) { return fluid == other; }

    public boolean m_205070_(TagKey<Fluid> tag) { return fluid.m_205067_(tag); }

    /**
     * Any water or lava gives the block's default state here; the game sets the block's level from
     * the fluid's amount.
     */
    public BlockState m_76188_() {
        if (fluid == Fluids.f_76193_ || fluid == Fluids.f_76192_) return Blocks.f_49990_.m_49966_();
        if (fluid == Fluids.f_76195_ || fluid == Fluids.f_76194_) return Blocks.f_49991_.m_49966_();
        return Blocks.f_50016_.m_49966_();
    }

    @Override
    public String toString() { return "FluidState{" + fluid + "}"; }
}
