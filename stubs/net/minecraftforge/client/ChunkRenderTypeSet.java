// Stand-in for Forge: a set of chunk render layers.
package net.minecraftforge.client;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Collection<RenderType> types) { this.types = new LinkedHashSet<>(types); }

    public static ChunkRenderTypeSet of(RenderType... types) { return new ChunkRenderTypeSet(List.of(types)); }
    /**
     * Yields insertion order, while Forge's set iterates in chunk layer order.
     */
    @Override public Iterator<RenderType> iterator() { return List.copyOf(types).iterator(); }
}
