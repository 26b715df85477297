// Stand-in for the host: net.minecraft.world.BossEvent.
package net.minecraft.world;

public class BossEvent {
}
