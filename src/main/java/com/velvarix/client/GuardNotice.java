/*
 * Once per game run, on the first vanilla or VelvaRix title screen, reads the last non-blank line
 * of a violations file under APPDATA. It compares that line with a copy kept in config. If the
 * line differs, it stores it and then shows a toast and logs the line, so each distinct last line
 * gives one notice across runs. Any exception ends the attempt silently.
 */
package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.client.screen.VelvaRixTitleScreen;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * If FishGuard closed the previous session, tell the player on the next title
 * screen — once per entry. It reads the last line of the violations file
 * FishGuard writes and shows it as a toast, so nobody sits there thinking the
 * game broke.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class GuardNotice {

    /**
     * Shared across all title-screen inits in this run.
     */
    private static boolean checked;

    private GuardNotice() {}

    @SubscribeEvent
    public static void onTitle(ScreenEvent.Init.Post event) {
        if (checked) return;
        if (!(event.getScreen() instanceof TitleScreen)
                && !(event.getScreen() instanceof VelvaRixTitleScreen)) return;
        // Set before any file work, so an early return or a failed read is never retried on a
        // later title screen.
        checked = true;
        try {
            String appdata = System.getenv("APPDATA");
            // When APPDATA is unset, nothing is shown.
            if (appdata == null) return;
            Path log = Paths.get(appdata, "VelvaRix", "guard", "violations.txt");
            if (!Files.exists(log)) return;

            List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
            String last = null;
            // Keeps the trimmed last non-blank line; a file with only blank lines leaves null and
            // returns.
            for (String l : lines) if (!l.isBlank()) last = l.trim();
            if (last == null) return;

            Path seen = Minecraft.m_91087_().f_91069_.toPath()
                    .resolve("config").resolve("velvarix-guard-seen.txt");
            // Skips when the stored copy, trimmed, equals this line.
            if (Files.exists(seen)
                    && Files.readString(seen, StandardCharsets.UTF_8).trim().equals(last)) {
                return;
            }
            Files.createDirectories(seen.getParent());
            // Written before the toast, so the line stays marked as seen even if the toast fails.
            Files.writeString(seen, last, StandardCharsets.UTF_8);

            // Fields read: code first, detail fourth, time fifth.
            String[] parts = last.split("\\|", 5);
            // The limit of 5 keeps any further '|' inside the fifth field: "A|b|c|d|e|f" gives
            // code A, detail d and when "e|f". The second and third fields are not used.
            String code = parts.length > 0 ? parts[0] : "?";
            // A missing or blank fourth field shows as "-", and a missing fifth field leaves the
            // time empty.
            String detail = parts.length > 3 && !parts[3].isBlank()
                    ? parts[3] : "-";
            String when = parts.length > 4 ? parts[4] : "";

            Minecraft.m_91087_().m_91300_().m_94922_(
                    SystemToast.m_94847_(Minecraft.m_91087_(),
                            SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                            Component.m_237115_("guard.velvarix.title"),
                            Component.m_237110_("guard.velvarix.body",
                                    code, detail, when)));
            // Logs the whole raw line, not just the fields shown in the toast.
            VelvaRix.LOGGER.warn(
                    "[VelvaRix] the previous session was closed by FishGuard: {}", last);
        } catch (Exception ignored) {
            // a notice is never allowed to hurt the game
        }
    }
}
