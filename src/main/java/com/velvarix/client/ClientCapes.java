/*
 * Turns cape images sent by the server into registered textures, one per player, and releases them
 * when a cape changes or goes away. accept decodes and checks each image, drop unregisters a
 * player's texture, texture looks one up (null when there is none), and clear releases them all.
 */
package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.net.s2c.S2CSkin;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Capes of players: learned from the server, cached here as textures. */
@OnlyIn(Dist.CLIENT)
public final class ClientCapes {
    private record Loaded(String hash, ResourceLocation texture) {
    }

    private static final Map<UUID, Loaded> CAPES = new ConcurrentHashMap<>();

    private ClientCapes() {
    }

    public static void accept(S2CSkin packet) {
        // No image means no cape, and the stale texture has to go with it.
        if (packet.png.length == 0 || packet.hash.isEmpty()) {
            drop(packet.player);
            return;
        }
        Loaded old = CAPES.get(packet.player);
        // An entry with the same hash is already on the GPU, so the image is not decoded again.
        if (old != null && old.hash().equals(packet.hash)) return;

        NativeImage image;
        try {
            image = NativeImage.m_85058_(new ByteArrayInputStream(packet.png));
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] bad cape for {}: {}", packet.player, e.getMessage());
            return;
        }
        int w = image.m_84982_();
        int h = image.m_85084_();
        // Capes must be twice as wide as tall, 64 to 512 pixels wide.
        if (w != h * 2 || w < 64 || w > 512) {
            // A rejected image never reaches a DynamicTexture, so it is closed here to free its
            // memory.
            image.close();
            VelvaRix.LOGGER.warn("[VelvaRix] cape for {} has odd size {}x{}", packet.player, w, h);
            return;
        }

        // The id depends only on the player, e.g. "capes/" plus the 32 hex digits of the UUID
        // without its four dashes, so a newer cape reuses the same id.
        ResourceLocation id = VelvaRix.id("capes/" + packet.player.toString().replace("-", ""));
        // Releases the player's earlier texture, which sits under this same id, before the new one
        // is registered.
        drop(packet.player);
        Minecraft.m_91087_().m_91097_().m_118495_(id, new DynamicTexture(image));
        CAPES.put(packet.player, new Loaded(packet.hash, id));
    }

    private static void drop(UUID player) {
        Loaded old = CAPES.remove(player);
        if (old != null) Minecraft.m_91087_().m_91097_().m_118513_(old.texture());
    }

    public static ResourceLocation texture(UUID player) {
        Loaded loaded = CAPES.get(player);
        return loaded == null ? null : loaded.texture();
    }

    public static void clear() {
        // Release every cape texture.
        for (UUID uuid : CAPES.keySet().toArray(new UUID[0])) drop(uuid);
    }
}
