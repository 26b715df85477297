// Stand-in for the host: net.minecraft.world.phys.shapes.VoxelShape, a block shape as a union of boxes (0..1 block units).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

import java.util.List;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean m_83281_() { return boxes.isEmpty(); }

    public List<AABB> m_83299_() { return boxes; }

    /** The box around all parts. */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB all = boxes.get(0);
        for (AABB b : boxes) all = all.m_82367_(b);
        return all;
    }

    /** The highest coordinate on the axis (negative infinity when empty). */
    public double m_83297_(net.minecraft.core.Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) max = Math.max(max, axis.m_6150_(b.f_82291_, b.f_82292_, b.f_82293_));
        return max;
    }

    /**
     * The shape comes back unchanged, while vanilla builds a new shape with its boxes merged.
     */
    public VoxelShape m_83296_() { return this; }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
