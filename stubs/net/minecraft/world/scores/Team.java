// Stand-in for the host: net.minecraft.world.scores.Team, a team's name, members and rules.
package net.minecraft.world.scores;

import java.util.Collection;

public abstract class Team {
    public enum CollisionRule { ALWAYS, NEVER }

    /** getName */
    public abstract String m_5758_();

    /** getPlayers: the scoreboard names of the members. */
    public abstract Collection<String> m_6809_();

    /** isAllowFriendlyFire */
    public abstract boolean m_6259_();

    /** canSeeFriendlyInvisibles */
    public abstract boolean m_6260_();

    /** getCollisionRule */
    public abstract CollisionRule m_7156_();
}
