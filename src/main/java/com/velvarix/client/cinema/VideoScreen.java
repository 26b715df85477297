/*
 * Plays a pre-recorded film as a full-screen Minecraft screen. It draws frames from an MfVideo
 * into a GL texture and streams its PCM chunks through an OpenAL source. file() decides whether a
 * playable recording exists, and play() or playLocal() opens it and installs the screen. Each
 * render call refills audio buffers, reads the sound clock, shows the newest due frame, draws the
 * hold-to-skip hint and checks for the end. finish() and m_7861_() share the finished and told
 * flags, so the server is told once and all native resources are freed when the screen goes away.
 */
package com.velvarix.client.cinema;

import com.velvarix.VelvaRix;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

import org.lwjgl.openal.AL10;

/**
 * Plays the prologue film from the config folder, picture and sound. The
 * picture is paced against the sound clock so the two cannot drift; until any
 * sound is queued the wall clock is used.
 */
public class VideoScreen extends Screen
{
    /**
     * Seconds Escape must stay down before the film is skipped.
     */
    private static final float HOLD = 1.1f;
    /**
     * All buffers are generated together in m_7856_ and deleted together in m_7861_.
     */
    private static final int AL_BUFFERS = 24;

    private final MfVideo video;
    private final String id;
    private int texture = -1;
    private final java.nio.ByteBuffer upload;
    private int source = -1;
    private final int[] buffers = new int[AL_BUFFERS];
    /**
     * Buffers not queued on the source. queued counts the ones that are, and soundClock() moves
     * buffers between the two as the source finishes them.
     */
    private final java.util.ArrayDeque<Integer> free = new java.util.ArrayDeque<>();
    private int queued;
    /**
     * Stereo frames fully played by buffers already unqueued. The source's offset inside the
     * current buffer is added on top.
     */
    private long samplesDone;
    /**
     * System.nanoTime() at the first render, or -1 before that. It is the fallback clock until
     * sound arrives.
     */
    private long started = -1;
    /**
     * Time of the last uploaded frame, or -1 before any. Nothing is drawn from the texture until
     * it is set.
     */
    private double lastShown = -1;
    private boolean finished, told;
    /**
     * Set in m_7856_ and cleared in m_7861_. active() reports whether one of these screens is
     * showing.
     */
    private static VideoScreen current;
    /**
     * lastInput starts far in the past, so the hint fade value is below zero and the hint stays
     * hidden until the first input.
     */
    private long holdStart = -1, lastInput = -100000;
    // A local playback reports nothing to the server and returns to the
    // screen it came from.
    private boolean local;
    private Screen back;

    /** The recording on disk, if there is one worth playing. */
    public static java.io.File file(String id)
    {
        // Nothing plays back while the cinema recorder is running. A replay
        // plays the same recording as its scene.
        if (CinemaRecorder.enabled())
        {
            return null;
        }
        // A replay id maps to its scene's file, so "intro_replay" looks for cinema/intro.mp4 under
        // the game folder.
        String name = id.replace("_replay", "");
        java.io.File f = new java.io.File(Minecraft.m_91087_().f_91069_, "config/velvarix/" +
                "cinema/" + name + ".mp4");
        // Files of 1024 bytes or less are ignored. Otherwise the file still counts only when
        // MfVideo.supported() is true.
        return f.isFile() && f.length() > 1024 && MfVideo.supported() ? f : null;
    }

    public static boolean available(String id)
    {
        return file(id) != null;
    }

    /**
     * Plays a recording from disk and returns to {@code back} when it ends;
     * false if it cannot be played.
     */
    public static boolean playLocal(String id, Screen back)
    {
        // Same steps as play(), except the screen is marked local and remembers back, so finish()
        // returns there and tell() sends nothing.
        java.io.File f = file(id);
        if (f == null)
        {
            return false;
        }
        try
        {
            MfVideo v = MfVideo.open(f);
            Minecraft mc = Minecraft.m_91087_();
            mc.m_91397_().m_120186_();
            mc.m_91106_().m_120405_();
            VideoScreen screen = new VideoScreen(v, id);
            screen.local = true;
            screen.back = back;
            mc.m_91152_(screen);
            return true;
        }
        catch (Throwable t)
        {
            VelvaRix.LOGGER.warn("[VelvaRix] prologue video unavailable: {}", t.toString());
            return false;
        }
    }

