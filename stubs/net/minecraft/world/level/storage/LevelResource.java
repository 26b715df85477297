// Stand-in for the host: net.minecraft.world.level.storage.LevelResource, a named file or folder of a world.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78174_ = new LevelResource("advancements");
    public static final LevelResource f_78175_ = new LevelResource("stats");
    public static final LevelResource f_78176_ = new LevelResource("playerdata");
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String m_78187_() { return id; }

    @Override
    public String toString() { return "/" + id; }
}
