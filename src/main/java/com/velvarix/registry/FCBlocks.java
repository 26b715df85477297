/*
 * Declares blocks in a deferred register under the velvarix namespace; each RegistryObject holds a
 * supplier that builds the block with its property chain only when Forge fires registration on the
 * bus given to register. Most blocks are single fields, while seats, decor kinds and monster nests
 * come from helpers or a loop, and the last two are also exposed as collections (DECOR, NESTS)
 * that FCBlockEntities reads to attach shared block-entity types. Static initialisers run in
 * source order, so BLOCKS and the DECOR map must stay declared above anything that registers into
 * them.
 */
package com.velvarix.registry;

import com.velvarix.block.AltarBlock;
import com.velvarix.block.BottleBlock;
import com.velvarix.block.CacheBlock;
import com.velvarix.block.CargoHoldBlock;
import com.velvarix.block.DecorBlock;
import com.velvarix.block.FishTankBlock;
import com.velvarix.block.FishingSeatBlock;
import com.velvarix.block.ForagePileBlock;
import com.velvarix.block.HelmBlock;
import com.velvarix.block.IslandCoreBlock;
import com.velvarix.block.LeaderboardBlock;
import com.velvarix.block.MonsterNestBlock;
import com.velvarix.block.OxygenCompressorBlock;
import com.velvarix.block.RainbowChestBlock;
import com.velvarix.block.RodBenchBlock;
import com.velvarix.block.RodStandBlock;
import com.velvarix.block.ShipyardBlock;
import com.velvarix.block.StorageChestBlock;
import com.velvarix.block.TideCairnBlock;
import com.velvarix.block.TrapBlock;
import com.velvarix.block.TrophyStandBlock;
import com.velvarix.block.entity.TrapBlockEntity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Block registrations.
 */
public final class FCBlocks {
    /**
     * Declared first because every later field initialiser, the static block and the seat and nest
     * helpers register into it during class initialisation.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "velvarix");

    // ---- Island progression ----
    public static final RegistryObject<Block> SHIPYARD = BLOCKS.register("shipyard", () -> new ShipyardBlock(
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60978_(2.5F)
                    .m_60918_(SoundType.f_56736_).m_60955_()));

    /**
     * Same chain as SHIPYARD except m_60978_ gets 2.0F instead of 2.5F; the wooden utility blocks
     * in this file mostly vary only in colour, that value and the block class.
     */
    public static final RegistryObject<Block> HELM = BLOCKS.register("helm", () -> new HelmBlock(
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60978_(2.0F)
                    .m_60918_(SoundType.f_56736_).m_60955_()));

    public static final RegistryObject<Block> CARGO_HOLD = BLOCKS.register("cargo_hold", () -> new CargoHoldBlock(
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60978_(2.5F)
                    .m_60918_(SoundType.f_56736_).m_60955_()));

