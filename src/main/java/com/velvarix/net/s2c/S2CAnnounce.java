/*
 * Carries a banner announcement (kind, author, text and optional link) to the client, where handle
 * passes it to AnnounceBanner on the main thread. The constructor turns null strings into empty
 * ones so encode can write all three.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.AnnounceBanner;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: a banner announcement from an admin or a stream. */
public class S2CAnnounce {

    public enum Kind { ADMIN, STREAM }

    public final Kind kind;
    public final String author;
    public final String text;
    /** Empty when there is none. */
    public final String url;

    public S2CAnnounce(Kind kind, String author, String text, String url) {
        this.kind = kind;
        // Only the three strings are defaulted; kind is stored as given.
        this.author = author == null ? "" : author;
        this.text = text == null ? "" : text;
        this.url = url == null ? "" : url;
    }

    public S2CAnnounce(FriendlyByteBuf buf) {
        this.kind = buf.m_130066_(Kind.class);
        this.author = buf.m_130136_(64);
        // The limits 64, 512 and 256 mirror those in encode, field for field, so the two sides
        // stay aligned.
        this.text = buf.m_130136_(512);
        this.url = buf.m_130136_(256);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(kind);
        buf.m_130072_(author, 64);
        buf.m_130072_(text, 512);
        buf.m_130072_(url, 256);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AnnounceBanner.show(this)));
        ctx.get().setPacketHandled(true);
    }
}
