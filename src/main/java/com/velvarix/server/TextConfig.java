package com.velvarix.server;

import com.velvarix.VelvaRix;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CTextOverrides;
import com.velvarix.registry.FCEntities;
import com.velvarix.text.TextOverrides;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Text overrides kept in {@code config/velvarix/text.json}.
 *
 * The file is written with a starter set of keys when it is missing. Keys
 * starting with {@code _} are notes and are not applied. Setting a blank text
 * through {@link #set} removes the override.
 */
public final class TextConfig {

    private static final Path FILE = Path.of("config", "velvarix", "text.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Insertion order is kept, so the file is written back in the order it was read. Guarded by
     * the class lock.
     */
    private static final Map<String, String> WORDS = new LinkedHashMap<>();

    private TextConfig() {}

    /**
     * Old villager names by key. An entry in the file that still holds exactly
     * this text is dropped on load and the file is rewritten.
     */
    private static final Map<String, String> RETIRED = Map.of(
            "islander.velvarix.keeper",       "Смотритель",
            "islander.velvarix.netmaker",     "Сетевяз",
            "islander.velvarix.quartermaster", "Каптенармус",
            "islander.velvarix.cook",         "Кок");

    /** The file as a fresh installation gets it: the help note and a starter set of texts. */
    private static Map<String, String> starter() {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("_help", "Любой ключ из assets/velvarix/lang/ru_ru.json можно переопределить здесь: "
                + "\"ключ\": \"новый текст\". Ключи, начинающиеся с _, игнорируются. "
                + "Применить без перезапуска: /fc admin text reload, или вкладка «Тексты» в админке (кнопка в инвентаре).");
        out.put("islander.velvarix.keeper.greeting", "Гавани нужны четыре дела. И монета, и обломки, всё разом.");
        out.put("islander.velvarix.netmaker.greeting", "Леска, крючки, наживка. Все три кончатся раньше, чем сменится вода.");
        out.put("islander.velvarix.quartermaster.greeting", "Всё на этой стойке с кого-то снято. Обращайся бережно.");
        out.put("islander.velvarix.cook.greeting", "Кое-что на ночную вахту. Там пригодится.");
        out.put("islander.velvarix.penned", "Сломай пирамиду. Пока она стоит, мне отсюда не выйти.");
        out.put("entity.velvarix.tide_warden", "Хозяин прилива");
        out.put("entity.velvarix.tide_warden.of", "Хозяин: %s");
        out.put("velvarix.menu.play", "Играть");
        out.put("harbour.velvarix.home", "Мой остров");
        return out;
    }

    /** Create the file if it is missing, drop the retired villager lines, apply what is set. */
    public static synchronized void load() {
        WORDS.clear();
        try {
            // Only a missing file gets the starter set; an existing one is not replaced here.
            if (!Files.isRegularFile(FILE)) {
                Files.createDirectories(FILE.getParent());
                Files.writeString(FILE, GSON.toJson(starter()), StandardCharsets.UTF_8);
                VelvaRix.LOGGER.info("[VelvaRix] wrote the starter text file {}", FILE.toAbsolutePath());
            }
            // A read or parse failure lands in the catch below, and the cleared, empty set is then
            // applied.
            JsonElement root = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) {
                VelvaRix.LOGGER.warn("[VelvaRix] {} is not a JSON object; no text overrides", FILE);
                return;
            }
            for (var entry : root.getAsJsonObject().entrySet()) {
                if (entry.getKey().startsWith("_")) continue;
                // Objects, arrays and JSON null are skipped; numbers and booleans are taken as
                // their text.
                if (!entry.getValue().isJsonPrimitive()) continue;
                WORDS.put(entry.getKey(), entry.getValue().getAsString());
            }
            // Only what is still exactly the old text: anything else stays.
            boolean rewrite = false;
            for (var old : RETIRED.entrySet()) {
                // Compared with equals on the old text, so a missing key never matches and any
                // edited text stays.
                if (old.getValue().equals(WORDS.get(old.getKey()))) {
                    WORDS.remove(old.getKey());
                    rewrite = true;
                }
            }
            if (rewrite) {
                // save rereads the file to carry over its _ notes, so the rewrite keeps them.
                save();
            }

            VelvaRix.LOGGER.info("[VelvaRix] {} text override(s) from {}", WORDS.size(), FILE);
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not read " + FILE, e);
        }
        TextOverrides.apply(WORDS);
    }

    /**
     * A copy, so callers and packets never see later edits or need the lock.
     */
    public static synchronized Map<String, String> words() { return new LinkedHashMap<>(WORDS); }

    /** Set (or clear) one override and save it. */
    public static synchronized void set(MinecraftServer server, String key, String text) {
        // Null or blank text removes the override instead of storing an empty one.
        if (text == null || text.isBlank()) WORDS.remove(key); else WORDS.put(key, text);
        // Saved first, then applied, then sent, so players get the set that is in force.
        save();
        TextOverrides.apply(WORDS);
        broadcast(server);
    }

    /**
     * Called only from load and set, with the class lock already held.
     */
    private static void save() {
        try {
            JsonObject root = new JsonObject();
            if (Files.isRegularFile(FILE)) {
                JsonElement old = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8));
                if (old.isJsonObject()) {                                  // keep our notes
                    for (var e : old.getAsJsonObject().entrySet()) {
                        if (e.getKey().startsWith("_")) root.add(e.getKey(), e.getValue());
                    }
                }
            }
            // The help note is put back if it was deleted from the file.
            if (!root.has("_help")) {
                root.addProperty("_help", starter().get("_help"));
            }
            // Overrides follow the notes, in the order they are held.
            WORDS.forEach(root::addProperty);
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException | JsonParseException e) {
            // A failed write is only logged; the overrides in memory still apply until the next
            // load.
            VelvaRix.LOGGER.warn("[VelvaRix] could not write " + FILE, e);
        }
    }

    /** Send the set to one player. */
    public static void sendTo(ServerPlayer player) {
        FCNetwork.toPlayer(player, new S2CTextOverrides(words()));
    }

    /** Send the set to everyone and refresh the villagers. */
    public static void broadcast(MinecraftServer server) {
        // One packet is built and sent to every player.
        S2CTextOverrides packet = new S2CTextOverrides(words());
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            FCNetwork.toPlayer(p, packet);
        }
        for (ServerLevel lvl : server.m_129785_()) {
            for (IslanderEntity islander : lvl.m_143280_(FCEntities.ISLANDER.get(), e -> true)) {
                islander.setRole(islander.role());    // the name is redrawn from the words
            }
        }
    }
}
