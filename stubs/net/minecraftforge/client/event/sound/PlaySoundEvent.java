// Stand-in for the host: net.minecraftforge.client.event.sound.PlaySoundEvent.
package net.minecraftforge.client.event.sound;

public class PlaySoundEvent {
}
