// Stand-in for the host: net.minecraft.client.sounds.SoundEngine.
package net.minecraft.client.sounds;

public class SoundEngine {
}
