// Stand-in for the host: net.minecraft.util.profiling.ProfilerFiller.
package net.minecraft.util.profiling;

public class ProfilerFiller {
}
