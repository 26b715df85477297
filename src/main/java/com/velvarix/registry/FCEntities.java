/*
 * Declares the mod's entity types as deferred registry entries: each field pairs a registry name
 * with a supplier that builds an EntityType from a constructor reference, a MobCategory and a
 * chain of builder calls with fixed numbers. Other classes reach the types through these public
 * static RegistryObject fields. Calling get() on any field before the entity registry event has
 * filled it throws, so lookups must wait until after registration.
 */
package com.velvarix.registry;

import com.velvarix.corpse.CorpseEntity;
import com.velvarix.entity.CannonballEntity;
import com.velvarix.entity.CinemaRigEntity;
import com.velvarix.entity.FishingBobberEntity;
import com.velvarix.entity.GullEntity;
import com.velvarix.entity.SeatEntity;
import com.velvarix.entity.ShipEntity;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.entity.tide.TideWardenEntity;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.entity.titan.KrakenEntity;
import com.velvarix.entity.titan.LeviathanEntity;
import com.velvarix.entity.titan.MegalodonEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Entity types. */
public final class FCEntities {
    /**
     * Every entry below is registered under the "velvarix" namespace. The suppliers run only when
     * this register is attached to the mod bus and the entity registry event fires.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "velvarix");

    /**
     * The game calls the constructor reference, FishingBobberEntity::new here, each time it
     * creates an entity of this type. Every chain ends in m_20712_ with the same string as its
     * registry name.
     */
    public static final RegistryObject<EntityType<FishingBobberEntity>> BOBBER = ENTITIES.register("bobber",
            () -> EntityType.Builder.<FishingBobberEntity>m_20704_(FishingBobberEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F).m_20702_(5).m_20717_(1).m_20698_()
                    .m_20712_("bobber"));

    /**
     * Like BOBBER and CANNONBALL, this uses MobCategory.MISC. Renaming an entry means changing
     * both the register string and the m_20712_ string to keep them matching.
     */
    public static final RegistryObject<EntityType<ShipEntity>> SHIP = ENTITIES.register("ship",
            () -> EntityType.Builder.<ShipEntity>m_20704_(ShipEntity::new, MobCategory.MISC)
                    .m_20699_(3.3F, 0.9F).m_20702_(16).m_20717_(2).m_20698_()
                    .m_20712_("ship"));

    /**
     * CORPSE is MISC, yet it also calls m_20719_. The Tide monsters and the titans call it too,
     * and no other MISC entry does.
     */
    public static final RegistryObject<EntityType<CorpseEntity>> CORPSE = ENTITIES.register("corpse",
            () -> EntityType.Builder.<CorpseEntity>m_20704_(CorpseEntity::new, MobCategory.MISC)
                    .m_20699_(1.4F, 0.45F).m_20702_(8).m_20717_(10)
                    .m_20719_().m_20698_().m_20712_("corpse"));

    /**
     * CINEMA_RIG and GULL are the only chains that call m_20716_, and the only ones that pass 100
     * to m_20717_.
     */
    public static final RegistryObject<EntityType<CinemaRigEntity>> CINEMA_RIG = ENTITIES.register("cinema_rig",
            () -> EntityType.Builder.<CinemaRigEntity>m_20704_(CinemaRigEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(16).m_20717_(100)
                    .m_20698_().m_20716_().m_20712_("cinema_rig"));

    public static final RegistryObject<EntityType<GullEntity>> GULL = ENTITIES.register("gull",
            () -> EntityType.Builder.<GullEntity>m_20704_(GullEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.3F).m_20702_(10).m_20717_(100)
                    .m_20698_().m_20716_().m_20712_("gull"));

    /**
     * 0.001F for both floats given to m_20699_ is the smallest value used in this class.
     */
    public static final RegistryObject<EntityType<SeatEntity>> SEAT = ENTITIES.register("seat",
            () -> EntityType.Builder.<SeatEntity>m_20704_(SeatEntity::new, MobCategory.MISC)
                    .m_20699_(0.001F, 0.001F).m_20702_(8).m_20717_(20)
                    .m_20698_().m_20712_("seat"));

    // --- The Tide. ---

    public static final RegistryObject<EntityType<TidespawnEntity>> TIDESPAWN = ENTITIES.register("tidespawn",
            () -> EntityType.Builder.<TidespawnEntity>m_20704_(TidespawnEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.4F).m_20702_(10).m_20717_(2).m_20719_().m_20698_()
                    .m_20712_("tidespawn"));

    /**
     * TIDE_WARDEN is MONSTER like TIDESPAWN and the three titans. ISLANDER, grouped with the Tide,
     * stays MISC.
     */
    public static final RegistryObject<EntityType<TideWardenEntity>> TIDE_WARDEN = ENTITIES.register("tide_warden",
            () -> EntityType.Builder.<TideWardenEntity>m_20704_(TideWardenEntity::new, MobCategory.MONSTER)
                    .m_20699_(2.2F, 3.15F).m_20702_(16).m_20717_(2).m_20719_().m_20698_()
                    .m_20712_("tide_warden"));

    public static final RegistryObject<EntityType<IslanderEntity>> ISLANDER = ENTITIES.register("islander",
            () -> EntityType.Builder.<IslanderEntity>m_20704_(IslanderEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.95F).m_20702_(10).m_20717_(3).m_20698_()
                    .m_20712_("islander"));

    /**
     * CANNONBALL and BOBBER are the only entries that pass 1 to m_20717_.
     */
    public static final RegistryObject<EntityType<CannonballEntity>> CANNONBALL = ENTITIES.register("cannonball",
            () -> EntityType.Builder.<CannonballEntity>m_20704_(CannonballEntity::new, MobCategory.MISC)
                    .m_20699_(0.45F, 0.45F).m_20702_(10).m_20717_(1).m_20698_()
                    .m_20712_("cannonball"));

    // --- Titans. ---

    public static final RegistryObject<EntityType<KrakenEntity>> KRAKEN = ENTITIES.register("kraken",
            () -> EntityType.Builder.<KrakenEntity>m_20704_(KrakenEntity::new, MobCategory.MONSTER)
                    .m_20699_(5.6F, 5.6F).m_20702_(20).m_20717_(2).m_20719_()
                    .m_20712_("kraken"));

    /**
     * The three titan chains are the only entries that do not call m_20698_, and all three pass 20
     * to m_20702_.
     */
    public static final RegistryObject<EntityType<LeviathanEntity>> LEVIATHAN = ENTITIES.register("leviathan",
            () -> EntityType.Builder.<LeviathanEntity>m_20704_(LeviathanEntity::new, MobCategory.MONSTER)
                    .m_20699_(4.6F, 4.6F).m_20702_(20).m_20717_(2).m_20719_()
                    .m_20712_("leviathan"));

    /**
     * MEGALODON is the only titan whose two m_20699_ floats differ, at 4.4F and 2.6F.
     */
    public static final RegistryObject<EntityType<MegalodonEntity>> MEGALODON = ENTITIES.register("megalodon",
            () -> EntityType.Builder.<MegalodonEntity>m_20704_(MegalodonEntity::new, MobCategory.MONSTER)
                    .m_20699_(4.4F, 2.6F).m_20702_(20).m_20717_(2).m_20719_()
                    .m_20712_("megalodon"));

    private FCEntities() {}

    /**
     * Pass the mod event bus here, since that is where the registry event fires. Without this call
     * none of the suppliers above ever run.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
    }
}
