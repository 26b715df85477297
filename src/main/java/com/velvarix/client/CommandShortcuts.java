package com.velvarix.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Chat lines that open the company screen instead of being sent.
 *
 * <p>The line is intercepted, recognised, and the message is cancelled.</p>
 */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class CommandShortcuts {

    private CommandShortcuts() {
    }

    @SubscribeEvent
    public static void onChat(ClientChatEvent e) {
        // Normalising first means "/FC   Company " matches "/fc company": the line is trimmed,
        // lower-cased with the root locale, and runs of spaces are collapsed.
        String line = e.getMessage().trim().toLowerCase(Locale.ROOT).replaceAll(" +", " ");
        Runnable open = switch (line) {
            case "/fc company", "/velvarix company", "/company", "/клан",
                 "/clan" -> ClientCompany::open;
            default -> null;
        };
        if (open == null) {
            return;
        }
        // The screen is opened through the client's task queue, not from inside the chat handler.
        e.setCanceled(true);
        // Cancelling stops the line from reaching the server. The open runs later on the client
        // thread.
        Minecraft.m_91087_().m_6937_(open);
    }
}
