// Stand-in for the host: net.minecraft.network.protocol.game.ServerboundPlayerActionPacket, here only what a player does to a block.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
    /**
     * This stub has only the block actions, while the game's enum has more.
     */
    public enum Action { START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK }
}
