// Stand-in for the host: net.minecraft.world.scores.PlayerTeam, a scoreboard team with its members and settings.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;

    public PlayerTeam(String name) {
        this.name = name;
    }

    @Override
    public String m_5758_() { return name; }

    @Override
    public Collection<String> m_6809_() { return players; }

    @Override
    public boolean m_6259_() { return allowFriendlyFire; }

    /** setAllowFriendlyFire */
    public void m_83362_(boolean allow) { this.allowFriendlyFire = allow; }

    @Override
    public boolean m_6260_() { return seeFriendlyInvisibles; }

    /** setSeeFriendlyInvisibles */
    public void m_83355_(boolean see) { this.seeFriendlyInvisibles = see; }

    @Override
    public CollisionRule m_7156_() { return collisionRule; }

    /** setCollisionRule */
    public void m_83344_(CollisionRule rule) { this.collisionRule = rule; }
}
