// Stand-in for the host: net.minecraft.sounds.SoundSource.
package net.minecraft.sounds;

public class SoundSource {
}
