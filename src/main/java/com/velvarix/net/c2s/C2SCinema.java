package com.velvarix.net.c2s;

import com.velvarix.cinema.Cinematics;
import com.velvarix.server.SurvivalRules;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Cinematic playback, client → server: camera position reports, finished cinematics,
 * prologue replay requests and the switch to video.
 */
public class C2SCinema {
    /** Report the camera position. */
    public static final int MOVE = 0;
    /** The named cinematic is over. */
    public static final int DONE = 1;
    /** Watch the prologue again, unless already watching or in combat. */
    public static final int REPLAY = 2;
    /** Switch to client-side video playback. */
    public static final int VIDEO = 3;

    /**
     * Only REPLAY reads id, and only MOVE reads the coordinates, yet every packet carries all of
     * them.
     */
    private final int mode;
    private final String id;
    private final double x, y, z;

    public C2SCinema(int mode, String id, double x, double y, double z) {
        this.mode = mode;
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public C2SCinema(FriendlyByteBuf buf) {
        this.mode = buf.m_130242_();
        // Capped at 64 characters, the same limit encode writes with; the two must stay equal.
        this.id = buf.m_130136_(64);
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(mode);
        buf.m_130072_(id, 64);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            switch (mode) {
                case MOVE -> Cinematics.move(sp, x, y, z);
                case DONE -> Cinematics.done(sp, id);
                case REPLAY -> {
                    // The prologue is replayed under its own id, prologue_replay, instead of being
                    // restarted as prologue.
                    if (id.equals("prologue") && !Cinematics.watching(sp) && !SurvivalRules.inCombat(sp)) {
                        Cinematics.begin(sp, "prologue_replay");
                    }
                }
                case VIDEO -> Cinematics.videoClient(sp);
                default -> {}
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
