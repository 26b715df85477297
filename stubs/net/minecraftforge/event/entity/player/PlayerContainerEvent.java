// Stand-in for the host: net.minecraftforge.event.entity.player.PlayerContainerEvent.
package net.minecraftforge.event.entity.player;

public class PlayerContainerEvent {
}
