package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.FishermanSkin;
import com.velvarix.net.s2c.S2CSkin;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Кэш текстур скинов, раздаваемых сервером. Пришли байты - собрали PNG в
 * {@link NativeImage}, завернули в текстуру и сунули в текстурный менеджер под
 * своим ResourceLocation.
 *
 * Байты читаем прямо из памяти, на диск скин не пишется.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientSkins {

    /**
     * Cached entry per player. The hash lets a repeated packet with the same skin be skipped
     * without re-decoding; the handle is kept so the texture object lives as long as the entry.
     */
    private record Loaded(String hash, ResourceLocation texture, AbstractTexture handle, boolean slim) {}

    /**
     * Keyed by player UUID, at most one skin per player. Concurrent map, so lookups from render
     * code do not need a lock.
     */
    private static final Map<UUID, Loaded> SKINS = new ConcurrentHashMap<>();

    private ClientSkins() {
    }

    /** Поставить скин пришедшего игрока, или выбросить (если PNG пустой). */
    public static void accept(S2CSkin packet) {
        // An empty PNG or empty hash means the server withdrew the skin, so the current one is
        // released rather than kept.
        if (packet.png.length == 0 || packet.hash.isEmpty()) {
            drop(packet.player);
            return;
        }

        Loaded old = SKINS.get(packet.player);
        // Same hash as the loaded skin: nothing to do, and the texture is not re-registered.
        if (old != null && old.hash.equals(packet.hash)) {
            return;
        }

        NativeImage image;
        try {
            image = NativeImage.m_85058_(new ByteArrayInputStream(packet.png));
        } catch (Exception e) {
            // PNG не читается.
            VelvaRix.LOGGER.warn("[VelvaRix] bad skin for {}: {}", packet.player, e.getMessage());
            // On a decode failure the previous skin, if any, stays in place.
            return;
        }

        int width = image.m_84982_();
        int height = image.m_85084_();
        // Принимаем только квадратные 64, 128 или 256.
        if (width != height || (width != 64 && width != 128 && width != 256)) {
            // The image is closed here because no texture takes ownership of it on this path.
            image.close();
            VelvaRix.LOGGER.warn("[VelvaRix] skin for {} has odd size {}x{}", packet.player, width, height);
            return;
        }
        // Scale factor for the arm check: 64 gives 1, 128 gives 2, 256 gives 4.
        boolean slim = slim(image, width / 64);

        Minecraft mc = Minecraft.m_91087_();
        // Dashes are removed from the UUID so each player gets a stable path, and a new skin
        // replaces the old one under the same id.
        ResourceLocation id = VelvaRix.id("skins/" + packet.player.toString().replace("-", ""));
        // The old entry is released before registering, so the previous texture under this id is
        // freed before the new one takes its place.
        drop(packet.player);

        // 128 gets 2 mip levels and 256 gets 3; 64 uses a plain texture. The texture now owns the
        // image and closes it in close().
        AbstractTexture texture = width >= 128
                ? new HdSkinTexture(image, width >= 256 ? 3 : 2)
                : new DynamicTexture(image);
        mc.m_91097_().m_118495_(id, texture);
        SKINS.put(packet.player, new Loaded(packet.hash, id, texture, slim));
    }

    /** Вставить локальный PNG, не с сервера. */
    public static void local(UUID player, byte[] png) {
        try {
            NativeImage image = NativeImage.m_85058_(new ByteArrayInputStream(png));
            // There is no size check here, unlike accept(); the scale is whatever width/64 comes
            // out to.
            boolean isSlim = slim(image, image.m_84982_() / 64);
            ResourceLocation id = VelvaRix.id("skins/local_" + player.toString().replace("-", ""));
            drop(player);
            DynamicTexture texture = new DynamicTexture(image);
            Minecraft.m_91087_().m_91097_().m_118495_(id, texture);
            // "local" stands in as the hash, so a server packet with a real hash will replace this
            // entry.
            SKINS.put(player, new Loaded("local", id, texture, isSlim));
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] local skin not loaded: {}", e.getMessage());
        }
    }

    /**
     * Тонкая ли рука в PNG: у тонкой модели две крайние колонки руки пустые.
     * Координаты умножаются на масштаб {@code s} (ширина делить на 64).
     */
    private static boolean slim(NativeImage image, int s) {
        // Две колонки, которые тонкая рука не занимает.
        for (int y = 20 * s; y < 32 * s; y++) {
            for (int x = 54 * s; x < 56 * s; x++) {
                // Top byte of the pixel value is alpha; any non-transparent pixel in the probed
                // columns means a wide arm.
                if ((image.m_84985_(x, y) >>> 24 & 0xFF) != 0) {
                    return false;
                }
            }
        }
        // A fully transparent strip, including an empty image, counts as slim.
        return true;
    }

    /** Тонкая ли рука у принятого скина или {@code null}, если его нет. */
    public static Boolean slim(UUID player) {
        Loaded loaded = SKINS.get(player);
        // The result is three-state: null means no custom skin, so callers can fall back to the
        // appearance.
        return loaded == null ? null : loaded.slim;
    }

    private static void drop(UUID player) {
        Loaded old = SKINS.remove(player);
        if (old == null) {
            return;
        }
        // Освобождаем текстуру в менеджере.
        Minecraft.m_91087_().m_91097_().m_118513_(old.texture);
    }

    /** Кастомный скин игрока или {@code null}, если его нет. */
    public static ResourceLocation custom(UUID player) {
        Loaded loaded = SKINS.get(player);
        return loaded == null ? null : loaded.texture;
    }

    /**
     * Какой скин рисовать игроку.
     */
    public static ResourceLocation texture(UUID player) {
        ResourceLocation custom = custom(player);
        if (custom != null) {
            return custom;
        }
        // Иначе скин из внешности.
        Appearance appearance = ClientAppearances.get(player);
        // With no custom skin, the skin comes from the player's appearance.
        return appearance.skin().texture();
    }

    /** Текстура своего скина; без игрока - стандартная. */
    public static ResourceLocation self() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null
                ? FishermanSkin.DEFAULT.texture()
                : texture(mc.f_91074_.m_20148_());
    }

    public static void clear() {
        // Keys are copied to an array first, so drop() can remove entries during the loop.
        for (UUID uuid : SKINS.keySet().toArray(new UUID[0])) {
            drop(uuid);
        }
    }

    /** Текстура с мип-уровнями для HD-скинов. */
    private static final class HdSkinTexture extends AbstractTexture {

        private final NativeImage image;
        /** Число мип-уровней. */
        private final int levels;

        HdSkinTexture(NativeImage image, int levels) {
            this.image = image;
            this.levels = levels;
        }

        @Override
        public void m_6704_(ResourceManager manager) {
            // Level 0 is the source image itself; higher levels are new images that this method
            // must close.
            NativeImage[] mips = MipmapGenerator.m_246246_(
                    new NativeImage[]{image}, levels);
            m_117966_();
            // Storage is allocated for all levels at the full size before uploading.
            TextureUtil.prepareImage(m_117963_(), levels, image.m_84982_(), image.m_85084_());
            for (int level = 0; level < mips.length; level++) {
                mips[level].m_85013_(level, 0, 0, 0, 0, mips[level].m_84982_(), mips[level].m_85084_(),
                        false, false, levels > 0, false);
                if (level > 0) {
                    // Level 0 is not closed: it is the texture's own image and is released in
                    // close().
                    mips[level].close();
                }
            }
        }

        @Override
        public void close() {
            // Frees the pixel memory, then the texture itself.
            image.close();
            m_117964_();
        }
    }
}
