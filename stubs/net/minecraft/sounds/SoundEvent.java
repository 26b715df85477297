// Stand-in for the host: net.minecraft.sounds.SoundEvent.
package net.minecraft.sounds;

public class SoundEvent {
}
