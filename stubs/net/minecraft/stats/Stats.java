// Stand-in for the host: net.minecraft.stats.Stats.
package net.minecraft.stats;

public class Stats {
}
