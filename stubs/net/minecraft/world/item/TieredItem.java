// Stand-in for the host: an item made of a tool tier.
package net.minecraft.world.item;

/**
 * Unlike vanilla, repairs are never checked against the tier.
 */
public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties.m_41499_(tier.m_6609_()));
        this.tier = tier;
    }

    public Tier m_43314_() { return tier; }

    @Override
    public int m_6473_() { return tier.m_6601_(); }
}
