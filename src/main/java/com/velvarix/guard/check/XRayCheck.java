package com.velvarix.guard.check;

import com.velvarix.guard.PlayerRecord;
import com.velvarix.guard.ViolationTracker;

import java.util.Deque;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Detects X-ray / fullbright hacks via ore exposure ratio analysis.
 *
 * An X-ray client highlights valuable blocks, so the player mines them
 * at an unusually high rate.
 *
 * Two-layer detection:
 *   XRAY_RATIO   — valuable ores > ORE_RATIO of all blocks mined
 *   XRAY_PATTERN — recent ore blocks lie close to each other in sequence (vein-seeking)
 */
public final class XRayCheck {
    private XRayCheck() {}

    // ── Thresholds ────────────────────────────────────────────────────────────

    /** Minimum blocks mined before ratio check activates (avoids early noise). */
    private static final int    MIN_BLOCKS       = 150;
    /** Maximum ore ratio before suspicion. */
    private static final double ORE_RATIO        = 0.12;
    /** Minimum recent ore positions before the pattern check runs. */
    private static final int    DIRECT_DIG       = 6;

    private static final Set<Block> VALUABLE = Set.of(
        Blocks.f_50089_,           Blocks.f_152474_,
        Blocks.f_49995_,           Blocks.f_152467_,
        Blocks.f_50264_,           Blocks.f_152479_,
        Blocks.f_50059_,           Blocks.f_152472_,
        Blocks.f_50722_
    );

    // ── Entry point ───────────────────────────────────────────────────────────

    public static void onBlockBreak(ServerPlayer player, BlockPos pos,
                                     BlockState state, PlayerRecord r) {
        if (player.m_7500_() || player.m_5833_()) return;

        // Only the block type counts here, not its state, and the ore goes into the record before
        // either check reads it.
        boolean isValuable = VALUABLE.contains(state.m_60734_());
        r.recordBlockMined(isValuable, pos);

        // Evaluate ratio-based detection only after enough data
        if (r.totalBlocksMined >= MIN_BLOCKS) {
            checkRatio(player, r);
        }
        if (isValuable && r.recentOrePositions.size() >= DIRECT_DIG) {
            checkPattern(player, r);
        }
    }

    private static void checkRatio(ServerPlayer player, PlayerRecord r) {
        // totalBlocksMined is at least MIN_BLOCKS here, so the division never divides by zero.
        double ratio = (double) r.valuableOresMined / r.totalBlocksMined;
        if (ratio > ORE_RATIO) {
            ViolationTracker.add(player, "XRAY_RATIO", 10);
        }
    }

    private static void checkPattern(ServerPlayer player, PlayerRecord r) {
        Deque<BlockPos> positions = r.recentOrePositions;
        // The caller only calls this with DIRECT_DIG or more positions, so this guard only matters
        // if DIRECT_DIG is lowered below 4.
        if (positions.size() < 4) return;

        int aligned = 0;
        BlockPos prev = null;
        // Pairs are taken in the order the deque iterates, so only consecutive recorded ores are
        // compared.
        for (BlockPos p : positions) {
            if (prev != null) {
                // Manhattan distance ≤ 5 suggests vein path
                int dist = Math.abs(p.m_123341_() - prev.m_123341_())
                         + Math.abs(p.m_123342_() - prev.m_123342_())
                         + Math.abs(p.m_123343_() - prev.m_123343_());
                if (dist <= 5) aligned++;
            }
            prev = p;
        }

        // If all but at most one consecutive pair are tight vein paths → pattern detected
        if (aligned >= positions.size() - 2) {
            ViolationTracker.add(player, "XRAY_PATTERN", 8);
        }
    }
}
