// Stand-in for Forge: a set of chunk render layers.
package net.minecraftforge.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(List.of());
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Collection<RenderType> types) { this.types = new LinkedHashSet<>(types); }

    public static ChunkRenderTypeSet none() { return NONE; }
    public static ChunkRenderTypeSet all() { return new ChunkRenderTypeSet(RenderType.m_110506_()); }
    public static ChunkRenderTypeSet of(RenderType... types) { return new ChunkRenderTypeSet(List.of(types)); }
    public static ChunkRenderTypeSet of(Collection<RenderType> types) { return new ChunkRenderTypeSet(types); }

    public boolean isEmpty() { return types.isEmpty(); }
    public boolean contains(RenderType type) { return types.contains(type); }
    public List<RenderType> asList() { return new ArrayList<>(types); }
    @Override public Iterator<RenderType> iterator() { return List.copyOf(types).iterator(); }
}
