// Stand-in for the host: one instance of damage (its type, who caused it, what hit, where from).
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(ResourceKey<DamageType> type, Entity entity) { this(type, entity, entity); }

    public DamageSource(ResourceKey<DamageType> type) { this(type, null, null, null); }

    public Entity m_7640_() { return directEntity; }

    public Entity m_7639_() { return causingEntity; }

    /**
     * Uses the key's path here; vanilla returns the DamageType's own msgId, such as inFire for
     * in_fire.
     */
    public String m_19385_() { return type.m_135782_().m_135815_(); }

    public Component m_6157_(LivingEntity victim) {
        String key = "death.attack." + m_19385_();
        if (causingEntity == null && directEntity == null) {
            LivingEntity killer = victim.m_21232_();
            return killer != null ? Component.m_237110_(key + ".player", victim.m_5446_(), killer.m_5446_())
                    : Component.m_237110_(key, victim.m_5446_());
        }
        // Vanilla also picks key + ".item" with the held item's name when the causer holds a
        // renamed item; this stub does not.
        Entity who = causingEntity == null ? directEntity : causingEntity;
        return Component.m_237110_(key, victim.m_5446_(), who.m_5446_());
    }

    public boolean m_7986_() { return causingEntity instanceof Player p && p.m_150110_().f_35937_; }

    public Vec3 m_7270_() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.m_20182_() : null;
    }

    public boolean m_276093_(ResourceKey<DamageType> key) { return type.equals(key); }

    public boolean m_269533_(TagKey<DamageType> tag) {
        return inTag(tag.f_203868_().m_135815_());
    }

    /** Whether this damage's type is in the vanilla damage type tag with this path. */
    public boolean inTag(String tagPath) {
        Set<String> members = DamageTypes.TAGS.get(tagPath);
        return members != null && members.contains(m_19385_());
    }

    @Override public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
