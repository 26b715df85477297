// Stand-in for the host: net.minecraft.world.entity.player.ChatVisiblity.
package net.minecraft.world.entity.player;

public class ChatVisiblity {
}
