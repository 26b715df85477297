// Stand-in for the host: net.minecraft.world.entity.player.PlayerModelPart.
package net.minecraft.world.entity.player;

public class PlayerModelPart {
}
