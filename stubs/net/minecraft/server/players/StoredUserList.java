// Stand-in for the host: a list of users kept in a JSON file (whitelist.json, ops.json).
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StoredUserList<K, V extends StoredUserEntry<K>> {
    private static final Logger LOGGER = LoggerFactory.getLogger("StoredUserList");
    private final File file;
    private final Map<String, V> map = new LinkedHashMap<>();

    public StoredUserList(File file) {
        this.file = file;
    }

    /** add */
    public void m_11381_(V entry) {
        map.put(m_5981_(entry.m_11373_()), entry);
        save();
    }

    /** get */
    public V m_11388_(K user) {
        return map.get(m_5981_(user));
    }

    /** remove */
    public void m_11393_(K user) {
        map.remove(m_5981_(user));
        save();
    }

    /** getUserList */
    public String[] m_5875_() {
        return map.keySet().toArray(new String[0]);
    }

    /** getKeyForUser */
    protected String m_5981_(K user) {
        return user.toString();
    }

    /** contains */
    protected boolean m_11396_(K user) {
        return map.containsKey(m_5981_(user));
    }

    /** getEntries */
    public Collection<V> m_11395_() {
        return map.values();
    }

    /** createEntry */
    protected abstract V m_6666_(JsonObject data);

    private void save() {
        try {
            m_11398_();
        } catch (IOException e) {
            LOGGER.warn("Could not save the list to {}", file, e);
        }
    }

    /** save */
    public void m_11398_() throws IOException {
        JsonArray array = new JsonArray();
        for (V entry : map.values()) {
            JsonObject o = new JsonObject();
            entry.m_6009_(o);
            array.add(o);
        }
        Files.writeString(file.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(array), StandardCharsets.UTF_8);
    }

    /** load */
    public void m_11399_() throws IOException {
        if (!file.exists()) return;
        JsonElement root = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        map.clear();
        if (!root.isJsonArray()) return;
        List<V> entries = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray()) {
            // Elements that are not objects are skipped here, while Minecraft's loader throws on
            // them.
            if (!e.isJsonObject()) continue;
            V entry = m_6666_(e.getAsJsonObject());
            if (entry != null && entry.m_11373_() != null) entries.add(entry);
        }
        for (V entry : entries) map.put(m_5981_(entry.m_11373_()), entry);
    }
}
