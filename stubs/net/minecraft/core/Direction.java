// Stand-in for the host: net.minecraft.core.Direction, the six block faces with axes, turns and yaw.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public enum Direction implements StringRepresentable {
    DOWN("down", 1, -1, Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
    UP("up", 0, -1, Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
    NORTH("north", 3, 2, Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
    SOUTH("south", 2, 0, Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
    WEST("west", 5, 1, Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
    EAST("east", 4, 3, Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

    private final String name;
    private final int opposite;
    private final int data2d;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i normal;

    Direction(String name, int opposite, int data2d, Axis axis, AxisDirection axisDirection, int x, int y, int z) {
        this.name = name;
        this.opposite = opposite;
        this.data2d = data2d;
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.normal = new Vec3i(x, y, z);
    }

    @Override public String m_7912_() { return name; }

    public int m_122411_() { return ordinal(); }

    public int m_122416_() { return data2d; }

    public Axis m_122434_() { return axis; }

    public AxisDirection m_122421_() { return axisDirection; }

    public Vec3i m_122436_() { return normal; }

    public int m_122429_() { return normal.m_123341_(); }

    public int m_122430_() { return normal.m_123342_(); }

    public int m_122431_() { return normal.m_123343_(); }

    public Direction m_122424_() { return values()[opposite]; }

    /** Turned clockwise seen from above (horizontal faces only). */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction m_122428_() { return m_122427_().m_122424_(); }

    public float m_122435_() { return (float) ((data2d & 3) * 90); }

    public static Direction m_122407_(int data2d) {
        for (Direction d : Plane.HORIZONTAL.faces) if (d.data2d == (Math.abs(data2d) % 4)) return d;
        return SOUTH;
    }

    public static Direction m_122376_(int index) { return values()[Math.abs(index % 6)]; }

    public static Direction m_122364_(double yaw) { return m_122407_(Mth.m_14107_(yaw / 90.0 + 0.5) & 3); }

    public static Direction m_122402_(String name) {
        if (name == null) return null;
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    /** The face whose normal points most along (x, y, z). */
    public static Direction m_122372_(float x, float y, float z) {
        Direction best = NORTH;
        float most = Float.MIN_VALUE;
        for (Direction d : values()) {
            float dot = x * d.m_122429_() + y * d.m_122430_() + z * d.m_122431_();
            if (dot > most) {
                most = dot;
                best = d;
            }
        }
        return best;
    }

    @Override public String toString() { return name; }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        public boolean m_122478_() { return this == Y; }

        public double m_6150_(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }

        @Override public String m_7912_() { return name; }

        @Override public boolean test(Direction d) { return d != null && d.m_122434_() == this; }

        @Override public String toString() { return name; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) { this.step = step; }

    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);

        private final Direction[] faces;

        Plane(Direction... faces) { this.faces = faces; }

        @Override public boolean test(Direction d) { return d != null && Arrays.asList(faces).contains(d); }

        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }
}
