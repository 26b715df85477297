// Stand-in for the host: a dropped item stack lying in the level (picked up by players, despawns after its lifespan).
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.Event;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private int health = 5;
    private UUID thrower;
    private UUID target;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        m_146922_(f_19796_.m_188501_() * 360.0F);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, (level.f_46441_.m_188500_() * 0.2 - 0.1), 0.2, (level.f_46441_.m_188500_() * 0.2 - 0.1));
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_20334_(dx, dy, dz);
        m_32045_(stack);
    }

    @Override
    protected void m_8097_() {}

    public ItemStack m_32055_() { return item; }

    public void m_32045_(ItemStack stack) { this.item = stack; }

    @Override
    public Component m_7755_() {
        Component name = m_7770_();
        return name != null ? name : item.m_41786_();
    }

    public void m_32052_(UUID thrower) { this.thrower = thrower; }

    public void m_266426_(UUID target) { this.target = target; }

    public void m_32060_() { this.pickupDelay = 10; }

    public void m_32010_(int ticks) { this.pickupDelay = ticks; }

    /**
     * -6000 still lets the item expire after its lifespan plus 6000 ticks; the game sets -32768,
     * which the tick never increments.
     */
    public void m_149678_() { this.age = -6000; }

    @Override
    public void m_8119_() {
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        Vec3 v = m_20184_();
        if (m_20069_()) m_20334_(v.f_82479_ * 0.99, v.f_82480_ + (v.f_82480_ < 0.06 ? 5.0E-4 : 0.0), v.f_82481_ * 0.99);
        else if (!m_20068_()) m_20334_(v.f_82479_, v.f_82480_ - 0.04, v.f_82481_);
        m_6478_(MoverType.SELF, m_20184_());
        // The ground factor is fixed here; the game multiplies the friction of the block below by
        // 0.98, so items slide further on ice.
        float friction = m_20096_() ? 0.54F : 0.98F;
        Vec3 w = m_20184_();
        m_20334_(w.f_82479_ * friction, w.f_82480_ * 0.98, w.f_82481_ * friction);
        if (age != -32768) age++;
        // Discards without posting Forge's ItemExpireEvent, through which the game lets handlers
        // extend the lifespan.
        if (!m_9236_().f_46443_ && age >= lifespan) m_146870_();
    }

    public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || pickupDelay > 0) return;
        if (target != null && !target.equals(player.m_20148_())) return;
        EntityItemPickupEvent event = new EntityItemPickupEvent(player, this);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        int before = item.m_41613_();
        if (event.getResult() == Event.Result.ALLOW || before <= 0 || player.m_150109_().m_36054_(item)) {
            // No pickup animation, stats or pickup event follow here, unlike the game.
            if (item.m_41619_()) {
                m_146870_();
                item.m_41764_(before);
            }
        }
    }

    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Every item takes damage alike here; in the game, fire-resistant items ignore fire and
        // nether stars ignore explosions.
        if (m_6673_(source) || m_9236_().f_46443_) return false;
        health -= (int) amount;
        if (health <= 0) m_146870_();
        return true;
    }

    @Override
    public boolean m_6097_() { return false; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Health", (short) health);
        tag.m_128376_("Age", (short) age);
        tag.m_128376_("PickupDelay", (short) pickupDelay);
        tag.m_128405_("Lifespan", lifespan);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (target != null) tag.m_128362_("Owner", target);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.health = tag.m_128448_("Health");
        this.age = tag.m_128448_("Age");
        if (tag.m_128441_("PickupDelay")) this.pickupDelay = tag.m_128448_("PickupDelay");
        if (tag.m_128441_("Lifespan")) this.lifespan = tag.m_128451_("Lifespan");
        if (tag.m_128403_("Owner")) this.target = tag.m_128342_("Owner");
        if (tag.m_128403_("Thrower")) this.thrower = tag.m_128342_("Thrower");
        m_32045_(ItemStack.m_41712_(tag.m_128469_("Item")));
        if (item.m_41619_()) m_146870_();
    }
}
