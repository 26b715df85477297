// Stand-in for the host: net.minecraftforge.event.entity.player.ArrowNockEvent.
package net.minecraftforge.event.entity.player;

public class ArrowNockEvent {
}
