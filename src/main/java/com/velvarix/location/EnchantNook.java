package com.velvarix.location;

import com.velvarix.VelvaRix;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.BlockState;

/** The harbour enchanting nook: an enchanting table ringed by bookshelves, with lecterns and a
 *  floating label, placed near the arrival point. Its spot and built flag are kept in the
 *  harbour state so it is built only once. */
public final class EnchantNook {

    public static final String SIGN_TAG = "velvarix_enchant_sign";

    /** Offset of the nook from the arrival point. */
    private static final int DX = -17, DZ = -5;
    /** Label height above the table. */
    private static final double SIGN_Y = 2.25D;
    /** When {@link #ensure} last ran; it runs at most once every five seconds. */
    private static long lastPass;

    private EnchantNook() {}

    /** Finds a spot for the nook if none is stored, builds it once, and keeps its label in place. */
    public static void ensure(ServerLevel sl) {
        long now = System.currentTimeMillis();
        // lastPass is a single static, so this throttle is shared by every level, and relocate
        // resets it to force a pass straight away.
        if (now - lastPass < 5000) return;
        lastPass = now;

        BlockPos arrival = SpawnZone.arrival(sl);
        // Nothing is found or built until SpawnFurnish reports that entities near the arrival are
        // ready.
        if (!SpawnFurnish.entitiesReady(sl, arrival)) return;
        HarbourState st = HarbourState.get(sl);
        BlockPos spot = st.enchantSpot();
        if (spot == null) {
            spot = standable(sl, arrival.m_7918_(DX, 0, DZ));
            // If no standable spot is found, nothing is stored, and the next pass searches again.
            if (spot == null) return;
            // The spot is saved before it is built, so a later pass reuses it instead of searching
            // again.
            st.setEnchantSpot(spot, false);   // not yet recorded as built
        }
        // The built flag is set only after build returns, so the nook is built once and is never
        // rebuilt after players change it.
        if (!st.enchantBuilt()) {
            build(sl, spot);
            st.setEnchantSpot(spot, true);
            VelvaRix.LOGGER.info("[VelvaRix] enchanting nook built at {}", spot.m_123344_());
        }

        // If the table is missing, labels are removed on every pass and the nook is left as it is.
        if (!sl.m_8055_(spot).m_60713_(Blocks.f_50201_)) {   // table gone: drop the label
            for (Display.TextDisplay s :
                    sl.m_143280_(EntityType.f_268607_, e -> e.m_19880_().contains(SIGN_TAG))) {
                s.m_146870_();   // a stale label would point at nothing
            }
            return;
        }
        sign(sl, spot);
    }

    /** Moves the nook: clears the old one and its labels, then builds at the new spot. */
    public static void relocate(ServerLevel sl, BlockPos at) {
        HarbourState st = HarbourState.get(sl);
        BlockPos old = st.enchantSpot();
        // clear only removes the nook's own block types, so other blocks around the old spot stay
        // in place.
        if (old != null) clear(sl, old);
        // Tagged labels of both entity kinds are removed everywhere in the level, not just near
        // the old spot.
        for (ArmorStand sign : sl.m_143280_(EntityType.f_20529_,
                s -> s.m_19880_().contains(SIGN_TAG))) {
            sign.m_146870_();
        }
        for (Display.TextDisplay sign : sl.m_143280_(EntityType.f_268607_,
                s -> s.m_19880_().contains(SIGN_TAG))) {
            sign.m_146870_();
        }
        // Saving the new spot as not built makes the ensure call below build it.
        st.setEnchantSpot(at, false);
        // Resetting the throttle stops the ensure call below from being skipped by a recent pass.
        lastPass = 0;
        ensure(sl);
    }

