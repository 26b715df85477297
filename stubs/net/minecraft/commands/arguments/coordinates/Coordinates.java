// Stand-in for the host: net.minecraft.commands.arguments.coordinates.Coordinates, three coordinates (absolute, ~relative or ^local) resolved against a source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Coordinates {
    public static final SimpleCommandExceptionType INCOMPLETE =
            new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));
    public static final SimpleCommandExceptionType MIXED = new SimpleCommandExceptionType(
            new LiteralMessage("Cannot mix world & local coordinates (everything must either use ^ or not)"));
    private static final SimpleCommandExceptionType EXPECTED_INT =
            new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));
    private static final SimpleCommandExceptionType EXPECTED_DOUBLE =
            new SimpleCommandExceptionType(new LiteralMessage("Expected double"));

    private final boolean local;
    private final boolean[] relative;
    private final double[] value;

    private Coordinates(boolean local, boolean[] relative, double[] value) {
        this.local = local;
        this.relative = relative;
        this.value = value;
    }

    /** Reads "x y z"; whole numbers only when integers is set (block positions), ~ and ^ allowed. */
    public static Coordinates parse(StringReader reader, boolean integers) throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean[] relative = new boolean[3];
        double[] value = new double[3];
        boolean local = reader.canRead() && reader.peek() == '^';
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw INCOMPLETE.createWithContext(reader);
                }
                reader.skip();
            }
            if (!reader.canRead()) {
                reader.setCursor(start);
                throw INCOMPLETE.createWithContext(reader);
            }
            char c = reader.peek();
            if ((c == '^') != local) throw MIXED.createWithContext(reader);
            if (c == '~' || c == '^') {
                relative[i] = true;
                reader.skip();
                if (reader.canRead() && reader.peek() != ' ') value[i] = reader.readDouble();
            } else {
                if (!reader.canRead() || !StringReader.isAllowedNumber(reader.peek())) {
                    throw (integers ? EXPECTED_INT : EXPECTED_DOUBLE).createWithContext(reader);
                }
                int at = reader.getCursor();
                value[i] = integers ? reader.readInt() : reader.readDouble();
                // a whole x or z names the middle of the block
                if (!integers && i != 1 && reader.getString().substring(at, reader.getCursor()).indexOf('.') < 0) value[i] += 0.5;
            }
        }
        return new Coordinates(local, relative, value);
    }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 base = source.m_81371_();
        if (!local) {
            return new Vec3(relative[0] ? base.f_82479_ + value[0] : value[0],
                    relative[1] ? base.f_82480_ + value[1] : value[1],
                    relative[2] ? base.f_82481_ + value[2] : value[2]);
        }
        Entity e = source.m_81373_();
        // View angles come from the source's entity, and are 0 when there is none; Minecraft's
        // local coordinates take them from the source's own rotation instead, which can differ
        // from the entity's, for example after execute rotated.
        double yaw = Math.toRadians(e == null ? 0 : e.m_146908_());
        double pitch = Math.toRadians(e == null ? 0 : e.m_146909_());
        // forward, up and left axes of the source's view
        double fx = -Math.sin(yaw) * Math.cos(pitch), fy = -Math.sin(pitch), fz = Math.cos(yaw) * Math.cos(pitch);
        double ux = -Math.sin(yaw) * Math.sin(pitch), uy = Math.cos(pitch), uz = Math.cos(yaw) * Math.sin(pitch);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double l = value[0], u = value[1], f = value[2];
        return new Vec3(base.f_82479_ + lx * l + ux * u + fx * f, base.f_82480_ + uy * u + fy * f,
                base.f_82481_ + lz * l + uz * u + fz * f);
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 at = getPosition(source);
        return BlockPos.m_274561_(at.f_82479_, at.f_82480_, at.f_82481_);
    }
}
