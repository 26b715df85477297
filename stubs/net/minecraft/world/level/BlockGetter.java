// Stand-in for the host: net.minecraft.world.level.BlockGetter, read access to blocks, with ray clipping.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    /** Walks the ray block by block and returns the first shape (or fluid) it hits. */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
        int endX = Mth.m_14107_(to.f_82479_), endY = Mth.m_14107_(to.f_82480_), endZ = Mth.m_14107_(to.f_82481_);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0, stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0, stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tMaxX = tDeltaX * (stepX > 0 ? 1.0 - (from.f_82479_ - x) : from.f_82479_ - x);
        double tMaxY = tDeltaY * (stepY > 0 ? 1.0 - (from.f_82480_ - y) : from.f_82480_ - y);
        double tMaxZ = tDeltaZ * (stepZ > 0 ? 1.0 - (from.f_82481_ - z) : from.f_82481_ - z);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The walk stops after 4096 blocks and reports a miss. Minecraft's walk has no such cap.
        for (int guard = 0; guard < 4096; guard++) {
            cursor.m_122178_(x, y, z);
            BlockHitResult hit = clipAt(context, from, to, cursor.m_7949_());
            if (hit != null) return hit;
            // The start block is tested even when from equals to. Minecraft returns a miss at once
            // in that case, without testing any block.
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                if (tMaxX > 1.0) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1.0) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Direction side = Direction.m_122372_((float) -dx, (float) -dy, (float) -dz);
        return BlockHitResult.m_82426_(to, side, BlockPos.m_274446_(to));
    }

    @Nullable
    private BlockHitResult clipAt(ClipContext context, Vec3 from, Vec3 to, BlockPos pos) {
        BlockState state = m_8055_(pos);
        BlockHitResult best = null;
        VoxelShape shape = context.m_45694_(state, this, pos);
        // Only the shape's bounding box is clipped, so a ray can hit the empty part of a shape
        // made of several boxes, such as stairs. Minecraft clips each box.
        if (!shape.m_83281_()) best = clipBox(shape.m_83215_(), from, to, pos);
        FluidState fluid = m_6425_(pos);
        if (context.fluidMode().m_45731_(fluid)) {
            float height = fluid.m_76155_(this, pos);
            BlockHitResult f = clipBox(new AABB(0, 0, 0, 1, height, 1), from, to, pos);
            if (f != null && (best == null || from.m_82557_(f.m_82450_()) < from.m_82557_(best.m_82450_()))) best = f;
        }
        return best;
    }

    @Nullable
    private static BlockHitResult clipBox(AABB box, Vec3 from, Vec3 to, BlockPos pos) {
        double[] min = {box.f_82288_ + pos.m_123341_(), box.f_82289_ + pos.m_123342_(), box.f_82290_ + pos.m_123343_()};
        double[] max = {box.f_82291_ + pos.m_123341_(), box.f_82292_ + pos.m_123342_(), box.f_82293_ + pos.m_123343_()};
        double[] o = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] d = {to.f_82479_ - o[0], to.f_82480_ - o[1], to.f_82481_ - o[2]};
        double tmin = 0.0, tmax = 1.0;
        int axis = -1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-9) {
                if (o[i] < min[i] || o[i] > max[i]) return null;
                continue;
            }
            double t1 = (min[i] - o[i]) / d[i], t2 = (max[i] - o[i]) / d[i];
            if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
            if (t1 > tmin) { tmin = t1; axis = i; }
            if (t2 < tmax) tmax = t2;
            if (tmin > tmax) return null;
        }
        Vec3 at = new Vec3(o[0] + d[0] * tmin, o[1] + d[1] * tmin, o[2] + d[2] * tmin);
        Direction face;
        if (axis == 0) face = d[0] > 0 ? Direction.WEST : Direction.EAST;
        else if (axis == 1) face = d[1] > 0 ? Direction.DOWN : Direction.UP;
        else if (axis == 2) face = d[2] > 0 ? Direction.NORTH : Direction.SOUTH;
        else return new BlockHitResult(at, Direction.m_122372_((float) -d[0], (float) -d[1], (float) -d[2]), pos, true);
        return new BlockHitResult(at, face, pos, false);
    }
}
