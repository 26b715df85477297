// Stand-in for the host: net.minecraft.util.profiling.ProfilerFiller, a profiler (sections only named, nothing measured).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
