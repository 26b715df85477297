// Stand-in for the host: the attribute suppliers of living entity types (vanilla and mod-registered).
package net.minecraft.world.entity.ai.attributes;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    /** Built when first asked for, as the game does, so Forge's attributes are registered by then. */
    static {
        put(EntityType.f_20529_, LivingEntity.m_21183_().m_22265_());
        put(EntityType.f_20520_, Mob.m_21552_().m_22268_(Attributes.f_22276_, 8.0).m_22268_(Attributes.f_22279_, 0.23).m_22265_());
        put(EntityType.f_20532_, LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1)
                .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_).m_22265_());
        AttributeSupplier animal = Mob.m_21552_().m_22268_(Attributes.f_22276_, 10.0).m_22268_(Attributes.f_22279_, 0.25).m_22265_();
        for (EntityType<? extends LivingEntity> type : List.of(EntityType.f_20555_, EntityType.f_20557_, EntityType.f_20510_,
                EntityType.f_20517_, EntityType.f_20490_, EntityType.f_20508_, EntityType.f_20452_, EntityType.f_20466_,
                EntityType.f_20499_, EntityType.f_20504_, EntityType.f_20549_, EntityType.f_20457_, EntityType.f_20560_,
                EntityType.f_147035_, EntityType.f_217012_, EntityType.f_243976_)) {
            put(type, animal);
        }
    }

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        // An unregistered type gets a fresh plain living-entity supplier here, where the game
        // returns null.
        return s != null ? s : LivingEntity.m_21183_().m_22265_();
    }

    /** Forge's EntityAttributeCreationEvent entries end up here. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
