package com.velvarix.entity.tide;

import com.velvarix.block.entity.TideCairnBlockEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Sends a wounded tidespawn back to its cairn: once it drops below {@link #BREAK_AT} of its health
 * it drops its target, runs to the cairn and heals there until it is nearly whole again or
 * {@link #HEAL_TICKS} have passed.
 */
public class RetreatGoal extends Goal
{
    /**
     * Below 0.28 of max health it flees; a 10-health crawler breaks at 2.8.
     */
    private static final float BREAK_AT = 0.28F;
    private static final int HEAL_TICKS = 100;

    private final TidespawnEntity mob;
    private int healing;
    private int repath;

    public RetreatGoal(TidespawnEntity mob)
    {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.TARGET));
    }

    @Override
    public boolean m_8036_()
    {
        // Brutes do not flee.
        if (mob.kind() == TideKind.BRUTE) return false;

        BlockPos cairn = mob.cairn();
        if (cairn == null) return false;
        if (mob.m_21223_() > mob.m_21233_() * BREAK_AT) return false;

        // Only flee to a cairn that still stands.
        return mob.m_9236_() instanceof ServerLevel level
                && level.m_7702_(cairn) instanceof TideCairnBlockEntity;
    }

    @Override
    public boolean m_8045_()
    {
        // Stops once health reaches 0.9 of max, after 100 ticks at the cairn, or when the cairn is
        // lost.
        return healing < HEAL_TICKS && mob.m_21223_() < mob.m_21233_() * 0.9F && mob.cairn() != null;
    }

    @Override
    public void m_8056_()
    {
        healing = 0;
        repath = 0;
        // Clearing the target matters because this goal also claims the TARGET flag.
        mob.m_6710_(null);
        mob.setFlag((byte) 4, true);
    }

    @Override
    public void m_8041_()
    {
        mob.setFlag((byte) 4, false);
        mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_()
    {
        BlockPos cairn = mob.cairn();
        if (cairn == null) return;

        // This is a squared distance, so 9.0 means three blocks from the cairn's centre.
        double distance = mob.m_20275_(cairn.m_123341_() + 0.5D, cairn.m_123342_(), cairn.m_123343_() + 0.5D);
        if (distance > 9.0D)
        {
            // Repath every fifteen ticks rather than every tick.
            if (--repath <= 0)
            {
                repath = 15;
                mob.m_21573_().m_26519_(cairn.m_123341_() + 0.5D, cairn.m_123342_(), cairn.m_123343_() + 0.5D, 1.3D);
            }
            return;
        }

        // Healing only counts while within three blocks; ticks spent travelling do not use up the
        // budget.
        healing++;
        if (healing % 10 == 0)
        {
            // Six percent of max health every ten ticks; over the 100-tick cap that is ten heals,
            // 60% in all.
            mob.m_5634_(mob.m_21233_() * 0.06F);
            if (mob.m_9236_() instanceof ServerLevel level)
            {
                level.m_8767_(ParticleTypes.f_235898_,
                        mob.m_20185_(), mob.m_20186_() + 0.8D, mob.m_20189_(), 3, 0.3D, 0.3D, 0.3D, 0.01D);
            }
        }
    }
}
