/*
 * Builds seabed terrain without a density pipeline. `column` turns the `Seabed` model into a block
 * array for one x/z column. The chunk fill writes that array into all 256 columns of a chunk, and
 * the base-height and noise-column queries rebuild the same column, so their answers match the
 * placed blocks. `Reflooring` also calls `column` with its own array. Carving, structures,
 * decoration, surface and spawning steps do nothing.
 */
package com.velvarix.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.KelpBlock;
import net.minecraft.world.level.block.TallSeagrassBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Chunk generator for the seabed. Every cell is written directly from
 * {@link Seabed}; there is no density pipeline, and no carvers, structures,
 * features or world-generation mobs.
 */
public class SeabedGenerator extends ChunkGenerator {
       /**
        * The codec stores only the biome source, so a saved generator rebuilds from that alone;
        * all terrain comes from position-based noise.
        */
       public static final Codec<SeabedGenerator> CODEC = RecordCodecBuilder
                       .create(i -> i
                                       .group(BiomeSource.f_47888_.fieldOf("biome_source").forGetter(g -> g.f_62137_))
                                       .apply(i, i.stable(SeabedGenerator::new)));

       public SeabedGenerator(BiomeSource biomes) {
               super(biomes);
       }

       @Override
       protected Codec<? extends ChunkGenerator> m_6909_() {
               return CODEC;
       }

       /**
        * Fill one column into {@code out}, indexed by {@code y - minY}, for y in
        * {@code minY .. SEA_TOP}: bedrock at {@code minY}, a base layer, the ground
        * under the floor, the surface block, any boulder, and water up to the sea
        * surface, with plants placed on the floor.
        */
       public static void column(int x, int z, int minY, BlockState[] out) {
               // `floorY` clamps depth to 10..28, so the floor top lies between y 34 and 52; for
               // example, a depth of 19 gives floor 43.
               int floor = Seabed.floorY(x, z);
               int depth = Seabed.SEA_TOP - floor;
               BlockState top = Seabed.surface(x, z, depth);
               int rock = Seabed.boulder(x, z);

               // The branch order sets precedence. With minY -64, bedrock is at -64, the base
               // layer covers -63..-34, and `under` fills from -33 up to floor-1.
               for (int y = minY; y <= Seabed.SEA_TOP; y++) {
                       BlockState state;
                       if (y == minY) {
                               state = Blocks.f_50752_.m_49966_();
                       } else if (y < minY + 31) {
                               // Base layer over the bottom of the world.
                               state = Blocks.f_152550_.m_49966_();
                       } else if (y < floor) {
                               // The distance below the floor top is passed on, so anything 3 or
                               // more blocks down becomes stone whatever the surface.
                               state = Seabed.under(top, floor - y);
                       } else if (y == floor) {
                               state = top;
                       } else if (y <= floor + rock) {
                               // With a boulder of 1, one stone block sits above the floor. With 2
                               // or 3, the top boulder block is the other state and the blocks
                               // between are stone; for example, rock 2 on floor 43 gives stone at
                               // 44 and the other block at 45.
                               state = (y == floor + rock && rock >= 2)
                                               ? Blocks.f_50334_.m_49966_()
                                               : Blocks.f_50069_.m_49966_();
                       } else {
                               state = Seabed.water();
                       }
                       // `out` must hold at least SEA_TOP - minY + 1 entries, because index y -
                       // minY is written for every y up to SEA_TOP.
                       out[y - minY] = state;
               }

               // No plants on boulders or on a bare stone surface.
               if (rock == 0 && !top.m_60713_(Blocks.f_50069_)) {
                       int plant = Seabed.plant(x, z, depth);
                       // `base` indexes the first water block above the floor. Plants overwrite
                       // water entries only, since `plant` caps kelp at depth-5 blocks, which
                       // keeps the top piece at or below y 57.
                       int base = floor + 1 - minY;
                       if (plant == 1) {
                               out[base] = Blocks.f_50037_.m_49966_();
                       } else if (plant == 2) {
                               out[base] = Blocks.f_50038_.m_49966_()
                                               .m_61124_(TallSeagrassBlock.f_154740_, DoubleBlockHalf.LOWER);
                               out[base + 1] = Blocks.f_50038_.m_49966_()
                                               .m_61124_(TallSeagrassBlock.f_154740_, DoubleBlockHalf.UPPER);
                       } else if (plant >= 3) {
                               int height = plant - 2;
                               for (int k = 0; k < height; k++) {
                                       // Only the topmost piece takes the `KelpBlock` state with
                                       // its property set to 25; the pieces below use the other
                                       // plant block.
                                       out[base + k] = k == height - 1
                                                       ? Blocks.f_50575_.m_49966_().m_61124_(KelpBlock.f_53924_, 25)
                                                       : Blocks.f_50576_.m_49966_();
                               }
                       }
               }
       }

