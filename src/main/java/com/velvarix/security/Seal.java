/*
 * Signs and checks Ed25519 signatures over one fixed byte layout: a domain tag, a 24-byte nonce
 * and a player UUID. The server installs its private key with loadServerKey; until that succeeds,
 * serverReady is false and sign yields an empty array. Verification reads the public key from a
 * classpath resource on first use and then caches either the key or the fact that it could not be
 * read, so later calls skip the read. Both sign and verify build their bytes through message, so
 * the two ends agree only while that layout stays the same.
 */
package com.velvarix.security;

import com.velvarix.VelvaRix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

/**
 * The server's mark on a connection.
 *
 * <p>The server signs challenges with its Ed25519 private key, read from a file the operator
 * provides. The public half ships inside the mod jar and is used to check those signatures.
 */
public final class Seal {

    private static final String ALGORITHM = "Ed25519";
    // Prefixed to every signed message, so these signatures are bound to this purpose.
    private static final byte[] DOMAIN = "velvarix-seal-1".getBytes(StandardCharsets.US_ASCII);
    /**
     * One shared generator serves every nonce() call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static final int NONCE_BYTES = 24;

    /**
     * These are volatile so that a key stored by one thread is seen by threads that sign or verify
     * later.
     */
    private static volatile PrivateKey serverKey;
    private static volatile PublicKey publicKey;
    /**
     * Once set, this stays true, and publicKey() returns null from then on without reading the
     * resource again.
     */
    private static volatile boolean publicKeyMissing;

    private Seal() {}

    /** Read the server's half, or say out loud that there isn't one. */
    public static void loadServerKey(Path path) {
        // Cleared first, so a reload that fails leaves no key at all, not the previous one; sign
        // then returns empty arrays.
        serverKey = null;
        try {
            if (!Files.isRegularFile(path)) {
                VelvaRix.LOGGER.error("[VelvaRix] NO SERVER SEAL at {} - every client will"
                        + " disconnect. Generate one with tools/seal/Seal.java and embed the"
                        + " public half in the mod.", path);
                return;
            }
            // The file holds Base64 text of a PKCS#8 DER key; trimming removes a trailing newline
            // that would otherwise break decoding.
            byte[] der = Base64.getDecoder().decode(
                    Files.readString(path, StandardCharsets.US_ASCII).trim());
            serverKey = KeyFactory.getInstance(ALGORITHM)
                    .generatePrivate(new PKCS8EncodedKeySpec(der));
            VelvaRix.LOGGER.info("[VelvaRix] server seal loaded from {}", path);
        } catch (Exception e) {
            VelvaRix.LOGGER.error("[VelvaRix] server seal at {} is unreadable - every client"
                    + " will disconnect", path, e);
        }
    }

    public static boolean serverReady() {
        return serverKey != null;
    }

    /** Sign the challenge, or return an empty array when that isn't possible. */
    public static byte[] sign(byte[] nonce, UUID player) {
        // Read the volatile once, so the null check and the signing use the same key even if a
        // reload runs at the same time.
        PrivateKey key = serverKey;
        // An empty array stands for failure, so callers must check the length before sending it.
        if (key == null || nonce == null || nonce.length != NONCE_BYTES) return new byte[0];
        try {
            Signature s = Signature.getInstance(ALGORITHM);
            s.initSign(key);
            s.update(message(nonce, player));
            return s.sign();
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not sign a seal challenge", e);
            return new byte[0];
        }
    }

    public static byte[] nonce() {
        byte[] out = new byte[NONCE_BYTES];
        RANDOM.nextBytes(out);
        return out;
    }

    /** False on any failure, and never a crash over somebody else's bytes. */
    public static boolean verify(byte[] nonce, UUID player, byte[] signature) {
        PublicKey pub = publicKey();
        // The nonce is not checked here: a null nonce throws inside message, and the catch below
        // turns that into false.
        if (pub == null || signature == null || signature.length == 0) return false;
        try {
            Signature s = Signature.getInstance(ALGORITHM);
            s.initVerify(pub);
            s.update(message(nonce, player));
            return s.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static PublicKey publicKey() {
        PublicKey cached = publicKey;
        // Returns the cached key, or null once the resource has been found missing or unreadable.
        if (cached != null || publicKeyMissing) return cached;
        try (InputStream in = Seal.class.getResourceAsStream("/assets/velvarix/seal.pub")) {
            if (in == null) {
                publicKeyMissing = true;
                VelvaRix.LOGGER.error("[VelvaRix] the mod jar carries no seal.pub");
                return null;
            }
            String b64 = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
            byte[] der = Base64.getDecoder().decode(b64);
            publicKey = KeyFactory.getInstance(ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(der));
            return publicKey;
        } catch (IOException | GeneralSecurityException e) {
            publicKeyMissing = true;
            VelvaRix.LOGGER.error("[VelvaRix] seal.pub is unreadable", e);
            return null;
        }
    }

    private static byte[] message(byte[] nonce, UUID player) {
        // With the 15-byte ASCII tag, a 24-byte nonce and 16 bytes of UUID, the message is 55
        // bytes.
        byte[] out = new byte[DOMAIN.length + nonce.length + 16];
        System.arraycopy(DOMAIN, 0, out, 0, DOMAIN.length);
        System.arraycopy(nonce, 0, out, DOMAIN.length, nonce.length);
        long hi = player.getMostSignificantBits();
        long lo = player.getLeastSignificantBits();
        int at = DOMAIN.length + nonce.length;
        // Both halves of the UUID are written big-endian, most significant byte first, eight bytes
        // each.
        for (int i = 7; i >= 0; i--) out[at++] = (byte) (hi >>> (i * 8));
        for (int i = 7; i >= 0; i--) out[at++] = (byte) (lo >>> (i * 8));
        return out;
    }
}
