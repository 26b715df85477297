// Stand-in for the host: net.minecraft.util.profiling.ProfilerFiller, a profiler (sections only named, nothing measured).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void m_6180_(String section);

    void m_7238_();
}
