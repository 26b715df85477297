// Stand-in for the host: the local player's actions, carried out on its server player in the in-process server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.ClientStart;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Each action here runs at once on the in-process server's player and returns the server's result,
 * where Minecraft sends a packet. While there is no server player, every action does nothing or
 * gives PASS, and the game mode reads as SURVIVAL.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    private ServerPlayer serverPlayer() { return ClientStart.serverPlayer(); }

    public GameType m_105295_() {
        ServerPlayer player = serverPlayer();
        return player == null ? GameType.SURVIVAL : player.f_8941_.m_9290_();
    }

    public float m_105286_() { return m_105295_() == GameType.CREATIVE ? 5.0F : 4.5F; }

    /** Clicks a button of the open menu (the server checks the menu id). */
    public void m_105208_(int containerId, int buttonId) {
        ServerPlayer player = serverPlayer();
        if (player == null) return;
        AbstractContainerMenu menu = player.f_36096_;
        if (menu.f_38840_ == containerId && menu.m_6366_(player, buttonId)) menu.m_38946_();
    }

    public void m_171799_(int containerId, int slot, int button, ClickType type, Player clicker) {
        ServerPlayer player = serverPlayer();
        if (player == null) return;
        AbstractContainerMenu menu = player.f_36096_;
        if (menu.f_38840_ == containerId) {
            menu.m_150399_(slot, button, type, player);
            menu.m_38946_();
        }
    }

    public void m_105223_(Player attacker, Entity target) {
        ServerPlayer player = serverPlayer();
        Entity onServer = ClientStart.serverEntity(target);
        if (player != null && onServer != null) player.m_5706_(onServer);
    }

    public InteractionResult m_105226_(Player who, Entity target, InteractionHand hand) {
        ServerPlayer player = serverPlayer();
        Entity onServer = ClientStart.serverEntity(target);
        if (player == null || onServer == null) return InteractionResult.PASS;
        return player.m_36157_(onServer, hand);
    }

    public InteractionResult m_233721_(Player who, InteractionHand hand) {
        ServerPlayer player = serverPlayer();
        if (player == null) return InteractionResult.PASS;
        return player.f_8941_.m_6261_(player, player.m_284548_(), player.m_21120_(hand), hand);
    }

    public InteractionResult m_233732_(LocalPlayer who, InteractionHand hand, BlockHitResult hit) {
        ServerPlayer player = serverPlayer();
        if (player == null) return InteractionResult.PASS;
        return player.f_8941_.m_7179_(player, player.m_284548_(), player.m_21120_(hand), hand, hit);
    }
}
