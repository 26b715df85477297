// Stand-in for the host: net.minecraft.server.packs.resources.ResourceManagerReloadListener, a reload done in one step.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.Unit;
import net.minecraft.util.profiling.ProfilerFiller;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    @Override
    default CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
            ProfilerFiller applyProfiler, Executor background, Executor main) {
        // The apply profiler goes unused here, while Minecraft's version records the reload step
        // under it.
        return barrier.m_6769_(Unit.INSTANCE).thenRunAsync(() -> m_6213_(manager), main);
    }

    void m_6213_(ResourceManager manager);
}
