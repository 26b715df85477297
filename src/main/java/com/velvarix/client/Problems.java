package com.velvarix.client;

import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Decides whether a message reads as a problem or refusal ("you can't do that"), judged by its
 * translation key, its vocabulary and its colours.
 */
@OnlyIn(Dist.CLIENT)
final class Problems {

    private Problems() {}

    /** Russian word stems and English phrases that mark a refusal; matched as substrings. */
    private static final Pattern WORDS = Pattern.compile(
            "нельзя|не можешь|не может|не получ|не выйдет|не удалось|не хватает|недостаточно|не твой|не твоя|не твоё|не твои|нужн|сначала|занят|слишком"
            + "|переполн|полон|полна|заполнен|закрыт|запрещ|ошибк|не подходит|не умеешь|нет места|нет прав|нет денег|нет монет|нет ключа|нет удочки"
            + "|некуда|не сейчас|только в |только на |только с |уже |подожди|далеко|не в этом|не здесь|мало |не туда|(^|[\\s,.-])не\\s|ничего"
            + "|пуст|прерван|сорвал|подойд|встаньте|встань |держите"
            + "|can't|cannot|not allowed|need |too far|too many|no room|not enough|locked|full",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /** Translation key segments that name a refusal or failure. */
    private static final java.util.regex.Pattern KEYS = java.util.regex.Pattern.compile(
            "[._](no|not|cant|cannot|need|needs|locked|denied|full|too|wrong|only|forbid|blocked|refus|fail|missing|busy"
            + "|cooldown|wait|poor|unsecured|where|first|occupied|empty|low|lost|shut|idle|interrupted|weak|stopped|held"
            + "|closer|combat|offline|nothing)([._]|$)");
    /** A bare value such as "12s", "90%" or "2/5": a status, not a refusal. */
    private static final java.util.regex.Pattern STATUS = java.util.regex.Pattern.compile(
            "\\d+\\s*(%|с(?![а-яё])|сек|/\\d)");

    static boolean is(Component message) {
        String text = message.getString();
        // Blank messages and messages over 220 characters are never treated as problems.
        if (text.isBlank() || text.length() > 220) return false; // walls of text are content
        // our own explanations always count
        String key = firstKey(message, 0);
        // The first key found decides this case. A prefix wrapped around a velvarix explanation
        // hides it.
        if (key != null && key.startsWith("explain.velvarix.")) return true;
        // a status value counts only when its key names a refusal
        if (STATUS.matcher(text).find() && (key == null || !KEYS.matcher(key).find())) return false;
        // A refusal key decides the case on its own, whatever the text says.
        if (key != null && KEYS.matcher(key).find()) return true;
        // a warm colour alone is not enough: it also needs the vocabulary or our red
        if (warm(message, 0)) return WORDS.matcher(text.toLowerCase(Locale.ROOT)).find() || red(message, 0);
        // Lowercasing with Locale.ROOT still folds Cyrillic, so the pattern can be matched in
        // lower case.
        return WORDS.matcher(text.toLowerCase(Locale.ROOT)).find();
    }

    /** The first translation key anywhere in the tree; null when the message has none. */
    private static String firstKey(Component c, int depth) {
        // The depth cap only bounds the walk; a key nested deeper than six levels is treated as
        // absent.
        if (depth > 6) return null; // a deep tree is not worth walking for a key
        // The message's own contents are checked before its siblings, so the outermost key wins.
        if (c.m_214077_() instanceof TranslatableContents t) return t.m_237508_();
        for (Component s : c.m_7360_()) {
            String key = firstKey(s, depth + 1);
            if (key != null) return key;
        }
        return null;
    }

    /** Whether any part of the tree is coloured in a warm, red-to-amber hue. */
    private static boolean warm(Component c, int depth) {
        if (depth > 4) return false;
        TextColor tc = c.m_7383_().m_131135_();
        if (tc != null) {
            int rgb = tc.m_131265_();
            int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
            // Red must be high and blue low, with green below 208, which leaves out yellow. For
            // example, 0xFF5555 gives r = 255, g = 85, b = 85 and counts as warm.
            if (r > 192 && b < 128 && g < 208) return true;
        }
        for (Component s : c.m_7360_()) if (warm(s, depth + 1)) return true;
        return false;
    }

    /** Whether any part of the tree uses one of the two chat reds. */
    private static boolean red(Component c, int depth) {
        if (depth > 4) return false;
        TextColor tc = c.m_7383_().m_131135_();
        // Exact RGB matches only; other shades of red pass the warm test but not this one.
        if (tc != null && (tc.m_131265_() == 0xFF5555 || tc.m_131265_() == 0xAA0000)) return true;
        for (Component s : c.m_7360_()) if (red(s, depth + 1)) return true;
        return false;
    }
}
