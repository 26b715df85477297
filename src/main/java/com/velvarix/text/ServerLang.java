/*
 * Resolves server-side text by key from the mod's bundled Russian lang JSON, which is parsed into
 * a map on the first get call and reused afterward; an unknown key comes back unchanged.
 */
package com.velvarix.text;

import com.velvarix.VelvaRix;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Серверный словарь: при первом обращении читает lang/ru_ru.json из ресурсов мода;
 * неизвестный ключ возвращается как есть.
 */
public final class ServerLang {
    /**
     * Null until the first lookup; the synchronized get is its only writer.
     */
    private static Map<String, String> strings;

    private ServerLang() {}

    public static synchronized String get(String key) {
        if (strings == null) {
            strings = new HashMap<>();
            try (InputStream in = ServerLang.class.getResourceAsStream("/assets/velvarix/lang/ru_ru.json")) {
                // A missing resource leaves the map empty, so every key is returned as is.
                if (in != null) {
                    JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    for (String k : root.keySet()) {
                        strings.put(k, root.get(k).getAsString());
                    }
                }
            } catch (Exception e) {
                // The map is already non-null here, so a failed read is never retried and keeps
                // whatever entries were added before the error.
                VelvaRix.LOGGER.warn("[VelvaRix] ru_ru.json could not be read on the server: {}", e.toString());
            }
        }
        return strings.getOrDefault(key, key);
    }
}
