package com.velvarix.net.s2c;

import com.mojang.blaze3d.platform.NativeImage;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SGuardScreenshot;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.function.Supplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: FishGuard asks for a picture of the game. The client grabs its own frame (the
 * game's render target, nothing else on the machine), shrinks it to a JPEG that fits one
 * server-bound packet and answers with {@link C2SGuardScreenshot}.
 */
public class S2CGuardScreenshot {

    public S2CGuardScreenshot() {
    }

    public S2CGuardScreenshot(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> Capture.answer()));
        ctx.get().setPacketHandled(true);
    }

    /** Client-only: loaded only when the handler runs on a client. */
    private static final class Capture {
        /** Widest picture tried first; each failed fit halves it. */
        private static final int START_WIDTH = 640;
        /**
         * For each width these are tried in order, best quality first.
         */
        private static final float[] QUALITIES = {0.7F, 0.5F, 0.3F};

        static void answer() {
            Minecraft mc = Minecraft.m_91087_();
            // With no local player there is nothing to capture, and nothing is sent.
            if (mc.f_91074_ == null) return;
            int w, h;
            int[] argb;
            // The frame is read on the render thread, which is where the handler runs.
            try (NativeImage frame = Screenshot.m_92279_(mc.m_91385_())) {
                // Size and pixels are copied out inside the block, because the native image is
                // freed when the block closes.
                w = frame.m_84982_();
                h = frame.m_85084_();
                argb = frame.m_85118_();
            }
            // An empty frame gives no picture and no answer.
            if (w <= 0 || h <= 0) return;
            // TYPE_INT_RGB drops the alpha channel, which JPEG cannot store.
            BufferedImage full = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            full.setRGB(0, 0, w, h, argb, 0, w);
            byte[] jpeg = fit(full);
            // A picture that cannot be made small enough is not sent; the server keeps waiting.
            if (jpeg != null) FCNetwork.toServer(new C2SGuardScreenshot(jpeg));
        }

        /** The largest, best-quality JPEG under {@link C2SGuardScreenshot#MAX_BYTES}, or null. */
        private static byte[] fit(BufferedImage full) {
            // The widths tried are 640, 320, 160 and 80. A frame narrower than 80 pixels is never
            // tried, and the result is null.
            for (int width = Math.min(START_WIDTH, full.getWidth()); width >= 80; width /= 2) {
                // Height keeps the aspect ratio: a 1920 by 1080 frame at width 640 gives 360. The
                // floor of 1 covers very wide frames.
                int height = Math.max(1, Math.round(full.getHeight() * (width / (float) full.getWidth())));
                BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = small.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(full, 0, 0, width, height, null);
                g.dispose();
                for (float quality : QUALITIES) {
                    byte[] out = jpeg(small, quality);
                    // The first pair under the limit wins, so a larger width beats higher quality.
                    // That is at most 12 tries.
                    if (out != null && out.length <= C2SGuardScreenshot.MAX_BYTES) return out;
                }
            }
            return null;
        }

        private static byte[] jpeg(BufferedImage image, float quality) {
            // The first JPEG writer that ImageIO offers is used.
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
            try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                 ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(quality);
                writer.setOutput(out);
                writer.write(null, new IIOImage(image, null, null), param);
                // Flushed so all buffered output reaches the byte array before it is copied.
                out.flush();
                return bytes.toByteArray();
            } catch (Exception e) {
                // Any failure counts as no fit at this quality, and fit moves on to the next try.
                return null;
            } finally {
                // Disposed on every path, because fit may call this up to 12 times per answer.
                writer.dispose();
            }
        }
    }
}
