// Stand-in for the host: net.minecraft.world.level.chunk.storage.RegionFile, reads chunks from an r.X.Z.mca region file.
package net.minecraft.world.level.chunk.storage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;

public class RegionFile implements AutoCloseable {
    private static final int SECTOR = 4096;
    private final FileChannel file;
    private final Path externalDir;
    private final int[] offsets = new int[1024];

    /**
     * Opens the file read-only and ignores sync; the game opens it for reading and writing,
     * creating it if absent.
     */
    public RegionFile(Path path, Path externalDir, boolean sync) throws IOException {
        this.externalDir = externalDir;
        this.file = FileChannel.open(path, StandardOpenOption.READ);
        ByteBuffer header = ByteBuffer.allocate(SECTOR);
        while (header.hasRemaining() && file.read(header, header.position()) > 0) { }
        header.flip();
        for (int i = 0; i < 1024 && header.remaining() >= 4; i++) offsets[i] = header.getInt();
    }

    private int offset(ChunkPos pos) { return offsets[(pos.f_45578_ & 31) + (pos.f_45579_ & 31) * 32]; }

    /**
     * Checks only the header offset and that five bytes fit; the game also reads the chunk header
     * and checks its length and compression type.
     */
    public boolean m_63682_(ChunkPos pos) {
        int offset = offset(pos);
        if (offset == 0) return false;
        long start = (long) (offset >> 8) * SECTOR;
        try {
            return start + 5 <= file.size();
        } catch (IOException e) {
            return false;
        }
    }

    /** The chunk's NBT stream (decompressed), or null when the region holds no such chunk. */
    @Nullable
    public synchronized DataInputStream m_63645_(ChunkPos pos) throws IOException {
        int offset = offset(pos);
        if (offset == 0) return null;
        long start = (long) (offset >> 8) * SECTOR;
        int sectors = offset & 0xFF;
        ByteBuffer head = ByteBuffer.allocate(5);
        if (file.read(head, start) < 5) return null;
        head.flip();
        int length = head.getInt();
        byte type = head.get();
        if (length <= 0) return null;
        InputStream raw;
        if ((type & 0x80) != 0) {
            Path external = externalDir.resolve("c." + pos.f_45578_ + "." + pos.f_45579_ + ".mcc");
            if (!java.nio.file.Files.isRegularFile(external)) return null;
            raw = java.nio.file.Files.newInputStream(external);
        } else {
            if ((long) length + 4 > (long) sectors * SECTOR) return null;
            ByteBuffer body = ByteBuffer.allocate(length - 1);
            while (body.hasRemaining() && file.read(body, start + 5 + body.position()) > 0) { }
            raw = new ByteArrayInputStream(body.array(), 0, body.position());
        }
        InputStream in = switch (type & 0x7F) {
            case 1 -> new GZIPInputStream(raw);
            case 2 -> new InflaterInputStream(raw);
            case 3 -> raw;
            default -> null;
        };
        if (in == null) {
            raw.close();
            return null;
        }
        return new DataInputStream(new BufferedInputStream(in));
    }

    @Override
    public void close() throws IOException { file.close(); }
}