    /** Opens the recording if one is on disk; false leaves the caller to go live. */
    public static boolean play(String id)
    {
        java.io.File f = file(id);
        if (f == null)
        {
            return false;
        }
        try
        {
            // Any failure while opening is logged and returns false, leaving the caller to play
            // the live film.
            MfVideo v = MfVideo.open(f);
            Minecraft mc = Minecraft.m_91087_();
            mc.m_91397_().m_120186_();
            mc.m_91106_().m_120405_();
            mc.m_91152_(new VideoScreen(v, id));
            return true;
        }
        catch (Throwable t)
        {
            VelvaRix.LOGGER.warn("[VelvaRix] prologue video unavailable, playing the live film: {}", t.toString());
            return false;
        }
    }

    private VideoScreen(MfVideo video, String id)
    {
        super(net.minecraft.network.chat.Component.m_237115_("scene.velvarix.title_card"));
        this.video = video;
        this.id = id;
        // One direct buffer sized for a whole BGRA frame is reused for every upload.
        upload = org.lwjgl.BufferUtils.createByteBuffer(video.width * video.height * 4);
    }

    @Override
    protected void m_7856_()
    {
        current = this;
        // The guards keep a repeated call from creating a second texture or audio source for the
        // same screen.
        if (texture < 0)
        {
            texture = com.mojang.blaze3d.platform.TextureUtil.generateTextureId();
            com.mojang.blaze3d.systems.RenderSystem.bindTexture(texture);
            com.mojang.blaze3d.platform.GlStateManager._texParameter(3553, 10241, 9729);
            com.mojang.blaze3d.platform.GlStateManager._texParameter(3553, 10240, 9729);
            com.mojang.blaze3d.platform.GlStateManager._texParameter(3553, 10242, 33071);
            com.mojang.blaze3d.platform.GlStateManager._texParameter(3553, 10243, 33071);
            // This allocates storage at the video's size with no data. Each frame later fills it
            // in place with glTexSubImage2D.
            com.mojang.blaze3d.platform.GlStateManager._texImage2D(3553, 0, 32849,
                    video.width, video.height, 0, 32993, 5121, null);
        }
        if (source < 0)
        {
            source = AL10.alGenSources();
            AL10.alGenBuffers(buffers);
            for (int b : buffers)
            {
                free.add(b);
            }
            // The source is relative at position 0,0,0, so the film sounds the same wherever the
            // listener stands. Gain is refreshed on every clock read.
            AL10.alSourcef(source, AL10.AL_GAIN, volume());
            AL10.alSource3f(source, AL10.AL_POSITION, 0, 0, 0);
            AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
        }
    }

    private static float volume()
    {
        Minecraft mc = Minecraft.m_91087_();
        // MASTER level times the RECORDS level, with RECORDS raised to at least 0.35, then passed
        // to Mth.m_14036_ with 0 and 1. MASTER 0.8 and RECORDS 0.1 give 0.8 × 0.35 = 0.28.
        return Mth.m_14036_(mc.f_91066_.m_92147_(SoundSource.MASTER)
                * Math.max(0.35f, mc.f_91066_.m_92147_(SoundSource.RECORDS)), 0, 1);
    }

    /**
     * Returns seconds of sound played. Before m_7856_ has made a source it returns 0, and until
     * any buffer is queued the result is unused, because the wall clock rules.
     */
    private double soundClock()
    {
        if (source < 0)
        {
            return 0;
        }
        int processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
        while (processed-- > 0)
        {
            int b = AL10.alSourceUnqueueBuffers(source);
            // A 16-bit stereo frame takes 4 bytes, so a 19,200-byte buffer adds 4,800 frames, or
            // 0.1 s at 48 kHz.
            samplesDone += AL10.alGetBufferi(b, AL10.AL_SIZE) / 4;
            queued--;
            free.add(b);
        }
        // A buffer leaves free only after fill() queues it. When no PCM is waiting, it stays at
        // the head for the next call.
        while (!free.isEmpty() && fill(free.peek()))
        {
            free.poll();
        }
        int state = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
        // A source that ran out of queued audio stops. It is restarted as soon as refilled buffers
        // are queued again.
        if (state != AL10.AL_PLAYING && queued > 0)
        {
            AL10.alSourcePlay(source);
        }
        AL10.alSourcef(source, AL10.AL_GAIN, volume());
        int offset = AL10.alGetSourcei(source, org.lwjgl.openal.AL11.AL_SAMPLE_OFFSET);
        // With samplesDone = 96,000 and an offset of 1,200, the clock reads 97,200 / 48,000 =
        // 2.025 s.
        return (samplesDone + offset) / (double) MfVideo.SAMPLE_RATE;
    }

