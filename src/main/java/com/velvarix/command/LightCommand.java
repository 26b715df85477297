/*
 * Registers a command with two branches: one places full-strength light blocks on standable spots
 * across a circular grid around the command source, the other removes light blocks from a box of
 * the same radius. The placing branch walks grid columns spaced by step, loads each column's
 * chunk, then scans downward from 24 above to 24 below the source's height. It accepts floor spots
 * at least 4 blocks apart vertically and skips spots whose block light is already 9 or more. Both
 * branches report a count and return it as the command result.
 */
package com.velvarix.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * {@code /fc admin light} — расставляет источники света (Light Block, уровень 15) «по полу»: в каждой
 * колонке сетки сверху вниз ищутся воздушные блоки над блоком с коллизией, разнесённые по вертикали
 * минимум на 4 блока. Чанки колонок подгружаются. Повторный запуск пропускает уже освещённые точки.
 */
public final class LightCommand {

    /** Предел числа источников за прогон (проверяется между колонками). */
    private static final int MAX_LIGHTS = 6_000;

    /**
     * Vertical half-span of both scans, so each one covers 49 levels around the source's height.
     */
    private static final int UP_DOWN = 24;

    private LightCommand() {
    }

    /**
     * The bare form uses radius 64 and step 7; the argument types limit radius to 4..256 and step
     * to 3..16, and clear takes only a radius, defaulting to 64.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("light")
            .executes(ctx -> light(ctx, 64, 7))
            .then(Commands.m_82129_("radius", IntegerArgumentType.integer(4, 256))
                .executes(ctx -> light(ctx, IntegerArgumentType.getInteger(ctx, "radius"), 7))
                .then(Commands.m_82129_("step", IntegerArgumentType.integer(3, 16))
                    .executes(ctx -> light(ctx, IntegerArgumentType.getInteger(ctx, "radius"),
                        IntegerArgumentType.getInteger(ctx, "step")))))
            .then(Commands.m_82127_("clear")
                .executes(ctx -> clear(ctx, 64))
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(4, 256))
                    .executes(ctx -> clear(ctx, IntegerArgumentType.getInteger(ctx, "radius")))));
    }

    /** Воздух и блок над ним свободны, а под ними блок с коллизией. */
    private static boolean floorAt(ServerLevel level, BlockPos air) {
        BlockPos below = air.m_7495_();
        BlockState floor = level.m_8055_(below);
        return !floor.m_60812_(level, below).m_83281_()
            && level.m_8055_(air).m_60795_()
            && level.m_8055_(air.m_7494_()).m_60795_();
    }

    /**
     * The grid starts at -radius and advances by step, so it need not be symmetric: with radius 64
     * and step 7, dx runs -64, -57, … 62 (19 values).
     */
    private static int light(CommandContext<CommandSourceStack> ctx, int radius, int step) {
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.m_81372_();
        BlockPos centre = BlockPos.m_274446_(source.m_81371_());
        BlockState lamp = Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 15);

        int placed = 0;
        for (int dx = -radius; dx <= radius && placed < MAX_LIGHTS; dx += step) {
            for (int dz = -radius; dz <= radius && placed < MAX_LIGHTS; dz += step) {
                // Keeps the grid within a circle; for example dx=-64, dz=-57 gives 4096+3249 >
                // 4096 and is skipped.
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                int x = centre.m_123341_() + dx;
                int z = centre.m_123343_() + dz;
                // Подгружаем чанк колонки (сдвиг >> 4 округляет вниз и для отрицательных координат).
                level.m_6325_(x >> 4, z >> 4);
                // MAX_VALUE guarantees the first floor is accepted; the long cast keeps MAX_VALUE
                // - y from overflowing when y is negative. After a floor at y=70, y=67 is rejected
                // (gap 3) and y=66 accepted.
                int lastFloor = Integer.MAX_VALUE;
                for (int y = centre.m_123342_() + UP_DOWN; y >= centre.m_123342_() - UP_DOWN; y--) {
                    BlockPos air = new BlockPos(x, y, z);
                    if (!floorAt(level, air) || (long) lastFloor - y < 4) {
                        continue;
                    }
                    lastFloor = y;
                    // The lamp goes into the second free block, one above the floor-level air.
                    BlockPos at = level.m_8055_(air.m_7494_()).m_60795_() ? air.m_7494_() : air;
                    if (level.m_45517_(LightLayer.BLOCK, at) >= 9) {
                        continue; // уже светло (повторный запуск)
                    }
                    // Flags 3 update neighbours and send the change to clients.
                    level.m_7731_(at, lamp, 3);
                    placed++;
                }
            }
        }
        // Copied into an effectively final local so the message lambda can capture it.
        int done = placed;
        source.m_288197_(() -> Component.m_237113_("Поставлено источников света: " + done
            + " (радиус " + radius + ", шаг " + step + "). Убрать: /fc admin light clear " + radius), true);
        return placed;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx, int radius) {
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.m_81372_();
        BlockPos centre = BlockPos.m_274446_(source.m_81371_());

        int removed = 0;
        // Scans the full square box, not the circle, so for radius 64 it checks 129×129×49 =
        // 815,409 positions.
        for (BlockPos pos : BlockPos.m_121940_(centre.m_7918_(-radius, -UP_DOWN, -radius), centre.m_7918_(radius, UP_DOWN, radius))) {
            if (level.m_8055_(pos).m_60713_(Blocks.f_152480_)) {
                // The replacement block is chosen by a boolean property of the lamp's state.
                level.m_7731_(pos, level.m_8055_(pos).m_61143_(LightBlock.f_153658_)
                    ? Blocks.f_49990_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
                removed++;
            }
        }
        int done = removed;
        source.m_288197_(() -> Component.m_237113_("Убрано источников света: " + done), true);
        return removed;
    }
}
