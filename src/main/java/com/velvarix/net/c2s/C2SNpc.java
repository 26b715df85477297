/*
 * Carries one NPC script action from a client to NpcScripts on the server: a button press, a save,
 * a removal or the start of a move, chosen by mode. The fields travel in a fixed order: mode as a
 * single byte, then entity id, page, button and the script tag. Page and button are read only by
 * PRESS.
 */
package com.velvarix.net.c2s;

import com.velvarix.npc.NpcScripts;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * NPC script actions in one packet: press a button, save or remove a
 * script, or start moving the NPC. {@code mode} picks the action.
 */
public class C2SNpc {

    public static final int PRESS = 0;
    public static final int SAVE = 1;
    public static final int REMOVE = 2;
    public static final int MOVE = 3;

    private final int mode;
    private final int entityId;
    private final int page;
    private final int button;
    private final CompoundTag script;

    public C2SNpc(int mode, int entityId, int page, int button, CompoundTag script) {
        this.mode = mode;
        this.entityId = entityId;
        this.page = page;
        this.button = button;
        this.script = script;
    }

    public C2SNpc(FriendlyByteBuf buf) {
        this.mode = buf.readByte();
        this.entityId = buf.m_130242_();
        this.page = buf.m_130242_();
        this.button = buf.m_130242_();
        CompoundTag tag = buf.m_130260_();
        // A null tag from the buffer becomes an empty one, so the handler can read from script
        // without a null check.
        this.script = tag == null ? new CompoundTag() : tag;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(mode);
        buf.m_130130_(entityId);
        buf.m_130130_(page);
        buf.m_130130_(button);
        buf.m_130079_(script);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // Any mode other than the four constants does nothing.
            switch (mode) {
                // The silent flag travels inside the script tag under the key Silent, not as a
                // field of its own.
                case PRESS -> NpcScripts.press(player, entityId, page, button, script.m_128471_("Silent"));
                case SAVE -> NpcScripts.save(player, entityId, script, false);
                // REMOVE is SAVE with the last argument set to true, so NpcScripts.save handles
                // both.
                case REMOVE -> NpcScripts.save(player, entityId, script, true);
                case MOVE -> NpcScripts.startMove(player, entityId, script);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
