// Stand-in for the host: a player's statistics on the server, saved as JSON in the world's stats folder.
package net.minecraft.stats;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter extends StatsCounter {
    private final MinecraftServer server;
    private final File file;
    private final Set<Stat<?>> dirty = new HashSet<>();

    public ServerStatsCounter(MinecraftServer server, File file) {
        this.server = server;
        this.file = file;
        if (file != null && file.isFile()) {
            try {
                m_12832_(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                // An unreadable file starts the player's stats afresh, as the host does.
            }
        }
    }

    /** save */
    public void m_12818_() {
        if (file == null) return;
        try {
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), m_12819_(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A write failure is thrown here as an UncheckedIOException, while Minecraft's save
            // logs it and returns.
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Override
    public void m_6085_(Player player, Stat<?> stat, int value) {
        super.m_6085_(player, stat, value);
        dirty.add(stat);
    }

    /** parseLocal */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void m_12832_(String json) {
        // The file's DataVersion is not read and no data fixing is done, unlike Minecraft, which
        // brings older stats files up to date before it reads them.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (!root.has("stats")) return;
        JsonObject stats = root.getAsJsonObject("stats");
        for (Map.Entry<String, com.google.gson.JsonElement> byType : stats.entrySet()) {
            StatType type = Stats.byName(byType.getKey());
            if (type == null) continue;
            for (Map.Entry<String, com.google.gson.JsonElement> value : byType.getValue().getAsJsonObject().entrySet()) {
                Stat<?> stat = type.byKey(value.getKey());
                if (stat != null) f_13013_.put(stat, value.getValue().getAsInt());
            }
        }
    }

    /** toJson */
    protected String m_12819_() {
        JsonObject stats = new JsonObject();
        for (Object2IntEntry e : entries()) {
            String type = e.stat.m_12859_().name();
            if (!stats.has(type)) stats.add(type, new JsonObject());
            stats.getAsJsonObject(type).addProperty(e.stat.key(), e.value);
        }
        JsonObject root = new JsonObject();
        root.add("stats", stats);
        // This number is fixed here, while Minecraft writes the running game's data version.
        root.addProperty("DataVersion", 3465);
        return root.toString();
    }

    private record Object2IntEntry(Stat<?> stat, int value) {}

    private java.util.List<Object2IntEntry> entries() {
        java.util.List<Object2IntEntry> out = new java.util.ArrayList<>();
        for (it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<Stat<?>> e : f_13013_.object2IntEntrySet()) {
            out.add(new Object2IntEntry(e.getKey(), e.getIntValue()));
        }
        return out;
    }
}
