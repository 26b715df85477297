// Stand-in for the host: net.minecraft.core.registries.BuiltInRegistries, the writable stores of the game's registries.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.resources.ResourceLocation;

public final class BuiltInRegistries {
    /** The registry of registries, by their keys' locations. */
    public static final MappedRegistry<Registry<?>> f_257047_ = new MappedRegistry<>(ResourceKey.m_135788_(
            new ResourceLocation("minecraft", "root")));

    /**
     * Each registry here is a plain MappedRegistry with no default entry, unlike the game, whose
     * block and item registries are defaulted and fall back to air.
     */
    public static final MappedRegistry<Block> f_256975_ = make(Registries.f_256747_);                  // BLOCK
    public static final MappedRegistry<Item> f_257033_ = make(Registries.f_256913_);                   // ITEM
    public static final MappedRegistry<EntityType<?>> f_256780_ = make(Registries.f_256939_);          // ENTITY_TYPE
    public static final MappedRegistry<BlockEntityType<?>> f_257049_ = make(Registries.f_256922_);     // BLOCK_ENTITY_TYPE
    public static final MappedRegistry<MenuType<?>> f_256818_ = make(Registries.f_256798_);            // MENU
    public static final MappedRegistry<SoundEvent> f_256894_ = make(Registries.f_256840_);             // SOUND_EVENT
    public static final MappedRegistry<ParticleType<?>> f_257034_ = make(Registries.f_256890_);        // PARTICLE_TYPE
    public static final MappedRegistry<MobEffect> f_256974_ = make(Registries.f_256929_);              // MOB_EFFECT
    public static final MappedRegistry<Enchantment> f_256876_ = make(Registries.f_256762_);            // ENCHANTMENT
    public static final MappedRegistry<PaintingVariant> f_257051_ = make(Registries.f_256836_);        // PAINTING_VARIANT
    public static final MappedRegistry<Fluid> f_257020_ = make(Registries.f_256808_);                  // FLUID
    public static final MappedRegistry<Potion> f_256980_ = make(Registries.f_256973_);                 // POTION
    public static final MappedRegistry<Attribute> f_256951_ = make(Registries.f_256728_);              // ATTRIBUTE

    static {
        make(Registries.f_256783_);  // worldgen/chunk_generator: the generator codecs, looked up by its key through f_257047_
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> MappedRegistry<T> make(ResourceKey<Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        f_257047_.m_255290_((ResourceKey) ResourceKey.m_135785_((ResourceKey) f_257047_.m_123023_(), key.m_135782_()), registry);
        return registry;
    }
}
