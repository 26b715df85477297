// Stand-in for the host: net.minecraft.nbt.NbtIo, the binary NBT format (named compound root), plain or gzipped.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    public static CompoundTag m_128937_(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return m_128939_(in);
        }
    }

    public static CompoundTag m_128939_(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return m_128934_(data, NbtAccounter.f_128917_);
    }

    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            m_128947_(tag, out);
        }
    }

    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        m_128941_(tag, data);
        data.flush();
        data.close();
    }

    public static CompoundTag m_128928_(DataInput in) throws IOException { return m_128934_(in, NbtAccounter.f_128917_); }

    public static CompoundTag m_128934_(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        // The type is checked before the root's name and payload are read; the host reads the
        // whole tag first and then rejects any non-compound root with this message.
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        accounter.m_6800_(in.readUTF().length() * 2L);
        return (CompoundTag) read(type, in, 0, accounter);
    }

    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.m_6434_(out);
    }

    static Tag read(byte type, DataInput in, int depth, NbtAccounter accounter) throws IOException {
        if (depth > MAX_DEPTH) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        switch (type) {
            case Tag.TAG_END: return EndTag.f_128534_;
            case Tag.TAG_BYTE: accounter.m_6800_(9); return ByteTag.m_128266_(in.readByte());
            case Tag.TAG_SHORT: accounter.m_6800_(10); return ShortTag.m_129258_(in.readShort());
            case Tag.TAG_INT: accounter.m_6800_(12); return IntTag.m_128679_(in.readInt());
            case Tag.TAG_LONG: accounter.m_6800_(16); return LongTag.m_128882_(in.readLong());
            case Tag.TAG_FLOAT: accounter.m_6800_(12); return FloatTag.m_128566_(in.readFloat());
            case Tag.TAG_DOUBLE: accounter.m_6800_(16); return DoubleTag.m_128500_(in.readDouble());
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                accounter.m_6800_(36 + 2L * s.length());
                return StringTag.m_129297_(s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                int n = in.readInt();
                accounter.m_6800_(24 + n);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = in.readInt();
                accounter.m_6800_(24 + 4L * n);
                int[] a = new int[n];
                for (int k = 0; k < n; k++) a[k] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = in.readInt();
                accounter.m_6800_(24 + 8L * n);
                long[] a = new long[n];
                for (int k = 0; k < n; k++) a[k] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                byte element = in.readByte();
                int n = in.readInt();
                accounter.m_6800_(37 + 4L * n);
                if (element == Tag.TAG_END && n > 0) throw new RuntimeException("Missing type on ListTag");
                List<Tag> list = new ArrayList<>(n);
                for (int k = 0; k < n; k++) list.add(read(element, in, depth + 1, accounter));
                return new ListTag(list, n == 0 ? (byte) Tag.TAG_END : element);
            }
            case Tag.TAG_COMPOUND: {
                accounter.m_6800_(48);
                Map<String, Tag> map = new HashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    accounter.m_6800_(28 + 2L * key.length());
                    map.put(key, read(t, in, depth + 1, accounter));
                }
                return new CompoundTag(map);
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}
