/*
 * Finds where a chosen guide target lies in the loaded client world around the player, pins that
 * spot with CourseTarget.pin and announces it, or posts the target's where-hint when nothing is
 * found. Islanders and other entities are matched inside a box around the player and the nearest
 * one wins. Named blocks are found by a column-by-column scan that prefers the horizontally
 * nearest column. Crate chests are found through text displays that sit one block above a
 * chest-like block, and water is found by stepping out in square rings.
 */
package com.velvarix.client;

import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.location.KindSheep;
import com.velvarix.registry.FCBlocks;

import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * What "take me to" can aim at. Each aim is found here, in the loaded world
 * around the player.
 */
@OnlyIn(Dist.CLIENT)
public final class GuideTargets
{
    /**
     * Half-width of the search in blocks. The entity box grows by this much on every side, and the
     * block scan covers 193 by 193 columns.
     */
    private static final int REACH = 96;

    /**
     * Each id builds two message keys. For example, ROD_BENCH gives
     * "guide.velvarix.target.rod_bench" for its label and "guide.velvarix.target.rod_bench.where"
     * for its hint.
     */
    public enum Target
    {
        NETMAKER("netmaker"), COOK("cook"),
        QUARTERMASTER("quartermaster"), KEEPER("keeper"),
        SHIPYARD("shipyard"), ALTAR("altar"), ROD_BENCH("rod_bench"),
        ISLAND_CORE("island_core"), HELM("helm"),
        CRATES("crates"), SHEEP("sheep"), WATER("water"),
        CAMPFIRE("campfire");

        public final String id;
        Target(String id) { this.id = id; }

        public MutableComponent label() { return Component.m_237115_("guide.velvarix.target." + id); }
        public MutableComponent whereHint() { return Component.m_237115_("guide.velvarix.target." + id + ".where"); }
    }

    private GuideTargets() {}

    /** Aim the pin and name the way. False if there is nothing to aim at nearby. */
    public static boolean lead(Target target)
    {
        Minecraft mc = Minecraft.m_91087_();
        // With no player or no level it returns false and shows no hint at all.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return false;

        // Every finder returns null when it has no match. That null is the one signal the code
        // below uses to choose between the hint and the pin.
        Vec3 at = switch (target)
        {
            case NETMAKER -> islander(mc, IslanderEntity.Role.NETMAKER);
            case COOK -> islander(mc, IslanderEntity.Role.COOK);
            case QUARTERMASTER -> islander(mc, IslanderEntity.Role.QUARTERMASTER);
            case KEEPER -> islander(mc, IslanderEntity.Role.KEEPER);
            case SHIPYARD -> block(mc, s -> s.m_60713_(FCBlocks.SHIPYARD.get()));
            case ALTAR -> block(mc, s -> s.m_60713_(FCBlocks.ALTAR.get()));
            case ROD_BENCH -> block(mc, s -> s.m_60713_(FCBlocks.ROD_BENCH.get()));
            case ISLAND_CORE -> block(mc, s -> s.m_60713_(FCBlocks.ISLAND_CORE.get()));
            case HELM -> block(mc, s -> s.m_60713_(FCBlocks.HELM.get()));
            case CRATES -> crateChest(mc);
            case SHEEP -> entity(mc, KindSheep::isKind);
            case WATER -> water(mc);
            case CAMPFIRE -> block(mc, s -> s.m_60713_(Blocks.f_50683_)
                || s.m_60713_(Blocks.f_50619_) || s.m_60713_(Blocks.f_50094_));
        };
        if (at == null)
        {
            // The hint is shown in gold and the pin is left untouched.
            mc.f_91074_.m_5661_(target.whereHint().m_130940_(ChatFormatting.GOLD), false);
            return false;
        }

        // The pin is set before the "leading" message is sent, and that message is posted with the
        // flag set to true, unlike the hint.
        CourseTarget.pin(target.label(), at);
        mc.f_91074_.m_5661_(Component.m_237110_("guide.velvarix.target.leading",
            target.label()).m_130940_(ChatFormatting.AQUA), true);
        return true;
    }

    private static Vec3 islander(Minecraft mc, IslanderEntity.Role role)
    {
        return entity(mc, e -> e instanceof IslanderEntity is && is.role() == role);
    }

