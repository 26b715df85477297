// Stand-in for the host: net.minecraft.client.resources.sounds.SoundInstance.
package net.minecraft.client.resources.sounds;

public class SoundInstance {
}
