// Stand-in for the host: net.minecraft.server.packs.resources.ReloadInstance, a running reload and its progress.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

public interface ReloadInstance {
    CompletableFuture<?> m_7237_();

    float m_7750_();

    default boolean m_7746_() { return m_7237_().isDone(); }

    default void m_7748_() {
        CompletableFuture<?> done = m_7237_();
        if (done.isCompletedExceptionally()) done.join();
    }
}
