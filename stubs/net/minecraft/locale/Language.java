// Stand-in for the host: net.minecraft.locale.Language, the current translations; the default one reads every
// assets/<namespace>/lang/en_us.json found on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public abstract class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[a-z0-9_.-]+/lang/en_us\\.json");
    private static volatile Language instance = loadDefault();

    public static Language m_128107_() { return instance; }

    public static void m_128114_(Language language) { instance = language; }

    /** The translation of key, or fallback when there is none. */
    public abstract String m_118919_(String key, String fallback);

    public String m_6834_(String key) { return m_118919_(key, key); }

    public abstract boolean m_6722_(String key);

    public abstract boolean m_6627_();

    public abstract FormattedCharSequence m_5536_(FormattedText text);

    public List<FormattedCharSequence> m_128112_(List<FormattedText> texts) {
        List<FormattedCharSequence> out = new ArrayList<>(texts.size());
        for (FormattedText t : texts) out.add(m_5536_(t));
        return out;
    }

    private static Language loadDefault() {
        Map<String, String> words = new HashMap<>();
        for (String path : langFiles()) {
            try (InputStream in = Language.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) continue;
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // String values are kept as read, and other non-primitive values are skipped
                // quietly. When several files hold one key, the file read last wins. The game's
                // loader instead rewrites %d and %f style format codes to %s and rejects a value
                // that is not a string.
                for (Map.Entry<String, JsonElement> e : o.entrySet())
                    if (e.getValue().isJsonPrimitive()) words.put(e.getKey(), e.getValue().getAsString());
            } catch (IOException | RuntimeException e) {
                System.err.println("Failed to load language file " + path + ": " + e);
            }
        }
        return new Language() {
            @Override public String m_118919_(String key, String fallback) { return words.getOrDefault(key, fallback); }

            @Override public boolean m_6722_(String key) { return words.containsKey(key); }

            @Override public boolean m_6627_() { return false; }

            @Override
            public FormattedCharSequence m_5536_(FormattedText text) {
                List<FormattedCharSequence> parts = new ArrayList<>();
                text.m_7451_((style, piece) -> {
                    parts.add(FormattedCharSequence.m_13714_(piece, style));
                    return java.util.Optional.empty();
                }, net.minecraft.network.chat.Style.f_131099_);
                return FormattedCharSequence.m_13722_(parts);
            }
        };
    }

    /** Classpath paths of every assets/<ns>/lang/en_us.json, in directories and jars. */
    private static List<String> langFiles() {
        List<String> found = new ArrayList<>();
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    Path assets = Paths.get(url.toURI());
                    try (Stream<Path> dirs = Files.list(assets)) {
                        dirs.forEach(ns -> {
                            if (Files.isRegularFile(ns.resolve("lang/en_us.json")))
                                found.add("assets/" + ns.getFileName() + "/lang/en_us.json");
                        });
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String name = e.nextElement().getName();
                        if (LANG_FILE.matcher(name).matches()) found.add(name);
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException | UncheckedIOException e) {
            System.err.println("Failed to list language files: " + e);
        }
        return found;
    }
}
