// Stand-in for the host: net.minecraft.server.packs.resources.PreparableReloadListener, work run when data or assets (re)load.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
            ProfilerFiller applyProfiler, Executor background, Executor main);

    interface PreparationBarrier {
        <T> CompletableFuture<T> m_6769_(T value);
    }
}
