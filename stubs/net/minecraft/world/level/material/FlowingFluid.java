// Stand-in for the host: net.minecraft.world.level.material.FlowingFluid, water or lava, still or flowing.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

public class FlowingFluid extends Fluid {
    private final boolean source;
    private final int tickDelay;
    FlowingFluid still;
    FlowingFluid flowing;

    FlowingFluid(boolean source, int tickDelay) {
        this.source = source;
        this.tickDelay = tickDelay;
    }

    public FluidState m_76068_(boolean falling) { return still.m_76145_(); }

    @Override
    public boolean m_6212_(Fluid other) { return other == still || other == flowing; }

    @Override
    public int m_6718_(LevelReader level) { return tickDelay; }

    @Override
    public boolean m_7444_(FluidState state) { return source; }

    /**
     * A flowing fluid always reports 7 here; the game reads the amount from the state.
     */
    @Override
    public int m_7430_(FluidState state) { return source ? 8 : 7; }
}
