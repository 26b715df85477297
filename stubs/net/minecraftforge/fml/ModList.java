// Stand-in for the host: the list of loaded mods (minecraft, forge and the mods the start constructed).
package net.minecraftforge.fml;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, Path> files = new LinkedHashMap<>();

    private ModList() {
        // The minecraft and forge versions are fixed strings in this stub, whereas Forge reports
        // the versions it actually loaded.
        add("minecraft", "1.20.1", null);
        add("forge", "47.2.0", null);
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Adds a mod found by the start, with the jar or folder its main class came from. */
    public void addMod(String modId, Class<?> mainClass) {
        String version = mainClass.getPackage() == null ? null : mainClass.getPackage().getImplementationVersion();
        Path file = null;
        try {
            file = Paths.get(mainClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException | RuntimeException ignored) {
            // no code source
        }
        add(modId, version == null ? "0.0NONE" : version, file);
    }

    private void add(String modId, String version, Path file) {
        mods.put(modId, new ModContainer(new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public String getVersion() {
                return version;
            }
        }));
        if (file != null) files.put(modId, file);
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public IModFileInfo getModFileById(String modId) {
        Path file = files.get(modId);
        // Minecraft and forge are added with no file here, so this gives null for them, unlike
        // Forge, where each loaded mod has file info.
        return file == null ? null : () -> () -> file;
    }
}
