// Stand-in for the host: net.minecraft.world.level.block.Blocks, the vanilla blocks the code names, registered under minecraft:<name>.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Each block keeps default properties apart from the few chained here, unlike the host, where
 * blocks also set strength, sound and map colour, and many use block classes of their own.
 */
public class Blocks {
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().m_60996_().m_280170_().m_60910_()), BlockTags.f_278394_);
    public static final Block f_50626_ = register("void_air", new Block(Properties.m_284310_().m_60996_().m_280170_().m_60910_()), BlockTags.f_278394_);
    /**
     * Water and lava are plain blocks carrying a fluid, with no level property, unlike the host's
     * liquid blocks.
     */
    public static final Block f_49990_ = register("water", new Block(Properties.m_284310_().m_280170_().m_60910_().fluid(Fluids.f_76193_)), BlockTags.f_278394_, BlockTags.f_278411_);
    public static final Block f_49991_ = register("lava", new Block(Properties.m_284310_().m_280170_().m_60910_().fluid(Fluids.f_76195_).m_60953_(s -> 15)), BlockTags.f_278394_);
    /**
     * Sand and gravel are plain blocks here, so they never fall as they do in the host.
     */
    public static final Block f_49992_ = register("sand", new Block(Properties.m_284310_()), BlockTags.f_13029_);
    public static final Block f_49994_ = register("gravel", new Block(Properties.m_284310_()));
    public static final Block f_49995_ = register("gold_ore", new Block(Properties.m_284310_()));
    public static final RotatedPillarBlock f_49999_ = register("oak_log", new RotatedPillarBlock(Properties.m_284310_()), BlockTags.f_13106_);
    public static final RotatedPillarBlock f_50000_ = register("spruce_log", new RotatedPillarBlock(Properties.m_284310_()), BlockTags.f_13106_);
    public static final RotatedPillarBlock f_50001_ = register("birch_log", new RotatedPillarBlock(Properties.m_284310_()), BlockTags.f_13106_);
    public static final RotatedPillarBlock f_50002_ = register("jungle_log", new RotatedPillarBlock(Properties.m_284310_()), BlockTags.f_13106_);
    public static final RotatedPillarBlock f_50005_ = register("stripped_spruce_log", new RotatedPillarBlock(Properties.m_284310_()), BlockTags.f_13106_);
    public static final RotatedPillarBlock f_50009_ = register("stripped_dark_oak_log", new RotatedPillarBlock(Properties.m_284310_()), BlockTags.f_13106_);
    public static final RotatedPillarBlock f_50010_ = register("stripped_oak_log", new RotatedPillarBlock(Properties.m_284310_()), BlockTags.f_13106_);
    public static final Block f_50033_ = register("cobweb", new Block(Properties.m_284310_().m_60910_()));
    public static final Block f_50034_ = register("grass", new Block(Properties.m_284310_().m_280170_().m_60910_()), BlockTags.f_278394_, BlockTags.f_278411_);
    public static final Block f_50035_ = register("fern", new Block(Properties.m_284310_().m_280170_().m_60910_()), BlockTags.f_278394_, BlockTags.f_278411_);
    public static final Block f_50036_ = register("dead_bush", new Block(Properties.m_284310_().m_280170_().m_60910_()), BlockTags.f_278394_, BlockTags.f_278411_);
    public static final Block f_50037_ = register("seagrass", new Block(Properties.m_284310_().m_280170_().m_60910_().fluid(Fluids.f_76193_)), BlockTags.f_278394_, BlockTags.f_278411_);
    public static final TallSeagrassBlock f_50038_ = register("tall_seagrass", new TallSeagrassBlock(Properties.m_284310_().m_280170_().m_60910_().fluid(Fluids.f_76193_)), BlockTags.f_278394_, BlockTags.f_278411_);
    public static final LeavesBlock f_50050_ = register("oak_leaves", new LeavesBlock(Properties.m_284310_().m_60955_()), BlockTags.f_13035_, BlockTags.f_278411_);
    public static final LeavesBlock f_50051_ = register("spruce_leaves", new LeavesBlock(Properties.m_284310_().m_60955_()), BlockTags.f_13035_, BlockTags.f_278411_);
    public static final LeavesBlock f_50052_ = register("birch_leaves", new LeavesBlock(Properties.m_284310_().m_60955_()), BlockTags.f_13035_, BlockTags.f_278411_);
    public static final LeavesBlock f_50053_ = register("jungle_leaves", new LeavesBlock(Properties.m_284310_().m_60955_()), BlockTags.f_13035_, BlockTags.f_278411_);
    public static final LeavesBlock f_50054_ = register("acacia_leaves", new LeavesBlock(Properties.m_284310_().m_60955_()), BlockTags.f_13035_, BlockTags.f_278411_);
    public static final LeavesBlock f_50055_ = register("dark_oak_leaves", new LeavesBlock(Properties.m_284310_().m_60955_()), BlockTags.f_13035_, BlockTags.f_278411_);
    public static final Block f_50058_ = register("glass", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50059_ = register("lapis_ore", new Block(Properties.m_284310_()));
    public static final Block f_50060_ = register("lapis_block", new Block(Properties.m_284310_()));
    public static final Block f_50062_ = register("sandstone", new Block(Properties.m_284310_()));
    public static final Block f_50063_ = register("chiseled_sandstone", new Block(Properties.m_284310_()));
    public static final Block f_50064_ = register("cut_sandstone", new Block(Properties.m_284310_()));
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_()), BlockTags.f_13061_);
    public static final Block f_50072_ = register("brown_mushroom", new Block(Properties.m_284310_().m_60910_()));
    public static final Block f_50073_ = register("red_mushroom", new Block(Properties.m_284310_().m_60910_()));
    public static final Block f_50074_ = register("gold_block", new Block(Properties.m_284310_()));
    public static final Block f_50078_ = register("bookshelf", new Block(Properties.m_284310_()));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(Properties.m_284310_()));
    public static final Block f_50080_ = register("obsidian", new Block(Properties.m_284310_()));
    public static final Block f_50086_ = register("oak_stairs", new Stairs(Properties.m_284310_()), BlockTags.f_13096_);
    public static final ChestBlock f_50087_ = register("chest", new ChestBlock(Properties.m_284310_().m_60955_(), () -> BlockEntityType.f_58918_));
    public static final Block f_50089_ = register("diamond_ore", new Block(Properties.m_284310_()));
    public static final CraftingTableBlock f_50091_ = register("crafting_table", new CraftingTableBlock(Properties.m_284310_()));
    public static final AbstractFurnaceBlock f_50094_ = register("furnace", new AbstractFurnaceBlock(Properties.m_284310_().m_60953_(s -> s.m_61143_(AbstractFurnaceBlock.f_48684_) ? 13 : 0)));
    public static final Block f_50111_ = register("dandelion", new Block(Properties.m_284310_().m_60910_()), BlockTags.f_13041_);
    public static final Block f_50112_ = register("poppy", new Block(Properties.m_284310_().m_60910_()), BlockTags.f_13041_);
    public static final Block f_50115_ = register("azure_bluet", new Block(Properties.m_284310_().m_60910_()), BlockTags.f_13041_);
    public static final Block f_50120_ = register("oxeye_daisy", new Block(Properties.m_284310_().m_60910_()), BlockTags.f_13041_);
    public static final Block f_50121_ = register("cornflower", new Block(Properties.m_284310_().m_60910_()), BlockTags.f_13041_);
    public static final Block f_50122_ = register("granite", new Block(Properties.m_284310_()), BlockTags.f_13061_);
    public static final SnowLayerBlock f_50125_ = register("snow", new SnowLayerBlock(Properties.m_284310_().m_280170_().m_60955_()), BlockTags.f_278394_);
    public static final Block f_50126_ = register("ice", new Block(Properties.m_284310_().m_60955_()), BlockTags.f_13047_);
    public static final Block f_50127_ = register("snow_block", new Block(Properties.m_284310_()));
    public static final Block f_50129_ = register("clay", new Block(Properties.m_284310_()));
    public static final Block f_50130_ = register("sugar_cane", new Block(Properties.m_284310_().m_60910_()));
    public static final Block f_50132_ = register("oak_fence", new Shaped(Properties.m_284310_().m_60955_(), 6, 0, 6, 10, 24, 10), BlockTags.f_13098_, BlockTags.f_13039_);
    public static final Block f_50135_ = register("soul_sand", new Block(Properties.m_284310_()));
    public static final Block f_50136_ = register("soul_soil", new Block(Properties.m_284310_()));
    public static final RotatedPillarBlock f_50137_ = register("basalt", new RotatedPillarBlock(Properties.m_284310_()));
    public static final Block f_50147_ = register("white_stained_glass", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50148_ = register("orange_stained_glass", new Block(Properties.m_284310_().m_60955_()));
    public static final LadderBlock f_50155_ = register("ladder", new LadderBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50183_ = register("iron_bars", new Shaped(Properties.m_284310_().m_60955_(), 7, 0, 7, 9, 16, 9));
    public static final RotatedPillarBlock f_50184_ = register("chain", new RotatedPillarBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50191_ = register("vine", new Block(Properties.m_284310_().m_280170_().m_60910_()), BlockTags.f_278394_, BlockTags.f_278411_);
    public static final Block f_50195_ = register("mycelium", new Block(Properties.m_284310_()), BlockTags.f_144274_);
    public static final EnchantmentTableBlock f_50201_ = register("enchanting_table", new EnchantmentTableBlock(Properties.m_284310_()));
    public static final Block f_50202_ = register("magenta_stained_glass", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50203_ = register("light_blue_stained_glass", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50204_ = register("yellow_stained_glass", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50205_ = register("lime_stained_glass", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50210_ = register("purple_stained_glass", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50211_ = register("blue_stained_glass", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50214_ = register("red_stained_glass", new Block(Properties.m_284310_().m_60955_()));
    public static final TrapDoorBlock f_50216_ = register("oak_trapdoor", new TrapDoorBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50222_ = register("stone_bricks", new Block(Properties.m_284310_()));
    public static final Block f_50223_ = register("mossy_stone_bricks", new Block(Properties.m_284310_()));
    public static final Block f_50224_ = register("cracked_stone_bricks", new Block(Properties.m_284310_()));
    public static final FlowerPotBlock f_50231_ = register("potted_fern", new FlowerPotBlock(Properties.m_284310_().m_60955_()));
    public static final AbstractCauldronBlock f_50256_ = register("cauldron", new AbstractCauldronBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50264_ = register("emerald_ore", new Block(Properties.m_284310_()));
    public static final EnderChestBlock f_50265_ = register("ender_chest", new EnderChestBlock(Properties.m_284310_().m_60955_().m_60953_(s -> 7)));
    public static final Block f_50274_ = register("cobblestone_wall", new Shaped(Properties.m_284310_().m_60955_(), 4, 0, 4, 12, 24, 12));
    public static final FlowerPotBlock f_50276_ = register("flower_pot", new FlowerPotBlock(Properties.m_284310_().m_60955_()));
    /**
     * A plain chest sharing the chest's block entity type, unlike the host, where the trapped
     * chest has its own block class and block entity type.
     */
    public static final ChestBlock f_50325_ = register("trapped_chest", new ChestBlock(Properties.m_284310_().m_60955_(), () -> BlockEntityType.f_58918_));
    public static final Block f_50334_ = register("andesite", new Block(Properties.m_284310_()), BlockTags.f_13061_);
    public static final RotatedPillarBlock f_50335_ = register("hay_block", new RotatedPillarBlock(Properties.m_284310_()));
    public static final Block f_50346_ = register("purple_carpet", new Shaped(Properties.m_284310_().m_60955_(), 0, 0, 0, 16, 1, 16));
    public static final Block f_50354_ = register("packed_ice", new Block(Properties.m_284310_().m_60955_()), BlockTags.f_13047_);
    public static final DoublePlantBlock f_50359_ = register("tall_grass", new DoublePlantBlock(Properties.m_284310_().m_280170_().m_60910_()), BlockTags.f_278394_, BlockTags.f_278411_);
    public static final DoublePlantBlock f_50360_ = register("large_fern", new DoublePlantBlock(Properties.m_284310_().m_280170_().m_60910_()), BlockTags.f_278394_, BlockTags.f_278411_);
    public static final Block f_50375_ = register("barrier", new Block(Properties.m_284310_().m_60955_()));
    public static final Block f_50377_ = register("prismarine", new Block(Properties.m_284310_()));
    public static final Block f_50378_ = register("prismarine_bricks", new Block(Properties.m_284310_()));
    public static final Block f_50379_ = register("dark_prismarine", new Block(Properties.m_284310_()));
    public static final Block f_50383_ = register("prismarine_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_50384_ = register("prismarine_brick_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_50385_ = register("dark_prismarine_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_50386_ = register("sea_lantern", new Block(Properties.m_284310_().m_60953_(s -> 15)));
    public static final Block f_50387_ = register("polished_andesite", new Block(Properties.m_284310_()));
    public static final Block f_50398_ = register("oak_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16), BlockTags.f_13097_);
    public static final Block f_50403_ = register("dark_oak_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16), BlockTags.f_13097_);
    public static final Block f_50405_ = register("smooth_stone_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_50409_ = register("cobblestone_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_50411_ = register("stone_brick_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    /**
     * A plain block here, without the snowy property the host's grass block has.
     */
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_()), BlockTags.f_144274_);
    public static final Block f_50449_ = register("frosted_ice", new Block(Properties.m_284310_().m_60955_()), BlockTags.f_13047_);
    public static final Block f_50450_ = register("magma_block", new Block(Properties.m_284310_().m_60953_(s -> 3)));
    public static final RotatedPillarBlock f_50453_ = register("bone_block", new RotatedPillarBlock(Properties.m_284310_()));
    public static final Block f_50470_ = register("smooth_stone", new Block(Properties.m_284310_()));
    public static final Block f_50471_ = register("smooth_sandstone", new Block(Properties.m_284310_()));
    public static final Block f_50479_ = register("spruce_fence", new Shaped(Properties.m_284310_().m_60955_(), 6, 0, 6, 10, 24, 10), BlockTags.f_13098_, BlockTags.f_13039_);
    public static final Block f_50480_ = register("birch_fence", new Shaped(Properties.m_284310_().m_60955_(), 6, 0, 6, 10, 24, 10), BlockTags.f_13098_, BlockTags.f_13039_);
    public static final Block f_50483_ = register("dark_oak_fence", new Shaped(Properties.m_284310_().m_60955_(), 6, 0, 6, 10, 24, 10), BlockTags.f_13098_, BlockTags.f_13039_);
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_()), BlockTags.f_144274_);
    public static final Block f_50546_ = register("coarse_dirt", new Block(Properties.m_284310_()), BlockTags.f_144274_);
    public static final Block f_50568_ = register("blue_ice", new Block(Properties.m_284310_().m_60955_()), BlockTags.f_13047_);
    public static final KelpBlock f_50575_ = register("kelp", new KelpBlock(Properties.m_284310_().m_60910_().fluid(Fluids.f_76193_)));
    public static final Block f_50576_ = register("kelp_plant", new Block(Properties.m_284310_().m_60910_().fluid(Fluids.f_76193_)));
    public static final Block f_50599_ = register("podzol", new Block(Properties.m_284310_()), BlockTags.f_144274_);
    public static final Block f_50602_ = register("polished_andesite_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_50605_ = register("prismarine_wall", new Shaped(Properties.m_284310_().m_60955_(), 4, 0, 4, 12, 24, 12));
    public static final Block f_50613_ = register("sandstone_wall", new Shaped(Properties.m_284310_().m_60955_(), 4, 0, 4, 12, 24, 12));
    public static final LoomBlock f_50617_ = register("loom", new LoomBlock(Properties.m_284310_()));
    public static final BarrelBlock f_50618_ = register("barrel", new BarrelBlock(Properties.m_284310_()));
    public static final AbstractFurnaceBlock f_50619_ = register("smoker", new AbstractFurnaceBlock(Properties.m_284310_().m_60953_(s -> s.m_61143_(AbstractFurnaceBlock.f_48684_) ? 13 : 0)));
    public static final LecternBlock f_50624_ = register("lectern", new LecternBlock(Properties.m_284310_().m_60955_()));
    public static final Block f_50628_ = register("bubble_column", new Block(Properties.m_284310_().m_280170_().m_60910_().fluid(Fluids.f_76193_)), BlockTags.f_278394_);
    public static final Block f_50645_ = register("mossy_stone_brick_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_50649_ = register("smooth_sandstone_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_50652_ = register("cobblestone", new Block(Properties.m_284310_()));
    public static final BellBlock f_50680_ = register("bell", new BellBlock(Properties.m_284310_().m_60955_()));
    public static final LanternBlock f_50681_ = register("lantern", new LanternBlock(Properties.m_284310_().m_60955_().m_60953_(s -> 15)));
    public static final LanternBlock f_50682_ = register("soul_lantern", new LanternBlock(Properties.m_284310_().m_60955_().m_60953_(s -> 10)));
    public static final CampfireBlock f_50683_ = register("campfire", new CampfireBlock(Properties.m_284310_().m_60955_().m_60953_(s -> s.m_61143_(CampfireBlock.f_51227_) ? 15 : 0)), BlockTags.f_13087_);
    public static final SweetBerryBushBlock f_50685_ = register("sweet_berry_bush", new SweetBerryBushBlock(Properties.m_284310_().m_60910_()));
    public static final Block f_50705_ = register("oak_planks", new Block(Properties.m_284310_()), BlockTags.f_13090_);
    public static final Block f_50708_ = register("polished_blackstone_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_50722_ = register("ancient_debris", new Block(Properties.m_284310_()));
    public static final Block f_50723_ = register("crying_obsidian", new Block(Properties.m_284310_().m_60953_(s -> 10)));
    public static final Block f_50730_ = register("blackstone", new Block(Properties.m_284310_()));
    public static final Block f_50732_ = register("blackstone_wall", new Shaped(Properties.m_284310_().m_60955_(), 4, 0, 4, 12, 24, 12));
    public static final Block f_50733_ = register("blackstone_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_50734_ = register("polished_blackstone", new Block(Properties.m_284310_()));
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(Properties.m_284310_()));
    public static final Block f_50738_ = register("polished_blackstone_brick_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_50741_ = register("spruce_planks", new Block(Properties.m_284310_()), BlockTags.f_13090_);
    public static final Block f_50742_ = register("birch_planks", new Block(Properties.m_284310_()), BlockTags.f_13090_);
    public static final Block f_50745_ = register("dark_oak_planks", new Block(Properties.m_284310_()), BlockTags.f_13090_);
    public static final Block f_50752_ = register("bedrock", new Block(Properties.m_284310_()));
    public static final Block f_152467_ = register("deepslate_gold_ore", new Block(Properties.m_284310_()));
    public static final Block f_152472_ = register("deepslate_lapis_ore", new Block(Properties.m_284310_()));
    public static final Block f_152474_ = register("deepslate_diamond_ore", new Block(Properties.m_284310_()));
    public static final Block f_152479_ = register("deepslate_emerald_ore", new Block(Properties.m_284310_()));
    public static final LightBlock f_152480_ = register("light", new LightBlock(Properties.m_284310_().m_280170_().m_60910_().m_60953_(s -> s.m_61143_(LightBlock.f_153657_))), BlockTags.f_278394_);
    public static final CandleBlock f_152482_ = register("candle", new CandleBlock(Properties.m_284310_().m_60955_().m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)), BlockTags.f_144265_);
    public static final Block f_152496_ = register("tuff", new Block(Properties.m_284310_()), BlockTags.f_13061_);
    public static final Block f_152497_ = register("calcite", new Block(Properties.m_284310_()));
    public static final Block f_152499_ = register("powder_snow", new Block(Properties.m_284310_()));
    public static final Block f_152500_ = register("sculk_sensor", new Shaped(Properties.m_284310_().m_60953_(s -> 1), 0, 0, 0, 16, 8, 16));
    public static final Block f_152543_ = register("moss_carpet", new Shaped(Properties.m_284310_().m_60955_(), 0, 0, 0, 16, 1, 16));
    public static final Block f_152544_ = register("moss_block", new Block(Properties.m_284310_()), BlockTags.f_144274_);
    public static final RotatedPillarBlock f_152550_ = register("deepslate", new RotatedPillarBlock(Properties.m_284310_()), BlockTags.f_13061_);
    public static final Block f_152555_ = register("polished_deepslate", new Block(Properties.m_284310_()));
    public static final Block f_152557_ = register("polished_deepslate_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_152559_ = register("deepslate_tiles", new Block(Properties.m_284310_()));
    public static final Block f_152561_ = register("deepslate_tile_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_152562_ = register("deepslate_tile_wall", new Shaped(Properties.m_284310_().m_60955_(), 4, 0, 4, 12, 24, 12));
    public static final Block f_152571_ = register("waxed_copper_block", new Block(Properties.m_284310_()));
    public static final Block f_152574_ = register("waxed_oxidized_copper", new Block(Properties.m_284310_()));
    public static final Block f_152575_ = register("waxed_oxidized_cut_copper", new Block(Properties.m_284310_()));
    public static final Block f_152577_ = register("waxed_exposed_cut_copper", new Block(Properties.m_284310_()));
    public static final Block f_152578_ = register("waxed_cut_copper", new Block(Properties.m_284310_()));
    public static final Block f_152583_ = register("waxed_oxidized_cut_copper_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_152585_ = register("waxed_exposed_cut_copper_slab", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_152587_ = register("lightning_rod", new Shaped(Properties.m_284310_().m_60955_(), 6, 0, 6, 10, 16, 10));
    public static final Block f_152589_ = register("deepslate_bricks", new Block(Properties.m_284310_()));
    public static final Block f_152592_ = register("deepslate_brick_wall", new Shaped(Properties.m_284310_().m_60955_(), 4, 0, 4, 12, 24, 12));
    public static final LeavesBlock f_220838_ = register("mangrove_leaves", new LeavesBlock(Properties.m_284310_().m_60955_()), BlockTags.f_13035_, BlockTags.f_278411_);
    public static final Block f_220855_ = register("sculk", new Block(Properties.m_284310_()));
    public static final Block f_220856_ = register("sculk_vein", new Block(Properties.m_284310_().m_280170_().m_60910_()));
    public static final Block f_220857_ = register("sculk_catalyst", new Block(Properties.m_284310_().m_60953_(s -> 6)));
    public static final Block f_220858_ = register("sculk_shrieker", new Shaped(Properties.m_284310_(), 0, 0, 0, 16, 8, 16));
    public static final Block f_244477_ = register("bamboo_planks", new Block(Properties.m_284310_()), BlockTags.f_13090_);
    public static final Block f_244641_ = register("bamboo_fence", new Shaped(Properties.m_284310_().m_60955_(), 6, 0, 6, 10, 24, 10), BlockTags.f_13098_, BlockTags.f_13039_);
    public static final RotatedPillarBlock f_256831_ = register("cherry_log", new RotatedPillarBlock(Properties.m_284310_()), BlockTags.f_13106_);
    public static final DecoratedPotBlock f_271197_ = register("decorated_pot", new DecoratedPotBlock(Properties.m_284310_().m_60955_()));

    /**
     * Binds the given block tags at registration, unlike the host, where block tags are loaded
     * from data-pack tag files.
     */
    @SafeVarargs
    private static <T extends Block> T register(String name, T block, TagKey<Block>... tags) {
        MappedRegistry<Block> registry = BuiltInRegistries.f_256975_;
        registry.m_255290_(ResourceKey.m_135785_(registry.m_123023_(), new ResourceLocation("minecraft", name)), block)
                .m_205769_(List.of(tags));
        return block;
    }

    /** A vanilla block whose shape is not the full cube (slabs, carpets, walls, ...). */
    private static final class Shaped extends Block {
        private final VoxelShape shape;

        Shaped(Properties properties, double x1, double y1, double z1, double x2, double y2, double z2) {
            super(properties);
            this.shape = Block.m_49796_(x1, y1, z1, x2, y2, z2);
        }

        /**
         * The same shape for every state and context; in the host a slab's shape follows its type,
         * and fences and walls change shape as they connect.
         */
        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shape;
        }
    }

    /** Vanilla stairs: a horizontal facing and water. */
    private static final class Stairs extends Block {
        /**
         * Only facing and waterlogged here; the host's stairs also have half and shape properties,
         * which change their outline.
         */
        Stairs(Properties properties) {
            super(properties);
            m_49959_(m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.NORTH)
                    .m_61124_(BlockStateProperties.f_61362_, false));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(HorizontalDirectionalBlock.f_54117_, BlockStateProperties.f_61362_);
        }
    }
}
