/*
 * Decodes a video file into timed BGRA frames and 48 kHz stereo 16-bit PCM chunks, calling the
 * native media libraries through JNA. open() loads the libraries once, builds a source reader for
 * the file, asks it for RGB32 video and PCM audio, and reads the frame size. It then starts a
 * daemon thread that runs decode(). That thread pulls samples, copies their bytes into Java arrays
 * and pushes them into the two bounded queues, which the player drains. close() sets the closing
 * flag, waits briefly for the thread to stop and releases the reader.
 */
package com.velvarix.client.cinema;

import com.velvarix.VelvaRix;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid.GUID;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Decodes an MP4 through Media Foundation. Video comes back as BGRA frames
 * stamped with their time, audio as interleaved stereo 16-bit PCM.
 */
final class MfVideo implements AutoCloseable
{
    private static final int MF_VERSION = (2 << 16) | 112;
    private static final int FIRST_VIDEO = 0xFFFFFFFC;
    private static final int FIRST_AUDIO = 0xFFFFFFFD;
    private static final int ANY_STREAM = 0xFFFFFFFE;
    private static final int ALL_STREAMS = 0xFFFFFFFE;
    private static final int END_OF_STREAM = 0x0002;

    /**
     * Each identifier is passed to native calls as its own 16-byte block made by guid(); VIDEO is
     * also compared by value in isVideo().
     */
    private static final GUID MT_MAJOR = new GUID("48eba18e-f8c9-4687-bf11-0a74c9f96a8f");
    private static final GUID MT_SUB = new GUID("f7e34c9a-42e8-4714-b74b-cb29d72c35e5");
    private static final GUID VIDEO = new GUID("73646976-0000-0010-8000-00AA00389B71");
    private static final GUID AUDIO = new GUID("73647561-0000-0010-8000-00AA00389B71");
    private static final GUID RGB32 = new GUID("00000016-0000-0010-8000-00AA00389B71");
    private static final GUID PCM = new GUID("00000001-0000-0010-8000-00AA00389B71");
    private static final GUID FRAME_SIZE = new GUID("1652c33d-d6b2-4012-b834-72030849a37d");
    private static final GUID BITS = new GUID("f2deb57f-40fa-4764-aa33-ed4f2d1ff669");
    private static final GUID RATE = new GUID("5faeeae7-0290-4c31-9e8a-c534f68d9dba");
    private static final GUID CHANNELS = new GUID("37e48bf5-645e-4c5b-89de-ada9e29b696a");
    private static final GUID VIDEO_PROCESSING = new GUID("fb394f3d-ccf1-42ee-bbb3-f9b845d5681d");

    /**
     * The audio type asks for this rate, and VideoScreen divides its played-sample count by it to
     * get its clock.
     */
    static final int SAMPLE_RATE = 48000;

    record Frame(double time, byte[] bgra) {}

    /**
     * Both queues are bounded, so a full queue makes the decoder thread wait. Decoding therefore
     * runs at most six frames ahead of the display, and at most 96 PCM chunks ahead of the audio.
     */
    final BlockingQueue<Frame> frames = new ArrayBlockingQueue<>(6);
    final BlockingQueue<short[]> sound = new ArrayBlockingQueue<>(96);
    final int width, height;
    /**
     * decode() sets ended once as it returns. failed is set when a native read returns a negative
     * status or an exception stops the loop.
     */
    volatile boolean ended, failed;
    private volatile boolean closing;
    private final Pointer reader;
    private Thread thread;
    /**
     * These are set only inside the synchronized init(), so the libraries and function handles are
     * looked up at most once per successful start.
     */
    private static boolean started;
    private static Function startup, createAttributes, createMediaType, createReader;

    private MfVideo(Pointer reader, int width, int height)
    {
        this.reader = reader;
        this.width = width;
        this.height = height;
    }

