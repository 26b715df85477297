// Stand-in for the host: net.minecraft.world.level.saveddata.SavedData, data a level keeps in <dim>/data/<name>.dat.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private static final int DATA_VERSION = 3465;
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() { m_77760_(true); }

    public void m_77760_(boolean dirty) { this.dirty = dirty; }

    public boolean m_77764_() { return dirty; }

    /** Writes the data as compressed NBT ({"data": ..., "DataVersion": ...}) when it changed. */
    public void m_77757_(File file) {
        if (!m_77764_()) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", DATA_VERSION);
        try {
            File dir = file.getParentFile();
            if (dir != null) Files.createDirectories(dir.toPath());
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                NbtIo.m_128947_(root, out);
            }
        } catch (IOException e) {
            // A failed write throws here and the data stays dirty; vanilla logs the error and
            // clears the flag anyway.
            throw new java.io.UncheckedIOException("Could not save data " + this, e);
        }
        m_77760_(false);
    }
}
