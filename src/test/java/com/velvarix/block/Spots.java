package com.velvarix.block;

import com.velvarix.TestServer;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Test helper of T3: a free patch of ground per test and the player's clicks as the host makes them. */
public final class Spots {
    /**
     * Shared by every test in the JVM. It is atomic so that two callers never get the same patch.
     */
    private static final AtomicInteger NEXT = new AtomicInteger();

    private Spots() {
    }

    /** A stone floor block in a patch of the level nobody else uses; the block above it is free. */
    public static BlockPos floor(ServerLevel level) {
        // Patches step 64 blocks east: the first call gives x = 4064, the second 4128. A 7-wide
        // floor leaves 57 blocks between neighbouring patches. y = 80 and z = 4000 never change.
        return floor(level, new BlockPos(4000 + 64 * NEXT.incrementAndGet(), 80, 4000));
    }

    /** A 7 by 7 stone floor centred on {@code at}. */
    public static BlockPos floor(ServerLevel level, BlockPos at) {
        // dx and dz each run -3..3, seven values, so 49 blocks are set, all at the height of at.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) level.m_46597_(at.m_7918_(dx, 0, dz), Blocks.f_50069_.m_49966_());
        }
        return at;
    }

    /**
     * Insertion-ordered and free of duplicates, so a name asked for twice is logged out once.
     */
    private static final java.util.Set<String> MINE = new java.util.LinkedHashSet<>();

    /** The player of that name, logged in if needed; {@link #leave} logs it out again. */
    public static ServerPlayer player(String name) {
        // Recorded before the login, so leave also covers a name whose login did not finish; the
        // lookup there then finds no player and skips it.
        MINE.add(name);
        return TestServer.player(name);
    }

    /**
     * Only players passed here lose operator status in leave; status given any other way stays.
     */
    private static final java.util.Set<ServerPlayer> OPS = new java.util.HashSet<>();

    /** Makes the player an operator (permission level 4) until {@link #leave}. */
    public static void op(ServerPlayer p) {
        TestServer.server().m_6846_().m_5749_(p.m_36316_());
        OPS.add(p);
    }

    /**
     * Kept in the order given; leave walks it backwards.
     */
    private static final java.util.List<Runnable> UNDO = new java.util.ArrayList<>();

    /** Something to undo in the shared world (a mob spawned, a block set) when the test {@link #leave}s. */
    public static void undo(Runnable action) {
        UNDO.add(action);
    }

    /**
     * Undoes what was handed to {@link #undo}, newest first, and logs out the players taken through
     * {@link #player}, as a disconnect does: the server holds 15 players without a pass
     * (FishPass.guardSlots), so a test run must not keep them all.
     */
    public static void leave() {
        // Newest first: undo(a) then undo(b) runs b, then a. If an action throws, the clear, the
        // de-opping and the logouts below do not run, and every action stays queued for the next
        // leave.
        for (int i = UNDO.size() - 1; i >= 0; i--) UNDO.get(i).run();
        UNDO.clear();
        // Taken off while the players are still logged in, before the disconnects below.
        for (ServerPlayer p : OPS) TestServer.server().m_6846_().m_5750_(p.m_36316_());
        OPS.clear();
        for (String name : MINE) {
            // Looked up by name, so the player object the server holds now is reached even after a
            // respawn replaced the one handed out. Null means the player is already gone.
            ServerPlayer p = TestServer.server().m_6846_().m_11255_(name);
            if (p != null) p.f_8906_.m_9942_(net.minecraft.network.chat.Component.m_237113_("test done"));
        }
        MINE.clear();
    }

    /** A tidespawn added dx blocks east of the player, discarded again when the test {@link #leave}s. */
    public static com.velvarix.entity.tide.TidespawnEntity tidespawn(ServerPlayer p, double dx) {
        // Spawned in the player's current level.
        var mob = com.velvarix.registry.FCEntities.TIDESPAWN.get().m_20615_(p.m_9236_());
        // Only x is offset; y and z are the player's own.
        mob.m_6034_(p.m_20185_() + dx, p.m_20186_(), p.m_20189_());
        p.m_9236_().m_7967_(mob);
        // Queued with the other undo actions, so it is discarded in reverse order with them.
        undo(mob::m_146870_);
        return mob;
    }

    /** The player, moved into the level and standing on the block above {@code floor}. */
    public static ServerPlayer standOn(String name, ServerLevel level, BlockPos floor) {
        ServerPlayer p = player(name);
        // The +0.5 offsets centre the player on the block; +1 puts the feet on top of the floor.
        p.m_8999_(level, floor.m_123341_() + 0.5, floor.m_123342_() + 1, floor.m_123343_() + 0.5, 0f, 0f);
        return p;
    }

    /**
     * Sends the player to its island (laid on first use) and lets SafeLanding's check ten ticks
     * later pass, so the test may move the player about afterwards.
     */
    public static ServerLevel home(ServerPlayer p) {
        com.velvarix.island.IslandManager.teleportHome(p);
        // Eleven ticks, one past the ten-tick check, so the check has run before the test moves
        // the player.
        TestServer.tick(11);
        // Read after the ticks: the level the player stands in once sent home.
        return p.m_284548_();
    }

    public static ServerLevel level(ResourceKey<Level> key) {
        return TestServer.server().m_129880_(key);
    }

    public static ServerLevel overworld() {
        return TestServer.server().m_129783_();
    }

    public static void hold(ServerPlayer p, ItemStack stack) {
        p.m_21008_(InteractionHand.MAIN_HAND, stack);
    }

    /** A right-click on the top of the block at pos with the main hand, as the host's game mode runs it. */
    public static InteractionResult use(ServerPlayer p, BlockPos pos) {
        return use(p, pos, Direction.UP);
    }

    public static InteractionResult use(ServerPlayer p, BlockPos pos, Direction face) {
        // The hit vector is the block's centre, on the given face.
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), face, pos, false);
        return p.f_8941_.m_7179_(p, p.m_9236_(), p.m_21205_(), InteractionHand.MAIN_HAND, hit);
    }

    /** A left click on the top of the block at pos: the start of a hit, as the host's game mode runs it. */
    public static void hit(ServerPlayer p, BlockPos pos) {
        p.f_8941_.m_214168_(pos, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, Direction.UP, p.m_9236_().m_151558_(), 0);
    }

    /** A hit held on the block at pos until it breaks, as the host's game mode runs it. */
    public static void mine(ServerPlayer p, BlockPos pos) {
        hit(p, pos);
        // START and STOP are sent back to back with no tick between them.
        p.f_8941_.m_214168_(pos, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, Direction.UP, p.m_9236_().m_151558_(), 0);
    }

    /** Runs the action and returns what was printed meanwhile (the `[name] text` lines players were sent). */
    public static String printed(Runnable action) {
        // Reached before System.out is swapped, so anything this call prints is not part of the
        // result.
        TestServer.server();
        java.io.PrintStream before = System.out;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A tee: every byte still reaches the old stream and is also kept. Autoflush is on, and
        // UTF-8 is used both here and when decoding, so non-ASCII text comes back unchanged.
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                before.write(b);
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                before.write(b, off, len);
                out.write(b, off, len);
            }
        }, true, java.nio.charset.StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restored even when the action throws; in that case the exception propagates and
            // nothing is returned.
            System.setOut(before);
        }
        return out.toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** A right-click in the air with the main hand. */
    public static InteractionResult useItem(ServerPlayer p) {
        return p.f_8941_.m_6261_(p, p.m_9236_(), p.m_21205_(), InteractionHand.MAIN_HAND);
    }
}
