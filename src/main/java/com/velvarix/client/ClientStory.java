/*
 * Holds the last story sent by the server and the local time it arrived. ask() sends a request,
 * and take() records the reply.
 */
package com.velvarix.client;

import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CStory;

/**
 * Последняя присланная сервером история.
 */
public final class ClientStory {

    private static S2CStory last;

    /** Время получения, мс. */
    private static long at;

    private ClientStory() {
    }

    public static S2CStory get() {
        return last;
    }

    public static long receivedAt() {
        return at;
    }

    public static void ask() {
        FCNetwork.toServer(new S2CStory.Ask());
    }

    public static void take(S2CStory story) {
        last = story;
        // This is wall-clock milliseconds. forget() sets it back to 0 together with the story.
        at = System.currentTimeMillis();
    }

    public static void forget() {
        last = null;
        at = 0L;
    }
}