    /** True on Windows when Media Foundation starts up. */
    static boolean supported()
    {
        if (!Platform.isWindows())
        {
            return false;
        }
        // Any Throwable counts as unsupported, including link errors raised when the libraries
        // cannot be loaded.
        try
        {
            init();
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * started is set only after the startup call passes check(). A failed startup throws here, and
     * the next call tries again.
     */
    private static synchronized void init()
    {
        if (started)
        {
            return;
        }
        NativeLibrary plat = NativeLibrary.getInstance("mfplat");
        NativeLibrary readWrite = NativeLibrary.getInstance("mfreadwrite");
        startup = plat.getFunction("MFStartup");
        createAttributes = plat.getFunction("MFCreateAttributes");
        createMediaType = plat.getFunction("MFCreateMediaType");
        createReader = readWrite.getFunction("MFCreateSourceReaderFromURL");
        check(startup.invokeInt(new Object[]{MF_VERSION, 0}), "MFStartup");
        started = true;
    }

    static MfVideo open(File file)
    {
        init();

        PointerByReference attrs = new PointerByReference();
        check(createAttributes.invokeInt(new Object[]{attrs, 1}), "MFCreateAttributes");
        Pointer attributes = attrs.getValue();
        // The attributes object only carries this one flag into reader creation. The finally block
        // releases it whether creation succeeds or throws.
        check(com(attributes, 21, guid(VIDEO_PROCESSING), 1), "video processing");

        PointerByReference out = new PointerByReference();
        try
        {
            check(createReader.invokeInt(new Object[]{new WString(file.getAbsolutePath()), attributes, out}),
                    "MFCreateSourceReaderFromURL");
        }
        finally
        {
            release(attributes);
        }
        Pointer sourceReader = out.getValue();
        try
        {
            // Every stream is deselected first, and then only the first video and first audio
            // streams are selected, so no other stream's samples reach decode().
            com(sourceReader, 4, ANY_STREAM, 0);
            com(sourceReader, 4, FIRST_VIDEO, 1);
            com(sourceReader, 4, FIRST_AUDIO, 1);

            Pointer videoType = mediaType(VIDEO, RGB32);
            check(com(sourceReader, 7, FIRST_VIDEO, Pointer.NULL, videoType), "video type");
            release(videoType);

            Pointer audioType = mediaType(AUDIO, PCM);
            com(audioType, 21, guid(BITS), 16);
            com(audioType, 21, guid(RATE), SAMPLE_RATE);
            com(audioType, 21, guid(CHANNELS), 2);
            // Audio is optional. If the PCM type is refused, the audio stream is deselected and
            // decode() sees only video, whereas a refused video type throws through check().
            int audioOk = com(sourceReader, 7, FIRST_AUDIO, Pointer.NULL, audioType);
            release(audioType);
            if (audioOk < 0)
            {
                com(sourceReader, 4, FIRST_AUDIO, 0);
            }

            PointerByReference currentType = new PointerByReference();
            check(com(sourceReader, 6, FIRST_VIDEO, currentType), "current type");
            LongByReference size = new LongByReference();
            check(com(currentType.getValue(), 8, guid(FRAME_SIZE), size), "frame size");
            release(currentType.getValue());
            // The frame size packs width in the high 32 bits and height in the low 32. For
            // example, 0x0000078000000438 gives w = 1920 and h = 1080.
            int w = (int) (size.getValue() >>> 32);
            int h = (int) (size.getValue() & 0xFFFFFFFFL);

            MfVideo v = new MfVideo(sourceReader, w, h);
            // The thread is a daemon, so a decode still running cannot keep the JVM alive on exit.
            v.thread = new Thread(v::decode, "VelvaRix prologue video");
            v.thread.setDaemon(true);
            v.thread.start();
            return v;
        }
        catch (RuntimeException e)
        {
            // Only RuntimeExceptions reach this block. The reader is released before rethrowing,
            // because no MfVideo exists yet to own it.
            release(sourceReader);
            throw e;
        }
    }

    /**
     * The caller owns the returned object and must release it, as open() does after each use.
     */
    private static Pointer mediaType(GUID major, GUID sub)
    {
        PointerByReference t = new PointerByReference();
        check(createMediaType.invokeInt(new Object[]{t}), "MFCreateMediaType");
        Pointer p = t.getValue();
        com(p, 24, guid(MT_MAJOR), guid(major));
        com(p, 24, guid(MT_SUB), guid(sub));
        return p;
    }

    private void decode()
    {
        IntByReference index = new IntByReference();
        IntByReference flags = new IntByReference();
        LongByReference time = new LongByReference();
        PointerByReference sample = new PointerByReference();
        // Four bytes per pixel. A 1920×1080 frame is 8,294,400 bytes.
        int frameBytes = width * height * 4;
        try
        {
            while (!closing)
            {
                // The slot is cleared before each read, so a call that returns no sample (for
                // example one that only reports end of stream) leaves it null and skips the copy.
                sample.setValue(Pointer.NULL);
                int hr = com(reader, 9, ALL_STREAMS, 0, index, flags, time, sample);
                if (hr < 0)
                {
                    failed = true;
                    break;
                }
                Pointer s = sample.getValue();
                if (s != null)
                {
                    try
                    {
                        PointerByReference buf = new PointerByReference();
                        if (com(s, 41, buf) >= 0)
                        {
                            Pointer b = buf.getValue();
                            PointerByReference data = new PointerByReference();
                            IntByReference max = new IntByReference();
                            IntByReference len = new IntByReference();
                            if (com(b, 3, data, max, len) >= 0)
                            {
                                Pointer d = data.getValue();
                                // Timestamps are divided by 1e7 to give seconds, so 20,000,000
                                // becomes 2.0 s.
                                double t = time.getValue() / 1e7;
                                if (isVideo(index.getValue()))
                                {
                                    byte[] px = new byte[frameBytes];
                                    // At most frameBytes are copied. A shorter buffer leaves the
                                    // rest of px zero, and a longer one is cut off.
                                    d.read(0, px, 0, Math.min(frameBytes, len.getValue()));
                                    // The bytes are already in Java memory here, so the buffer
                                    // call is made before the possibly long wait on a full queue.
                                    com(b, 4);
                                    while (!closing && !frames.offer(new Frame(t, px), 50, TimeUnit.MILLISECONDS))
                                    {
                                    }
                                }
                                else
                                {
                                    // Two bytes per 16-bit value. A 19,200-byte buffer becomes
                                    // 9,600 shorts, which is 4,800 stereo frames or 0.1 s at 48
                                    // kHz.
                                    short[] pcm = new short[len.getValue() / 2];
                                    d.read(0, pcm, 0, pcm.length);
                                    com(b, 4);
                                    // Waits until playback makes room or the
                                    // video is closed.
                                    while (!closing && !sound.offer(pcm, 50, TimeUnit.MILLISECONDS))
                                    {
                                    }
                                }
                            }
                            release(b);
                        }
                    }
                    finally
                    {
                        release(s);
                    }
                }
                // Only the video stream's end stops the loop. If audio ends first, decoding goes
                // on until the video ends too.
                if ((flags.getValue() & END_OF_STREAM) != 0 && isVideo(index.getValue()))
                {
                    break;
                }
            }
        }
        catch (Throwable t)
        {
            VelvaRix.LOGGER.warn("[VelvaRix] prologue video stopped: {}", t.toString());
            failed = true;
        }
        // This is reached on a normal end, a read failure and a caught Throwable alike.
        ended = true;
    }

    /**
     * -1 until the first stream whose major type equals VIDEO is found. After that, each index is
     * simply compared with the cached one.
     */
    private int videoIndex = -1;

    private boolean isVideo(int index)
    {
        if (videoIndex < 0)
        {
            PointerByReference t = new PointerByReference();
            // If this query fails, videoIndex stays -1 and the comparison below returns false, so
            // the sample is treated as audio.
            if (com(reader, 6, index, t) >= 0)
            {
                GUID major = new GUID();
                com(t.getValue(), 33, major.getPointer());
                major.read();
                release(t.getValue());
                if (!major.equals(VIDEO))
                {
                    return false;
                }
                videoIndex = index;
            }
        }
        return index == videoIndex;
    }

    @Override
    public void close()
    {
        // decode() checks closing at the top of each loop and in both queue-wait loops, so it
        // exits within about one 50 ms offer timeout unless a native read is still blocking.
        closing = true;
        if (thread != null)
        {
            try
            {
                // The wait is capped at 2 s. The reader is released afterwards whether or not the
                // thread has stopped.
                thread.join(2000);
            }
            catch (InterruptedException ignored)
            {
                Thread.currentThread().interrupt();
            }
        }
        release(reader);
    }

    /**
     * Copies the 16 bytes into fresh native memory, so each call returns a separate block that
     * does not share the GUID's own storage.
     */
    private static Pointer guid(GUID g)
    {
        Memory m = new Memory(16);
        g.write();
        m.write(0, g.getPointer().getByteArray(0, 16), 0, 16);
        return m;
    }

    /**
     * Calls a method on a native object by its slot number. It reads the table pointer stored at
     * the object's start and prepends the object itself as the first argument.
     */
    private static int com(Pointer obj, int index, Object... args)
    {
        Pointer vtable = obj.getPointer(0);
        // The slot address is index times the pointer size. Slot 9 on a 64-bit JVM sits at byte 72
        // of the table.
        Function f = Function.getFunction(vtable.getPointer((long) index * Native.POINTER_SIZE), 63);
        Object[] all = new Object[args.length + 1];
        all[0] = obj;
        System.arraycopy(args, 0, all, 1, args.length);
        return f.invokeInt(all);
    }

    /**
     * A null object is ignored, so callers may pass values that were never filled in.
     */
    private static void release(Pointer obj)
    {
        if (obj != null)
        {
            com(obj, 2);
        }
    }

    /**
     * A negative status means failure. For example, hr = 0x80004005 throws "video type failed:
     * 0x80004005".
     */
    private static void check(int hr, String what)
    {
        if (hr < 0)
        {
            throw new IllegalStateException(what + " failed: 0x" + Integer.toHexString(hr));
        }
    }
}
