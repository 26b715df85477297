// Stand-in for the host: net.minecraftforge.eventbus.api.EventPriority.
package net.minecraftforge.eventbus.api;

public class EventPriority {
}
