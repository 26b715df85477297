// Stand-in for the host: net.minecraftforge.eventbus.api.IEventBus.
package net.minecraftforge.eventbus.api;

public class IEventBus {
}