    /**
     * The m_60953_ lambda ignores its state argument and returns 5 for every state; the other
     * blocks below follow the same pattern with their own constant.
     */
    public static final RegistryObject<Block> ISLAND_CORE = BLOCKS.register("island_core", () -> new IslandCoreBlock(
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283915_).m_60978_(3.0F)
                    .m_60918_(SoundType.f_56736_).m_60953_(s -> 5).m_60955_()));

    /**
     * Uses the two-value m_60913_(-1.0F, 3_600_000.0F) instead of the single m_60978_ most blocks
     * use; RAINBOW_CHEST, ROD_BENCH, the nests, FORAGE, CACHE and TIDE_CAIRN share exactly this
     * pair.
     */
    public static final RegistryObject<Block> ALTAR = BLOCKS.register("altar", () -> new AltarBlock(
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283875_)
                    .m_60913_(-1.0F, 3_600_000.0F).m_60918_(SoundType.f_154677_).m_60953_(s -> 7).m_60955_()));

    // ---- Utilities ----
    public static final RegistryObject<Block> OXYGEN_COMPRESSOR = BLOCKS.register("oxygen_compressor",
            () -> new OxygenCompressorBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_)
                    .m_60978_(2.0F).m_60918_(SoundType.f_56743_).m_60955_()));

    /**
     * The three trap blocks share TrapBlock and differ only by the Kind passed first, plus colour,
     * sound and the m_60978_ value; each must also appear in FCBlockEntities.TRAP's block list.
     */
    public static final RegistryObject<Block> CRAB_POT = BLOCKS.register("crab_pot", () -> new TrapBlock(
            TrapBlockEntity.Kind.CRAB_POT,
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60978_(1.2F)
                    .m_60918_(SoundType.f_56754_).m_60955_()));

    public static final RegistryObject<Block> SHRIMP_NET = BLOCKS.register("shrimp_net", () -> new TrapBlock(
            TrapBlockEntity.Kind.SHRIMP_NET,
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283779_).m_60978_(1.0F)
                    .m_60918_(SoundType.f_56745_).m_60955_()));

    public static final RegistryObject<Block> DREDGE_NET = BLOCKS.register("dredge_net", () -> new TrapBlock(
            TrapBlockEntity.Kind.DREDGE_NET,
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283748_).m_60978_(1.6F)
                    .m_60918_(SoundType.f_56745_).m_60955_()));

    public static final RegistryObject<Block> ROD_STAND = BLOCKS.register("rod_stand",
            () -> new RodStandBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_)
                    .m_60978_(1.0F).m_60918_(SoundType.f_56736_).m_60955_()));

    /**
     * The only block here with m_60966_ in its chain, and it has no m_60978_ or m_60913_ call at
     * all.
     */
    public static final RegistryObject<Block> BOTTLE = BLOCKS.register("bottle",
            () -> new BottleBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283808_)
                    .m_60918_(SoundType.f_56744_).m_60955_().m_60966_()));

    /**
     * FISH_TANK must stay listed in FCBlockEntities.FISH_TANK, which reads it through get() when
     * that type is registered.
     */
    public static final RegistryObject<Block> FISH_TANK = BLOCKS.register("fish_tank", () -> new FishTankBlock(
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60978_(1.0F)
                    .m_60918_(SoundType.f_56744_).m_60953_(s -> 6).m_60955_()));

    public static final RegistryObject<Block> TROPHY_STAND = BLOCKS.register("trophy_stand",
            () -> new TrophyStandBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_)
                    .m_60978_(1.5F).m_60918_(SoundType.f_56736_).m_60955_()));

    /**
     * Its m_60953_ lambda returns 9, and it takes the same two-value m_60913_ pair as ALTAR rather
     * than m_60978_.
     */
    public static final RegistryObject<Block> RAINBOW_CHEST = BLOCKS.register("rainbow_chest", () -> new RainbowChestBlock(
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_)
                    .m_60913_(-1.0F, 3_600_000.0F).m_60953_(state -> 9)
                    .m_60918_(SoundType.f_56736_).m_60955_()));

    /**
     * Paired with FCBlockEntities.STORAGE_CHEST, which names this block through get() as its only
     * host.
     */
    public static final RegistryObject<Block> STORAGE_CHEST = BLOCKS.register("storage_chest",
            () -> new StorageChestBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_)
                    .m_60978_(2.5F).m_60918_(SoundType.f_56736_).m_60955_()));

    // ---- Seats ----
    public static final RegistryObject<Block> FISHING_SEAT = seat("fishing_seat", FishingSeatBlock.Style.DECK,
            MapColor.f_283825_, SoundType.f_56736_);
    /**
     * Seat fields go through seat(), which works here only because BLOCKS was initialised further
     * up; the names passed must be unique across this register.
     */
    public static final RegistryObject<Block> CRATE_STOOL = seat("crate_stool", FishingSeatBlock.Style.CRATE,
            MapColor.f_283825_, SoundType.f_56736_);
    public static final RegistryObject<Block> BARREL_SEAT = seat("barrel_seat", FishingSeatBlock.Style.BARREL,
            MapColor.f_283748_, SoundType.f_56736_);
    public static final RegistryObject<Block> FOLDING_STOOL = seat("folding_stool", FishingSeatBlock.Style.FOLDING,
            MapColor.f_283779_, SoundType.f_56745_);
    public static final RegistryObject<Block> DRIFTWOOD_BENCH = seat("driftwood_bench", FishingSeatBlock.Style.BENCH,
            MapColor.f_283919_, SoundType.f_56736_);
    public static final RegistryObject<Block> CAPTAINS_CHAIR = seat("captains_chair", FishingSeatBlock.Style.CAPTAIN,
            MapColor.f_283913_, SoundType.f_56736_);

    // ---- Decor ----
    public static final Map<DecorBlock.Kind, RegistryObject<Block>> DECOR = new EnumMap<>(DecorBlock.Kind.class);

    static {
        // Registers one block per DecorBlock.Kind named by kind.id(), so ids must be unique across
        // the whole register or registration rejects the duplicate. The DECOR map is declared just
        // above because this block runs in source order and writes into it.
        for (DecorBlock.Kind kind : DecorBlock.Kind.values()) {
            // Each lambda captures its own kind, so at registration ANCHOR, SHIP_BELL and
            // SHIP_LANTERN get SoundType.f_56762_ and every other kind f_56736_, and m_60953_
            // returns kind.light() for that kind. Decor is the only family given m_60988_.
            DECOR.put(kind, BLOCKS.register(kind.id(), () -> new DecorBlock(
                    BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60978_(1.0F)
                            .m_60918_(kind == DecorBlock.Kind.ANCHOR || kind == DecorBlock.Kind.SHIP_BELL
                                    || kind == DecorBlock.Kind.SHIP_LANTERN ? SoundType.f_56762_ : SoundType.f_56736_)
                            .m_60953_(state -> kind.light()).m_60988_().m_60955_(),
                    kind)));
        }
    }

    /**
     * Placed after the decor loop, but as a field initialiser it still runs in textual order after
     * BLOCKS exists; it takes the same two-value m_60913_ pair as ALTAR.
     */
    public static final RegistryObject<Block> ROD_BENCH = BLOCKS.register("rod_bench",
            () -> new RodBenchBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_)
                    .m_60913_(-1.0F, 3_600_000.0F).m_60918_(SoundType.f_56736_).m_60955_()));
    /**
     * Also named as the sole host in FCBlockEntities.LEADERBOARD; its m_60953_ lambda returns 3.
     */
    public static final RegistryObject<Block> LEADERBOARD = BLOCKS.register("leaderboard",
            () -> new LeaderboardBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_)
                    .m_60978_(2.0F).m_60918_(SoundType.f_56736_).m_60953_(s -> 3).m_60955_()));

    /**
     * Every seat gets m_60978_(1.0F); only colour, sound and style vary. Example: BARREL_SEAT
     * calls this with MapColor.f_283748_, SoundType.f_56736_ and Style.BARREL, registering
     * "barrel_seat".
     */
    private static RegistryObject<Block> seat(String name, FishingSeatBlock.Style style, MapColor colour,
            SoundType sound) {
        return BLOCKS.register(name, () -> new FishingSeatBlock(
                BlockBehaviour.Properties.m_284310_().m_284180_(colour).m_60978_(1.0F).m_60918_(sound).m_60955_(), style));
    }

    // ---- Monster nests, one per tier ----
    public static final List<RegistryObject<Block>> NESTS = List.of(nest(1), nest(2), nest(3));

    /**
     * Builds the name by concatenation, so nest(2) registers "monster_nest_2" and a
     * MonsterNestBlock with tier 2. NESTS comes from List.of and cannot be changed later, so
     * adding a tier means adding a nest(n) call there, which FCBlockEntities.MONSTER_NEST then
     * includes.
     */
    private static RegistryObject<Block> nest(int tier) {
        return BLOCKS.register("monster_nest_" + tier, () -> new MonsterNestBlock(
                BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_)
                        .m_60913_(-1.0F, 3_600_000.0F).m_60918_(SoundType.f_222472_).m_60953_(st -> 3).m_60955_(),
                tier));
    }

    // ---- The Surface Tide ----
    public static final RegistryObject<Block> FORAGE = BLOCKS.register("forage",
            () -> new ForagePileBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60918_(SoundType.f_56740_).m_60955_().m_60910_().m_278166_(PushReaction.BLOCK)));
    /**
     * FORAGE and CACHE are the only blocks given m_278166_(PushReaction.BLOCK); FORAGE alone also
     * gets m_60910_.
     */
    public static final RegistryObject<Block> CACHE = BLOCKS.register("cache",
            () -> new CacheBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283762_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60918_(SoundType.f_154672_).m_60955_().m_278166_(PushReaction.BLOCK)));
    /**
     * Has the highest constant here for m_60953_, 11, and is the sole host in
     * FCBlockEntities.TIDE_CAIRN.
     */
    public static final RegistryObject<Block> TIDE_CAIRN = BLOCKS.register("tide_cairn",
            () -> new TideCairnBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60918_(SoundType.f_222473_).m_60953_(s -> 11).m_60955_()));

    private FCBlocks() {}

    /**
     * Call with the mod event bus; the RegistryObject fields, DECOR values and NESTS entries hold
     * nothing retrievable until Forge has run registration.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }
}
