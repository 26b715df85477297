package com.velvarix.saga;

import com.velvarix.location.ZoneStyle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Small landmark structures, built from a zone style's blocks. */
final class Landmarks {
    private Landmarks() {}

    /**
     * Builds the landmark for the spot's kind on the block above the spot, so the spot itself is
     * the ground it stands on.
     */
    static void build(ServerLevel level, ZoneStyle style, Exploration.Spot spot, int tier) {
        BlockPos ground = spot.pos();
        // Looks up the chunk holding the spot before anything is placed there.
        level.m_46865_(ground);
        BlockPos base = ground.m_7494_();
        switch (spot.kind()) {
            case LOOKOUT -> lookout(level, style, base, tier);
            case WRECK -> wreck(level, style, base, tier);
            case CAMP -> camp(level, style, base, tier);
        }
    }

    /**
     * Places a block only where there is air or a replaceable block, so landmarks never overwrite
     * terrain or other builds. Flag 3 updates neighbours and sends the change to clients.
     */
    private static void put(ServerLevel level, BlockPos pos, BlockState state) {
        BlockState here = level.m_8055_(pos);
        if (here.m_60795_() || here.m_247087_()) {
            level.m_7731_(pos, state, 3);
        }
    }

    /** The preferred block when it renders as a full solid block, else the style's dais block. */
    private static BlockState full(ServerLevel level, ZoneStyle style, BlockState prefer) {
        // Checked at the origin rather than where the block goes, since only the block's own shape
        // matters here.
        return prefer.m_60838_(level, BlockPos.f_121853_) ? prefer : style.dais().m_49966_();
    }

    /**
     * Blocks other than lanterns are returned unchanged, because they have no hanging property to
     * set.
     */
    private static BlockState lantern(ZoneStyle style, boolean hanging) {
        BlockState l = style.lantern().m_49966_();
        return l.m_60734_() instanceof LanternBlock
                ? l.m_61124_(LanternBlock.f_153459_, hanging) : l;
    }

