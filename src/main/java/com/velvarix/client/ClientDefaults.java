package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.VelvaRixSettings;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.ParticleStatus;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client defaults. The language is set to Russian once, on the launch where
 * the mark file under config/velvarix does not exist yet; the player may
 * change it afterwards. Light settings for a weak computer are applied once
 * the same way, under their own mark file.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientDefaults {

    /**
     * The mark file names decide whether each one-time default has already run; renaming either
     * one makes it run again on the next launch.
     */
    private static final String MARK = "velvarix-russian-v1.txt";
    private static final String WEAK_MARK = "velvarix-weakpc-v1.txt";

    private ClientDefaults() {
    }

    public static void apply() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null) {
            return;
        }
        Options options = mc.f_91066_;
        boolean changed = false;

        // The language only while the mark file does not exist yet; after that
        // the player's choice is left alone.
        Path mark = mc.f_91069_.toPath().resolve("config").resolve("velvarix").resolve(MARK);
        try {
            if (!Files.exists(mark)) {
                if (!"ru_ru".equals(options.f_92075_)) {
                    options.f_92075_ = "ru_ru";
                    changed = true;
                    VelvaRix.LOGGER.info("[VelvaRix] language set to Russian");
                }
                Files.createDirectories(mark.getParent());
                // Written even when the language was already Russian, so the check runs only on
                // the first launch.
                Files.writeString(mark, "ru_ru set once; the player may choose another language afterwards\n");
            }
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not record the language default: {}", e.toString());
        }

        // This option is switched off whenever it is found on
        if (options.m_231817_().m_231551_()) {
            // The change is queued onto the client thread and saved there, independent of the
            // changed flag below.
            mc.execute(() -> {
                options.m_231817_().m_231514_(false);
                options.m_92169_();
            });
        }

        if (changed) {
            options.m_92169_();
        }

        weakComputer(mc);
    }

    /**
     * Once, while its mark file does not exist yet: on a machine with few cores
     * or a small heap, lighter video settings and fewer VelvaRix effects.
     */
    private static void weakComputer(Minecraft mc) {
        Path mark = mc.f_91069_.toPath().resolve("config").resolve("velvarix").resolve(WEAK_MARK);
        if (Files.exists(mark)) {
            return;
        }
        int cores = Runtime.getRuntime().availableProcessors();
        // Max heap in megabytes; a 4096 MB heap on eight cores is not weak, a 2048 MB one is.
        long heapMb = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
        // The heap assigned to the game decides, not the machine's total memory
        boolean weak = cores <= 4 || heapMb < 3000;
        try {
            Files.createDirectories(mark.getParent());
            // The mark is written before the settings change, so a machine is judged only once
            // even if the result is weak=false.
            Files.writeString(mark, "cores=" + cores + " heapMb=" + heapMb + " weak=" + weak + "\n");
        } catch (Exception e) {
            // If the mark cannot be written nothing is applied, so the light settings are never
            // applied without the mark that keeps them from repeating.
            return;
        }
        if (!weak) {
            return;
        }
        mc.execute(() -> {
            Options options = mc.f_91066_;
            // Lowered only, never raised: a value already at or below 8 is left as the player set
            // it.
            if (options.m_231984_().m_231551_() > 8) {
                options.m_231984_().m_231514_(8);
            }
            if (options.m_232001_().m_231551_() > 6) {
                options.m_232001_().m_231514_(6);
            }
            options.m_231929_().m_231514_(ParticleStatus.DECREASED);
            options.m_232060_().m_231514_(GraphicsStatus.FAST);
            options.m_231818_().m_231514_(false);
            options.m_232121_().m_231514_(1);
            options.m_232050_().m_231514_(CloudStatus.OFF);
            options.m_92169_();
            VelvaRixSettings.ensureLoaded();
            VelvaRixSettings.lowDetail = true;
            // Also only lowered: existing counts under 10 and 15 stay as they are.
            VelvaRixSettings.fishCount = Math.min(VelvaRixSettings.fishCount, 10);
            VelvaRixSettings.bubbleCount = Math.min(VelvaRixSettings.bubbleCount, 15);
            VelvaRixSettings.flush();
            VelvaRix.LOGGER.info("[VelvaRix] weak computer ({} cores, {} MB): light settings applied once",
                    cores, heapMb);
        });
    }
}