    private static Vec3 entity(Minecraft mc, Predicate<Entity> which)
    {
        // The player is excluded from the query. Distances are compared squared, and on a tie the
        // first entity found is kept.
        AABB box = mc.f_91074_.m_20191_().m_82400_(REACH);
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : mc.f_91073_.m_6249_(mc.f_91074_, box, which))
        {
            double d = e.m_20280_(mc.f_91074_);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best == null ? null : best.m_20182_();
    }

    /**
     * The nearest crate-chest — a chest-like block with a text display floating
     * just above it.
     */
    private static Vec3 crateChest(Minecraft mc)
    {
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        // This walks every entity the client level yields, so it is not limited by REACH.
        for (Entity e : mc.f_91073_.m_104735_())
        {
            if (!(e instanceof Display.TextDisplay sign)) continue;
            // The block checked is the one containing the point one block below the display.
            BlockPos under = BlockPos.m_274561_(sign.m_20185_(), sign.m_20186_() - 1.0, sign.m_20189_());
            BlockState state = mc.f_91073_.m_8055_(under);
            if (!state.m_60713_(Blocks.f_50087_) && !state.m_60713_(Blocks.f_50325_)
                && !state.m_60713_(Blocks.f_50265_)) continue;
            double d = sign.m_20280_(mc.f_91074_);
            // Distance is measured from the display, but the result is the centre of the block
            // under it.
            if (d < bestD) { bestD = d; best = Vec3.m_82512_(under); }
        }
        return best;
    }

    private static Vec3 block(Minecraft mc, Predicate<BlockState> which)
    {
        BlockPos origin = mc.f_91074_.m_20183_();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Nearest column wins; only loaded chunks are scanned, 24 blocks up and down.
        for (int dx = -REACH; dx <= REACH; dx++)
        for (int dz = -REACH; dz <= REACH; dz++)
        {
            int x = origin.m_123341_() + dx, z = origin.m_123343_() + dz;
            // Columns in chunks that are not loaded are skipped. The shift by 4 turns block
            // coordinates into chunk coordinates.
            if (!mc.f_91073_.m_7232_(x >> 4, z >> 4)) continue;
            double horizontal = dx * dx + dz * dz;
            // Only horizontal distance counts, and an equal distance does not replace the best.
            // For example, once a match is found at dx=3, dz=4 (distance 25), a later column at
            // dx=5, dz=0 (also 25) is never searched.
            if (horizontal >= bestD) continue;
            // The column is read from the bottom up. The lowest match within 24 blocks wins and
            // stops that column.
            for (int dy = -24; dy <= 24; dy++)
            {
                p.m_122178_(x, origin.m_123342_() + dy, z);
                if (which.test(mc.f_91073_.m_8055_(p)))
                {
                    bestD = horizontal;
                    // A copy is stored because p is reused for every later position.
                    best = p.m_7949_();
                    break;
                }
            }
        }
        return best == null ? null : Vec3.m_82512_(best);
    }

    private static Vec3 water(Minecraft mc)
    {
        BlockPos origin = mc.f_91074_.m_20183_();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Ring by ring, nearest first — the first patch of open water wins.
        for (int r = 4; r <= 64; r += 2)
        for (int dx = -r; dx <= r; dx += 2)
        for (int dz = -r; dz <= r; dz += 2)
        {
            // Each ring holds only its border points, sampled every second block. Within a ring
            // the dx-then-dz order picks the winner, so a corner at distance r√2 can beat an edge
            // point at distance r.
            if (Math.abs(dx) != r && Math.abs(dz) != r) continue;   // ring edge only
            // The scan runs from 8 below to 4 above the player, lowest first.
            for (int dy = -8; dy <= 4; dy++)
            {
                p.m_122178_(origin.m_123341_() + dx, origin.m_123342_() + dy, origin.m_123343_() + dz);
                if (!mc.f_91073_.m_6425_(p).m_192917_(Fluids.f_76193_)) continue;
                // The block above the water must hold no fluid, so the water has an open surface.
                if (!mc.f_91073_.m_6425_(p.m_7494_()).m_76178_()) continue;
                // Enough room to float in.
                boolean open = mc.f_91073_.m_6425_(p.m_122030_(2)).m_192917_(Fluids.f_76193_)
                    && mc.f_91073_.m_6425_(p.m_122025_(2)).m_192917_(Fluids.f_76193_);
                // Water must also be found two blocks to each side along one horizontal axis.
                if (open) return Vec3.m_82512_(p);
            }
        }
        return null;
    }
}
