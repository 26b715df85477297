/*
 * Sells the three emote pages of the FishEmotes mod as store offers and keeps that mod in step
 * with the Wardrobe. Ownership lives in Wardrobe under "emotes." plus the page id. grant records
 * it there and then delivers the page through give, and sync delivers every owned page again. give
 * tries an EmotesApi class by reflection and otherwise runs an /emotes givepage command. setup
 * rewrites the mod's server.json so packs start locked and carry Store prices. Delivery and setup
 * are skipped when the command tree has no emotes root.
 */
package com.velvarix.economy;

import com.velvarix.VelvaRix;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2COffer;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

public final class EmotePacks {
    // Store offer id to the emotes page id.
    private static final Map<String, String> PAGE_BY_OFFER = new LinkedHashMap<>();
    /**
     * Page titles, keyed by page id; setup uses them in each page's title and hint.
     */
    private static final Map<String, String> TITLES = Map.of(
            "social", "Общение",
            "taunt", "Насмешки",
            "dance", "Танцы и трюки"
    );

    static {
        // Insertion order is kept by the LinkedHashMap, so setup writes pages in this order:
        // social, taunt, dance.
        PAGE_BY_OFFER.put("emotes_social", "social");
        PAGE_BY_OFFER.put("emotes_taunt", "taunt");
        PAGE_BY_OFFER.put("emotes_dance", "dance");
    }

    private EmotePacks() {
    }

    /**
     * Returns the same map instance that every lookup here reads, not a copy.
     */
    public static Map<String, String> pages() {
        return PAGE_BY_OFFER;
    }

    /**
     * Null for any offer id that is not an emote pack, which grant, owns and offer treat as "not a
     * pack".
     */
    public static String page(String offerId) {
        return PAGE_BY_OFFER.get(offerId);
    }

    /**
     * Builds the Wardrobe key, e.g. page "taunt" becomes "emotes.taunt".
     */
    private static String key(String page) {
        return "emotes." + page;
    }

    /**
     * Unknown offers count as not owned rather than failing.
     */
    public static boolean owns(UUID uuid, String offerId) {
        String page = page(offerId);
        return page != null && Wardrobe.owns(uuid, key(page));
    }

    /**
     * The TreeSet sorts by offer id, e.g. emotes_dance, emotes_social, emotes_taunt, whatever the
     * map order.
     */
    public static Set<String> ownedOffers(UUID uuid) {
        Set<String> out = new TreeSet<>();
        for (String offer : PAGE_BY_OFFER.keySet()) {
            if (owns(uuid, offer)) {
                out.add(offer);
            }
        }
        return out;
    }

    /**
     * Checks whether the Brigadier command root has an "emotes" child, which is taken as
     * FishEmotes being installed.
     */
    public static boolean available(MinecraftServer server) {
        return server.m_129892_().m_82094_().getRoot().getChild("emotes") != null;
    }

    // Records the pack in the wardrobe and hands its page to the player.
    public static void grant(ServerPlayer player, String offerId) {
        String page = page(offerId);
        if (page == null) {
            return;
        }
        // The Wardrobe entry is written before delivery, so ownership is kept even when give
        // cannot deliver; a later sync tries again.
        Wardrobe.grant(player.m_20148_(), key(page));
        give(player, page);
    }

    public static void sync(ServerPlayer player) {
        for (var pack : PAGE_BY_OFFER.entrySet()) {
            // Only owned pages are delivered; the others are skipped, not taken away.
            if (!Wardrobe.owns(player.m_20148_(), key(pack.getValue()))) {
                continue;
            }
            give(player, pack.getValue());
        }
    }

    // Sends the purchase offer for a page, or an action bar hint if the pack is already owned.
    public static int offer(ServerPlayer player, String page) {
        String offerId = null;
        // No break: if two offers shared a page, the last one in map order would win.
        for (var e : PAGE_BY_OFFER.entrySet()) {
            if (e.getValue().equals(page)) {
                offerId = e.getKey();
            }
        }
        // Returns 0 for an unknown page and 1 only when an offer packet was sent.
        if (offerId == null) {
            return 0;
        }
        if (owns(player.m_20148_(), offerId)) {
            player.m_5661_(Component.m_237115_("message.velvarix.store_owned")
                    .m_130940_(ChatFormatting.GRAY), true);
            return 0;
        }
        FCNetwork.toPlayer(player, new S2COffer(offerId));
        return 1;
    }

