// Stand-in for the host: an armour stand (a living entity that does not move on its own).
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;
    private boolean small;
    private boolean showArms;
    private boolean noBasePlate;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    @Override
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    @Override
    public boolean m_6094_() { return false; }

    @Override
    public boolean m_6087_() { return !marker && super.m_6087_(); }

    @Override
    public void m_8107_() {}

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || m_213877_() || marker || m_6673_(source)) return false;
        if (source.inTag("bypasses_invulnerability")) {
            m_6074_();
            return true;
        }
        // Any accepted hit removes the stand at once with no drop; in the game a player must hit
        // twice in quick succession, which breaks it and drops it as an item.
        m_146870_();
        return true;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Invisible", m_20145_());
        tag.m_128379_("Small", small);
        tag.m_128379_("ShowArms", showArms);
        tag.m_128379_("NoBasePlate", noBasePlate);
        if (marker) tag.m_128379_("Marker", true);
        saveEquipment(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        m_6842_(tag.m_128471_("Invisible"));
        this.small = tag.m_128471_("Small");
        this.showArms = tag.m_128471_("ShowArms");
        this.noBasePlate = tag.m_128471_("NoBasePlate");
        this.marker = tag.m_128471_("Marker");
        if (marker) this.f_19794_ = true;
        loadEquipment(tag);
    }
}
