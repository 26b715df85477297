/*
 * Finds the nearest eligible player for a tidespawn with no target, walks it toward them, and
 * makes them its target once they are within ENGAGE. The start check searches around the mob,
 * which is throttled per mob, and stores the result as quarry. Each tick then repaths on a
 * randomized interval and may hand the target over. When the goal stops, it makes one last
 * hand-off attempt and then clears the quarry.
 */
package com.velvarix.entity.tide;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A tidespawn with no target closes on the nearest living player within range who is neither a spectator nor in
 * creative, and takes that player as its target once near enough.
 */
public class HuntGoal extends Goal {

    private static final double RANGE = 96.0D;
    private static final double ENGAGE = 14.0D;

    private final TidespawnEntity mob;
    private ServerPlayer quarry;
    private int repath;

    public HuntGoal(TidespawnEntity mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Hunting never starts while a target already exists or while stagger is above zero.
        if (this.mob.m_5448_() != null || this.mob.stagger() > 0) {
            return false;
        }

        // Throttles the search so it only runs when this sum is a multiple of 20; the second term
        // puts different mobs on different ticks.
        if ((this.mob.f_19797_ + this.mob.m_19879_()) % 20 != 0) {
            return false;
        }

        this.quarry = this.nearest();

        return this.quarry != null;
    }

    @Override
    public boolean m_8045_() {
        if (this.quarry == null || !this.quarry.m_6084_() || this.quarry.m_5833_() || this.quarry.m_7500_()) {
            return false;
        }

        // The goal ends once the distance value falls to 98 or below. The stop step then targets
        // the quarry, because 98 is inside ENGAGE * ENGAGE (196).
        return this.mob.m_5448_() == null && this.mob.m_20280_(this.quarry) > 98.0D;
    }

    @Override
    public void m_8056_() {
        this.repath = 0;
    }

    @Override
    public void m_8041_() {
        // The quarry becomes the target only if it is still eligible and within ENGAGE, and no
        // other target was set in the meantime.
        if (this.quarry != null && this.quarry.m_6084_() && !this.quarry.m_5833_() && !this.quarry.m_7500_()
                && this.mob.m_20280_(this.quarry) <= ENGAGE * ENGAGE && this.mob.m_5448_() == null) {
            this.mob.m_6710_(this.quarry);
        }

        this.quarry = null;
        this.mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (this.quarry == null) {
            return;
        }

        this.mob.m_21563_().m_24960_(this.quarry, 30.0F, 30.0F);

        // The start step sets repath to 0, so the first tick repaths at once.
        if (--this.repath > 0) {
            return;
        }

        /* Staggered so a pack does not repath in lockstep. */
        this.repath = 20 + this.mob.m_217043_().m_188503_(10);

        double speed = this.mob.kind() == TideKind.BRUTE ? 1.0D : 1.15D;

        this.mob.m_21573_().m_5624_(this.quarry, speed);

        if (this.mob.m_20280_(this.quarry) <= ENGAGE * ENGAGE) {
            this.mob.m_6710_(this.quarry);
        }
    }

    /** Nearest eligible player by straight-line distance. */
    private ServerPlayer nearest() {
        if (!(this.mob.m_9236_() instanceof ServerLevel level)) {
            return null;
        }

        ServerPlayer best = null;
        // Starting the bound at RANGE * RANGE (9216) skips players who are inside the search box
        // but whose distance value is not below it, such as those near its corners.
        double bestDistance = RANGE * RANGE;

        for (ServerPlayer player : level.m_6443_(ServerPlayer.class,
                this.mob.m_20191_().m_82377_(RANGE, 48.0D, RANGE),
                candidate -> !candidate.m_5833_() && !candidate.m_7500_() && candidate.m_6084_())) {

            double d = this.mob.m_20280_(player);

            if (d < bestDistance) {
                bestDistance = d;
                best = player;
            }
        }

        return best;
    }
}
