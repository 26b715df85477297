// Stand-in for the host: net.minecraft.server.packs.resources.Resource, one file of a pack that can be opened.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Holds only a pack id and an opener, with no pack metadata, unlike Minecraft's Resource.
 */
public class Resource {
    @FunctionalInterface
    public interface Opener {
        InputStream open() throws IOException;
    }

    private final String packId;
    private final Opener opener;

    public Resource(String packId, Opener opener) {
        this.packId = packId;
        this.opener = opener;
    }

    public InputStream m_215507_() throws IOException { return opener.open(); }

    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
    }
}
