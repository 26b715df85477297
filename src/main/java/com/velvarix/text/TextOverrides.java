package com.velvarix.text;

import com.velvarix.social.Prefixes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Свои подписи поверх текущего языка: ключ → текст. Ставятся прямо в Language,
 * без перезагрузки ресурсов.
 */
public final class TextOverrides {
    private static Map<String, String> current = Collections.emptyMap();

    private TextOverrides() {}

    public static Map<String, String> current() {
        return current;
    }

    /** Запомнить новый набор и мгновенно пересобрать цепочку локалей. */
    public static void apply(Map<String, String> overrides) {
        // A copy is stored so later changes to the caller's map do not leak into the installed
        // language.
        current = Collections.unmodifiableMap(new LinkedHashMap<>(overrides));
        reinstall();
    }

    /** Обернуть нынешний язык подписями. Идемпотентно: уже стоящая обёртка снимается. */
    public static void reinstall() {
        Language installed = Language.m_128107_();
        // Unwrapping an existing overlay keeps overlays from stacking on repeated calls.
        Language plain = installed instanceof Overlay overlay ? overlay.under : installed;
        Language.m_128114_(new Overlay(plain, current));
    }

    /** Для помеченных текстов стиль каждого символа пересчитывается через Prefixes.live. */
    private static FormattedCharSequence live(FormattedText text, FormattedCharSequence plain) {
        if (!Prefixes.marked(text)) return plain;
        // The sequence is wrapped rather than copied, so Prefixes.live runs each time the text is
        // drawn.
        return sink -> plain.m_13731_((index, style, codePoint) ->
                sink.m_6411_(index, Prefixes.live(style), codePoint));
    }

    /** Ключи имён, которые заменяются и внутри остальных строк. */
    private static final String[] NAME_KEYS = {
            "islander.velvarix.keeper",
            "islander.velvarix.netmaker",
            "islander.velvarix.quartermaster",
            "islander.velvarix.cook",
            "entity.velvarix.tide_warden"
    };

    /** Слоёный язык: сначала свои подписи, потом нижний язык. */
    private static final class Overlay extends Language {
        private final Language under;
        private final Map<String, String> words;
        /** пары {старое имя, новое имя} */
        private final String[][] swaps;

        private Overlay(Language under, Map<String, String> words) {
            this.under = under;
            this.words = words;
            List<String[]> found = new ArrayList<>();
            for (String key : NAME_KEYS) {
                String now = words.get(key);
                if (now == null || now.isBlank()) continue;
                // The old name comes from the underlying language, so swaps compare against the
                // unoverridden text.
                String was = under.m_118919_(key, key);
                // Getting the key back means the lower language has no entry for it.
                if (was.equals(key) || was.equals(now)) continue;  // имени нет или оно не менялось
                // Very short names would be replaced inside unrelated words.
                if (was.length() < 3) continue;                    // слишком короткое — заменится всюду
                found.add(new String[]{was, now});
            }
            this.swaps = found.toArray(new String[0][]);
        }

        @Override
        public String m_118919_(String key, String fallback) {
            // Direct overrides win and are returned without name swaps.
            String word = words.get(key);
            if (word != null) return word;
            String plain = under.m_118919_(key, fallback);
            // старые имена в прочих строках меняются на новые
            for (String[] swap : swaps) {
                // Swaps run in NAME_KEYS order, so a later swap can rewrite text produced by an
                // earlier one.
                if (plain.contains(swap[0])) plain = plain.replace(swap[0], swap[1]);
            }
            return plain;
        }

        @Override
        public boolean m_6722_(String key) {
            return words.containsKey(key) || under.m_6722_(key);
        }

        @Override
        public boolean m_6627_() {
            return under.m_6627_();
        }

        @Override
        public FormattedCharSequence m_5536_(FormattedText text) {
            return live(text, under.m_5536_(text));
        }

        @Override
        public List<FormattedCharSequence> m_128112_(List<FormattedText> texts) {
            List<FormattedCharSequence> plain = under.m_128112_(texts);
            List<FormattedCharSequence> out = new ArrayList<>(plain.size());
            // The lower result is assumed to match the input list one to one, so each text pairs
            // with its own sequence.
            for (int i = 0; i < plain.size(); i++) out.add(live(texts.get(i), plain.get(i)));
            return out;
        }
    }
}
