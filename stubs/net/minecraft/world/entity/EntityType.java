// Stand-in for the host: net.minecraft.world.entity.EntityType, makes entities of one kind; vanilla kinds register as minecraft:<name>.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> f_20529_ = register("armor_stand", Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F));
    public static final EntityType<Boat> f_20552_ = register("boat", Builder.<Boat>m_20704_(Boat::new, MobCategory.MISC).m_20699_(1.375F, 0.5625F));
    public static final EntityType<FireworkRocketEntity> f_20451_ = register("firework_rocket", Builder.<FireworkRocketEntity>m_20704_(FireworkRocketEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<ItemEntity> f_20461_ = register("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<ItemFrame> f_20462_ = register("item_frame", Builder.<ItemFrame>m_20704_(ItemFrame::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    /**
     * Unlike the game, the lightning bolt is not marked as unsaved here, and no kind gets its own
     * tracking range or update interval.
     */
    public static final EntityType<LightningBolt> f_20465_ = register("lightning_bolt", Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    public static final EntityType<Painting> f_20506_ = register("painting", Builder.<Painting>m_20704_(Painting::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<Sheep> f_20520_ = register("sheep", Builder.<Sheep>m_20704_(Sheep::new, MobCategory.CREATURE).m_20699_(0.9F, 1.3F));
    public static final EntityType<Display.BlockDisplay> f_268573_ = register("block_display", Builder.<Display.BlockDisplay>m_20704_(Display.BlockDisplay::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    public static final EntityType<Display.ItemDisplay> f_268643_ = register("item_display", Builder.<Display.ItemDisplay>m_20704_(Display.ItemDisplay::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    public static final EntityType<Display.TextDisplay> f_268607_ = register("text_display", Builder.<Display.TextDisplay>m_20704_(Display.TextDisplay::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    public static final EntityType<Interaction> f_271243_ = register("interaction", Builder.<Interaction>m_20704_(Interaction::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    /**
     * The game gives the player a tracking range of 32 and an update interval of 2; here both stay
     * at the builder defaults of 5 and 3.
     */
    public static final EntityType<Player> f_20532_ = register("player", Builder.<Player>m_20710_(MobCategory.MISC).m_20698_().m_20716_().m_20699_(0.6F, 1.8F));
    // The wild animals the mod places (plain animals here).
    public static final EntityType<Animal> f_20555_ = animal("chicken", 0.4F, 0.7F);
    public static final EntityType<Animal> f_20557_ = animal("cow", 0.9F, 1.4F);
    public static final EntityType<Animal> f_20510_ = animal("pig", 0.9F, 0.9F);
    public static final EntityType<Animal> f_20517_ = animal("rabbit", 0.4F, 0.5F);
    public static final EntityType<Animal> f_20490_ = animal("turtle", 1.2F, 0.4F);
    public static final EntityType<Animal> f_20508_ = animal("parrot", 0.5F, 0.9F);
    public static final EntityType<Animal> f_20452_ = animal("fox", 0.6F, 0.7F);
    public static final EntityType<Animal> f_20466_ = animal("llama", 0.9F, 1.87F);
    public static final EntityType<Animal> f_20499_ = animal("wolf", 0.6F, 0.85F);
    public static final EntityType<Animal> f_20504_ = animal("bat", 0.5F, 0.9F);
    public static final EntityType<Animal> f_20549_ = animal("cat", 0.6F, 0.7F);
    public static final EntityType<Animal> f_20457_ = animal("donkey", 1.3964844F, 1.5F);
    public static final EntityType<Animal> f_20560_ = animal("horse", 1.3964844F, 1.6F);
    public static final EntityType<Animal> f_147035_ = animal("goat", 0.9F, 1.3F);
    public static final EntityType<Animal> f_217012_ = animal("frog", 0.5F, 0.5F);
    public static final EntityType<Animal> f_243976_ = animal("camel", 1.7F, 2.375F);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private final int updateInterval;
    private String descriptionId;

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.m_122961_(BuiltInRegistries.f_256780_, name, builder.m_20712_(name));
    }

    private static EntityType<Animal> animal(String name, float width, float height) {
        return register(name, Builder.<Animal>m_20704_(Animal::new, MobCategory.CREATURE).m_20699_(width, height));
    }

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon, boolean fireImmune,
                      EntityDimensions dimensions, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    public static ResourceLocation m_20613_(EntityType<?> type) { return BuiltInRegistries.f_256780_.m_7981_(type); }

    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? Optional.empty() : BuiltInRegistries.f_256780_.m_6612_(key);
    }

    /**
     * Unlike the game, which gives null for a kind not enabled in the level's features, no such
     * check is made here.
     */
    public T m_20615_(Level level) {
        if (factory == null) return null;
        return factory.m_20721_(this, level);
    }

    public MobCategory m_20674_() { return category; }

    public boolean m_20584_() { return serialize; }

    public boolean m_20672_() { return fireImmune; }

    public EntityDimensions m_20680_() { return dimensions; }

    public String m_20675_() {
        if (descriptionId == null) {
            ResourceLocation key = m_20613_(this);
            descriptionId = key == null ? "entity.unregistered_sadface" : "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public Component m_20676_() { return Component.m_237115_(m_20675_()); }

    @Override public String toString() { return m_20675_(); }

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private EntityDimensions dimensions = EntityDimensions.m_20398_(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) { return new Builder<>((t, l) -> null, category); }

        public Builder<T> m_20699_(float width, float height) { this.dimensions = EntityDimensions.m_20398_(width, height); return this; }

        public Builder<T> m_20698_() { this.summon = false; return this; }

        public Builder<T> m_20716_() { this.serialize = false; return this; }

        public Builder<T> m_20719_() { this.fireImmune = true; return this; }

        public Builder<T> m_20702_(int range) { this.clientTrackingRange = range; return this; }

        public Builder<T> m_20717_(int interval) { this.updateInterval = interval; return this; }

        /**
         * The id is ignored here; the game's builder uses it to look up a data-fixer type when the
         * kind is saved.
         */
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, serialize, summon, fireImmune, dimensions, clientTrackingRange, updateInterval);
        }
    }
}
