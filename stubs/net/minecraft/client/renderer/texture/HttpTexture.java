// Stand-in for the host: net.minecraft.client.renderer.texture.HttpTexture, a skin texture fetched from a URL into a cache file.
package net.minecraft.client.renderer.texture;

import java.io.File;
import java.io.IOException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class HttpTexture extends SimpleTexture {
    private final File file;
    private final String urlString;
    private final boolean processLegacySkin;
    private final Runnable onDownloaded;

    public HttpTexture(File file, String url, ResourceLocation fallback, boolean legacySkin, Runnable onDownloaded) {
        super(fallback);
        this.file = file;
        this.urlString = url;
        this.processLegacySkin = legacySkin;
        this.onDownloaded = onDownloaded;
    }

    /** Loads the cached file when present; nothing is downloaded here. */
    @Override
    public void m_6704_(ResourceManager manager) throws IOException {
        if (file != null && file.isFile()) {
            try (java.io.InputStream in = new java.io.FileInputStream(file);
                 com.mojang.blaze3d.platform.NativeImage image = com.mojang.blaze3d.platform.NativeImage.m_85058_(in)) {
                // Unlike the game, the decoded image is neither converted as a legacy skin nor
                // uploaded; it is closed once the callback has run.
                if (onDownloaded != null) onDownloaded.run();
            }
        } else {
            super.m_6704_(manager);
        }
    }

    @Override
    public String toString() {
        return "HttpTexture[" + urlString + (processLegacySkin ? ", legacy" : "") + "]";
    }
}