    /** Lays the floor, clears the space above it and places the shelves, fence canopy, table,
     *  lecterns and hanging lantern. */
    private static void build(ServerLevel level, BlockPos spot) {
        level.m_46865_(spot);   // make sure the chunk is loaded
        BlockPos floor = spot.m_7495_();
        BlockState shelf = Blocks.f_50078_.m_49966_();
        BlockState carpet = Blocks.f_50346_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        // Checkerboard floor with six blocks of air above it.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos nd = floor.m_7918_(dx, 0, dz);
                // Blocks whose dx+dz is even get the first block type and the rest get the second.
                // In Java, % keeps the sign, so odd negative sums give -1, which also counts as
                // odd.
                level.m_46597_(nd, (dx + dz) % 2 == 0
                        ? Blocks.f_152555_.m_49966_()
                        : Blocks.f_152559_.m_49966_());
                // Six blocks of air over the whole 5×5 floor clear room for the shelves, fence
                // frame and lantern placed next.
                for (int dy = 1; dy <= 6; dy++) level.m_46597_(nd.m_6630_(dy), air);
            }
        }
        // Two-high shelves round the edge, open in the middle of the south side.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Only the outer ring, where Chebyshev distance is 2, gets shelves; the middle
                // three on the +z side are skipped to leave the entrance.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != 2 || (dz == 2 && Math.abs(dx) <= 1)) continue;
                BlockPos at = spot.m_7918_(dx, 0, dz);
                level.m_46597_(at, shelf);
                level.m_46597_(at.m_7494_(), shelf);
            }
        }
        BlockState fence = Blocks.f_50483_.m_49966_();
        // Fence posts on the corners, each with a block set at the top.
        for (int dx = -2; dx <= 2; dx += 4) {
            for (int dz = -2; dz <= 2; dz += 4) {
                level.m_46597_(spot.m_7918_(dx, 2, dz), fence);
                level.m_46597_(spot.m_7918_(dx, 3, dz), fence);
                level.m_46597_(spot.m_7918_(dx, 5, dz), Blocks.f_50681_.m_49966_());
            }
        }
        // Fence frame overhead, crossed through the middle.
        for (int i = -2; i <= 2; i++) {
            level.m_46597_(spot.m_7918_(i, 4, -2), fence);
            level.m_46597_(spot.m_7918_(i, 4, 2), fence);
            level.m_46597_(spot.m_7918_(-2, 4, i), fence);
            level.m_46597_(spot.m_7918_(2, 4, i), fence);
            level.m_46597_(spot.m_7918_(i, 4, 0), fence);
            level.m_46597_(spot.m_7918_(0, 4, i), fence);
        }
        level.m_46597_(spot.m_7918_(0, 0, 2), carpet);
        level.m_46597_(spot.m_7918_(0, 0, 1), carpet);
        // The table goes in after the air fill so the fill cannot remove it; ensure checks for
        // this block at the spot.
        level.m_46597_(spot, Blocks.f_50201_.m_49966_());
        for (int dx = -1; dx <= 1; dx += 2) {
            level.m_46597_(spot.m_7918_(dx, 0, -1),
                    Blocks.f_50624_.m_49966_().m_61124_(LecternBlock.f_54465_, Direction.SOUTH));
            level.m_46597_(spot.m_7918_(dx, 0, 0), carpet);
        }
        level.m_46597_(spot.m_7918_(0, 0, -1), Blocks.f_50060_.m_49966_());
        BlockState hanging = Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, true);
        level.m_46597_(spot.m_7918_(0, 3, 0), Blocks.f_50184_.m_49966_());
        // The lantern is placed after the block above it so that it has something to hang from.
        level.m_46597_(spot.m_7918_(0, 2, 0), hanging);
    }

    /** Replaces the nook's blocks around {@code spot} with air. */
    private static void clear(ServerLevel level, BlockPos spot) {
        level.m_46865_(spot);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // This reaches dy=5, which covers the corner blocks at height 5 while staying
                // inside the six-block air fill.
                for (int dy = 0; dy <= 5; dy++) {
                    BlockPos at = spot.m_7918_(dx, dy, dz);
                    BlockState here = level.m_8055_(at);
                    if (here.m_60713_(Blocks.f_50078_) || here.m_60713_(Blocks.f_50201_)
                            || here.m_60713_(Blocks.f_50681_) || here.m_60713_(Blocks.f_50682_)
                            || here.m_60713_(Blocks.f_50483_) || here.m_60713_(Blocks.f_50184_)
                            || here.m_60713_(Blocks.f_50403_) || here.m_60713_(Blocks.f_50346_)
                            || here.m_60713_(Blocks.f_50624_) || here.m_60713_(Blocks.f_50060_)) {
                        level.m_46597_(at, Blocks.f_50016_.m_49966_());
                    }
                }
            }
        }
    }

    private static void sign(ServerLevel level, BlockPos spot) {
        // Remove any armor stands carrying the tag.
        for (ArmorStand old : level.m_143280_(EntityType.f_20529_,
                e -> e.m_19880_().contains(SIGN_TAG))) {
            old.m_146870_();
        }
        Display.TextDisplay sign = null;
        for (Display.TextDisplay s :
                level.m_143280_(EntityType.f_268607_, e -> e.m_19880_().contains(SIGN_TAG))) {
            // All but the first tagged label are removed, so a pass leaves at most one.
            if (sign == null) sign = s;
            else s.m_146870_();   // keep only one label
        }
        Component text = Component.m_237115_("enchant.velvarix.sign.title")
                .m_130940_(ChatFormatting.LIGHT_PURPLE)
                .m_130946_("\n")
                .m_7220_(Component.m_237115_("enchant.velvarix.sign.hint").m_130940_(ChatFormatting.AQUA));
        if (sign == null) {
            sign = Signboard.create(level, spot.m_123341_() + 0.5D, spot.m_123342_() + SIGN_Y,
                    spot.m_123343_() + 0.5D, text, 1, SIGN_TAG);
            // If no label was placed, a later ensure pass tries again.
            if (sign == null) return;   // not placed; a later pass tries again
        } else {
            Signboard.retext(sign, text);
        }
        // Keep the label centred above the table.
        sign.m_7678_(spot.m_123341_() + 0.5D, spot.m_123342_() + SIGN_Y,
                spot.m_123343_() + 0.5D, 0, 0);
    }

    /** Searching from 4 above to 6 below {@code near}, the first spot with two blocks of air over
     *  a solid floor that holds no fluid; null if there is none. */
    private static BlockPos standable(ServerLevel level, BlockPos near) {
        level.m_46865_(near);
        // The search runs from top to bottom, so the highest valid spot within the range is used.
        for (int dy = 4; dy >= -6; dy--) {
            BlockPos p = near.m_6630_(dy);
            if (!level.m_8055_(p).m_60795_() || !level.m_8055_(p.m_7494_()).m_60795_()) continue;
            BlockState floor = level.m_8055_(p.m_7495_());
            // The floor must be solid and hold no fluid; this rules out waterlogged blocks and
            // ones with an empty collision shape.
            if (!floor.m_60795_() && floor.m_60819_().m_76178_()
                    && !floor.m_60812_(level, p.m_7495_()).m_83281_()) return p;
        }
        return null;
    }
}
