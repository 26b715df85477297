/*
 * Tells the client to show an NPC's dialog, open its editor or close the screen, as chosen by
 * mode, for entity entityId, with a script tag and a starting page. The four values travel in that
 * order, and handle passes the whole packet to NpcDialogScreen.accept on the client's main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.screen.NpcDialogScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class S2CNpc {

    /** Show the dialog. */
    public static final int DIALOG = 0;
    /** Open the dialog editor. */
    public static final int EDIT = 1;
    /** Close the screen. */
    public static final int CLOSE = 2;

    public final int mode;
    public final int entityId;
    public final CompoundTag script;
    /** Page to open on. */
    public final int page;

    public S2CNpc(int mode, int entityId, CompoundTag script, int page) {
        this.mode = mode;
        this.entityId = entityId;
        this.script = script;
        this.page = page;
    }

    public S2CNpc(FriendlyByteBuf buf) {
        // mode travels as a single byte, so only values from -128 to 127 come back unchanged; 200,
        // for example, would read back as -56. The three mode constants 0 to 2 fit.
        this.mode = buf.readByte();
        this.entityId = buf.m_130242_();
        CompoundTag t = buf.m_130260_();
        // A missing tag on the wire becomes an empty CompoundTag, so the screen gets a non-null
        // script from this path.
        this.script = t == null ? new CompoundTag() : t;
        this.page = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(this.mode);
        buf.m_130130_(this.entityId);
        buf.m_130079_(this.script);
        buf.m_130130_(this.page);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT, () -> () -> NpcDialogScreen.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