       @Override
       public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender,
                       RandomState random, StructureManager structures, ChunkAccess chunk) {
               // One array is reused for all 256 columns. This is sound because `column` rewrites
               // every index from minY to SEA_TOP on each call, so no entries carry over between
               // columns.
               int minY = chunk.m_141937_();
               BlockState[] col = new BlockState[Seabed.SEA_TOP - minY + 1];
               var pos = new BlockPos.MutableBlockPos();
               int baseX = chunk.m_7697_().m_45604_();
               int baseZ = chunk.m_7697_().m_45605_();
               for (int lx = 0; lx < 16; lx++) {
                       for (int lz = 0; lz < 16; lz++) {
                               column(baseX + lx, baseZ + lz, minY, col);
                               for (int i = 0; i < col.length; i++) {
                                       // Blocks above SEA_TOP are never written and stay as the
                                       // chunk started.
                                       chunk.m_6978_(pos.m_122178_(lx, minY + i, lz), col[i], false);
                               }
                       }
               }
               // Only the two world-generation heightmaps are primed here, from the blocks just
               // placed.
               Heightmap.m_64256_(chunk,
                               EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
               // All work runs on the calling thread, so the returned future is already complete.
               return CompletableFuture.completedFuture(chunk);
       }

       @Override
       public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
               // Recompute the column and return the y just above its top block
               // that the heightmap type counts.
               BlockState[] col = new BlockState[Seabed.SEA_TOP - level.m_141937_() + 1];
               column(x, z, level.m_141937_(), col);
               for (int i = col.length - 1; i >= 0; i--) {
                       // This returns the y just above the highest block the heightmap type
                       // accepts. For WORLD_SURFACE, water at 62 counts, giving 63. If no block
                       // matches, minY is returned.
                       if (col[i] != null && type.m_64299_().test(col[i])) {
                               return level.m_141937_() + i + 1;
                       }
               }
               return level.m_141937_();
       }

       @Override
       public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level,
                       RandomState random) {
               BlockState[] col = new BlockState[Seabed.SEA_TOP - level.m_141937_() + 1];
               column(x, z, level.m_141937_(), col);
               // The noise column reaches only SEA_TOP, the same span the generator fills.
               return new NoiseColumn(level.m_141937_(), col);
       }

       @Override
       public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random,
                       ChunkAccess chunk) {
               // Terrain is already final; nothing left to paint.
       }

       @Override
       public void m_255037_(RegistryAccess registries, ChunkGeneratorStructureState state,
                       StructureManager structures, ChunkAccess chunk, StructureTemplateManager templates) {
               // No structures.
       }

       @Override
       public void m_223076_(WorldGenLevel level, StructureManager structures, ChunkAccess chunk) {
               // No structure references.
       }

       @Override
       public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
               // No biome decoration.
       }

       @Override
       public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
                       StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
               // No carvers.
       }

       @Override
       public void m_6929_(WorldGenRegion region) {
               // No world-generation mob spawning.
       }

       @Override
       public int m_6331_() {
               // Together with the minimum of -64, a height of 384 makes the build range -64..319.
               return 384;
       }

       @Override
       public int m_6337_() {
               // Sea level is 63, one above SEA_TOP, since the topmost water block sits at y 62.
               return 63;
       }

       @Override
       public int m_142062_() {
               return -64;
       }

       @Override
       public void m_213600_(List<String> info, RandomState random, BlockPos pos) {
               // The debug line reports the floor top recomputed for the queried x and z.
               info.add("VelvaRix seabed: floor " + Seabed.floorY(pos.m_123341_(), pos.m_123343_()));
       }
}
