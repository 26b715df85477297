// Stand-in for the host: net.minecraftforge.event.OnDatapackSyncEvent.
package net.minecraftforge.event;

public class OnDatapackSyncEvent {
}
