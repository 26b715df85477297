/*
 * Tests the channel's codecs and server-bound handlers without a network connection. ChannelTap
 * gives the registered encoder, decoder and consumer of each message, and Samples builds instances
 * to feed them. The round-trip test encodes each sample and decodes it, then requires the buffer
 * to be fully read and a second encode to give the same bytes. The other tests hand-write bytes
 * into decoders to check size caps and enum ranges. They also run consumers with a synchronous
 * context to check that handlers mark packets handled instead of throwing.
 */
package com.velvarix.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.List;

import com.velvarix.TestServer;
import com.velvarix.economy.Crate;
import com.velvarix.economy.GearRepair;
import com.velvarix.net.c2s.C2SClanFlag;
import com.velvarix.net.c2s.C2SCrateOpen;
import com.velvarix.net.c2s.C2SExpeditionCraft;
import com.velvarix.net.c2s.C2SGearRepair;
import com.velvarix.net.c2s.C2SGuardReport;
import com.velvarix.net.c2s.C2SGuardScreenshot;
import com.velvarix.net.c2s.C2SHologramEdit;
import com.velvarix.net.c2s.C2SSealChallenge;
import com.velvarix.net.c2s.C2STrade;
import com.velvarix.security.Seal;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PacketCodecTest {

    /**
     * Copies exactly the bytes the encoder wrote into an array, so two encodings can be compared
     * with Arrays.equals; the unpooled buffer grows as the encoder writes.
     */
    static byte[] encode(ChannelTap.Entry e, Object msg) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        e.encoder().accept(msg, buf);
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    @Test
    void everyRegisteredPacketSurvivesItsOwnEncodeAndDecode() {
        List<ChannelTap.Entry> entries = ChannelTap.entries();
        // The message count is pinned here, so registering or removing a message means updating
        // this number.
        assertEquals(127, entries.size());
        List<String> faults = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            ChannelTap.Entry e = entries.get(i);
            // entries() sorts by index, so position i must hold id i; a gap or a duplicate id
            // fails at the first mismatch.
            assertEquals(i, e.index(), "ids follow the registration order");
            // Direction is derived from the simple class name: names starting with C2S, and any
            // nested class named Ask, must be server-bound; all others must be client-bound. For
            // example S2CStory.Ask is server-bound while S2CStory itself is client-bound.
            assertTrue(e.direction() == (e.type().getSimpleName().startsWith("C2S") || e.type().getSimpleName().equals("Ask")
                    ? NetworkDirection.PLAY_TO_SERVER : NetworkDirection.PLAY_TO_CLIENT), e.type().getName());
            List<Executable> makers = Samples.makers(e.type());
            if (makers.isEmpty()) faults.add(e.type().getName() + ": nothing builds it");
            // Each maker is tried twice: once with varied values and once with bare ones (false,
            // zero, empty), so both filled and empty fields go through the codec.
            for (Executable maker : makers) for (boolean bare : new boolean[] {false, true}) {
                String what = e.type().getSimpleName() + (bare ? " (bare)" : "") + " via " + maker;
                try {
                    byte[] bytes = encode(e, Samples.build(maker, bare));
                    FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
                    // The decoder here is the tapped one, which records to SEEN only while a watch
                    // is running; outside a watch it just returns what the registered decoder
                    // returns.
                    Object back = e.decoder().apply(in);
                    // Leftover bytes mean the decoder read fewer bytes than the encoder wrote.
                    // Only when nothing is left is the decoded object encoded again, and it must
                    // match the first encoding byte for byte.
                    if (in.readableBytes() != 0) faults.add(what + ": " + in.readableBytes() + " bytes left over");
                    else if (!java.util.Arrays.equals(bytes, encode(e, back))
                            // a board read with no lines gets one blank line (Hologram.fromNetwork)
                            && !(bare && e.type() == C2SHologramEdit.class)) faults.add(what + ": re-encodes differently");
                } catch (RuntimeException ex) {
                    // Exceptions from building, encoding or decoding are collected instead of
                    // thrown, so one run lists every failing packet and maker.
                    faults.add(what + ": " + ex);
                }
            }
        }
        assertTrue(faults.isEmpty(), String.join("\n", faults));
    }

    /**
     * Finds the registration for a message class; orElseThrow raises NoSuchElementException when
     * the class is not registered.
     */
    static ChannelTap.Entry entry(Class<?> type) {
        return ChannelTap.entries().stream().filter(e -> e.type() == type).findFirst().orElseThrow();
    }

    /**
     * Lets a test write raw fields of any size or value and pass them to the real decoder,
     * bypassing the message's own encoder.
     */
    static Object decode(Class<?> type, java.util.function.Consumer<FriendlyByteBuf> write) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        write.accept(buf);
        return entry(type).decoder().apply(buf);
    }

    /** Runs the registered consumer as the channel does, but lets what the handler throws through; returns whether it marked the packet handled. */
    static boolean handleStrictly(ChannelTap.Entry e, Object msg, ServerPlayer sender) {
        // The Context runs enqueued work at once on the calling thread, so an exception from the
        // handler propagates out of accept instead of being caught by a scheduler.
        NetworkEvent.Context ctx = new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender) {
            @Override
            public java.util.concurrent.CompletableFuture<Void> enqueueWork(Runnable work) {
                work.run();
                return java.util.concurrent.CompletableFuture.completedFuture(null);
            }
        };
        // After the consumer returns, the handled flag it set on this context is read back as the
        // result.
        e.consumer().accept(msg, () -> ctx);
        return ctx.getPacketHandled();
    }

    @Test
    void serverBoundPacketsWithoutASenderAreIgnored() {
        List<String> faults = new ArrayList<>();
        ChannelTap.Seen seen = ChannelTap.watch(() -> {
            for (ChannelTap.Entry e : ChannelTap.entries()) {
                if (e.direction() != NetworkDirection.PLAY_TO_SERVER) continue;
                // Only the first maker's sample is used; the test cares about the missing sender,
                // not the message content.
                Object msg = Samples.build(Samples.makers(e.type()).get(0));
                // the way the client sends it: with no client in this process nothing goes out
                FCNetwork.toServer(msg);
                try {
                    // A null sender must still be marked handled, and the handler must not throw.
                    if (!handleStrictly(e, msg, null)) faults.add(e.type().getSimpleName() + " not marked handled");
                } catch (RuntimeException ex) {
                    faults.add(e.type().getSimpleName() + ": " + ex);
                }
            }
        });
        assertTrue(faults.isEmpty(), String.join("\n", faults));
        assertTrue(seen.decoded().isEmpty(), "sent: " + seen.decoded());
    }

    @Test
    void oversizedStringsAndArraysAreRefused() {
        // 65 characters is one past the 64 that the next line shows is accepted.
        String id65 = "x".repeat(65);
        // the reader refuses to read past the cap
        assertThrows(RuntimeException.class, () -> decode(C2SExpeditionCraft.class, b -> b.m_130070_(id65)));
        assertEquals(C2SExpeditionCraft.class, decode(C2SExpeditionCraft.class, b -> b.m_130070_("x".repeat(64))).getClass());
        assertThrows(RuntimeException.class, () -> decode(C2SGuardReport.class, b -> b.m_130070_("code").m_130070_("d".repeat(257))));
        // One byte past Seal.NONCE_BYTES must be refused.
        assertThrows(RuntimeException.class, () -> decode(C2SSealChallenge.class, b -> b.m_130087_(new byte[Seal.NONCE_BYTES + 1])));
        assertThrows(RuntimeException.class, () -> decode(C2SClanFlag.class, b -> b.m_130087_(new byte[257])));
        // One byte past MAX_BYTES must be refused.
        assertThrows(RuntimeException.class, () -> decode(C2SGuardScreenshot.class, b -> b.m_130087_(new byte[C2SGuardScreenshot.MAX_BYTES + 1])));
    }

    @Test
    void enumsOutOfRange() {
        // read as an enum: refused
        assertThrows(RuntimeException.class, () -> decode(C2STrade.class, b -> b.m_130130_(C2STrade.Action.values().length).m_130130_(0).m_130103_(0)));
        assertThrows(RuntimeException.class, () -> decode(C2STrade.class, b -> b.m_130130_(-1).m_130130_(0).m_130103_(0)));
        // a crate number is pinned to the ends
        BlockPos pos = new BlockPos(1, 2, 3);
        Crate[] all = Crate.values();
        // An ordinal of length + 5 must decode as the last Crate, and -3 as the first. The results
        // are compared through their encodings, not by equals.
        Object far = decode(C2SCrateOpen.class, b -> b.m_130064_(pos).m_130130_(all.length + 5).writeBoolean(false));
        assertArrayEquals(encode(entry(C2SCrateOpen.class), new C2SCrateOpen(pos, all[all.length - 1], false)), encode(entry(C2SCrateOpen.class), far));
        Object below = decode(C2SCrateOpen.class, b -> b.m_130064_(pos).m_130130_(-3).writeBoolean(false));
        assertArrayEquals(encode(entry(C2SCrateOpen.class), new C2SCrateOpen(pos, all[0], false)), encode(entry(C2SCrateOpen.class), below));
        // a repair master past the end is dropped by the handler, not thrown
        ServerPlayer p = TestServer.player("netenum1");
        // values().length is one past the last Master. handleStrictly would let a handler
        // exception out, so returning true means the handler dropped the request and still marked
        // it handled.
        assertTrue(handleStrictly(entry(C2SGearRepair.class), new C2SGearRepair(GearRepair.Master.values().length, 0, 0), p));
    }

    @AfterEach
    void leave() {
        ChannelTap.leave();
    }
}
