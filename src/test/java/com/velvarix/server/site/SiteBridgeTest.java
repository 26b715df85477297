package com.velvarix.server.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.FCConfig;
import com.velvarix.TestServer;
import com.velvarix.economy.Premium;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import site.SiteStandIn;

/** The bridge polls the site's delivery queue, applies paid orders once and acknowledges them. */
class SiteBridgeTest {

    @AfterEach
    void logOut() {
        // Iterates a copy of the player list, as the disconnects in the loop act on the live one.
        for (ServerPlayer p : List.copyOf(TestServer.server().m_6846_().m_11314_())) {
            if (p.m_36316_().getName().startsWith("t4")) p.f_8906_.m_9942_(Component.m_237113_("test over"));
        }
    }

    /** Ticks the server until the condition holds (the bridge hands its work to the server thread). */
    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        // Fifteen seconds in total; with a 20 ms sleep per round that is at most about 750 rounds,
        // fewer when ticks take time.
        long until = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < until, "timed out waiting for " + what);
            TestServer.tick(1);
            Thread.sleep(20);
        }
        // Two more ticks after the condition holds, so work handed to the server thread together
        // with the observed request has run before the caller asserts.
        TestServer.tick(2);
    }

    private static int polls(SiteStandIn site) {
        // The trailing space keeps the path exact while counting polls with any status, 200 or 401
        // alike.
        return (int) site.requests().stream().filter(r -> r.startsWith("GET /api/v1/deliveries ")).count();
    }

    private static void bridgeTo(SiteStandIn site, String secret) {
        FCConfig.COMMON.siteUrl.set(site.url());
        FCConfig.COMMON.siteSecret.set(secret);
        SiteBridge.start(TestServer.server());
    }

    private static void bridgeOff() {
        SiteBridge.stop();
        FCConfig.COMMON.siteUrl.set("");
        FCConfig.COMMON.siteSecret.set("");
    }

    private static JsonObject order(String ref, UUID uuid, long pearls) {
        JsonObject o = new JsonObject();
        o.addProperty("public_id", ref);
        o.addProperty("uuid", uuid.toString());
        o.addProperty("pearls_total", pearls);
        return o;
    }

    @Test
    void aPaidOrderIsAppliedOnceAndAcknowledged() throws Exception {
        ServerPlayer p = TestServer.player("t4site1");
        UUID uuid = p.m_20148_();
        try (SiteStandIn site = new SiteStandIn("t4-secret")) {
            bridgeTo(site, "t4-secret");
            // nothing queued: the poll is answered, nothing is granted or acknowledged
            long before = Premium.balance(uuid);
            SiteBridge.pollNow();
            // Needs both a logged poll and a recorded sync, so the balance check below runs after
            // the poll has been answered.
            await(() -> polls(site) >= 1 && site.lastSync() != null, "the first poll");
            assertEquals(before, Premium.balance(uuid));
            assertTrue(site.acks().isEmpty(), site.acks().toString());

            site.queue("orders", order("T4-ORDER-1", uuid, 250));
            SiteBridge.pollNow();
            await(() -> !site.acks().isEmpty(), "the acknowledgement");
            assertEquals(before + 250, Premium.balance(uuid));
            // The first ack holds an orders array whose first entry is the order's public_id.
            assertEquals("T4-ORDER-1", site.acks().get(0).getAsJsonArray("orders").get(0).getAsString());
            assertEquals(0, site.pending("orders").size());

            // the same order delivered again (a lost ack) is confirmed but not paid twice
            site.queue("orders", order("T4-ORDER-1", uuid, 250));
            SiteBridge.pollNow();
            await(() -> site.acks().size() >= 2, "the second acknowledgement");
            // Paid once only: a balance of 1000 before stays at 1250, not 1500.
            assertEquals(before + 250, Premium.balance(uuid));
        } finally {
            bridgeOff();
        }
    }

    @Test
    void aWrongSecretGetsNothingDelivered() throws Exception {
        ServerPlayer p = TestServer.player("t4site2");
        UUID uuid = p.m_20148_();
        long before = Premium.balance(uuid);
        try (SiteStandIn site = new SiteStandIn("the-real-secret")) {
            // Queued before the bridge starts, so a poll with the right secret would deliver it at
            // once.
            site.queue("orders", order("T4-ORDER-2", uuid, 500));
            bridgeTo(site, "a-wrong-secret");
            SiteBridge.pollNow();
            await(() -> site.requests().contains("GET /api/v1/deliveries 401"), "the refused poll");
            assertEquals(before, Premium.balance(uuid));
            assertTrue(site.acks().isEmpty());
            assertEquals(1, site.pending("orders").size());
        } finally {
            bridgeOff();
        }
    }
}
