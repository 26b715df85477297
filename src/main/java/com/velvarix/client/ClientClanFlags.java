/*
 * Keeps each clan's flag art as received, and builds a 24×16 GPU texture from it on first request.
 * Receiving new art for a clan always discards its cached texture, so the next texture call
 * rebuilds it from the current bytes.
 */
package com.velvarix.client;

import com.velvarix.net.s2c.S2CClanFlags;
import com.velvarix.social.ClanFlag;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Clan flag artwork keyed by clan name, received over the network. */
@OnlyIn(Dist.CLIENT)
public final class ClientClanFlags {
    private static final Map<String, byte[]> FLAGS = new HashMap<>();
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();
    private static final Map<String, DynamicTexture> OWNED = new HashMap<>();
    /**
     * Grows with every texture built, so each registration gets a fresh name
     * (velvarix_clan_flag_0, _1, …), and a rebuilt flag never reuses an old one.
     */
    private static int serial;

    private ClientClanFlags() {
    }

    public static void accept(S2CClanFlags packet) {
        // A full replace drops all art and all textures before the packet's entries are applied.
        if (packet.replace()) {
            FLAGS.clear();
            forgetTextures();
        }
        packet.flags().forEach((name, flag) -> {
            // The old texture goes first, even when the new art is invalid and the clan ends up
            // with no flag.
            forget(name);
            if (ClanFlag.valid(flag)) FLAGS.put(name, flag);
            else FLAGS.remove(name);
        });
    }

    /** Flag art for {@code clan}, or null when it has none set. */
    public static byte[] flag(String clan) {
        return clan == null ? null : FLAGS.get(clan);
    }

    /** A GPU texture for the clan's flag, built lazily and cached. */
    public static ResourceLocation texture(String clan) {
        byte[] flag = flag(clan);
        if (flag == null) return null;
        ResourceLocation known = TEXTURES.get(clan);
        if (known != null) return known;
        NativeImage image = new NativeImage(24, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 24; x++) {
                // One pixel per flag cell: ClanFlag.get gives a palette index, and PALETTE turns
                // it into an RGB colour.
                int rgb = ClanFlag.PALETTE[ClanFlag.get(flag, x, y)];
                // NativeImage keeps ABGR; this flips red and blue and sets full alpha.
                int abgr = 0xFF000000 | ((rgb & 0xFF) << 16) | (rgb & 0x00FF00) | ((rgb >> 16) & 0xFF);
                image.m_84988_(x, y, abgr);
            }
        }
        DynamicTexture texture = new DynamicTexture(image);
        ResourceLocation id = Minecraft.m_91087_().m_91097_()
                .m_118490_("velvarix_clan_flag_" + serial++, texture);
        TEXTURES.put(clan, id);
        OWNED.put(clan, texture);
        return id;
    }

    private static void forget(String clan) {
        ResourceLocation id = TEXTURES.remove(clan);
        OWNED.remove(clan);
        if (id != null) Minecraft.m_91087_().m_91097_().m_118513_(id);
    }

    private static void forgetTextures() {
        // The keys are copied first, because forget removes entries from TEXTURES during the loop.
        for (String clan : new ArrayList<>(TEXTURES.keySet())) forget(clan);
    }

    public static void clear() {
        FLAGS.clear();
        forgetTextures();
    }
}
