package com.velvarix.block;

import com.velvarix.TestServer;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
    private static final AtomicInteger NEXT = new AtomicInteger();

    private Spots() {
    }

    /** A stone floor block in a patch of the level nobody else uses; the block above it is free. */
    public static BlockPos floor(ServerLevel level) {
        BlockPos at = new BlockPos(4000 + 64 * NEXT.incrementAndGet(), 80, 4000);
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) level.m_46597_(at.m_7918_(dx, 0, dz), Blocks.f_50069_.m_49966_());
        }
        return at;
    }

    /** The player, moved into the level and standing on the block above {@code floor}. */
    public static ServerPlayer standOn(String name, ServerLevel level, BlockPos floor) {
        ServerPlayer p = TestServer.player(name);
        p.m_8999_(level, floor.m_123341_() + 0.5, floor.m_123342_() + 1, floor.m_123343_() + 0.5, 0f, 0f);
        return p;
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
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), face, pos, false);
        return p.f_8941_.m_7179_(p, p.m_9236_(), p.m_21205_(), InteractionHand.MAIN_HAND, hit);
    }

    /** A right-click in the air with the main hand. */
    public static InteractionResult useItem(ServerPlayer p) {
        return p.f_8941_.m_6261_(p, p.m_9236_(), p.m_21205_(), InteractionHand.MAIN_HAND);
    }
}
