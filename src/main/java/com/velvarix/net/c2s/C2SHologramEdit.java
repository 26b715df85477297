/*
 * Lets a client ask the server to add, update, delete, move or clear holograms in the shared
 * Holograms data. The factory methods fill only the fields each op needs, and encode and the
 * buffer constructor move them in the same order: op, id, a presence flag, then the board only
 * when the flag is set. On the server the handler checks permission level 2 and applies the op.
 * Only when the data changed does it broadcast, write the overworld's saved data and log the edit.
 */
package com.velvarix.net.c2s;

import com.velvarix.VelvaRix;
import com.velvarix.location.Hologram;
import com.velvarix.location.Holograms;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Board editing over the wire. The server checks the sender's
 * permission level itself before applying any edit.
 */
public class C2SHologramEdit {

    public enum Op { ADD, UPDATE, DELETE, MOVE_HERE, CLEAR }

    private static final int PERMISSION = 2;

    private final Op op;
    private final int id;
    private final Hologram board;

    private C2SHologramEdit(Op op, int id, Hologram board) {
        this.op = op;
        this.id = id;
        this.board = board;
    }

    /**
     * ADD carries no board and id 0; the server builds the new hologram from the sender's own
     * position.
     */
    public static C2SHologramEdit add() { return new C2SHologramEdit(Op.ADD, 0, null); }

    public static C2SHologramEdit update(Hologram board) {
        return new C2SHologramEdit(Op.UPDATE, board.id(), board);
    }

    public static C2SHologramEdit delete(int id) { return new C2SHologramEdit(Op.DELETE, id, null); }

    public static C2SHologramEdit moveHere(int id) {
        return new C2SHologramEdit(Op.MOVE_HERE, id, null);
    }

    public static C2SHologramEdit clear() { return new C2SHologramEdit(Op.CLEAR, 0, null); }

    public C2SHologramEdit(FriendlyByteBuf buf) {
        this.op = buf.m_130066_(Op.class);
        this.id = buf.m_130242_();
        this.board = buf.readBoolean() ? Hologram.fromNetwork(buf) : null;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(op);
        buf.m_130130_(id);
        buf.writeBoolean(board != null);
        if (board != null) board.toNetwork(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            if (!player.m_20310_(PERMISSION)) {
                player.m_213846_(
                        Component.m_237115_("hologram.velvarix.denied").m_130940_(ChatFormatting.RED));
                return;
            }

            Holograms data = Holograms.get(player.f_8924_);
            // Each branch yields whether the stored data changed: UPDATE without a board, DELETE
            // or MOVE_HERE with an unknown id, and CLEAR on an empty set all yield false and skip
            // the broadcast, save and log.
            boolean changed = switch (op) {
                case ADD -> {
                    data.add(Hologram.fresh(0,
                            player.m_9236_().m_46472_().m_135782_(),
                            round(player.m_20185_()), round(player.m_20188_() + 1), round(player.m_20189_())));
                    yield true;
                }
                case UPDATE -> board != null && data.replace(board);
                case DELETE -> data.remove(id);
                case MOVE_HERE -> {
                    Hologram current = data.byId(id);
                    yield current != null && data.replace(current.movedTo(
                            round(player.m_20185_()), round(player.m_20188_() + 1), round(player.m_20189_())));
                }
                case CLEAR -> data.clear() > 0;
            };

            if (changed) {
                Holograms.broadcast(player.f_8924_);
                // Write the overworld's saved data out right away.
                player.f_8924_.m_129783_().m_8895_().m_78151_();
                // The logged id is the packet's own, so ADD and CLEAR are logged as #0.
                VelvaRix.LOGGER.info("[VelvaRix] hologram {} #{} by {}",
                        op.name().toLowerCase(Locale.ROOT), id,
                        player.m_36316_().getName());
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /** Rounds to one decimal place. */
    private static double round(double value) {
        // For example, 12.36 becomes 123.6, rounds to 124 and returns 12.4.
        return Math.round(value * 10) / 10.0;
    }
}