    private boolean fill(int buffer)
    {
        // Takes one decoded chunk per buffer. Returning false tells soundClock() to stop refilling
        // for this call.
        short[] pcm = video.sound.poll();
        if (pcm == null)
        {
            return false;
        }
        java.nio.ShortBuffer sb = org.lwjgl.BufferUtils.createShortBuffer(pcm.length);
        sb.put(pcm).flip();
        AL10.alBufferData(buffer, AL10.AL_FORMAT_STEREO16, sb, MfVideo.SAMPLE_RATE);
        AL10.alSourceQueueBuffers(source, buffer);
        queued++;
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial)
    {
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF000000);

        // The wall clock starts at the first drawn frame, not at construction.
        if (started < 0)
        {
            started = System.nanoTime();
        }
        double wall = (System.nanoTime() - started) / 1_000_000_000d;
        double clock = soundClock();
        // Once any sound has been heard it keeps the role for good.
        boolean hasSound = samplesDone > 0 || queued > 0;
        // Picture follows the sound clock once any sound is queued or played, and the wall clock
        // before that.
        double now = hasSound ? clock : wall;

        // Show the newest frame that is due; older ones are dropped.
        MfVideo.Frame show = null;
        while (true)
        {
            MfVideo.Frame f = video.frames.peek();
            // Frames up to 20 ms ahead of the clock count as due. Polling continues while frames
            // are due, so only the last due one is uploaded and the rest are dropped.
            if (f == null || f.time() > now + 0.02)
            {
                break;
            }
            show = video.frames.poll();
        }
        if (show != null)
        {
            // clear() resets the reused buffer before the new frame is copied in and flipped for
            // upload.
            upload.clear();
            upload.put(show.bgra()).flip();
            com.mojang.blaze3d.systems.RenderSystem.bindTexture(texture);
            com.mojang.blaze3d.platform.GlStateManager._pixelStore(3314, 0);
            com.mojang.blaze3d.platform.GlStateManager._pixelStore(3316, 0);
            com.mojang.blaze3d.platform.GlStateManager._pixelStore(3315, 0);
            com.mojang.blaze3d.platform.GlStateManager._pixelStore(3317, 4);
            org.lwjgl.opengl.GL11.glTexSubImage2D(3553, 0, 0, 0, video.width, video.height,
                    32993, 5121, upload);
            lastShown = show.time();
        }
        if (lastShown >= 0)
        {
            blit(g);
            // The picture fades in over its first 1.2 s of film time. At lastShown = 0.6, in =
            // 0.5, and a black overlay of alpha 127 is drawn on top.
            float in = (float) Math.min(1, lastShown / 1.2);
            if (in < 1)
            {
                g.m_280509_(0, 0, this.f_96543_, this.f_96544_, ((int) ((1 - in) * 255)) << 24);
            }
        }

        devShot(now);
        skipHint(g);

