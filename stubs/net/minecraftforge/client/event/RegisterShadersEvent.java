// Stand-in for the host: net.minecraftforge.client.event.RegisterShadersEvent.
package net.minecraftforge.client.event;

public class RegisterShadersEvent {
}
