/*
 * Defines a family of decor blocks, one instance per Kind, that keep a coarse facing and a
 * waterlogged flag in the block state and, once FREE, an exact yaw and a size in a
 * DecorBlockEntity. Placement picks the facing and the water flag. On the server it then snaps the
 * placer's yaw to a 5-degree grid, frees the piece and stores the size that player last chose,
 * capped per kind. Sneak-clicking with an empty hand turns the piece 15 degrees on from its stored
 * yaw or its facing. The hit-box is rebuilt from the kind's pixel box, turned and scaled by the
 * block entity's values, and cached in two static maps keyed by packed longs.
 */
package com.velvarix.block;

import com.velvarix.block.entity.DecorBlockEntity;
import com.velvarix.client.ClientDecor;
import com.velvarix.island.IslandDecor;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * An island decor piece that can be turned to any yaw and placed at a chosen size. The
 * {@link Kind} holds each piece's hit-box, light level and island bonus.
 */
public class DecorBlock extends HorizontalDirectionalBlock implements SimpleWaterloggedBlock, EntityBlock {

    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;
    /** Set once the piece has a free yaw, kept in its block entity; it is then drawn by the block entity. */
    public static final BooleanProperty FREE = BooleanProperty.m_61465_("free");

    /** Degrees per sneak-click turn. */
    public static final float TURN_STEP = 15f;
    /** Grid the placement yaw snaps to, in degrees. */
    public static final float PLACE_STEP = 5f;