        // The film ends only when decoding is over, every frame is shown, and the sound is done or
        // never existed. Sound is done when the PCM queue is empty and the source has nothing
        // queued or has stopped playing.
        if (!finished && video.ended && video.frames.isEmpty()
                && (video.sound.isEmpty() || !hasSound)
                && (queued == 0 || source < 0
                || AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING))
        {
            finish();
        }
    }

    // With VELVARIX_FILM set, logs the clocks and takes screenshots at
    // regular intervals for checking the film.
    private static final String FILM = System.getenv("VELVARIX_FILM");
    private int shots;

    private void devShot(double now)
    {
        if (FILM == null)
        {
            return;
        }
        // VELVARIX_FILM is read as a number of seconds and multiplied by ten for the shot
        // interval; a non-numeric value throws here.
        double step = Double.parseDouble(FILM) * 10;
        // The interval is the variable's value times ten. A value of 0.5 gives a shot every 5 s of
        // film time, at 0, 5, 10 and so on.
        if (now < shots * step)
        {
            return;
        }
        shots++;
        VelvaRix.LOGGER.info("[VelvaRix] video at {} s, picture {} s, sound queued {}",
                String.format(java.util.Locale.ROOT, "%.2f", now),
                String.format(java.util.Locale.ROOT, "%.2f", lastShown), queued);
        // The file name uses tenths of a second, so now = 12.34 gives video_0123.png.
        net.minecraft.client.Screenshot.m_92295_(Minecraft.m_91087_().f_91069_,
                String.format("video_%04d.png", (int) Math.round(now * 10)),
                Minecraft.m_91087_().m_91385_(), msg -> {});
    }

    private void blit(GuiGraphics g)
    {
        // The smaller scale keeps the whole frame visible, centred with black bars. A 1920×1080
        // video on a 480×360 screen gives sc = 0.25, w = 480, h = 270, x = 0 and y = 45.
        float sc = Math.min((float) this.f_96543_ / video.width, (float) this.f_96544_ / video.height);
        float w = video.width * sc, h = video.height * sc;
        float x = (this.f_96543_ - w) / 2, y = (this.f_96544_ - h) / 2;
        com.mojang.blaze3d.systems.RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::m_172817_);
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, texture);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, 1);
        org.joml.Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        com.mojang.blaze3d.vertex.BufferBuilder b = com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        b.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85817_);
        // The quad is emitted bottom-left, bottom-right, top-right, top-left, with texture v = 1
        // at the bottom edge and v = 0 at the top.
        b.m_252986_(m, x, y + h, 0).m_7421_(0, 1).m_5752_();
        b.m_252986_(m, x + w, y + h, 0).m_7421_(1, 1).m_5752_();
        b.m_252986_(m, x + w, y, 0).m_7421_(1, 0).m_5752_();
        b.m_252986_(m, x, y, 0).m_7421_(0, 0).m_5752_();
        com.mojang.blaze3d.vertex.BufferUploader.m_231202_(b.m_231175_());
    }

    // Holding Escape skips the film; the hint fades out a few seconds after
    // the last input, and its ring fills while the key is held.
    private void skipHint(GuiGraphics g)
    {
        long now = System.currentTimeMillis();
        boolean down = com.mojang.blaze3d.platform.InputConstants.m_84830_(
                Minecraft.m_91087_().m_91268_().m_85439_(), 256);
        if (down)
        {
            // holdStart keeps the moment the key first went down. Releasing the key resets it, so
            // the hold time starts over.
            if (holdStart < 0) holdStart = now;
            lastInput = now;
        }
        else
        {
            holdStart = -1;
        }
        float held = holdStart < 0 ? 0 : (now - holdStart) / 1000f;
        // Holding for HOLD seconds calls finish() once and skips drawing the hint for this frame.
        if (held >= HOLD && !finished)
        {
            finish();
            return;
        }
        // The raw value is 1 for the first 2.2 s after the last input and falls to 0 over the next
        // 0.6 s. At 2,500 ms it is 1 − 300/600 = 0.5, giving a text alpha of 100.
        float show = Mth.m_14036_(1 - (now - lastInput - 2200) / 600f, 0, 1);
        if (show <= 0.01f)
        {
            return;
        }
        net.minecraft.network.chat.Component hint =
                net.minecraft.network.chat.Component.m_237115_("cinema.velvarix.hold_skip");
        int tw = f_96547_.m_92852_(hint);
        int cx = this.f_96543_ - 18, cy = 14;
        g.m_280614_(f_96547_, hint, cx - 12 - tw, cy - 4,
                ((int) (show * 200)) << 24 | 0x9aa8b4, false);
        CinemaCards.ring(g, cx, cy, 6f, held / HOLD, show);
    }

    @Override
    public boolean m_6375_(double x, double y, int button)
    {
        // Each click and key press makes the hint visible again, and returning true marks the
        // event as handled.
        lastInput = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods)
    {
        lastInput = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean m_6913_()
    {
        return false;
    }

    @Override
    public boolean m_7043_()
    {
        return false;
    }

    public static boolean active()
    {
        return current != null;
    }

    private void finish()
    {
        // Both Escape skipping and the natural end can reach this method, and the flag makes only
        // the first call act.
        if (finished)
        {
            return;
        }
        finished = true;
        tell();
        // A local playback goes back to its own menu and ends there; the
        // screen being replaced stops its sound in m_7861_.
        Minecraft.m_91087_().m_91152_(local ? back : null);
    }

    private void tell()
    {
        // told makes the server message go out at most once per screen, and local playback never
        // sends it.
        if (!told && !local)
        {
            told = true;
            com.velvarix.net.FCNetwork.toServer(new com.velvarix.net.c2s.C2SCinema(1, id, 0, 0, 0));
        }
    }

    @Override
    public void m_7861_()
    {
        // Setting finished here keeps a later render from calling finish() again after the screen
        // is gone.
        finished = true;
        tell();
        current = null;
        // The decoder is closed before the audio objects are torn down, so its thread stops
        // filling the sound queue.
        video.close();
        if (source >= 0)
        {
            AL10.alSourceStop(source);
            // Every buffer still queued is unqueued after stopping, before the source and buffers
            // are deleted, because OpenAL refuses to delete buffers that are still queued.
            int left = AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED);
            while (left-- > 0)
            {
                AL10.alSourceUnqueueBuffers(source);
            }
            AL10.alDeleteSources(source);
            AL10.alDeleteBuffers(buffers);
            source = -1;
        }
        if (texture >= 0)
        {
            // The texture id is released and reset to -1, so a later m_7856_ on this screen would
            // create a new one.
            com.mojang.blaze3d.platform.TextureUtil.releaseTextureId(texture);
            texture = -1;
        }
    }
}
