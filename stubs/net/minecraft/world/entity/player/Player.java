// Stand-in for the host: net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

public class Player {
}
