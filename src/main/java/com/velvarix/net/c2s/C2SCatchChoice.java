package com.velvarix.net.c2s;

import com.velvarix.fishing.CatchChoices;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Keep-or-release answer to a pending catch, or a switch of the auto mode. Everything
 * funnels through {@link CatchChoices}.
 */
public class C2SCatchChoice {

    /** Answer the pending catch. */
    public static final int KEEP = 0;
    /**
     * Both constants go to CatchChoices.answer; only the keep flag differs.
     */
    public static final int RELEASE = 1;
    /** Switch the auto mode to {@code value}. */
    public static final int MODE = 2;

    /**
     * Any action outside the three constants falls through the switch and is ignored.
     */
    private final int action;
    /**
     * Used only by MODE; for KEEP and RELEASE its value is never read.
     */
    private final int value;

    public C2SCatchChoice(int action, int value) {
        this.action = action;
        this.value = value;
    }

    public C2SCatchChoice(FriendlyByteBuf buf) {
        this.action = buf.m_130242_();
        this.value = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.m_130130_(value);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            switch (action) {
                case KEEP -> CatchChoices.answer(sp, true);
                case RELEASE -> CatchChoices.answer(sp, false);
                case MODE -> CatchChoices.setMode(sp, value);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
