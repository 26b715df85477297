/*
 * Counts fights per minigame type, stored as name=count lines in a text file through GuideStore
 * and read lazily on first use. teaching checks a type's count against the limit, onFight adds one
 * and saves, endFight clears the guard so the next fight counts, and reset and reload wipe or
 * re-read the counts.
 */
package com.velvarix.client;

import com.velvarix.fishing.minigame.MinigameType;

import java.util.EnumMap;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Counts the fights played per minigame type, so the first few of each
 * are taught with the full card. The counts are kept in a small file.
 */
@OnlyIn(Dist.CLIENT)
public final class MinigameTutorial {

    private static final int FULL_CARD_FIGHTS = 3;
    private static final String FILE = "velvarix-tutorial.txt";

    private static final Map<MinigameType, Integer> SEEN = new EnumMap<>(MinigameType.class);
    private static boolean loaded;
    private static MinigameType counting;

    private MinigameTutorial() {
    }

    public static boolean teaching(MinigameType type) {
        load();
        // Counts 0 through 3 all teach, so a type stops getting the full card only once its count
        // reaches 4.
        return SEEN.getOrDefault(type, 0) <= FULL_CARD_FIGHTS;
    }

    public static void onFight(MinigameType type) {
        // Repeated calls with the same type before endFight count as one fight, while a different
        // type is counted at once.
        if (type == counting) return;
        counting = type;
        load();
        SEEN.merge(type, 1, Integer::sum);
        save();
    }

    public static void endFight() {
        counting = null;
    }

    public static void reset() {
        load();
        SEEN.clear();
        save();
    }

    public static void reload() {
        loaded = false;
        SEEN.clear();
        load();
    }

    private static void load() {
        if (loaded) return;
        // The flag is set before reading, and bad lines are just skipped: no '=', no matching type
        // name, or a count that isn't a number. A later line for the same type overwrites an
        // earlier one.
        loaded = true;
        for (String line : GuideStore.lines(FILE)) {
            String[] parts = line.split("=", 2);
            if (parts.length != 2) continue;
            for (MinigameType type : MinigameType.values()) {
                if (type.m_7912_().equals(parts[0].trim())) {
                    try {
                        SEEN.put(type, Integer.parseInt(parts[1].trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
    }

    private static void save() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<MinigameType, Integer> entry : SEEN.entrySet()) {
            out.append(entry.getKey().m_7912_()).append('=').append(entry.getValue()).append('\n');
        }
        GuideStore.write(FILE, out.toString());
    }
}
