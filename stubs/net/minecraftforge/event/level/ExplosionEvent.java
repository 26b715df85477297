// Stand-in for the host: net.minecraftforge.event.level.ExplosionEvent.
package net.minecraftforge.event.level;

public class ExplosionEvent {
}