    /** Sizes a placed piece can be chosen at; 1.0 is the model's own size. */
    public static final float[] SCALES = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 2.5f, 3f};
    /** Index of 1.0 in {@link #SCALES}. */
    public static final int DEFAULT_SCALE = 2;

    /**
     * A zero or negative scale is first replaced by 1.0. The value is then passed to Mth.m_14036_
     * with the first and last SCALES entries, 0.5 and 3.0, as bounds, and clampScale(Kind, float)
     * builds on this.
     */
    public static float clampScale(float scale) {
        return Mth.m_14036_(scale <= 0f ? 1f : scale, SCALES[0], SCALES[SCALES.length - 1]);
    }

    /** Last size each player chose; the next piece they place uses it. */
    private static final Map<UUID, Float> CHOSEN = new ConcurrentHashMap<>();

    /**
     * The index is bounded to 0..7 before the lookup, so index 9 stores 3.0 and -1 stores 0.5. The
     * map keeps the size, not the index, and a later call for the same player replaces it.
     */
    public static void choose(UUID player, int index) {
        CHOSEN.put(player, SCALES[Mth.m_14045_(index, 0, SCALES.length - 1)]);
    }

    /** The player's last chosen size, or 1.0. */
    public static float scaleFor(Player player) {
        if (player == null) {
            return 1f;
        }
        // Players with no entry in CHOSEN also get 1.0.
        return CHOSEN.getOrDefault(player.m_20148_(), 1f);
    }

    /**
     * The general bounds apply first, then the kind's cap. A player who chose 3.0 places a
     * FISH_CRATE at 1.5 and a CANNON at 2.0. A chosen 0.5 stays 0.5 for every kind, since no cap
     * is below 1.5.
     */
    public static float clampScale(Kind kind, float scale) {
        return Math.min(kind.maxScale(), clampScale(scale));
    }

    /** The scale stored in the placed piece's block entity, 1.0 when there is none. */
    private static float scaleAt(BlockGetter level, BlockPos pos) {
        // Also 1.0 when the level is null or the position holds some other block entity, so shape
        // code can call it with any getter.
        return level != null && level.m_7702_(pos) instanceof DecorBlockEntity decor ? decor.scale() : 1f;
    }

    /** Never occludes neighbouring faces. */
    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.m_83040_();
    }

    @Override
    public boolean m_7923_(BlockState state) {
        return false;
    }

    /** The decor pieces: hit-box in pixels, light level and island bonus. */
    public enum Kind {
        /**
         * Arguments are the id, then the box as x0, y0, z0, x1, y1, z1 in pixels of a 16-pixel
         * block, then the light level, the bonus and its amount as a fraction, so 3f / 100f is
         * 0.03. Boxes may reach past the block: ROWBOAT starts at z -6 and LIGHTHOUSE is 32 pixels
         * tall.
         */
        ANCHOR("anchor", 2, 0, 6, 14, 16, 10, 0, IslandDecor.Bonus.TREASURE, 3f / 100f),
        LIFEBUOY("lifebuoy", 2, 0, 6, 14, 15, 10, 0, IslandDecor.Bonus.BITE, 3f / 100f),
        ROPE_COIL("rope_coil", 2, 0, 2, 16, 5, 14, 0, IslandDecor.Bonus.TRAP, 5f / 100f),
        FISH_BARREL("fish_barrel", 3, 0, 3, 13, 16, 13, 0, IslandDecor.Bonus.VALUE, 3f / 100f),
        SHIP_LANTERN("ship_lantern", 5, 0, 5, 11, 12, 11, 15, IslandDecor.Bonus.LUCK, 2f / 100f),
        BUOY("buoy", 4, 0, 4, 12, 16, 12, 6, IslandDecor.Bonus.BITE, 3f / 100f),
        CROSSED_OARS("crossed_oars", 2, 0, 6, 14, 16, 10, 0, IslandDecor.Bonus.TRAP, 5f / 100f),
        DRYING_RACK("drying_rack", 0, 0, 6, 16, 14, 10, 0, IslandDecor.Bonus.VALUE, 4f / 100f),
        SHIP_BELL("ship_bell", 2, 0, 5, 13, 15, 11, 0, IslandDecor.Bonus.LUCK, 3f / 100f),
        FISH_CRATE("fish_crate", 1, 0, 3, 15, 6, 13, 0, IslandDecor.Bonus.VALUE, 3f / 100f),
        NET_PILE("net_pile", 1, 0, 2, 15, 5, 14, 0, IslandDecor.Bonus.TRAP, 6f / 100f),
        LAMP_POST("lamp_post", 5, 0, 5, 11, 24, 11, 15, IslandDecor.Bonus.LUCK, 4f / 100f),
        FISH_STALL("fish_stall", 0, 0, 3, 16, 14, 14, 0, IslandDecor.Bonus.VALUE, 6f / 100f),
        WHEEL_STAND("wheel_stand", 3, 0, 4, 13, 16, 12, 0, IslandDecor.Bonus.BITE, 5f / 100f),
        NET_FRAME("net_frame", 0, 0, 6, 16, 24, 10, 0, IslandDecor.Bonus.TRAP, 8f / 100f),
        BARREL_STACK("barrel_stack", 0, 0, 3, 16, 20, 13, 0, IslandDecor.Bonus.VALUE, 5f / 100f),
        CANNON("cannon", 0, 0, 0, 16, 10, 16, 0, IslandDecor.Bonus.TREASURE, 6f / 100f),
        PUMPKIN_LANTERN("pumpkin_lantern", 2, 0, 2, 14, 11, 14, 12, IslandDecor.Bonus.LUCK, 1f / 100f),
        HARVEST_BASKET("harvest_basket", 2, 0, 2, 14, 14, 14, 0, IslandDecor.Bonus.VALUE, 1f / 100f),
        SNOWMAN("snowman", 3, 0, 3, 13, 24, 13, 0, IslandDecor.Bonus.BITE, 1f / 100f),
        FESTIVE_TREE("festive_tree", 0, 0, 0, 16, 24, 16, 10, IslandDecor.Bonus.LUCK, 2f / 100f),
        GIFT_PILE("gift_pile", 1, 0, 2, 15, 10, 15, 0, IslandDecor.Bonus.TREASURE, 1f / 100f),
        ICE_FISH("ice_fish", 3, 0, 4, 13, 14, 12, 4, IslandDecor.Bonus.VALUE, 1f / 100f),
        FLOWER_PLANTER("flower_planter", 0, 0, 3, 16, 13, 13, 0, IslandDecor.Bonus.BITE, 1f / 100f),
        BEACH_PARASOL("beach_parasol", 6, 0, 6, 10, 24, 10, 0, IslandDecor.Bonus.LUCK, 1f / 100f),
        SAND_CASTLE("sand_castle", 1, 0, 1, 15, 11, 15, 0, IslandDecor.Bonus.TREASURE, 1f / 100f),
        LANTERN_ARCH("lantern_arch", 0, 0, 6, 16, 24, 10, 12, IslandDecor.Bonus.LUCK, 2f / 100f),
        FIREWORK_CRATE("firework_crate", 2, 0, 3, 14, 14, 13, 0, IslandDecor.Bonus.TREASURE, 1f / 100f),
        HEART_LANTERN("heart_lantern", 4, 0, 6, 12, 13, 10, 12, IslandDecor.Bonus.BITE, 1f / 100f),
        SIGNPOST("signpost", 5, 0, 5, 11, 24, 11, 0, IslandDecor.Bonus.TRAP, 1f / 100f),
        NOTICE_BOARD("notice_board", 0, 0, 6, 16, 22, 10, 0, IslandDecor.Bonus.VALUE, 1f / 100f),
        SHELL_FOUNTAIN("shell_fountain", 0, 0, 0, 16, 15, 16, 0, IslandDecor.Bonus.BITE, 2f / 100f),
        MINI_LIGHTHOUSE("mini_lighthouse", 3, 0, 3, 13, 24, 13, 15, IslandDecor.Bonus.LUCK, 2f / 100f),
        HARBOUR_BENCH("harbour_bench", 0, 0, 5, 16, 10, 11, 0, IslandDecor.Bonus.TRAP, 1f / 100f),
        FLAG_POLE("flag_pole", 6, 0, 6, 10, 24, 10, 0, IslandDecor.Bonus.TREASURE, 1f / 100f),
        FISHER_STATUE("fisher_statue", 1, 0, 1, 15, 24, 15, 0, IslandDecor.Bonus.VALUE, 2f / 100f),
        TIDE_LANTERN("tide_lantern", 5, 0, 5, 11, 13, 11, 13, IslandDecor.Bonus.LUCK, 1f / 100f),
        PINE_TREE("pine_tree", 3, 0, 3, 13, 31, 13, 0, IslandDecor.Bonus.LUCK, 2f / 100f),
        PALM_TREE("palm_tree", 6, 0, 6, 12, 29, 12, 0, IslandDecor.Bonus.VALUE, 2f / 100f),
        ROWBOAT("rowboat", 2, 0, -6, 14, 7, 21, 0, IslandDecor.Bonus.BITE, 3f / 100f),
        STONE_WELL("stone_well", 1, 0, 1, 15, 23, 15, 0, IslandDecor.Bonus.TREASURE, 2f / 100f),
        LIGHTHOUSE("lighthouse", 2, 0, 2, 14, 32, 14, 15, IslandDecor.Bonus.LUCK, 3f / 100f);

        /**
         * Used to build the tooltip's translation keys.
         */
        private final String id;
        /** Pixel box for north/south facing; east/west swap the horizontal axes. */
        private final int x0, y0, z0, x1, y1, z1;
        private final int light;
        /** The island bonus this piece gives, and its strength. */
        private final IslandDecor.Bonus bonus;
        private final float amount;

        Kind(String id, int x0, int y0, int z0, int x1, int y1, int z1, int light,
                IslandDecor.Bonus bonus, float amount) {
            this.id = id;
            this.x0 = x0;
            this.y0 = y0;
            this.z0 = z0;
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
            this.light = light;
            this.bonus = bonus;
            this.amount = amount;
        }

        public String id() { return id; }

        /** Light level of the piece (0 = unlit). */
        public int light() { return light; }

        /** The island bonus this piece gives. */
        public IslandDecor.Bonus bonus() { return bonus; }

        /** Strength of the bonus. */
        public float amount() { return amount; }

        /** Whether this is one of the large pieces. */
        public boolean big() {
            // Lists 16 kinds and is separate from maxScale. For example, PINE_TREE caps at 3.0 but
            // is not big, and ANCHOR caps at 2.0 but is not big.
            return switch (this) {
                case LAMP_POST, FISH_STALL, WHEEL_STAND, NET_FRAME, BARREL_STACK, CANNON,
                        SNOWMAN, FESTIVE_TREE, BEACH_PARASOL, LANTERN_ARCH, SIGNPOST,
                        NOTICE_BOARD, SHELL_FOUNTAIN, MINI_LIGHTHOUSE, FLAG_POLE, FISHER_STATUE -> true;
                default -> false;
            };
        }

        /**
         * Only the horizontal ranges are swapped for east or west, and north and south share one
         * box. For ANCHOR, north gives x 2..14 and z 6..10, while east gives x 6..10 and z 2..14.
         */
        VoxelShape shape(Direction facing) {
            boolean turned = facing == Direction.EAST || facing == Direction.WEST;
            return turned ? Block.m_49796_(z0, y0, x0, z1, y1, x1) : Block.m_49796_(x0, y0, z0, x1, y1, z1);
        }

        /** Largest scale a placed piece of this kind may have. */
        public float maxScale() {
            // Kinds in neither list, such as ROPE_COIL or SHIP_BELL, cap at 1.5.
            return switch (this) {
                case LAMP_POST, NET_FRAME, SNOWMAN, FESTIVE_TREE, BEACH_PARASOL,
                        LANTERN_ARCH, SIGNPOST, SHELL_FOUNTAIN, MINI_LIGHTHOUSE, FLAG_POLE, FISHER_STATUE,
                        PINE_TREE, PALM_TREE, LIGHTHOUSE -> 3f;
                case FISH_STALL, WHEEL_STAND, BARREL_STACK, CANNON, NOTICE_BOARD, STONE_WELL,
                        ROWBOAT, ANCHOR -> 2f;
                default -> 1.5f;
            };
        }

        /**
         * The facing's box scaled about the block centre with its foot kept in place. Sides are
         * held to one block either way and the height to 48 pixels; results are cached.
         */
        VoxelShape shape(Direction facing, float scale) {
            // Scales within 0.01 of 1.0 skip the cache and return the plain facing box.
            if (Math.abs(scale - 1f) < 0.01f) {
                return shape(facing);
            }
            // The key holds the ordinal from bit 20, the facing's m_122416_ value from bit 16, and
            // the scale in hundredths in the low bits. The largest scale, 3.0, gives 300.
            long key = ((long) ordinal() << 20) | ((long) facing.m_122416_() << 16) | Math.round(scale * 100f);
            return SHAPES.computeIfAbsent(key, k -> {
                boolean turned = facing == Direction.EAST || facing == Direction.WEST;
                double ax0 = turned ? z0 : x0, ax1 = turned ? z1 : x1;
                double az0 = turned ? x0 : z0, az1 = turned ? x1 : z1;
                // Each side is scaled about the block centre at pixel 8, then clamped to -16..32.
                // ANCHOR facing north at 2.0: x 2..14 becomes -4..20 and z 6..10 becomes 4..12.
                double sx0 = clampSide(8 + (ax0 - 8) * scale), sx1 = clampSide(8 + (ax1 - 8) * scale);
                double sz0 = clampSide(8 + (az0 - 8) * scale), sz1 = clampSide(8 + (az1 - 8) * scale);
                // Only the top moves: the base stays at y0 and the height is capped at 48 pixels.
                // LIGHTHOUSE at 3.0 would reach 96 but stops at 48.
                double sy1 = Math.min(48.0, y0 + (y1 - y0) * scale);
                // Math.max keeps the box at least one pixel tall.
                return Block.m_49796_(sx0, y0, sz0, sx1, Math.max(y0 + 1, sy1), sz1);
            });
        }

        /** Keeps a horizontal side within one block either way of this one, in pixels. */
        private static double clampSide(double v) {
            // -16 and 32 pixels lie one block beyond either edge of this block.
            return Math.max(-16, Math.min(32, v));
        }

        /**
         * The box turned to a free yaw and scaled: it is cut into slices along its long side,
         * each slice's rotated corners are bounded by a box, and the boxes are merged.
         * Results are cached per kind, yaw step and scale.
         */
        VoxelShape shape(float yaw, float scale) {
            // quantised to the placement grid
            int step = Math.floorMod(Math.round(yaw / PLACE_STEP) * (int) PLACE_STEP, 360);
            // Step is the yaw rounded to the nearest multiple of 5 and wrapped into 0..355: yaw 37
            // gives 35, and yaw -7 gives 355. Together with the scale in hundredths it forms the
            // cache key, so nearby yaws share one shape.
            int s100 = Math.round(scale * 100f);
            // (kind, degree, scale) packed into one long key
            long key = ((long) ordinal() << 24) | ((long) step << 12) | s100;
            // Step needs at most 9 bits and s100 at most 300 needs 9, so neither field reaches the
            // next one.
            return TURNED.computeIfAbsent(key, k -> {
                double a = Math.toRadians(-step); // mc yaw is clockwise looking down
                double cos = Math.cos(a), sin = Math.sin(a);
                // A multiple of 90 degrees keeps the box axis-aligned, so a single slice is exact.
                boolean square = step % 90 == 0;
                double lx = x1 - x0, lz = z1 - z0;
                // Other angles cut the long side into 2 to 6 slices, about one per 3 pixels, so
                // the merged boxes follow the turned shape more closely than one bounding box
                // would. NET_FRAME, 16 by 4 pixels, gets ceil(16 / 3) = 6 slices; ROPE_COIL, 14 by
                // 12, gets 5.
                int slices = square ? 1 : Math.max(2, Math.min(6, (int) Math.ceil(Math.max(lx, lz) / 3.0)));
                // Height is scaled as in shape(Direction, float), with the same 48-pixel cap.
                double sy1 = Math.min(48.0, y0 + (y1 - y0) * scale);
                VoxelShape out = Shapes.m_83040_();
                for (int i = 0; i < slices; i++) {
                    double ax0 = x0, ax1 = x1, az0 = z0, az1 = z1;
                    // Slices run along whichever side is longer; a tie cuts along x.
                    if (lx >= lz) {
                        ax0 = x0 + lx * i / slices;
                        ax1 = x0 + lx * (i + 1) / slices;
                    } else {
                        az0 = z0 + lz * i / slices;
                        az1 = z0 + lz * (i + 1) / slices;
                    }
                    // The bounds start inverted so that the first corner sets them.
                    double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
                    double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
                    for (double cx : new double[]{ax0, ax1}) {
                        for (double cz : new double[]{az0, az1}) {
                            double px = (cx - 8) * scale, pz = (cz - 8) * scale;
                            // Each corner is moved so the block centre is the origin, scaled,
                            // rotated and moved back. At step 90, cos is 0 and sin is -1, so a
                            // corner at px -6, pz -2 lands at x 10, z 2.
                            double rx = cos * px + sin * pz + 8, rz = -sin * px + cos * pz + 8;
                            minX = Math.min(minX, rx);
                            maxX = Math.max(maxX, rx);
                            minZ = Math.min(minZ, rz);
                            maxZ = Math.max(maxZ, rz);
                        }
                    }
                    // Clamping after rotation keeps each slice within one block either side, as in
                    // the facing case.
                    minX = clampSide(minX);
                    maxX = clampSide(maxX);
                    minZ = clampSide(minZ);
                    maxZ = clampSide(maxZ);
                    // A slice that clamping squeezes under half a pixel in either direction is
                    // dropped, not added.
                    if (maxX - minX < 0.5 || maxZ - minZ < 0.5) {
                        continue;
                    }
                    // Each kept slice is merged into the running shape through Shapes.m_83110_,
                    // starting from Shapes.m_83040_().
                    out = Shapes.m_83110_(out, Block.m_49796_(minX, y0, minZ, maxX, Math.max(y0 + 1, sy1), maxZ));
                }
                // When the check on the merged shape holds, this falls back to the unscaled north
                // box. Otherwise the merged shape is returned after m_83296_.
                return out.m_83281_() ? shape(Direction.NORTH) : out.m_83296_();
            });
        }
    }

    /** Turned hit-boxes by (kind, yaw step, scale). */
    private static final Map<Long, VoxelShape> TURNED = new ConcurrentHashMap<>();
    /** Scaled hit-boxes by (kind, facing, scale); scale 1 is the base shape and is not cached. */
    private static final Map<Long, VoxelShape> SHAPES = new ConcurrentHashMap<>();

    /**
     * Fixed per block instance; it picks the hit-box, the size cap and the tooltip keys.
     */
    private final Kind kind;

    public DecorBlock(BlockBehaviour.Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
        // The default state faces north, is dry and is not free. Every property set here must also
        // be listed in m_7926_.
        m_49959_(((BlockState) ((BlockState) ((BlockState) m_49965_().m_61090_())
                .m_61124_(f_54117_, Direction.NORTH))
                .m_61124_(WATERLOGGED, false))
                .m_61124_(FREE, false));
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        // The translation keys are built from the kind's id, and these four lines are added on
        // either side.
        tooltip.add(Component.m_237115_("decor.velvarix.desc." + kind.id())
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("decor.velvarix.tooltip_bonus",
                new Object[] {Component.m_237115_("decor.velvarix.bonus." + kind.id())})
                .m_130940_(ChatFormatting.GREEN));
        tooltip.add(Component.m_237115_("decor.velvarix.turn_hint").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("decor.velvarix.size_tip").m_130940_(ChatFormatting.DARK_GRAY));
        // The island line is added only on the client dist. ClientDecor.has is asked twice, once
        // for the key and once for the colour: dark grey when it reports the kind, gold otherwise.
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> tooltip.add(Component.m_237115_(
                        ClientDecor.has(kind) ? "decor.velvarix.on_island"
                                              : "decor.velvarix.not_on_island")
                        .m_130940_(ClientDecor.has(kind)
                                ? ChatFormatting.DARK_GRAY : ChatFormatting.GOLD)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Setting a property that is not registered here throws, so the constructor, placement and
        // turn all depend on these three.
        builder.m_61104_(f_54117_, WATERLOGGED, FREE);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The piece is waterlogged only when the fluid at the target position is Fluids.f_76193_.
        boolean water = context.m_43725_().m_6425_(context.m_8083_()).m_76152_() == Fluids.f_76193_;
        // Placement already marks the piece FREE, with the facing opposite to context.m_8125_().
        // m_6402_ may then replace that facing with the one for the snapped yaw.
        return ((BlockState) ((BlockState) m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_()))
                .m_61124_(WATERLOGGED, water)).m_61124_(FREE, true);
    }

    /** The placer's yaw snapped to the {@link #PLACE_STEP} grid. */
    public static float placementYaw(float playerYaw) {
        // Rounds to the nearest multiple of 5 before Mth.m_14177_: 37 gives 35, and -92 gives -18
        // times 5, which is -90.
        return Mth.m_14177_(Math.round(playerYaw / PLACE_STEP) * PLACE_STEP);
    }

    /** The horizontal facing a piece turned to this yaw takes. */
    public static Direction facingFor(float yaw) {
        return Direction.m_122364_(yaw + 180f);
    }

    /** The yaw matching a facing, the inverse of {@link #facingFor}. */
    public static float yawOf(Direction facing) {
        return Mth.m_14177_(facing.m_122435_() + 180f);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
        // The inherited call runs first, and the turn below may then replace the state it left.
        super.m_6402_(level, pos, state, placer, stack);
        // Yaw and size are written only when there is a placer and m_5776_ is false. Pieces placed
        // without a placer keep the facing from m_5573_ and whatever scale their block entity
        // starts with.
        if (!(placer == null || level.m_5776_())) {
            // turn stores the yaw, and the scale is then set on the block entity found again at
            // pos.
            turn(level, pos, placementYaw(placer.m_146908_()));
            if (placer instanceof Player player
                    && level.m_7702_(pos) instanceof DecorBlockEntity decor) {
                // A player who last chose 2.5 places a BUOY at 1.5, the default cap.
                decor.setScale(clampScale(kind, scaleFor(player)));
            }
        }
    }

    /**
     * Frees the piece and turns it to the yaw: the state takes the nearest facing and the
     * block entity keeps the exact yaw.
     */
    public static void turn(Level level, BlockPos pos, float yaw) {
        BlockState state = level.m_8055_(pos);
        // Positions holding any other block are left alone, so callers need not check first.
        if (!(state.m_60734_() instanceof DecorBlock)) {
            return;
        }
        BlockState wanted = state.m_61124_(FREE, true).m_61124_(f_54117_, facingFor(yaw));
        // Block states are shared instances, so this reference compare skips the level write when
        // FREE and the facing already match. The yaw below is still stored.
        if (wanted != state) {
            level.m_7731_(pos, wanted, 3);
        }
        // Without a DecorBlockEntity the state still changes, but no exact yaw is kept.
        if (level.m_7702_(pos) instanceof DecorBlockEntity decor) {
            decor.setYaw(yaw);
        }
    }

    /** Sneak-clicking with an empty hand turns the piece by {@link #TURN_STEP}. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (!(player.m_6144_() && player.m_21120_(hand).m_41619_())) {
            return InteractionResult.PASS;
        }
        // On the client the click is reported as handled without turning anything; the server does
        // the turn and plays the sound.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // a free piece turns on from its stored yaw, otherwise from its facing
        float from = state.m_61143_(FREE) && level.m_7702_(pos) instanceof DecorBlockEntity decor
                ? decor.yaw() : yawOf(state.m_61143_(f_54117_));
        // The sum is not wrapped here: a stored yaw of 350 gives 365, which turn hands to
        // facingFor and setYaw.
        turn(level, pos, from + TURN_STEP);
        level.m_5594_(null, pos, SoundEvents.f_12634_, SoundSource.BLOCKS, 0.6f, 1.3f);
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Every position gets a DecorBlockEntity, which holds the yaw and scale that the shape and
        // the sneak-click turn read.
        return new DecorBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // A free piece is drawn through its block entity; the rest render as a model.
        return state.m_61143_(FREE) ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.MODEL;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The exact yaw is used only when the piece is FREE and its entity is present; otherwise
        // the facing's yaw is used, so a free piece without its entity still gets a box. The scale
        // comes from scaleAt, and the result from the shared TURNED cache.
        float yaw = state.m_61143_(FREE) && level != null
                && level.m_7702_(pos) instanceof DecorBlockEntity decor
                ? decor.yaw() : yawOf(state.m_61143_(f_54117_));
        return kind.shape(yaw, scaleAt(level, pos));
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        // Waterlogged states report Fluids.f_76193_; dry ones fall back to the inherited fluid
        // state.
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
            LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        if (state.m_61143_(WATERLOGGED)) {
            // On every neighbour change, a waterlogged piece passes water and water's m_6718_
            // value for this level to level.m_186469_ before the inherited update runs.
            level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        }
        return super.m_7417_(state, direction, neighbour, level, pos, neighbourPos);
    }
}