    // Writes the FishEmotes server config with the sold pages and reloads it when it changed.
    public static void setup(MinecraftServer server) {
        // Without the emotes command nothing is read or written.
        if (!available(server)) {
            return;
        }
        Path file = FMLPaths.CONFIGDIR.get().resolve("fishemotes").resolve("server.json");
        try {
            // A missing file starts from an empty object; a parse or read error ends in the catch
            // below and nothing is written.
            JsonObject cfg = Files.exists(file)
                    ? JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                    : new JsonObject();
            // Serialised before the edits so the change check below compares values, not the
            // file's formatting.
            String before = cfg.toString();
            // These keys are overwritten on every run, while any other keys already in the file
            // are kept.
            cfg.addProperty("lockedByDefault", true);
            cfg.addProperty("opsOwnAll", false);
            cfg.addProperty("maxLoopSeconds", 10.0f);
            JsonObject loops = new JsonObject();
            loops.addProperty("clap", 5.0f);
            loops.addProperty("think", 6.0f);
            loops.addProperty("pushups", 8.0f);
            loops.addProperty("sit", 10.0f);
            loops.addProperty("yablochko", 10.0f);
            loops.addProperty("robot", 10.0f);
            cfg.add("loopSeconds", loops);
            // The free list is always reset to empty, so no page stays unlocked from an earlier
            // file.
            cfg.add("free", new JsonArray());
            cfg.addProperty("lockedHint", "Закрыто. Наборы эмоций продаются в планшете, вкладка «Магазин».");
            JsonArray pages = new JsonArray();
            for (var e : PAGE_BY_OFFER.entrySet()) {
                // A pack with no Store offer is left out of pages, since its hint needs a price.
                Store.Offer offer = Store.byId(e.getKey());
                if (offer == null) {
                    continue;
                }
                JsonObject page = new JsonObject();
                page.addProperty("id", e.getValue());
                page.addProperty("title", TITLES.get(e.getValue()));
                page.addProperty("hint", "Набор «" + TITLES.get(e.getValue()) + "» · "
                        + offer.price() + " фишеров. Купить: нажми на эмоцию или планшет, вкладка «Магазин».");
                // The buy command uses the page id, matching the page argument that offer takes.
                page.addProperty("buy", "velvarix emotes buy " + e.getValue());
                pages.add(page);
            }
            cfg.add("pages", pages);
            // Unchanged content means no write and no reload, so repeated startups leave the file
            // alone.
            if (cfg.toString().equals(before)) {
                return;
            }
            Files.createDirectories(file.getParent());
            // HTML escaping is off so quote marks and other characters in the hints are written as
            // they are.
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(cfg));
            // The reload runs only after the new file is on disk, so the mod reads the updated
            // pages.
            server.m_129892_().m_230957_(server.m_129893_().m_81324_().m_81325_(4), "emotes reload");
            VelvaRix.LOGGER.info("[VelvaRix] FishEmotes set up: packs are sold for fishers");
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not set up FishEmotes packs: {}", e.toString());
        }
    }

    private static void give(ServerPlayer player, String page) {
        MinecraftServer server = player.f_8924_;
        // Nothing is retried here; the Wardrobe entry stays for a later sync.
        if (!available(server)) {
            VelvaRix.LOGGER.warn("[VelvaRix] emote pack {} for {}: FishEmotes is not installed on the server",
                    page, player.m_36316_().getName());
            return;
        }
        String name = player.m_36316_().getName();
        try {
            // Prefer the FishEmotes API; fall back to the givepage command below.
            Class<?> api = Class.forName("com.velvarix.emotes.server.EmotesApi");
            // Reflection returns boxed values, so these casts fail with a RuntimeException if the
            // method types differ, which the catch below logs.
            int count = (int) api.getMethod("givePage", ServerPlayer.class, String.class).invoke(null, player, page);
            boolean owned = (boolean) api.getMethod("ownsPage", ServerPlayer.class, String.class)
                    .invoke(null, player, page);
            VelvaRix.LOGGER.info("[VelvaRix] emote pack {} for {}: {} emotes, open {}", page, name, count, owned);
            // Only a confirmed open page stops here; a false result falls through to the command
            // as well.
            if (owned) {
                return;
            }
        } catch (ClassNotFoundException old) {
            VelvaRix.LOGGER.info("[VelvaRix] FishEmotes has no EmotesApi, using /emotes givepage");
        } catch (ReflectiveOperationException | RuntimeException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] emote pack {} for {} failed through the API: {}",
                    page, name, e.toString());
        }
        // Reached after a missing API, an API error or an API call that left the page closed.
        CommandSourceStack source = server.m_129893_().m_81324_().m_81325_(4);
        try {
            // Brigadier's execute returns the command's result count, which is only logged; a
            // parse failure lands in the catch.
            int done = server.m_129892_().m_82094_().execute("emotes givepage " + name + " " + page, source);
            VelvaRix.LOGGER.info("[VelvaRix] emote pack {} for {} through the command: {}", page, name, done);
        } catch (CommandSyntaxException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] emote pack {} for {} was not given: {}", page, name, e.getMessage());
        }
    }
}
