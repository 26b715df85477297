// Stand-in for the host: net.minecraft.world.entity.LightningBolt.
package net.minecraft.world.entity;

public class LightningBolt {
}
