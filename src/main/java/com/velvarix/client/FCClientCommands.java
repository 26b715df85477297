package com.velvarix.client;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.File;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side mod commands (client commands run on this machine only — they
 * need no server side).
 *
 *   /velvarix rpc            — Discord Rich Presence diagnostics.
 *   /velvarix rpc send       — push the status now instead of waiting for an
 *                               event.
 *   /velvarix rpc reconnect  — reconnect Rich Presence.
 *   /velvarix panorama       — save a panorama screenshot.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class FCClientCommands {

    private FCClientCommands() {}

    @SubscribeEvent
    public static void onRegister(RegisterClientCommandsEvent event) {
        // Bare "/velvarix rpc" prints diagnostics; the send and reconnect subcommands hang under
        // it.
        LiteralArgumentBuilder<CommandSourceStack> rpc = Commands.m_82127_("rpc")
                .executes(ctx -> {
                    report(ctx.getSource());
                    return 1;
                })
                .then(Commands.m_82127_("send").executes(ctx -> {
                    String said = DiscordRPC.forceSend();
                    // Echoes whatever status text forceSend returned, so the player sees what was
                    // pushed.
                    ctx.getSource().m_288197_(() -> Component.m_237113_(said).m_130940_(ChatFormatting.AQUA), false);
                    return 1;
                }))
                .then(Commands.m_82127_("reconnect").executes(ctx -> {
                    DiscordRPC.reconnect();
                    ctx.getSource().m_288197_(() -> Component.m_237115_("message.velvarix.rpc_reconnecting").m_130940_(ChatFormatting.AQUA), false);
                    return 1;
                }));

        // Saves a 1024×1024 panorama into the screenshots folder and reports the result.
        LiteralArgumentBuilder<CommandSourceStack> panorama = Commands.m_82127_("panorama").executes(ctx -> {
            Minecraft mc = Minecraft.m_91087_();
            File dir = new File(mc.f_91069_, "screenshots");
            // The returned component describes the outcome, success or failure, and is relayed
            // unchanged.
            Component result = mc.m_167899_(dir, 1024, 1024);
            ctx.getSource().m_288197_(() -> result, false);
            return 1;
        });

        // Both branches share the "velvarix" root, so client and server commands under other
        // roots stay separate.
        event.getDispatcher().register(
                Commands.m_82127_("velvarix").then(rpc).then(panorama));
    }

    private static void report(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("Discord Rich Presence").m_130940_(ChatFormatting.AQUA), false);
        for (String line : DiscordRPC.diagnose()) {
            // prefix spaces are just indentation
            source.m_288197_(() -> Component.m_237113_("  " + line).m_130940_(ChatFormatting.GRAY), false);
        }
    }
}
