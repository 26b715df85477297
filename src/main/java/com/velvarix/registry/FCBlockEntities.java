/*
 * Declares block-entity types in a deferred register under the velvarix namespace, created only
 * when Forge fires registration on the bus passed to register. Each entry's supplier pairs a
 * block-entity constructor with the blocks allowed to host it, read from FCBlocks, so FCBlocks'
 * entries must be registered before these suppliers run. TRAP covers three trap blocks,
 * MONSTER_NEST the tiered nests and DECOR every decor kind; the other entries each map one block.
 */
package com.velvarix.registry;

import com.velvarix.block.entity.BottleBlockEntity;
import com.velvarix.block.entity.DecorBlockEntity;
import com.velvarix.block.entity.FishTankBlockEntity;
import com.velvarix.block.entity.LeaderboardBlockEntity;
import com.velvarix.block.entity.MonsterNestBlockEntity;
import com.velvarix.block.entity.OxygenCompressorBlockEntity;
import com.velvarix.block.entity.RainbowChestBlockEntity;
import com.velvarix.block.entity.RodStandBlockEntity;
import com.velvarix.block.entity.StorageChestBlockEntity;
import com.velvarix.block.entity.TideCairnBlockEntity;
import com.velvarix.block.entity.TrapBlockEntity;
import com.velvarix.block.entity.TrophyStandBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** All block-entity types. Nest blocks share one type; the decor family another. */
public final class FCBlockEntities {
    /**
     * Entries are added by the static field initialisers below during class initialisation, which
     * happens before register(bus) can attach this register to a bus.
     */
    public static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister
            .create(ForgeRegistries.BLOCK_ENTITY_TYPES, "velvarix");

    /**
     * The supplier is a lambda so FCBlocks.OXYGEN_COMPRESSOR.get() is deferred until registration;
     * calling get() at class load would fail because the block object does not exist yet.
     */
    public static final RegistryObject<BlockEntityType<OxygenCompressorBlockEntity>> OXYGEN_COMPRESSOR =
            TYPES.register("oxygen_compressor", () -> BlockEntityType.Builder
                    .m_155273_(OxygenCompressorBlockEntity::new, FCBlocks.OXYGEN_COMPRESSOR.get()).m_58966_(null));

    /**
     * One type shared by three blocks; what differs per block is the TrapBlockEntity.Kind each
     * TrapBlock is built with in FCBlocks. A new trap block must be added to this list or it gets
     * no block entity of this type.
     */
    public static final RegistryObject<BlockEntityType<TrapBlockEntity>> TRAP =
            TYPES.register("trap", () -> BlockEntityType.Builder
                    .m_155273_(TrapBlockEntity::new, FCBlocks.CRAB_POT.get(), FCBlocks.SHRIMP_NET.get(),
                            FCBlocks.DREDGE_NET.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<RodStandBlockEntity>> ROD_STAND =
            TYPES.register("rod_stand", () -> BlockEntityType.Builder
                    .m_155273_(RodStandBlockEntity::new, FCBlocks.ROD_STAND.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<BottleBlockEntity>> BOTTLE =
            TYPES.register("bottle", () -> BlockEntityType.Builder
                    .m_155273_(BottleBlockEntity::new, FCBlocks.BOTTLE.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<FishTankBlockEntity>> FISH_TANK =
            TYPES.register("fish_tank", () -> BlockEntityType.Builder
                    .m_155273_(FishTankBlockEntity::new, FCBlocks.FISH_TANK.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<TrophyStandBlockEntity>> TROPHY_STAND =
            TYPES.register("trophy_stand", () -> BlockEntityType.Builder
                    .m_155273_(TrophyStandBlockEntity::new, FCBlocks.TROPHY_STAND.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<RainbowChestBlockEntity>> RAINBOW_CHEST =
            TYPES.register("rainbow_chest", () -> BlockEntityType.Builder
                    .m_155273_(RainbowChestBlockEntity::new, FCBlocks.RAINBOW_CHEST.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<StorageChestBlockEntity>> STORAGE_CHEST =
            TYPES.register("storage_chest", () -> BlockEntityType.Builder
                    .m_155273_(StorageChestBlockEntity::new, FCBlocks.STORAGE_CHEST.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<LeaderboardBlockEntity>> LEADERBOARD =
            TYPES.register("leaderboard", () -> BlockEntityType.Builder
                    .m_155273_(LeaderboardBlockEntity::new, FCBlocks.LEADERBOARD.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<TideCairnBlockEntity>> TIDE_CAIRN =
            TYPES.register("tide_cairn", () -> BlockEntityType.Builder
                    .m_155273_(TideCairnBlockEntity::new, FCBlocks.TIDE_CAIRN.get()).m_58966_(null));

    /**
     * Maps the NESTS list to a Block array in list order, so with nest(1), nest(2) and nest(3) the
     * type is valid for three blocks; a tier added to FCBlocks.NESTS is picked up here without
     * edits.
     */
    public static final RegistryObject<BlockEntityType<MonsterNestBlockEntity>> MONSTER_NEST =
            TYPES.register("monster_nest", () -> BlockEntityType.Builder
                    .m_155273_(MonsterNestBlockEntity::new, FCBlocks.NESTS.stream().map(RegistryObject::get)
                            .toArray(Block[]::new)).m_58966_(null));

    /**
     * Reads the values of the DECOR EnumMap, which come out in Kind declaration order; since
     * FCBlocks registers a block for every Kind, a new Kind is attached here with no change.
     */
    public static final RegistryObject<BlockEntityType<DecorBlockEntity>> DECOR =
            TYPES.register("decor", () -> BlockEntityType.Builder
                    .m_155273_(DecorBlockEntity::new, FCBlocks.DECOR.values().stream().map(RegistryObject::get)
                            .toArray(Block[]::new)).m_58966_(null));

    private FCBlockEntities() {}

    /**
     * Call with the mod event bus during mod construction; until then the RegistryObject fields
     * above hold no retrievable type.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }
}
