// Stand-in for the host: net.minecraftforge.event.entity.player.AttackEntityEvent.
package net.minecraftforge.event.entity.player;

public class AttackEntityEvent {
}
