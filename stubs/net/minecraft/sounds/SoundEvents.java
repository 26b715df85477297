// Stand-in for the host: net.minecraft.sounds.SoundEvents.
package net.minecraft.sounds;

public class SoundEvents {
}
