/*
 * Turns ice blocks into water to open holes, all through the static cut, which the block-use
 * override calls and which other code can call with an optional player. cut first steps from a
 * snow block down to the ice under it and rejects anything that is not ice. Block edits happen
 * only on the branch where level.m_5776_() is false: one cell is cut, or five in a plus shape when
 * the player passes m_6144_, and waterBelow and seasonal are checked for each cell. Each opened
 * cell, and each ice block between it and the water, is reported to SeasonalWorld.cut. One sound
 * pair, particle burst, message and HOLES stat then follow per use.
 */
package com.velvarix.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class IceAugerItem extends Item implements Essential {
    public IceAugerItem(Properties p) {
        super(p);
    }

    @Override
    public boolean m_6777_(BlockState state, Level level, BlockPos pos, Player player) {
        // Returns false for any state in the tag BlockTags.f_13047_ and for Blocks.f_50449_, one
        // of the two ice types that seasonal accepts; every other state gives true.
        return !state.m_204336_(BlockTags.f_13047_) && !state.m_60713_(Blocks.f_50449_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        return cut(ctx.m_43725_(), ctx.m_8083_(), ctx.m_43723_());
    }

    /**
     * The player may be null. Then no messages are sent, the hole is never wide and no stat is
     * counted, but blocks still change.
     */
    public static InteractionResult cut(Level level, BlockPos pos, @Nullable Player player) {
        BlockState state = level.m_8055_(pos);
        // If they right-clicked the snow above the ice, use the ice underneath.
        if (state.m_60713_(Blocks.f_50125_) && isIce(level.m_8055_(pos.m_7495_()))) {
            // pos moves down one block, so the sound, the particles and the centre of a wide hole
            // all use the ice block rather than the snow.
            pos = pos.m_7495_();
            state = level.m_8055_(pos);
        }
        if (!isIce(state)) {
            // The warning is sent only where m_5776_ is false, the same branch that later edits
            // blocks.
            if (!level.m_5776_() && player != null) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.velvarix.auger_needs_ice")
                        .m_130940_(net.minecraft.ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }
        // When m_5776_ is true the method stops here with SUCCESS after only the ice check, so on
        // that branch no blocks change and no holes are counted.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        boolean wide = player != null && player.m_6144_(); // sneak = wider hole
        int holes = 0;
        // A range of 0 visits only pos, and a range of 1 walks the 3 by 3 square around it.
        int range = wide ? 1 : 0;
        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) {
                // The corners are the only cells where |dx| + |dz| is 2, so a wide cut tries 9 − 4
                // = 5 cells: the centre and its four side neighbours.
                if (wide && Math.abs(dx) + Math.abs(dz) == 2) {
                    continue; // a plus-shaped hole is plenty
                }
                BlockPos p = pos.m_7918_(dx, 0, dz);
                BlockState s = level.m_8055_(p);
                // Cells that are not ice are skipped one by one, so a wide cut at an edge can
                // still open the centre and only some of its sides.
                if (!isIce(s)) {
                    continue;
                }
                // The value is -1 when no water turned up; otherwise it is the depth of the first
                // block that passed the water test.
                int down = waterBelow(level, p);
                // Permanent ice only melts over real water; seasonal ice cuts anywhere.
                if (!seasonal(s) && down < 0) {
                    continue;
                }
                level.m_46597_(p, Blocks.f_49990_.m_49966_());
                // Fills the ice between p and the water and stops before depth down, since that
                // block already holds the water. Example: ice at p and p−1 with water at p−2 gives
                // down 2, so p and p−1 become water. For seasonal ice with down −1 the loop does
                // not run, and only p changes.
                for (int d = 1; d < down; d++) {
                    level.m_46597_(p.m_6625_(d), Blocks.f_49990_.m_49966_());
                    com.velvarix.weather.SeasonalWorld.cut(p.m_6625_(d));
                }
                // Snow piled on top goes too.
                if (level.m_8055_(p.m_7494_()).m_60713_(Blocks.f_50125_)) {
                    level.m_46597_(p.m_7494_(), Blocks.f_50016_.m_49966_());
                }
                // Tell the seasonal world about the new hole.
                com.velvarix.weather.SeasonalWorld.cut(p);
                // holes counts cells opened, not blocks changed, so the example above still adds
                // only 1.
                holes++;
            }
        }
        // This is reached only where m_5776_ is false, so unlike the first warning it needs no
        // side check. It fires when every tried cell was skipped.
        if (holes == 0) {
            if (player != null) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.velvarix.auger_no_water")
                        .m_130940_(net.minecraft.ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }

        // The effects play once per use, centred on pos, however many cells were opened.
        level.m_5594_(null, pos, SoundEvents.f_11983_, SoundSource.BLOCKS, 0.9f, 0.7f);
        level.m_5594_(null, pos, SoundEvents.f_11998_, SoundSource.BLOCKS, 0.6f, 1.4f);
        if (level instanceof ServerLevel server) {
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50126_.m_49966_()),
                    pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5,
                    18, 0.35, 0.2, 0.35, 0.05);
        }
        if (player instanceof ServerPlayer sp) {
            sp.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.velvarix.hole_cut")
                    .m_130940_(net.minecraft.ChatFormatting.AQUA), true);
            // The HOLES stat rises by one per successful use, not per cell, and only for a
            // ServerPlayer.
            com.velvarix.server.db.Stats.increment(sp, com.velvarix.server.db.Stats.Key.HOLES);
        }
        return InteractionResult.CONSUME;
    }

    private static boolean seasonal(BlockState s) {
        return s.m_60713_(Blocks.f_50126_) || s.m_60713_(Blocks.f_50449_);
    }

    private static int waterBelow(Level level, BlockPos p) {
        // Looks at most six blocks down, and ice in between is passed over. Any other block that
        // fails the water test ends the search with -1, and six ice blocks in a row also give -1.
        for (int d = 1; d <= 6; d++) {
            BlockState below = level.m_8055_(p.m_6625_(d));
            if (!below.m_60819_().m_76178_()) {
                return d;
            }
            if (!isIce(below)) {
                return -1;
            }
        }
        return -1;
    }

    /** Ice the auger can drill through. */
    public static boolean isIce(BlockState s) {
        // The first two types are the ones seasonal accepts. The last two count as ice but can
        // only be cut when water lies below.
        return s.m_60713_(Blocks.f_50126_)
                || s.m_60713_(Blocks.f_50449_)
                || s.m_60713_(Blocks.f_50354_)
                || s.m_60713_(Blocks.f_50568_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<net.minecraft.network.chat.Component> tooltip, TooltipFlag flag) {
        // Both tooltip lines are fixed and do not depend on the stack.
        tooltip.add(net.minecraft.network.chat.Component.m_237115_("tooltip.velvarix.ice_auger").m_130940_(ChatFormatting.GRAY));
        tooltip.add(net.minecraft.network.chat.Component.m_237115_("tooltip.velvarix.ice_auger.wide").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
