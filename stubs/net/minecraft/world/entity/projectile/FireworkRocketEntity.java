// Stand-in for the host: a firework rocket that rises and bursts after its lifetime (the burst is a no-op).
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
    private ItemStack stack = ItemStack.f_41583_;
    private int life;
    private int lifetime;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20451_, level);
        m_6034_(x, y, z);
        this.stack = stack.m_41777_();
        m_20334_((f_19796_.m_188500_() - f_19796_.m_188500_()) * 0.002297, 0.05, (f_19796_.m_188500_() - f_19796_.m_188500_()) * 0.002297);
        // The host multiplies the base 10 ticks by one plus the item's flight duration; here every
        // rocket lives 10 to 21 ticks.
        this.lifetime = 10 + f_19796_.m_188503_(6) + f_19796_.m_188503_(7);
    }

    @Override
    protected void m_8097_() {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        var v = m_20184_();
        m_20334_(v.f_82479_ * 1.15, v.f_82480_ + 0.04, v.f_82481_ * 1.15);
        // Sets the position directly, so unlike the host the rocket ignores collisions and hits.
        m_6034_(m_20185_() + m_20184_().f_82479_, m_20186_() + m_20184_().f_82480_, m_20189_() + m_20184_().f_82481_);
        if (++life > lifetime && !m_9236_().f_46443_) m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Life", life);
        tag.m_128405_("LifeTime", lifetime);
        if (!stack.m_41619_()) tag.m_128365_("FireworksItem", stack.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.life = tag.m_128451_("Life");
        this.lifetime = tag.m_128451_("LifeTime");
        if (tag.m_128441_("FireworksItem")) this.stack = ItemStack.m_41712_(tag.m_128469_("FireworksItem"));
    }
}