    /**
     * A tower: four posts under a railed deck, a ladder, and a mast topped with a lantern.
     * Higher tiers stand taller; from tier 3 one more block stands on the deck.
     */
    private static void lookout(ServerLevel level, ZoneStyle style, BlockPos base, int tier) {
        BlockState post = style.post().m_49966_();
        BlockState deck = full(level, style, style.deck().m_49966_());
        BlockState rail = style.rail().m_49966_();
        // Tier 0 gives a deck at height 4; tier 5 raises it to 9.
        int h = 4 + tier;
        // The posts stand one block in from each corner of the 5 by 5 deck.
        for (int[] c : new int[][] {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}}) {
            for (int y = 0; y < h; y++) {
                put(level, base.m_7918_(c[0], y, c[1]), post);
            }
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                put(level, base.m_7918_(dx, h, dz), deck);
                // The rail runs only along the outer ring of the deck.
                if (Math.abs(dx) == 2 || Math.abs(dz) == 2) {
                    put(level, base.m_7918_(dx, h + 1, dz), rail);
                }
            }
        }
        // a ladder up one side, with the rail opened above it
        for (int y = 0; y < h; y++) {
            // The ladder sits in the deck's edge column at z = -2, facing north.
            put(level, base.m_7918_(0, y, -2),
                    Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.NORTH));
        }
        // Set directly rather than through put, because the rail block there is no longer
        // replaceable and put would leave it in place.
        level.m_7731_(base.m_7918_(0, h + 1, -2), Blocks.f_50016_.m_49966_(), 3);
        // a mast topped with a lantern
        for (int y = 1; y <= 2 + tier / 2; y++) {
            put(level, base.m_7918_(0, h + y, 0), post);
        }
        // Placed one above the mast's top: at tier 3 the mast spans h+1 to h+3 and the lantern
        // sits at h+4.
        put(level, base.m_7918_(0, h + 3 + tier / 2, 0), lantern(style, false));
        // tier 3 and up: one more block on the deck
        if (tier >= 3) {
            // Set at (1, 1) on the deck, inside the rail ring, so it is not blocked by the rail.
            put(level, base.m_7918_(1, h + 1, 1), Blocks.f_50680_.m_49966_());
        }
    }

    /**
     * A beached wreck: a half-buried hull with a broken mast and some cargo.
     * Higher tiers make the hull and the mast longer and add one more find.
     */
    private static void wreck(ServerLevel level, ZoneStyle style, BlockPos base, int tier) {
        BlockState hull = full(level, style, style.deck().m_49966_());
        BlockState post = style.post().m_49966_();
        // Tier 2 gives len 7, so i runs from -3 to 3; odd lengths keep the hull centred.
        int len = 5 + tier;
        for (int i = -len / 2; i <= len / 2; i++) {
            // The end columns get a one-block keel and the others are three wide, which tapers the
            // hull at bow and stern.
            int w = Math.abs(i) >= len / 2 ? 0 : 1;
            for (int s = -w; s <= w; s++) {
                put(level, base.m_7918_(i, -1, s), hull); // half-buried keel
            }
            // Ribs sit just outside the keel's width, so they close in to z = ±1 at the tapered
            // ends.
            put(level, base.m_7918_(i, 0, -w - 1), hull); // hull ribs either side
            put(level, base.m_7918_(i, 0, w + 1), hull);
        }
        // a broken mast with a rail block at its top
        for (int y = 0; y < 2 + tier; y++) {
            put(level, base.m_7918_(0, y, 0), post);
        }
        // Offset one block sideways from the mast's top to look snapped.
        put(level, base.m_7918_(0, 2 + tier, 1), style.rail().m_49966_());
        // cargo beyond either end of the hull
        put(level, base.m_7918_(len / 2 + 1, 0, 1), Blocks.f_50618_.m_49966_());
        put(level, base.m_7918_(len / 2 + 1, 0, -1), Blocks.f_50618_.m_49966_());
        put(level, base.m_7918_(-len / 2 - 1, 0, 0), Blocks.f_50184_.m_49966_());
        // tier 2 and up: one more find beside the mast
        if (tier >= 2) {
            put(level, base.m_7918_(1, 0, 0), Blocks.f_271197_.m_49966_());
        }
    }

    /**
     * A camp: four posts under a flat roof, an unlit campfire with a lantern hung above it,
     * two pillar blocks beside it and a block at the edge. Higher tiers widen the roof and add more.
     */
    private static void camp(ServerLevel level, ZoneStyle style, BlockPos base, int tier) {
        BlockState post = style.post().m_49966_();
        BlockState roof = style.daisTrim().m_49966_();
        // Tiers 3 and up widen the roof from 5 by 5 to 7 by 7.
        int r = tier >= 3 ? 3 : 2;
        for (int[] c : new int[][] {{-r, -r}, {-r, r}, {r, -r}, {r, r}}) {
            for (int y = 0; y < 3; y++) {
                put(level, base.m_7918_(c[0], y, c[1]), post);
            }
        }
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                put(level, base.m_7918_(dx, 3, dz), roof);
            }
        }
        // Unlit on purpose.
        put(level, base, Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false));
        // Hangs from the roof, which sits at y 3.
        put(level, base.m_7918_(0, 2, 0), lantern(style, true));
        put(level, base.m_7918_(-2, 0, 0), Blocks.f_50005_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z));
        put(level, base.m_7918_(2, 0, 0), Blocks.f_50005_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z));
        // Uses r so the edge block follows the roof when it widens.
        put(level, base.m_7918_(0, 0, r), Blocks.f_50618_.m_49966_());
        // higher tiers add more blocks at the edge
        if (tier >= 2) {
            put(level, base.m_7918_(1, 0, r), Blocks.f_50091_.m_49966_());
        }
        if (tier >= 4) {
            put(level, base.m_7918_(-1, 0, r), Blocks.f_50619_.m_49966_());
        }
    }
}
