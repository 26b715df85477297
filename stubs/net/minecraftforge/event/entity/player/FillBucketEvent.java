// Stand-in for the host: net.minecraftforge.event.entity.player.FillBucketEvent.
package net.minecraftforge.event.entity.player;

public class FillBucketEvent {
}
