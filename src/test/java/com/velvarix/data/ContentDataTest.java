/*
 * Checks the content loaders two ways: against the JSON files bundled under data/velvarix once the
 * test server has started, and by passing a VelvaRixReloadListener a hand-built map of files to
 * see which ones it keeps. The expected species and location ids come from listing the resource
 * folders, so a new bundled file needs no change here.
 */
package com.velvarix.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.Rarity;
import com.velvarix.location.FishingLocation;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** What the content loaders read from data/velvarix at start, and the rules they parse it by. */
class ContentDataTest {

    private static ResourceLocation id(String path) {
        return new ResourceLocation("velvarix", path);
    }

    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    /** The names of the JSON files shipped in data/velvarix/{@code folder}. */
    private static Set<String> shipped(String folder) throws Exception {
        // Lists the folder through a file-system path, which works while the resources are plain
        // files on disk; "cod.json" becomes "cod".
        try (Stream<Path> files = Files.list(Path.of(ContentDataTest.class.getResource("/data/velvarix/" + folder).toURI()))) {
            return files.map(f -> f.getFileName().toString().replace(".json", "")).collect(Collectors.toSet());
        }
    }

    @Test
    void startLoadsTheBundledSpeciesAndLocations() throws Exception {
        // Starting the server runs the loaders; the returned value is not needed.
        TestServer.server();
        // every shipped file loads
        assertEquals(shipped("velvarix_fish"),
                VelvaRixData.allSpecies().stream().map(s -> s.id().m_135815_()).collect(Collectors.toSet()));
        FishSpecies cod = VelvaRixData.species(id("cod")).orElseThrow();
        // the file's id becomes the species id, and its values are read as written
        assertEquals(id("cod"), cod.id());
        assertEquals("fish.velvarix.cod", cod.nameKey());
        assertEquals(14, cod.basePrice());
        assertEquals(6.0f, cod.maxWeight());

        assertEquals(shipped("velvarix_locations"),
                VelvaRixData.allLocations().stream().map(l -> l.id().m_135815_()).collect(Collectors.toSet()));
        FishingLocation starter = VelvaRixData.starterLocation().orElseThrow();
        assertEquals(id("home_shoals"), starter.id());
        // every table entry of a bundled location names a loaded species
        for (FishingLocation loc : VelvaRixData.allLocations()) {
            assertEquals(loc.fish().size(), VelvaRixData.speciesOf(loc).size(), loc.id().toString());
        }
    }

    @Test
    void aBadSpeciesFileIsSkippedWhileTheGoodOnesLoad() {
        Map<ResourceLocation, FishSpecies> got = new HashMap<>();
        // The parsed map goes to got::putAll, and FishSpecies::withId attaches each file's id to
        // its species.
        VelvaRixReloadListener<FishSpecies> listener = new VelvaRixReloadListener<>("velvarix_fish",
                FishSpecies.CODEC, FishSpecies::withId, got::putAll);
        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        files.put(id("good"), json("{\"name\":\"fish.velvarix.good\",\"rarity\":\"epic\",\"base_price\":40}"));
        files.put(id("nameless"), json("{\"rarity\":\"rare\"}"));
        files.put(id("wrong_type"), json("{\"name\":[\"fish.velvarix.x\"]}"));
        files.put(id("not_an_object"), json("[1, 2]"));
        // apply runs directly on the in-memory map of files.
        listener.apply(files, null, null);

        // Of the four files only good is kept: one has no name, one has a list where the name text
        // belongs, and one is not an object.
        assertEquals(1, got.size(), got.toString());
        FishSpecies good = got.get(id("good"));
        assertEquals(id("good"), good.id());
        assertEquals(Rarity.EPIC, good.rarity());
        assertEquals(40, good.basePrice());
    }

    @Test
    void aLocationNeedsItsNameAnchorAndFish() {
        // Each string leaves out one of name, anchor and fish, and parsing has to give no result
        // for any of them.
        for (String bad : List.of("{\"anchor\":[0,0,0],\"fish\":[]}", "{\"name\":\"n\",\"fish\":[]}",
                "{\"name\":\"n\",\"anchor\":[0,0,0]}")) {
            assertTrue(FishingLocation.CODEC.parse(JsonOps.INSTANCE, json(bad)).result().isEmpty(), bad);
        }
    }
}
